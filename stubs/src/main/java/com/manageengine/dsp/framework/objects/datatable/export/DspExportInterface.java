/* Host stand-in: minimal replacement for the host's exporter interface; not the module's code. */
package com.manageengine.dsp.framework.objects.datatable.export;

import java.util.ArrayList;
import java.util.HashMap;

public interface DspExportInterface {

	ArrayList<String> getColumnList();

	HashMap<String, Object> getColumnReturnType();

	ArrayList<String> getColumnDisplayName();

	void setColumnList(ArrayList<String> columnList);

	void setColumnDisplayName(ArrayList<String> columnDisplayName);

	void setColumnReturnType(HashMap<String, Object> columnReturnType);

	void setColumnCount(int columnCount);

	/** Host side (the report query manager): writes the rows, each column name -> value. */
	void exportRows(ArrayList<HashMap<String, Object>> rows) throws Exception;
}
