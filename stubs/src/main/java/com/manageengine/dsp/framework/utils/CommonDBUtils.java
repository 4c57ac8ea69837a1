/* Host stand-in: minimal replacement for the host's CommonDBUtils; not the module's code. */
package com.manageengine.dsp.framework.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class CommonDBUtils {
    private CommonDBUtils() {
    }

    /** The table's rows matching the criteria, each as column name (upper case) -> value. */
    public static ArrayList<HashMap<String, Object>> getTableValues(String tableName, Criteria criteria) throws DataAccessException {
        ArrayList<HashMap<String, Object>> out = new ArrayList<>();
        DataObject d = PersistenceImpl.getInstance().get(tableName, criteria);
        Iterator<?> rows = d.getRows(tableName);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            HashMap<String, Object> map = new HashMap<>();
            for (Object column : row.getColumns()) {
                map.put(column.toString(), row.get(column.toString()));
            }
            out.add(map);
        }
        return out;
    }
}
