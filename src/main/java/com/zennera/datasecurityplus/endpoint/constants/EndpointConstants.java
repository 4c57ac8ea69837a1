/*
 * Gathers the string keys and a few numeric ids shared by the endpoint code, all as public static
 * final fields with no methods. Many keys exist in several spellings that differ only by case,
 * underscores or an S_ or C_ name prefix, for example profileId, PROFILE_ID, profile_Id and
 * ProfileID, and Java string equality treats each as a separate key. A few names share one value,
 * such as PROFILE_NAME and PROFILE_NAME_CASE. The numeric ids are boxed Long values.
 */
package com.zennera.datasecurityplus.endpoint.constants;

public class EndpointConstants {
    
    /**
     * Boxed Long: equals compares the numbers, while == on two Long objects compares references.
     */
    public static final Long MODULE_ID = 4L;
    
    /**
     * Lower-case or camel-case tokens except USBPrevention, which starts with capitals; a
     * String.equals check must use that exact case.
     */
    public static final String ENDPOINT = "endpoint";
    public static final String INCIDENT = "incident";
    public static final String BLOCK_EXE = "blockExe";
    public static final String FILE_COPY = "fileCopy";
    public static final String STORAGE_CONTROL = "storageControl";
    public static final String USB_PREVENTION = "USBPrevention";

