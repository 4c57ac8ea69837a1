/* Host stand-in: minimal replacement for the host's base of per-column event-variable processors; not the module's code. */
package com.manageengine.dsp.framework.objects.eventvariables;

import com.adventnet.persistence.Row;

import org.json.JSONObject;

/** A processor fills its column of an event row from the event JSON; it is built for the row it fills. */
public abstract class DefaultEventVariableProcessor {

	protected Row dspEventRow;

	public DefaultEventVariableProcessor(Row dspEventRow) {
		this.dspEventRow = dspEventRow;
	}

	public abstract boolean processEventVariables(Row dspEventRow, JSONObject eventVarJSONObject);
}
