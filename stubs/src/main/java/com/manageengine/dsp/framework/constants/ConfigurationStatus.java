/* Host stand-in: minimal replacement for the host's server configuration status; not the module's code. */
package com.manageengine.dsp.framework.constants;

public enum ConfigurationStatus
{
    NOT_CONFIGURED, ENABLED, DISABLED
}
