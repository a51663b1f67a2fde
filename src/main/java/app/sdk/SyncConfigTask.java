/*
 * Fetches remote configuration and applies it to the Marketo object. Marketo.a(marketo, true) is
 * called first, and Marketo.a(marketo, false) runs on every exit: both early returns and the
 * finally block. The run stops unless marketo.a() returns true and the SDK is initialized.
 * Otherwise it stamps mkto.lastSync, fetches the config using the value derived from the stored
 * mkto.secretkey, then passes the result to marketo.a(d, config) followed by marketo.a(d).
 */
package app.sdk;

import android.content.Context;
import android.util.Log;

import com.marketo.Marketo;
import com.marketo.errors.MktoException;

import org.json.JSONObject;

import app.sdk.core.client.DeviceInfo;
import common.util.SdkUtils;

public class SyncConfigTask implements Runnable {
    public final Marketo marketo;

    public SyncConfigTask(final Marketo marketo) {
        this.marketo = marketo;
    }

    @Override
    public void run() {
        Marketo.a(this.marketo, true);

        if (!this.marketo.a()) {
            Marketo.a(this.marketo, false);
            return;
        }

        if (!Marketo.isSDKInitalized()) {
            Marketo.a(this.marketo, false);
            return;
        }

        synchronized (this.marketo) {
            final Context context = this.marketo.d;
            if (context != null) {
                SdkUtils.putLong(context, "mkto.lastSync", System.nanoTime());
            }
        }

        try {
            JSONObject config = null;
            config = DeviceInfo.fetchConfig(
                    this.marketo.a(
                            SdkUtils.getString(
                                    this.marketo.d,
                                    "mkto.secretkey")),
                    this.marketo.d);
            this.marketo.a(this.marketo.d, config);
            this.marketo.a(this.marketo.d);
        } catch (final MktoException e) {
            Log.e("MKTO", "Failed to update configuration " + e.getMessage());
        } finally {

            Marketo.a(this.marketo, false);
        }
    }
}