    public static final String GROUP = "group";
    public static final String EDIT_GROUP = "edit_group";
    /**
     * column_value here and sort_column on SORT_COLUMN are separate keys, as are isAscSorted and
     * sort_order with its ASC and DESC values.
     */
    public static final String SORT_COLUMN_VALUE = "column_value";
    public static final String IS_ASC_SORTED = "isAscSorted";
    /**
     * PROFILE_TYPE, PROFILETYPE and S_PROFILE_TYPE_NAME hold PROFILE_TYPE, ProfileType and
     * profileTypeName, three distinct strings.
     */
    public static final String PROFILE_TYPE = "PROFILE_TYPE";
    /**
     * The rule-set ids also appear as IncludeRuleSetId and ExcludeRuleSetId under INCLUDERULESETID
     * and EXCLUDERULESETID, and as includeRuleSet and excludeRuleSet further down; none of these
     * strings are equal.
     */
    public static final String INCLUDE_RULE_SET_ID = "INCLUDE_RULE_SET_ID";
    public static final String EXCLUDE_RULE_SET_ID = "EXCLUDE_RULE_SET_ID";
    public static final String PROFILE_LIST = "profileList";
    public static final String PROFILE_LIST_SIZE = "profileListSize";
    public static final String PROF_TYPE_LIST = "profileTypesList";
    public static final String PROF_TYPE_MAP = "PROF_TYPE_MAP";
    public static final String SELECTION_LIST = "selectionList";
    public static final String OPERATION = "operation";
    /**
     * Lower-case operation words enable, disable, delete and default; String.equals against ENABLE
     * will not match Enable or ENABLE.
     */
    public static final String ENABLE = "enable";
    public static final String DISABLE = "disable";
    public static final String DELETE = "delete";
    public static final String DEFAULT = "default";
    /**
     * Textual booleans matching what Boolean.toString returns, so Boolean.parseBoolean(TRUE) gives
     * true and Boolean.parseBoolean(FALSE) gives false.
     */
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    /**
     * The plain name holds lower camel profileId, while the profile-name and description keys here
     * are capitalised and their S_ twins are lower camel, for example ProfileName against
     * profileName.
     */
    public static final String PROFILE_ID = "profileId";
    public static final String PROFILE_NAME = "ProfileName";
    public static final String S_PROFILE_NAME = "profileName";
    public static final String PROFILE_DESCRIPTION = "ProfileDescription";
    public static final String S_PROFILE_DESCRIPTION = "profileDescription";
    public static final String PROFILE_TYPE_ID = "ProfileTypeId";
    public static final String PROFILE_TYPE_NAME = "ProfileTypeName";
    public static final String INCLUDE_RULE_LIST = "IncludeRuleList";
    public static final String EXCLUDE_RULE_LIST = "ExcludeRuleList";
    public static final String INCLUDERULESETID = "IncludeRuleSetId";
    public static final String EXCLUDERULESETID = "ExcludeRuleSetId";
    /**
     * ENDPOINT_ID is the upper-case ENDPOINT_ID string; the lower camel endpointId sits on
     * ENDPOINTID further down.
     */
    public static final String ENDPOINT_ID = "ENDPOINT_ID";
    public static final String ENDPOINT_NAME = "ENDPOINT_NAME";
    public static final String OBJECT_ID = "OBJECT_ID";
    public static final String OBJECT_NAME = "OBJECT_NAME";
    public static final String CHECKBOX_VALUE = "CHECKBOX_VALUE";
    public static final String PROFILE_INFO = "PROFILE_INFO";
    public static final String ERROR_MESSAGE = "ERROR_MESSAGE";
    public static final String FROM = "from";
    /**
     * endpointsList, ENDPOINT_LIST and endpointIDList on ENDPOINT_ID_LIST are three separate keys.
     */
    public static final String ENDPOINTS_LIST = "endpointsList";
    public static final String GROUPS_LIST = "groupsList";
    public static final String POLICIES_APPLIED = "POLICIES_APPLIED";
    public static final String COUNT = "count";
    public static final String IS_NEW = "isNew";
    public static final String DOMAIN_ID = "domainId";
    public static final String DOMAIN_NAME = "domainName";
    public static final String SELECTED_WORKSTATIONS = "selectedWorkstations";
    public static final String IS_ALL_WORKSTATIONS = "isAllWorkstations";
    /**
     * SUCCESS is all capitals; S_SUCCESS holds Success, and the two are not equal under
     * String.equals.
     */
    public static final String SUCCESS = "SUCCESS";
    public static final String IS_CONFIGURED = "isConfigured";
    public static final String POLICY_ID = "policyId";
    public static final String POLICY_NAME = "policyName";
    public static final String POLICY_DESCRIPTION = "policyDescription";
    public static final String POLICIES = "policies";
    public static final String IS_CHECKED = "isChecked";
    public static final String ENDPOINTID = "endpointId";
    /**
     * SuccessCount and FailCount start with capitals; CONFIG_FAIL_COUNT holds the separate key
     * ConfigFailCount.
     */
    public static final String SUCCESS_COUNT = "SuccessCount";
    public static final String FAIL_COUNT = "FailCount";
    public static final String ENDPOINT_LIST = "ENDPOINT_LIST";
    public static final String CONFIGURED_DEVICES = "CONFIGURED_DEVICES";
    public static final String CONFIGURED_GROUPS = "CONFIGURED_GROUPS";
    public static final String ENDPOINTS_LIST_SIZE = "endpointsListSize";
    public static final String GROUPS_LIST_SIZE = "groupsListSize";
    public static final String GROUP_ID = "groupId";
    public static final String GROUP_NAME = "groupName";
    public static final String GROUP_DESCRIPTION = "groupDescription";
    public static final String IS_GROUP_DONE = "isGroupDone";
    public static final String GROUPS_ID_NAME_MAP = "groupsIdNameMap";
    public static final String GROUPS_ID_LIST = "groupsIdList";
    /**
     * The value isOUCheck does not follow the constant's name, so the key written is isOUCheck.
     */
    public static final String IS_OU_GROUP = "isOUCheck";
    public static final String OUS_FOR_GROUP = "oUsForGroup";
    public static final String SELECTED_OUS = "selectedOUList";
    /**
     * isDefault here is distinct from IS_DEFAULT on C_IS_DEFAULT.
     */
    public static final String IS_DEFAULT = "isDefault";
    public static final String PROFILE_LIST_MAP = "profileListMap";
    public static final String S_PROFILE_TYPE_NAME = "profileTypeName";
    /**
     * Incident id comes in three spellings: incidentId, IncidentId on C_INCIDENT_ID and
     * incident_Id on S_INCIDENT_ID.
     */
    public static final String INCIDENT_ID = "incidentId";
    public static final String C_INCIDENT_ID = "IncidentId";
    public static final String INCIDENT_NAME = "incidentName";
    public static final String INCIDENT_LIST = "incidentList";
    public static final String INCIDENT_LIST_MAP = "incidentListMap";
    public static final String REPORT_TABLE = "REPORT_TABLE";
    public static final String SERVER_ID = "SERVER_ID";
    public static final String PROFILE_EVENT = "ProfileEvent";
    public static final String INCIDENT_EVENT = "IncidentEvent";
    public static final String PROFILETYPE = "ProfileType";
    /**
     * Capitalised kind names Printer, Classification, FileAudit and Web are plain strings; no code
     * here ties them to the EndpointProfileType constants of similar name such as PRINTER or WEB.
     */
    public static final String PRINTER = "Printer";
    public static final String CLASSIFICATION = "Classification";
    public static final String FILE_AUDIT = "FileAudit";
    public static final String WEB = "Web";
    /**
     * MailUniqueId, IsIncident and Attachments are capitalised; NO_OF_ATTACHMENTS holds the
     * separate upper-case key NO_OF_ATTACHMENTS.
     */
    public static final String MAIL_UNIQUE_ID = "MailUniqueId";
    public static final String IS_INCIDENT = "IsIncident";
    public static final String ATTACHMENTS = "Attachments";
    public static final String ENDPOINT_ID_LIST = "endpointIDList";
    public static final String PROFILE_CRITERIA = "PROFILE_CRITERIA";
    public static final String DATA_OBJECT = "DATA_OBJECT";
    public static final String SORT_COLUMN = "sort_column";
    public static final String SORT_ORDER = "sort_order";
    /**
     * ConfiguredGroups differs from CONFIGURED_GROUPS, whose value is upper case with an
     * underscore.
     */
    public static final String S_CONFIGURED_GROUPS = "ConfiguredGroups";
    public static final String TABLE_NAME = "TABLE_NAME";
    public static final String CONFIGURED_GROUPS_LIST = "CONFIGURED_GROUPS_LIST";
    public static final String NAVIGATION_OBJECT = "NavigationObject";
    public static final String ASC = "ASC";
    public static final String DESC = "DESC";
    /**
     * STATUS and S_STATUS differ only in case, STATUS against status.
     */
    public static final String STATUS = "STATUS";
    /**
     * Despite the name, the value is PROFILE_ID, which differs from profileId on PROFILE_ID and
     * profile_Id on S_PROFILE_ID.
     */
    public static final String PROFILEID = "PROFILE_ID";
    public static final String POLICY_LIST = "PolicyList";
    public static final String ENDPOINTS_FOR_GROUP = "endpointsForGroup";
    public static final String GROUP_POLICY_LIST = "GroupPolicyList";
    public static final String S_STATUS = "status";
    public static final String IS_LIST = "isList";
    public static final String S_SUCCESS = "Success";
    public static final String S_PROFILE_ID = "profile_Id";
    public static final String S_MODULE_ID = "moduleId";
    public static final String S_INCIDENT_ID = "incident_Id";
    public static final String SOURCE_ID = "SOURCE_ID";
    public static final String POPUP = "popUp";
    public static final String REFRESH_STATUS = "REFRESH_STATUS";
    public static final String TYPE = "type";
    public static final String CONFIGURED = "Configured";
    public static final String ALL = "all";
    public static final String SERVERS = "SERVERS";
    public static final String TABLE_CONFIG_LIST = "TABLE_CONFIG_LIST";
    
