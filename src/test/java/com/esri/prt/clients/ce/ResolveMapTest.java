/*
 * Checks the workspace resolve map and CEClient's name resolution. Every lookup goes through
 * locked, which takes the default map with its lock and always unlocks it. The tests create and
 * delete projects, files and rule packages, then check which keys appear or vanish and the entry
 * counts and flag bits recorded per resource. rpk writes a zip archive in memory, which serves as
 * a rule package. Each test deletes the projects it made.
 */
package com.esri.prt.clients.ce;

import static com.esri.prt.clients.ce.Started.file;
import static com.esri.prt.clients.ce.Started.project;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.IResource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.procedural.cityengine.version.CEFolder;

/** The workspace resolve map and the resolving of workspace names. */
@ExtendWith(Started.class)
class ResolveMapTest {

	static <T> T locked(final Function<WSResolveMap, T> f) {
		// The map comes back already locked, and unlocking in finally keeps a failing function
		// from leaving it locked.
		final WSResolveMap m = WSResolveMap.getDefaultAndLock();
		try {
			return f.apply(m);
		} finally {
			m.unlock();
		}
	}

	static boolean has(final String key) {
		return locked(m -> m.containsKey(key));
	}

	/** The entry count of a project or rule package with its flag bits. */
	static int count(final IResource r) {
		// The count array is indexed by the resource's index in the map; COUNT_MASK selects the
		// count bits and IS_RPK is a flag bit.
		return locked(m -> m.getProjectResolveMapCount()[m.getIndex(r)]);
	}

	@Test
	void followsFilesAndProjects() throws Exception {
		final IProject p = project("resolve-map");
		final IFile cga = file(p, "rules/a.cga", "Lot --> NIL\n");
		file(p, "assets/m.obj", "v 0 0 0\n");
		file(p, "doc.txt", "not an asset");
		// Keys are workspace paths that map to the file's location URI.
		assertEquals(cga.getLocationURI(), locked(m -> m.getURI("/resolve-map/rules/a.cga")));
		assertTrue(has("/resolve-map/assets/m.obj"));
		assertFalse(has("/resolve-map/doc.txt"));
		// The two entries are a.cga and m.obj; doc.txt is not counted.
		assertEquals(2, count(p) & CEClient.COUNT_MASK);
		// The single matching key is returned as the string.
		assertEquals("/resolve-map/rules/a.cga", locked(m -> ThreadSafeDomain.listFiles(p, m, "rules/*")));

		file(p, "rules/b.cga", "Lot --> NIL\n");
		p.getFile("assets/m.obj").delete(true, null);
		assertTrue(has("/resolve-map/rules/b.cga"));
		assertFalse(has("/resolve-map/assets/m.obj"));
		// a file added while the map is locked is there once the lock is taken anew
		locked(m -> {
			try {
				file(p, "rules/c.cga", "Lot --> NIL\n");
			} catch (final Exception e) {
				throw new IllegalStateException(e);
			}
			// This result is not asserted; only the check made after unlocking is.
			return has("/resolve-map/rules/c.cga");
		});
		assertTrue(has("/resolve-map/rules/c.cga"));

		final IProject q = project("resolve-map-removed");
		file(q, "rules/q.cga", "Lot --> NIL\n");
		assertTrue(has("/resolve-map-removed/rules/q.cga"));
		q.delete(true, null);
		assertFalse(has("/resolve-map-removed/rules/q.cga"));
		// A deleted project keeps no entries.
		assertEquals(0, count(q) & CEClient.COUNT_MASK);
		p.delete(true, null);
	}

