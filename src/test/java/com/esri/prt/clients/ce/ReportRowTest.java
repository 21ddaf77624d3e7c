/*
 * Checks ReportRow aggregation in two ways. First, a full-report generate over three shapes, after
 * which summary rows per key are built the way a host builds them and compared by their
 * tab-separated toString. Second, rows are built by hand to check how a parent sums its children
 * and sorts after them, and how a summary counts true values.
 */
package com.esri.prt.clients.ce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.esri.prt.clients.ce.IDerivable.Generate;
import com.procedural.ceexport.IReportRow.ReportColumn;

import standin.host.Scene;
import standin.host.Shape;

/** Reports of a generate over several shapes, aggregated per key in ReportRows with summary rows. */
@ExtendWith(Started.class)
class ReportRowTest {

	@Test
	void reportsOfSeveralShapesAggregatePerKey() throws Exception {
		// Each shape reports three attributes, plus "mix" twice: once as a boolean and once as a
		// number, so mix collects six values over three shapes.
		final IFile rules = Started.file(Started.project("reports"), "rules/rep.cga", "attr area = 0\nattr kind = \"\"\nattr ok = false\n"
				+ "Lot --> report(\"area\", area) report(\"kind\", kind) report(\"ok\", ok) report(\"mix\", ok) report(\"mix\", area)\n");
		// Each row gives area, kind and ok for the shape of the same index.
		final Object[][] values = { { 10.0, "a", true }, { 30.0, "b", false }, { 20.0, "a", true } };
		final Shape[] shapes = new Shape[3];
		for (int i = 0; i < 3; i++) {
			(shapes[i] = Shape.rectangle("S" + i, 10 * i, 0, 4, 4)).setRuleFile(rules, "Lot");
			shapes[i].attributes.putAll(Map.of("area", values[i][0], "kind", values[i][1], "ok", values[i][2]));
			// Creates the context that getDerivationContext returns below.
			shapes[i].ensureDerivationContext();
		}
		final Scene scene = new Scene(shapes);
		final GenerateJob job = Started.onUiThread(
				() -> new GenerateJob(scene, new EncoderOptionsList(EnumSet.of(Generate.FULL_REPORTS)), null, null));
		job.generate(new NullProgressMonitor());
		// the host: each shape's rows, then one summary row per key over all shapes
		final Map<String, ReportRow> sums = new TreeMap<>();
		for (int i = 0; i < 3; i++) {
			final DerivationContext dc = shapes[i].getDerivationContext();
			// Index i of getReports matches shape i; the true flag is why getFullReports later
			// returns this same object.
			dc.setReports(job.getReports(i), true);
			for (final ReportRow r : dc.getReports()) {
				// The first row of a key creates its summary through the ReportRow(String)
				// constructor, and every row is added to it.
				sums.computeIfAbsent(r.getKey(), ReportRow::new).add(r, false);
				r.setSummary(sums.get(r.getKey()), false);
			}
		}
		// Each summary points at itself, which is what makes isSummary true for it.
		sums.values().forEach(s -> s.setSummary(s, false));
		// area sums to 10 + 30 + 20 = 60 with an average of 20. mix adds the two true values as 1
		// each, giving 62 over 6 values, or 10.333…, and its three booleans appear in the last
		// column.
		assertEquals(List.of("area\t3\t100.0\t60.0\t100.0\t20.0\t10.0\t30.0\t0", "kind\t3\t100.0\ta;b;a;\t0.0\ta\ta\tb\t3",
				"mix\t6\t100.0\t62.0\t100.0\t10.333333333333334\t10.0\t30.0\t3", "ok\t3\t100.0\t2\t0.0\ttrue\tfalse\ttrue\t3"),
				sums.values().stream().map(ReportRow::toString).toList());
		final ReportRow area1 = shapes[1].getDerivationContext().getReports().stream().filter(r -> r.getKey().equals("area"))
				.findFirst().get();
		// Shape 1's area of 30 is 50 percent of the total of 60.
		assertEquals(List.of(50.0, 100 * (1 / 3.0)), List.of(area1.getField(ReportColumn.Percent), area1.getField(ReportColumn.PercentTotal)));
		assertEquals(List.of(true, false), List.of(sums.get("area").isSummary(), area1.isSummary()));
		assertSame(job.getReports(1), shapes[1].getDerivationContext().getFullReports());
	}

	@Test
	void parentRowsSumTheirUntaggedChildrenAndSortAfterThem() {
		// The parent's key "Area " ends in a space, and the children's keys use "Area." with
		// "#unit" as a tag.
		final ReportRow parent = new ReportRow("Area "), roof = new ReportRow("Area.roof", List.of(5.0)),
				wall = new ReportRow("Area.wall", List.of(7.0)), unit = new ReportRow("Area.roof#unit", List.of("m2"));
		for (final ReportRow child : List.of(roof, unit, wall, new ReportRow("Area.flat", List.of(true))))
			parent.add(child, true);
		// N is 3 because the tagged row is skipped: 5 + 7 = 13, 13 / 3 is the average, and the
		// boolean row counts as the one NaN.
		assertEquals(List.of(3, 13.0, 13.0 / 3, 1), List.of(parent.getN(), parent.getObjectSum(), parent.getObjectAvg(), parent.getField(ReportColumn.NaNs)));
		final List<ReportRow> sorted = new ArrayList<>(List.of(parent, wall, roof));
		Collections.sort(sorted);
		// Children sort before their parent.
		assertEquals(List.of(roof, wall, parent), sorted);
	}

	@Test
	void summariesCountTrueValuesSeenBeforeTheFirstNumber() {
		final ReportRow sum = new ReportRow("flex");
		for (final Object value : List.of(true, 3.0, false, 2.5))
			sum.add(new ReportRow("flex", List.of(value)), false);
		// The true value before the first number counts as 1, and false after it adds nothing: 1 +
		// 3 + 2.5 = 6.5, and 6.5 / 4 = 1.625.
		assertEquals(List.of(6.5, 1.625), List.of(sum.getObjectSum(), sum.getObjectAvg()));
	}
}
