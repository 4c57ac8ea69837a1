/*
 * Static helpers for the endpoint schedules. createGroupOUTable builds the
 * DspEndpointGroupOUMapping table, which links GROUP_ID from DspGroupDetails to OU_ID from
 * DspOUDetails, but only when isTableExists finds the table missing. syncWorkstations walks each
 * group's stored OU ids and runs the licensing check on them. It then either reapplies the group's
 * OU configuration or writes a license-limit status message for that group. Both public methods
 * log exceptions instead of throwing them.
 */
package com.zennera.datasecurityplus.endpoint.schedule;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.utils.CommonUtil;
import com.manageengine.fap.common.server.DomainDetailsAPI;
import com.zennera.datasecurityplus.endpoint.configuration.settings.CustomGroupsHandler;
import com.zennera.datasecurityplus.endpoint.configuration.settings.EndpointLicensingHandler;
import com.zennera.datasecurityplus.endpoint.configuration.settings.ou.EndpointOUHandler;
import com.zennera.datasecurityplus.endpoint.models.EndpointOUModel;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduleHelper {

    private static final Logger LOGGER = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());

    /**
     * Because of the existence check, repeated calls leave an existing table untouched and only
     * log that it exists.
     */
    public static void createGroupOUTable() {
        try {
            String mappingTableName = "DspEndpointGroupOUMapping";
            if (!isTableExists(mappingTableName)) {
                LOGGER.log(Level.INFO, "DspEndpointGroupOUMapping Creation Started");
                TableDefinition tableDefinition = new TableDefinition();
                tableDefinition.setTableName(mappingTableName);

                // UNIQUE_ID is a non-null BIGINT whose values come from a generator named after
                // the table and column, giving "DspEndpointGroupOUMapping.UNIQUE_ID".
                ColumnDefinition columnDefinition = new ColumnDefinition();
                columnDefinition.setTableName(mappingTableName);
                columnDefinition.setColumnName("UNIQUE_ID");
                columnDefinition.setDataType("BIGINT");
                columnDefinition.setNullable(false);
                columnDefinition.setKey(true);
                UniqueValueGeneration uniqueValueGeneration = new UniqueValueGeneration();
                uniqueValueGeneration.setGeneratorName(mappingTableName + ".UNIQUE_ID");
                columnDefinition.setUniqueValueGeneration(uniqueValueGeneration);
                tableDefinition.addColumnDefinition(columnDefinition);

                columnDefinition = new ColumnDefinition();
                columnDefinition.setTableName(mappingTableName);
                columnDefinition.setColumnName("GROUP_ID");
                columnDefinition.setDataType("BIGINT");
                columnDefinition.setNullable(false);
                columnDefinition.setKey(true);
                tableDefinition.addColumnDefinition(columnDefinition);
                // This reference is kept so the first foreign key can point at GROUP_ID after
                // columnDefinition is reused for the next column.
                ColumnDefinition groupColumnDefinition = columnDefinition;

                columnDefinition = new ColumnDefinition();
                columnDefinition.setTableName(mappingTableName);
                columnDefinition.setColumnName("OU_ID");
                columnDefinition.setDataType("BIGINT");
                columnDefinition.setNullable(false);
                columnDefinition.setKey(true);
                tableDefinition.addColumnDefinition(columnDefinition);
                // This reference is kept for the second foreign key, to DspOUDetails.OU_ID.
                ColumnDefinition ouColumnDefinition = columnDefinition;

                // The primary key has UNIQUE_ID alone, even though GROUP_ID and OU_ID are also
                // flagged as keys.
                PrimaryKeyDefinition primaryKeyDefinition = new PrimaryKeyDefinition();
                primaryKeyDefinition.setName(mappingTableName + "_PK");
                primaryKeyDefinition.setTableName(mappingTableName);
                primaryKeyDefinition.addColumnName("UNIQUE_ID");
                tableDefinition.setPrimaryKey(primaryKeyDefinition);

                ForeignKeyColumnDefinition foreignKeyColumnDefinition = new ForeignKeyColumnDefinition();
                foreignKeyColumnDefinition.setLocalColumnDefinition(groupColumnDefinition);
                // The referenced side is described only by its table and column name,
                // DspGroupDetails.GROUP_ID.
                columnDefinition = new ColumnDefinition();
                columnDefinition.setTableName("DspGroupDetails");
                columnDefinition.setColumnName("GROUP_ID");
                foreignKeyColumnDefinition.setReferencedColumnDefinition(columnDefinition);

                ForeignKeyDefinition foreignKeyDefinition = new ForeignKeyDefinition();
                foreignKeyDefinition.setName(mappingTableName + "_FK1");
                foreignKeyDefinition.setBidirectional(false);
                foreignKeyDefinition.setConstraints(1);
                foreignKeyDefinition.addForeignKeyColumns(foreignKeyColumnDefinition);
                foreignKeyDefinition.setMasterTableName("DspGroupDetails");
                foreignKeyDefinition.setSlaveTableName(mappingTableName);
                tableDefinition.addForeignKey(foreignKeyDefinition);

                foreignKeyColumnDefinition = new ForeignKeyColumnDefinition();
                foreignKeyColumnDefinition.setLocalColumnDefinition(ouColumnDefinition);

                columnDefinition = new ColumnDefinition();
                columnDefinition.setTableName("DspOUDetails");
                columnDefinition.setColumnName("OU_ID");
                foreignKeyColumnDefinition.setReferencedColumnDefinition(columnDefinition);

                foreignKeyDefinition = new ForeignKeyDefinition();
                foreignKeyDefinition.setName(mappingTableName + "_FK2");
                foreignKeyDefinition.setBidirectional(false);
                foreignKeyDefinition.setConstraints(1);
                foreignKeyDefinition.addForeignKeyColumns(foreignKeyColumnDefinition);
                foreignKeyDefinition.setMasterTableName("DspOUDetails");
                foreignKeyDefinition.setSlaveTableName(mappingTableName);
                tableDefinition.addForeignKey(foreignKeyDefinition);

                // The unique key covers OU_ID alone, so each OU can appear in at most one row and
                // therefore maps to one group, while a group may map to many OUs.
                UniqueKeyDefinition uniqueKeyDefinition = new UniqueKeyDefinition();
                uniqueKeyDefinition.setName(mappingTableName + "_UK");
                uniqueKeyDefinition.addColumn("OU_ID");
                tableDefinition.addUniqueKey(uniqueKeyDefinition);

                // Any failure here or while building the definition is logged by the catch below,
                // and no table is created until a later call succeeds.
                DataAccess.createTable("DsEndpoint", tableDefinition);
                LOGGER.log(Level.INFO, "DspEndpointGroupOUMapping Creation Finished");
            } else {
                LOGGER.log(Level.INFO, "DspEndpointGroupOUMapping Already Exists");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ScheduleHelper createGroupOUTable Failed ", e);
        }
    }

    /**
     * Opens a connection from the relational API only for the presence query, passing null as the
     * second argument. The connection is closed in finally, and an SQLException on close is
     * ignored so it never replaces the result or the original exception.
     */
    private static boolean isTableExists(final String tableName) throws Exception {
        Connection conn = null;
        try {
            final RelationalAPI relationalAPI = CommonUtil.getRelationAPI();
            conn = relationalAPI.getConnection();
            return relationalAPI.getDBAdapter().isTablePresentInDB(conn, null, tableName);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {
            }
        }
    }

    /**
     * sourceId may be null; in that case each group's domain is read from the SOURCE_ID column of
     * its own group row.
     */
    public static void syncWorkstations(Long sourceId) {
        LOGGER.log(Level.INFO, "Endpoint ScheduleHelper syncWorkstations Started");
        try {
            // A failure while building this map is caught by the outer handler and stops the whole
            // sync.
            HashMap<Long, HashSet<Long>> groupToOUIdList =     EndpointOUHandler.getGroupToOUIdMap(sourceId);
            LOGGER.log(Level.INFO, "groupToOUIdList {0}", groupToOUIdList);

            for (Map.Entry<Long, HashSet<Long>> entry : groupToOUIdList.entrySet()) {
                Long groupId = entry.getKey();
                // The per-group try means a failure for one group is logged and the loop moves on
                // to the next group.
                try {
                    HashSet<Long> oldOUIds = entry.getValue();

                    Row groupRow = CustomGroupsHandler.getInstance().getGroupRowForId(groupId);
                    Long domainId = sourceId;
                    if (domainId == null && groupRow != null) {
                        domainId = groupRow.getLong("SOURCE_ID");
                    }

                    // When no group row is found, groupName is null and domainId stays as
                    // sourceId, which may itself be null.
                    String groupName = groupRow != null ? groupRow.getString("GROUP_NAME") : null;
                    String domainName = DomainDetailsAPI.getDomainName(domainId);

                    // The stored OU ids are passed in both OU argument positions of the model.
                    EndpointOUModel endpointOUModel = new EndpointOUModel(groupId, groupName, domainId, domainName, oldOUIds, oldOUIds);

                    HashMap<String, Object> resultMap = EndpointLicensingHandler.getInstance().processLicensingForOU(endpointOUModel);

                    // When the result has no licenseMap, the group gets neither an update nor a
                    // status message.
                    if (resultMap.containsKey("licenseMap")) {
                        HashMap<String, Object> licenseMap = (HashMap<String, Object>) resultMap.get("licenseMap");
                        // The value is unboxed in the if below, so a missing canConfigure entry
                        // throws and is handled by the per-group catch.
                        Boolean canConfigure = (Boolean) licenseMap.get("canConfigure");
                        if (canConfigure) {
                            // The group is updated with false before the OU processing and true
                            // after it. The catch below also sets true, so an exception between
                            // these two calls does not leave the group at false.
                            CustomGroupsHandler.getInstance().updateGroup(groupId, null, null, false);
                            EndpointOUHandler.getInstance().handleAddUpdateDeleteOperationForGroupOU(endpointOUModel, resultMap, null);
                            CustomGroupsHandler.getInstance().updateGroup(groupId, null, null, true);
                        } else {
                            LOGGER.log(Level.WARNING, "License Limit Exceeded for the group {0} : {1}", new Object[] { groupId, groupName });

                            // Only the STATUS_MESSAGE column of the matching GROUP_ID row is
                            // changed, to a message key; the OU configuration is not applied for
                            // this group.
                            UpdateQuery query = new UpdateQueryImpl("DspGroupDetails");
                            query.setCriteria(new Criteria(new Column("DspGroupDetails", "GROUP_ID"), groupId, QueryConstants.EQUAL));
                            query.setUpdateColumn("STATUS_MESSAGE", "dsp.endpoint.ou.license_limit_exceeded");
                            CommonUtil.getPersistence().update(query);
                        }
                    }
                } catch (Exception exception) {
                    // Restores the group's flag to true before logging, which matches the final
                    // call in the success path.
                    CustomGroupsHandler.getInstance().updateGroup(groupId, null, null, true);
                    LOGGER.log(Level.SEVERE, "Endpoint ScheduleHelper syncWorkstations exception for group : " + groupId, exception);
                }
            }
            LOGGER.log(Level.INFO, "Endpoint ScheduleHelper syncWorkstations Finished");
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Endpoint ScheduleHelper syncWorkstations Failed ", exception);
        }
    }
}
