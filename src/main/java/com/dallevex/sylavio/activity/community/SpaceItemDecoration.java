/*
 * Item decoration that puts a gap of spacing pixels on the left of every item except the first.
 */
package com.dallevex.sylavio.activity.community;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;

class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public SpaceItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition,
                               RecyclerView parent) {
        // The first item gets no offset, so gaps only fall between items and not before the first.
        if (itemPosition != 0) {
            outRect.left = spacing;
        }
    }
}
