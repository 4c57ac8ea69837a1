/* Host stand-in: minimal replacement for the host's logger-name constants; not the module's code. */
package com.manageengine.dsp.framework.constants;

public enum LoggerConstants
{
    ENDPOINT_LOGGER("DspEndpointLogger");

    private final String value;

    LoggerConstants(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}
