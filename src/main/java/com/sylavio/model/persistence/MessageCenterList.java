package com.sylavio.model.persistence;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One row of the message center: types 1 to 3 are the fixed official, system and reply entries,
 * type 4 a private conversation with userId. The database generates id on insert.
 */
@DatabaseTable(tableName = "tb_message_center_list")
public class MessageCenterList {
    @DatabaseField(generatedId = true)
    public Integer id;
    @DatabaseField
    public long userId;
    @DatabaseField
    public long nativeUserId;
    @DatabaseField
    public int type;
    @DatabaseField
    public long sendDate;
    @DatabaseField
    public String content;
    @DatabaseField
    public String nickName;
    @DatabaseField
    public String avatarUrl;
    @DatabaseField
    public String signature;
    @DatabaseField
    public int counts;
}
