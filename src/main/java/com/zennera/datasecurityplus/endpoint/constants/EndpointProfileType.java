package com.zennera.datasecurityplus.endpoint.constants;

import java.util.HashMap;

public enum EndpointProfileType {
    
    /**
     * The Long.valueOf(...).intValue() wrapping still produces the plain ints 1 to 6, and octal 01
     * to 06 equal their decimal values.
     */
    FILE_SYSTEM( Long.valueOf(01).intValue()), USB(Long.valueOf(02).intValue()), PRINTER(Long.valueOf(03).intValue()), CLIPBOARD(Long.valueOf(04).intValue()), EMAIL(Long.valueOf(05).intValue()),WEB(Long.valueOf(06).intValue());

    private int value;
    private static HashMap<Integer, EndpointProfileType> map = new HashMap<Integer, EndpointProfileType>();

    private EndpointProfileType(int value) {
        this.value = value;
    }

    /**
     * This returns null for any number outside 1 to 6, instead of throwing like the built-in
     * valueOf(String).
     */
    public static EndpointProfileType valueOf(int pageType) {
        return map.get(pageType);
    }

    static {
        for (EndpointProfileType pageType : EndpointProfileType.values()) {
            map.put(pageType.value, pageType);
        }
    }

    public int getValue() {
        return value;
    }
    
}
