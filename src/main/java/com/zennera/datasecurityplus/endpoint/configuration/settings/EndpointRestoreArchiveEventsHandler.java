/*
 * Serves archived-event restore through one shared DEArchiveImpl. initHandler must be called
 * first: it builds the archive object that getBlocksData and getTotalCount read, and until then
 * those methods throw NullPointerException. Each later initHandler call replaces the archive
 * object for every user of the singleton.
 */
package com.zennera.datasecurityplus.endpoint.configuration.settings;

import com.manageengine.dsp.framework.component.reports.InputManager;
import com.manageengine.dsp.framework.objects.dataengine.archive.auditlog.impl.DEArchiveImpl;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class EndpointRestoreArchiveEventsHandler {

    private static volatile EndpointRestoreArchiveEventsHandler instance = null;

    private DEArchiveImpl deArchiveImpl;

    private EndpointRestoreArchiveEventsHandler() {
    }

    public static EndpointRestoreArchiveEventsHandler getInstance() {
        if (instance == null) {
            synchronized (EndpointRestoreArchiveEventsHandler.class) {
                if (instance == null) {
                    instance = new EndpointRestoreArchiveEventsHandler();
                }
            }
        }
        return instance;
    }

    public JSONObject initHandler(JSONArray repoList, JSONObject time) throws Exception {
        deArchiveImpl = new DEArchiveImpl(repoList);
        JSONObject finalTimeMap = new JSONObject();
        HashMap<String, Object> timeMap = new HashMap<>();
        // InputManager fills timeMap from the client's time JSON. Only FROM and TO from
        // TIME_PERIOD_MAP are returned; without that key the result is an empty object.
        InputManager.setInputValue(time, timeMap);
        if(timeMap.containsKey("TIME_PERIOD_MAP")){
            HashMap<String, Object> temp = (HashMap<String, Object>) timeMap.get("TIME_PERIOD_MAP");
            finalTimeMap.put("FROM", temp.get("FROM"));
            finalTimeMap.put("TO", temp.get("TO"));
        }
        return finalTimeMap;
    }

    public HashMap<String, Object> getBlocksData(JSONObject clientInput) throws Exception {
        return deArchiveImpl.getTableBlocks(clientInput);
    }

    public JSONObject getTotalCount(JSONObject timeMap) throws Exception {
        // The second argument is null, so the count is computed from the time map alone.
        return deArchiveImpl.getCountMap(timeMap, null);
    }


}
