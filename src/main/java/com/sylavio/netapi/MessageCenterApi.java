package com.sylavio.netapi;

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
import com.sylavio.netapi.response.ApiResponse;

import java.util.Map;

import org.json.JSONObject;

/**
 * The post calls take the cookies as Map<String, ?>, then token and user id. The fetch calls take
 * Map<String, String>. A String-valued map fits both; other value types fit only the first group.
 */
public interface MessageCenterApi {

    /**
     * bizType is an int here, while the times and user ids in this interface are long.
     */
    ApiResponse<MessageListTieResult> fetchTieMessages(Map<String, String> cookies,int bizType,long fromTime,long toTime);

    ApiResponse<MessageListPrivateResult> fetchPrivateMessageList(Map<String, String> cookies,long sendUserId);

    ApiResponse<MessageCenterCounts> fetchMessageCounts(Map<String, String> cookies,long fromTime,int type);

    ApiResponse<MessageCenterNotifyResult> fetchNotifyMessages(Map<String, String> cookies,long fromTime,long toTime);

    ApiResponse<MessageCenterSystemReplyResult> fetchSystemReplies(Map<String, String> cookies,long fromTime,long toTime,int type);

    ApiResponse<MessageListPrivateResult> fetchPrivateConversation(Map<String, String> cookies,long fromTime,long toTime,long sendUserId);

    /**
     * The payload is an org.json JSONObject, so reading its fields is left to the caller and is
     * checked only at run time.
     */
    ApiResponse<JSONObject> markMessagesRead(Map<String, ?> cookies, String token, long userId, int bizType, String msgIds);

    ApiResponse<JSONObject> deleteSystemMessages(Map<String, ?> cookies, String token, long userId, String msgIds);

    /**
     * userId and receiveUserId are both long, so swapping them compiles silently.
     */
    ApiResponse<MessagePrivateSendResponeEntity> sendPrivateMessage(Map<String, ?> cookies, String token, long userId, String content, long receiveUserId);

    ApiResponse<GlobalMessageInfo> fetchGlobalMessage(Map<String, String> cookies,long queryTime);

    ApiResponse<MessageCenterPrivateResult> fetchPrivateMessageDetail(Map<String, String> cookies,long fromTime,long toTime);

    ApiResponse<MessageListReplyResult> fetchReplyMessages(Map<String, String> cookies,long fromTime,long toTime,int bizType);

    ApiResponse<JSONObject> deleteBizMessages(Map<String, ?> cookies, String token, long userId, String msgIds);

    ApiResponse<MessageListNotifyResult> fetchNotifyList(Map<String, String> cookies,long fromTime,long toTime);

    ApiResponse<MessageListSystemResult> fetchSystemMessages(Map<String, String> cookies,long fromTime,long toTime);
}
