/* Host stand-in: minimal replacement for the host's fap.common CommonUtil; not the module's code. */
package com.manageengine.fap.common.server.util;

import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceImpl;

public final class CommonUtil {
    private CommonUtil() {
    }

    public static Persistence getPersistence() {
        return PersistenceImpl.getInstance();
    }

    /** There is no demo mode in this stand-in. */
    public static boolean isDemo() {
        return false;
    }

    /** Lower-case hex digits of the bytes. */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /** The text as a Long; null when it is null, blank or not a number. */
    public static Long getLong(String value) {
        try {
            return value == null || value.isBlank() ? null : Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
