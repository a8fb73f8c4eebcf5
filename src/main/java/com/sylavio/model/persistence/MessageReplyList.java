/*
 * Maps one ORMLite row in tb_message_reply_list. Each public field is a column, read and written
 * directly with no accessors.
 */
package com.sylavio.model.persistence;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One comment or post reply addressed to userId. createTime is -1 until the row is first shown.
 * The database generates id on insert.
 */
@DatabaseTable(tableName = "tb_message_reply_list")
public class MessageReplyList {
    /**
     * The id is a boxed Integer, so an unsaved row holds null until ORMLite assigns the generated
     * id on insert.
     */
    @DatabaseField(generatedId = true)
    public Integer id;
    /**
     * messageId is its own int column and is separate from the generated id key.
     */
    @DatabaseField
    public int messageId;
    @DatabaseField
    public long userId;
    @DatabaseField
    public long senderUserId;
    @DatabaseField
    public int subType;
    @DatabaseField
    public long sendDate;
    @DatabaseField
    public long createTime;
    @DatabaseField
    public String content;
    @DatabaseField
    public String replyContent;
    @DatabaseField
    public String nickName;
    @DatabaseField
    public String avatarUrl;
    @DatabaseField
    public long objectId;
    @DatabaseField
    public long contextObjectId;
    @DatabaseField
    public int contextObjectType;
    @DatabaseField
    public int contextObjectSubType;
    @DatabaseField
    public int commentSubjectType;
    @DatabaseField
    public int floorCount;
    @DatabaseField
    public int ext;
    @DatabaseField
    public String ext2;
}
