/* Host stand-in: minimal replacement for the host's domain lookup (reads DspSources); not the module's code. */
package com.manageengine.fap.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.utils.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DomainDetailsAPI
{
    private static final Logger LOGGER = Logger.getLogger(DomainDetailsAPI.class.getName());

    /** SOURCE_NAME of the source (domain) row, or null when there is no such source. */
    public static String getDomainName(Long sourceId)
    {
        if (sourceId == null)
        {
            return null;
        }
        try
        {
            DataObject dataObject = CommonUtil.getPersistence().get("DspSources", new Criteria(Column.getColumn("DspSources", "SOURCE_ID"), sourceId, 0));
            if (!dataObject.isEmpty())
            {
                Row row = dataObject.getFirstRow("DspSources");
                return row.getString("SOURCE_NAME");
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.WARNING, "Could not read source " + sourceId, ex);
        }
        return null;
    }
}
