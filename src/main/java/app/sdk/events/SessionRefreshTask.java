/*
 * Requests an immediate report, which skips the five-minute throttle but not the reporting,
 * initialization or secure-mode checks.
 */
package app.sdk.events;

public class SessionRefreshTask implements Runnable {

    public final EventLogger logger;

    public SessionRefreshTask(final EventLogger logger) {
        this.logger = logger;
    }

    @Override
    public void run() {
        this.logger.reportEvents(true);
    }
}
