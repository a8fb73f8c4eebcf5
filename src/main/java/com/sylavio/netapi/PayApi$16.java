/*
 * Asks the server for the outcome of a business order and, when the order is done, applies its
 * local effects before notifying the listener. doInBackground picks the endpoint from appId and
 * posts the order id with the caller's cookies. onPostExecute maps failures to onError and, for a
 * completed order, records a purchase and applies a ticket, or notifies VipApi, depending on the
 * item's object type. Both callbacks pass cookies and businessOrderId as extras.
 */
package com.sylavio.netapi;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.sylavio.netapi.http.ApiClient;
import com.sylavio.netapi.response.ApiResponse;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

final class PayApi$16 extends AsyncTask<Void, Void, ApiResponse<PayApi.CheckOrderResult>> {
    final PayApi.PayApiListener listener;
    final String businessOrderId;
    final String appId;
    final Map cookies;
    final long userId;
    final long ticketEntityId;

    PayApi$16(PayApi.PayApiListener listener, String businessOrderId, String appId, Map cookies, long userId, long ticketEntityId) {
        super();
        this.listener = listener;
        this.businessOrderId = businessOrderId;
        this.appId = appId;
        this.cookies = cookies;
        this.userId = userId;
        this.ticketEntityId = ticketEntityId;
    }

    @Override
    protected ApiResponse<PayApi.CheckOrderResult> doInBackground(Void... args) {
        if ((this.listener != null) && (this.listener.isCanceled()))
            return null;
        ApiResponse result = null;
        try {
            Type type = new TypeToken<ApiResponse<PayApi.CheckOrderResult>>() {
            }.getType();
            HashMap parameters = new HashMap();
            // businessOrderId is the only form field. A null appId fails both equality checks in
            // the next statement, so it selects the pay order endpoint.
            parameters.put("businessOrderId", this.businessOrderId);
            // App ids 15 and 9 query the tip order endpoint, all others the pay order endpoint
            result = (ApiResponse) ApiClient.getInstance().post(!"15".equals(this.appId) && !"9".equals(this.appId) ? "/pay/order/orderResult.html" : "/tip/order/orderResult.html", parameters, type, this.cookies);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(ApiResponse<PayApi.CheckOrderResult> result) {
        if ((this.listener != null) && (this.listener.isCanceled()))
            return;

        if ((result == null) || (result.getCode() != 200)) {
            if (this.listener != null) {
                int errorCode;
                String errorMsg;
                if (result == null) {
                    errorCode = 0;
                } else {
                    errorCode = result.getCode();
                }
                if (result == null) {
                    errorMsg = "出现错误！";
                } else {
                    errorMsg = result.getMsg();
                }
                this.listener.onError(errorCode, errorMsg, new Object[]{this.cookies, this.businessOrderId});
            }
            return;
        }
        // The purchase and VIP side effects sit inside this listener check, so they run only when
        // a listener was supplied.
        if (this.listener != null) {
            // The side effects need a done order with an item whose objectType is positive; any
            // object type other than 100 or 1100 changes nothing.
            if ((result.getResult().isDone()) && (result.getResult().item != null) && (result.getResult().item.objectType > 0)) {
                switch (result.getResult().item.objectType) {
                    case 100:
                        // Type 100 first saves the purchase for userId, then applies the ticket
                        // identified by ticketEntityId to the purchased object.
                        PayApi.savePurchase(userId, result.getResult().item.objectId, result.getResult().item.objectType);
                        PayApi.applyTicket(result.getResult().item.objectId, result.getResult().item.objectType, ticketEntityId);
                        break;
                    case 1100:
                        VipApi.notifyVipPaid(result.getResult().item.objectId, result.getResult().item.objectType);
                        break;
                    default:
                        break;
                }
            }
            // onSuccess fires for any code-200 reply, whether or not the order is done, so the
            // caller has to inspect isDone itself.
            this.listener.onSuccess(result.getResult(), new Object[]{this.cookies, this.businessOrderId});
        }
    }
}
