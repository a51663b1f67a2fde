package app.sdk.inapp.action;

import com.marketo.inapp.models.InAppMessage;

/**
 * Receives the clicks on the parts of a shown in-app message.
 */
public interface InAppActionHandler {

    /**
     * actionUrl is the clicked part's action, null or empty for a part that only closes the
     * message.
     */
    void onAction(String actionUrl, InAppMessage message);
}
