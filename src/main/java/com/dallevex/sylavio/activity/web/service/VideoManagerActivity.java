/*
 * Hosts the video management screen: a pager with a tab strip, whose adapter supplies a
 * VideoFragment page, and a storage gauge for the volume chosen for downloads. onCreate wires up
 * the pager, adapter, tab strip and page listener, then calls setRoomSize once to fill in total
 * and free space. Page selection is mirrored to the tab strip, and reaching RECORD_INDEX logs an
 * analytics event.
 */
package com.dallevex.sylavio.activity.web.service;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.app.util.StorageUtils;
import com.sylavio.app.widget.CustomViewPager;
import com.sylavio.app.widget.MyHorizontalScrollView;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.Preferences;

import java.util.List;

public class VideoManagerActivity extends BaseActionBarActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Page indices. The adapter builds a fragment only for VEDIO_INDEX.
     */
    private static final int VEDIO_INDEX = 0;
    private static final int RECORD_INDEX = 1;

    private MyHorizontalScrollView topBarScrollView;
    private CustomViewPager viewPager;
    private ClassFragment fragmentAdapter;
    private TextView tvAvailableSize, tvTotalSize;
    private ProgressBar pbCapacity;
    private Activity mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_manager);
        mContext = this;
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getResources().getString(R.string.my_video));

        topBarScrollView = (MyHorizontalScrollView) findViewById(R.id.top_bar);
        viewPager = (CustomViewPager) findViewById(R.id.detail_viewpager);
        tvAvailableSize = (TextView) findViewById(R.id.tv_available_size);
        tvTotalSize = (TextView) findViewById(R.id.tv_total_size);
        pbCapacity = (ProgressBar) findViewById(R.id.pb_capacity);

        fragmentAdapter = new ClassFragment(this.getSupportFragmentManager());
        viewPager.setAdapter(fragmentAdapter);
        viewPager.setCurrentItem(0);
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCanScroll(true);
        viewPager.setOnPageChangeListener(this);
        // Links the tab strip to the pager and labels two tabs.
        topBarScrollView.setupWithTabs(mContext, 2, new String[]{"下载视频", "录屏"}, null, viewPager, null);
        setRoomSize();
    }

    public void setRoomSize() {
        // The SD-card preference defaults to true, and is forced to false when StorageUtils
        // reports storage as unavailable.
        boolean extStorage = Preferences.VideoPrefs.isVideoStoreSd(this, true);
        if (!StorageUtils.isStorageAvailable(this)) {
            extStorage = false;
        }
        long totalSize = 0;
        long availableSize = 0;
        List<StorageUtils.StorageVolume> listStorage = StorageUtils.getStorageVolumes(this);
        if (listStorage != null && listStorage.size() > 0) {
            // Takes the first mounted removable volume for SD storage, or else the first mounted
            // non-removable one. If none match, or the volume list is empty, both sizes stay 0.
            if (extStorage) {
                for (StorageUtils.StorageVolume entity : listStorage) {
                    if (entity.isMounted() && entity.isRemovable()) {
                        totalSize = entity.getTotalSize();
                        availableSize = entity.getAvailableSize();
                        break;
                    }
                }
            } else {
                for (StorageUtils.StorageVolume entity : listStorage) {
                    if (entity.isMounted() && !entity.isRemovable()) {
                        totalSize = entity.getTotalSize();
                        availableSize = entity.getAvailableSize();
                        break;
                    }
                }
            }
        }
        // formatFileSize turns the byte counts into a short, locale-aware string with units.
        tvTotalSize.setText(getResources().getString(R.string.video_download_internal_total, Formatter.formatFileSize(this, totalSize)));

        tvAvailableSize.setText(getResources().getString(R.string.video_download_internal_available, Formatter.formatFileSize(this, availableSize)));
        // 没有找到存储卷时总大小为0，不能计算百分比
        if (totalSize > 0) {
            // Free space as a whole percentage, computed in long and converted to int through a
            // string. For 8000000000 bytes free of 32000000000, that is 25, so the bar shows 75
            // used.
            int nDownAvailablePercent = Integer.valueOf((availableSize * 100 / totalSize) + "");
            int progress = 100 - nDownAvailablePercent;
            pbCapacity.setProgress(progress);
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * getCount reports a single page, so only position 0 is requested, and that yields the
     * VideoFragment; any other position would give null.
     */
    class ClassFragment extends FragmentPagerAdapter {

        public ClassFragment(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int arg0) {
            Fragment fg = null;
            if (arg0 == VEDIO_INDEX) {
                fg = new VideoFragment();
            }
            return fg;
        }

        @Override
        public int getCount() {
            return 1;
        }

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int arg0) {
        // Keeps the tab strip's highlight in step with swipes.
        topBarScrollView.setCurrentItem(arg0);
        if (arg0 == RECORD_INDEX) {
            AnalyticsUtil.logEvent(mContext, "mine_record", null);
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }
}
