/*
 * Checks RuleFileInfo as the engine reads it from one CGA file, written before all tests and
 * deleted after them: attribute and rule entries, annotations, style-prefixed attributes, feature
 * flags, versions, and the tree view with its texts and images. ImportedRuleFile is checked as
 * well; it moves the entries under an import prefix out of the importing info. A last test uses
 * real import statements, which the engine resolves, including one to a file that is not there.
 */
package com.esri.prt.clients.ce;

import static com.esri.prt.clients.ce.Started.file;
import static com.esri.prt.clients.ce.Started.project;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.corebounce.util.EnvironmentVar;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.osgi.framework.Version;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.cgac.AbstractRuleFileInfo.CGAEntry;

/** Rule file information read through the engine: entries, annotations, flags, imports, the tree. */
@ExtendWith(Started.class)
class RuleFileInfoTest {

	/**
	 * The source has annotated attributes, attributes under the prefixes imp. and imp.deep., rules
	 * with parameters, a Night style that redefines height, and a version annotation; the lines
	 * are joined with "\n".
	 */
	static final String CGA = String.join("\n", "@Range(min=0, max=10) @Group(\"Size\", 1)", "attr height = 5.5",
			"@Description(\"roof\")", "attr kind = \"flat\"", "attr visible = true", "attr imp.width = 2",
			"attr imp.deep.z = 0", "@StartRule", "Lot --> extrude(height) Mass(height, kind)",
			"Mass(h, string s) --> print(s) report(\"h\", h) label(\"m\")", "imp.Sub --> inside()", "imp.Sub2(x) --> NIL",
			"style Night", "attr height = 3", "@_VERSION(cgac=\"1.5.0\", cga=\"2016.1.0\")");

	static IProject project;
	static URI uri;

	@BeforeAll
	static void files() throws Exception {
		project = project("rule-file-info");
		uri = file(project, "rules/a.cga", CGA).getLocationURI();
	}

	@AfterAll
	static void delete() throws Exception {
		project.delete(true, null);
	}

	/**
	 * Collects getText of each element under parent; the info must be both a rule file info and a
	 * tree content provider.
	 */
	static <T extends AbstractRuleFileInfo & ITreeContentProvider> List<String> texts(final T info, final Object parent) {
		final List<String> texts = new ArrayList<>();
		for (final Object o : info.getElements(parent))
			texts.add(info.getText(o));
		return texts;
	}

	@Test
	void readsTheFileAsATree() {
		final RuleFileInfo rfi = CEClient.getRuleFileInfo(uri);
		// A style's attribute appears as Night$height after the default attributes.
		assertEquals("[height, kind, visible, imp.width, imp.deep.z, Night$height]", rfi.getAttributes().toString());
		assertEquals("[Night$height]", rfi.getAttributes("Night").toString());
		assertEquals("[h, s]", rfi.getRules().get(1).getParameters().toString());
		// Rule index 3 is Sub2, the fourth rule.
		assertEquals(3, rfi.getRules().get(3).getIndex());

		final Object[] lists = rfi.getElements(rfi);
		// Only two top-level lists are shown here, each with its count.
		assertEquals(List.of("Attributes (6)", "Rules (4)"), texts(rfi, rfi));
		assertSame(rfi, rfi.getParent(lists[1]));
		// Rule texts drop the "imp." prefix and parameter types.
		assertEquals(List.of("Lot", "Mass(h,s)", "Sub", "Sub2(x)"), texts(rfi, lists[1]));
		// An attribute's children are its annotations, with numbers shown as doubles.
		assertEquals(List.of("Range(min=0.0,max=10.0)", "Group(Size,1.0)"), texts(rfi, rfi.getAttributes().get(0)));
		assertNull(rfi.getParent(rfi.getAttributes().get(0)));

		final Object attr = rfi.getImage(lists[0]);
		assertNotNull(attr);
		// All attribute nodes share one image, and all rule nodes share another.
		assertSame(attr, rfi.getImage(rfi.getAttributes().get(0)));
		assertSame(rfi.getImage(lists[1]), rfi.getImage(rfi.getRules().get(0)));
		assertNotEquals(attr, rfi.getImage(lists[1]));
		assertNotNull(rfi.getImage(rfi.getChildren(rfi.getRules().get(0))[0]));
		// An object that is not part of the tree has no image.
		assertNull(rfi.getImage("other"));

		assertTrue(rfi.hasLabel() && rfi.hasPrint() && rfi.hasReport() && rfi.hasUnlabeledOcclusionQuery(false));
		// inside() counts as an unlabeled query for argument false only.
		assertFalse(rfi.hasUnlabeledOcclusionQuery(true) || rfi.hasLabeledOcclusionQuery(false));
		assertEquals(new Version(1, 5, 0), rfi.getCGACVersion());
		assertEquals(new Version(2016, 1, 0), rfi.getCGAVersion());
	}

