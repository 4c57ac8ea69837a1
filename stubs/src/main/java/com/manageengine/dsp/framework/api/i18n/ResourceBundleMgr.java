/* Host stand-in: minimal replacement for the host's resource-bundle manager; not the module's code. */
package com.manageengine.dsp.framework.api.i18n;

import com.manageengine.dsp.framework.component.i18n.AdventNetResourceBundle;

public class ResourceBundleMgr
{
    private static final ResourceBundleMgr INSTANCE = new ResourceBundleMgr();

    private final AdventNetResourceBundle bundle = new AdventNetResourceBundle("/dsp-i18n.properties");

    public static ResourceBundleMgr getInstance()
    {
        return INSTANCE;
    }

    public AdventNetResourceBundle getBundle()
    {
        return bundle;
    }
}
