/*
 * Carries one headline article: ids, author and reprint details, marks, timestamps, a statistics
 * model and grouping data, reached mostly through getters and setters. Two getters are not plain.
 * getCoverImage and getGroupCoverImg turn a relative image path into a full one by prepending
 * Constant.ImgUrl, and they write the result back into the field. The class implements BaseItem
 * and is extended by HeadlineAdEntity, so ads and articles share the same lists.
 */
package com.sylavio.model.entity.headline;

import com.sylavio.model.Constant;
import com.sylavio.model.base.BaseItem;
import com.sylavio.model.entity.ResourceStatModel;

import java.io.Serializable;
import java.util.List;

/**
 * Most fields are private behind accessors. commentCount, redirectUrl, coverImageVertical, typeName,
 * isNewFlag and ext1 to ext3 are public and read directly.
 */
public class HeadlineEntity implements BaseItem, Serializable {
    private static final long serialVersionUID = -5293626361103550069L;

    public int commentCount;

    private int id;
    private String title;
    private int typeId;
    private int subTypeId;
    private String scoreId;
    private int contentType;
    private int platformType;
    private String authorName;
    private String authorYuid;
    private String authorCommend;
    private String reprintSrc;
    private String reprintUrl;
    public String redirectUrl;
    private String introduction;
    /**
     * Each mark is a HeadlineMarksItem; the list is stored and returned by reference, so changes
     * made through getMarks affect this entity.
     */
    private List<HeadlineMarksItem> marks;
    private String coverImage;
    public String coverImageVertical; //垂直封面
    private String videos;
    /**
     * createTime, updateTime and publishTime are longs with no unit conversion here; they are
     * stored and returned exactly as set.
     */
    private long createTime;
    private long updateTime;
    private long publishTime;
    private int status;
    private int recommend;
    private String url;
    private int videoFlag;//是否有视频信息

    public List<HeadlineMarksItem> getMarks() {
        return marks;
    }

    public void setMarks(List<HeadlineMarksItem> marks) {
        this.marks = marks;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public int getSubTypeId() {
        return subTypeId;
    }

    public void setSubTypeId(int subTypeId) {
        this.subTypeId = subTypeId;
    }

    public String getScoreId() {
        return scoreId;
    }

    public void setScoreId(String scoreId) {
        this.scoreId = scoreId;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public int getPlatformType() {
        return platformType;
    }

    public void setPlatformType(int platformType) {
        this.platformType = platformType;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getAuthorYuid() {
        return authorYuid;
    }

    public void setAuthorYuid(String authorYuid) {
        this.authorYuid = authorYuid;
    }

    public String getAuthorCommend() {
        return authorCommend;
    }

    public void setAuthorCommend(String authorCommend) {
        this.authorCommend = authorCommend;
    }

    public String getReprintSrc() {
        return reprintSrc;
    }

    public void setReprintSrc(String reprintSrc) {
        this.reprintSrc = reprintSrc;
    }

    public String getReprintUrl() {
        return reprintUrl;
    }

    public void setReprintUrl(String reprintUrl) {
        this.reprintUrl = reprintUrl;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public String getCoverImage() {
        // A non-null value not beginning with "http" is treated as relative and gets
        // Constant.ImgUrl prepended. For example, "pic/a.jpg" becomes Constant.ImgUrl +
        // "pic/a.jpg", while a value beginning with "https" is kept as it is, and null is returned
        // as null. The result replaces the field, so later reads return the full path until
        // setCoverImage stores a raw one again. Whether a second call prefixes again depends on
        // whether Constant.ImgUrl itself begins with "http".
        if (null != coverImage && !coverImage.startsWith("http"))
            coverImage = Constant.ImgUrl + coverImage;
        return coverImage;
    }

    /**
     * Stores the value unchanged; the prefix is added only when getCoverImage reads it.
     */
    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    public String getVideos() {
        return videos;
    }

    public void setVideos(String videos) {
        this.videos = videos;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(long publishTime) {
        this.publishTime = publishTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getRecommend() {
        return recommend;
    }

    public void setRecommend(int recommend) {
        this.recommend = recommend;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ResourceStatModel getStatPv() {
        return statPv;
    }

    public void setStatPv(ResourceStatModel statPv) {
        this.statPv = statPv;
    }

    /**
     * Held by reference like marks; it stays null until setStatPv is called.
     */
    private ResourceStatModel statPv;


    public int getVideoFlag() {
        return videoFlag;
    }

    public void setVideoFlag(int videoFlag) {
        this.videoFlag = videoFlag;
    }

    public int getBaseType() {
        return baseType;
    }

    public void setBaseType(int baseType) {
        this.baseType = baseType;
    }

    private int baseType;

    /**
     * Returns null when no group id was set, so a caller that unboxes it into an int gets a
     * NullPointerException.
     */
    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    private Integer groupId;

    public String getGroupCoverImg() {
        // Same rule as getCoverImage: a non-null value not beginning with "http" gets
        // Constant.ImgUrl prepended, and the result is stored back in groupCoverImg.
        if (null != groupCoverImg && !groupCoverImg.startsWith("http"))
            groupCoverImg = Constant.ImgUrl + groupCoverImg;
        return groupCoverImg;
    }

    public void setGroupCoverImg(String groupCoverImg) {
        this.groupCoverImg = groupCoverImg;
    }

    private String groupCoverImg;//拼盒视频分组封面

    public String typeName; //类型名称
    public int isNewFlag;
    public int ext3;
    public int ext1;
    /**
     * ext2 is boxed like groupId, so it stays null when unset, while ext1 and ext3 default to 0.
     */
    public Long ext2;
}
