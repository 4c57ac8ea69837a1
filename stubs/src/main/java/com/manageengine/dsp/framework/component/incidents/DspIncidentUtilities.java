/* Host stand-in: minimal replacement for the host's incident lookup-table helper; not the module's code. */
package com.manageengine.dsp.framework.component.incidents;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.utils.CommonUtil;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DspIncidentUtilities
{
    private static final Logger LOGGER = Logger.getLogger(DspIncidentUtilities.class.getName());
    private static final DspIncidentUtilities INSTANCE = new DspIncidentUtilities();

    public static DspIncidentUtilities getInstance()
    {
        return INSTANCE;
    }

    /**
     * Reads a lookup table: "map" -> HashMap id -> name, "list" -> [{OBJECT_ID, OBJECT_NAME}] in table order.
     * With translate, names are taken as i18n keys and replaced by their text.
     * A table that cannot be read gives an empty map and list.
     */
    public HashMap<String, Object> getMapAndListForTable(String tableName, String idColumn, String nameColumn, boolean translate)
    {
        HashMap<Long, String> map = new LinkedHashMap<>();
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        try
        {
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, (Criteria) null);
            Iterator<?> rows = dataObject.getRows(tableName);
            while (rows.hasNext())
            {
                Row row = (Row) rows.next();
                Long id = row.getLong(idColumn);
                String name = row.getString(nameColumn);
                if (translate)
                {
                    name = I18NUtils.getInstance().getString(name);
                }
                map.put(id, name);
                HashMap<String, Object> entry = new HashMap<>();
                entry.put("OBJECT_ID", id);
                entry.put("OBJECT_NAME", name);
                list.add(entry);
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.WARNING, "Could not read lookup table " + tableName, ex);
        }
        HashMap<String, Object> result = new HashMap<>();
        result.put("map", map);
        result.put("list", list);
        return result;
    }
}
