/*
 * Builds message-center endpoint paths from time windows, type codes and user ids, sends them
 * through the HttpEngine held in apiClient, and returns the reply parsed into an ApiResponse of
 * the requested entity. Reads pass a relative path, a null second argument and the cookies to
 * getJsonFromUrl. Writes first resolve their path with HttpEngine.buildUrl, then hand postJson the
 * cookies, token, user id and an array of alternating field names and values. Every method catches
 * any exception, logs it and returns an ApiResponse with code 502 and a fixed message, so callers
 * check the response code instead of catching.
 */
package com.sylavio.netapi.impl;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.sylavio.model.entity.GlobalMessageInfo;
import com.sylavio.model.entity.MessageCenterCounts;
import com.sylavio.model.entity.MessageCenterNotifyResult;
import com.sylavio.model.entity.MessageCenterPrivateResult;
import com.sylavio.model.entity.MessageCenterSystemReplyResult;
import com.sylavio.model.entity.MessageListNotifyResult;
import com.sylavio.model.entity.MessageListPrivateResult;
import com.sylavio.model.entity.MessageListReplyResult;
import com.sylavio.model.entity.MessageListSystemResult;
import com.sylavio.model.entity.MessageListTieResult;
import com.sylavio.model.entity.MessagePrivateSendResponeEntity;
import com.sylavio.netapi.MessageCenterApi;
import com.sylavio.netapi.http.HttpEngine;
import com.sylavio.netapi.response.ApiResponse;

import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONObject;

/**
 * 消息中心
 *
 */
public class MessageCenterApiImpl implements MessageCenterApi {

	/**
	 * Set once in the constructor and used by every request method in the class.
	 */
	private HttpEngine apiClient;
	
	public MessageCenterApiImpl() {    
		// Each instance takes its engine from HttpEngine.getInstance() rather than building its
		// own.
		apiClient = HttpEngine.getInstance();
	}
	@Override
	public ApiResponse<MessageCenterNotifyResult> fetchNotifyMessages(
			Map<String, String> cookies, long fromTime, long toTime) {
        // The anonymous TypeToken subclass keeps the full generic type at runtime, so the parser
        // gets ApiResponse<MessageCenterNotifyResult> rather than a raw ApiResponse. The unchecked
        // cast below depends on this token matching the declared return type.
        Type type = new TypeToken<ApiResponse<MessageCenterNotifyResult>>(){}.getType();
        
        ApiResponse<MessageCenterNotifyResult> entity;
		try {
			// The type is fixed at 1 in the path; fromTime 1700000000000 and toTime 1700000060000 give
			// "/msg/1/notifyCenter/indexByType-1-1700000000000-1700000060000.html".
			String url = "/msg/1/notifyCenter/indexByType-1-" + fromTime + "-" + toTime + ".html";
			// The cast is unchecked, so a token that named a different entity would only fail
			// later, when a caller reads the payload.
			entity = (ApiResponse<MessageCenterNotifyResult>)apiClient.getJsonFromUrl(url,  null,  type,  cookies);
		} catch (Exception e) {
			Log.e("MessgaeCenterApiImpl", "getMessageNotify error: " + e);
			// Any exception thrown in the try block ends here, parse errors as well as connection
			// errors, and all of them become the same code 502 with the same fixed message.
			entity = new ApiResponse<MessageCenterNotifyResult>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
		} 
		return entity;
	}
	
	@Override
	public ApiResponse<MessageCenterPrivateResult> fetchPrivateMessageDetail(
			Map<String, String> cookies, long fromTime, long toTime) {
        Type type = new TypeToken<ApiResponse<MessageCenterPrivateResult>>(){}.getType();
        
        ApiResponse<MessageCenterPrivateResult> entity;
		try {
			// The type code in the path is fixed at 4, so fromTime 100 and toTime 200 give
			// "/msg/1/notifyCenter/indexByType-4-100-200.html".
			String url = "/msg/1/notifyCenter/indexByType-4-" + fromTime + "-" + toTime + ".html";
			entity = (ApiResponse<MessageCenterPrivateResult>)apiClient.getJsonFromUrl(url,  null,  type,  cookies);
		} catch (Exception e) {
			Log.e("MessgaeCenterApiImpl", "getMessagePrivate error: " + e);
			entity = new ApiResponse<MessageCenterPrivateResult>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
		} 
		return entity;
	}
	
