/*
 * Extends the payment card dialog with a layout chosen by host activity, a name field filled from
 * the current user for some hosts, and an optional toolbar mode that first shows the card already
 * on file. Text watchers and focus listeners update four validity flags and call
 * tryEnablingButton, which enables the save button only when all four hold; tapping it shows the
 * spinner and runs the inherited validateCard token flow. In toolbar mode the saveButton field
 * points at the toolbar's next button instead of the form's save button, and showExistingPayment
 * switches between the stored-card row and the entry form.
 */
package com.wellelor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.devmarvel.creditcardentry.library.CardValidCallback;
import com.devmarvel.creditcardentry.library.CreditCard;
import com.devmarvel.creditcardentry.library.CreditCardForm;

/**
 * Credit Card fragment
 */
public class PaymentCardInfoFragment extends PaymentCardFragment {
    /**
     * Set only in toolbar mode; otherwise both stay null and showExistingPayment does nothing.
     */
    private View layoutPaymentNew, layoutPaymentExisting;
    /**
     * Updated by the listeners in setTextWatchers; tryEnablingButton needs all four to be true.
     */
    private boolean isValidCreditCardNumber, isValidExpMonth, isValidExpYear, isValidCVV;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Patient information screens get the details layout; every other host gets the info
        // layout.
        int layoutId = getActivity() instanceof PatientInformationActivity
                ? R.layout.fragment_payment_card_details : R.layout.fragment_payment_card_info;
        final View view = inflater.inflate(layoutId, container, false);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (showSaveButtonOnToolbar(getActivity())) {
            Toolbar toolbar = view.findViewById(R.id.toolbar);
            AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
            appCompatActivity.setSupportActionBar(toolbar);
            toolbar.setVisibility(View.VISIBLE);

            // The form's save button is hidden and the field is pointed at the next button, so the
            // shared showSpinner and saveButtonSetEnabled act on that button instead.
            saveButton = view.findViewById(R.id.saveButton);
            saveButton.setVisibility(View.GONE);
            saveButton = view.findViewById(R.id.nextActivityButton);

            layoutPaymentExisting = view.findViewById(R.id.layout_payment_card_existing);
            layoutPaymentNew = view.findViewById(R.id.layout_payment_card_details);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            // A null or empty stored value shows the entry form; anything else is shown as the
            // existing card label.
            String creditCard = sharedPreferences.getString(getString(R.string.key_preference_credit_card), null);

            showExistingPayment(creditCard);
        }

        progressBar = view.findViewById(R.id.progressBar);

        creditCardForm = view.findViewById(R.id.credit_card_form);
        expiryMonthForm = view.findViewById(R.id.expiryMonth);
        expiryYearForm = view.findViewById(R.id.expiryYear);
        cvvForm = view.findViewById(R.id.cvv);
        nameForm = view.findViewById(R.id.cc_name_text);

        // Only these three hosts get the name prefilled from the current user; elsewhere the field
        // keeps its layout text.
        if (getActivity() instanceof SubmissionWizardActivity || getActivity() instanceof SettingsActivity
                || getActivity() instanceof PatientDashboardActivity) {
            nameForm.setText(PageChangeClickListener.Current.getUser(getActivity()).getName());
        }

        numberText = view.findViewById(R.id.card_no_text);
        expiryText = view.findViewById(R.id.expiry_text);
        cvvText = view.findViewById(R.id.cvv_text);

        // Outside toolbar mode the form's own save button is used; in toolbar mode the assignment
        // above stands.
        if (!showSaveButtonOnToolbar(getActivity())) {
            saveButton = view.findViewById(R.id.saveButton);
        }

        if (saveButton != null) {
            // Unlike the base class, the spinner is shown at once, which also clears the label
            // when the button is not on the toolbar.
            saveButton.setOnClickListener(v -> {
                saveButton.setEnabled(false);
                showSpinner(true);
                validateCard();
            });
        }

        setTextWatchers();

        Utils.setAppColor(getContext(), view);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard for each card input when the fragment pauses, so it does not stay
        // open over the next screen.
        View[] views = {creditCardForm, expiryMonthForm, expiryYearForm, cvvForm };
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        for (View view : views) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * For example, a valid card number, month "1", year "30" and CVV "123" enable the button,
     * while a one-character year keeps it disabled. The app colour is reapplied to the button
     * after every change of state.
     */
    void tryEnablingButton() {
        if (saveButton != null) {
            if (isValidCreditCardNumber && isValidCVV && isValidExpMonth && isValidExpYear) {
                saveButton.setEnabled(true);
            } else {
                saveButton.setEnabled(false);
            }
            Utils.setAppColor(getContext(), saveButton);
        }

    }

    void setTextWatchers() {
        creditCardForm.setOnCardValidCallback(new CardValidCallback() {
            @Override
            public void cardValid(CreditCard card) {
                // The valid callback sets the flag when the library reports a card, and focus
                // changes recheck it so later edits to the number are reflected too.
                isValidCreditCardNumber = creditCardForm.isCreditCardValid();
                tryEnablingButton();
            }
        });

        creditCardForm.setOnFocusChangeListener((view, hasFocus) -> {
            if (numberText != null) {
                numberText.setError(null);
            }
            isValidCreditCardNumber = creditCardForm.isCreditCardValid();
            tryEnablingButton();
        });

        // Entering or leaving a field clears the error shown on its label.
        expiryMonthForm.setOnFocusChangeListener((view, hasFocus) -> {
                if (expiryText != null) {
                    expiryText.setError(null);
                }
        });

        expiryYearForm.setOnFocusChangeListener((view, hasFocus) -> {
            if (expiryText != null) {
                expiryText.setError(null);
            }
        });

        cvvForm.setOnFocusChangeListener((view, hasFocus) -> {
                if (cvvText != null) {
                    cvvText.setError(null);
                }
        });


        expiryMonthForm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The month only has to be non-empty here; range checks happen in validateCard
                // through the card's own checks.
                isValidExpMonth = s.length() > 0;
                tryEnablingButton();
            }
        });

        expiryYearForm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The year needs at least two characters, and the CVV below needs at least three.
                isValidExpYear = s.length() >= 2;
                tryEnablingButton();
            }
        });

        cvvForm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                isValidCVV = s.length() >= 3;
                tryEnablingButton();
            }
        });
    }
    /**
     * Tapping the stored-card row reveals the entry form so a different card can be entered.
     */
    public void showExistingPayment(String creditCard) {
        if (layoutPaymentExisting != null && layoutPaymentNew != null) {
            if (creditCard == null || creditCard.isEmpty()) {
                layoutPaymentNew.setVisibility(View.VISIBLE);
                layoutPaymentExisting.setVisibility(View.GONE);
            } else {
                TextView paymentText = layoutPaymentExisting.findViewById(R.id.text_credit_card_existing);
                paymentText.setText(creditCard);
                layoutPaymentExisting.setVisibility(View.VISIBLE);
                layoutPaymentNew.setVisibility(View.GONE);
                layoutPaymentExisting.setOnClickListener(v -> {
                    layoutPaymentNew.setVisibility(View.VISIBLE);
                    layoutPaymentExisting.setVisibility(View.GONE);
                });
            }
        }
    }

}
