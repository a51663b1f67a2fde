/*
 * Counts a newly started activity session under the EventLogger lock. It reports at once only when
 * startAppSession opened a new app session; otherwise reportEvents(false) is subject to the
 * five-minute throttle.
 */
package app.sdk;

import android.app.Activity;

import com.marketo.Marketo;

import app.sdk.events.EventLogger;

public class SessionStartTask implements Runnable {
    public final Marketo marketo;

    public final Activity activity;

    public SessionStartTask(final Marketo marketo, final Activity activity) {
        this.marketo = marketo;
        this.activity = activity;
    }

    @Override
    public void run() {
        final EventLogger logger = Marketo.a(this.marketo, this.activity);
        synchronized (logger) {
            logger.activeSessions++;
            logger.reportEvents(logger.startAppSession());
        }

        Marketo.a(marketo);
    }
}
