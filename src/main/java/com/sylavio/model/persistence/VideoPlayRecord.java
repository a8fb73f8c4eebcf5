package com.sylavio.model.persistence;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One watched video; id is the video id, so watching it again replaces the row.
 */
@DatabaseTable(tableName = "tb_video_play_record")
public class VideoPlayRecord {
    @DatabaseField(id = true)
    public long id;
    @DatabaseField
    public String title;
    @DatabaseField
    public String coverImage;
    @DatabaseField
    public String introduction;
    @DatabaseField
    public long totalCount;
    @DatabaseField
    public long createTime;
    @DatabaseField
    public long publishTime;
    @DatabaseField
    public long updateTime;
    @DatabaseField
    public long viewTime;
}
