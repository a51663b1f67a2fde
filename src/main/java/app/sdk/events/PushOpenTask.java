/*
 * Records a push-opened event for a campaign and reports it immediately. Campaign ids of 0 or
 * less, such as 0 or -5, are rejected with an error log and nothing is saved. If building or
 * saving the event fails, the failure is logged and no report is requested.
 */
package app.sdk.events;

import android.util.Log;

import org.json.JSONObject;

public class PushOpenTask implements Runnable {

    public final EventLogger logger;

    public final long campaignId;

    public PushOpenTask(final EventLogger logger, final long campaignId) {
        this.logger = logger;
        this.campaignId = campaignId;
    }

    @Override
    public void run() {
        if (this.campaignId <= 0) {
            Log.e("MKTO", "Invalid campaign id");
            return;
        }

        try {
            JSONObject event = this.logger.createEventJson("push");
            JSONObject pushTracking = new JSONObject();
            pushTracking.put("subtype", "opened");
            pushTracking.put("cid", this.campaignId);

            event.put("push", pushTracking);
            this.logger.saveEventJson(event.toString());

            this.logger.reportEvents(true);
        } catch (Exception e) {
            Log.e("MKTO", "Failed to create push open JSON Object");
        }
    }
}
