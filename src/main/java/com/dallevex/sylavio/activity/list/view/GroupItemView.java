/*
 * Binds a GroupData title and optional left icon into a header row. Instances come from
 * ItemView.fromViewType for VIEW_TYPE_GROUP, and doUpdate throws a RuntimeException for any other
 * non-null data type.
 */
package com.dallevex.sylavio.activity.list.view;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.list.data.GroupData;
import com.sylavio.util.DensityUtil;

/**
 * Header row of a grouped list. It accepts only GroupData data.
 */
class GroupItemView extends ItemView {

    private TextView tvName;

    public GroupItemView(Activity activity, View view) {
        super(activity, view);
        tvName = (TextView) mView.findViewById(R.id.text_name);
    }

    @Override
    public void doUpdate() {
        if (mBoundData != null) {
            if (!(mBoundData instanceof GroupData)) {
                throw new RuntimeException("list controller bind incorrect data!");
            }

            GroupData groupHeaderItem = (GroupData) mBoundData;
            tvName.setText(groupHeaderItem.title);

            // An iconResId of 0 or less means no icon, and any previous drawables are cleared.
            if (groupHeaderItem.iconResId > 0) {
                // setCompoundDrawables, unlike its WithIntrinsicBounds variant, needs explicit
                // bounds, so the icon is sized to its minimum width and height. The gap to the
                // text is 4dp converted to pixels.
                Drawable drawableLeft = ContextCompat.getDrawable(mView.getContext(), groupHeaderItem.iconResId);
                drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
                tvName.setCompoundDrawablePadding(DensityUtil.dpToPx(mView.getContext(), 4));
                tvName.setCompoundDrawables(drawableLeft, null, null, null);
            } else {
                tvName.setCompoundDrawables(null, null, null, null);
            }
        }
    }

}
