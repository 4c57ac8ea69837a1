/* Host stand-in: minimal replacement for the host's usage tracking (features and click counts in DspMETrackerClicks); not the module's code. */
package com.manageengine.dsp.framework.component.metracker;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.objects.metracker.DspMeTrackerClickObject;
import com.manageengine.dsp.framework.utils.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DspMeTrackerManager
{
    private static final Logger LOGGER = Logger.getLogger(DspMeTrackerManager.class.getName());
    private static final DspMeTrackerManager INSTANCE = new DspMeTrackerManager();

    public static DspMeTrackerManager getInstance()
    {
        return INSTANCE;
    }

    /** Request URI with its query string, or "" without a request. */
    public static String getURLString(HttpServletRequest request)
    {
        if (request == null || request.getRequestURI() == null)
        {
            return "";
        }
        String query = request.getQueryString();
        return query == null ? request.getRequestURI() : request.getRequestURI() + "?" + query;
    }

    /** The module's tracked features matching the criteria (FEATURE_ID, UVH_VALUE of DspMETrackerClicks). */
    public ArrayList<DspMeTrackerClickObject> getFeatureObject(Long moduleId, Criteria criteria) throws Exception
    {
        Criteria moduleCriteria = new Criteria(Column.getColumn("DspMETrackerClicks", "MODULE_ID"), moduleId, 0);
        DataObject dataObject = CommonUtil.getPersistence().get("DspMETrackerClicks", moduleCriteria.and(criteria));
        ArrayList<DspMeTrackerClickObject> features = new ArrayList<>();
        Iterator<?> rows = dataObject.getRows("DspMETrackerClicks");
        while (rows.hasNext())
        {
            Row row = (Row) rows.next();
            features.add(new DspMeTrackerClickObject(row.getLong("FEATURE_ID"), row.getLong("UVH_VALUE")));
        }
        return features;
    }

    /** Counts one click on the feature (CLICK_COUNT + 1). */
    public synchronized void updateUrlClickBasedOnParams(Long moduleId, Long featureId)
    {
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("DspMETrackerClicks", "MODULE_ID"), moduleId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("DspMETrackerClicks", "FEATURE_ID"), featureId, 0));
            DataObject dataObject = CommonUtil.getPersistence().get("DspMETrackerClicks", criteria);
            Iterator<?> rows = dataObject.getRows("DspMETrackerClicks");
            while (rows.hasNext())
            {
                Row row = (Row) rows.next();
                Long count = row.getLong("CLICK_COUNT");
                row.set("CLICK_COUNT", (count == null ? 0L : count) + 1);
                dataObject.updateRow(row);
            }
            CommonUtil.getPersistence().update(dataObject);
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.WARNING, "Could not count a click on feature " + featureId, ex);
        }
    }
}
