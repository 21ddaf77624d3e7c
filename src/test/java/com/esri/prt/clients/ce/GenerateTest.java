package com.esri.prt.clients.ce;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.corebounce.lib3d2.units.C3DRenderCore;
import org.corebounce.threads.ThreadUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.util.EnvironmentVar;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.StatusLineManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.function.ThrowingConsumer;

import com.esri.prt.clients.ce.IDerivable.Generate;

import standin.host.Scene;
import standin.host.Shape;

/** Generate jobs over the host's scene: results, slices, errors, progress and cancel; TestClient. */
@ExtendWith(Started.class)
class GenerateTest {

	/**
	 * Each Lot prints its label, reports its height as area and extrudes by it. depth is declared
	 * but the rule never reads it.
	 */
	static final String RULES = "attr height = 12\nattr label = \"lot\"\nattr depth = rand(1, 2)\n\n"
			+ "Lot -->\n\tprint(label)\n\treport(\"area\", height)\n\textrude(height)\n";

	/** Rectangles side by side with the test rule file and start rule, each its own height unless 0. */
	static Scene scene(final String rule, final double... heights) throws Exception {
		final IFile file = Started.file(Started.project("generate"), "rules/lot.cga", RULES);
		final Shape[] shapes = new Shape[heights.length];
		for (int i = 0; i < heights.length; i++) {
			// Shape i is a 10 by 5 rectangle at x = 20 * i, so three shapes sit at 0, 20 and 40
			// without touching.
			shapes[i] = Shape.rectangle("Lot" + i, 20 * i, 0, 10, 5);
			shapes[i].setRuleFile(file, rule);
			// A height of 0 leaves the attribute unset, so the rule's default of 12 applies.
			if (heights[i] > 0)
				shapes[i].attributes.put("height", heights[i]);
		}
		return new Scene(shapes);
	}

	/** The platform log messages and console lines written while the task ran. */
	static List<String> logged(final Callable<?> task) throws Exception {
		final List<String> lines = new ArrayList<>();
		final ILogListener l = (status, id) -> lines.add(status.getMessage());
		final PrintStream out = System.out;
		final ByteArrayOutputStream console = new ByteArrayOutputStream();
		// Log messages are collected as they come, but console lines are appended only after the
		// task, so every log line comes before every console line.
		Platform.addLogListener(l);
		System.setOut(new PrintStream(console, true));
		try {
			task.call();
		} finally {
			// Restoring System.out and removing the listener in finally keeps a failing task from
			// leaving them installed.
			System.setOut(out);
			Platform.removeLogListener(l);
		}
		lines.addAll(console.toString().lines().toList());
		return lines;
	}

	/** What a generate of reports over the scene logs, with the host's delegate on the scene file. */
	static List<String> loggedOn(final IFile sceneFile, final Scene scene) throws Exception {
		final EncoderOptionsList ops = new EncoderOptionsList(EnumSet.of(Generate.FULL_REPORTS));
		return logged(() -> Started.onUiThread(() -> new GenerateJob(new Delegate(sceneFile, null), scene, ops, null, null))
				.generate(new NullProgressMonitor()));
	}

	@Test
	void generatesAttributesReportsPrintsGeometryAndShapeTree() throws Exception {
		final Scene scene = scene("Lot", 30);
		final Shape shape = (Shape) scene.getDerivables()[0];
		// Ensuring the derivation context first gives the job a place for the shape tree checked
		// below.
		shape.ensureDerivationContext();
		final EncoderOptionsList ops = new EncoderOptionsList(EnumSet.of(Generate.ATTRIBUTES, Generate.FULL_REPORTS,
				Generate.GEOMETRY, Generate.JAVA_SHAPETREE, Generate.ATTR_USAGE));
		final GenerateJob[] job = new GenerateJob[1];
		final List<String> out = logged(() -> job[0] = Started.onUiThread(() -> new GenerateJob(scene, ops, null, null))
				.generate(new NullProgressMonitor()));

		assertNull(job[0].getException(1));
		// depth is not among the attributes, and getReadAttributes lists only what the rule reads,
		// height and label.
		assertEquals(Map.of("height", 30.0, "label", "lot"), job[0].getAttributes(0));
		assertEquals(Map.of("area", List.of(30.0)), job[0].getReports(0));
		assertEquals(Set.of("height", "label"), job[0].getReadAttributes(0));
		// These are the lot's four corners as x, y, z with y at 0: (0,0,0), (10,0,0), (10,0,5),
		// (0,0,5).
		assertArrayEquals(new float[] { 0, 0, 0, 10, 0, 0, 10, 0, 5, 0, 0, 5 }, job[0].getGeometries(0)[0].getVertices());
		assertEquals("Lot", shape.getDerivationContext().getShapeTree().getRoot().toString());
		assertEquals(List.of("[CGA Console] lot"), out);
	}

