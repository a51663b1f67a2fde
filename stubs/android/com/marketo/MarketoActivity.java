/*
 * Plain stand-in for the marketing service's SDK facade (com.marketo.*), which no registry
 * serves. Written from what the app's code calls (app.sdk.DeviceNameShowListener and
 * DismissClickListener).
 */
package com.marketo;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import app.sdk.DeviceNameShowListener;
import app.sdk.DismissClickListener;
import app.sdk.events.EventLogger;
import common.util.SdkUtils;

/**
 * Opened by a test-device link of the marketing service: asks for a name for this device and
 * registers it as a test device. Cancelling the dialog closes the screen.
 */
public class MarketoActivity extends Activity {

    /**
     * The device name dialog.
     */
    public AlertDialog a_4;

    /**
     * The device name field.
     */
    public EditText c;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.c = new EditText(this);
        this.c.setHint("Device name");
        this.a_4 = new AlertDialog.Builder(this)
                .setTitle("Add test device")
                .setView(this.c)
                .setPositiveButton("Add", null)
                .setNegativeButton("Cancel", new DismissClickListener(this))
                .create();
        this.a_4.setOnShowListener(new DeviceNameShowListener(this, getIntent().getDataString()));
        this.a_4.show();
    }

    /**
     * Registers the device; the parameters are the device name and the link that opened the
     * screen. Marks the device as a test device and reports a test_device event at once.
     */
    public class b_2 extends AsyncTask<String, Void, Boolean> {

        private final MarketoActivity activity;

        public b_2(final MarketoActivity activity) {
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(final String... params) {
            final EventLogger logger = EventLogger.getInstance(this.activity.getApplicationContext());
            try {
                final JSONObject event = logger.createEventJson("test_device");
                event.put("device_name", params[0]);
                event.put("link", params[1]);
                SdkUtils.putBoolean(this.activity, "mkto.testDevice", true);
                logger.saveEventJson(event.toString());
                logger.reportEvents(true);
                return true;
            } catch (JSONException e) {
                Log.e("MKTO", "Failed to create test device JSON Object");
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean added) {
            Toast.makeText(this.activity, added ? "Test device added" : "Could not add test device",
                    Toast.LENGTH_SHORT).show();
            this.activity.a_4.dismiss();
            this.activity.finish();
        }
    }
}
