/*
 * Inflates layout5 and fills the image, close button, primary and secondary text and primary
 * button from the message, each only when its model field is non-null, then returns the view
 * unattached.
 */
package app.inapp.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.marketo.R;
import com.marketo.inapp.models.InAppMessage;

import app.sdk.inapp.action.InAppActionHandler;

public final class ReorderedLayout extends InAppLayout {

    public ReorderedLayout(Context context, InAppActionHandler handler, InAppMessage message) {
        super(context, handler, message);
    }

    public View inflate(LayoutInflater layoutInflater) {
        // With a null root the view has no parent; the caller must add it to one, and posted image
        // loads finish afterwards.
        View content = layoutInflater.inflate(R.layout.layout5, null);

        // Image
        if (message.l != null) {
            applyImage(content);
        }

        // Close button
        if (message.m != null) {
            applyCloseButton(content);
        }

        // Primary text
        if (message.n != null) {
            applyPrimaryText(content);
        }

        // Secondary text
        if (message.o != null) {
            applySecondaryText(content);
        }

        // Primary button
        if (message.p != null) {
            applyPrimaryButton(content);
        }

        return content;
    }
}
