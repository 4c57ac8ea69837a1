/* Host stand-in: minimal replacement for the host's event-variable processing (fills event-row columns from event JSON); not the module's code. */
package com.manageengine.dsp.framework.component.eventvariables;

import com.adventnet.persistence.Row;
import com.manageengine.dataengine.controller.DEStore;
import com.manageengine.dsp.framework.objects.eventvariables.DefaultEventVariableProcessor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A column is filled, in this order, by: a processor registered for it (registerProcessor); its DspEventVariables
 * row (for the row's table, else for any table): PROCESSOR_CLASS, or the event key EVENT_KEY; the event key of
 * the same name compared without case and underscores (PROFILE_ID = ProfileID); the same in the metadata.
 * TIME_GENERATED with no value gets the current time. Columns with no value are left alone.
 */
public class EventVariablesProcessorManager {

	private static final Logger LOGGER = Logger.getLogger(EventVariablesProcessorManager.class.getName());
	private static final Map<String, Class<? extends DefaultEventVariableProcessor>> PROCESSORS = new ConcurrentHashMap<>();
	private static volatile List<LinkedHashMap<String, Object>> variables;

	/** Host side (the start): the processor class (constructor taking the Row) that fills a column. */
	public static void registerProcessor(String columnName, Class<? extends DefaultEventVariableProcessor> processor) {
		PROCESSORS.put(columnName.toUpperCase(Locale.ROOT), processor);
	}

	public static void processEventVariables(Row row, String columnName, JSONObject event, JSONObject metaData) throws Exception {
		Class<? extends DefaultEventVariableProcessor> processorClass = PROCESSORS.get(columnName.toUpperCase(Locale.ROOT));
		Map<String, Object> variable = variable(row.getTableName(), columnName);
		if (processorClass == null && variable != null && variable.get("PROCESSOR_CLASS") != null) {
			processorClass = Class.forName(variable.get("PROCESSOR_CLASS").toString()).asSubclass(DefaultEventVariableProcessor.class);
		}
		if (processorClass != null) {
			DefaultEventVariableProcessor processor = processorClass.getConstructor(Row.class).newInstance(row);
			if (!processor.processEventVariables(row, event)) {
				LOGGER.log(Level.FINE, "Processor for {0} gave no value", columnName);
			}
			return;
		}
		String key = variable != null && variable.get("EVENT_KEY") != null ? variable.get("EVENT_KEY").toString() : columnName;
		Object value = find(event, key);
		if (value == null && metaData != null) {
			value = find(metaData, key);
		}
		if (value == null && columnName.equalsIgnoreCase("TIME_GENERATED")) {
			value = System.currentTimeMillis();
		}
		if (value != null) {
			row.set(columnName, value);
		}
	}

	/** The DspEventVariables row of the column for that table, else for any table (TABLE_NAME NULL). */
	private static Map<String, Object> variable(String table, String columnName) throws Exception {
		if (variables == null) {
			variables = DEStore.query("SELECT TABLE_NAME, COLUMN_NAME, EVENT_KEY, PROCESSOR_CLASS FROM DSPEVENTVARIABLES", null);
		}
		Map<String, Object> general = null;
		for (LinkedHashMap<String, Object> variable : variables) {
			if (columnName.equalsIgnoreCase(String.valueOf(variable.get("COLUMN_NAME")))) {
				Object forTable = variable.get("TABLE_NAME");
				if (forTable == null) {
					general = variable;
				} else if (forTable.toString().equalsIgnoreCase(table)) {
					return variable;
				}
			}
		}
		return general;
	}

	private static Object find(JSONObject json, String name) {
		String wanted = plain(name);
		for (String key : json.keySet()) {
			if (plain(key).equals(wanted)) {
				Object value = json.get(key);
				if (value == JSONObject.NULL) {
					return null;
				}
				return value instanceof JSONObject || value instanceof JSONArray ? value.toString() : value;
			}
		}
		return null;
	}

	private static String plain(String name) {
		return name.replace("_", "").toLowerCase(Locale.ROOT);
	}
}
