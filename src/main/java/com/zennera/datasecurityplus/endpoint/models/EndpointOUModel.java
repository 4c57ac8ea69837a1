/*
 * Carries one group's id, name, source id and domain, together with two sets of OU ids, one old
 * and one new.
 */
package com.zennera.datasecurityplus.endpoint.models;

import java.util.HashSet;

public class EndpointOUModel {

    private Long groupId;
    private String groupName;
    private Long sourceId;
    private String domainName;
    private HashSet<Long> oldOUIdList;
    private HashSet<Long> newOUIdList;

    /**
     * The two sets are stored as passed, and the getters return the same objects, so a caller's
     * later changes to them show through this model.
     */
    public EndpointOUModel(Long groupId, String groupName, Long sourceId, String domainName, HashSet<Long> oldOUIdList, HashSet<Long> newOUIdList) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.sourceId = sourceId;
        this.domainName = domainName;
        this.oldOUIdList = oldOUIdList;
        this.newOUIdList = newOUIdList;
    }

    public Long getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public String getDomainName() {
        return domainName;
    }

    public HashSet<Long> getOldOUIdList() {
        return oldOUIdList;
    }

    public HashSet<Long> getNewOUIdList() {
        return newOUIdList;
    }
}
