/* Host stand-in: minimal replacement for the host's export column settings; not the module's code. */
package com.manageengine.dsp.framework.objects.datatable.export;

/** uniqueIDVisible: whether exports carry the UNIQUE_ID column (off, as exports are for people). */
public class DspExportDynamicColumn {

	private static final DspExportDynamicColumn INSTANCE = new DspExportDynamicColumn();

	public boolean uniqueIDVisible = false;

	public static DspExportDynamicColumn getInstance() {
		return INSTANCE;
	}
}
