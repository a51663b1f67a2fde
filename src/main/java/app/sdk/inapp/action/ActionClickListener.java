package app.sdk.inapp.action;

import android.view.View;

import com.marketo.inapp.models.InAppMessage;

/**
 * Hands a click on a message part, with that part's action url, to the message's handler.
 */
public class ActionClickListener implements View.OnClickListener {

    public final String actionUrl;

    public final InAppMessage message;

    public final InAppActionHandler handler;

    public ActionClickListener(final String actionUrl, final InAppMessage message,
                               final InAppActionHandler handler) {
        this.actionUrl = actionUrl;
        this.message = message;
        this.handler = handler;
    }

    @Override
    public void onClick(final View view) {
        this.handler.onAction(this.actionUrl, this.message);
    }
}
