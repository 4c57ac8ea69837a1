/*
 * Maps each configuration kind to a fixed number from 1 to 8, and back again through a static
 * lookup table filled once at class load.
 */
package com.zennera.datasecurityplus.endpoint.constants;

import java.util.HashMap;

/**
 * Enum for configuration types and their numeric values
 */
public enum ConfigurationType {
    DEVICES(1), GROUP(2), POLICY(3), AUDIT(4), INCIDENT(5), FILE_COPY(6),
    BLOCK_EXE(7), STORAGE_CONTROL( 8 );
    
    private int value;
    private static HashMap<Integer, ConfigurationType> map = new HashMap<Integer, ConfigurationType>();
    
    private ConfigurationType(int value){
        this.value = value;
    }
    
    public static ConfigurationType valueOf(int pageType) {
        // A number with no constant gives null, so valueOf(9) returns null while valueOf(7)
        // returns BLOCK_EXE.
        return map.get(pageType);
    }
    
    static {
        for (ConfigurationType pageType : ConfigurationType.values()) {
            map.put(pageType.value, pageType);
        }
    }
    
    public int getValue() {
        return value;
    }
}
