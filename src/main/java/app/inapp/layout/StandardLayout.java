/*
 * Inflates layout1 and fills the background, image, close button, primary button and both texts
 * from the message, each only when its model field is non-null, and returns the view unattached.
 */
package app.inapp.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.marketo.R;
import com.marketo.inapp.models.InAppMessage;

import app.sdk.inapp.action.InAppActionHandler;

public final class StandardLayout extends InAppLayout {

    public StandardLayout(Context context, InAppActionHandler handler, InAppMessage message) {
        super(context, handler, message);
    }

    public View inflate(LayoutInflater layoutInflater) {
        View content = layoutInflater.inflate(R.layout.layout1, null);

        // Base layout
        if (message.k != null) {
            applyBackground(content);
        }

        // Image
        if (message.l != null) {
            // applyImage reads message.k itself for the border width, so it does not depend on
            // applyBackground having run first.
            applyImage(content);
        }

        // Close button
        if (message.m != null) {
            applyCloseButton(content);
        }

        // Primary button
        if (message.p != null) {
            applyPrimaryButton(content);
        }

        // Primary text
        if (message.n != null) {
            applyPrimaryText(content);
        }

        // Secondary text
        if (message.o != null) {
            applySecondaryText(content);
        }

        return content;
    }
}
