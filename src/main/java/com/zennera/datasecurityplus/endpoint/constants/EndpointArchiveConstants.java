/*
 * Holds archive-related string keys and numeric day limits, every value a public static final
 * constant.
 */
package com.zennera.datasecurityplus.endpoint.constants;

public class EndpointArchiveConstants {
	
	
	public static final String ERROR = "ERROR";
    public static final String STATUS_MESSAGE = "MESSAGE";
	
	public static final String RESTORE_ARCHIVE_EMBER_TABLE = "DspEmberTableDetails:EmberTableID:DEP:33";
	

	public static final long DE_HOT_ROTATION_SIZE = 3000000;
	/**
	 * Each default sits inside its bounds: defrost 10 in 1 to 30, purge 1500 in 1000 to 2000, and
	 * retention 90 in 5 to 1000; archive days have bounds only.
	 */
	public static final long DE_ARCHIVE_DAYS_MIN = 1;
	public static final long DE_ARCHIVE_DAYS_MAX = 180;
	public static final long DE_DEFROST_DAYS_MIN = 1;
	public static final long DE_DEFROST_DAYS = 10;
	public static final long DE_DEFROST_DAYS_MAX = 30;
	public static final long DE_PURGE_DAYS_MIN = 1000;
	public static final long DE_PURGE_DAYS = 1500;
	public static final long DE_PURGE_DAYS_MAX = 2000;
	public static final long DE_RETENTION_POLICY_DAYS_MIN = 5;
	public static final long DE_RETENTION_POLICY_DAYS = 90;
	public static final long DE_RETENTION_POLICY_DAYS_MAX = 1000;
    
}
