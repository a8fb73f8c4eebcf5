package com.sylavio.netapi;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * Runs the ad request off the main thread and delivers the outcome to the listener on the main
 * thread.
 */
final class HuYaApi$1 extends AsyncTask<Void, Void, String> {

    final HuYaApi.HuYaApiListener val$listener;
    final String val$loc;

    HuYaApi$1(HuYaApi.HuYaApiListener listener, String s) {
        super();
        val$listener = listener;
        val$loc = s;
    }

    @Override
    protected String doInBackground(Void voids[]) {
        // Skips the network call when the listener was cancelled before the task started.
        if(val$listener != null && val$listener.isCanceled())
            return null;
        try {
            return HuYaApi.httpGet("gt.yy.com", "/api/v", new String[] {
                "loc", val$loc
            });
        } catch(Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        // Checked again because cancellation can happen while the request is in flight.
        if(val$listener != null && val$listener.isCanceled()) return;
        HuYaApi.GetAdResult result;
        try {
            Type type = (new TypeToken<HuYaApi.GetAdResult>() {
            }).getType();
            // A null body from httpGet parses to null and falls through to onError.
            result = (HuYaApi.GetAdResult)HuYaApi.gson.fromJson(s, type);
        } catch(Exception exception) {
            exception.printStackTrace();
            result = null;
        }
        if(result != null && result.isOK()) {
           // Success passes loc back as the only extra param. onError passes none.
           if(val$listener != null)
                val$listener.onSuccess(result, new Object[] {
                    val$loc
                });
        } else if(val$listener != null) val$listener.onError(0, "\u51fa\u73b0\u9519\u8bef\uff01");
        
    }
}
