/*
 * Runnable that hands one result, with its which value, to each observer in Api.observers via
 * onApiSuccess, in list order.
 */
package com.dallevex.sylavio.api;

final class SuccessNotifier implements Runnable {

    final int which;
    final Api.ApiResult result;

    SuccessNotifier(final int which, Api.ApiResult result) {
        this.which = which;
        this.result = result;
    }

    @Override
    public void run() {
        for (Api.ApiObserver observer: Api.observers) {
            observer.onApiSuccess(which, result);
        }
    }
}
