/* Host stand-in: minimal replacement for the host's map/list to JSON helper; not the module's code. */
package com.manageengine.fap.common.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerUtil
{
    private static final ServerUtil INSTANCE = new ServerUtil();

    public static ServerUtil getInstance()
    {
        return INSTANCE;
    }

    public JSONObject mapToJSONObject(HashMap<Object, Object> map)
    {
        JSONObject json = new JSONObject();
        if (map != null)
        {
            for (Map.Entry<Object, Object> entry : map.entrySet())
            {
                json.put(String.valueOf(entry.getKey()), JSONObject.wrap(entry.getValue()));
            }
        }
        return json;
    }

    public JSONArray listToJSONArray(ArrayList<HashMap<String, Object>> list)
    {
        JSONArray array = new JSONArray();
        if (list != null)
        {
            for (HashMap<String, Object> map : list)
            {
                array.put(map == null ? JSONObject.NULL : new JSONObject(map));
            }
        }
        return array;
    }
}
