/* Host stand-in: minimal replacement for the host's i18n adapter (same texts as ResourceBundleMgr's bundle); not the module's code. */
package com.manageengine.dsp.framework.zcp.impl.base;

import com.manageengine.dsp.framework.api.i18n.ResourceBundleMgr;

public class AdapterI18NBase
{
    public String getString(String key)
    {
        return ResourceBundleMgr.getInstance().getBundle().getString(key);
    }
}
