/*
 * Chains a token request into a donation: a non-null GenTokenResult hands its token, the stored
 * product and payChannel to PayApi.donateWithToken. Cancellation is delegated to the outer
 * listener.
 */
package com.sylavio.netapi;

import java.util.Map;

final class PayApi$15 implements PayApi.PayApiListener<PayApi.GenTokenResult> {
    final Map cookies;
    final PayApi.DonateProduct product;
    final int payChannel;
    final PayApi.PayApiListener listener;

    PayApi$15(Map cookies, PayApi.DonateProduct product, int payChannel, PayApi.PayApiListener listener) {
        this.cookies = cookies;
        this.product = product;
        this.payChannel = payChannel;
        this.listener = listener;
    }

    @Override
    public void onSuccess(PayApi.GenTokenResult result, Object... extras) {
        if (result != null)
            PayApi.donateWithToken(this.cookies, result.selbezoToken, this.product, this.payChannel, this.listener);
    }

    @Override
    public void onError(int code, String msg, Object... extras) {
        // Unlike the pay and charge bridges, this forwards only the code and message, with no
        // extras.
        if (this.listener != null)
            this.listener.onError(code, msg);
    }

    @Override
    public boolean isCanceled() {
        return this.listener != null && this.listener.isCanceled();
    }
}
