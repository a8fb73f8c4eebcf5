/*
 * Shows one account as a row in a single-choice list: the account id as text, the nickname, and a
 * pick marker whose selected state comes from the picked flag inherited from ItemView.
 */
package com.dallevex.sylavio.activity.list.view;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.sylavio.model.entity.MiniAccountEntity;

public class RadioChoseItemView extends ItemView {

    ImageView ivPicked;

    TextView tvAccount;

    TextView tvNickName;

    public RadioChoseItemView(Activity activity, View view) {
        super(activity, view);

        ivPicked = (ImageView) view.findViewById(R.id.image_picked);
        tvAccount = (TextView) view.findViewById(R.id.account);
        tvNickName = (TextView) view.findViewById(R.id.nickname);
    }

    @Override
    public void doUpdate() {

        if (mBoundData == null) {
            return;
        }

        // Null data or data of any other type leaves the row as it was, so the views keep whatever
        // an earlier bind put there.
        if (mBoundData instanceof MiniAccountEntity) {
            MiniAccountEntity entity = (MiniAccountEntity) mBoundData;
            tvAccount.setText(String.valueOf(entity.accountId));
            tvNickName.setText(entity.nickName);
            ivPicked.setSelected(mPicked);
        }

    }
}
