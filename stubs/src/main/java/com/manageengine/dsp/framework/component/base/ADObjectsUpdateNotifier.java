/* Host stand-in: minimal replacement for the host's AD-object refresh callback interface; not the module's code. */
package com.manageengine.dsp.framework.component.base;

import java.util.ArrayList;

public interface ADObjectsUpdateNotifier
{
    void updateADObjects(Long sourceId, ArrayList reportIds);
}
