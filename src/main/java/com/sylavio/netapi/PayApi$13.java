/*
 * Chains a token request into a charge. On a GenTokenResult, it passes the token plus the package,
 * channel, object and ticket values captured at construction to PayApi.chargeWithToken. Errors are
 * forwarded to the outer listener, and isCanceled mirrors that listener, so canceling the caller
 * also stops the token step.
 */
package com.sylavio.netapi;

import java.util.Map;

final class PayApi$13 implements PayApi.PayApiListener<PayApi.GenTokenResult> {
    final Map cookies;
    final int pkgId;
    final int bi;
    final int payChannel;
    final long objectId;
    final int objectType;
    final long ticketId;
    final PayApi.PayApiListener listener;

    PayApi$13(Map cookies, int pkgId, int bi, int payChannel, long objectId, int objectType, long ticketId, PayApi.PayApiListener listener) {
        this.cookies = cookies;
        this.pkgId = pkgId;
        this.bi = bi;
        this.payChannel = payChannel;
        this.objectId = objectId;
        this.objectType = objectType;
        this.ticketId = ticketId;
        this.listener = listener;
    }

    @Override
    public void onSuccess(PayApi.GenTokenResult result, Object... extras) {
        PayApi.chargeWithToken(this.cookies, result.selbezoToken, this.pkgId, this.bi, this.payChannel, this.objectId, this.objectType, this.ticketId, this.listener);
    }

    @Override
    public void onError(int code, String msg, Object... extras) {
        // The extras follow the constructor's argument order without the listener: cookies, pkgId,
        // bi, payChannel, objectId, objectType, ticketId.
        if (this.listener != null)
            this.listener.onError(code, msg, new Object[]{this.cookies, Integer.valueOf(this.pkgId), Integer.valueOf(this.bi), Integer.valueOf(this.payChannel), Long.valueOf(this.objectId), Integer.valueOf(this.objectType), Long.valueOf(this.ticketId)});
    }

    @Override
    public boolean isCanceled() {
        return this.listener != null && this.listener.isCanceled();
    }
}
