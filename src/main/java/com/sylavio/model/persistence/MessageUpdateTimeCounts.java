package com.sylavio.model.persistence;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Sync time and unread count of one message kind for userId, keyed by (userId, type). The
 * database generates id on insert.
 */
@DatabaseTable(tableName = "tb_message_update_time_counts")
public class MessageUpdateTimeCounts {
    @DatabaseField(generatedId = true)
    public Integer id;
    @DatabaseField
    public long userId;
    @DatabaseField
    public long type;
    @DatabaseField
    public long updateTime;
    @DatabaseField
    public int count;
}
