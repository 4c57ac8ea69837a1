/* Host stand-in: minimal replacement for the host's authentication utility (a sign-in service, not rebuilt); not the module's code. */
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;

/** The credential of the current request's user; there is no sign-in here, so there is none. */
public final class AuthUtil {
    private AuthUtil() {
    }

    public static Credential getUserCredential() {
        return null;
    }
}
