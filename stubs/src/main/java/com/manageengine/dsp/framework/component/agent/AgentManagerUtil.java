/* Host stand-in: minimal replacement for the host's agent helper (looks computers up in the directory tables); not the module's code. */
package com.manageengine.dsp.framework.component.agent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.utils.CommonUtil;

import java.util.Iterator;

public class AgentManagerUtil
{
    /** True when a computer with this GUID is known to the directory (AD computers or workgroup machines) and not deleted. */
    public static boolean checkGUIDExist(String objectGuid)
    {
        try
        {
            return getComputerRow(objectGuid) != null;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /** The computer's DspComputerGeneralDetails row (not deleted), else its DspWorkgroupConfiguration row, else null. */
    static Row getComputerRow(String objectGuid) throws Exception
    {
        if (objectGuid == null)
        {
            return null;
        }
        for (String table : new String[]{"DspComputerGeneralDetails", "DspWorkgroupConfiguration"})
        {
            DataObject dataObject = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "OBJECT_GUID"), objectGuid, 0));
            Iterator<?> rows = dataObject.getRows(table);
            while (rows.hasNext())
            {
                Row row = (Row) rows.next();
                if (!table.equals("DspComputerGeneralDetails") || !Boolean.TRUE.equals(row.getBoolean("IS_DELETED")))
                {
                    return row;
                }
            }
        }
        return null;
    }
}
