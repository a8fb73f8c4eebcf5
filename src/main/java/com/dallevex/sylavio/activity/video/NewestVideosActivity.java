/*
 * Shows newest videos in a tabbed pager whose tabs come from a sub-type list fetched from the
 * article service. onCreate first sets up the pager with no tabs, then asks for the list; on
 * success the tab titles and type ids are filled, an "全部" tab with id -1 is put first, and a new
 * adapter and the tab strip are attached. The tab strip and pager keep each other in step: swiping
 * selects the tab. The type id passed to start picks the tab shown first.
 */
package com.dallevex.sylavio.activity.video;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.dallevex.sylavio.activity.resource.ResourceSearchActivity;
import com.sylavio.app.api.ServiceRegistry;
import com.sylavio.app.widget.CustomTabsView;
import com.sylavio.core.api.ApiResultListener;
import com.sylavio.model.entity.ArticalSubTypeItems;
import com.sylavio.model.entity.ArticalSubTypeItemsEntity;

import java.util.ArrayList;
import java.util.List;

public class NewestVideosActivity extends BaseActionBarActivity {

    /**
     * Kept in step with tabTypeIds: the same position holds a tab's title and its type id, and its
     * size is the adapter's page count.
     */
    private List<String> tabTitles = new ArrayList<String>();
    private List<Integer> tabTypeIds = new ArrayList<Integer>();
    ViewPager viewPager;
    private CustomTabsView tabsView;
    private int videoTypeId;
    /**
     * Pager position to select once tabs load: 0 for "全部", otherwise the matching item's place
     * after that first tab.
     */
    private int selectedTabIndex;

    Context context;

    /**
     * Stores the type id under the extra key that onCreate reads back; without it the default -1
     * leaves the "全部" tab selected.
     */
    public static void start(Context context, int videoTypeId) {
        Intent intent = new Intent(context, NewestVideosActivity.class);
        intent.putExtra("EXTRA_VIDEO_TYPE_ID", videoTypeId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);
        context = this;
        setActionBarTitle("最新视频");
        addCustomRightButton(R.drawable.white_search_icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewestVideosActivity.this, ResourceSearchActivity.class);
                intent.putExtra("baseTypeId", 10086);
                startActivity(intent);
            }
        });
        videoTypeId = getIntent().getIntExtra("EXTRA_VIDEO_TYPE_ID", -1);
        tabsView = (CustomTabsView) findViewById(R.id.top_tabs);
        // The pager gets an adapter over the still-empty lists here, so it shows no pages until
        // loadVideoTabs succeeds.
        initViewPager();
        loadVideoTabs();
    }


    private void loadVideoTabs() {
        ServiceRegistry.getArticleService().loadSubTypeItems("67", new ApiResultListener() {
            @Override
            public void onApiSuccess(Object data) {
                handleTabs((ArticalSubTypeItems) data);
            }

            // The result is dropped once the activity is finishing, so no tabs are built on a
            // closing screen.
            @Override
            public boolean isCanceled() {
                return isFinishing();
            }

            @Override
            public void onApiFailure(int errCode, String description) {
                if (context == null) return;
                Toast.makeText(context, description, Toast.LENGTH_SHORT).show();
            }

            public void handleTabs(ArticalSubTypeItems data) {
                // An empty or missing item list leaves the pager with no tabs.
                if (context == null || data == null || data.getItems() == null || data.getItems().size() <= 0)
                    return;
                selectedTabIndex = 0;
                int index = 0;
                for (ArticalSubTypeItemsEntity item : data.getItems()) {
                    // Counting before the match makes the index 1-based, which lines up with the
                    // "全部" tab inserted at 0 later. With ids [5, 8] and videoTypeId 8, index is 2,
                    // and after insertion tabTypeIds is [-1, 5, 8], so position 2 holds 8.
                    index++;
                    tabTitles.add(item.getName());
                    tabTypeIds.add(item.getId());
                    if (videoTypeId == item.getId()) {
                        selectedTabIndex = index;
                    }
                }
                tabTitles.add(0, "全部");
                tabTypeIds.add(0, -1);
                // A new adapter is needed, since the one set in initViewPager was built while the
                // lists were empty.
                viewPager.setAdapter(new VideoTabPagerAdapter(getSupportFragmentManager()));
                ImageView moreTabsView = (ImageView) findViewById(R.id.more);
                tabsView.init(NewestVideosActivity.this, tabTitles.toArray(new String[tabTitles.size()]), viewPager, moreTabsView, 35, 14, 12, 20);
                // Posted, so the selection runs on a later main-thread pass, after init has
                // returned.
                tabsView.post(new Runnable() {
                    @Override
                    public void run() {
                        tabsView.setCurrentItem(selectedTabIndex);
                    }
                });
            }
        });
    }


    void initViewPager() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new VideoTabPagerAdapter(getSupportFragmentManager()));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swiping the pager moves the tab strip's selection to the same position.
                tabsView.setCurrentItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    class VideoTabPagerAdapter extends FragmentPagerAdapter {

        public VideoTabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Each page is built from the type id at its position, -1 for the "全部" page.
            return VideoListFragment.newInstance(tabTypeIds.get(i));
        }

        @Override
        public int getCount() {
            return tabTitles.size();
        }
    }
}