	static byte[] rpk(final String... namesAndTexts) throws Exception {
		// Names and texts alternate in the arguments, so an odd count fails with an index error at
		// the text lookup.
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The zip must be closed before toByteArray, so that its final records are written.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
				zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	@Test
	void rulePackagesResolveThroughTheEngine() throws Exception {
		final IProject p = project("rule-package");
		final IFile rpk = file(p, "package.rpk", rpk("rules/packaged.cga", "attr x = 1\nLot --> NIL\n"));
		// A packaged file is keyed by its path inside the package, and its URI uses the rpk:
		// scheme with "!/" before the inner path.
		final String key = locked(m -> m.getURI("rules/packaged.cga")).toString();
		assertEquals("rpk:" + rpk.getLocationURI() + "!/rules/packaged.cga", key);
		assertEquals(CEClient.IS_RPK, count(rpk) & CEClient.IS_RPK);
		// The engine reads the packaged rule through that URI.
		assertEquals("[x]", CEClient.getRuleFileInfo(new java.net.URI(key)).getAttributes().toString());

		// Rewriting the package replaces its entries, so the count becomes 2.
		file(p, "package.rpk", rpk("rules/packaged.cga", "Lot --> NIL\n", "assets/packaged.obj", "v 0 0 0\n"));
		assertEquals(2, count(rpk) & CEClient.COUNT_MASK);
		assertTrue(has("assets/packaged.obj"));
		rpk.delete(true, null);
		assertFalse(has("rules/packaged.cga"));
		p.delete(true, null);

		// a package already there when its project is scanned: its entries under the package's path
		ResourcesPlugin.getWorkspace().run(m -> {
			try {
				file(project("package-before-scan"), "in.rpk", rpk("rules/in.cga", "Lot --> NIL\n"));
			} catch (final Exception e) {
				throw new IllegalStateException(e);
			}
		}, null);
		assertTrue(has("/package-before-scan/in.rpk/rules/in.cga"));
		project("package-before-scan").delete(true, null);
	}

	@Test
	void resolvesNamesAsTheCodeSays() throws Exception {
		final IProject p = project("names");
		final IFile a = file(p, "rules/a.cga", "Lot --> NIL\n");
		final IFile b = file(p, "rules/sub/b.cga", "Lot --> NIL\n");
		final IFile m = file(p, "assets/m.obj", "v 0 0 0\n");
		final IFile x = file(p, "x.cga", "Lot --> NIL\n");
		// A leading slash names a workspace path, whatever the folder kind.
		assertEquals(a, CEClient.resolveFile(CEFolder.ASSETS, m, "/names/rules/a.cga", true));
		assertEquals(b, CEClient.resolveFile(CEFolder.RULES, b, "b.cga", true));
		// a.cga is not in rules/sub, yet it is found in the project's rules folder.
		assertEquals(a, CEClient.resolveFile(CEFolder.RULES, b, "a.cga", true));
		assertEquals(m, CEClient.resolveFile(CEFolder.ASSETS, a, "m.obj", true));
		assertEquals(x, CEClient.resolveFile(CEFolder.RULES, a, "x.cga", true));
		// With no folder kind, the name is taken relative to the project.
		assertEquals(a, CEClient.resolveFile(null, m, "rules/a.cga", true));
		// Without a leading slash, a name starting with the project name still resolves.
		assertEquals(a, CEClient.resolveFile(CEFolder.ASSETS, m, "names/rules/a.cga", true));
		assertNull(CEClient.resolveFile(CEFolder.RULES, a, "new.cga", true));
		// When the file need not exist, the result is a handle in the rules folder of the origin's
		// project.
		assertEquals(p.getFile("rules/new.cga"), CEClient.resolveFile(CEFolder.RULES, a, "new.cga", false));
		file(p, "rules/c\\d.cga", "Lot --> NIL\n");
		// A name holding a backslash does not resolve, even though such a file exists.
		assertNull(CEClient.resolveFile(CEFolder.RULES, a, "c\\d.cga", true));
		assertNull(CEClient.resolveFile(CEFolder.RULES, a, "", true));

		assertEquals(b.getParent(), CEClient.resolveContainer(CEFolder.RULES, a, "sub", true));
		assertEquals(m.getParent(), CEClient.resolveContainer(CEFolder.RULES, a, "assets", true));
		// With no origin resource, an absolute workspace path still resolves.
		assertEquals(m.getParent(), CEClient.resolveContainer(CEFolder.RULES, null, "/names/assets", true));
		assertNull(CEClient.resolveContainer(CEFolder.RULES, a, "", true));

		assertEquals(p.getWorkspace().getRoot(), CEClient.getBase("/"));
		assertEquals(p.getWorkspace().getRoot(), CEClient.getBase(CEClient.NO_CGA));
		// getBase takes a file-system path and returns the project that contains it.
		assertEquals(p, CEClient.getBase(a.getLocation().toOSString()));
		// A path to a file that does not exist gives null.
		assertNull(CEClient.getBase(new File(p.getLocation().toFile(), "none.cga").getPath()));
		p.delete(true, null);
	}
}
