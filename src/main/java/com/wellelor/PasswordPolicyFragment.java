/*
 * Shows a full-screen dialog that either loads a web page for password reset, authorized password
 * change or appointment booking, or shows a message after asking the server to email a password
 * reset link. onCreateView picks the path from the Type. The token-based types first check the
 * single sign-in token stored in shared preferences; if it is absent or expired, they show
 * progress, start RequestTokenTask and wait for tokenUpdated to load the page. The page reports
 * back through the AppInterface JavaScript bridge, whose messages can relabel the cancel button,
 * dismiss the dialog or set mustLogoutUser. onDismiss reads isTempPw and mustLogoutUser to decide
 * whether to finish the activity and log out, and the constructor values survive recreation
 * through the saved-state bundle.
 */
package com.wellelor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class creates webview for Password change and password policy view
 * based on {@link PasswordPolicyFragment.Type} enum.
 * <br/><br/>
 *
 * For {@link Type#WEAK_PASSWORD} and {@link Type#PASSWORD_EXPIRED}, a password reset email
 * is requested and a message with a link to resend the email is shown.
 * <br/><br/>
 *
 * {@link Type#FORGOT} shows the password reset page.
 * <br/><br/>
 *
 * {@link Type#RESET} shows the authorized password page using the single sign-in token.
 * <br/><br/>
 *
 * {@link Type#APPOINTMENT} type is used for patient to book appointment.
 * The value of {@link #isTempPw} is meaningless to this type.
 */
public class PasswordPolicyFragment extends DialogFragment {
    /**
     * Selects the branch taken in onCreateView and in showWebView: FORGOT loads directly, RESET
     * and APPOINTMENT need a valid token, and WEAK_PASSWORD and PASSWORD_EXPIRED show the
     * resend-email panel instead of the web view.
     */
    enum Type {FORGOT, RESET, WEAK_PASSWORD, PASSWORD_EXPIRED, APPOINTMENT}

    /**
     * Comes from the constructor, or from getActivity() after recreation; it supplies preferences,
     * strings, network tasks and finish().
     */
    private Activity context;

    /**
     * The two containers, the done button and the progress bar are found in onCreateView; webView
     * and both cancel buttons are looked up only in showWebView, so they stay null on the
     * resend-email path.
     */
    private RelativeLayout webViewContainer;
    private LinearLayout expiredUpdateContainer;
    private WebView webView;
    private View view;
    private Button cancelButton;
    private Button doneButton;
    private ImageButton cancel_x_button;
    private ProgressBar progressBar;

    /**
     * Type of Password policy determines behavior of webView dialog.
     * @see Type
     */
    private Type type;

    /**
     * user email to send reset link
     */
    private String user_email;

    /**
     * whether or not the password is temporary.
     *
     * when user clicks on close button of a {@link Type#RESET} page,
     * or the dialog is dismissed in {@link UserInformationActivity},
     * the user is logged out.
     *
     * @see #onDismiss(DialogInterface)
     */
    private boolean isTempPw;

    /**
     * set when the password change succeeded.
     *
     * When this value is true, user is logged out on dialog dismiss.
     */
    private boolean mustLogoutUser;


    /**
     * Used when the system recreates the fragment; the fields are then filled from the bundle in
     * onCreate.
     */
    public PasswordPolicyFragment() {}

    /**
     * Leaves user_email null.
     */
    PasswordPolicyFragment(Activity context, Type type, boolean isTempPw) {
        this.context = context;
        this.type = type;
        this.isTempPw = isTempPw;
        this.mustLogoutUser = false;
    }

    PasswordPolicyFragment(Activity context, Type type, boolean isTempPw, String user_email) {
        this.context = context;
        this.type = type;
        this.isTempPw = isTempPw;
        this.user_email = user_email;
        this.mustLogoutUser = false;
    }

    /**
     * Rebuilt by the system (e.g. after a rotation) with the empty constructor: the constructor's
     * values come back from the saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            context = getActivity();
            type = (Type) savedInstanceState.getSerializable("type");
            isTempPw = savedInstanceState.getBoolean("isTempPw");
            user_email = savedInstanceState.getString("user_email");
            mustLogoutUser = savedInstanceState.getBoolean("mustLogoutUser");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("type", type);
        outState.putBoolean("isTempPw", isTempPw);
        outState.putString("user_email", user_email);
        outState.putBoolean("mustLogoutUser", mustLogoutUser);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Java's && binds tighter than ||, so this reads (context is a UserInformationActivity and
        // isTempPw) or mustLogoutUser.
        if (context instanceof UserInformationActivity && isTempPw || mustLogoutUser) {
            ((UserInformationActivity) context).finish();
            // Runs after the activity is told to finish, using the same Activity as its context.
            HttpRequest.logout(context);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        // getDialog() is null when the fragment is not shown as a dialog, so the window is only
        // resized when one exists.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Called after super.onStart(), when the dialog window is set up, so the dialog fills
            // the screen in both directions.
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_password_policy, container, false);

        webViewContainer = (RelativeLayout) view.findViewById(R.id.web_view_container);
        expiredUpdateContainer = (LinearLayout) view.findViewById(R.id.password_policy_container);
        doneButton = (Button) view.findViewById(R.id.doneButton);
        progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);

        // A token counts as usable only when both the token and its expiry are stored and the
        // current time is still before the expiry.
        if (type == Type.RESET || type == Type.APPOINTMENT) {
            boolean isTokenInvalied = true;
            SharedPreferences sharedPref = context.getSharedPreferences(
                    context.getString(R.string.shared_preferences),
                    Context.MODE_PRIVATE);
            String token_expr_date = sharedPref.getString(getString(R.string.key_single_sign_in_token_expiration_date), null);
            String token = sharedPref.getString(getString(R.string.key_single_sign_in_token), null);

            if (token != null && token_expr_date != null) {
                // The value of DateUtil.getDate(0) is passed as the current date. An equal time
                // counts as expired, and a parse failure makes isDateAfter return false, so the
                // stored token is then used.
                boolean token_expired = isDateAfter(DateUtil.getDate(0), token_expr_date);
                if (!token_expired) {
                    isTokenInvalied = false;
                }
            }

            if (isTokenInvalied) {
                // The progress bar stays up until tokenUpdated loads the page; nothing is loaded
                // here on this path.
                HttpRequest.showProgress(progressBar, true);
                new RequestTokenTask(context).execute();
            } else {
                showWebView();
            }
        } else if (type == Type.FORGOT) {
            showWebView();
        } else if (type == Type.WEAK_PASSWORD || type == Type.PASSWORD_EXPIRED) {
            // the email went out when the dialog was first shown, not again after a rotation
            showResendEmailView(savedInstanceState == null);
        }

        Utils.setAppColor(context, view);
        return view;
    }

    /**
     * Called once a new token is stored. RESET and APPOINTMENT load their web view from here.
     */
    void tokenUpdated() {
        // Other types have no token page, so a late token update leaves their view unchanged.
        if (type == Type.RESET || type == Type.APPOINTMENT) {
            showWebView();
        }
    }

    private void showResendEmailView(boolean sendEmail) {
        if (sendEmail) {
            // Posts the reset-email request through HttpRequest.connectServer with the stored
            // user_email; the panel below is shown without waiting for the reply.
            HttpRequest.connectServer(context, new SendPasswordResetEmailTask(context, user_email));
        }
        // Shows the message panel and done button and hides the web container, the reverse of
        // showWebView.
        expiredUpdateContainer.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.VISIBLE);
        webViewContainer.setVisibility(View.GONE);

        TextView titleTextView = expiredUpdateContainer.findViewById(R.id.titleTextView);
        TextView messageTextView = expiredUpdateContainer.findViewById(R.id.messageTextView);
        TextView resendEmailTextView = expiredUpdateContainer.findViewById(R.id.resend_email_textView);

        if (type == Type.PASSWORD_EXPIRED) {
            titleTextView.setText(R.string.expired_password_title);
            messageTextView.setText(R.string.expired_password_message);
        } else if (type == Type.WEAK_PASSWORD) {
            titleTextView.setText(R.string.weak_password_title);
            messageTextView.setText(R.string.weak_password_message);
        }
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing goes through onDismiss, which may still finish the activity and log
                // out.
                dismiss();
            }
        });

        SpannableString ss = new SpannableString(getString(R.string.password_policy_resend_email));

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Each tap posts a new SendPasswordResetEmailTask; repeated taps are not limited
                // here.
                HttpRequest.connectServer(context, new SendPasswordResetEmailTask(context, user_email));
            }
        };
        // Only the text after the first '?' is clickable; for a 20-character text with '?' at
        // index 13, the span covers 14 to 20. With no '?', indexOf gives -1 and the whole text
        // becomes the link.
        int startIndexOfLink = ss.toString().indexOf('?');
        ss.setSpan(clickableSpan, startIndexOfLink + 1, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        resendEmailTextView.setText(ss, TextView.BufferType.SPANNABLE);
        resendEmailTextView.setHighlightColor(Color.TRANSPARENT);
        // LinkMovementMethod is what routes taps to the ClickableSpan; the transparent highlight
        // hides the press colour.
        resendEmailTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void showWebView() {
        expiredUpdateContainer.setVisibility(View.GONE);
        doneButton.setVisibility(View.GONE);
        webViewContainer.setVisibility(View.VISIBLE);

        webView = (WebView) webViewContainer.findViewById(R.id.webView);
        cancelButton = (Button) webViewContainer.findViewById(R.id.cancel_button);
        cancel_x_button = (ImageButton) webViewContainer.findViewById(R.id.cancel_x_button);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing here already calls onDismiss; the extra logout and finish apply only
                // to RESET with a temporary password, whatever the hosting activity is.
                dismiss();
                if (type == Type.RESET && isTempPw) {
                    HttpRequest.logout(context);
                    context.finish();
                }
            }
        });
        cancel_x_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // APPOINTMENT offers only the X button, which just dismisses; the other types get the text
        // cancel button with its logout rule.
        if (type == Type.APPOINTMENT) {
            cancel_x_button.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
        } else {
            cancel_x_button.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // A trailing slash is dropped so that, for example, the terms address with a final
                // '/' still equals the stored terms string.
                if (url.charAt(request.getUrl().toString().length() - 1) == '/') {
                    url = url.substring(0, url.length() - 1);
                }
                // Terms and privacy links open in an outside viewer through ACTION_VIEW, and
                // returning true keeps the web view from loading them; every other link loads
                // inside the web view.
                if (url.equals(context.getString(R.string.url_terms)) || url.equals(context.getString(R.string.url_privacy))) {
                    PasswordPolicyFragment.this.view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(url)));
                    return true;
                }
                return false;
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        // The page reaches AppInterface.postMessage through the JavaScript global named by
        // AppInterface.name, which needs JavaScript enabled first.
        webView.addJavascriptInterface(new AppInterface(context), AppInterface.name);

        HttpRequest.getCookieManager(context);

        String url = "";

        // Token URLs are the base URL followed by a format string that receives the token and the
        // base URL again as its two arguments.
        if (type == Type.FORGOT) {
            url = WelleLorApplication.BASE_URL + getString(R.string.url_password_reset);
        } else if (type == Type.RESET || type == Type.APPOINTMENT) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    context.getString(R.string.shared_preferences),
                    Context.MODE_PRIVATE);
            String token = sharedPref.getString(context.getString(R.string.key_single_sign_in_token), null);
            String token_expr_date = sharedPref.getString(context.getString(R.string.key_single_sign_in_token_expiration_date), null);

            if (token != null && token_expr_date != null) {
                if (type == Type.APPOINTMENT) {
                    url = WelleLorApplication.BASE_URL +
                            String.format(getString(R.string.url_appointment_token), token, WelleLorApplication.BASE_URL);
                } else if (type == Type.RESET) {
                    url = WelleLorApplication.BASE_URL +
                            String.format(getString(R.string.url_authorize_token), token, WelleLorApplication.BASE_URL);
                }
            }
        }
        // The URL stays empty when the token or its expiry is missing, and the web view then loads
        // nothing.
        if (!url.isEmpty()) {
            webView.loadUrl(url);
        }
    }

    /**
     * @param currentDate date to compare
     * @param dateTocompare date to be compared with
     * @return whether currentDate is the same as or later than dateToCompare; false if parsing fails
     */
    static boolean isDateAfter(String currentDate, String dateTocompare){
        // Starts false, so any parse error caught below returns false.
        boolean isAfter = false;
        try {
            SimpleDateFormat dateFormat = DateUtil.getDateFormat();
            // The stored expiry is parsed with this fixed pattern, which has milliseconds and a
            // literal Z; the current date uses DateUtil's own format.
            SimpleDateFormat backFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

            // Both formats are set to UTC so a literal Z, which the patterns do not read as a
            // zone, still means UTC.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            backFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            // A trailing +00:00 offset is rewritten as Z so strings in that form match the literal
            // Z in the patterns.
            Date current = dateFormat.parse(currentDate.replace("+00:00", "Z"));
            Date toCompare = backFormat.parse(dateTocompare.replace("+00:00", "Z"));

            // Compares epoch milliseconds; equal times count as after.
            if (current.getTime() >= toCompare.getTime()) {
                isAfter = true;
            }
        } catch (Exception ignored) {}
        return isAfter;
    }

    /**
     * An inner class, so its callbacks use the enclosing fragment's context, buttons,
     * mustLogoutUser and dismiss().
     */
    class AppInterface {
        private Activity mContext;
        /**
         * The name of the JavaScript object that the page calls.
         */
        public static final String name = "appInterface";

        AppInterface(Activity c) {
            mContext = c;
        }

        @JavascriptInterface
        public void postMessage(String data) {
            try {
                JSONObject jsonData = new JSONObject(data);
                // getString throws JSONException when the type key is missing, and that is logged
                // below; unknown type values do nothing.
                String appInterfaceType = jsonData.getString(context.getString(R.string.type));

                if (appInterfaceType.equals(context.getString(R.string.reset_password_request_success))) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // After a reset request succeeds, the cancel button becomes a plain
                            // Done button, dropping its logout-on-cancel branch.
                            cancelButton.setText(context.getString(R.string.done));
                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dismiss();
                                }
                            });
                        }
                    });
                } else if (appInterfaceType.equals(context.getString(R.string.change_password_success))) {
                    // Set before the delayed dismiss so that onDismiss also treats this as a
                    // required logout.
                    mustLogoutUser = true;
                    Handler handler = new Handler();
                    // The delay is the length_toast_short integer resource, in milliseconds for
                    // postDelayed. After it, the dialog closes, the activity finishes and the app,
                    // Google and Facebook sessions are all logged out.
                    handler.postDelayed(() -> {
                        dismiss();
                        context.finish();
                        HttpRequest.logout(context);
                        LoginGoogleFragment.logout(context);
                        LoginFacebookFragment.logout(context, true);
                    }, context.getResources().getInteger(R.integer.length_toast_short));
                } else if (appInterfaceType.equals(getString(R.string.book_appointment_success))) {
                    // A booked appointment closes the dialog at once, with no delay and no logout
                    // flag.
                    dismiss();

                }
            } catch (JSONException e) {
                // Only JSON errors are caught; the message is logged and nothing else changes.
                ParseUtils.log(context, e, getClass(), "JsonException while reading the javascript interface in password change fragment.", -1,
                        "", ParseUtils.ActionType.read, SyncEntity.Type.OTHER);
            }
        }
    }
}
