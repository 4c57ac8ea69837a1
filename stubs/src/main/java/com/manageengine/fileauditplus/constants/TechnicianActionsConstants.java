/* Host stand-in: minimal replacement for the host's technician action codes (distinct values); not the module's code. */
package com.manageengine.fileauditplus.constants;

public class TechnicianActionsConstants
{
    public static final Long UPDATE = 2L;
    public static final Long DELETE = 3L;
    public static final Long READ = 4L;
    public static final Long UPDATE_FAIL = 12L;
    public static final Long DELETE_FAIL = 13L;
    public static final Long HTTP = 21L;
    public static final Long HTTP_FAIL = 22L;
    public static final Long RPC_FAIL = 23L;
}
