/*
 * Once the dialog is shown, attaches a click handler to the positive button returned by
 * activity.a_4, so a press checks the text of activity.c before anything runs. A non-empty entry
 * starts a new b_2 task with that text and the stored name. An empty entry starts nothing and sets
 * an error on activity.c instead.
 */
package app.sdk;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.marketo.MarketoActivity;

public class DeviceNameShowListener implements DialogInterface.OnShowListener {

    public final MarketoActivity activity;
    public final String name;

    public DeviceNameShowListener(MarketoActivity activity, String name) {
        this.activity = activity;
        this.name = name;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        activity.a_4.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // TextUtils.isEmpty rejects only null or zero-length text, so an entry
                        // made only of spaces passes and is sent on.
                        if (!TextUtils.isEmpty(activity.c.getText().toString())) {
                            activity.new b_2(activity).execute(
                                    activity.c.getText().toString(),
                                    name
                            );
                        } else {
                            activity.c
                                    .setError("Please enter valid device name");
                        }
                    }
                });
    }
}
