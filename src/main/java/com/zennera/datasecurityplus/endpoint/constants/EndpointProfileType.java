/*
 * Numbers the six endpoint profile kinds from 1 to 6 and resolves a number back to its kind
 * through a static map built at class load.
 */
package com.zennera.datasecurityplus.endpoint.constants;

import java.util.HashMap;

public enum EndpointProfileType {
    
    FILE_SYSTEM(1), USB(2), PRINTER(3), CLIPBOARD(4), EMAIL(5),WEB(6);

    private int value;
    private static HashMap<Integer, EndpointProfileType> map = new HashMap<Integer, EndpointProfileType>();

    private EndpointProfileType(int value) {
        this.value = value;
    }

    public static EndpointProfileType valueOf(int pageType) {
        // A number outside 1 to 6 gives null, not an exception.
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