	/**
	 * The int parameter already uses the name type, so the Gson type is called type2. The int goes
	 * into the path unchanged: type 2, fromTime 100 and toTime 200 give "indexByType-2-100-200.html".
	 */
	@Override
	public ApiResponse<MessageCenterSystemReplyResult> fetchSystemReplies(
			Map<String, String> cookies, long fromTime, long toTime, int type) {
        Type type2 = new TypeToken<ApiResponse<MessageCenterSystemReplyResult>>(){}.getType();
        
        ApiResponse<MessageCenterSystemReplyResult> entity;
		try {
			String url = "/msg/1/notifyCenter/indexByType-" + type +  "-" + fromTime + "-" + toTime +  ".html";
			entity = (ApiResponse<MessageCenterSystemReplyResult>)apiClient.getJsonFromUrl(url,  null,  type2,  cookies);
		} catch (Exception e) {
			Log.e("MessgaeCenterApiImpl", "getMessageSystemReply error: " + e);
			entity = new ApiResponse<MessageCenterSystemReplyResult>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
		} 
		return entity;
	}
	
	@Override
	public ApiResponse<MessageListNotifyResult> fetchNotifyList(
			Map<String, String> cookies, long fromTime, long toTime) {
        Type type2 = new TypeToken<ApiResponse<MessageListNotifyResult>>(){}.getType();
        
        ApiResponse<MessageListNotifyResult> entity;
		try {
			// Unlike the notifyCenter calls, this path has no type code: fromTime 100 and toTime
			// 200 give "/msg/1/notify/list-100-200.html".
			String url = "/msg/1/notify/list-" +  fromTime + "-" + toTime + ".html";
			entity = (ApiResponse<MessageListNotifyResult>)apiClient.getJsonFromUrl(url,  null,  type2,  cookies);
		} catch (Exception e) {
			Log.e("MessgaeCenterApiImpl", "getMessageNotifyList error: " + e);
			entity = new ApiResponse<MessageListNotifyResult>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
		} 
		return entity;
	}
	
	@Override
	public ApiResponse<MessageListPrivateResult> fetchPrivateMessageList(
			Map<String, String> cookies, long sendUserId) {
        Type type2 = new TypeToken<ApiResponse<MessageListPrivateResult>>(){}.getType();
        
        ApiResponse<MessageListPrivateResult> entity;
		try {
			// Only the sender id is sent, in the query string, with no time window: sendUserId 7
			// gives "/msg/1/private/list.html?sendUserId=7".
			String url = "/msg/1/private/list.html?sendUserId=" + sendUserId;
			entity = (ApiResponse<MessageListPrivateResult>)apiClient.getJsonFromUrl(url,  null,  type2,  cookies);
		} catch (Exception e) {
			Log.e("MessgaeCenterApiImpl", "getMessagePrivateList error: " + e);
			entity = new ApiResponse<MessageListPrivateResult>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
		} 
		return entity;
	}
	
	@Override
	public ApiResponse<MessageListPrivateResult> fetchPrivateConversation(
			Map<String, String> cookies, long fromTime, long toTime, long sendUserId) {
		
        // Same result type as fetchPrivateMessageList, so both the plain list and the windowed
        // history parse into MessageListPrivateResult.
        Type type2 = new TypeToken<ApiResponse<MessageListPrivateResult>>(){}.getType();
        
        ApiResponse<MessageListPrivateResult> entity;
		try {
			// The time window goes in the path and the user id goes in the query, for example
			// ".../historyList-100-200.html?sendUserId=7".
			String url = "/msg/1/private/historyList-" + fromTime + "-" + toTime + ".html?sendUserId=" + sendUserId;
			entity = (ApiResponse<MessageListPrivateResult>)apiClient.getJsonFromUrl(url,  null,  type2,  cookies);
		} catch (Exception e) {
			Log.e("MessgaeCenterApiImpl", "getMessagePrivateList error: " + e);
			entity = new ApiResponse<MessageListPrivateResult>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
		} 
		return entity;
	}
	
