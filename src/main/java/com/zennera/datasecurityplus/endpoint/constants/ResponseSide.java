/*
 * Pairs the server and agent sides with the integer codes 1 and 2, and resolves a code back to its
 * constant through a table built at class load.
 */
package com.zennera.datasecurityplus.endpoint.constants;

import java.util.HashMap;

public enum ResponseSide {
    SERVER_SIDE(1), 
    AGENT_SIDE(2);
    
    private static HashMap<Integer, ResponseSide> map = new HashMap();
    private int value;
    
    private ResponseSide(int value){this.value = value;}
    static{for (ResponseSide pageType : ResponseSide.values())
        {
            map.put(pageType.value, pageType);
        }
    }
    /**
     * A code with no matching side, such as 0, gives null.
     */
    static public ResponseSide valueOf(int pageType) {
        return map.get(pageType);
    }

    public int getValue() {
        return value;
    }
}
