/* Host stand-in: minimal replacement for the host's DBObjectUtil (seed-row name lookup); not the module's code. */
package com.manageengine.dsp.framework.utils.query;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DBObjectUtil {
    private static final Logger LOGGER = Logger.getLogger(DBObjectUtil.class.getName());

    private DBObjectUtil() {
    }

    /** Id of the seed row named by the pattern (e.g. "DspEndpointProfiles:PROFILE_ID:DEP_14"), from DSP_UVH_VALUES; null if none. */
    public static Long getUVHValues(String tableName, String pattern) {
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT UVH_VALUE FROM DSP_UVH_VALUES WHERE UPPER(PATTERN) = UPPER(?)")) {
            ps.setString(1, pattern);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Cannot look up seed row " + pattern + " of " + tableName, e);
            return null;
        }
    }
}
