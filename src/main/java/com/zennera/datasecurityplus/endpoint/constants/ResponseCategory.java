/*
 * Maps each response category to a fixed integer code and back, using a static lookup table that
 * is filled once when the enum class loads.
 */
package com.zennera.datasecurityplus.endpoint.constants;

import java.util.HashMap;

public enum ResponseCategory {
    PASSIVE_RESPONSE(1),
    ACTIVE_RESPONSE(2);

    private static HashMap<Integer, ResponseCategory> map = new HashMap();

    private int value;

    private ResponseCategory(int value) {
        this.value = value;
    }

    static {
        for (ResponseCategory pageType : ResponseCategory.values()) {
            map.put(pageType.value, pageType);
        }
    }

    /**
     * This overload takes an int code, not a name, and returns null for any code without a
     * constant, such as 3.
     */
    static public ResponseCategory valueOf(int pageType) {
        return map.get(pageType);
    }

    public int getValue() {
        return value;
    }
}
