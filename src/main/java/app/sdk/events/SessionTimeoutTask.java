/*
 * Closes the app session after SessionEndTask's delay if no activity session is still active,
 * turning the stored start time into a session event with its length in whole seconds. The
 * mkt_app_session key is removed whatever the duration, so the next startAppSession opens a new
 * session. A duration of 0 saves nothing. A saved event is followed by a throttled report, and
 * every failure is only logged.
 */
package app.sdk.events;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SessionTimeoutTask implements Runnable {

    public final EventLogger logger;

    public SessionTimeoutTask(final EventLogger logger) {
        this.logger = logger;
    }

    @Override
    public void run() {
        try {
            // A session started during the delay raises activeSessions above 0, so the open
            // session simply continues and its start time is kept.
            if (this.logger.activeSessions <= 0) {
                if (this.logger.sessionTimes != null
                        && !this.logger.sessionTimes.isEmpty()) {
                    if (this.logger.sessionTimes.containsKey("mkt_app_session")) {
                        final long sessionStartTime = this.logger.sessionTimes
                                .get("mkt_app_session");
                        this.logger.sessionTimes
                                .remove("mkt_app_session");

                        if (sessionStartTime > 0) {
                            long end = System.nanoTime();
                            // The elapsed time runs up to when this task executes, so it includes
                            // the delay before the task ran. TimeUnit.convert truncates:
                            // 2,500,000,000 ns becomes 2 seconds and 900,000,000 ns becomes 0.
                            long elapsedNanoTime = end
                                    - sessionStartTime;
                            try {
                                long duration = TimeUnit.SECONDS
                                        .convert(
                                                elapsedNanoTime,
                                                TimeUnit.NANOSECONDS);
                                if (duration > 0) {
                                    JSONObject jsonObject = this.logger.createEventJson("session");
                                    jsonObject.put("name", "mkt_app_session");
                                    jsonObject.put("duration", duration);
                                    jsonObject.put("type", "internal");

                                    this.logger.saveEventJson(jsonObject.toString());
                                    this.logger.reportEvents(false);
                                }
                            } catch (Exception e) {
                                Log.e("MKTO", "Failed to create session JSON Object");
                            }
                        }
                        Log.i("MKTO", "Ending app session");
                    }
                }
            }
        } catch (Exception e) {
            Log.e("MKTO", "Failed to save session time");
        }

    }
}
