/* Host stand-in: minimal replacement for the host's internal-auditing module codes; not the module's code. */
package com.manageengine.fileauditplus.constants;

public class AuditingModuleConstants
{
    public static final Long ENDPOINT_MODULE = 4L;
}
