/*
 * Answers the framework's question of whether a source may be removed, as far as the endpoint
 * module is concerned. deleteSourceReference looks for DspEndpointDetails rows that carry the
 * source id and refuses while any exist. It only reads and deletes nothing itself. As with the
 * other notifiers here, one instance is created lazily behind double-checked locking.
 */
package com.zennera.datasecurityplus.endpoint.base;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.manageengine.dsp.framework.component.base.SourceDeletionNotifier;
import com.manageengine.dsp.framework.component.base.SourceDeletionResult;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.utils.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EndpointDeletionNotifier implements SourceDeletionNotifier {

    private static Logger logger =  Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());

    private static volatile EndpointDeletionNotifier instance = null;

    public static EndpointDeletionNotifier getInstance() {
        if(instance == null) {
            synchronized (EndpointDeletionNotifier.class) {
                if(instance == null) {
                    instance = new EndpointDeletionNotifier();
                }
            }
        }
        return instance;
    }

    private EndpointDeletionNotifier() {
        logger.log(Level.INFO,"Initialing Endpoint DeletionNotifier...");
    }

    @Override
    public SourceDeletionResult deleteSourceReference(Long sourceID) {
        try{
            SelectQuery endpointQuery = new SelectQueryImpl(Table.getTable("DspEndpointDetails"));
            Criteria sourceCriteria = new Criteria(Column.getColumn("DspEndpointDetails","SOURCE_ID"),sourceID,QueryConstants.EQUAL);
            endpointQuery.setCriteria(sourceCriteria);
            // All columns are selected, though only whether the result is empty is checked.
            endpointQuery.addSelectColumn(Column.getColumn("DspEndpointDetails","*"));
            DataObject endpointObject = CommonUtil.getPersistence().get(endpointQuery);
            if (!endpointObject.isEmpty()){
                return SourceDeletionResult.FAILURE;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception deleting source reference: ", ex);
            return SourceDeletionResult.FAILURE;
        }
        return SourceDeletionResult.SUCCESS;
    }
}
