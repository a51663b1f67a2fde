/*
 * Stand-in for the Stripe payment service's client (stripe-android 8.7.0 com.stripe.android.Stripe,
 * whose other classes - Card, Token, the exceptions - are the served ones). Stripe's servers cannot
 * be reached from here, so no card token can be created: every request is refused the way the real
 * client reports an unreachable service, with an APIConnectionException to the callback on the
 * main thread. The app's own error path then runs.
 */
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.exception.APIConnectionException;
import com.stripe.android.model.Card;

public class Stripe {

    public Stripe(Context context, String publishableKey) {
    }

    /** Refuses: the payment service cannot be reached, so no token is created. */
    public void createToken(Card card, TokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onError(
                new APIConnectionException("IOException during API request to Stripe (https://api.stripe.com): the payment service cannot be reached")));
    }
}
