/*
 * Runnable that hands one error, with its which value, code and message, to each observer in
 * Api.observers, in list order.
 */
package com.dallevex.sylavio.api;

final class ErrorNotifier implements Runnable {

    final int which;
    final int code;
    final String message;

    ErrorNotifier(int which, int code, String message) {
        this.which = which;
        this.code = code;
        this.message = message;
    }

    @Override
    public void run() {
        for (Api.ApiObserver observer: Api.observers) {
            observer.onApiError(which, code, message);
        }
    }
}
