/*
 * Shows an in-app message as a dialog fragment and acts on clicks on its parts. onCreateView reads
 * the parcelled message from the "inapp" argument and picks a layout class for it, handing itself
 * to that layout as the click handler. onAction dismisses the dialog, posts the tap record (and,
 * for one kind of frequency, the message's disabling) to EventHub, then opens the action URL.
 */
package app.sdk.core.client;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.marketo.inapp.models.InAppMessage;

import app.inapp.layout.ButtonFooterLayout;
import app.inapp.layout.ReorderedLayout;
import app.inapp.layout.SecondaryButtonLayout;
import app.inapp.layout.StandardLayout;
import app.sdk.events.EventDatabase;
import app.sdk.events.EventHub;
import app.sdk.events.EventLogger;

/**
 * The dialog that shows an in-app message (argument "inapp") in the layout the message names,
 * and handles the clicks on its parts.
 */
public class InAppActionHandler extends DialogFragment
        implements app.sdk.inapp.action.InAppActionHandler {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The fragment must be created with an "inapp" Parcelable argument, or the switch below
        // fails on null.
        final InAppMessage message = getArguments().getParcelable("inapp");
        final Activity activity = getActivity();
        // LAYOUT_3, LAYOUT_5 and LAYOUT_6 get their own classes; every other value falls to
        // StandardLayout.
        switch (message.h) {
            case LAYOUT_3:
                return new SecondaryButtonLayout(activity, this, message).inflate(inflater);
            case LAYOUT_5:
                return new ReorderedLayout(activity, this, message).inflate(inflater);
            case LAYOUT_6:
                return new ButtonFooterLayout(activity, this, message).inflate(inflater);
            default:
                return new StandardLayout(activity, this, message).inflate(inflater);
        }
    }

    /**
     * Every click closes the message. A click with an action records the tap, ends a
     * once-per-session-until-action message for good, and opens the action url.
     */
    @Override
    public void onAction(final String actionUrl, final InAppMessage message) {
        final Activity activity = getActivity();
        // The activity is read first. dismissAllowingStateLoss does not throw when the activity's
        // state is already saved.
        dismissAllowingStateLoss();
        // A click without a URL only closes the message. So does a detached fragment, in which
        // case no tap is recorded.
        if (TextUtils.isEmpty(actionUrl) || activity == null) {
            return;
        }

        // The application context, not the activity, is held by the runnable that EventHub runs
        // later.
        final Context context = activity.getApplicationContext();
        EventHub.postEvent(new Runnable() {
            @Override
            public void run() {
                EventLogger.getInstance(context).trackInAppTapped(message.c_2);
                // Only this frequency disables the message in EventDatabase; other messages stay
                // eligible to show again.
                if (message.frequency == InAppMessage.b_2.ONCE_PER_SESSION_UNTIL_ACTION) {
                    EventDatabase.getInstance(context).disableInApp(message.c_2);
                }
            }
        });
        try {
            // ACTION_VIEW lets the system pick a handler by the URL's scheme. With none, the error
            // is logged, but the dialog is already closed and the tap already posted.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl)));
        } catch (ActivityNotFoundException e) {
            Log.e("MKTO", "No activity for the in-app action " + actionUrl);
        }
    }
}
