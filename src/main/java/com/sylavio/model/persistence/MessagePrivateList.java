package com.sylavio.model.persistence;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One private message between nativeUserId and userId. messageType is 0 for incoming and 1 for
 * sent; messageId is -1 for a row saved locally after sending. The database generates id on
 * insert.
 */
@DatabaseTable(tableName = "tb_message_private_list")
public class MessagePrivateList {
    @DatabaseField(generatedId = true)
    public Integer id;
    @DatabaseField
    public int messageId;
    @DatabaseField
    public int messageType;
    @DatabaseField
    public long userId;
    @DatabaseField
    public long nativeUserId;
    @DatabaseField
    public long sendDate;
    @DatabaseField
    public long createTime;
    @DatabaseField
    public String content;
    @DatabaseField
    public String nickName;
    @DatabaseField
    public String avatarUrl;
}
