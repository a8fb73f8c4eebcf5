package com.dallevex.sylavio.activity.user.message;

import android.os.Bundle;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;

/**
 * 所有消息
 */

public class UserMessageActivity extends BaseActionBarActivity {
    /**
     * Static, so one value is shared across all instances and keeps whatever the most recent
     * launch set.
     */
    public static boolean rewardFlag;
    public static boolean needRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seed_layout_activity);
        long uid = getIntent().getLongExtra("userId", -1L);
        String userNick = getIntent().getStringExtra("userName");
        rewardFlag = getIntent().getBooleanExtra("rewardFlag", false);
        // If the "userName" extra is absent, userNick is null and the title shows the text "null".
        setActionBarTitle(String.format(getString(R.string.usermessage_title), userNick));
        // replace, not add: a fragment restored after recreation has lost its ids, so it is
        // swapped for a new one instead of being kept beside it.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment, new ArticleCommentFragment(uid, userNick)).commit();
    }

}
