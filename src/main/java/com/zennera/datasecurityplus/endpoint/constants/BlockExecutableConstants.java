/*
 * Collects the fixed string values for the block-executable profile code as public static final
 * constants, with no state that changes at run time.
 */
package com.zennera.datasecurityplus.endpoint.constants;

/**
 * Constants for the Block Executable Profiles
 */
public final class BlockExecutableConstants {

    public static final String EXECUTABLES_BLOCKED = "EXECUTABLES_BLOCKED";
    public static final String APPLICATION_CONTROL_PROFILE_TYPE_NAME = "applicationControlProfileTypeName";
    public static final String APPLICATION_CONTROL_PROFILE_LIST = "applicationControlProfileList";
    public static final String APPLICATION_CONTROL_PROFILE_NAME = "applicationControlProfileName";
    public static final String APPLICATION_CONTROL_PROFILE_ID = "applicationControlProfileId";
    public static final String EXE_DETAILS_FOR_PROFILE = "EXE_DETAILS_FOR_PROFILE";
    public static final String RESPONSE_TYPE_TEXT_OR_HTML = "text/html";
    /**
     * user.dir is the standard Java system property holding the current working directory, so
     * System.getProperty with this key returns that path.
     */
    public static final String USER_DIR = "user.dir";
    public static final String TEST = "test";
    public static final String EXES_TO_ADD = "EXES_TO_ADD";
    /**
     * PATH and HASH are upper case, so a String.equals check against them must match that case
     * exactly.
     */
    public static final String BLOCK_TYPE_PATH = "PATH";
    public static final String BLOCK_TYPE_HASH = "HASH";
    public static final String ADMIN = "Admin";
    public static final String BLOCK_EXECUTABLE = "Block Executable";
    public static final String BLOCK_EXECUTABLE_PROFILE = "Block Executable Profile";
    public static final String BLOCK_EXECUTABLE_RULES = "blockexecutablerules";
    public static final String DUPLICATE = "DUPLICATE";
    /**
     * Colon-separated key; it and the next one differ only in the final number, 23 against 24.
     */
    public static final String BLOCK_EXECUTABLE_PROFILES_TABLE = "DspEmberTableDetails:EmberTableID:DEP:23";
    public static final String APPLICATIONS_FOR_BLOCK_EXECUTABLE_PROFILES_TABLE = "DspEmberTableDetails:EmberTableID:DEP:24";

}
