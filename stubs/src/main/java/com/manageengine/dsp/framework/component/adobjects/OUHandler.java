/* Host stand-in: minimal replacement for the host's OU lookup (computers under OUs, by canonical name, from DspOUDetails and DspComputerGeneralDetails); not the module's code. */
package com.manageengine.dsp.framework.component.adobjects;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.utils.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class OUHandler
{
    /**
     * DspComputerGeneralDetails rows of the source that lie in one of the OUs or below it (the
     * computer's CANONICAL_NAME starts with the OU's CANONICAL_NAME + "/") and match the extra
     * criteria, keyed by OBJECT_GUID.
     */
    public static HashMap<String, Row> getComputersRowListForOU(HashSet<Long> ouIds, Long sourceId, Criteria criteria) throws Exception
    {
        HashMap<String, Row> computers = new HashMap<>();
        if (ouIds == null || ouIds.isEmpty())
        {
            return computers;
        }
        DataObject ous = CommonUtil.getPersistence().get("DspOUDetails", new Criteria(Column.getColumn("DspOUDetails", "OU_ID"), ouIds.toArray(new Long[0]), 8));
        List<String> prefixes = new ArrayList<>();
        Iterator<?> ouRows = ous.getRows("DspOUDetails");
        while (ouRows.hasNext())
        {
            String canonicalName = ((Row) ouRows.next()).getString("CANONICAL_NAME");
            if (canonicalName != null)
            {
                prefixes.add(canonicalName.toLowerCase() + "/");
            }
        }
        if (prefixes.isEmpty())
        {
            return computers;
        }
        Criteria computerCriteria = sourceId == null ? criteria
                : new Criteria(Column.getColumn("DspComputerGeneralDetails", "SOURCE_ID"), sourceId, 0).and(criteria);
        DataObject computerRows = CommonUtil.getPersistence().get("DspComputerGeneralDetails", computerCriteria);
        Iterator<?> rows = computerRows.getRows("DspComputerGeneralDetails");
        while (rows.hasNext())
        {
            Row row = (Row) rows.next();
            String canonicalName = row.getString("CANONICAL_NAME");
            String guid = row.getString("OBJECT_GUID");
            if (canonicalName == null || guid == null)
            {
                continue;
            }
            String name = canonicalName.toLowerCase();
            for (String prefix : prefixes)
            {
                if (name.startsWith(prefix))
                {
                    computers.put(guid, row);
                    break;
                }
            }
        }
        return computers;
    }
}
