/* Host stand-in: minimal replacement for the host's source-deletion result; not the module's code. */
package com.manageengine.dsp.framework.component.base;

public enum SourceDeletionResult
{
    SUCCESS, FAILURE
}
