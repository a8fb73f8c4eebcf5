package com.dallevex.sylavio.activity.message;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.widget.CustomTabsView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.core.channel.AppPrefs;
import com.sylavio.model.entity.MessageCenterCounts;
import com.sylavio.persistence.OfficialMessageStore;
import com.sylavio.persistence.TieMessageStore;

/**
 * 消息中心
 */
public class MessageFragmentActivity extends BaseActionBarActivity {

    private ViewPager viewPager;
    private CustomTabsView tabsView;

    /**
     * 显示的Tab标签数组
     */
    private String[] tabTitles = new String[] { "官方消息", "帖子/评论" };

    /**
     * 官方消息 未读数 存量基数
     */
    private int officialUnreadBase;

    /**
     * 评论消息 未读数 存量基数
     */
    private int commentUnreadBase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_main);

        setActionBarTitle(getString(R.string.my_msg));

        tabsView = (CustomTabsView) findViewById(R.id.top_tabs);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                tabsView.setCurrentItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        ImageView more = (ImageView) findViewById(R.id.more);
        tabsView.init(this, tabTitles, viewPager, more, 35, 14, 12, 20);

        refreshOfficialCount();
        refreshCommentCount();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshOfficialCount();
        refreshCommentCount();
    }

    public void refreshOfficialCount() {
        OfficialMessageStore officialMessageStore = new OfficialMessageStore(this);
        officialUnreadBase = officialMessageStore.countUnread(MyApplication.getInstance().getLoginUserId());
        fetchMessageCounts(AppPrefs.getOfficialCountsTime(this), 2);
    }

    public void refreshCommentCount() {
        TieMessageStore tieMessageStore = new TieMessageStore(this);
        commentUnreadBase = tieMessageStore.countUnread(MyApplication.getInstance().getLoginUserId());
        fetchMessageCounts(AppPrefs.getTieCountsTime(this), 3);
    }

    private void fetchMessageCounts(long timestamp, final int tabType) {
        if (MyApplication.getInstance().isLoggedIn()) {
            ApiHolder.getMessageApi().getMessageCountsById(timestamp, tabType, new ApiCallback2() {
                @Override
                public boolean isCanceled() {
                    return false;
                }

                @Override
                public void onApiSuccess(Object object) {
                    MessageCenterCounts messageCenter = (MessageCenterCounts)object;
                    if (messageCenter != null && messageCenter.index != null) {
                        if (tabType == 2) {
                            int count = messageCenter.index.count + officialUnreadBase;
                            if (count > 0) {
                                tabsView.setTabLabel(0, (count > 99) ? "99+" : count + "");
                            } else {
                                tabsView.clearTabLabel(0);
                            }
                            AppPrefs.setOfficialCountsTime(MessageFragmentActivity.this, messageCenter.timestamp);
                        } else if (tabType == 3) {
                            int count = messageCenter.index.count + commentUnreadBase;
                            if (count > 0) {
                                tabsView.setTabLabel(1, (count > 99) ? "99+" : count + "");
                            } else {
                                tabsView.clearTabLabel(1);
                            }
                            AppPrefs.setTieCountsTime(MessageFragmentActivity.this, messageCenter.timestamp);
                        }
                    }
                }

                @Override
                public void onApiFailure(int code, String msg) {
                }
            });
        }
    }

    class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int arg0) {
            return arg0 == 0 ? new MessageOfficialFragment() : new MessageTieFragment();
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

    }

}
