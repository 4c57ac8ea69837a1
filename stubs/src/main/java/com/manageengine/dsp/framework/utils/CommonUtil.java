/* Host stand-in: minimal replacement for the host's dsp.framework CommonUtil; not the module's code. */
package com.manageengine.dsp.framework.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CommonUtil {
    private CommonUtil() {
    }

    public static Persistence getPersistence() {
        return PersistenceImpl.getInstance();
    }

    public static RelationalAPI getRelationAPI() {
        return RelationalAPI.getInstance();
    }

    /** Copies the map's entries whose key is a column of the row's table onto the row. */
    public static void getRowObject(Row row, HashMap<String, Object> values) {
        List<?> columns = row.getColumns();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            for (Object column : columns) {
                if (column.toString().equalsIgnoreCase(e.getKey())) {
                    row.set(column.toString(), e.getValue());
                }
            }
        }
    }
}
