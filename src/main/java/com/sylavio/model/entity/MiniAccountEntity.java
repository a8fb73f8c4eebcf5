/*
 * Minimal account record, an id and a nickname, that can sit in ListItem lists. The no-argument
 * constructor leaves accountId at 0 and nickName null.
 */
package com.sylavio.model.entity;

import com.sylavio.model.item.ListItem;

import java.io.Serializable;

public class MiniAccountEntity implements ListItem, Serializable{
    public long accountId;
    public String nickName;

    public MiniAccountEntity() {
    }

    public MiniAccountEntity(long accountId,String nickName) {
        this.accountId = accountId;
        this.nickName = nickName;
    }
}
