/*
 * Shows the comment list for one object by placing a CommentFragment into the detail_fragment
 * container, passing it the object id, resource type and focus flag taken from the launching
 * Intent.
 */
package com.dallevex.sylavio.activity.comment;

import android.content.Intent;
import android.os.Bundle;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.dallevex.sylavio.activity.map.CommentFragment;
import com.sylavio.util.StringUtil;

public class CommentActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.detail_fragment);
        setActionBarTitle(getResources().getString(R.string.comment_title));
        Intent intent = getIntent();
        // The resource type may arrive as an int extra or as a string extra. -1 means no int was
        // sent, so the string form is parsed and 1 is used as the default: a string "3" gives 3,
        // and no extra at all gives 1.
        int resourceType = intent.getIntExtra("resourceType", -1);
        boolean focus;
        if (resourceType == -1) {
            resourceType = StringUtil.parseIntOrDefault(getIntent().getStringExtra("resourceType"), 1);
        }
        String id = intent.getStringExtra("objectId");
        focus = intent.getBooleanExtra("focus", false);

        // The fragment is added only on first creation; a recreated activity keeps the restored
        // fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                            .add(R.id.container, new CommentFragment(id, resourceType, focus)).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
