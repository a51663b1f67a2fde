/*
 * Inflates layout3 and styles its background, close button, both buttons and both texts from the
 * message, skipping any section whose model field is null, because each apply method dereferences
 * it unchecked. Each step writes a view with a different id, so the order of calls does not change
 * the result, and posted image loads finish after the view is returned.
 */
package app.inapp.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.marketo.R;
import com.marketo.inapp.models.InAppMessage;

import app.sdk.inapp.action.InAppActionHandler;

public final class SecondaryButtonLayout extends InAppLayout {

    public SecondaryButtonLayout(Context context, InAppActionHandler handler, InAppMessage message) {
        super(context, handler, message);
    }

    public View inflate(LayoutInflater layoutInflater) {
        View content = layoutInflater.inflate(R.layout.layout3, null);

        // Base layout
        if (message.k != null) {
            applyBackground(content);
        }

        // Close button
        if (message.m != null) {
            applyCloseButton(content);
        }

        // Primary button
        if (message.p != null) {
            applyPrimaryButton(content);
        }

        // Secondary button
        if (message.q != null) {
            // The base class has no secondary-button helper, so the view is looked up here and
            // styled with applyButton.
            Button button = content.findViewById(R.id.layout_secondary_button);
            applyButton(message.q, button);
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
