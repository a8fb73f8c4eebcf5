/*
 * Resource record stored in the tb_resources table through ORMLite and also shown as a ListItem.
 * Only fields annotated @DatabaseField are persisted; modpkg, the ext fields and the author,
 * review and price fields live only in memory. Getters expand stored relative paths into full
 * URLs: the cover image through Constant.ImgUrl, the address through Constant.PkgUrl and the skin
 * zip through a fixed host. Getters also map null numeric fields to 0. The skin kind is derived
 * from ext2, and for zip skins checkMd5 compares against ext4. isPersonalWorks separates personal
 * works from service records by id range.
 */
package com.sylavio.model.persistence;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.sylavio.model.Constant;
import com.sylavio.model.item.ListItem;
import com.sylavio.model.entity.McType;
import com.sylavio.util.StringUtil;
import com.sylavio.model.enums.McResourceBaseTypeEnums;

import java.io.Serializable;

/**
 * 概述：
 * 描述：微服务接口返回的（基础）资源type
 */
@DatabaseTable(tableName = "tb_resources")
public class BaseResources implements ListItem, Serializable {
    /**
     * Fixed serialization id, so Java serialization does not derive one from the class shape.
     */
    private static final long serialVersionUID = 1427188338198L;
    /** 是否为个人作品，用于区分记录的id是来自微服务的还是minibox本地的 */
    public static final long PERSONAL_WORKS_ID_START = 10000000000l;


    /** 下载状态：已下载 **/
    public static final int DOWNLOADED = 1;
    /** 下载状态：需要删除 **/
    public static final int NEED_DELETE = 2;
    /** 下载状态：需要添加 **/
    public static final int NEED_ADD = 3;
    /** 下载状态：仅收藏无需管理 **/
    public static final int ONLINE = 4;

    /**
     * Primary key supplied by the caller rather than generated by the database. Ids at or above
     * PERSONAL_WORKS_ID_START mark personal works, so isPersonalWorks depends on this value being
     * set.
     */
    @DatabaseField(id = true)
    private Long id;
    @DatabaseField
    private String title;
    /**
     * Stored as given and possibly relative; read it through getCoverImage to get a full URL.
     */
    @DatabaseField
    private String coverImage;
    @DatabaseField
    private String briefDesc;
    @DatabaseField
    private String description;
    /**
     * Compared with McResourceBaseTypeEnums codes in isExpandPackage, getSkinZipUrl, getSkinZipMd5
     * and checkMd5.
     */
    @DatabaseField
    private Integer baseTypeId;
    @DatabaseField
    private Integer typeId;
    /**
     * May be null in the table; getObjectSize reports null as 0.
     */
    @DatabaseField
    private Long objectSize; // 单位byte
    /**
     * Raw address, possibly a relative package path. getAddress expands it and getOriginalAddress
     * returns it unchanged.
     */
    @DatabaseField
    private String address;
    @DatabaseField
    private long createTime;
    @DatabaseField
    private long publishTime;
    @DatabaseField
    private long userId;
    @DatabaseField
    private Integer status;
    @DatabaseField
    private String typeName;
    /** 数据库备份时间 */
    @DatabaseField
    private Long databaseTime;
    /** 文件md5 */
    @DatabaseField
    private String md5;
    /** 性别标签*/
    @DatabaseField
    private String sex;
    /**
     * 资源版本
     */
    @DatabaseField
    private String resVersion;
    /**
     * Starts null and is read as 0 by getEncryptType. The setter takes a primitive int, so it can
     * never put null back.
     */
    @DatabaseField
    private Integer encryptType; // 加密类型(0/null:不加密，1:aes加密)

    @DatabaseField
    private String miniFolderName;
    @DatabaseField
    private String miniAccount;

    /**
     * Not annotated, so never persisted. It is boxed so it can be absent, and getModpkg reads null
     * as 0.
     */
    private Integer modpkg;

