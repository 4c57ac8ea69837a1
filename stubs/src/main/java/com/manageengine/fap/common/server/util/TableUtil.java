/* Host stand-in: minimal replacement for the host's TableUtil; not the module's code. */
package com.manageengine.fap.common.server.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceImpl;

public final class TableUtil {
    private TableUtil() {
    }

    /** Deletes the rows matching the criteria from the table of the criteria's column. */
    public static void deleteRowsFromTable(Criteria criteria) throws DataAccessException {
        PersistenceImpl.getInstance().delete(criteria);
    }
}
