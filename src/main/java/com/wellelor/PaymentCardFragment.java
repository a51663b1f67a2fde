/*
 * Collects card details in a dialog, turns them into a payment token through the Stripe SDK and
 * sends that token to the server; getPaymentCard instead only fetches the card already stored. The
 * save button runs validateCard. Its token callback either starts a PaymentCardTask bound to this
 * fragment, or reports the error and focuses the first bad field. PaymentCardTask reads the form's
 * number and progress bar in onPreExecute, posts or fetches on a worker thread, and saves the
 * returned last four digits and brand. In onPostExecute it dismisses or re-enables the dialog and
 * tells the host activity, chosen by its type, about the outcome. While a request runs the dialog
 * is not cancelable; saveButtonSetEnabled and showSpinner restore it.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.devmarvel.creditcardentry.library.CardValidCallback;
import com.devmarvel.creditcardentry.library.CreditCard;
import com.devmarvel.creditcardentry.library.CreditCardForm;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.exception.APIConnectionException;
import com.stripe.android.exception.CardException;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentCardFragment extends DialogFragment {
    /**
     * Views are looked up in onCreateView and stay null before it runs; the subclass fills the
     * same fields from its own layouts, so the shared methods work with either layout.
     */
    TextView numberText, expiryText, cvvText;
    CreditCardForm creditCardForm;
    EditText expiryYearForm;
    EditText expiryMonthForm;
    EditText cvvForm;
    EditText nameForm;
    Button saveButton;
    View progressBar;

    /**
     * Builds the card-info subclass rather than this class, retained across configuration changes.
     * The show-message flag is stored under a key taken from a string resource, so onCreateView
     * must read it back with that same key.
     */
    public static PaymentCardInfoFragment newInstance(Activity activity, boolean showMessage) {
        PaymentCardInfoFragment fragment = new PaymentCardInfoFragment();
        fragment.setRetainInstance(true);

        Bundle args = new Bundle();
        args.putBoolean(activity.getString(R.string.show_message), showMessage);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fetch-only entry: the one-argument task carries no token, so it issues a GET for the stored
     * card instead of posting one, and it is handed the thread pool executor.
     */
    public static void getPaymentCard(Activity activity) {
        HttpRequest.connectServer(activity, new PaymentCardTask(activity), AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the dialog title bar; 0 keeps the default theme for that style.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_settings_credit_card, container, false);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // When the flag is set, the message panel becomes visible and the title switches to the
        // no-payment-card error text.
        boolean message = getArguments().getBoolean(getString(R.string.show_message));
        if (message) {
            View messageContainer = view.findViewById(R.id.message);
            messageContainer.setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.title)).setText(R.string.error_no_payment_card);
        }
        progressBar = view.findViewById(R.id.progressBar);


        creditCardForm = view.findViewById(R.id.credit_card_form);
        expiryMonthForm = view.findViewById(R.id.expiryMonth);
        expiryYearForm = view.findViewById(R.id.expiryYear);
        cvvForm = view.findViewById(R.id.cvv);

        saveButton = view.findViewById(R.id.saveButton);
        numberText = view.findViewById(R.id.card_no_text);
        expiryText = view.findViewById(R.id.expiry_text);
        cvvText = view.findViewById(R.id.cvv_text);

        // The button is disabled before validation starts, so a second tap cannot ask for a second
        // token while the first request is outstanding.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveButtonSetEnabled(false);
                validateCard();
            }
        });

        view.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Once the library reports a valid number, focus jumps to the expiry month and the
        // keyboard is forced open there, so entry continues without a tap.
        creditCardForm.setOnCardValidCallback(new CardValidCallback() {
            @Override
            public void cardValid(CreditCard card) {
                expiryMonthForm.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(expiryMonthForm, InputMethodManager.SHOW_FORCED);
            }
        });
        return view;
    }

    /**
     * Returns early once the fragment is detached, since callbacks can land after dismissal. The
     * dialog is cancelable exactly when the button is enabled, so back or outside taps cannot
     * close it while a save is in flight.
     */
    void saveButtonSetEnabled(boolean isEnabled) {
        if (getActivity() == null) {
            return;
        }
        if (saveButton != null) {
            saveButton.setEnabled(isEnabled);
        }
        setCancelable(isEnabled);
    }
    /**
     * Does nothing, not even the button state, unless both views exist. When the button is not on
     * the toolbar, its label is cleared while the spinner shows and set back to the
     * save-and-continue text afterwards. The button and cancelability always end up the opposite
     * of show.
     */
    void showSpinner(boolean show) {
        if (saveButton == null || progressBar == null) {
            return;
        }
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!showSaveButtonOnToolbar(getActivity())) {
            if (getContext() != null) {
                saveButton.setText(show ? "" : getContext().getString(R.string.save_and_continue));
            }
        }
        saveButtonSetEnabled(show ? false : true);

    }

    Card getCard() {
        String cardNumber = creditCardForm.getCreditCard().getCardNumber();
        // Empty month or year fields become 0 instead of being parsed.
        int expMonth = (expiryMonthForm.getText().length() > 0) ? Integer.valueOf(expiryMonthForm.getText().toString()) : 0;
        int expYear = (expiryYearForm.getText().length() > 0) ? Integer.valueOf(expiryYearForm.getText().toString()) : 0;
        String cvv = cvvForm.getText().toString();
        return new Card(cardNumber, expMonth, expYear, cvv);
    }

    void validateCard() {

        // Progress is shown and cancelling blocked before the asynchronous token request. onError
        // undoes both on failure; on success PaymentCardTask.onPostExecute does.
        HttpRequest.showProgress(progressBar, true);
        setCancelable(false);
        // Fetched once here because the callbacks use it after the request returns.
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // build the card from the form fields
        String cardNumber = creditCardForm.getCreditCard().getCardNumber();
        int expMonth = (expiryMonthForm.getText().length() > 0) ? Integer.valueOf(expiryMonthForm.getText().toString()) : 0;
        int expYear = (expiryYearForm.getText().length() > 0) ? Integer.valueOf(expiryYearForm.getText().toString()) : 0;
        String cvv = cvvForm.getText().toString();

        final Card card = new Card(cardNumber, expMonth, expYear, cvv);
        // The key comes from a string resource. The body later posted to the app's server holds
        // only the token this call returns, not the card fields.
        final String stripe_token = getString(R.string.stripe_api_key_live);
        final Stripe stripe = new Stripe(getActivity(), stripe_token);
        stripe.createToken(
                card,
                new TokenCallback() {
                    public void onSuccess(Token token) {
                        // Closed while the token was asked for: nothing is left to update.
                        if (getActivity() == null) {
                            return;
                        }
                        // A token alone is not enough: the card must also pass the SDK's local
                        // card and CVC checks, otherwise the failure path runs.
                        if (card.validateCard() && card.validateCVC()) {
                            // token is created, send it to the backend
                            imm.hideSoftInputFromWindow(creditCardForm.getWindowToken(), 0);
                            imm.hideSoftInputFromWindow(expiryMonthForm.getWindowToken(), 0);
                            imm.hideSoftInputFromWindow(expiryYearForm.getWindowToken(), 0);
                            imm.hideSoftInputFromWindow(cvvForm.getWindowToken(), 0);
                            // The task is bound to this fragment so its onPostExecute can dismiss
                            // the dialog on success or re-enable it on failure.
                            PaymentCardTask task = new PaymentCardTask(getActivity(), token.getId(), PaymentCardFragment.this);
                            HttpRequest.connectServer(getActivity(), task);
                        } else {
                            // Reuses onError so bad local details get the same toast, log and
                            // field focus as a service error. This message is not a CardException
                            // and contains neither "declined" nor "expired", so
                            // getStripeErrorMessage maps it to the generic processing string.
                            this.onError(new Exception("The card details that you entered are invalid"));
                        }
                    }

                    public void onError(Exception error) {
                        if (getActivity() == null) {
                            return;
                        }
                        HttpRequest.showProgress(progressBar, false);
                        saveButtonSetEnabled(true);
                        ParseUtils.log(getActivity(), "Stripe creating token error: " + error.getLocalizedMessage(), ParseUtils.ActionType.create, SyncEntity.Type.OTHER,
                                -1, "", "failure", ParseUtils.Level.error);
                        Toast.makeText(getActivity(), getStripeErrorMessage(error), Toast.LENGTH_LONG).show();
                        // A wizard host is told the payment was not confirmed.
                        if (getContext() instanceof SubmissionWizardActivity) {
                            ((SubmissionWizardActivity) getContext()).confirmPayment(false);

                        }

                        // Focuses the first failing field, checked in the order number, month,
                        // expiry date, CVC. For example, a valid number with month 13 focuses the
                        // month field; if every check passes, no field is focused.
                        View viewWithError = null;
                        if (!card.validateNumber()) {
                            viewWithError = creditCardForm;
                        } else if (!card.validateExpMonth()) {
                            viewWithError = expiryMonthForm;
                        } else if (!card.validateExpiryDate()) {
                            viewWithError = expiryYearForm;
                        } else if (!card.validateCVC()) {
                            viewWithError = cvvForm;
                        }
                        if (viewWithError != null) {
                            viewWithError.requestFocus();
                        }

                        // Restores the button label, enables the button and makes the dialog
                        // cancelable again.
                        showSpinner(false);
                    }
                });
    }

    /**
     * Order matters. Connection failures win whatever their message. Then the text is matched: the
     * exact missing-number message, then "declined", then "expired". Only after that does a
     * CardException show its own localized text; anything else gets the generic processing string.
     */
    private String getStripeErrorMessage(Exception error) {

        if (error instanceof APIConnectionException) {
            return getString(R.string.error_stripe_credit_card_unexpected);
        }
        if (error.getMessage().equals("Missing required param: card[number].")) {
            return getString(R.string.error_stripe_credit_card_number);
        } else if (error.getMessage().contains("declined")) {
            return getString(R.string.error_stripe_credit_card_declined);
        } else if (error.getMessage().contains("expired")) {
            return getString(R.string.error_stripe_credit_card_expired);
        } else if (error instanceof CardException) {
            return error.getLocalizedMessage();
        } else {
            return getString(R.string.error_stripe_credit_card_processing);
        }
    }
    /**
     * This is false for DermTech, the WelleLor app, and doctors. Otherwise it is true on
     * PatientDashboardActivity, on SubmissionWizardActivity it is true only when card info is not
     * required, and it is false elsewhere.
     */
    public boolean showSaveButtonOnToolbar(Activity activity) {
        boolean showSaveButton = (WelleLorApplication.isDermTech() || WelleLorApplication.isWelleLorApp() || LoginActivity.getRole() == User.Role.DOCTOR)
                ? false : activity instanceof PatientDashboardActivity ? true
                : activity instanceof SubmissionWizardActivity
                ? !((SubmissionWizardActivity) activity).isCreditCardInfoRequired() : false;
        return showSaveButton;
    }


    /**
     * Runs in one of two modes set by the constructor. With a token from the dialog it posts that
     * token; without one, from getPaymentCard, it fetches the stored card. In fetch mode both
     * stripeToken and paymentCardFragment are null, and the later branches test them to tell the
     * modes apart.
     */
    public static class PaymentCardTask extends AsyncTask<Void, Void, Boolean> {
        String json, url;
        View progressBar;
        Activity context;
        String stripeToken, cardNumberLast4;
        /**
         * Set only in fetch mode when the GET yields nothing; a post-mode failure is reported by a
         * toast instead.
         */
        boolean errorConnecting;
        PaymentCardFragment paymentCardFragment;

        public PaymentCardTask(Activity context, String stripeToken, PaymentCardFragment f) {
            this.context = context;
            this.stripeToken = stripeToken;
            this.paymentCardFragment = f;
            // Shares the dialog's own progress bar, so the task's show and hide steps act on the
            // dialog.
            progressBar = f.progressBar;
        }
        public PaymentCardTask(Activity context) {
            this.context = context;

            // Looked up in the activity's layout and may be null, which the show and hide steps
            // check.
            progressBar = context.findViewById(R.id.progressBar);
        }

        @Override
        protected void onPreExecute() {
            // A submission host with no dialog gets its button disabled instead of a progress bar.
            if (context instanceof SubmissionActivity && paymentCardFragment == null) {
                ((SubmissionActivity)context).setButtonEnabled(false);

            } else if (progressBar != null) {
                HttpRequest.showProgress(progressBar, true);
            }
            url = WelleLorApplication.BASE_URL + context.getString(R.string.url_payment);
            if (stripeToken != null) {
                String cardNumber = paymentCardFragment.creditCardForm.getCreditCard().getCardNumber();
                try {
                    // Keeps the last four digits of the form's number as a fallback label;
                    // "4242424242424242" gives "4242". A number shorter than four characters makes
                    // substring throw and is kept whole. A card object in the response replaces
                    // this value.
                    cardNumberLast4 = cardNumber.substring(cardNumber.length() - 4, cardNumber.length());
                } catch (IndexOutOfBoundsException ex) {
                    cardNumberLast4 = cardNumber;
                }

                try {
                    json = "";
                    JSONObject jsonObject = new JSONObject();
                    // The body holds only the token, under a key from a string resource.
                    jsonObject.accumulate(context.getString(R.string.stripe_token), stripeToken);
                    json = jsonObject.toString();

                } catch (JSONException e) {
                    // If the body cannot be built, the task is cancelled before doInBackground and
                    // the dialog is closed.
                    this.cancel(true);
                    paymentCardFragment.setCancelable(true);
                    paymentCardFragment.dismiss();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            JSONObject response = null;

            if (stripeToken != null) {
                // A null result means no response. The toast has to be posted to the UI thread
                // because this runs on a worker thread. A body that is not JSON leaves response
                // null, so the result stays false.
                String result = HttpRequest.post(context, url, json, null);

                if (result == null) {
                    context.runOnUiThread(() -> Toast.makeText(context, R.string.error_connection, Toast.LENGTH_SHORT).show());
                } else {
                    try {
                        response = new JSONObject(result);
                    } catch (JSONException e) {
                    }
                }
            } else {
                 response = HttpRequest.get(context, url);
                if (response == null) {
                    errorConnecting = true;
                }
            }
            boolean result = false;
            if (response != null) {
                try {
                    // Success needs response.<response>.<result> to equal the success string. A
                    // missing key throws before the assignment, leaving result false.
                    result = response.getJSONObject(context.getString(R.string.response))
                            .getString(context.getString(R.string.result)).equals(context.getString(R.string.success));
                    if (result) {
                        JSONObject jsonObject = response.optJSONObject(context.getString(R.string.object));
                        if (jsonObject != null) {
                            // last4 is read as text, so "0042" keeps its zeros. A missing value
                            // becomes "0".
                            cardNumberLast4 = jsonObject.optString(context.getString(R.string.last4), "0");
                            String cardType = jsonObject.optString(context.getString(R.string.brand));
                            // The value saveCardNumber returns becomes the label used from here
                            // on.
                            cardNumberLast4 = SettingsFragment.saveCardNumber(context, cardNumberLast4, cardType);
                        } else {
                            // With no card object, saveCardNumber gets nulls and cardNumberLast4
                            // keeps its earlier value: the form digits in post mode, null in fetch
                            // mode.
                            SettingsFragment.saveCardNumber(context, null, null);
                        }
                    }
                } catch (JSONException e) {
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Mirrors onPreExecute, except that a submission-only app leaves the button disabled.
            if (context instanceof SubmissionActivity && paymentCardFragment == null
                    && !WelleLorApplication.isSubmissionApp()) {
                ((SubmissionActivity) context).setButtonEnabled(true);
            } else if (progressBar != null) {
                HttpRequest.showProgress(progressBar, false);
            }
            // In dialog mode it becomes cancelable again and closes on success; on failure the
            // save button is re-enabled so the user can retry.
            if (paymentCardFragment != null) {
                paymentCardFragment.showSpinner(false);
                paymentCardFragment.setCancelable(true);
                if (result) {
                    paymentCardFragment.dismiss();
                } else {
                    paymentCardFragment.saveButtonSetEnabled(true);
                }
            }
            // The settings show the card only after a successful call, and only a posted card
            // counts as added.
            if (context instanceof SettingsActivity && result) {
                // The content fragment is assumed to be a SettingsFragment; the cast throws
                // otherwise.
                SettingsFragment settingsFragment = (SettingsFragment) ((SettingsActivity)context).getFragmentManager()
                        .findFragmentById(R.id.content);
                settingsFragment.setCreditCard(cardNumberLast4);
                if (stripeToken != null) {
                    MixpanelUtil.creditCardAdded();
                    MarketoUtil.provideFeePaymentInfo(context);
                }

            }
            // Hosts hear of a found or added card only when a label exists. A fetch whose response
            // has no card object leaves the label null and falls to the else branch.
            if (result && cardNumberLast4 != null) {
                ParseUtils.log(context, "Successfully retrieved credit card information", ParseUtils.ActionType.read, SyncEntity.Type.PATIENT,
                        PageChangeClickListener.Current.getUserId(context), "");
                if (context instanceof SubmissionActivity) {
                    ((SubmissionActivity) context).confirmPayment(cardNumberLast4);
                } else if (context instanceof  SubmissionWizardActivity) {
                    ((SubmissionWizardActivity) context).confirmPayment(result);
                } else if (context instanceof PatientDashboardActivity) {
                    Fragment fragment = ((PatientDashboardActivity)context).getSupportFragmentManager()
                            .findFragmentByTag(context.getString(R.string.payment_method_credit_card));
                    if (fragment instanceof PaymentCardInfoFragment) {
                        ((PaymentCardInfoFragment)fragment).showExistingPayment(cardNumberLast4);
                    }
                    MixpanelUtil.creditCardAdded();
                }
            } else {
                // Handles a fetch-mode connection failure on a submission host, for users who are
                // not guests: it shows a toast and logs. A SubmissionActivity is still given
                // confirmPayment with the label, which is null here because fetch mode never set
                // it.
                if (paymentCardFragment == null && (context instanceof SubmissionActivity || context instanceof SubmissionWizardActivity)
                        && errorConnecting && !PageChangeClickListener.Current.isGuest(context)) {
                    Toast.makeText(context, R.string.error_connection, Toast.LENGTH_SHORT).show();
                    ParseUtils.log(context, "Error connecting to internet while getting credit card information", ParseUtils.ActionType.read, SyncEntity.Type.PATIENT,
                            PageChangeClickListener.Current.getUserId(context), "");
                    if (context instanceof SubmissionActivity) {
                        ((SubmissionActivity) context).confirmPayment(cardNumberLast4);
                    }
                } else {
                    // Any other fetch from a SubmissionActivity that produced no usable label is
                    // logged and confirmed with that label, which may be null.
                    if (paymentCardFragment == null && context instanceof SubmissionActivity) {
                        ParseUtils.log(context, "PaymentCard not present", ParseUtils.ActionType.read, SyncEntity.Type.PATIENT,
                                PageChangeClickListener.Current.getUserId(context), "");
                        ((SubmissionActivity) context).confirmPayment(cardNumberLast4);
                    }

                }
            }
        }
    }
}
