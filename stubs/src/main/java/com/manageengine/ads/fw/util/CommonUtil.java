/* Host stand-in: minimal replacement for the host's ads.fw CommonUtil (persistence handle); not the module's code. */
package com.manageengine.ads.fw.util;

import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceImpl;

public final class CommonUtil {
    private CommonUtil() {
    }

    public static Persistence getPersistence() {
        return PersistenceImpl.getInstance();
    }
}
