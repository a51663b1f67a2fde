/*
 * Runs when an activity session ends. Under the EventLogger lock it lowers activeSessions,
 * schedules a SessionTimeoutTask on the event worker 2000 ms later and asks for a throttled
 * report. The timeout closes the app session only if no session has started in that gap. For
 * example, the count goes from 1 to 0 here, a new start within a second raises it back to 1, and
 * the timeout then does nothing.
 */
package app.sdk;

import android.app.Activity;
import android.os.Handler;

import com.marketo.Marketo;

import app.sdk.events.EventHub;
import app.sdk.events.EventLogger;
import app.sdk.events.EventWorker;
import app.sdk.events.SessionTimeoutTask;

public class SessionEndTask implements Runnable {

    public final Marketo marketo;

    public final Activity activity;

    public SessionEndTask(final Marketo marketo, final Activity activity) {
        this.marketo = marketo;
        this.activity = activity;
    }

    @Override
    public void run() {
        final EventLogger logger = Marketo.a(this.marketo, this.activity);
        synchronized (logger) {
            logger.activeSessions--;

            final SessionTimeoutTask task = new SessionTimeoutTask(logger);
            final EventWorker worker = EventHub.eventThread;
            // the worker's handler is created lazily on its looper
            synchronized (worker) {
                if (worker.handler == null) {
                    worker.handler = new Handler(worker.getLooper());
                }
            }
            // postDelayed needs a handler, which is why the handler is created first under the
            // worker's lock so that concurrent tasks share one.
            worker.handler.postDelayed(task, 2000L);

            // 300 second interval
            logger.reportEvents(false);
        }
        Marketo.a(marketo);
    }
}
