/* Host stand-in: minimal replacement for the host's module licence callback interface; not the module's code. */
package com.manageengine.dsp.framework.component.base;

import com.manageengine.dsp.framework.constants.ConfigurationStatus;

public interface LicenseNotifier
{
    Boolean updateLicense() throws Exception;

    int getLicenseCount();

    LicenseDetails getLicenseDetial() throws Exception;

    ConfigurationStatus getServerStatus(Long serverId) throws Exception;
}
