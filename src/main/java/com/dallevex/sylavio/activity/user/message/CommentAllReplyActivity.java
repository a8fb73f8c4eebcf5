package com.dallevex.sylavio.activity.user.message;

import android.os.Bundle;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;

/**
 * 评论信息所有回复
 */

public class CommentAllReplyActivity extends BaseActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seed_layout_activity);
        // The extra key must match the sender's key exactly as written here; a missing extra
        // leaves commentId and beReplyId at -1.
        long commentId = getIntent().getLongExtra("commmendId", -1L);
        long beReplyId = getIntent().getLongExtra("beReplyId", -1L);
        setActionBarTitle(getResources().getString(R.string.comment_reply_all));
        // replace, not add: a fragment restored after recreation has lost its ids, so it is
        // swapped for a new one instead of being kept beside it.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment, new CommentReplyFragment(commentId, beReplyId)).commit();
    }

}
