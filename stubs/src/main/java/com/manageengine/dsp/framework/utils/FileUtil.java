/* Host stand-in: minimal replacement for the host's file helper (readable sizes); not the module's code. */
package com.manageengine.dsp.framework.utils;

import java.text.DecimalFormat;

public class FileUtil
{
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB"};

    /** e.g. 1536 -> "1.5 KB". */
    public static String getReadableSize(long bytes)
    {
        if (bytes < 1024)
        {
            return bytes + " B";
        }
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < UNITS.length - 1)
        {
            size /= 1024;
            unit++;
        }
        return new DecimalFormat("#,##0.##").format(size) + " " + UNITS[unit];
    }
}