	@Test
	void plainFileHasNoFlagsAndMissingFileNoInfo() throws Exception {
		final RuleFileInfo rfi = CEClient.getRuleFileInfo(file(project, "rules/plain.cga", "Lot --> NIL\n").getLocationURI());
		assertEquals("[Lot]", rfi.getRules().toString());
		assertFalse(rfi.hasLabel() || rfi.hasPrint() || rfi.hasReport() || rfi.hasUnlabeledOcclusionQuery(false));
		// Without a version annotation, the defaults are 1.0.0 and 2013.0.0.
		assertEquals(new Version(1, 0, 0), rfi.getCGACVersion());
		assertEquals(new Version(2013, 0, 0), rfi.getCGAVersion());
		assertNull(CEClient.getRuleFileInfo(project.getFile("rules/missing.cga").getLocationURI()));
		// A missing file and a null URI both give null.
		assertNull(CEClient.getRuleFileInfo(null));
	}

	@Test
	void importTakesOverItsPrefix() {
		final RuleFileInfo rfi = CEClient.getRuleFileInfo(uri);
		// The styles include an empty string, which getImportedStyles leaves out below.
		final ImportedRuleFile imp = new ImportedRuleFile(rfi, rfi, uri, "imp", new String[] { "Default", "" });
		assertEquals("[imp.width]", imp.getAttributes().toString());
		assertEquals("[imp.width]", imp.getAttributes("Default").toString());
		assertEquals("[imp.Sub, imp.Sub2]", imp.getRules().toString());
		final List<Integer> indices = new ArrayList<>();
		for (final CGAEntry e : imp.getRules())
			indices.add(e.getIndex());
		// Moved rules are renumbered from 0 within the import.
		assertEquals(List.of(0, 1), indices);
		assertEquals(0, imp.getAttributes().get(0).getIndex());
		assertEquals("[height, kind, visible, imp.deep.z, Night$height]", rfi.getAttributes().toString());
		assertEquals("[height, kind, visible, imp.deep.z]", rfi.getAttributes("Default").toString());
		assertEquals("[Lot, Mass]", rfi.getRules().toString());
		assertEquals(List.of("Default"), imp.getImportedStyles());
		// Both share the very same annotations object.
		assertSame(rfi.getAnnotations(), imp.getAnnotations());

		rfi.setImports(List.of(imp));
		final Object[] elements = rfi.getElements(rfi);
		// After setImports the tree adds Annotations and Imports lists, and the counts show the
		// entries that moved.
		assertEquals(List.of("Annotations (5)", "Imports (1)", "Attributes (5)", "Rules (2)"), texts(rfi, rfi));
		assertSame(rfi, rfi.getParent(elements[1]));
		assertEquals("imp", rfi.getText(imp));
		assertSame(rfi.getImage(elements[1]), rfi.getImage(imp));
		assertEquals(List.of("Attributes (1)", "Rules (2)"), texts(imp, imp));
	}

	@Test
	void importedFilesComeInUnderTheirPrefix() throws Exception {
		file(project, "rules/ctx.cga", "import deep : \"sub/z.cga\"\nattr offset = 2\nHelper --> X.\n");
		file(project, "rules/sub/z.cga", "attr z = 0\n");
		final URI own = file(project, "rules/own.cga",
				"import ctx : \"ctx.cga\"\nimport gone : \"gone.cga\"\nattr own = 1\nLot --> X.\n").getLocationURI();
		final RuleFileInfo[] rfi = new RuleFileInfo[1];
		final int level = CEClient.getPRTLogLevel().ordinal();
		// Lowers the log threshold to warnings so the missing import is logged, and restores the
		// old level in finally.
		EnvironmentVar.setLong(CEClient.PRT_LOG_LEVEL, CEClient.LogLevel.LOG_WARNING.ordinal());
		final List<String> log;
		try {
			log = GenerateTest.logged(() -> rfi[0] = CEClient.getRuleFileInfo(own));
		} finally {
			EnvironmentVar.setLong(CEClient.PRT_LOG_LEVEL, level);
		}
		// Imported attributes take the import name as their prefix, and nested imports chain their
		// prefixes.
		assertEquals("[own, ctx.offset, ctx.deep.z]", rfi[0].getAttributes().toString());
		assertEquals("[Lot, ctx.Helper]", rfi[0].getRules().toString());
		// The missing gone.cga adds no entries and is logged exactly once.
		assertEquals(1, log.stream().filter(l -> l.contains("gone.cga")).count());
		final ImportedRuleFile ctx = new ImportedRuleFile(rfi[0], rfi[0], own, "ctx", new String[0]);
		assertEquals("[ctx.offset]", ctx.getAttributes().toString());
		assertEquals("[ctx.Helper]", ctx.getRules().toString());
	}
}
