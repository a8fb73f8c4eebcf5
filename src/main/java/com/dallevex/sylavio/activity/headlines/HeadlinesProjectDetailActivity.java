/*
 * Opens the detail screen for one project group: it reads the title and group id from the
 * launching intent and hosts a HeadlinesProjectDetailFragment in its layout. On creation it also
 * records a user stat and an analytics event. On finish it starts the main screen first when it is
 * the task root.
 */
package com.dallevex.sylavio.activity.headlines;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.app.util.GameUtils;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.StringUtil;

public class HeadlinesProjectDetailActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tool_resource_main_activity);
        String title = getIntent().getStringExtra("title");
        hideActionBar();
        int projectGroupId = -1;
       // Accepts the group id as an int extra, as toProjectDetail sends it, or as a string extra;
       // it stays -1 when both are absent or the string does not parse.
       projectGroupId = getIntent().getIntExtra("articleGroupId",-1);
       if(projectGroupId == -1){
       	projectGroupId = StringUtil.parseIntOrDefault(getIntent().getStringExtra("articleGroupId"), Integer.valueOf(-1));
       }
        setActionBarTitle(title);
        findViewById(R.id.fragment).setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment, new HeadlinesProjectDetailFragment(projectGroupId,title)).commit();
        GameUtils.recordUserStat(this, 1, projectGroupId, 3, 1, null);
        AnalyticsUtil.logEvent(this, "news_detail_click", null);
    }

    @Override
    public void finish() {
        // Starting the main activity first keeps the task from being left empty when this screen
        // was the root.
        if(isTaskRoot()){
            startActivity(new Intent(this, MainActivity.class));
        }
        super.finish();
    }
}
