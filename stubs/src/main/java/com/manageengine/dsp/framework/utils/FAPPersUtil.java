/* Host stand-in: minimal replacement for the host's FAPPersUtil (system parameters, product home); not the module's code. */
package com.manageengine.dsp.framework.utils;

public final class FAPPersUtil {
    private FAPPersUtil() {
    }

    /** A system parameter, here the JVM system property of that name; null when absent. */
    public static String getSyMParameter(String name) {
        return System.getProperty(name);
    }

    /** The product's home folder: system property server.home (default the working folder). */
    public static String getProductHome() {
        return System.getProperty("server.home", System.getProperty("user.dir"));
    }
}
