/* Host stand-in: minimal replacement for the host's share poll of a server; there is no remote server, so the shares are the ones the host's share table (DspShareGeneralDetails) records for it. Not the module's code. */
package com.manageengine.fap.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.fileaudit.component.server.shares.ShareProperties;
import com.manageengine.dsp.framework.utils.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public class ADHandler
{
    /**
     * Properties with "shares" -> ArrayList of one Properties per live share of the server
     * (ShareProperties.NATIVE_SHARE_PROPS key -> ArrayList with the value); empty Properties when the server has none.
     */
    public static Properties getSharesForServer(Long sourceId, String serverName) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("DspShareGeneralDetails", "HOST_COMPUTER"), serverName, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("DspShareGeneralDetails", "SOURCE_ID"), sourceId, 0));
        criteria = criteria.and(new Criteria(Column.getColumn("DspShareGeneralDetails", "IS_SHARE"), true, 0));
        criteria = criteria.and(new Criteria(Column.getColumn("DspShareGeneralDetails", "IS_DELETED"), false, 0));
        DataObject dataObject = CommonUtil.getPersistence().get("DspShareGeneralDetails", criteria);
        ArrayList<Properties> shares = new ArrayList<>();
        Iterator<?> rows = dataObject.getRows("DspShareGeneralDetails");
        while (rows.hasNext())
        {
            Row row = (Row) rows.next();
            Properties share = new Properties();
            for (int i = 0; i < ShareProperties.NATIVE_SHARE_PROPS.length; i++)
            {
                Object value = row.get(ShareProperties.SHARE_PROP_COLUMNS[i]);
                if (value != null)
                {
                    ArrayList<String> values = new ArrayList<>();
                    values.add(value.toString());
                    share.put(ShareProperties.NATIVE_SHARE_PROPS[i], values);
                }
            }
            shares.add(share);
        }
        Properties result = new Properties();
        if (!shares.isEmpty())
        {
            result.put("shares", shares);
        }
        return result;
    }
}
