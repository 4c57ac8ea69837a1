/* Host stand-in: minimal replacement for the host's FAPPersUtil (system parameters, product home); not the module's code. */
package com.manageengine.dsp.framework.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.Row;

public final class FAPPersUtil {
    private FAPPersUtil() {
    }

    /** A system parameter from the host's SyMParameter table; null when absent. */
    public static String getSyMParameter(String name) {
        try {
            Row row = PersistenceImpl.getInstance().get("SyMParameter", new Criteria(Column.getColumn("SyMParameter", "PARAM_NAME"), name, 0)).getFirstRow("SyMParameter");
            return row == null ? null : row.getString("PARAM_VALUE");
        } catch (DataAccessException e) {
            return null;
        }
    }

    /** The product's home folder: system property server.home (default the working folder). */
    public static String getProductHome() {
        return System.getProperty("server.home", System.getProperty("user.dir"));
    }
}
