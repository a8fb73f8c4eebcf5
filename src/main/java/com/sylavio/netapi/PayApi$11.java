/*
 * Bridges a token request to a payment. When a GenTokenResult arrives, it calls
 * PayApi.payWithToken with the token and the payment arguments captured at construction, so the
 * payment starts only after the token step succeeds. Failures go straight to the outer listener,
 * and isCanceled mirrors that listener, so canceling the caller also cancels the token step.
 */
package com.sylavio.netapi;

import java.util.Map;

final class PayApi$11 implements PayApi.PayApiListener<PayApi.GenTokenResult> {
    final Map cookies;
    final long objectId;
    final int objectType;
    final int payType;
    final long ticketId;
    final PayApi.PayApiListener listener;
    final long userId;

    PayApi$11(Map cookies, long objectId, int objectType, int payType, long ticketId, PayApi.PayApiListener listener, long userId) {
        this.cookies = cookies;
        this.objectId = objectId;
        this.objectType = objectType;
        this.payType = payType;
        this.ticketId = ticketId;
        this.listener = listener;
        this.userId = userId;
    }

    @Override
    public void onSuccess(PayApi.GenTokenResult result, Object... extras) {
        PayApi.payWithToken(this.cookies, result.selbezoToken, this.objectId, this.objectType, this.payType, this.ticketId, this.listener, this.userId);
    }

    @Override
    public void onError(int code, String msg, Object... extras) {
        // The extras carry cookies, objectId, objectType, payType and ticketId in that order, but
        // not userId.
        if (this.listener != null)
            this.listener.onError(code, msg, new Object[]{this.cookies, Long.valueOf(this.objectId), Integer.valueOf(this.objectType), Integer.valueOf(this.payType), Long.valueOf(this.ticketId)});
    }

    @Override
    public boolean isCanceled() {
        return this.listener != null && this.listener.isCanceled();
    }
}
