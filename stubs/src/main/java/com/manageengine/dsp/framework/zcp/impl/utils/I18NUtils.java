/* Host stand-in: minimal replacement for the host's i18n adapter factory; not the module's code. */
package com.manageengine.dsp.framework.zcp.impl.utils;

import com.manageengine.dsp.framework.zcp.impl.base.AdapterI18NBase;

public class I18NUtils
{
    private static final AdapterI18NBase INSTANCE = new AdapterI18NBase();

    public static AdapterI18NBase getInstance()
    {
        return INSTANCE;
    }
}
