/*
 * Starts three named worker threads when the class loads; nothing here posts to inAppThread. Each
 * post method runs the runnable inline when the caller is already on the target thread, so that
 * work never waits in a queue behind itself.
 */
package app.sdk.events;

public class EventHub {

    public static EventWorker eventThread;

    public static EventWorker reportThread;

    public static EventWorker inAppThread;

    static {
        eventThread = new EventWorker("MktoEventLogger");
        eventThread.start();

        reportThread = new EventWorker("MktoEventReportor");
        reportThread.start();

        inAppThread = new EventWorker("MktoInApp");
        inAppThread.start();
    }

    public static void postEvent(final Runnable runnable) {
        if (Thread.currentThread() != eventThread) {
            eventThread.post(runnable);
        } else {
            runnable.run();
        }
    }

    public static void postReport(final Runnable runnable) {
        if (Thread.currentThread() != reportThread) {
            reportThread.post(runnable);
        } else {
            runnable.run();
        }
    }

}
