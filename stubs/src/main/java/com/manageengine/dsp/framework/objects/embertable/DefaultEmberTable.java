/* Host stand-in: minimal replacement for the host's ember-table data provider interface; not the module's code. */
package com.manageengine.dsp.framework.objects.embertable;

import java.util.ArrayList;
import java.util.HashMap;

public interface DefaultEmberTable {

	ArrayList<HashMap<String, Object>> getData(EmberTable table) throws Exception;

	int getCount(EmberTable table) throws Exception;
}
