/*
 * Stand-in for the Facebook SDK's com.facebook.FacebookSdk. The served Facebook SDK needs the old
 * support library and Facebook's servers, neither of which can be had here, so this plain
 * stand-in lets the app's code run: the settings it is given are kept in memory.
 */
package com.facebook;

/**
 * Process-wide Facebook SDK settings.
 */
public final class FacebookSdk {

    private static volatile boolean autoLogAppEventsEnabled = true;
    private static volatile boolean advertiserIDCollectionEnabled = true;

    private FacebookSdk() {
    }

    /**
     * Turns the SDK's automatic app-event logging on or off.
     */
    public static void setAutoLogAppEventsEnabled(boolean flag) {
        autoLogAppEventsEnabled = flag;
    }

    public static boolean getAutoLogAppEventsEnabled() {
        return autoLogAppEventsEnabled;
    }

    /**
     * Turns the collection of the device's advertiser id on or off.
     */
    public static void setAdvertiserIDCollectionEnabled(boolean flag) {
        advertiserIDCollectionEnabled = flag;
    }

    public static boolean getAdvertiserIDCollectionEnabled() {
        return advertiserIDCollectionEnabled;
    }
}
