package com.zennera.datasecurityplus.endpoint.constants;

/**
 * Used to denote type a configuration
 */
public enum CONFIG_TYPE {
    /**
     * With only two values, anything that is not ENDPOINT is NON_ENDPOINT.
     */
    ENDPOINT, NON_ENDPOINT
}
