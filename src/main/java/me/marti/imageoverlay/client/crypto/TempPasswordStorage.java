package me.marti.imageoverlay.client.crypto;

import java.util.Arrays;

/**
 * Holds the password that decrypts the Twitch config, in memory only. Each setPassword call
 * restarts PasswordTimeoutManager's countdown, after which the password is cleared.
 */
public final class TempPasswordStorage {
    private static char[] password;

    private TempPasswordStorage() {}

    /**
     * Keeps a copy, so the caller may zero its own array afterwards.
     */
    public static synchronized void setPassword(char[] value) {
        clearPassword();
        password = value.clone();
        PasswordTimeoutManager.scheduleClear();
    }

    /**
     * The held array itself, or null when no password is held; callers clone it.
     */
    public static synchronized char[] getPassword() {
        return password;
    }

    /**
     * An empty password counts as none.
     */
    public static synchronized boolean hasPassword() {
        return password != null && password.length > 0;
    }

    /**
     * Zeroes the held array before dropping it.
     */
    public static synchronized void clearPassword() {
        if (password != null) Arrays.fill(password, '\0');
        password = null;
    }
}
