/*
 * Shows a full-screen, swipeable preview of the images in a "filelist" bundle's "allfilelist"
 * list, opened at page "pos"; nothing can be selected here. A counter shows the visible page
 * number over the "pickNum" extra, and the page listener keeps it current. Each page loads its
 * file scaled to a fixed height through ImageLoader. Leaving returns only a page index: the
 * current one with code 1 from the upload button, or -1 with RESULT_CANCELED from back.
 */
package com.dallevex.sylavio.activity.mycontribute.imagechoose;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.util.DensityUtil;

import java.io.File;
import java.util.ArrayList;

public class PreviewImageContributeActivity extends Activity implements OnClickListener {
    private PreviewImageContributeActivity activity;
    private boolean pendingFirstLoad;
    private ViewPager viewPager;
    private Button uploadButton;
    private ImageView backButton;

    private TextView countText;
    private ArrayList<String> imagePaths = new ArrayList<>();
    private int maxPickNum = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contribute_image_preview_custom);

        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        window.getDecorView().setPadding(0, 0, 0, 0);
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.windowAnimations = R.style.mydialog;// 设置窗口弹出动画
        window.setAttributes(layoutParams);

        activity = this;
        pendingFirstLoad = true;
        maxPickNum = getIntent().getIntExtra("pickNum", -1);
        final int pos = getIntent().getIntExtra("pos", 0);
        final Bundle bundle = getIntent().getBundleExtra("filelist");
        // A missing bundle or key leaves the list empty, so the pager shows no pages.
        if (bundle != null) {
            imagePaths.clear();
            if (bundle.getStringArrayList("allfilelist") != null) {
                imagePaths.addAll(bundle.getStringArrayList("allfilelist"));
            }
        }

        uploadButton = (Button) findViewById(R.id.upload_bt);
        uploadButton.setOnClickListener(this);
        countText = (TextView) findViewById(R.id.show_tv);
        // This zero-based text is soon replaced. The direct call or setCurrentItem below both
        // reach onPageSelected, which shows position + 1.
        countText.setText(pos + "/" + maxPickNum);

        backButton = (ImageView) findViewById(R.id.back_iv);
        backButton.setOnClickListener(this);
        // 设置ViewPager的默认项, 并设置它的监听事件
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        PreviewContributeAdapter mAdapter = new PreviewContributeAdapter();
        viewPager.setAdapter(mAdapter);
        viewPager.setOnPageChangeListener(pageChangeListener);
        // ViewPager does not report page 0 as a change, since it is already current after
        // setAdapter. The listener is therefore called directly to set the counter.
        if (pos == 0) {
            pageChangeListener.onPageSelected(pos);// 解决第一个点击预览事件不调用该方法
        } else {
            viewPager.setCurrentItem(pos);
        }
    }

    class PreviewContributeAdapter extends PagerAdapter {

        public PreviewContributeAdapter() {
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ImageView imageView = new ImageView(activity);
            imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ScaleType.FIT_CENTER);
            String filePath = imagePaths.get(position);
            if (pendingFirstLoad) {
                pendingFirstLoad = false;
            }

            // The bounds-only decode gives the file's size without pixels. The target is 200 dp
            // high, with the width kept to the same ratio: 1000x500 at density 2 gives 400 px high
            // and 2.0 * 400 = 800 px wide.
            Options options = new Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;
            float widthHeightRatio = (float) imageWidth / (float) imageHeight;
            int height = DensityUtil.dpToPx(activity, 200);
            int width = (int) (widthHeightRatio * height);
            ImageLoader.loadResized(activity, new File(filePath), imageView, null, width, height, new ImageLoader.ImageLoadCallback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {

                        }
                    }
            );
            ((ViewPager) container).addView(imageView);
            return imageView;
        }

        @Override
        public int getCount() {
            return imagePaths == null ? 0 : imagePaths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is keyed by its own ImageView, matching what instantiateItem adds and
            // destroyItem removes.
            return view == object;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((ImageView) object);
        }
    }

    /**
     * Only a page index goes back, with no selection. A cancel sends -1, which the caller can tell
     * apart from page 0.
     */
    private void returnResult(int resultCode) {
        final Intent intent = new Intent();
        if (resultCode == Activity.RESULT_CANCELED) {
            intent.putExtra("pos", -1);
        } else {
            intent.putExtra("pos", viewPager.getCurrentItem());
        }
        setResult(resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        returnResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.upload_bt:
                // Code 1 returns the index of the page on screen when the button is pressed.
                returnResult(1);
                finish();
                break;
            case R.id.back_iv:
                returnResult(Activity.RESULT_CANCELED);
                finish();
                break;
        }
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // Pages are zero-based, so the first page reads "1/" followed by the pickNum extra.
            // Here pickNum serves only as the counter's denominator.
            countText.setText(position + 1 + "/" + maxPickNum);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
}
