/*
 * Wraps payment endpoints in AsyncTasks that run the request on a background thread and report
 * through a PayApiListener on the UI thread, checking isCanceled before the request and again
 * before delivery; a null response or any code other than 200 goes to onError, with code 0 for
 * null. Consume and order-id calls send a copy of the caller's cookies plus a selbezoToken entry.
 * Static lists per objectType, keyed "<type>-pending", "-checking", "-paid" and "-unpaid", track
 * ids as PendingRunnable, checkPaidListener and markPaidLocallyWithFlag move them, and outcomes
 * are broadcast to PayApiObservers tagged with a PayApiWhich.
 */
package com.sylavio.netapi;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.sylavio.base.AppExecutors;
import com.sylavio.model.entity.ResourceDetailEntity;
import com.sylavio.netapi.http.HttpEngine;
import com.sylavio.netapi.response.ApiResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class PayApi
{
	/**
	 * Tags each observer callback with what it reports; the notify methods and the two shared
	 * listeners below choose the value.
	 */
	public static enum PayApiWhich
	{
        ePayApiGetBalance,
        ePayApiChargeAndPay,
        ePayApiCheckPaid,
		ePayApiResourcePaid,
		ePayApiCardUsed,
		ePayApiCardSent
	}
	
	/**
	 * Sends every id queued under "<objectType>-pending" for a paid check, first moving them to
	 * "<objectType>-checking" so a second run does not send them again while the first is in
	 * flight; checkPaidListener then settles them. With no pending list, or an empty one, it does
	 * nothing.
	 */
	static private class PendingRunnable implements Runnable
	{
        Map<String, String> cookies;
        int objectType;
		public PendingRunnable(Map<String, String> cookies, int objectType)
		{
			this.cookies = cookies;
			this.objectType = objectType;
		}
		
		@Override
		public void run()
		{
			// For objectType 3 these are "3-pending" and "3-checking"; checkPaidListener and
			// markPaidLocallyWithFlag build keys the same way, so the formats must match.
			String codePending = String.format("%d-pending", objectType);
			String codeChecking = String.format("%d-checking", objectType);
			List<Long> pending = pendingOrdersByType.get(codePending);
			List<Long> checking = pendingOrdersByType.get(codeChecking);
			
			int num = 0;
			if (pending != null) num = pending.size();
			Log.d("MyWallet", "PayApi PendingRunnable run pending size:" + num);
			
			if (pending != null && pending.size() > 0)
			{
				// Copied before clearing: the copy is what gets sent and what comes back as
				// args[1] to checkPaidListener, while ids queued after this point land in the
				// emptied pending list for the next run.
				List<Long> orders = new ArrayList<Long>(pending);
				pending.clear();
				checking.addAll(orders);
				
				// Results go to the shared checkPaidListener rather than a caller's listener, so
				// outcomes reach the lists and observers only.
				PayApi.checkPaid(this.cookies, orders, this.objectType, checkPaidListener);
			}
		}
	}
	
	public static class GetBalanceResult implements PayApiResult
	{
		public int balance;
	}
	
	public static class ChargeAndPayResult implements PayApiResult
	{
		public int buyHash;
		public String orderId;
        public long objectId;
        public int objectType;
	}
	
	public static class ResourcePaidResult implements PayApiResult
	{
		public long objectId;
		public int objectType;
		public long ticketEntityId;
	}
	
	public static class CardUsedResult implements PayApiResult
	{
		public long ticketEntityId;
	}
	
	public static class CardSentResult implements PayApiResult
	{
		public long ticketEntityId;
	}
	
	public static class GetChargeHistoryResult implements PayApiResult
	{
		public int queryType;
		public int pageIndex;
		public Items items;
		
		/**
		 * Treats a page of fewer than 20 entries as the last: 7 entries gives true, 20 gives
		 * false. A null items or list also gives false.
		 */
		public boolean noMoreData()
		{
			if (items != null && items.list != null && items.list.size() < 20) return true;
			return false;
		}
		
		@Override
		public String toString()
		{
			// Logs counts only, with 0 for a missing items or list.
			return "GetChargeHistoryResult { " +
					"queryType:" + queryType + ", " +
					"pageIndex:" + pageIndex + ", " +
					"items total:" + (items == null ? 0 : items.total) + ", " +
					"items list size:" + (items == null || items.list == null ? 0 : items.list.size()) + " }";
		}
		
		public static class Items
		{
			public List<ChargeRecord> list;
			public int total;
		}
	}
	
	public static class ChargeRecord extends Record
	{
	}
	
	/**
	 * Read with the charge-history shape, so pending orders share its items list, total and
	 * 20-entry paging test.
	 */
	public static class GetPendingOrdersResult extends GetChargeHistoryResult {}
	
	public static class GetConsumeHistoryResult implements PayApiResult
	{
		public int queryType;
		public int pageIndex;
		public Items items;
		
		/**
		 * Same rule as the charge history page: under 20 entries means the last page, and a null
		 * items or list gives false.
		 */
		public boolean noMoreData()
		{
			if (items != null && items.list != null && items.list.size() < 20) return true;
			return false;
		}
		
		@Override
		public String toString()
		{
			return "GetConsumeHistoryResult { " +
					"queryType:" + queryType + ", " +
					"pageIndex:" + pageIndex + ", " +
					"items total:" + (items == null ? 0 : items.total) + ", " +
					"items list size:" + (items == null || items.list == null ? 0 : items.list.size()) + " }";
		}
		
		public static class Items
		{
			public List<ConsumeRecord> list;
			public int total;
		}
	}
	
	public static class ConsumeRecord extends Record {}
	
	public static class Record
	{
		public double amount;
		public String businessOrderId;  	// 订单号
		public int businessId;
		public int channelId;
        public String channelName;
		public int currency;
		public long orderTime; 		      	// 订单时间
		public String uid;
		public String productName;    		// 商品名称
        public String mark;
		public int status;
        public String statusDesc;
	}
	
	public static class GetResourceHistoryResult implements PayApiResult
	{
		public int pageIndex;
		public int baseTypeId;
		public List<PaidResource> items;
		
		/**
		 * Here items is the list itself: fewer than 20 resources means no more pages, and null
		 * gives false.
		 */
		public boolean noMoreData()
		{
			if (items != null && items.size() < 20) return true;
			return false;
		}
		
		@Override
		public String toString()
		{
			return "GetResourceHistoryResult { " +
					"item size:" + (items == null ? 0 : items.size()) + ", " +
					"pageIndex:" + pageIndex + ", " +
					"baseTypeId:" + baseTypeId + " }";
		}
	}
	
	public static class PaidResource
	{
		public PayProp payProp;
		public PaidObject paidObject;
		
		@Override
		public String toString()
		{
			return "PaidResource { " +
					"payProp id:" + (payProp == null ? 0 : payProp.id) + ", " +
					"payProp status:" + (payProp == null ? 0 : payProp.status) + ", " +
					"paidObject id:" + (paidObject == null ? 0 : paidObject.getId()) + ", " +
					"paidObject desc:" + (paidObject == null ? "" : paidObject.getBriefDesc()) + " }";
		}
		
		public static class PayProp
		{
            public long createTime;
            public String descn;
            public int id;
            public int isDelete;
            public long objectId;
            public int objectType;
            public int status;
            public int subObjectType;
            public int userId;
		}
		
		public static class PaidObject extends ResourceDetailEntity {}
	}
	
	public static class GetGlobalConfigResult implements PayApiResult
	{
		public String payActivityText;
	}

	public static class GetProductListResult implements PayApiResult
	{
		public List<Product> items;
	}
	
	public static class Product
	{
        public int id;
        public String name;
        public int hebi;
        public String descn;
        public String link;
        
        /**
         * Filled by format(); null until it runs.
         */
        public String formattedDescn;
        public String formattedTag;

        // 描述以"#标签#"开头时，拆出标签和其后的描述
        public Product format()
        {
        	// Returns early once formattedDescn is set, so repeated calls parse only once; with a
        	// null descn both formatted fields stay null.
        	if (descn == null || formattedDescn != null) return this;

            formattedDescn = descn;
            if (descn.startsWith("#")) {
                // The search starts after the leading '#', so posTag is an offset from index 1:
                // for "#hot#Best" posTag is 3, the tag is substring(0, 4) "#hot" with '#' removed,
                // giving "hot", and the description starts at index 5, giving "Best". Without a
                // second '#', formattedDescn keeps the whole text and no tag is set.
                int posTag = descn.substring(1).indexOf("#");
                if (posTag >= 0) {
                    formattedTag = descn.substring(0, posTag+1).replace("#", "");
                    formattedDescn = descn.substring(posTag+1+1);
                }
            }

            return this;
        }
        
        @Override
        public String toString()
        {
        	return "Product { id:" + id + ", " +
                            "name:" + name + ", " +
                            "hebi:" + hebi + ", " +
                            "descn:" + descn + ", " +
                            "link:" + link + " }";
        }
    }
	
	public static class GenTokenResult implements PayApiResult
	{
		public String selbezoToken;
		
		@Override
		public String toString()
		{
			// Shows only "***" for a set token, so logging the result does not print it.
			return "GenTokenResult { " +
					"selbezoToken:" + (selbezoToken == null ? null : "***") + " }";
		}
	}
	
	public static class GetOrderIdResult implements PayApiResult
	{
		public String businessOrderId;
	}
	
	public static class BuyResourceResult implements PayApiResult
	{
		public String businessOrderId;
	}
	
	public static class CheckOrderResult implements PayApiResult
	{
		public Item item;
		
		public boolean isPaid()
		{
			// Status 2 or 4 counts as paid; any other status, or no item, does not.
			if (item != null && (item.status == 2
					|| item.status == 4)) return true;
			
			return false;
		}

        public boolean isDone()
        {
            // A separate test from isPaid: it is true only for status 100, which isPaid does not
            // count as paid.
            return (item != null && item.status == 100);
        }
		
		@Override
		public String toString()
		{
			return "CheckOrderResult { " +
					"descn:" + (item == null ? null : item.descn) + ", " +
					"orderId:" + (item == null ? null : item.businessOrderId) + ", " +
					"status:" + (item == null ? null : item.status) + ", " +
					"duration:" + (item == null ? null : item.duration) + ", " +
					"expire:" + (item == null ? null : item.expire) + " }";
		}
		
		public static class Item
		{
			public String businessOrderId;
			public int currency;
			public String duration;
			public long expire;
			public String descn;
			public int status;
			
			public long objectId;
			public int objectType;
            public long chDealTime;
            public String channelName;
		}
	}
	
	/**
	 * consumeVip's reply uses the CheckOrderResult shape, so isPaid and isDone work on it too.
	 */
	public static class BuyVipResult extends CheckOrderResult {}
	
	/**
	 * ids is read from the reply; checked and objectType are overwritten by checkPaid with the
	 * values it sent.
	 */
	public static class CheckPaidResult implements PayApiResult
	{
		public List<Long> ids;		// 已支付的ids
		public List<Long> checked;	// 被检测的ids
		public int objectType;

		@Override
		public String toString()
		{
			return "CheckPaidResult { " +
					"checked size:" + (checked == null ? 0 : checked.size()) + ", " +
					"paid size:" + (ids == null ? 0 : ids.size()) + ", " +
					"objectType:" + objectType + " }";
		}
	}

	/**
	 * payMoney is a decimal amount that genTipOrderId sends in hundredths; labels, left null by
	 * the five-argument constructor, become the tagIds parameter only when non-empty.
	 */
	public static class DonateProduct extends Product
	{
		public double payMoney;
		public int entranceType;
		public long entranceId;
		public long userId;
        public List<String> labels;
		
		public DonateProduct() {}

        public DonateProduct(String name, double payMoney, int etype, long eid, long uid)
        {
            this.name = name;
            this.payMoney = payMoney;
            this.entranceType = etype;
            this.entranceId = eid;
            this.userId = uid;
        }
	}
	
	/**
	 * Posts a VIP purchase of objectId/objectType. On code 200 the listener receives the result
	 * with args (cookie copy, objectId, objectType, payType, ticketEntityId), then a card-used
	 * notice goes out when ticketEntityId > 0 and VipApi is told of the purchase; onError gets the
	 * same args. These notices are sent only when a listener was passed.
	 */
	static void consumeVip(final Map<String, String> cookie, final String baseCookie, final long objectId,
								  final int objectType, final int payType, final long ticketEntityId,
								  final PayApiListener<BuyVipResult> listener)
	{
        // Works on a copy, so the caller's cookie map never gains the selbezoToken entry.
        final Map<String, String> _cookies = new HashMap<String, String>(cookie);
        _cookies.put("selbezoToken", baseCookie);
        AsyncTask<Void, Void, ApiResponse<BuyVipResult>> task = new AsyncTask<Void, Void, ApiResponse<BuyVipResult>>() {
            @Override
            protected ApiResponse<BuyVipResult> doInBackground(Void... voids)
            {
                // Checked before the request, so a listener canceled while queued costs no network
                // call; the null return then reaches onPostExecute, which checks again and stops.
                if (listener != null && listener.isCanceled()) return null;

                ApiResponse<BuyVipResult> response = null;
                try {
                    Type responseType = new TypeToken<ApiResponse<BuyVipResult>>() {}.getType();
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("objectId", String.valueOf(objectId));
                    params.put("objectType", String.valueOf(objectType));
                    // Optional values use sentinels: payType -1 or ticketEntityId 0 leaves that
                    // parameter out.
                    if (payType >= 0) params.put("payType", String.valueOf(payType));
                    if (ticketEntityId > 0) params.put("ticketEntityId", String.valueOf(ticketEntityId));
                    response = HttpEngine.getInstance().postJsonToUrl("/pay/consume/consumeVip.html",
                            params, responseType, _cookies);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return response;
            }

            @Override
            protected void onPostExecute(ApiResponse<BuyVipResult> response)
            {
                // Second cancel check: a listener canceled during the request hears nothing, and
                // neither do observers or VipApi.
                if (listener != null && listener.isCanceled()) return;

                if (response != null && response.getCode() == 200) {
                    if (listener != null) {
                        listener.onSuccess(response.getResult(), _cookies, objectId, objectType, payType, ticketEntityId);
                        if (ticketEntityId > 0) PayApi.notifyCardUsed(ticketEntityId);
                        VipApi.notifyVipPaid(objectId, objectType);
                    }
                } else {
                    if (listener != null)
                        listener.onError(response == null ? 0 : response.getCode(),
                                response == null ? "出现错误！" : response.getMsg(),
                                _cookies, objectId, objectType, payType, ticketEntityId);
                }
            }
        };
        // From API 11 the task runs on the shared app executor; earlier releases use plain
        // execute(). Each request method here starts its task the same way.
        if (Build.VERSION.SDK_INT >= 11) task.executeOnExecutor(PayApi.executor);
        else task.execute();
	}
	
	/**
	 * Same request pattern as consumeVip, but for a resource. userId is used only by
	 * markPaidLocally, which changes local lists only when it equals currentUserId. Local paid
	 * state and the resource-paid notice are updated before the listener's onSuccess, so observers
	 * see the new state first.
	 */
	static void consumeResource(final Map<String, String> cookie, final String baseCookie, final long objectId,
									   final int objectType, final int payType, final long ticketEntityId,
									   final PayApiListener<BuyResourceResult> listener, final long userId)
	{
        final Map<String, String> _cookies = new HashMap<String, String>(cookie);
        _cookies.put("selbezoToken", baseCookie);
        AsyncTask<Void, Void, ApiResponse<BuyResourceResult>> task = new AsyncTask<Void, Void, ApiResponse<BuyResourceResult>>() {
            @Override
            protected ApiResponse<BuyResourceResult> doInBackground(Void... voids)
            {
                if (listener != null && listener.isCanceled()) return null;

                ApiResponse<BuyResourceResult> response = null;
                try {
                    Type responseType = new TypeToken<ApiResponse<BuyResourceResult>>() {}.getType();
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("objectId", String.valueOf(objectId));
                    params.put("objectType", String.valueOf(objectType));
                    if (payType >= 0) params.put("payType", String.valueOf(payType));
                    if (ticketEntityId > 0) params.put("ticketEntityId", String.valueOf(ticketEntityId));
                    response = HttpEngine.getInstance().postJsonToUrl("/pay/consume/consumeRes.html",
                            params, responseType, _cookies);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return response;
            }

            @Override
            protected void onPostExecute(ApiResponse<BuyResourceResult> response)
            {
                if (listener != null && listener.isCanceled()) return;

                if (response != null && response.getCode() == 200) {
                    if (listener != null) {
                        PayApi.markPaidLocally(userId, objectId, objectType);
                        PayApi.notifyResourcePaid(objectId, objectType, ticketEntityId);
                        listener.onSuccess(response.getResult(), _cookies, objectId, objectType, payType, ticketEntityId);
                    }
                } else {
                    // Code 300 gets the same local updates and notices as success, yet the
                    // listener still receives onError with 300; other codes, and 0 for no
                    // response, change nothing locally.
                    int code = response == null ? 0 : response.getCode();
                    if (listener != null) {
                        if (code == 300) {
                            PayApi.markPaidLocally(userId, objectId, objectType);
                            PayApi.notifyResourcePaid(objectId, objectType, ticketEntityId);
                        }
                        listener.onError(code, response == null ? "出现错误！" : response.getMsg(),
                                _cookies, objectId, objectType, payType, ticketEntityId);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= 11) task.executeOnExecutor(PayApi.executor);
        else task.execute();
	}
	
	/**
	 * Requests an order id to top up hebi through channelId. pkgId is sent only when positive, but
	 * objectId and objectType are sent when zero or more, so -1 leaves them out. The listener's
	 * args are (cookie copy, pkgId, hebi, channelId, objectId, objectType, ticketEntityId).
	 */
	static void genOrderId(final Map<String, String> cookie, final String baseCookie, final int pkgId, final int hebi,
								  final int channelId, final long objectId, final int objectType, final long ticketEntityId,
								  final PayApiListener<GetOrderIdResult> listener)
	{
        final Map<String, String> _cookies = new HashMap<String, String>(cookie);
        _cookies.put("selbezoToken", baseCookie);
        AsyncTask<Void, Void, ApiResponse<GetOrderIdResult>> task = new AsyncTask<Void, Void, ApiResponse<GetOrderIdResult>>() {
            @Override
            protected ApiResponse<GetOrderIdResult> doInBackground(Void... voids)
            {
                if (listener != null && listener.isCanceled()) return null;

                ApiResponse<GetOrderIdResult> response = null;
                try {
                    Type responseType = new TypeToken<ApiResponse<GetOrderIdResult>>() {}.getType();
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("hebi", String.valueOf(hebi));
                    params.put("channelId", String.valueOf(channelId));
                    if (pkgId > 0) params.put("pkgId", String.valueOf(pkgId));
                    if (objectId >= 0) params.put("objectId", String.valueOf(objectId));
                    if (objectType >= 0) params.put("objectType", String.valueOf(objectType));
                    if (ticketEntityId > 0) params.put("ticketEntityId", String.valueOf(ticketEntityId));
                    
                    Log.d("MyWallet", "PayApi getOrderId objectId:" + objectId + ", objectType:" + objectType);
                    response = HttpEngine.getInstance().postJsonToUrl("/pay/order/genOrderId.html",
                            params, responseType, _cookies);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return response;
            }

            @Override
            protected void onPostExecute(ApiResponse<GetOrderIdResult> response)
            {
                if (listener != null && listener.isCanceled()) return;

                if (response != null && response.getCode() == 200) {
                    if (listener != null) listener.onSuccess(response.getResult(), _cookies, pkgId, hebi, channelId, objectId, objectType, ticketEntityId);
                } else {
                    if (listener != null)
                        listener.onError(response == null ? 0 : response.getCode(),
                                response == null ? "出现错误！" : response.getMsg(),
                                _cookies, pkgId, hebi, channelId, objectId, objectType, ticketEntityId);
                }
            }
        };
        if (Build.VERSION.SDK_INT >= 11) task.executeOnExecutor(PayApi.executor);
        else task.execute();
	}

	/**
	 * Requests a tip order id for product through channelId, as a GET where genOrderId posts.
	 * onSuccess gets only the cookie copy as args, and onError gets none.
	 */
	static void genTipOrderId(final Map<String, String> cookie, final String baseCookie, final DonateProduct product,
	                          final int channelId, final PayApiListener<GetOrderIdResult> listener)
	{
        final Map<String, String> _cookies = new HashMap<String, String>(cookie);
        _cookies.put("selbezoToken", baseCookie);
        AsyncTask<Void, Void, ApiResponse<GetOrderIdResult>> task = new AsyncTask<Void, Void, ApiResponse<GetOrderIdResult>>() {
            @Override
            protected ApiResponse<GetOrderIdResult> doInBackground(Void... voids)
            {
                if (listener != null && listener.isCanceled()) return null;

                ApiResponse<GetOrderIdResult> response = null;
                try {
                    Type responseType = new TypeToken<ApiResponse<GetOrderIdResult>>() {}.getType();
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("channelId", String.valueOf(channelId));
                    // Sent as an integer count of hundredths: 1.5 becomes 150. rint rounds the
                    // product first, so 0.29, which multiplies to 28.999999999999996, becomes 29
                    // rather than the 28 a plain cast would give.
                    params.put("payMoney", String.valueOf((int)Math.rint(product.payMoney*100)));
                    params.put("entranceType", String.valueOf(product.entranceType));
                    params.put("entranceId", String.valueOf(product.entranceId));
                    params.put("userId", String.valueOf(product.userId));
					if (product.labels != null && product.labels.size() > 0) {
						StringBuilder sbuilder = new StringBuilder();
						// Each label is followed by a comma, so ["a", "b"] is sent as "a,b,".
						for (String label : product.labels) {
							sbuilder.append(label).append(",");
						}
                        params.put("tagIds", sbuilder.toString());
					}
                    response = HttpEngine.getInstance().getJsonFromUrl("/tip/order/genOrderId.html", params, responseType, _cookies);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return response;
            }

            @Override
            protected void onPostExecute(ApiResponse<GetOrderIdResult> response)
            {
                if (listener != null && listener.isCanceled()) return;

                if (response != null && response.getCode() == 200) {
                    if (listener != null) listener.onSuccess(response.getResult(), _cookies);
                } else {
                    if (listener != null)
                        listener.onError(response == null ? 0 : response.getCode(),
                                response == null ? "出现错误！" : response.getMsg());
                }
            }
        };
        if (Build.VERSION.SDK_INT >= 11) task.executeOnExecutor(PayApi.executor);
        else task.execute();
	}
	
	/**
	 * Unlike the consume calls, the cookie map is sent as given, with no selbezoToken added. A null
	 * ids throws inside the try and is reported as onError code 0.
	 */
	public static void checkPaid(final Map<String, String> cookie, final List<Long> ids,
								 final int objectType, final PayApiListener<CheckPaidResult> listener)
	{
        AsyncTask<Void, Void, ApiResponse<CheckPaidResult>> task = new AsyncTask<Void, Void, ApiResponse<CheckPaidResult>>() {
            @Override
            protected ApiResponse<CheckPaidResult> doInBackground(Void... voids)
            {
                if (listener != null && listener.isCanceled()) return null;

                ApiResponse<CheckPaidResult> response = null;
                try {
                    Type responseType = new TypeToken<ApiResponse<CheckPaidResult>>() {}.getType();
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("objectType", String.valueOf(objectType));
                    StringBuilder sbuilder = new StringBuilder();
                    // Ids are joined with a trailing comma: [5, 9] is sent as "5,9,", and an empty
                    // list sends an empty string.
                    for (Long objectId : ids) {
						sbuilder.append(objectId).append(",");
					}
                    params.put("objectIds", sbuilder.toString());
                    
                    Log.d("MyWallet", "PayApi checkPaid objectIds:" + params.get("objectIds"));
                    response = HttpEngine.getInstance().postJsonToUrl("/pay/user/checkIds.html",
                            params, responseType, cookie);
                    
                    // Stamps the request's ids and objectType onto the result, replacing whatever
                    // the reply held; checkPaidListener reads result.checked to fill the unpaid
                    // list.
                    if (response != null && response.getResult() != null)
                    {
                    	response.getResult().checked = ids;
                    	response.getResult().objectType = objectType;
                    }
                    
                    Log.d("MyWallet", "PayApi checkPaid onSuccess result:" + (response == null ? null : response.getResult()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return response;
            }

            @Override
            protected void onPostExecute(ApiResponse<CheckPaidResult> response)
            {
                if (listener != null && listener.isCanceled()) return;

                if (response != null && response.getCode() == 200) {
                    // args are (cookie, ids, objectType); checkPaidListener reads ids at index 1
                    // and objectType at index 2, so this order must be kept.
                    if (listener != null) listener.onSuccess(response.getResult(), cookie, ids, objectType);
                } else {
                    if (listener != null)
                        listener.onError(response == null ? 0 : response.getCode(),
                                response == null ? "出现错误！" : response.getMsg(), cookie, ids, objectType);
                }
            }
        };
        if (Build.VERSION.SDK_INT >= 11) task.executeOnExecutor(PayApi.executor);
        else task.execute();
	}
	
	/***********************************************************************************************************
							 网络请求处理
	***********************************************************************************************************/
	
	private static final PayApiListener<GetBalanceResult> balanceListener = new PayApiListener<GetBalanceResult>()
	{
		@Override
		public void onSuccess(GetBalanceResult result, Object... args)
		{
			// Forwards balance replies to observers as ePayApiGetBalance; isCanceled is always
			// false, so every reply is delivered.
			notifyObservers(PayApiWhich.ePayApiGetBalance, result);
		}

		@Override
		public void onError(int code, String msg, Object... args)
		{
			notifyObserversError(PayApiWhich.ePayApiGetBalance, code, msg);
		}
		
		@Override
		public boolean isCanceled()
		{
			return false;
		}
	};
	
	/**
	 * Shared callback for PendingRunnable's checks. On success the sent ids leave the checking
	 * list, all go to unpaid, and those in result.ids then move from unpaid to paid; this list
	 * work happens only when all three lists exist. On error they return from checking to pending.
	 * Both paths then notify observers.
	 */
	private static final PayApiListener<CheckPaidResult> checkPaidListener = new PayApiListener<CheckPaidResult>()
	{
		@Override
		public void onSuccess(CheckPaidResult result, Object... args)
		{
			// args[1] is the id list checkPaid sent, and args[2] is its objectType, boxed as
			// Integer.
			List<Long> checked = (List<Long>) (args[1]);
			int objectType = (Integer) (args[2]);
        	
        	// codePending names the "-checking" key here, so pending below is the checking list.
        	String codePending = String.format("%d-checking", objectType);
        	String codePaid = String.format("%d-paid", objectType);
        	String codeUnpaid = String.format("%d-unpaid", objectType);
        	
        	List<Long> pending = pendingOrdersByType.get(codePending);
        	List<Long> paid = pendingOrdersByType.get(codePaid);
        	List<Long> unpaid = pendingOrdersByType.get(codeUnpaid);
        	if (paid != null && pending != null && unpaid != null) {
				// removeAll drops every occurrence of each checked id from the checking list.
				pending.removeAll(checked);
				if (result != null) { 
					// Example: checked [5, 9] and ids [9] leave 5 in unpaid and 9 in paid. A null
					// result clears checking but records nothing, and a null ids leaves every
					// checked id in unpaid.
					unpaid.addAll(result.checked);
					if (result.ids != null) {
						// paid gains result.ids as given, whether or not they were among the
						// checked ids.
						paid.addAll(result.ids);
						unpaid.removeAll(result.ids);
					}
				}
			}
			
			notifyObservers(PayApiWhich.ePayApiCheckPaid, result);
		}

		@Override
		public void onError(int code, String msg, Object... args)
		{
			List<Long> checked = (List<Long>) (args[1]);
			int objectType = (Integer) (args[2]);
        	
        	String codePending = String.format("%d-pending", objectType);
        	String codeChecking = String.format("%d-checking", objectType);
        	
        	List<Long> pending = pendingOrdersByType.get(codePending);
        	List<Long> checking = pendingOrdersByType.get(codeChecking);
			// Putting the ids back in pending lets the next PendingRunnable run send them again.
			if (checking != null) {
				checking.removeAll(checked);
				pending.addAll(checked);
			}
			
			notifyObserversError(PayApiWhich.ePayApiCheckPaid, code, msg);
		}
		
		@Override
		public boolean isCanceled()
		{
			return false;
		}
	};

	/***********************************************************************************************************
							配合网络模块缓存的一些状态/数据
	***********************************************************************************************************/
	
	private static ExecutorService executor = AppExecutors.getInstance().getExecutor();
	private static Handler s_mainHandler = new Handler();
	
	/**
	 * Compared with the userId passed to markPaidLocallyWithFlag; a mismatch leaves the lists
	 * untouched.
	 */
	private static long currentUserId;

	/**
	 * Holds four lists per objectType, keyed "<type>-pending", "-checking", "-paid" and "-unpaid";
	 * an id moves from pending to checking, then to unpaid or paid. This class only changes list
	 * contents and never adds or removes keys.
	 */
	private static final Map<String, List<Long>> pendingOrdersByType = new HashMap<String, List<Long>>();

	/**
	 * Always records the id as paid; use the flag form with false to only drop it from unpaid.
	 */
	public static boolean markPaidLocally(long userId, long objectId, int objectType)
	{
		return markPaidLocallyWithFlag(userId, objectId, objectType, true);
	}

	// 仅对当前用户生效：从未支付列表移出，anyway为真时再记入已支付列表
	public static boolean markPaidLocallyWithFlag(long userId, long objectId, int objectType, boolean anyway)
	{
		if (currentUserId != userId) return false;
		String codePaid = String.format("%d-paid", objectType);
		String codeUnpaid = String.format("%d-unpaid", objectType);
		final List<Long> paid = pendingOrdersByType.get(codePaid);
		// A missing list returns false with nothing changed; true means both lists exist, whether
		// or not an entry moved.
		if (paid == null) return false;
		final List<Long> unpaid = pendingOrdersByType.get(codeUnpaid);
		if (unpaid == null) return false;
		// remove(objectId) boxes the long and removes by value, not by index; only the first
		// matching entry goes, and paid gets the id at most once from this method.
		if (unpaid.contains(objectId)) unpaid.remove(objectId);
		if (anyway && !paid.contains(objectId)) paid.add(objectId);
		return true;
	}
	
	/***********************************************************************************************************
							支付模块对外数据格式
	***********************************************************************************************************/
	
	public interface PayApiResult {}
	
	/**
	 * isCanceled is asked before each request and again before delivery; a true answer drops the
	 * result with no callback. args carry the request values in an order each method fixes, and
	 * code 0 in onError means no response.
	 */
	public interface PayApiListener<T extends PayApiResult>
	{
		void onSuccess(T result, Object... args);
		void onError(int code, String msg, Object... args);
		boolean isCanceled();
	}
	
	/***********************************************************************************************************
							支付模块对外配合数据监听
	***********************************************************************************************************/
	
	public interface PayApiObserver
	{
        void onPayApiSuccess(PayApiWhich which, PayApiResult result);
        void onPayApiError(PayApiWhich which, int errorCode, String msg);
	}
	
	/**
	 * Both notify methods read this under the class lock.
	 */
	private static List<PayApiObserver> observers = new ArrayList<PayApiObserver>();
	
	/**
	 * Runs while holding the class lock, and observers are called in registration order. The loop
	 * runs over a snapshot, so an observer may add or remove observers inside its callback.
	 */
	private static synchronized void notifyObservers(PayApiWhich which, PayApiResult result)
	{
		for (PayApiObserver observer : new ArrayList<PayApiObserver>(observers)) {
			observer.onPayApiSuccess(which, result);
		}
	}
	
	private static synchronized void notifyObserversError(PayApiWhich which, int errorCode, String msg)
	{
		// Same copy-then-call loop as notifyObservers, for failures.
		for (PayApiObserver observer : new ArrayList<PayApiObserver>(observers)) {
			observer.onPayApiError(which, errorCode, msg);
		}
	}

	/***********************************************************************************************************
							支付模块配合数据通知
	***********************************************************************************************************/
	
	public static void notifyResourcePaid(long objectId, int objectType, long ticketEntityId)
	{
		ResourcePaidResult result = new ResourcePaidResult();
		result.objectId = objectId;
		result.objectType = objectType;
		result.ticketEntityId = ticketEntityId;
		
		// Observers hear of the resource first; consumeResource sends this after marking the id
		// paid locally.
		notifyObservers(PayApiWhich.ePayApiResourcePaid, result);

        // Sent after the resource-paid notice, and only for a positive card id.
        if (ticketEntityId > 0) notifyCardUsed(ticketEntityId);
	}
	
	public static void notifyCardUsed(long ticketEntityId)
	{
		CardUsedResult result = new CardUsedResult();
		result.ticketEntityId = ticketEntityId;
		
		notifyObservers(PayApiWhich.ePayApiCardUsed, result);
	}
	
	public static void notifyCardSent(long ticketEntityId)
	{
		CardSentResult result = new CardSentResult();
		result.ticketEntityId = ticketEntityId;
		
		notifyObservers(PayApiWhich.ePayApiCardSent, result);
	}

	/**
	 * Gives card ticketEntityId to receiverId with the caller's cookies unchanged. On code 200
	 * observers get ePayApiCardSent before the listener's onSuccess, which receives a null result
	 * and no args; onError gets no args.
	 */
	public static void giveTicket(final Map<String, String> cookie, final long ticketEntityId,
								  final long receiverId, final PayApiListener listener)
	{
		AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {
			@Override
			protected ApiResponse doInBackground(Void... voids)
			{
				if (listener != null && listener.isCanceled()) return null;

				ApiResponse response = null;
				try {
					// Raw ApiResponse type, so the reply has no typed result; only its code and
					// message are used.
					Type responseType = new TypeToken<ApiResponse>() {}.getType();
					Map<String, String> params = new HashMap<String, String>();
					params.put("ticketEntityId", String.valueOf(ticketEntityId));
					params.put("userId", String.valueOf(receiverId));
					response = HttpEngine.getInstance().postJsonToUrl("/pay/ticket/propGiven.html",
							params, responseType, cookie);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return response;
			}

			@Override
			protected void onPostExecute(ApiResponse response)
			{
				if (listener != null && listener.isCanceled()) return;

				if (response != null && response.getCode() == 200) {
					PayApi.notifyCardSent(ticketEntityId);
					if (listener != null) listener.onSuccess(null);
				} else {
					if (listener != null)
						listener.onError(response == null ? 0 : response.getCode(),
								response == null ? "出现错误！" : response.getMsg());
				}
			}
		};
		if (Build.VERSION.SDK_INT >= 11) task.executeOnExecutor(PayApi.executor);
		else task.execute();
	}
}
