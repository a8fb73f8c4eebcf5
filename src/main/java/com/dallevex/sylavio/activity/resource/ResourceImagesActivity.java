/*
 * Shows a full-screen, swipeable pager of large images, with dot indicators and a small-image
 * placeholder behind the first page. onCreate reads the image list, the starting position and a
 * rotation value from the intent, and builds one ImageView per image before it attaches
 * ImagePagerAdapter. The adapter hands out those prebuilt views by position and starts loading the
 * big image each time a page is instantiated. A successful load hides the placeholder and the
 * spinner. Page changes update currentPosition and redraw the dots, and tapping any image finishes
 * the activity.
 */
package com.dallevex.sylavio.activity.resource;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dallevex.sylavio.R;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.util.DensityUtil;
import com.sylavio.model.entity.ResourcesImages;
import com.sylavio.util.DensityUtil;
import com.sylavio.util.ToastUtil;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * @包类名: com.dallevex.sylavio.activity.resource
 * @类描述: 资源大图轮播
 */
public class ResourceImagesActivity extends Activity {

    /**
     * Kept so the inner listener and adapter classes can use the activity as a Context.
     */
    private ResourceImagesActivity activity;
    private List<ResourcesImages> images;
    private int currentPosition;
    /**
     * Holds one view per image at the same index as images; the adapter only reads from it, so it
     * must be filled before setAdapter.
     */
    private List<View> pageViews = new ArrayList<View>();
    private LinearLayout dotContainer;
    private ImageView placeholderView;
    private ProgressBar progressBar;
    /**
     * Starts true and is flipped on the first instantiateItem, so the small placeholder image is
     * loaded only once, for the first page the adapter creates.
     */
    private boolean firstLoad;
    /**
     * Passed as a Float to ImageLoader.loadResized for every big image; it is 0 when the intent
     * has no "rotate" extra.
     */
    private int rotate;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resource_images_activity);
        getWindowManager();
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Clearing the decor padding and using MATCH_PARENT for both sizes lets the pager reach
        // the window edges.
        window.getDecorView().setPadding(0, 0, 0, 0);
        params.width = WindowManager.LayoutParams.MATCH_PARENT; // 设置宽度
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.windowAnimations = R.style.mydialog;
        window.setAttributes(params);
        activity = this;
        // The cast is unchecked; if the extra is missing, images is null and getCount returns 0,
        // so the pager shows no pages.
        images = (List<ResourcesImages>) getIntent().getSerializableExtra("imageList");
        getIntent().getStringExtra("title");
        String position = getIntent().getStringExtra("position");
        rotate = getIntent().getIntExtra("rotate", 0);
        // The position arrives as a String; "3" gives page 3, while null or "abc" makes
        // Integer.valueOf throw, and the page falls back to 0.
        try {
            currentPosition = Integer.valueOf(position);
        } catch (Exception e) {
            currentPosition = 0;
            e.printStackTrace();
        }
        firstLoad = true;
        placeholderView = (ImageView) findViewById(R.id.imgview);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        ViewPager viewPager = (ViewPager) findViewById(R.id.images_pager);
        dotContainer = (LinearLayout) findViewById(R.id.game_ad_dot);
        // Each view is created up front, so a page shown again reuses the same ImageView instead
        // of inflating a new one.
        if (images != null && images.size() > 0) {
            for (int i = 0; i < images.size(); i++) {
                ImageView img = new ImageView(activity);
                img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                img.setVisibility(View.VISIBLE);
                pageViews.add(img);
            }
        }
        viewPager.setAdapter(new ImagePagerAdapter());
        // This is set before the listener is attached, so onPageSelected does not fire for the
        // starting page; the dots for it are drawn at the end of onCreate.
        viewPager.setCurrentItem(currentPosition);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeping currentPosition in step with the pager is what lets updateDots pick the
                // focused dot.
                currentPosition = position;
                updateDots();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        updateDots();
        PushAgent.getInstance(this).onAppStart();
    }

    /**
     * Rebuilds every dot on each call rather than toggling one; with 3 images and currentPosition
     * 1 it adds normal, focus, normal, each padded 4dp on both sides, and with a single image it
     * adds none.
     */
    private void updateDots() {
        if (dotContainer != null && images != null && images.size() > 0) {
            dotContainer.removeAllViews();
            LayoutInflater mInflater = LayoutInflater.from(activity);
            if (images.size() > 1) {
                for (int i = 0; i < images.size(); i++) {
                    ImageView iv = (ImageView) mInflater.inflate(
                            R.layout.banner_image, null);
                    if (currentPosition == i) {
                        iv.setImageResource(R.drawable.indicator_focus);
                    } else {
                        iv.setImageResource(R.drawable.indicator_normal);
                    }
                    iv.setPadding(DensityUtil.dpToPx(activity, 4), 0, DensityUtil.dpToPx(activity, 4), 0);
                    dotContainer.addView(iv);
                }
            }
        }
    }

    class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return images == null ? 0 : images.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // A page is keyed by its view, because instantiateItem returns the ImageView itself as
            // the page object.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((ImageView) object);
        }

        @Override
        public Object instantiateItem(View container, final int position) {
            // The prebuilt view is reused, but its image is requested again every time the pager
            // re-creates this page.
            final ImageView iv = (ImageView) pageViews.get(position);
            final String imageUrl = images.get(position).getBigImageUrl();
            // The spinner is shown on each instantiation and hidden only in onSuccess; on failure
            // it stays visible and a toast is shown instead.
            progressBar.setVisibility(View.VISIBLE);
            if (firstLoad) {
                placeholderView.setVisibility(View.VISIBLE);
                firstLoad = !firstLoad;
                // The small image fills the placeholder view while the big one loads; it uses a
                // fixed 90 instead of rotate and the second value of the screen size.
                ImageLoader.loadResized(activity, images.get(position).getSmallImageUrl(), placeholderView, Float.valueOf(90), DensityUtil.getScreenSize(activity)[1], 0, null);
            }
            ImageLoader.loadResized(activity, imageUrl, iv, Float.valueOf(rotate), DensityUtil.getScreenSize(activity)[1], 0, new ImageLoader.ImageLoadCallback() {
                @Override
                public void onSuccess() {
                    placeholderView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    ToastUtil.showSingleToast(activity, "图片加载失败");
                }
            });
            // Any tap on an image closes the viewer.
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            ((ViewPager) container).addView(iv, 0);
            return iv;
        }
    }
}