    private String ext1;//语言 如 JAVA
    private String ext2;//资源类型 如 单层皮肤，双层皮肤 ,express自定义皮肤压缩包，材质压缩包，react自定义皮肤表现
    private String ext3;//ext3 zip文件的外部下载路径，如果不是自定义皮肤，自定义皮肤或者材质则为空 bluetooth机甲0,其它为 1
    private String ext4;//ext4:表示整个zip材质包(如果ext3字段不为空)或者材质包中三张表现的拼接md5值

    /**
     * Public and not persisted, like authorUserName, mcType, and the review and price fields
     * below.
     */
    public String authorUserId;

    /**
     * When true, getAddress returns a non-null address unchanged even if it does not start with
     * http.
     */
    public boolean isLocal;//是否是本地资源

    private String authorUserName;
    private McType mcType;//仅仅用来 在发布界面标题班上 相应的机甲类型

    public boolean isReview; //当前资源是否需要进行严格内容审核
    public Integer verify;//已经通过水印审核
    public String recommend;//审核结果
    public String statusOpinion;//运营[话术]

    public int payMoney;//收费
    public int vipPayMoney;//在用户是vip的情况下的收费

    public String getMiniFolderName() {
        return miniFolderName;
    }

    public void setMiniFolderName(String miniFolderName) {
        this.miniFolderName = miniFolderName;
    }

    public String getMiniAccount() {
        return miniAccount;
    }

    public void setMiniAccount(String miniAccount) {
        this.miniAccount = miniAccount;
    }

    /**
     * Returns 0 while modpkg has never been set.
     */
    public int getModpkg() {
        return modpkg == null ? 0 : modpkg;
    }

