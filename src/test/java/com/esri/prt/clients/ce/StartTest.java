/*
 * Checks the plug-in as its host starts it. The bundle must be active, with the engine's first
 * extension folder being the bundle's lib folder and message texts formatting their arguments. A
 * separate JVM runs the host's main, with extension paths taken from the environment. Preference
 * values must reach the engine, and an out-of-range log level is corrected. The preference test
 * restores every value it changes.
 */
package com.esri.prt.clients.ce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.corebounce.util.EnvironmentVar;
import org.corebounce.util.SystemInfo;
import org.eclipse.core.runtime.FileLocator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;

import standin.engine.Engine;

/** The plug-in started the way its host starts it. */
@ExtendWith(Started.class)
class StartTest {

	@Test
	void pluginRunsInItsBundleWithItsEngineAndTexts() throws Exception {
		final Bundle bundle = Activator.getDefault().getBundle();
		assertEquals("com.esri.prt.clients.ce", bundle.getSymbolicName());
		assertEquals(Bundle.ACTIVE, bundle.getState());
		// Canonical files let different spellings of the same folder compare equal.
		assertEquals(new File(FileLocator.getBundleFile(bundle), "lib").getCanonicalFile(),
				new File(Engine.extensionDirs().get(0)).getCanonicalFile());
		assertEquals("Annotations (3)", I18N.ANNOTATIONS_info_getAnnotations_size.value(3));
	}

	/** The start's main in its own JVM, with extension folders from the environment and engine log on. */
	@Test
	void mainPassesExtensionFoldersWarnsOfOthersAndExits(@TempDir final Path tmp) throws Exception {
		String variable = null;
		// Reads the variable name from the private static field whose name ends in
		// _EXTENSION_PATHS; if several fields match, the last one wins.
		for (final Field f : CEClient.class.getDeclaredFields())
			if (f.getName().endsWith("_EXTENSION_PATHS")) {
				f.setAccessible(true);
				variable = (String) f.get(null);
			}
		final File folder = Files.createDirectory(tmp.resolve("ext")).toFile();
		// A plain file is passed as well, so the warning for an invalid path can be checked.
		final File notFolder = Files.createFile(tmp.resolve("file")).toFile();
		// The child JVM uses the same Java home, library path and class path, runs at INFO log
		// level, and gets a new workspace folder as its argument.
		final ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-D" + CEClient.PRT_LOG_LEVEL + "=" + CEClient.LogLevel.LOG_INFO.ordinal(),
				"-cp", System.getProperty("java.class.path"), "standin.host.Main", tmp.resolve("ws").toString());
		pb.environment().put(variable, folder + File.pathSeparator + notFolder);
		// Output goes to files, so the child cannot block on a full pipe while the test waits.
		final Process p = pb.redirectOutput(tmp.resolve("out").toFile()).redirectError(tmp.resolve("err").toFile()).start();
		// waitFor returns false if the two minutes pass first.
		assertTrue(p.waitFor(2, TimeUnit.MINUTES));
		assertEquals(0, p.exitValue());
		final String out = Files.readString(tmp.resolve("out")), err = Files.readString(tmp.resolve("err"));
		assertTrue(out.startsWith("engine: " + CEClient._getPRTVersion() + "\n"), out);
		assertTrue(out.contains("\nencoder standin.OBJEncoder: Wavefront OBJ\n"), out);
		assertTrue(out.contains("\ndecoder standin.TextureDecoder: Texture\n"), out);
		assertTrue(err.contains("Ignored non-valid custom extension path '" + notFolder + "'"), err);
		assertTrue(err.contains("Extension folder: " + folder), err);
		assertTrue(err.contains("Engine exit"), err); // the shutdown hook ran
		// (?is) makes the match case-insensitive and lets "." span line breaks.
		assertFalse((out + err).matches("(?is).*(failed|exception).*"), out + err); // nothing reports a failure
	}

	@Test
	void preferencesReachTheEngineAndAreChecked() {
		final String threads = "prt_generate_threads", level = CEClient.PRT_LOG_LEVEL;
		final long oldThreads = EnvironmentVar.getLong(threads), oldLevel = EnvironmentVar.getLong(level);
		// Keeps the engine's own level, which the finally block restores along with the variables.
		final long engineLevel = CEClient._getLongPref(level);
		try {
			EnvironmentVar.setLong(threads, 3);
			assertEquals(3, CEClient._getLongPref(threads));
			assertEquals(3, CEClient.getPRTGenerateThreads());
			EnvironmentVar.setLong(threads, 0);
			// A thread count of 0 means the number of cores.
			assertEquals(SystemInfo.getCoreCount(), CEClient.getPRTGenerateThreads());
			EnvironmentVar.setLong(level, 9);
			// Level 9 is out of range, so it becomes LOG_NO and is written back to the variable.
			assertEquals(CEClient.LogLevel.LOG_NO, CEClient.getPRTLogLevel());
			assertEquals(CEClient.LogLevel.LOG_NO.ordinal(), EnvironmentVar.getLong(level));
		} finally {
			EnvironmentVar.setLong(threads, oldThreads);
			EnvironmentVar.setLong(level, oldLevel);
			CEClient._setLongPref(level, engineLevel);
		}
	}
}
