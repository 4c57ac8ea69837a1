/* Host stand-in: minimal replacement for the host's source-deletion callback interface; not the module's code. */
package com.manageengine.dsp.framework.component.base;

public interface SourceDeletionNotifier
{
    SourceDeletionResult deleteSourceReference(Long sourceId);
}