    public void setModpkg(int modpkg) {
        this.modpkg = modpkg;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getExt3() {
        return ext3;
    }

    public void setExt3(String ext3) {
        this.ext3 = ext3;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getExt1() {
        return ext1;
    }

    public void setExt1(String ext1) {
        this.ext1 = ext1;
    }

    public String getExt2() {
        return ext2;
    }

    public void setExt2(String ext2) {
        this.ext2 = ext2;
    }

    public McType getMcType() {
        return mcType;
    }

    public void setMcType(McType mcType) {
        this.mcType = mcType;
    }

    public BaseResources() {
    }

    public BaseResources(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A value that StringUtil.isEmpty accepts gives an empty string. Values starting with file or
     * http (which also covers https) pass through unchanged. Anything else gets Constant.ImgUrl
     * prepended, so a stored "a/b.png" becomes Constant.ImgUrl + "a/b.png".
     */
    public String getCoverImage() {
        return StringUtil.isEmpty(coverImage)
                ? ""
                : (coverImage.startsWith("file") || coverImage.startsWith("http") ? coverImage : Constant.ImgUrl + coverImage);
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    public String getBriefDesc() {
        return briefDesc;
    }

    public void setBriefDesc(String briefDesc) {
        this.briefDesc = briefDesc;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getBaseTypeId() {
        return baseTypeId;
    }

    public void setBaseTypeId(Integer baseTypeId) {
        this.baseTypeId = baseTypeId;
    }

    public Integer getTypeId() {
        return typeId;
    }

    public void setTypeId(Integer typeId) {
        this.typeId = typeId;
    }

    public Long getObjectSize() {
        return objectSize == null ? 0l : objectSize;
    }

    public void setObjectSize(Long objectSize) {
        this.objectSize = objectSize;
    }

    /**
     * A non-null address is kept when it starts with http or when isLocal is set. Otherwise
     * Constant.PkgUrl is prepended, so a stored "p/x.zip" becomes Constant.PkgUrl + "p/x.zip", and
     * a null address yields Constant.PkgUrl alone.
     */
    public String getAddress() {
        return (address != null && (address.startsWith("http") || isLocal)) ? address : Constant.PkgUrl+(address==null?"":address);
    }

    /**
     * Raw stored value without the prefixing done by getAddress; may be null.
     */
    public String getOriginalAddress(){
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(long publishTime) {
        this.publishTime = publishTime;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public Long getDatabaseTime() {
        return databaseTime;
    }

    public void setDatabaseTime(Long databaseTime) {
        this.databaseTime = databaseTime;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getAuthorUserName() {
        return authorUserName;
    }

    public void setAuthorUserName(String authorUserName) {
        this.authorUserName = authorUserName;
    }

    public String getResVersion() {
        return resVersion;
    }

    public void setResVersion(String resVersion) {
        this.resVersion = resVersion;
    }

    /**
     * True when id is at least PERSONAL_WORKS_ID_START (10000000000), so 10000000005 counts as a
     * personal work and 42 does not. id is unboxed here, so it must be non-null.
     */
    public boolean isPersonalWorks() {
        return id >= PERSONAL_WORKS_ID_START;
    }

    public Integer getEncryptType() {
        return encryptType==null?0:encryptType;
    }

    public void setEncryptType(int encryptType) {
        this.encryptType = encryptType;
    }

    public boolean isExpandPackage(){
        return baseTypeId == McResourceBaseTypeEnums.ExpandPackage.getCode();
    }

    public String getSkinZipUrl(){
        if(baseTypeId ==  McResourceBaseTypeEnums.Skin.getCode()){
            return ext3!=null && !ext3.startsWith("http://") && !ext3.startsWith("https://") ? "http://pkg.resources.example"+ext3 :ext3;
        }
        return null;
    }
    /**
     * Skin-only, like getSkinZipUrl; returns ext4, which checkMd5 also prefers for zip files.
     */
    public String getSkinZipMd5(){
        if(baseTypeId ==  McResourceBaseTypeEnums.Skin.getCode()){
            return ext4;
        }
        return null;
    }

    /**
     * Defaults to single layer, including when ext2 is null. 4D or 3D in any letter case means a
     * zip skin, and a match on the double-layer label means two layers.
     */
    private SkinType getSkinType(){
        SkinType skinType = SkinType.SkinSingleLayer;
        if(ext2!=null && (ext2.equalsIgnoreCase("4D") || ext2.equalsIgnoreCase("3D"))){
            skinType = SkinType.SkinZip;
        }else if(ext2!=null && ext2.equalsIgnoreCase("双层")){
            skinType = SkinType.SkinDoubleLayers;
        }
        return skinType;
    }
    /**
     * Also true for any null or unrecognised ext2, because that is the default in getSkinType.
     */
    public boolean isSingleLayerSkin(){
        return this.getSkinType() == SkinType.SkinSingleLayer;
    }
    public boolean isZipSkin(){
        return this.getSkinType() == SkinType.SkinZip;
    }

    /**
     * Chooses the md5 to compare: ext4 when it is present, the resource is a skin and path ends in
     * .zip, otherwise the md5 field. The check passes when the stored value ends with md5Check, so
     * a stored "abc123" accepts "123" as well as "abc123"; a null on either side fails. path is
     * only dereferenced after ext4 is found non-null and the type is skin, because && stops at the
     * first false.
     */
    public boolean checkMd5(String path,String md5Check){
        String storedMd5 = this.md5;
        //判断是不是独立皮肤(其实就是判断是不是3D皮肤)
        if(ext4!=null && baseTypeId == McResourceBaseTypeEnums.Skin.getCode() && path.endsWith(".zip")){
            storedMd5 = ext4;
        }
        if(md5Check!=null && storedMd5!=null && storedMd5.endsWith(md5Check)){
            return true;
        }
        return false;
    }

    /**
     * Skin kinds derived from ext2 by getSkinType. The enum is private, so callers see them only
     * through the boolean checks above.
     */
    private static enum SkinType{
        SkinZip,

        SkinDoubleLayers,

        SkinSingleLayer
    }
}
