package com.sylavio.model.persistence;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One system message for userId; linkList holds the links as JSON. createTime is -1 until the row
 * is first shown. The database generates id on insert.
 */
@DatabaseTable(tableName = "tb_message_system_list")
public class MessageSystemList {
    @DatabaseField(generatedId = true)
    public Integer id;
    @DatabaseField
    public int messageId;
    @DatabaseField
    public long userId;
    @DatabaseField
    public long sendDate;
    @DatabaseField
    public long createTime;
    @DatabaseField
    public String title;
    @DatabaseField
    public String content;
    @DatabaseField
    public String linkList;
    @DatabaseField
    public String nickName;
    @DatabaseField
    public String avatarUrl;
}
