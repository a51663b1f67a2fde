package app.sdk.events;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A named looper thread that runs posted tasks one after another. The handler is created lazily
 * on the thread's looper, the first time something is posted.
 */
public class EventWorker extends HandlerThread {

    public Handler handler;

    public EventWorker(final String name) {
        super(name);
    }

    /**
     * getLooper waits until the thread has prepared its looper, so a post right after start is
     * not lost.
     */
    public void post(final Runnable runnable) {
        synchronized (this) {
            if (this.handler == null) {
                this.handler = new Handler(getLooper());
            }
        }
        this.handler.post(runnable);
    }
}
