/*
 * Shows a full-screen pager of images handed over in the intent, with a page indicator and buttons
 * to save, share, comment and go back. Each page builds either a GifImageView, whose bytes are
 * downloaded on a background executor and applied on the UI thread, or a ZoomImageView loaded by
 * ImageLoader that toggles the top and bottom bars on tap. GIF views are tracked in a list so
 * their animation can be stopped when a page is destroyed or the activity ends. mCurrentPos
 * follows the selected page and drives the indicator, the saved file and the shared content, and
 * onResume refreshes the comment count when an object id was passed.
 */
package com.dallevex.sylavio.activity.web;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.comment.CommentActivity;
import com.dallevex.sylavio.share.SharePlaformActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.ZoomImageView;
import com.sylavio.app.widget.gifsupport.GifImageView;
import com.sylavio.base.AppExecutors;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.JsToJavaResponse;
import com.sylavio.model.entity.ShareEntity;
import com.sylavio.model.result.CommentLikeNumResult;
import com.sylavio.util.ToastUtil;
import com.sylavio.util.network.HttpClientHolder;
import com.umeng.message.PushAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
*相册或文章图片查看
 */
public class WebBigImageActivity extends Activity {

    /**
     * Size of the read buffer in both the download-to-file loop and copy, and of the buffered
     * stream wrappers.
     */
    private static final int IO_BUFFER_SIZE = 1024;

