package com.dallevex.sylavio.activity.mine;

import android.os.Bundle;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;

/**
 * A user's follow, fan or friend list: hosts a UserListFragment, handing it the intent's extras
 * (my_type 0 follows, 1 fans, 6 friends; user_id, default the signed-in user; user_nickname).
 */
public class MyActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seed_layout_activity);
        int type = getIntent().getIntExtra("my_type", 0);
        String nickname = getIntent().getStringExtra("user_nickname");
        String list = type == 1 ? "粉丝" : type == 6 ? "好友" : "关注";
        setActionBarTitle(nickname == null ? "我的" + list : nickname + "的" + list);
        if (savedInstanceState == null) {
            UserListFragment fragment = new UserListFragment();
            fragment.setArguments(getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, fragment).commit();
        }
    }
}
