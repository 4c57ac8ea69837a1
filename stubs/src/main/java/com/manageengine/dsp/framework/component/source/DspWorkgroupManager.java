/* Host stand-in: minimal replacement for the host's workgroup manager (OS type of workgroup machines from the computer table); not the module's code. */
package com.manageengine.dsp.framework.component.source;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.utils.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DspWorkgroupManager
{
    private static final Logger LOGGER = Logger.getLogger(DspWorkgroupManager.class.getName());
    private static final DspWorkgroupManager INSTANCE = new DspWorkgroupManager();

    private volatile boolean osTypesUpdated = false;

    public static DspWorkgroupManager getInstance()
    {
        return INSTANCE;
    }

    public boolean isWgOSTypeUpdated()
    {
        return osTypesUpdated;
    }

    /**
     * Sets IS_WORKSTATION of each DspWorkgroupConfiguration row from the operating system recorded
     * for the same GUID in DspComputerGeneralDetails (a server edition is not a workstation).
     * Rows without a computer row or an operating system are left as they are.
     */
    public void updateAllWorkgroupOSTypes() throws Exception
    {
        DataObject workgroups = CommonUtil.getPersistence().get("DspWorkgroupConfiguration", (Criteria) null);
        int updated = 0;
        Iterator<?> rows = workgroups.getRows("DspWorkgroupConfiguration");
        while (rows.hasNext())
        {
            Row row = (Row) rows.next();
            String guid = row.getString("OBJECT_GUID");
            if (guid == null)
            {
                continue;
            }
            DataObject computer = CommonUtil.getPersistence().get("DspComputerGeneralDetails",
                    new Criteria(Column.getColumn("DspComputerGeneralDetails", "OBJECT_GUID"), guid, 0));
            if (computer.isEmpty())
            {
                continue;
            }
            String os = computer.getFirstRow("DspComputerGeneralDetails").getString("OPERATING_SYSTEM");
            if (os == null)
            {
                continue;
            }
            Boolean isWorkstation = !os.toLowerCase().contains("server");
            if (!isWorkstation.equals(row.getBoolean("IS_WORKSTATION")))
            {
                row.set("IS_WORKSTATION", isWorkstation);
                workgroups.updateRow(row);
                updated++;
            }
        }
        CommonUtil.getPersistence().update(workgroups);
        osTypesUpdated = true;
        LOGGER.log(Level.INFO, "Workgroup OS types updated: {0} row(s) changed", String.valueOf(updated));
    }
}
