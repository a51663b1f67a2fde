/*
 * Stand-in for Firebase's com.google.firebase.crashlytics.FirebaseCrashlytics. The crash-reporting
 * service needs a Firebase project and Google's servers, so this plain stand-in keeps what it is
 * given (user id, collection switch, log lines, exceptions) in memory instead of uploading it.
 */
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The process-wide crash reporter.
 */
public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private volatile String userId = "";
    private volatile boolean collectionEnabled = true;
    private final List<String> logLines = Collections.synchronizedList(new ArrayList<>());
    private final List<Throwable> exceptions = Collections.synchronizedList(new ArrayList<>());

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    /**
     * Names the user that later reports belong to.
     */
    public void setUserId(String identifier) {
        userId = identifier;
    }

    /**
     * Turns the collection of reports on or off.
     */
    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /**
     * Adds a line to the log sent with the next report.
     */
    public void log(String message) {
        logLines.add(message);
    }

    /**
     * Records a caught exception as a non-fatal report.
     */
    public void recordException(Throwable throwable) {
        exceptions.add(throwable);
    }

    /**
     * @return the user id last set (stand-in only: the real service sends it with reports)
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @return whether collection is on (stand-in only)
     */
    public boolean isCrashlyticsCollectionEnabled() {
        return collectionEnabled;
    }

    /**
     * @return a copy of the log lines recorded so far (stand-in only)
     */
    public List<String> getLogLines() {
        synchronized (logLines) {
            return new ArrayList<>(logLines);
        }
    }

    /**
     * @return a copy of the exceptions recorded so far (stand-in only)
     */
    public List<Throwable> getRecordedExceptions() {
        synchronized (exceptions) {
            return new ArrayList<>(exceptions);
        }
    }
}
