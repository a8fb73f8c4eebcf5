package com.sylavio.model.wangyi;

import java.io.Serializable;

/**
 *
 * 网易资源记录列表:一个游戏对应的资源记录如下：---一个游戏在资源文件列表中的一项
 */

public class WyResourceRecordJsonItem implements Serializable {
    /**
     * A fresh item defaults to a local first-level entry with item_id unset, version 0 and not yet
     * copied.
     */
    public String name;// 游戏名

    public String path;// 游戏下载返回后本地要保存的路径,作为级别几和级别1级别2的根路径

    public boolean is_local = true;// 是否是本地资源

    public String level_id;// 一级目录

    public int second_type = -1;// -1为一级目录 1为二级目录 2为磁盘资源

    public String item_id = "-100";// int -100为初始化,echo和disk没有值

    public int version = 0;// 为echo和disk填写的版本号 int

    public boolean is_copy = false;// 磁盘文件是否已经拷贝过,默认未拷贝

}
