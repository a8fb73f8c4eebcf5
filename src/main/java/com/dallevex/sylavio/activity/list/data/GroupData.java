/*
 * Pairs a group title with an icon resource id, usable wherever a BaseItem is expected.
 */
package com.dallevex.sylavio.activity.list.data;

import com.sylavio.model.base.BaseItem;

public class GroupData implements BaseItem {

    public int iconResId;

    public String title;

    /**
     * Takes the title first, the reverse of the order the fields are declared in.
     */
    public GroupData(String title, int iconResId) {
        this.title = title;
        this.iconResId = iconResId;
    }
}
