/*
 * Stand-in for CreditCardEntry's com.devmarvel.creditcardentry.library.CardValidCallback, which no
 * registry here serves. Part of a small working replacement of the library's card form.
 */
package com.devmarvel.creditcardentry.library;

/**
 * Told when the card entered in a {@link CreditCardForm} becomes valid.
 */
public interface CardValidCallback {

    void cardValid(CreditCard card);
}
