/* Host stand-in: minimal replacement for the host's licence type; not the module's code. */
package com.manageengine.dsp.framework.component.base;

public enum LicenseType
{
    COUNT
}
