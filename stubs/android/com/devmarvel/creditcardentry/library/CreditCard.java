/*
 * Stand-in for CreditCardEntry's com.devmarvel.creditcardentry.library.CreditCard, which no
 * registry here serves. Part of a small working replacement of the library's card form.
 */
package com.devmarvel.creditcardentry.library;

/**
 * The card details entered in a {@link CreditCardForm}.
 */
public class CreditCard {

    private final String cardNumber;

    /**
     * @param cardNumber the number's digits, without spaces
     */
    public CreditCard(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    /**
     * @return the number's digits, without spaces
     */
    public String getCardNumber() {
        return cardNumber;
    }
}
