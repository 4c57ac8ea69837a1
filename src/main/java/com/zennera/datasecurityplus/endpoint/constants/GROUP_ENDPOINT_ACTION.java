package com.zennera.datasecurityplus.endpoint.constants;

/**
 * Used to add or delete endpoints from endpoint groups
 */
public enum GROUP_ENDPOINT_ACTION {
    /**
     * ADD and DELETE are the only group-membership changes this enum can express.
     */
    ADD,DELETE
    
}
