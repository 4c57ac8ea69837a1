/* Host stand-in: minimal replacement for the host's licence utility; there is no licence, so no property is set and the edition is free. Not the module's code. */
package com.manageengine.dsp.framework.utils;

public class LicenseUtil
{
    /** No licence file exists, so no licence property has a value. */
    public static String getLicenseProperty(String module, String property)
    {
        return null;
    }

    public static boolean isFreeEdition()
    {
        return true;
    }

    public static boolean isTrialEdition()
    {
        return false;
    }
}
