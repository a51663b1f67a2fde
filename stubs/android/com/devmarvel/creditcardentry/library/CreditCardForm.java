/*
 * Stand-in for CreditCardEntry's com.devmarvel.creditcardentry.library.CreditCardForm, which no
 * registry here serves. A small working replacement: a LinearLayout holding the card-number field,
 * checked by length and the Luhn checksum. The app keeps expiry month, expiry year and CVV in its
 * own EditTexts beside this form (R.id.expiryMonth, expiryYear, cvv) and reads only the number from
 * it, so the form has no fields of its own for them.
 */
package com.devmarvel.creditcardentry.library;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Card-number entry.
 */
public class CreditCardForm extends LinearLayout {

    private static final int MIN_DIGITS = 12;
    private static final int MAX_DIGITS = 19;

    private final EditText numberField;
    private CardValidCallback cardValidCallback;

    public CreditCardForm(Context context) {
        this(context, null);
    }

    public CreditCardForm(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CreditCardForm(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);

        numberField = new EditText(context);
        numberField.setHint("Card number");
        numberField.setInputType(InputType.TYPE_CLASS_NUMBER);
        // digits plus room for a space between each group of four
        numberField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_DIGITS + MAX_DIGITS / 4)});
        numberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (cardValidCallback != null && isCreditCardValid()) {
                    cardValidCallback.cardValid(getCreditCard());
                }
            }
        });
        addView(numberField, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * @param callback told each time an edit leaves a valid card number in the form
     */
    public void setOnCardValidCallback(CardValidCallback callback) {
        cardValidCallback = callback;
    }

    /**
     * The listener is told when the number field gains or loses focus (the form itself never
     * takes focus).
     */
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        super.setOnFocusChangeListener(listener);
        numberField.setOnFocusChangeListener(listener);
    }

    /**
     * @return the card as entered so far
     */
    public CreditCard getCreditCard() {
        return new CreditCard(digits());
    }

    /**
     * @return true if the number has 12 to 19 digits (spaces and dashes aside) and passes the
     * Luhn checksum
     */
    public boolean isCreditCardValid() {
        String text = numberField.getText().toString();
        if (!text.matches("[0-9 \\-]*")) {
            return false;
        }
        String number = digits();
        return number.length() >= MIN_DIGITS && number.length() <= MAX_DIGITS && passesLuhn(number);
    }

    private String digits() {
        return numberField.getText().toString().replaceAll("[^0-9]", "");
    }

    /**
     * Luhn checksum: from the right, every second digit is doubled (less 9 when over 9), and the
     * sum of all digits must be a multiple of 10.
     */
    private static boolean passesLuhn(String number) {
        int sum = 0;
        boolean doubled = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }
}
