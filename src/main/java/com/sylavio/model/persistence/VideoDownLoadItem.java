/*
 * Maps an ORMLite row in tb_video_download_item for one download. The private columns are reached
 * through accessors, while definitionType stays a public field. id has only a getter. createTime
 * and updateTime have setters but no getters.
 */
package com.sylavio.model.persistence;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One video download: progress is a percentage, address the local file. The database generates
 * id on insert.
 */
@DatabaseTable(tableName = "tb_video_download_item")
public class VideoDownLoadItem {
    /**
     * The id is boxed, so a new row holds null until ORMLite assigns the generated id on insert.
     */
    @DatabaseField(generatedId = true)
    private Integer id;
    @DatabaseField
    private String vid;
    @DatabaseField
    private String name;
    @DatabaseField
    private String url;
    @DatabaseField
    private String address;
    @DatabaseField
    private String imageUrl;
    @DatabaseField
    private long size;
    /**
     * progress is a primitive int, so a new download reads 0 until setProgress is called.
     */
    @DatabaseField
    private int progress;
    @DatabaseField
    private int status;
    /**
     * definitionType has no accessors, so callers set and read it directly.
     */
    @DatabaseField
    public int definitionType;
    @DatabaseField
    private long createTime;
    @DatabaseField
    private long updateTime;

    public Integer getId() {
        return id;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Returns the int progress boxed as an Integer. It is never null, because the field is
     * primitive.
     */
    public Integer getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
