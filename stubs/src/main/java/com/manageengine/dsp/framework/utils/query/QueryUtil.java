/* Host stand-in: minimal replacement for the host's QueryUtil (row counts); not the module's code. */
package com.manageengine.dsp.framework.utils.query;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SqlBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class QueryUtil {
    private static final Logger LOGGER = Logger.getLogger(QueryUtil.class.getName());

    private QueryUtil() {
    }

    /** Number of rows the select matches (its COUNT column; range and sort are ignored); 0 on failure. */
    public static int getCount(SelectQuery query) {
        SqlBuilder.Built b = null;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            b = SqlBuilder.count(query);
            try (PreparedStatement ps = c.prepareStatement(b.sql.toString())) {
                for (int i = 0; i < b.params.size(); i++) {
                    ps.setObject(i + 1, b.params.get(i));
                }
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getInt(1) : 0;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Count query failed: " + b, e);
            return 0;
        }
    }
}
