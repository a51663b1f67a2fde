package com.wellelor;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.EditText;

/**
 * Checks the password fields of a form (current, new and confirmation) before a new password is
 * sent, and marks each field that is wrong with its error.
 * <p>
 * A new password has at least {@link #MIN_LENGTH} characters, with at least one letter and one
 * digit, and the confirmation repeats it.
 * </p>
 */
class PasswordChange {

    static final int MIN_LENGTH = 8;

    private final Activity context;
    private final EditText oldPassword;
    private final EditText newPassword;
    private final EditText confirmPassword;

    /**
     * @param oldPassword the current password field, or null when there is none (a new account)
     */
    PasswordChange(Activity context, EditText oldPassword, EditText newPassword, EditText confirmPassword) {
        this.context = context;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.confirmPassword = confirmPassword;
    }

    /**
     * @return true when a field is wrong; the first wrong field gets the focus
     */
    boolean checkInvalidPassword() {
        EditText focus = null;
        for (EditText field : new EditText[]{oldPassword, newPassword, confirmPassword}) {
            if (field != null) {
                field.setError(null);
            }
        }

        if (oldPassword != null && TextUtils.isEmpty(oldPassword.getText())) {
            oldPassword.setError(String.format(context.getString(R.string.error_field_required), oldPassword.getHint()));
            focus = oldPassword;
        }

        String password = newPassword.getText().toString();
        if (password.isEmpty()) {
            newPassword.setError(String.format(context.getString(R.string.error_field_required), newPassword.getHint()));
            focus = focus == null ? newPassword : focus;
        } else if (!isValid(password)) {
            newPassword.setError(context.getString(R.string.error_invalid_password, MIN_LENGTH));
            focus = focus == null ? newPassword : focus;
        } else if (!password.equals(confirmPassword.getText().toString())) {
            confirmPassword.setError(context.getString(R.string.error_password_mismatch));
            focus = focus == null ? confirmPassword : focus;
        }

        if (focus != null) {
            focus.requestFocus();
        }
        return focus != null;
    }

    /**
     * @return whether the password is long enough and has a letter and a digit
     */
    static boolean isValid(String password) {
        boolean letter = false;
        boolean digit = false;
        for (char ch : password.toCharArray()) {
            letter |= Character.isLetter(ch);
            digit |= Character.isDigit(ch);
        }
        return password.length() >= MIN_LENGTH && letter && digit;
    }
}
