/* Host stand-in: minimal replacement for the host's internal (technician) auditing; each entry is logged. Not the module's code. */
package com.manageengine.fileauditplus.objects.internalauditing;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class InternalAuditing
{
    private static final Logger LOGGER = Logger.getLogger(InternalAuditing.class.getName());
    private static final InternalAuditing INSTANCE = new InternalAuditing();

    public static final Long SEVERITY_ATTENTION = 2L;
    public static final Long SEVERITY_CRITICAL = 3L;

    public static InternalAuditing getInstance()
    {
        return INSTANCE;
    }

    public void updateInternalAuditing(Long moduleId, Long severity, Long actionType, String message, Object unused1, Object unused2, Object unused3,
            Object unused4, String productName, HttpServletRequest request)
    {
        String user = request == null ? null : request.getRemoteUser();
        String address = request == null ? null : request.getRemoteAddr();
        LOGGER.log(Level.INFO, "Internal audit: module={0} severity={1} action={2} product={3} user={4} from={5} message={6}",
                new Object[]{String.valueOf(moduleId), String.valueOf(severity), String.valueOf(actionType), productName, user, address, message});
    }
}
