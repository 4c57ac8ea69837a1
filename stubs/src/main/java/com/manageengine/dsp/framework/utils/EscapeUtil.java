/* Host stand-in: minimal replacement for the host's SQL escaping helper (LIKE wildcards); not the module's code. */
package com.manageengine.dsp.framework.utils;

public class EscapeUtil
{
    /** Escapes the LIKE wildcards and the escape character itself (backslash), so a search value matches literally. */
    public static String escSplCharsAsSQL(String value)
    {
        if (value == null)
        {
            return null;
        }
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }
}
