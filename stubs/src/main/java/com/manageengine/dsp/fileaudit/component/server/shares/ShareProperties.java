/* Host stand-in: minimal replacement for the host's share-property tables (native key, type, DspShareGeneralDetails column; folder levels); not the module's code. */
package com.manageengine.dsp.fileaudit.component.server.shares;

import java.util.HashMap;
import java.util.Map;

public class ShareProperties
{
    /** Keys of a share's Properties (each value an ArrayList<String>); same order as the two arrays below. */
    public static final String[] NATIVE_SHARE_PROPS = {"ShareName", "Description", "HostComputer", "Location", "MaxUserCount", "CurrentUserCount", "LocalPath"};

    public static final String[] SHARE_PROP_DATA_TYPE = {"String", "String", "String", "String", "Long", "Long", "String"};

    public static final String[] SHARE_PROP_COLUMNS = {"SHARE_NAME", "DESCRIPTION", "HOST_COMPUTER", "LOCATION", "MAX_USER_COUNT", "CURRENT_USER_COUNT", "LOCAL_PATH"};

    /** Audit level number -> i18n key of its name. */
    public static final Map<Integer, String> LEVELS = new HashMap<>();

    static
    {
        LEVELS.put(1, "dsp.File_Audit.server_config.level.Low");
        LEVELS.put(2, "dsp.File_Audit.server_config.level.Medium");
        LEVELS.put(3, "dsp.File_Audit.server_config.level.High");
    }
}
