/*
 * Records a named custom checkpoint with optional metadata through trackCheckpoint, which also
 * checks for a triggered in-app message. It then requests a report that the five-minute throttle
 * may skip.
 */
package app.sdk.events;

import org.json.JSONObject;

public class CustomEventTask implements Runnable {

    public final EventLogger logger;

    public final String name;

    public final JSONObject metadata;

    public CustomEventTask(final EventLogger logger,
                           final String name,
                           final JSONObject metadata) {
        this.logger = logger;
        this.name = name;
        this.metadata = metadata;
    }

    @Override
    public void run() {
        this.logger.trackCheckpoint(this.name, "custom", this.metadata);
        this.logger.reportEvents(false);
    }
}
