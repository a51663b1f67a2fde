/*
 * Handles a dialog button press by cancelling the clicked dialog and then finishing the
 * MarketoActivity, so the screen closes with it.
 */
package app.sdk;

import android.content.DialogInterface;

import com.marketo.MarketoActivity;

public class DismissClickListener implements DialogInterface.OnClickListener {

    public final MarketoActivity activity;

    public DismissClickListener(MarketoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
        activity.finish();
    }
}
