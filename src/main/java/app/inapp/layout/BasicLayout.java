/*
 * Adds nothing to the shared layout base; constructing it only stores the context, action handler
 * and message for later use.
 */
package app.inapp.layout;

import android.content.Context;

import com.marketo.inapp.models.InAppMessage;

import app.sdk.inapp.action.InAppActionHandler;

public final class BasicLayout extends InAppLayout {

    public BasicLayout(Context context, InAppActionHandler handler,
                       InAppMessage message) {
        super(context, handler, message);
    }

}
