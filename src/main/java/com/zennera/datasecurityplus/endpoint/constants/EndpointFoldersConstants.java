/*
 * Lists the string keys and status words for the endpoint folders code as public static final
 * constants.
 */
package com.zennera.datasecurityplus.endpoint.constants;

public class EndpointFoldersConstants {

    public static final String ERROR = "ERROR";
    public static final String MESSAGE = "MESSAGE";
    /**
     * Colon-separated key ending in DEP_37; the string must match character for character wherever
     * it is looked up.
     */
    public static final String EMBER_TABLE = "DspEmberTableDetails:EmberTableID:DEP_37";
    public static final String TABLE_FIELDS = "tableFields";
    public static final String TABLE_MAP = "tableMap";
    public static final String FOLDER_DATA = "folderData";
    public static final String SELECTED_LIST = "selectedList";
    public static final String ACTION = "action";
    public static final String SHOW_DEFAULT_FOLDERS = "showDefaultFolders";
    public static final String OBJECTS_LIST = "allObjectsList";
    public static final String PROFILE_INFO = "PROFILE_INFO";
    public static final String ENP_IS_DEFAULT = "ENP_IS_DEFAULT";
    /**
     * ENABLED, DISABLED and DEFAULT are upper-case words, distinct under String.equals from the
     * lower-case enable, disable and default values in EndpointConstants.
     */
    public static final String ENABLED = "ENABLED";
    public static final String DISABLED = "DISABLED";
    public static final String DEFAULT = "DEFAULT";
    public static final String IS_CUSTOM = "IS_CUSTOM";
    
    

}
