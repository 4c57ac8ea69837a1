/*
 * Turns one endpoint event map into database rows. processData looks up the endpoint for the agent
 * ID in the metadata and turns each ordinary profile event into a row. The row goes to the table
 * chosen by ProfileType, or to the email table with extra attachment rows. Incidents, whether
 * flagged inside ProfileEvent or listed under IncidentEvent, are split into USB-block and other
 * incidents. processIncidentEvent writes them and may start incident responses. All rows reach the
 * collector's file writer through processRows, and the endpoint's last event time is updated at
 * the end.
 */
package com.zennera.datasecurityplus.endpoint.modules.eventcollection.endpointeventcollection;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.dsp.framework.component.eventvariables.EventVariablesProcessorManager;
import com.manageengine.dsp.framework.component.incidents.response.DspIncidentResponseManager;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.zennera.datasecurityplus.endpoint.constants.EndpointConstants;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EndpointProcessTask implements Runnable
{

	protected EndpointEventCollector endpointEventCollector;
	protected Logger logger=Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());
	
	/**
	 * Holds Meta_Data, ProfileType and Report_Data, either as read back by
	 * EndpointDumpRequestToFile.ReadFromFile or as passed to processEvent.
	 */
	HashMap<?, ?> dataMap;
	
	final int tuidListMaxCacheSize = 50;
	/**
	 * Counts how often each TUID is seen, so responses run only once per TUID. It keeps insertion
	 * order, holds at most 50 entries and drops the oldest. Because it is an instance field, it
	 * covers only the incidents of this one task.
	 */
	final LinkedHashMap<Long, Long> tuidListCache = new LinkedHashMap<Long, Long>()
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry eldest)
		{
			logger.log(Level.INFO, "Inside removeEldestEntry(), eldest : {0} Size : {1}", new Object[]
			{ eldest, size() });

			// This method is called after every put, so it logs on each insertion, not only on
			// eviction.
			return size() > tuidListMaxCacheSize;
		}
	};

	public EndpointProcessTask(HashMap<?, ?> dataMap, EndpointEventCollector eventCollector)
	{
		this.dataMap = dataMap;
		this.endpointEventCollector = eventCollector;
	}

	@Override
	public void run()
	{
		try
		{
			processData(dataMap);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns null for an unknown ProfileType. A missing ProfileType throws here, and processData
	 * catches and logs it.
	 */
	private String getTableName()
	{
		String tableName = null;

		if (dataMap.get("ProfileType").equals("Printer"))
		{
			tableName = "DspEndpointPrinterAuditReport";
		}
		else if (dataMap.get("ProfileType").equals("Classification"))
		{
			tableName = "DSPEndpointClassificationReport";
		}
		else if (dataMap.get("ProfileType").equals("FileAudit"))
		{
			tableName = "DSPEndpointAuditReport";
		}
		else if (dataMap.get("ProfileType").equals("Web"))
		{
			tableName = "DspEndpointWebAuditReport";
		}


		return tableName;
	}

	private void processData(HashMap<?, ?> dataMap)
	{
		try
		{
			ArrayList<Row> processedList = new ArrayList<Row>();
			JSONObject metaData = (JSONObject) dataMap.get("Meta_Data");
			JSONObject reportData = (JSONObject) dataMap.get("Report_Data");
			EndpointManager.getInstance();
			Long agentId = metaData.getLong("SERVER_ID");
			Long endpointId;
			
			// Events from an agent that is not in endpointAgentMap are dropped, and the last event
			// time is not updated.
			if(EndpointManager.endpointAgentMap.containsKey(agentId)){
				endpointId = EndpointManager.endpointAgentMap.get(agentId);
			} else {
				return;
			}

			Row endpointRow = EndpointManager.getInstance().getConfiguredComputerRow(endpointId);
			if (endpointRow != null)
			{
				boolean isMail = false;
				JSONArray incidentEvent = new JSONArray();
				JSONArray usbEvent = new JSONArray();
				Long lastEventTime = 0L;
				String tableName = null;
				if (reportData.has("ProfileEvent"))
				{
					tableName = getTableName();
					if (tableName != null)
					{
						JSONArray profileEvent = reportData.getJSONArray("ProfileEvent");
						for (int i = 0; i < profileEvent.length(); i++)
						{
							boolean flag = true;
							JSONObject profileObject = profileEvent.getJSONObject(i);
							// An event with MailUniqueId goes to the email table.
							isMail = profileObject.has("MailUniqueId");
							// Incident events are routed to the incident lists instead of the
							// profile table; USB-block incidents go to the USB list only.
							if (profileObject.has("IsIncident") && profileObject.getBoolean("IsIncident"))
							{
								if (profileObject.has("USBBlockStatus"))
								{
									logger.log(Level.INFO, "ProfileObject : {0}", profileObject.toString());
									usbEvent.put(profileObject);
									flag = false;
								}
								else
								{
									incidentEvent.put(profileObject);
									flag = false;
								}

							}
							// flag stays true only for events that are not incidents, and only
							// those become rows here.
							if (flag)
							{
								Row dataRow;
								Long sourceID = (Long) endpointRow.get("SOURCE_ID");
								String endpointName = (String) endpointRow.get("ENDPOINT_NAME");
								profileObject.put("ENDPOINT_ID", endpointId);
								profileObject.put("SOURCE_ID", sourceID);
								profileObject.put("ENDPOINT_NAME", endpointName);
								// Mail events go to the email table whatever the profile type.
								// Their attachments are added as DSPEmailAttachments rows ahead of
								// the mail row.
								dataRow = new Row(isMail ? "DSPEmailAuditReport" : tableName);
								dataRow.set("ENDPOINT_ID", endpointId);
								dataRow.set("SOURCE_ID", sourceID);
								dataRow.set("ENDPOINT_NAME", endpointName);
								if (isMail)
								{
									processedList = getProcessedListFromEventObject(profileObject, processedList, "DSPEmailAttachments", metaData);
								}
								// Tracks the newest OriginatingTime among row events; for example,
								// times 100 and 250 leave 250.
								if (profileObject.has("OriginatingTime"))
								{
									long eventTime = profileObject.getLong("OriginatingTime");
									if (lastEventTime < eventTime)
									{
										lastEventTime = eventTime;
									}
								}
								processedList.add(getDataRowFromEventObject(dataRow, profileObject, metaData));
							}

						}
					}
					else
					{
						logger.log(Level.SEVERE, "No table found for serverid : "+endpointId+"serverName : "+endpointId);
					}
					// This runs even when no table matched, in which case the list is empty.
					processRows(processedList);
				}

				if (reportData.has("IncidentEvent") || incidentEvent.length() > 0 || usbEvent.length() > 0)
				{
					// This tableName only decides whether incidents are handled. With an unknown
					// ProfileType it stays null and every incident is skipped.
					if (dataMap.get("ProfileType").equals("Printer"))
					{
						tableName = "DspEndpointPrinterAuditReport";
					}
					else if (dataMap.get("ProfileType").equals("Classification"))
					{
						tableName = "DSPEmailAuditReport";
					}
					else if (dataMap.get("ProfileType").equals("FileAudit"))
					{
						tableName = "DSPEndpointAuditReport";
					}
					else if (dataMap.get("ProfileType").equals("Web"))
					{
						tableName = "DspEndpointWebAuditReport";
					}

					if (tableName != null)
					{

						if (reportData.has("IncidentEvent"))
						{
							JSONArray incidentObjectArray = reportData.getJSONArray("IncidentEvent");
							for (int i = 0; i < incidentObjectArray.length(); i++)
							{
								if (incidentObjectArray.getJSONObject(i).has("USBBlockStatus"))
								{
									usbEvent.put(incidentObjectArray.getJSONObject(i));
								}
								else
								{
									incidentEvent.put(incidentObjectArray.getJSONObject(i));
								}

							}
						}
						if (usbEvent.length() != 0)
						{
							processIncidentEvent(usbEvent, endpointId, "DSPEndpointIncidentResponseReport", endpointRow,metaData);
						}
						// This call runs even when incidentEvent is empty, and then passes an
						// empty list to processRows.
						processIncidentEvent(incidentEvent, endpointId, "DspEndpointIncidentReport", endpointRow,metaData);

					}
				}
				// If no row event carried an OriginatingTime, the current time is recorded
				// instead.
				if (lastEventTime.equals(0L))
				{
					lastEventTime = System.currentTimeMillis();
				}
				EndpointManager.getInstance().updateLastEventTime(endpointId, lastEventTime);
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, "Exception -> {0}", ex);
		}
	}
	
	/**
	 * Builds one row per incident in the given table and writes them all together at the end. An
	 * incident that throws is logged and skipped, but if its row was already added, that row is
	 * still written. For every table except DSPEndpointIncidentResponseReport, it also runs
	 * incident responses.
	 */
	private void processIncidentEvent(JSONArray incidentEvent, Long endpointId, String tableName, Row endpointRow, JSONObject metaData){
		ArrayList<Row> processedList = new ArrayList<Row>();
		for (int i = 0; i < incidentEvent.length(); i++)
		{
			try
			{
				JSONObject incidentEventObject = incidentEvent.getJSONObject(i);
				Long domainId = (Long) endpointRow.get("SOURCE_ID");
				String endpointName = (String) endpointRow.get("ENDPOINT_NAME");
				Row incidentRow = new Row(tableName);
				incidentEventObject.put("SOURCE_ID", domainId);
				incidentEventObject.put("SOURCE", endpointName);
				incidentEventObject.put("ENDPOINT_ID", endpointId);
				incidentEventObject.put("ENDPOINT_NAME", endpointName);
				DataObject incidentDO = new WritableDataObject();
				incidentDO.addRow(incidentRow);
				incidentRow.set("SOURCE_ID", domainId);
				incidentRow.set("SOURCE", endpointName);
				incidentRow.set("ENDPOINT_ID", endpointId);
				incidentRow.set("ENDPOINT_NAME", endpointName);
				incidentRow = getDataRowFromEventObject(incidentRow, incidentEventObject, metaData);
				processedList.add(incidentRow);
				if (!tableName.equals("DSPEndpointIncidentResponseReport"))
				{
					Long TUID = null;
					if (incidentEventObject.has("TUID"))
					{
						// TUID has to be a JSON string. A numeric TUID throws here after the row
						// was added, so the row is written but no response runs.
						TUID = Long.parseLong((String) incidentEventObject.get("TUID"));
						// Example: TUIDs 7, 7, 9 run responses for the first 7 and for 9, leaving
						// a count of 2 for 7 and 1 for 9.
						if (TUID != null && (!tuidListCache.containsKey(TUID)))
						{
							tuidListCache.put(TUID, 1L);
							DspIncidentResponseManager.getInstance().runResponsesForIncident(incidentEventObject, incidentRow,
									EndpointConstants.MODULE_ID, domainId);
						}
						else if (TUID != null && tuidListCache.containsKey(TUID))
						{
							tuidListCache.put(TUID, tuidListCache.get(TUID) + 1);
						}
					}
					else if (!incidentEventObject.has("TUID"))
					{
						// Without a TUID, responses run by the numeric IncidentId, and repeats are
						// not filtered.
						DspIncidentResponseManager.getInstance().runResponsesForIncident(Long.valueOf(incidentEventObject.getLong("IncidentId")), incidentRow,
								EndpointConstants.MODULE_ID, domainId);
					}

				}
			}
			catch (Exception ex)
			{
				logger.log(Level.SEVERE, "Exception in processing an Incident event: ", ex);
			}
		}
		processRows(processedList);
	}

	/**
	 * Fills each of the row's columns from the event and the metadata through
	 * EventVariablesProcessorManager. If an exception occurs, the row is returned as filled so
	 * far.
	 */
	private Row getDataRowFromEventObject(Row dataRow, JSONObject eventObject, JSONObject metaData)
	{
		try{
			ArrayList<String> columnList = (ArrayList<String>) dataRow.getColumns();
			for (String columnName : columnList)
			{
				EventVariablesProcessorManager.processEventVariables(dataRow, columnName, eventObject, metaData);
			}
		}catch (Exception ex){
			logger.log(Level.SEVERE, "Exception getting dataRow from eventObject: " , ex);
		}
		return dataRow;	
	}

	/**
	 * Appends one row per attachment to the given list and returns that same list. Each attachment
	 * first receives the parent mail's MailUniqueId, ProfileID and ProfileName. Other table names
	 * add nothing. An exception is logged, and rows added before it are kept.
	 */
	private ArrayList<Row> getProcessedListFromEventObject(JSONObject eventObject, ArrayList<Row> processedList, String tableName, JSONObject metaData)
	{
		try
		{
			if (tableName.equalsIgnoreCase("DSPEmailAttachments"))
			{
				JSONArray attachmentArray = eventObject.getJSONArray("Attachments");
				for (int j = 0; j < attachmentArray.length(); j++)
				{
					JSONObject attachmentObject = attachmentArray.getJSONObject(j);
					Row attachRow = new Row(tableName);
					attachmentObject.put("MailUniqueId", eventObject.getLong("MailUniqueId"));
					attachmentObject.put("ProfileID", eventObject.getLong("ProfileID"));
					attachmentObject.put("ProfileName", eventObject.getString("ProfileName"));
					processedList.add(getDataRowFromEventObject(attachRow, attachmentObject, metaData));
				}
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, "Exception getting processedList from eventObject: ", ex);
		}
		return processedList;
	}

	public void shutDown()
	{

	}

	/**
	 * Passes the rows to the collector's file writer and always returns null.
	 */
	protected String processRows(ArrayList<Row> processList)
	{
		endpointEventCollector.getFileWriterObject().addRows(processList);
		return null;
	}

	/**
	 * Waits on this task's own monitor for up to timeToWait milliseconds and returns early if
	 * notified. A value of zero waits until notified.
	 */
	public synchronized void waitForUpdate(long timeToWait)
	{
		try
		{
			super.wait(timeToWait);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
