/*
 * Shows a full-screen, swipeable preview of images and lets the user tick or untick each one
 * within a limit. The caller sends "pickNum", a start page "pos" and a "filelist" bundle holding
 * the selection plus, under "allfilelist", the list to page through. The pager adapter builds each
 * page: GIFs are read as bytes on a background executor and handed to a GifImageView on the UI
 * thread, while other images go through ImageLoader. The page listener keeps the check icon in
 * step with the visible page. Back, the back icon and upload each return the edited selection,
 * upload with code 1 and the others with RESULT_CANCELED.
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
import com.sylavio.app.widget.gifsupport.GifImageView;
import com.sylavio.base.AppExecutors;
import com.sylavio.util.FileUtil;
import com.sylavio.util.ToastUtil;
import com.sylavio.util.network.HttpClientHolder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

public class PreviewImageActivity extends Activity implements OnClickListener {
    private PreviewImageActivity activity;
    private boolean pendingFirstLoad;
    private ViewPager viewPager;
    private Button uploadButton;
    private ImageView backButton;
    private ImageView checkButton;

    private TextView countText;
    private ArrayList<String> selectedPaths = new ArrayList<>();
    private ArrayList<String> allPaths = new ArrayList<>();
    private int maxPickNum = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contribute_image_preview);

        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Clearing the decor padding and stretching the window to MATCH_PARENT makes the preview
        // fill the display.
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
        // Each list is filled only when its key is present, so a missing bundle or key leaves that
        // list empty.
        if (bundle != null) {
            selectedPaths.clear();
            if (bundle.getStringArrayList("filelist") != null) {
                selectedPaths.addAll(bundle.getStringArrayList("filelist"));
            }
            allPaths.clear();
            if (bundle.getStringArrayList("allfilelist") != null) {
                allPaths.addAll(bundle.getStringArrayList("allfilelist"));
            }
        }

        uploadButton = (Button) findViewById(R.id.upload_bt);
        uploadButton.setOnClickListener(this);
        countText = (TextView) findViewById(R.id.show_tv);
        countText.setText(selectedPaths.size() + "/" + maxPickNum);

        backButton = (ImageView) findViewById(R.id.back_iv);
        checkButton = (ImageView) findViewById(R.id.check_iv);
        backButton.setOnClickListener(this);
        checkButton.setOnClickListener(this);

        // 设置ViewPager的默认项, 并设置它的监听事件
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        PreviewPagerAdapter mAdapter = new PreviewPagerAdapter();
        viewPager.setAdapter(mAdapter);
        viewPager.setOnPageChangeListener(pageChangeListener);
        // ViewPager reports a selection only when the page changes, and page 0 is already current
        // after setAdapter. The listener is therefore called directly so the check icon is set.
        if (pos == 0) {
            pageChangeListener.onPageSelected(pos);// 解决第一个点击预览事件不调用该方法
        } else {
            viewPager.setCurrentItem(pos);
        }
    }

    class PreviewPagerAdapter extends PagerAdapter {

        public PreviewPagerAdapter() {
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Each page is a new view chosen by the path's suffix. A path starting with "http",
            // which also covers "https", is treated as remote.
            final String path = allPaths.get(position);

            ImageView imageView;
            if (path.endsWith(".gif")) {
                imageView = new GifImageView(activity);

                final ImageView gifView = imageView;
                // Reading runs off the UI thread. The view joins the pager at once and gets its
                // bytes later, so a failed read leaves a blank page and a stack trace.
                AppExecutors.getInstance().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            byte[] bytes;
                            if (path.startsWith("http")) {
                                BufferedInputStream in = new BufferedInputStream(new URL(HttpClientHolder.redirect(path)).openStream(), 1024);
                                try {
                                    final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                                    BufferedOutputStream out = new BufferedOutputStream(dataStream, 1024);
                                    copyStream(in, out);
                                    // The flush moves the last buffered block into dataStream
                                    // before its bytes are taken. Without it, up to 1024 bytes
                                    // could be missing.
                                    out.flush();
                                    bytes = dataStream.toByteArray();
                                } finally {
                                    in.close();
                                }
                            } else {
                                bytes = FileUtil.readBytes(path);
                            }

                            final byte[] bytesFinal = bytes;
                            // Views must be changed on the UI thread, so setting the bytes and
                            // starting the animation is posted back there.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ((GifImageView) gifView).setBytes(bytesFinal);
                                        ((GifImageView) gifView).startAnimation();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                imageView = new ImageView(activity);
                if (path.startsWith("http")) {
                    ImageLoader.loadImage(activity, path, imageView, true);
                } else {
                    // 加载本地图片
                    Options options = new Options();
                    // A bounds-only decode reads the size without loading pixels. If either side
                    // exceeds 480, both are halved once: 1200x800 asks for 600x400, 4000x3000
                    // still asks for 2000x1500, and 400x300 is kept as is.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    int imageWidth = options.outWidth;
                    int imageHeight = options.outHeight;
                    if (imageWidth > 480 || imageHeight > 480) {
                        imageWidth = (int) (imageWidth * 0.5f);
                        imageHeight = (int) (imageHeight * 0.5f);
                    }
                    ImageLoader.loadResized(activity, new File(path), imageView, null, imageWidth, imageHeight, new ImageLoader.ImageLoadCallback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                        }
                    });
                }
            }
            imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ScaleType.FIT_CENTER);

            if (pendingFirstLoad) {
                pendingFirstLoad = false;
            }

            ((ViewPager) container).addView(imageView);
            return imageView;
        }

        @Override
        public int getCount() {
            return allPaths == null ? 0 : allPaths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is keyed by its own view, which is what instantiateItem returns and
            // destroyItem removes.
            return view == object;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((ImageView) object);
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 at the end of the stream. Neither stream is
     * closed here.
     */
    private static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] bytes = new byte[1024];
        while (true) {
            int count = inputStream.read(bytes);
            if (count == -1) {
                break;
            }
            outputStream.write(bytes, 0, count);
        }
    }

    /**
     * Sends the selection back in the same nested "filelist" shape the caller sent, which
     * AImgFileListActivity reads in onActivityResult.
     */
    private void returnResult(int resultCode) {
        final Intent intent = new Intent();
        final Bundle bd = new Bundle();
        bd.putStringArrayList("filelist", selectedPaths);
        intent.putExtra("filelist", bd);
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
                // Code 1 makes the list screen pass the selection on and close as well.
                returnResult(1);
                finish();
                break;
            case R.id.back_iv:
                returnResult(Activity.RESULT_CANCELED);
                finish();
                break;
            case R.id.check_iv:
                // Toggles the visible image. A chosen one is removed; an unchosen one is added
                // only while under the limit. With maxPickNum 3 and three chosen, a toast appears
                // and the icon stays unchecked.
                int currentItem = viewPager.getCurrentItem();
                String path = allPaths.get(currentItem);
                if (selectedPaths.contains(path)) {// 已经选取
                    selectedPaths.remove(path);
                    checkButton.setImageResource(R.drawable.contribute_photo_unchecked);
                } else {
                    if (selectedPaths.size() < maxPickNum) { // 未选取
                        selectedPaths.add(path);
                        checkButton.setImageResource(R.drawable.contribute_photo_selected);
                    } else {
                        ToastUtil.showSingleToast(activity, String.format(getResources().getString(R.string.contribute_choose_image_warning), maxPickNum));
                    }
                }
                countText.setText(selectedPaths.size() + "/" + maxPickNum);
                break;
        }
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // Sets the check icon from whether the shown page's path is in the selection. This
            // keeps it right after swipes and after the direct call in onCreate.
            String path = allPaths.get(position);
            if (selectedPaths.contains(path)) {
                checkButton.setImageResource(R.drawable.contribute_photo_selected);
            } else {
                checkButton.setImageResource(R.drawable.contribute_photo_unchecked);
            }

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
}
