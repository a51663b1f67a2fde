/*
 * Inflates layout6 and fills it from the message, skipping any section whose model field is null,
 * because each apply method dereferences its model without a check. The returned view is detached
 * and its posted image loads finish later.
 */
package app.inapp.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.marketo.R;
import com.marketo.inapp.models.InAppMessage;

import app.sdk.inapp.action.InAppActionHandler;

public final class ButtonFooterLayout extends InAppLayout {

    public ButtonFooterLayout(Context context, InAppActionHandler actionHandler,
                              InAppMessage message) {
        super(context, actionHandler, message);
    }

    public View inflate(LayoutInflater layoutInflater) {
        // With a null root the inflated view has no parent, so the caller must add it to one
        // before it is shown.
        View content = layoutInflater.inflate(R.layout.layout6, null);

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

        // Secondary button
        if (message.q != null) {
            // The base class has no secondary-button helper, so the view is found by id here and
            // styled with applyButton.
            Button button = content.findViewById(R.id.layout_secondary_button);
            applyButton(message.q, button);
        }

        return content;
    }
}
