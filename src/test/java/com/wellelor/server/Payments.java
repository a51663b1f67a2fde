package com.wellelor.server;

/**
 * Test-only: the paid state that the stand-in server never reaches by itself (its payment service
 * can't be reached, so no card is taken and no charge goes through).
 */
public final class Payments {

    private Payments() {
    }

    /** Puts a card on file for the account of the email, as the payment service would once it took the card. */
    public static void putCardOnFile(String email, String last4, String brand) {
        synchronized (ProfileApi.class) {
            ProfileApi.cards.put(Store.find(email).ssid, new String[]{last4, brand});
        }
    }

    /** The payment service takes every charge, until the server is reset. */
    public static void servicePays() {
        synchronized (SubmissionApi.class) {
            SubmissionApi.paymentService = (account, amount) -> true;
        }
    }
}
