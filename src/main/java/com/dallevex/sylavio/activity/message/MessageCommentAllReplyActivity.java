package com.dallevex.sylavio.activity.message;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.app.widget.CustomViewPager;
import com.sylavio.app.widget.MyHorizontalScrollView;

public class MessageCommentAllReplyActivity extends BaseActionBarActivity implements ViewPager.OnPageChangeListener {

    // ViewPager 的适配器
    private ReplyPagerAdapter pagerAdapter;
    // 分类标题头
    private MyHorizontalScrollView tabBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_reply);

        setActionBarTitle(getResources().getString(R.string.message_comment_reply_title));

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        pagerAdapter = new ReplyPagerAdapter(getSupportFragmentManager());

        CustomViewPager mBoutiquePager = (CustomViewPager) findViewById(R.id.pager);
        tabBar = (MyHorizontalScrollView) findViewById(R.id.top_bar);
        String[] labels = new String[] {"社区回复", "评论回复"};
        tabBar.setupWithPager(this, 2, labels, mBoutiquePager);
        mBoutiquePager.setAdapter(pagerAdapter);
        mBoutiquePager.setOnPageChangeListener(this);
        mBoutiquePager.setCurrentItem(0);
        mBoutiquePager.setOffscreenPageLimit(2);
        mBoutiquePager.setCanScroll(true);
    }

    public void showRedPoint(int tabIndex) {
        if (tabBar != null) {
            tabBar.setRedPointItem(tabIndex);
        }
    }

    public void clearRedPoint(int tabIndex) {
        if (tabBar != null) {
            tabBar.clearRedPointItem(tabIndex);
        }
    }

    class ReplyPagerAdapter extends FragmentPagerAdapter {

        public ReplyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            BaseMessageReplyFragment _fragment = null;
            switch (position) {
                case 0: {
                    _fragment = new MessageReplyListFragment();
                    break;
                }
                case 1: {
                    _fragment = new MessageReplyFragment();
                    break;
                }
                default:
                    _fragment = null;
            }
            return _fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int arg0) {
        tabBar.setCurrentItem(arg0);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

}