	@Override
	public ApiResponse<MessagePrivateSendResponeEntity> sendPrivateMessage(Map<String, ?> cookies,
			String token, long userId, String content, long receiveUserId) {
        Type type2 = new TypeToken<ApiResponse<MessagePrivateSendResponeEntity>>(){}.getType();
        ApiResponse<MessagePrivateSendResponeEntity> entity;
        
		try {
			// POST paths go through HttpEngine.buildUrl before the call, whereas the GET methods
			// pass their relative path straight to getJsonFromUrl.
			String url = HttpEngine.buildUrl("/msg/1/private/sendPrivateMsg.do");
			
			// Entries must stay in name/value pairs. receiveUserId is turned into a String, and
			// content is passed as given.
			Object[] array = { "receiveUserId", String.valueOf(receiveUserId),
					 "content", content };
			// The token and userId travel as separate postJson arguments, apart from the form
			// fields in the array.
			entity =  (ApiResponse<MessagePrivateSendResponeEntity>)apiClient.postJson(cookies, token, userId, url, type2, array);
		} catch (Exception e) {
			Log.e("MessgaeCenterApiImpl", "sendMessagePrivateList error: " + e);
			entity = new ApiResponse<MessagePrivateSendResponeEntity>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
		} 
		return entity;
	}
	
	@Override
	public ApiResponse<MessageListSystemResult> fetchSystemMessages(
			Map<String, String> cookies, long fromTime, long toTime) {
        Type type2 = new TypeToken<ApiResponse<MessageListSystemResult>>(){}.getType();
        
        ApiResponse<MessageListSystemResult> entity;
		try {
			// fromTime 100 and toTime 200 give "/msg/1/system/list-100-200.html".
			String url = "/msg/1/system/list-" +  fromTime + "-" + toTime + ".html";
			entity = (ApiResponse<MessageListSystemResult>)apiClient.getJsonFromUrl(url,  null,  type2,  cookies);
		} catch (Exception e) {
			Log.e("MessgaeCenterApiImpl", "getMessageSystemList error: " + e);
			entity = new ApiResponse<MessageListSystemResult>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
		} 
		return entity;
	}
	
	@Override
	public ApiResponse<MessageListTieResult> fetchTieMessages(
			Map<String, String> cookies, int bizType, long fromTime, long toTime) {
        Type type2 = new TypeToken<ApiResponse<MessageListTieResult>>(){}.getType();
        
        ApiResponse<MessageListTieResult> entity;
		try {
			// bizType comes first in the path: bizType 3, fromTime 100 and toTime 200 give
			// "/msg/1/biz/list-3-100-200.html".
			String url = "/msg/1/biz/list-" + bizType + "-" + fromTime + "-" + toTime + ".html";
			entity = (ApiResponse<MessageListTieResult>)apiClient.getJsonFromUrl(url,  null,  type2,  cookies);
		} catch (Exception e) {
			Log.e("MessgaeCenterApiImpl", "getMessageReplyList error: " + e);
			entity = new ApiResponse<MessageListTieResult>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
		} 
		return entity;
	}
	
	@Override
	public ApiResponse<MessageListReplyResult> fetchReplyMessages(
			Map<String, String> cookies, long fromTime, long toTime, int bizType) {
        Type type2 = new TypeToken<ApiResponse<MessageListReplyResult>>(){}.getType();
        
        ApiResponse<MessageListReplyResult> entity;
		try {
			// Builds the same path as fetchTieMessages, although here bizType is the last
			// parameter. The same reply is parsed into MessageListReplyResult instead of
			// MessageListTieResult.
			String url = "/msg/1/biz/list-" + bizType + "-" + fromTime + "-" + toTime + ".html";
			entity = (ApiResponse<MessageListReplyResult>)apiClient.getJsonFromUrl(url,  null,  type2,  cookies);
		} catch (Exception e) {
			Log.e("MessgaeCenterApiImpl", "getMessageReplyList error: " + e);
			entity = new ApiResponse<MessageListReplyResult>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
		} 
		return entity;
	}
	