    private View mTopView;
    private View mBottomView;
    private ImageView mDownloadIv;
    private ImageView mShareIv;
    private ImageView mReturnIv;
    private TextView mCommentTv;
    private TextView mIndicatorTv;
    private WebBigImageActivity mContext;
    /**
     * Set once from the intent's images extra; the pager count, indicator total and each page's
     * src and alt all come from it.
     */
    private List<JsToJavaResponse.ImageItem> mImageSmallImageList;
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Zero-based index of the selected page, updated by onPageSelected and read when saving or
     * sharing.
     */
    private int mCurrentPos;
    /**
     * Total shown after the slash in the indicator; fixed at creation.
     */
    private int mCount;
    private String mObjectId;
    private ProgressBar mProgressBar;
    /**
     * Whether the top and bottom bars are showing; toggleBars flips it.
     */
    private boolean mVisibleView = true;
    /**
     * Live GIF views: added when a GIF page is built and removed in destroyItem, so onDestroy
     * stops only those still in the pager.
     */
    private ArrayList<ImageView> mGifImageView = new ArrayList<ImageView>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.web_big_image_activity);

        DisplayMetrics dm = new DisplayMetrics();
        // Screen pixel size, later passed to fitToScreen once a still image has loaded.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.mScreenWidth = dm.widthPixels;
        this.mScreenHeight = dm.heightPixels;

        mContext = this;
        mObjectId = getIntent().getStringExtra("objectId");
        mImageSmallImageList = (List<JsToJavaResponse.ImageItem>) getIntent().getSerializableExtra("images");
        // The position extra is treated as 1-based: 3 becomes index 2. Values of 0 or less are
        // left as they are, so 0 and 1 both open the first page.
        mCurrentPos = getIntent().getIntExtra("position",0);
        if (mCurrentPos > 0){
            mCurrentPos --;
        }
        mCount = mImageSmallImageList.size();

        mProgressBar = (ProgressBar) this.findViewById(R.id.progress);
        mCommentTv = (TextView) this.findViewById(R.id.comment_text);
        mReturnIv = (ImageView) this.findViewById(R.id.back);
        mDownloadIv = (ImageView) this.findViewById(R.id.download_iv);
        mShareIv = (ImageView) this.findViewById(R.id.share_iv);
        mCommentTv.setOnClickListener(click_listener);
        mReturnIv.setOnClickListener(click_listener);
        mDownloadIv.setOnClickListener(click_listener);
        mShareIv.setOnClickListener(click_listener);

        mTopView = this.findViewById(R.id.top_view);
        mBottomView = this.findViewById(R.id.bottom_view);
        mIndicatorTv = (TextView) this.findViewById(R.id.indicator_tv);
        // Scrolling movement lets a long caption inside the indicator be scrolled.
        mIndicatorTv.setMovementMethod(ScrollingMovementMethod.getInstance());

        ViewPager viewPager = (ViewPager) findViewById(R.id.images_pager);
        ImagePageAdapter adapter = new ImagePageAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(pager_listener);
        viewPager.setCurrentItem(mCurrentPos);
        // The pager already sits on item 0, so selecting 0 raises no page-change callback; calling
        // onPageSelected directly fills the indicator for the first page.
        if (mCurrentPos == 0) {
            pager_listener.onPageSelected(mCurrentPos);
        }
        
        /*****************
         * 统计应用启动数据
         * 包含日活跃统计
         *******************/
        PushAgent.getInstance(this).onAppStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the count refreshes after returning from the comment screen; a
        // null or blank id skips the request.
        if (mObjectId != null && !"".equals(mObjectId.trim())){
            postGetLikeCommentCount(mObjectId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Every tracked view was created as a GifImageView, so the cast holds.
        for(ImageView gifiv : mGifImageView){
            ((GifImageView) gifiv).stopAnimation();
        }
    }

    ViewPager.OnPageChangeListener pager_listener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int arg0) {
            // The indicator shows the 1-based page number over mCount with the image's alt text as
            // caption.
            mIndicatorTv.setText(getSpannableString(String.valueOf(
                            arg0 + 1),
                    mImageSmallImageList.get(arg0).getAlt()));
            mCurrentPos = arg0;
        }

    };

    View.OnClickListener click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.download_iv:
                    // Network and file work runs on the shared executor, off the UI thread.
                    AppExecutors.getInstance().getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            // The target folder is Pictures/mctools under external storage.
                            String rootPath = Environment.getExternalStorageDirectory() + File.separator + "Pictures"
                                    + File.separator + "mctools" + File.separator;
                            File fileDir = new File(Environment.getExternalStorageDirectory(), "Pictures");

                            // mkdir creates a single level, so Pictures is made before its mctools
                            // subfolder.
                            if (!fileDir.exists()) {
                                fileDir.mkdir();
                            }
                            fileDir = new File(rootPath);
                            if (!fileDir.exists()) {
                                fileDir.mkdir();
                            }
                            // The image is picked by mCurrentPos at the moment the task runs.
                            String url = mImageSmallImageList.get(mCurrentPos).getSrc();
                            // The file name is the text after the last slash: a src ending in
                            // /a/b.jpg saves as b.jpg, overwriting any file of that name.
                            String fileName = url.substring(url.lastIndexOf("/") + 1);
                            File f = new File(fileDir, fileName);
                            // The URL goes through HttpClientHolder.redirect before opening;
                            // try-with-resources closes both streams even when a read fails.
                            try (FileOutputStream fileout = new FileOutputStream(f);
                                 BufferedInputStream bis = new BufferedInputStream(new URL(HttpClientHolder.redirect(url)).openStream(), IO_BUFFER_SIZE)) {
                                byte[] buffer = new byte[IO_BUFFER_SIZE];
                                int readLen = 0;
                                while ((readLen = bis.read(buffer)) != -1) {
                                    fileout.write(buffer, 0, readLen);
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                // On an I/O failure the task stops here, with no scan broadcast
                                // and no toast.
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                                return;
                            }
                            // Asks the media scanner to index the new file so it appears in
                            // galleries.
                            sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                                    Uri.parse("file://" + f.getAbsolutePath())));
                            // Toasts are shown from the UI thread, hence the hop back from the
                            // executor.
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.toast_save_image_success));
                                }
                            });
                        }
                    });
                    break;
                case R.id.share_iv:
                    shareWithOthers();
                    break;
                case R.id.comment_text:
                    startCommentActivity(false);
                    break;
                case R.id.back:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    class ImagePageAdapter extends PagerAdapter {

        public ImagePageAdapter() {
        }

        @Override
        public Object instantiateItem(View container, int position) {
            final String url = mImageSmallImageList.get(position).getSrc();
            final ImageView imageRef;
            // The suffix test is case-sensitive: an address ending in .GIF takes the still-image
            // branch.
            if (url.endsWith(".gif")){
                imageRef = new GifImageView(mContext);
                // Tracked so destroyItem and onDestroy can stop its animation.
                mGifImageView.add(imageRef);
                AppExecutors.getInstance().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try (BufferedInputStream bis = new BufferedInputStream(new URL(HttpClientHolder.redirect(url)).openStream(), IO_BUFFER_SIZE)) {

                            // The whole GIF is read into memory first because setBytes takes a
                            // byte array.
                            final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                            final BufferedOutputStream out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
                            copy(bis, out);
                            // Flushing pushes the buffered tail into dataStream; without it
                            // toByteArray could miss the last bytes.
                            out.flush();
                            final byte[] data = dataStream.toByteArray();
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Errors from setBytes or startAnimation are only logged.
                                    try {
                                        ((GifImageView)imageRef).setBytes(data);
                                        ((GifImageView)imageRef).startAnimation();
                                        mProgressBar.setVisibility(View.GONE);
                                    } catch (Exception e) {
                                        Log.e("WebBigImageActivity", e.toString());
                                    }
                                }
                            });
                        } catch (IOException e) {
                            // On a network failure the spinner is hidden on the UI thread and the
                            // page stays blank.
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressBar.setVisibility(View.GONE);
                                }
                            });
                            Log.e("WebBigImageActivity", e.toString());
                        }
                    }
                });
            }else {
                // Non-GIF pages fill the pager, and tapping them shows or hides the bars.
                imageRef = new ZoomImageView(mContext);
                imageRef.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                imageRef.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ((ZoomImageView) imageRef).setOnClickListenerNative(new ZoomImageView.OnClickListenerNative() {
                    @Override
                    public void onClick() {
                        toggleBars();
                    }
                });
                // Only this branch shows the spinner; both load callbacks hide it again.
                mProgressBar.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(mContext, url, imageRef, new ImageLoader.ImageLoadCallback() {
                    @Override
                    public void onSuccess() {
                        // On success the image is fitted to the screen size recorded in onCreate.
                        mProgressBar.setVisibility(View.GONE);
                        ((ZoomImageView)imageRef).fitToScreen(mScreenWidth,mScreenHeight);
                    }

                    @Override
                    public void onError() {
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
            }
            ((ViewPager) container).addView(imageRef, 0);
            // The view itself is the page key, which isViewFromObject compares by identity.
            return imageRef;
        }

        @Override
        public int getCount() {
            return mImageSmallImageList == null ? 0 : mImageSmallImageList.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            // GIF pages leave the tracked list and stop animating before their view is removed.
            if (object instanceof GifImageView){
                mGifImageView.remove(object);
                ((GifImageView) object).stopAnimation();
            }
            ((ViewPager) container).removeView((ImageView) object);
        }
    }

    /**
     * Builds the indicator text from four spans sized in dip. With left "2", mCount 5 and content
     * "Bridge\nBuilt in spring" it yields "2" at 24, "/5" at 12, "Bridge" with five leading spaces
     * at 15, and a newline plus "Built in spring" at 13. The number and count share one
     * translucent white, the title and text another.
     */
    private SpannableStringBuilder getSpannableString(String left, String content){
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpannableString spannableStringLeft = new SpannableString(left);
        spannableStringLeft.setSpan(new AbsoluteSizeSpan(24, true), 0, spannableStringLeft.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableStringLeft.setSpan(new ForegroundColorSpan(Color.parseColor("#5fffffff")), 0, spannableStringLeft.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        SpannableString spannableStringCenter = new SpannableString("/"+mCount);
        spannableStringCenter.setSpan(new AbsoluteSizeSpan(12, true), 0, spannableStringCenter.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableStringCenter.setSpan(new ForegroundColorSpan(Color.parseColor("#5fffffff")), 0, spannableStringCenter.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        String title = content;
        String words = "  ";
        // Only the first two lines are used. With no newline the whole content is the title and
        // the second line is two spaces; "Bridge\n" splits into one element because split drops
        // trailing empty strings, so the second line also stays two spaces.
        if (content.contains("\n")){
            String[] contents = content.split("\n");
            title = contents[0];
            if (contents.length>1){
                words = contents[1];
            }
        }

        SpannableString spannableStringRightTitle = new SpannableString("     "+title);
        spannableStringRightTitle.setSpan(new AbsoluteSizeSpan(15, true), 0, spannableStringRightTitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableStringRightTitle.setSpan(new ForegroundColorSpan(Color.parseColor("#ccffffff")), 0, spannableStringRightTitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        SpannableString spannableStringRightWords = new SpannableString("\n"+words);
        spannableStringRightWords.setSpan(new AbsoluteSizeSpan(13, true), 0, spannableStringRightWords.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableStringRightWords.setSpan(new ForegroundColorSpan(Color.parseColor("#ccffffff")), 0, spannableStringRightWords.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        builder.append(spannableStringLeft).append(spannableStringCenter).append(spannableStringRightTitle).append(spannableStringRightWords);
        return builder;
    }

    private void toggleBars(){
        // Hiding sends the bottom bar down and the top bar up; showing reverses both directions.
        if(mVisibleView){
            AnimationHandler.disappear(mBottomView, AnimationHandler.TOP_TO_BOTTOM);
            AnimationHandler.disappear(mTopView, AnimationHandler.BOTTOM_TO_TOP);
            mVisibleView = false;
        } else {
            AnimationHandler.display(mBottomView, AnimationHandler.BOTTOM_TO_TOP);
            AnimationHandler.display(mTopView, AnimationHandler.TOP_TO_BOTTOM);
            mVisibleView = true;
        }
    }

    private void shareWithOthers(){
        ShareEntity entity = new ShareEntity();
        entity.setTitle(getResources().getString(R.string.public_mctools_image_share));
        // Shares the current image: its src serves as both target and image URL, and its alt as
        // the text.
        entity.setTagUrl(mImageSmallImageList.get(mCurrentPos).getSrc());
        entity.setImgUrl(mImageSmallImageList.get(mCurrentPos).getSrc());
        entity.setContent(mImageSmallImageList.get(mCurrentPos).getAlt());
        Intent intent =  new Intent(mContext, SharePlaformActivity.class);
        intent.putExtra("ShareEntity", entity);
        startActivity(intent);
    }

    /**
     * 启动评论页面
     */
    private void startCommentActivity(boolean focus){
        Intent intent = new Intent(mContext, CommentActivity.class);
        // The comment screen receives resource type 1 with this object id; the comment button
        // passes focus false.
        intent.putExtra("resourceType", 1);
        intent.putExtra("objectId",mObjectId);
        intent.putExtra("focus", focus);

        mContext.startActivity(intent);
    }

    /**
     * Copies until read returns -1; flushing and closing are left to the caller.
     */
    private static void copy(InputStream from, OutputStream to)
            throws IOException {
        byte[] buf = new byte[IO_BUFFER_SIZE];
        while (true) {
            int bytesRead = from.read(buf);
            if (bytesRead == -1) {
                break;
            }
            to.write(buf, 0, bytesRead);
        }
    }

    /**
     * 批量获取点赞和评论数
     * @param objectId
     */
    private void postGetLikeCommentCount(String objectId) {
        Map<String, String> screen_map = ((MyApplication) mContext.getApplicationContext()).getCookies();
        String tk = ((MyApplication) mContext.getApplicationContext()).getToken();
        long userId = ((MyApplication) mContext.getApplicationContext()).getLoginUserId();
        // Asks for counts of this object with type "2"; isCanceled reports true once the activity
        // is finishing.
        ApiHolder.getFriendApi().getLikeCount(screen_map, tk, userId, objectId, "2",
                new ApiCallback2<CommentLikeNumResult>() {
                    @Override
                    public boolean isCanceled() {
                        return isFinishing();
                    }
                    @Override
                    public void onApiFailure(int code, String msg) {
                        ToastUtil.showToast(mContext, msg);
                    }

                    @Override
                    public void onApiSuccess(CommentLikeNumResult result) {
                        int comment = result.getComment();
                        // The comment count is put before a localized suffix, and the label is
                        // then made visible.
                        mCommentTv.setText(comment + mContext.getResources().getString(R.string.comment_count_number));
                        mCommentTv.setVisibility(View.VISIBLE);
                    }
                });
    }
}
