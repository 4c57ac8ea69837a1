/*
 * Gives the framework's notification mechanism the endpoint module's identity and its list of
 * disabled agents. getDisbaledServerDetails reads the DspEndpointDetails rows whose IS_ENABLED is
 * false and wraps each one as a small JSON object. getModuleId and getModuleName return fixed
 * values. One instance is created lazily through double-checked locking.
 */
package com.zennera.datasecurityplus.endpoint.base;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.manageengine.dsp.framework.component.notification.NotificationListener;
import com.manageengine.dsp.framework.utils.CommonDBUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class EndpointProductNotification implements NotificationListener{

    private static volatile EndpointProductNotification instance = null;

    public static EndpointProductNotification getInstance() {
        if(instance == null) {
            synchronized (EndpointProductNotification.class) {
                if(instance == null) {
                    instance = new EndpointProductNotification();
                }
            }
        }
        return instance;
    }

    @Override
    public JSONObject getDisbaledServerDetails() throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("DspEndpointDetails", "IS_ENABLED"), false, QueryConstants.EQUAL);
        ArrayList<HashMap<String,Object>> serverList = CommonDBUtils.getTableValues("DspEndpointDetails",criteria);

        JSONArray serverArray = new JSONArray();
        JSONObject serverObj;
        for(HashMap<String,Object> serverMap : serverList){
            serverObj = new JSONObject();
            serverObj.put("agentName",serverMap.get("ENDPOINT_NAME"));
            serverObj.put("agentID",serverMap.get("ENDPOINT_ID"));
            serverArray.put(serverObj);
        }
        JSONObject result = new JSONObject();
        result.put("SERVER_LIST",serverArray);
        return result;
    }

    @Override
    public Long getModuleId() {
        // Fixed id, which EndpointLicenseNotifier also passes into the LicenseDetails it builds.
        return 4L;
    }

    @Override
    public String getModuleName() {
        return "fap.FAPTotalTabs.Endpoint";
    }
}
