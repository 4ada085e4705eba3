/*
 * Stand-in for the push SDK's entry point (com.pushwoosh.Pushwoosh). No registry serves the SDK in
 * a version that has these members, and no push service is reached from here: the device's ids
 * are made once per process.
 */
package com.pushwoosh;

import java.util.UUID;

public final class Pushwoosh {

    private static final Pushwoosh INSTANCE = new Pushwoosh();

    private final String hwid = UUID.randomUUID().toString();
    private final String pushToken = UUID.randomUUID().toString();

    private Pushwoosh() {
    }

    public static Pushwoosh getInstance() {
        return INSTANCE;
    }

    /** This device's hardware id as the push service knows it. */
    public String getHwid() {
        return hwid;
    }

    /** The token the push service delivers this device's notifications to. */
    public String getPushToken() {
        return pushToken;
    }
}
