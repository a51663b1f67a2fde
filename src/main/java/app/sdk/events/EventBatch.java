/*
 * Holds newline-joined event payloads plus the matching row ids, which are deleted once the upload
 * succeeds.
 */
package app.sdk.events;

public class EventBatch {

    public String[] ids;

    public String payload;

    public EventBatch(final String payload, final String[] ids) {
        this.ids = ids;
        this.payload = payload;
    }
}