    public static final String INCLUDE_RULE_SET = "includeRuleSet";
    public static final String EXCLUDE_RULE_SET = "excludeRuleSet";
    public static final String MAP = "map";
    public static final String NO_OF_EVENTS = "noOfEvents";
    public static final String MINUTES = "minutes";
    public static final String SOURCE = "source";
    public static final String THRESHOLD_RULESET = "thresholdRuleSet";
    public static final String RESPONSE = "response";
    public static final String SEVERITY = "severity";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String PROFILE_TYPE_MAP = "profileTypeMap";
    public static final String INCIDENT_TYPE_MAP = "incidentTypeMap";
    public static final String PROFILES = "profiles";
    public static final String INCIDENTS = "incidents";
    public static final String FOLDERS_LIST = "foldersList";
    public static final String SHARES_LIST = "sharesList";
    public static final String DATA_CLASSIFICATION = "dataClassification";
    /**
     * IsEndpointEnabled starts with a capital, whereas isUsbEnabled on IS_USB_ENABLED and
     * isAuditingEnabled start lower case.
     */
    public static final String IS_ENDPOINT_ENABLED = "IsEndpointEnabled";
    public static final String REPORTPROFILE_ID = "REPORTPROFILE_ID";
    public static final String REPORTPROFILE_NAME = "REPORTPROFILE_NAME";
    /**
     * IS_ENABLED and C_IS_ENABLED share the value IS_ENABLED, so either name gives the same key.
     */
    public static final String IS_ENABLED = "IS_ENABLED";
    public static final String TO = "to";
    public static final String SUBJECT = "subject";
    public static final String THRESHOLD = "threshold";
    public static final String MESSAGE = "message";
    public static final String PRIORITY = "priority";
    public static final String TIME = "time";
    public static final String VALUE = "value";
    public static final String ACTION = "action";
    public static final String PRIORITY_ID = "priorityId";
    public static final String REPORT_ID = "REPORT_ID";
    public static final String NEW = "new";
    public static final String ORIGINATING_TIME = "OriginatingTime";
    public static final String AGENT_UID = "AGENT_UID";
    public static final String CLASS = "Class";
    public static final String TAB_CLASS = "TabClass";
    public static final String ENDPOINT_OBJECT = "ENDPOINT_OBJECT";
    public static final String WORKSTATIONS_LIST = "workstationsList";
    /**
     * USER_ID is upper case with an underscore, while USER_NAME and HOST_NAME hold the capitalised
     * camel strings UserName and HostName.
     */
    public static final String USER_ID = "USER_ID";
    public static final String IS_AUDITING_ENABLED = "isAuditingEnabled";
    public static final String METHOD = "method";
    public static final String LOCAL_COPY = "localCopy";
    public static final String NETWORK_COPY = "networkCopy";
    public static final String AUDITING_ACTIONS = "AUDITING_ACTIONS";
    public static final String FILE_COPY_PROFILE_ID = "fileCopyProfile_Id";
    public static final String SELECTED_AUDIT_PROFILE_LIST = "selectedAuditProfileList";
    public static final String SELECTED_INCIDENT_PROFILE_LIST = "selectedIncidentProfileList";
    public static final String SELECTED_PREVENTION_POLICIES_LIST = "selectedPreventionPoliciesList";
    public static final String C_IS_ENABLED = "IS_ENABLED";
    public static final String C_IS_DEFAULT = "IS_DEFAULT";
    public static final String PREVENTION_POLICY_LIST_MAP = "preventionPolicyListMap";
    public static final String MEMBER_OF = "MEMBER_OF";
    public static final String IS_CONFIGURED_AS_GROUP = "IS_CONFIGURED_AS_GROUP";
    public static final String SELECTED_DOMAIN_ONLY = "selectedDomainOnly";
    public static final String DOMAINS_ONLY_LIST = "domainsOnlyList";
    public static final String COMPUTERS_CONFIGURED = "COMPUTERS_CONFIGURED";
    public static final String BOTH = "Both";
    public static final String GROUP_TABLE_DATA = "groupTableData";
    public static final String WORKSTATIONS_TABLE_DATA = "workStationsTableData";
    /**
     * Same DUPLICATE value as in BlockExecutableConstants and EndpointRSProfileConstants.
     */
    public static final String DUPLICATE = "DUPLICATE";
    public static final String CAN_CONFIGURE = "canConfigure";
    public static final String REMAINING_COUNT = "remainingCount";
    public static final String TOTAL_COUNT = "totalCount";
    /**
     * The value is licenseCount, without the d of the constant name.
     */
    public static final String LICENSED_COUNT = "licenseCount";
    public static final String IS_USB_ENABLED = "isUsbEnabled";
    public static final String IS_USB_EVENT = "IsUSBEvent";
    /**
     * USBBlockStatus here and usbBlockStatus on USB_BLOCK differ only in case, so they are
     * separate keys under String.equals.
     */
    public static final String USB_BLOCK_STATUS = "USBBlockStatus";
    public static final String RESPONSE_ID = "responseId";
    public static final String USB_RESPONSE_ID = "USBResponseId";
    public static final String FILE_NAME = "fileName";
    public static final String USB_UNBLOCK = "usbUnBlockStatus";
    public static final String USB_BLOCK = "usbBlockStatus";
    public static final String USER_NAME = "UserName";
    public static final String HOST_NAME = "HostName";
    public static final String VIEW_ID = "VIEW_ID";
    public static final String USB_RESPONSE_TABLE = "DspReportViews:REPORT_VIEW_ID:DEP_20";
    public static final String HTTP_FAILURE = "Httpfail";
    public static final String RPC_FAILURE = "Rpcfail";
    public static final String USB_UNBLOCK_ACTION = "usbUnBlockValue";
    public static final String USB_ACTION = "usbAction";
    /**
     * A leading zero makes 01L and 02L octal literals in Java; for digits 0 to 7 the value equals
     * the decimal one, so these are 1 and 2, but a literal such as 08L would not compile.
     */
    public static final Long USB_ACTION_1 = 01L;
    public static final Long USB_ACTION_2 = 02L;
    /**
     * Dotted key strings rather than sentences; the trailing 1 and 2 match USB_ACTION_1 and
     * USB_ACTION_2 by name only, since nothing here links them.
     */
    public static final String USB_BLOCK_ACTION_MSG1 = "dsp.endpoint.response.usb_unblocked_via_unblock_all";
    public static final String USB_BLOCK_ACTION_MSG2 = "dsp.endpoint.response.usb_unblocked_via_only_connected_usb";
    public static final String DEVICE_INSTANCE = "DeviceInstance";
    public static final String IS_WORKSTATION = "isWorkstation";
    public static final String WORKGROUP_WORKSTATION_ID = "WorkgroupWorkstationID";
    /**
     * Column indexes stored as the strings 10 and 11; code needing an int has to parse them, for
     * example Integer.parseInt(IS_NETWORK_COPY_COLUMN_INDEX) gives 10.
     */
    public static final String IS_NETWORK_COPY_COLUMN_INDEX = "10";
    public static final String LAST_KNOWN_COPY_COLUMN_INDEX = "11";
    public static final String IS_NETWORK_COPY_DISPLAY_NAME = "dsp.endpoint.filecopy.is_network_copy";
    public static final String LAST_KNOWN_COPY_DISPLAY_NAME = "dsp.endpoint.filecopy.last_known_copy";
    public static final String CONFIG_FAIL_COUNT = "ConfigFailCount";
    public static final String FILECOPY_RULES_LIST = "FileCopyProfRulesList";
    public static final String FILE_PROFILE_LIST_SIZE = "fileCopyProfileListSize";
    /**
     * 14 lies outside the values 1 to 6 of EndpointProfileType, so EndpointProfileType.valueOf(14)
     * returns null; being a Long, it needs intValue() to be passed as an int.
     */
    public static final Long FILE_COPY_PROF_TYPE_ID = 14L;
    /**
     * PROFILE_NAME_CASE repeats the ProfileName value of PROFILE_NAME, and PROFILE_ID_CASE holds
     * ProfileID with a capital D, unlike profileId.
     */
    public static final String PROFILE_ID_CASE = "ProfileID";
    public static final String PROFILE_NAME_CASE = "ProfileName";
    public static final String NO_OF_ATTACHMENTS = "NO_OF_ATTACHMENTS";
    public static final String NETWORK_AUDIT_REPORT_FILTER_FIELD_KEY = "NETWORK_AUDIT_TABLE_FILTER";

    /**
     * Leading-zero octal literals again, equal to 1, 2 and 4; the 4 of CLIPBOARD_PROFILETYPE_ID
     * matches EndpointProfileType.CLIPBOARD.getValue(), though as a boxed Long rather than an int.
     */
    public static final Long EDC_TAB_CONFIG = 01L;
    public static final Long EDC_TAB_DEVICE = 02L;
    public static final Long CLIPBOARD_PROFILETYPE_ID = 04L;
}
