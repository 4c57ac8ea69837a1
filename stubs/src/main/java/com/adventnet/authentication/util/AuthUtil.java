/* Host stand-in: minimal replacement for the host's authentication utility; not the module's code. */
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;

/** The credential of the user of the current thread's request; there is none unless the host (or a test) sets one. */
public final class AuthUtil {
    private static final ThreadLocal<Credential> CURRENT = new ThreadLocal<>();

    private AuthUtil() {
    }

    public static Credential getUserCredential() {
        return CURRENT.get();
    }

    /** Host-side hook: sets (or, with null, clears) the current thread's user. */
    public static void setUserCredential(Credential credential) {
        if (credential == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(credential);
        }
    }
}
