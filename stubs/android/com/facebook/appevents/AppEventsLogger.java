/*
 * Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger. The served Facebook SDK
 * needs the old support library and Facebook's servers, so this plain stand-in lets the app's
 * code run: logged events are kept in an in-memory list instead of being sent to Facebook.
 */
package com.facebook.appevents;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Logs app events for Facebook's analytics.
 */
public class AppEventsLogger {

    /**
     * Every event logged in this process, oldest first.
     */
    private static final List<String> loggedEvents = Collections.synchronizedList(new ArrayList<>());

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * Logs one named event.
     */
    public void logEvent(String eventName) {
        loggedEvents.add(eventName);
    }

    /**
     * @return a copy of the event names logged so far (stand-in only: the real SDK sends them)
     */
    public static List<String> getLoggedEvents() {
        synchronized (loggedEvents) {
            return new ArrayList<>(loggedEvents);
        }
    }
}
