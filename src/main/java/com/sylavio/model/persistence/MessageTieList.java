/*
 * ORMLite row in tb_message_tie_list, extending ListEntity, for one reminder or report message.
 * The database assigns id on insert. The value of type decides how subType, objectId, content and
 * title are read, as the field comments spell out. The user list, link list and nicknames are
 * flattened into Strings, so readers must parse them.
 */
package com.sylavio.model.persistence;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.sylavio.model.entity.ListEntity;

@DatabaseTable(tableName = "tb_message_tie_list")
public class MessageTieList extends ListEntity {
    //数据编号
    @DatabaseField(generatedId = true)
    public Integer id;
    //消息编号，服务器端查询“消息阅读”时使用
    @DatabaseField
    public long messageId;
    //当前用户id
    @DatabaseField
    public long userId;
    //当前原始用户id
    @DatabaseField
    public long nativeUserId;
    //发布时间
    @DatabaseField
    public long sendDate;
    //消息类型:1 报告；2 提醒
    @DatabaseField
    public int type;
    //子类型:消息类型为提醒时，1 发帖； 2 评论；为报告时，1 私信；2 赞；3 回复；4 赏；5 关注
    @DatabaseField
    public int subType;
    //对象id:当消息类型为提醒时，表示帖子id；消息类型为消息时，表示发信人id；
    @DatabaseField
    public int objectId;
    //消息内容:当消息类型为提醒时，表示发帖时间；当消息类型为消息时，表示私信内容；
    @DatabaseField
    public String content;
    //消息标题:消息类型为提醒时，表示帖子标题；
    @DatabaseField
    public String title;
    //链接列表
    @DatabaseField
    public String linkList;
    //创建时间
    @DatabaseField
    public long createTime;
    //更新时间
    @DatabaseField
    public long updateTime;
    //阅读状态，1未阅读，2已阅读
    @DatabaseField
    public long state;
    //原始用户列表
    @DatabaseField
    public String userList;
    //帖子提及人昵称，多个以，分隔
    @DatabaseField
    public String nickName;
    //原始提及人头像
    @DatabaseField
    public String avatarUrl;

    /**
     * Together with contextObjectType and context below, stores the fields of the same names from
     * MessageTieEntity.TieMessage as plain columns.
     */
    @DatabaseField
    public int contextObjectId;
    @DatabaseField
    public int contextObjectType;
    //对象内容
    @DatabaseField
    public String context;

}
