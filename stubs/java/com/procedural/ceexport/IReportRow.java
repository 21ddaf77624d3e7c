/* Stand-in for the host application's com.procedural.ceexport.IReportRow: a row of the reports table
and its columns. */
package com.procedural.ceexport;

public interface IReportRow {

	public enum ReportColumn {
		Report, N, PercentTotal, Sum, Percent, Avg, Min, Max, NaNs
	}
}