	@Override
	public ApiResponse<JSONObject> deleteSystemMessages(
			Map<String, ?> cookies, String token, long userId, String msgIds) {
		
        Type type = new TypeToken<ApiResponse<JSONObject>>(){}.getType();
        ApiResponse<JSONObject> response;
		try {
			String url = HttpEngine.buildUrl("/msg/1/system/batchDelete.do");
			// msgIds goes out as one string exactly as the caller formed it. Nothing here splits
			// or joins the ids.
			Object[] array = { "msgIds", msgIds };
			response = (ApiResponse<JSONObject>) apiClient.postJson(cookies, token, userId, url, type, array);
		} catch (Exception e) {
			Log.e("MessgaeCenterApiImpl", "deleteSystemMessage error: " + e);
			response = new ApiResponse<JSONObject>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
		} 
		return response;
	}
	
	@Override
	public ApiResponse<JSONObject> deleteBizMessages(
			Map<String, ?> cookies, String token, long userId, String msgIds) {
        Type type = new TypeToken<ApiResponse<JSONObject>>(){}.getType();
        ApiResponse<JSONObject> response;
		try {
			// Same request shape as deleteSystemMessages; only the path differs, using biz instead
			// of system.
			String url = HttpEngine.buildUrl("/msg/1/biz/batchDelete.do");
			Object[] array = { "msgIds", msgIds };
			response = (ApiResponse<JSONObject>) apiClient.postJson(cookies, token, userId, url, type, array);
		} catch (Exception e) {
			Log.e("MessgaeCenterApiImpl", "deleteNormalMessage error: " + e);
			response = new ApiResponse<JSONObject>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
		} 
		return response;
	}
	
	@Override
	public ApiResponse<JSONObject> markMessagesRead(
			Map<String, ?> cookies, String token, long userId, int bizType, String msgIds) {
        Type type = new TypeToken<ApiResponse<JSONObject>>(){}.getType();
        ApiResponse<JSONObject> response;
		try {
			// bizType becomes a path segment, so bizType 2 gives "/msg/1/2/msgMarkRead.do" before
			// buildUrl resolves it.
			String url = HttpEngine.buildUrl("/msg/1/" + bizType + "/msgMarkRead.do");
			Object[] array = { "msgIds", msgIds };
			response = (ApiResponse<JSONObject>) apiClient.postJson(cookies, token, userId, url, type, array);
		} catch (Exception e) {
			Log.e("MessgaeCenterApiImpl", "setMessageRead error: " + e);
			response = new ApiResponse<JSONObject>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
		} 
		return response;
	}

	@Override
	public ApiResponse<GlobalMessageInfo> fetchGlobalMessage(
			Map<String, String> cookies, long queryTime) {
        Type type = new TypeToken<ApiResponse<GlobalMessageInfo>>(){}.getType();
        ApiResponse<GlobalMessageInfo> response;
		try {
			// Has no .html suffix and sends the time in the query string: queryTime 100 gives
			// "/msg/1/msgGlobalInfo?queryTime=100".
			String url = "/msg/1/msgGlobalInfo?queryTime=" + queryTime;
			response = (ApiResponse<GlobalMessageInfo>) apiClient.getJsonFromUrl(url, null, type, cookies);
		} catch (Exception e) {
			Log.e("MessgaeCenterApiImpl", "getMessageGlobalInfo error: " + e);
			response = new ApiResponse<GlobalMessageInfo>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
		} 
		return response;
	}
	@Override
	public ApiResponse<MessageCenterCounts> fetchMessageCounts(
			Map<String, String> cookies, long fromTime, int type) {
        Type type2 = new TypeToken<ApiResponse<MessageCenterCounts>>(){}.getType();
        
        ApiResponse<MessageCenterCounts> entity;
		try {
			// The last slot is fixed at 0, so type 1 and fromTime 100 give "indexByType-1-100-0.html".
			// It hits the same endpoint as the list fetches but parses the reply into
			// MessageCenterCounts.
			String url = "/msg/1/notifyCenter/indexByType-" + type + "-" + fromTime +   "-0.html";
			entity = (ApiResponse<MessageCenterCounts>)apiClient.getJsonFromUrl(url,  null,  type2,  cookies);
		} catch (Exception e) {
			Log.e("MessgaeCenterApiImpl", "getMessageCenterCounts error: " + e);
			entity = new ApiResponse<MessageCenterCounts>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
		} 
		return entity;
	}
}
