/* Host stand-in: minimal replacement for the host's user credential; not the module's code. */
package com.adventnet.authentication;

public class Credential {
    private final Long userId;

    public Credential(Long userId) {
        this.userId = userId;
    }

    public Long getUserId() {
        return userId;
    }
}
