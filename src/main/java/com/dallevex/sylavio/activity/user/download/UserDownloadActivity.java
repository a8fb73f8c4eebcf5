/*
 * Hosts five download-list tabs for one user in a view pager. The tab titles built in onCreate fix
 * the tab count, DownloadPagerAdapter creates one DownloadListFragment per tab with the resource
 * type for its position, and onPageSelected keeps the top bar in step with swipes. The user id,
 * the optional user name for the title and the starting tab come from the launching intent.
 */
package com.dallevex.sylavio.activity.user.download;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.app.widget.CustomViewPager;
import com.sylavio.app.widget.MyHorizontalScrollView;
import com.sylavio.model.enums.McResourceBaseTypeEnums;
import com.sylavio.util.StringUtil;

public class UserDownloadActivity extends BaseActionBarActivity implements ViewPager.OnPageChangeListener{

    private DownloadPagerAdapter pagerAdapter;
    private Long userId = null;
    private CustomViewPager viewPager;
    private MyHorizontalScrollView topBar;
    private String[] tabTitles = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        tabTitles = new String[]{
                getResources().getString(R.string.label_map),
                getResources().getString(R.string.label_plugin),
                getResources().getString(R.string.label_texture),
                getResources().getString(R.string.label_skin),
                getResources().getString(R.string.label_addon)
        };

        setContentView(R.layout.tool_resource_main_activity);

        // A missing extra gives -1, which is then passed to every fragment as the user id.
        userId = getIntent().getLongExtra("userId", -1);
        String userName = getIntent().getStringExtra("userName");
        if(StringUtil.isEmpty(userName)){
            setActionBarTitle("下载记录");
        } else {
            // The user name fills the title format; without one a fixed title is used.
            setActionBarTitle(String.format(getString(R.string.userdownload_title), userName));
        }

        // 活动头部索引控制器
        topBar = ((MyHorizontalScrollView) findViewById(R.id.top_bar));
        topBar.setVisibility(View.VISIBLE);

        // 分页控件
        viewPager = (CustomViewPager) findViewById(R.id.detail_viewpager);
        // The top bar gets the pager and the titles so it can move the pager; pager swipes come
        // back through onPageSelected.
        topBar.setupWithPager(
                this,
                tabTitles.length,
                tabTitles, viewPager);

        // 设置适配器
        pagerAdapter = new DownloadPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // 定义分页事件
        viewPager.setOnPageChangeListener(this);

        // 默认从地图开始
        viewPager.setCurrentItem(getIntent().getIntExtra("index",0));
        // With the limit equal to the tab count, every tab's fragment is kept alive, and each one
        // starts its own first request when its view is created.
        viewPager.setOffscreenPageLimit(tabTitles.length);
        viewPager.setCanScroll(true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        topBar.setCurrentItem(position);
    }

    class DownloadPagerAdapter extends FragmentPagerAdapter {

        public DownloadPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Cases follow the order of tabTitles; getCount limits positions to the title count,
            // so only positions 0 to 4 occur.
            int resourceType = 0;
            switch (position) {
                case 0:
                    resourceType = McResourceBaseTypeEnums.Map.getCode();
                    break;
                case 1:
                    resourceType = McResourceBaseTypeEnums.Script.getCode();
                    break;
                case 2:
                    resourceType = McResourceBaseTypeEnums.Texture.getCode();
                    break;
                case 3:
                    resourceType = McResourceBaseTypeEnums.Skin.getCode();
                    break;
                case 4:
                    resourceType = McResourceBaseTypeEnums.Addon.getCode();
                    break;
            }
            // The fragment gets its values through the constructor with arguments; after a
            // recreation DownloadListFragment restores them from its saved state.
            return new DownloadListFragment(userId, resourceType);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }
    }
}
