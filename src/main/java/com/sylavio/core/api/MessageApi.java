package com.sylavio.core.api;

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

import java.util.Map;

import org.json.JSONObject;

/**
 * Every post method takes the cookie map first, then token and userId. markMessagesRead,
 * deleteBizMessages and deleteSystemMessages report raw JSONObject, while sendPrivateMessage
 * reports a typed entity. List calls take a fromTime and toTime window. getSystemReplies and
 * getReplyMessages add an int type or bizType after it, getPrivateMessages a long sendUserId, and
 * getTieMessages takes its int bizType before it.
 */
public interface MessageApi {


    /**
     * 标记消息已读
     *
     * @param token      String
     * @param userId     long
     * @param bizType    int
     * @param msgIds     String
     * @param callback   ApiCallback2<JSONObject>
     */
    void markMessagesRead(Map<String, ?> cookies, String token, long userId, int bizType, String msgIds, ApiCallback2<JSONObject> callback);

    /**
     * 删除消息
     *
     * @param token      String
     * @param userId     long
     * @param msgIds     String
     * @param callback   ApiCallback2<JSONObject>
     */
    void deleteBizMessages(Map<String, ?> cookies, String token, long userId, String msgIds, ApiCallback2<JSONObject> callback);

    /**
     * 发送私信
     *
     * @param token         String
     * @param userId        long
     * @param content       String
     * @param receiveUserId long
     * @param callback   ApiCallback2<MessagePrivateSendResponeEntity>
     */
    void sendPrivateMessage(Map<String, ?> cookies, String token, long userId, String content, long receiveUserId, ApiCallback2<MessagePrivateSendResponeEntity> callback);

    /**
     * cookies is Map<String, ?>, so values of any type compile.
     */
    void deleteSystemMessages(Map<String, ?> cookies, String token, long userId, String msgIds, ApiCallback2<JSONObject> callback);

    /**
     * 获取系统消息
     *
     * @param fromTime   long
     * @param toTime     long
     * @param callback   ApiCallback2<MessageListSystemResult>
     */
    void getSystemMessages(long fromTime, long toTime, ApiCallback2<MessageListSystemResult> callback);

    /**
     * 获取系统回复
     *
     * @param fromTime   long
     * @param toTime     long
     * @param type       int
     * @param callback   ApiCallback2<MessageCenterSystemReplyResult>
     */
    void getSystemReplies(long fromTime, long toTime, int type, ApiCallback2<MessageCenterSystemReplyResult> callback);

    /**
     * 帖子，评论消息
     *
     * @param fromTime   long
     * @param toTime     long
     * @param bizType    int
     * @param callback   ApiCallback2<MessageListReplyResult>
     */
    void getReplyMessages(long fromTime, long toTime, int bizType, ApiCallback2<MessageListReplyResult> callback);

    /**
     * 点赞，评赞消息（包括评论的点赞，文章评论的点赞等）
     *
     * @param fromTime   long
     * @param toTime     long
     * @param callback   ApiCallback2<MessageListNotifyResult>
     */
    void getNotifyList(long fromTime, long toTime, ApiCallback2<MessageListNotifyResult> callback);

    /**
     * Same time window as getNotifyList, but the result is typed MessageCenterNotifyResult.
     */
    void getNotifyCenterMessages(long fromTime, long toTime, ApiCallback2<MessageCenterNotifyResult> callback);

    /**
     * 私信消息
     *
     * @param fromTime   long
     * @param toTime     long
     * @param sendUserId long
     * @param callback   ApiCallback2<MessageListPrivateResult>
     */
    void getPrivateMessages(long fromTime, long toTime, long sendUserId, ApiCallback2<MessageListPrivateResult> callback);

    /**
     * 得到私信列表
     *
     * @param sendUserId long
     * @param callback   ApiCallback2<MessageListPrivateResult>
     */
    void getPrivateMessageList(long sendUserId, ApiCallback2<MessageListPrivateResult> callback);

    /**
     * 得到私信内容
     *
     * @param fromTime long
     * @param toTime   long
     * @param callback ApiCallback2<MessageCenterPrivateResult>
     */
    void getPrivateMessageDetail(long fromTime, long toTime, ApiCallback2<MessageCenterPrivateResult> callback);

    /**
     * 获取社区私信&消息列表
     *
     * @param bizType    int
     * @param fromTime   long
     * @param toTime     long
     * @param callback   ApiCallback2<MessageListTieResult>
     */
    void getTieMessages(int bizType, long fromTime, long toTime, ApiCallback2<MessageListTieResult> callback);

    /**
     * 获取社区私信&消息列表
     *
     * @param fromTime long
     * @param type     int
     * @param callback MessageCenterCounts
     */
    void getMessageCountsById(long fromTime, int type, ApiCallback2<MessageCenterCounts> callback);

    /**
     * Takes only queryTime.
     */
    void getGlobalMessage(long queryTime, ApiCallback2<GlobalMessageInfo> callback);
}
