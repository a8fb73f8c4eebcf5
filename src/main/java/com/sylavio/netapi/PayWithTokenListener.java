/*
 * Wraps a caller's listener for the token step of a payment. On success it starts
 * PayApi.consumeVip with the stored cookies, payment arguments and wrapped listener, so the
 * caller's callback is driven by the consume request. A token error goes straight to the caller,
 * and the cancel state is read from the wrapped listener.
 */
package com.sylavio.netapi;

import com.sylavio.netapi.PayApi.GenTokenResult;
import com.sylavio.netapi.PayApi.PayApiListener;

import java.util.Map;

/**
 * Chains payment after token generation: a generated token is passed straight to consumeVip.
 */
final class PayWithTokenListener implements PayApiListener<GenTokenResult> {

    final Map cookies;
    final long objectId;
    final int objectType;
    final int payType;
    final long ticketId;
    final PayApiListener listener;

    PayWithTokenListener(Map cookies, long objectId, int objectType, int payType, long ticketId, PayApiListener listener) {
        this.cookies = cookies;
        this.objectId = objectId;
        this.objectType = objectType;
        this.payType = payType;
        this.ticketId = ticketId;
        this.listener = listener;
    }

    @Override
    public void onSuccess(GenTokenResult result, Object... params) {
        // The token call's extra params are ignored.
        PayApi.consumeVip(cookies, result.selbezoToken, objectId, objectType, payType, ticketId, listener);
    }

    @Override
    public void onError(int errorCode, String errorMsg, Object... params) {
        // The caller gets the payment arguments as params, not the token call's params.
        if (listener != null)
            listener.onError(errorCode, errorMsg, cookies, objectId, objectType, payType, ticketId);
    }

    @Override
    public boolean isCanceled() {
        // Cancelling the caller's listener also stops the token task from starting work or calling
        // back.
        return (listener != null && listener.isCanceled());
    }
}
