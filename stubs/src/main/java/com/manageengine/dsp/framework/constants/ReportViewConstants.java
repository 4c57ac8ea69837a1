/* Host stand-in: minimal replacement for the host's report-view constants; not the module's code. */
package com.manageengine.dsp.framework.constants;

public class ReportViewConstants {

	/** Kind of result a report view answers (DspReportViews.RETURN_TYPE: 1 graph, 2 table, 3 plain). */
	public static class ReturnType {
		public static final Long GRAPH_VIEW = 1L;
		public static final Long TABLE_VIEW = 2L;
		public static final Long PLAIN_VIEW = 3L;
	}
}