	/** Runs the task with two generate threads and a renderer, so that shapes are spread over slices. */
	static void sliced(final ThrowingConsumer<NativeRender> task) throws Throwable {
		// The old thread count is kept so that finally can restore it for other tests.
		final long threads = EnvironmentVar.getLong("prt_generate_threads");
		EnvironmentVar.setLong("prt_generate_threads", 2);
		final NativeRender renderer = Started.onUiThread(() -> new NativeRender(new C3DRenderCore()));
		try {
			task.accept(renderer);
		} finally {
			Started.onUiThread(() -> {
				renderer.dispose();
				return null;
			});
			EnvironmentVar.setLong("prt_generate_threads", threads);
		}
	}

	/** Two threads, three shapes: slices of two and one, each slice's progress shown if asked. */
	@Test
	void slicesGiveEachShapeItsOwnResultsAndShowProgressIfAsked() throws Throwable {
		final int[] work = new int[1];
		// The status line's monitor sums every worked call, so show decides whether slice progress
		// reaches it: 200 with show, 0 without.
		WorkbenchUtilities.statusLine = new StatusLineManager() {
			final IProgressMonitor monitor = new NullProgressMonitor() {
				@Override
				public void worked(final int w) {
					work[0] += w;
				}
			};

			@Override
			public IProgressMonitor getProgressMonitor() {
				return monitor;
			}
		};
		try {
			sliced(renderer -> {
				final Scene scene = scene("Lot", 1, 2, 3);
				final EncoderOptionsList ops = new EncoderOptionsList(EnumSet.of(Generate.FULL_REPORTS));
				for (final boolean show : new boolean[] { true, false }) {
					work[0] = 0;
					final GenerateJob job = Started.onUiThread(() -> new GenerateJob(scene, renderer, ops, null, show));
					job.generate(new NullProgressMonitor());
					assertNull(job.getException(3));
					for (int i = 0; i < 3; i++)
						assertEquals(List.of(i + 1.0), job.getReports(i).get("area"));
					assertEquals(show ? 200 : 0, work[0]);
				}
			});
		} finally {
			// Clearing the status line in finally keeps the counting monitor away from other
			// tests.
			WorkbenchUtilities.statusLine = null;
		}
	}

	/** Both slices set their first geometry at once: the scene answers slowly on the workers' threads. */
	@Test
	void slicesOnTwoThreadsKeepEveryShapesGeometry() throws Throwable {
		final Scene slow = new Scene((Shape[]) scene("Lot", 1, 2).getDerivables()) {
			@Override
			public int getNumDerivables() {
				// Only calls from a job's thread sleep for 300 ms, so both worker slices are
				// inside the scene at the same time while the UI thread runs at full speed.
				if (Job.getJobManager().currentJob() != null)
					ThreadUtilities.sleep(300L);
				return super.getNumDerivables();
			}
		};
		sliced(renderer -> {
			final GenerateJob job = Started.onUiThread(
					() -> new GenerateJob(slow, renderer, new EncoderOptionsList(EnumSet.of(Generate.GEOMETRY)), null, false));
			job.generate(new NullProgressMonitor());
			assertNotNull(job.getGeometries(0));
			assertNotNull(job.getGeometries(1));
		});
	}

	@Test
	void evalAttrsFillsTheMapsWithoutInvalidEntriesNorErrors() throws Exception {
		final Scene scene = scene("Nope", 0, 7);
		@SuppressWarnings("unchecked")
		final Map<String, Object>[] maps = new Map[] { new HashMap<>(), new HashMap<>() };
		// An unknown start rule leaves both maps empty and logs nothing.
		final List<String> out = logged(() -> Started.onUiThread(() -> CEClient.evalAttrs(scene, maps)));
		assertEquals(List.of(Map.of(), Map.of()), List.of(maps));
		assertEquals(List.of(), out);
		((Shape) scene.getDerivables()[1]).setStartRule("Lot");
		Started.onUiThread(() -> CEClient.evalAttrs(scene, maps));
		// Once shape 1 has a start rule its map gets height 7 and label, but not depth.
		assertEquals(Map.of("height", 7.0, "label", "lot"), maps[1]);
	}

