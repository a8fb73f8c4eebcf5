/*
 * ORMLite row in tb_message_official_list, extending ListEntity. The database assigns id on
 * insert, while messageId, the user fields and state are written by the caller. Links are kept as
 * one String in linkList, and state is a long holding 1 or 2 as its field comment gives.
 */
package com.sylavio.model.persistence;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.sylavio.model.entity.ListEntity;

@DatabaseTable(tableName = "tb_message_official_list")
public class MessageOfficialList extends ListEntity  {
    private static final long serialVersionUID = -3642297361115833221L;
    //数据编号
    @DatabaseField(generatedId = true)
    public Integer id;
    //消息编号，服务器端查询“消息阅读”时使用
    @DatabaseField
    public int messageId;
    //发布时间
    @DatabaseField
    public long sendDate;
    //消息标题
    @DatabaseField
    public String title;
    //消息内容
    @DatabaseField
    public String content;
    //图片路径
    @DatabaseField
    public String imageUrl;
    //消息类型，1仅链接，2链接&跳转
    @DatabaseField
    public int messageType;
    //链接列表
    @DatabaseField
    public String linkList;
    //当前用户id
    @DatabaseField
    public long userId;
    //当前原始用户id
    @DatabaseField
    public long nativeUserId;
    //帖子提及人昵称，多个以，分隔
    @DatabaseField
    public String nickName;
    //原始提及人头像
    @DatabaseField
    public String avatarUrl;
    //创建时间
    @DatabaseField
    public long createTime;
    //更新时间
    @DatabaseField
    public long updateTime;
    //阅读状态，1未阅读，2已阅读
    @DatabaseField
    public long state;
}