	@Test
	void errorsAreLoggedOrMarkedOnACejScene() throws Exception {
		final IFile cej = Started.file(Started.project("generate"), "scene.cej", "");
		final IFile cga = Started.file(Started.project("generate"), "other.cga", "");
		final List<String> errors = new ArrayList<>();
		// With no scene file the plain error is logged, and with a .cga file it is logged with an
		// inspection prefix. A .cej file logs nothing and gets a marker instead.
		for (final IFile sceneFile : new IFile[] { null, cga, cej })
			errors.addAll(loggedOn(sceneFile, scene("Nope", 0)));
		assertEquals(List.of("Unknown rule: Unknown start rule 'Nope'",
				"On inspecting file 'other.cga': Unknown rule: Unknown start rule 'Nope'"), errors);
		final IMarker[] markers = cej.findMarkers(MarkerLogContext.ERROR_MARKER_ID, false, 0);
		assertEquals(1, markers.length);
		assertEquals("Unknown rule: Unknown start rule 'Nope'", markers[0].getAttribute(IMarker.MESSAGE));
		assertTrue(markers[0].isSubtypeOf(IMarker.PROBLEM));
		assertEquals(IMarker.SEVERITY_ERROR, markers[0].getAttribute(IMarker.SEVERITY));
		// The marker's location starts with the shape's name.
		assertEquals("Lot0 - ", ((String) markers[0].getAttribute(IMarker.LOCATION)).substring(0, 7));
	}

	/** An undefined identifier printed twice is one error per shape: marked on a .cej scene, else logged. */
	@Test
	void undefinedIdentifiersAreOneCgaErrorPerShape() throws Exception {
		final IFile rules = Started.file(Started.project("generate"), "rules/undef.cga",
				"attr h = 1\nLot -->\n\tprint(nope) report(\"h\", h)\n\tprint(nope)\n");
		final IFile cej = Started.file(Started.project("generate"), "undef.cej", "");
		final List<String> errors = new ArrayList<>();
		for (final IFile sceneFile : new IFile[] { null, cej }) {
			final Scene scene = scene("Lot", 0, 0);
			for (final IDerivable shape : scene.getDerivables())
				((Shape) shape).setRuleFile(rules, "Lot");
			errors.addAll(loggedOn(sceneFile, scene));
		}
		// Two shapes under two scene files give just two log lines, one per shape from the null
		// scene file; the .cej run logs nothing and gets two markers.
		assertEquals(List.of("Undefined identifier 'nope'", "Undefined identifier 'nope'"), errors);
		final IMarker[] markers = cej.findMarkers(MarkerLogContext.ERROR_MARKER_ID, false, 0);
		assertEquals(2, markers.length);
		for (final IMarker marker : markers)
			assertEquals(List.of("Undefined identifier 'nope'", 3, 8),
					List.of(marker.getAttribute(IMarker.MESSAGE), marker.getAttribute(IMarker.LINE_NUMBER), marker.getAttribute("column")));
	}

	@Test
	void progressIsReportedAndCancelStopsTheSlice() throws Exception {
		final Scene scene = scene("Lot", 1, 2, 3);
		final int[] work = new int[2];
		final NullProgressMonitor monitor = new NullProgressMonitor() {
			@Override
			public void beginTask(final String name, final int total) {
				work[0] = total;
			}

			@Override
			public void worked(final int w) {
				work[1] += w;
				setCanceled(true);
			}
		};
		final EncoderOptionsList ops = new EncoderOptionsList(EnumSet.of(Generate.FULL_REPORTS));
		final GenerateJob job = Started.onUiThread(() -> new GenerateJob(scene, ops, null, null)).generate(monitor);
		assertEquals(CEClient.Status.STATUS_CANCELED, ((CEClientException) job.getException(3)).getStatus());
		// beginTask got 100, and a single worked call of 33 came before the cancel. Shape 1 still
		// has its report while shape 2 has none.
		assertArrayEquals(new int[] { 100, 33 }, work);
		assertEquals(List.of(2.0), job.getReports(1).get("area"));
		assertTrue(job.getReports(2).isEmpty());
	}

	@Test
	void testClientGeneratesOneShape() throws Exception {
		final Scene scene = scene("Lot", 0);
		final Delegate callbacks = new Delegate(null, null);
		new TestClient(callbacks).generate(((Shape) scene.getDerivables()[0]).getRuleFile().getLocationURI(),
				new MeshWrapper(scene.getDerivables()[0].getGeometryContainer()), "Lot", 0, null);
		// Only two keys arrive: the float attribute height through evalFloat and the print output.
		assertEquals(Map.of("height", 12.0, "print", "lot"), callbacks.got);
	}
}
