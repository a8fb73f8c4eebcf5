/*
 * Shows the detail screen for one resource. It takes the id from an intent extra, or from a
 * deep-link query, and rejects non-positive ids. It then fetches the resource detail and, for a
 * logged-in user, the favorite status as two independent requests. Once the detail arrives,
 * resourceDetail becomes the shared state that initViews, the popup menu, sharing and claiming all
 * read. The favorited and claimState fields are changed by network callbacks and menu actions and
 * read again each time the popup menu is built. selectTab keeps the tab bar and the two-page
 * content pager in step.
 */
package com.dallevex.sylavio.activity.resource;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.dallevex.sylavio.activity.dialog.DialogHelper;
import com.dallevex.sylavio.activity.map.CommentFragment;
import com.dallevex.sylavio.activity.setting.BindMiniActivity;
import com.dallevex.sylavio.share.SharePlaformActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.AppCommonUtil;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.GameUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.ResourceDetailEntity;
import com.sylavio.model.entity.ResourceDetailRespone;
import com.sylavio.model.entity.ResourcesImages;
import com.sylavio.model.entity.ShareEntity;
import com.sylavio.model.enums.McResourceBaseObjectTypeEnums;
import com.sylavio.model.enums.McResourceBaseTypeEnums;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.DensityUtil;
import com.sylavio.util.Executable;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Hosts an image carousel, a description/comment pager and an action menu for a resource; every UI
 * built here depends on resourceDetail being set first.
 */
public class ResourceDetailActivity extends BaseActionBarActivity {
    /**
     * Request id for the detail, favorite and claim calls; onCreate guarantees it is positive
     * before any request is sent.
     */
    private long resourceId;
    /**
     * Stays null until loadDetail's success callback stores it; initViews runs only after that,
     * because most of this class dereferences it.
     */
    private ResourceDetailEntity resourceDetail;
    /**
     * Built lazily by getShareEntity and reused, so repeated shares send the same entity.
     */
    private ShareEntity shareEntity;
    /**
     * Prompt texts handed to GameUtils.checkGameInstalled when the user tries to claim the
     * resource.
     */
    public final String[] guideMessages = new String[]{"请先启动迷你世界，并用你的迷你号登录，证明你是当前资源的作者", "请先安装迷你世界，并用你的迷你号登录，证明你是当前资源的作者"};

    /**
     * Puts the id under the same extra key that onCreate reads. NEW_TASK allows starting from a
     * non-activity context, and CLEAR_TOP removes any activities above an existing instance in the
     * task.
     */
    public static void start(Context context, long resourceId) {
        Intent intent = new Intent(context, ResourceDetailActivity.class);
        intent.putExtra("extra_string_resource_id", resourceId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A default of 0 means the extra was missing, which triggers the deep-link fallback below.
        resourceId = getIntent().getLongExtra("extra_string_resource_id", 0);
        if (resourceId <= 0) {
            // Deep-link fallback reads the resourceId query parameter. For example, a link ending
            // in ?resourceId=42 yields 42, while a non-numeric value is swallowed and leaves the
            // id at 0.
            Uri uri = getIntent().getData();
            if (uri != null) {
                String resourceIdString = uri.getQueryParameter("resourceId");
                if (!StringUtil.isEmpty(resourceIdString)) {
                    try {
                        resourceId = Long.valueOf(resourceIdString);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            // Any id still at or below zero ends the activity before setContentView, so no layout
            // is inflated and no request is made.
            if (resourceId <= 0) {
                Toast.makeText(this, "无效资源ID", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }


        setContentView(R.layout.resource_detail_activity);
        // Only loadDetail's callbacks hide this loader; loadFavoriteStatus runs alongside it and
        // never touches the loader.
        showLoading();
        loadDetail();
        loadFavoriteStatus();

        AnalyticsUtil.logEvent(getApplicationContext(), "recource_map_detail", null);
    }


    private void loadDetail() {
        // The id is sent as a decimal string.
        ApiHolder.getResourceApi().getResourceDetail(String.valueOf(resourceId), new ApiCallback2<ResourceDetailRespone>() {

            @Override
            public void onApiSuccess(ResourceDetailRespone responseModel) {
                handleResponse(responseModel);
            }

            @Override
            public boolean isCanceled() {
                // Reports the callback as canceled once the activity is finishing.
                return isFinishing();
            }

            @Override
            public void onApiFailure(int errorCode, String errorMessage) {
                // On failure the loader is hidden and the message shown, but the activity stays
                // open with its views unbound.
                hideLoading();
                ToastUtil.showToast(getApplicationContext(), errorMessage);
            }

            // A null response or one without resources leaves resourceDetail null. After the
            // loader is hidden the activity then finishes instead of calling initViews, which
            // would dereference it.
            public void handleResponse(ResourceDetailRespone responseModel) {
                if (responseModel != null && responseModel.getResources() != null) {
                    resourceDetail = responseModel.getResources();
                } else {
                    Toast.makeText(ResourceDetailActivity.this, "无效资源", Toast.LENGTH_LONG).show();
                }
                hideLoading();
                if (resourceDetail == null) {
                    finish();
                    return;
                }
                initViews();
            }
        });
    }

    private void initViews() {
        // The right-hand action bar icon opens the popup menu built by showPopupMenu.
        showRightIcon(0, R.drawable.ic_video_more_press, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v);
            }
        });
        final ViewPager pager = (ViewPager) findViewById(R.id.images_pager);
        assert pager != null;
        // Pool of page views. destroyItem pushes removed ImageViews here and instantiateItem takes
        // from it first. Only freshly created views get a click listener; reused views keep
        // theirs, which reads the position from the tag reset on each bind.
        final List<ImageView> recycledViews = new ArrayList<>();
        final List<ResourcesImages> imageList = resourceDetail.getResourcesImages();
        // This 7dp gap between pages matches the 7dp edge padding given to the first and last
        // pages.
        int pageMargin = DensityUtil.dpToPx(this, 7);
        pager.setPageMargin(pageMargin);
        pager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                // A null image list yields zero pages, so instantiateItem never indexes into it.
                return imageList == null ? 0 : imageList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view.equals(object);
            }

            @Override
            public float getPageWidth(int position) {
                // Returns the page width as a fraction of the pager width: pager height times 1.78
                // divided by screen width. For example, a 360px-tall pager on a 1080px-wide screen
                // gives 360 * 1.78 / 1080 ≈ 0.59, so about 1.7 pages are visible at once.
                return pager.getHeight() * 1.78f / DensityUtil.getScreenWidth(ResourceDetailActivity.this);
            }

            @Override
            public Object instantiateItem(final ViewGroup container, final int position) {
                ImageView imageView;
                if (recycledViews.size() > 0) {
                    imageView = recycledViews.remove(0);
                } else {
                    imageView = new ImageView(container.getContext());
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ResourceDetailActivity.this, ResourceImagesActivity.class);
                            intent.putExtra("imageList", (Serializable) imageList);
                            // The position travels as the string stored in the tag, because one
                            // listener stays attached to a view across every position it is reused
                            // for.
                            intent.putExtra("position", v.getTag().toString());
                            intent.putExtra("title", resourceDetail.getTitle());
                            intent.putExtra("rotate", 90);
                            startActivity(intent);
                        }
                    });
                }
                // position is always below getCount, so imageList is non-null here.
                ResourcesImages image = imageList.get(position);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // Only the outer pages get a 7dp inset. Middle pages reset their padding
                // explicitly because a recycled view may still carry edge padding from its
                // previous position.
                if (position == 0) {
                    imageView.setPadding(DensityUtil.dpToPx(getApplicationContext(), 7), 0, 0, 0);
                } else if (position == imageList.size() - 1) {
                    imageView.setPadding(0, 0, DensityUtil.dpToPx(getApplicationContext(), 7), 0);
                } else {
                    imageView.setPadding(0, 0, 0, 0);
                }
                // Refreshed on every bind so the click listener opens the image that is currently
                // shown.
                imageView.setTag(String.valueOf(position));
                ImageLoader.loadImage(ResourceDetailActivity.this, image.getSmallImageUrl()
                        , imageView, true, new ImageLoader.RoundedCornersTransformation(15.0F));
                // The view must be added to the container before it is returned; isViewFromObject
                // then matches the view with the returned object by equality.
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Returns the view to the pool for the next instantiateItem call.
                container.removeView((ImageView) object);
                recycledViews.add((ImageView) object);
            }
        });
        View tabBar = findViewById(R.id.tab_bar);
        assert tabBar != null;
        // Tab indices 0 and 1 are the same indices the content pager uses, so selectTab can drive
        // both.
        tabBar.findViewById(R.id.tab_desc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(0);
            }
        });
        tabBar.findViewById(R.id.tab_comment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1);
            }
        });
        ViewPager contentPager = (ViewPager) findViewById(R.id.pager);
        assert contentPager != null;
        // Page 0 is the description fragment built from resourceDetail. Page 1 is a comment list
        // keyed by the resource's id, with the remaining constructor arguments passed as given.
        contentPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return ResourceDetailFragment.newInstance(resourceDetail);
                } else {
                    return new CommentFragment(String.valueOf(resourceDetail.getId()),
                            2, false);
                }
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        contentPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab bar in sync when the user swipes. selectTab ignores the current
                // index, so this and its setCurrentItem call cannot loop.
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // selectedTab starts at -1, so this first call always highlights the description tab.
        selectTab(0);
    }

    /**
     * -1 means no tab is selected yet, which tells selectTab there is no previous tab to clear.
     */
    private int selectedTab = -1;

    /**
     * Tri-state cache: -1 means not yet computed, 0 means not the author and 1 means the author or
     * claimed. isAuthor fills it lazily, and a successful claim sets it to 1.
     */
    private int claimState = -1;
    /**
     * Starts false. It is changed only by loadFavoriteStatus and by the add/remove favorite
     * callbacks.
     */
    private boolean favorited = false;

    /**
     * Builds a new three-row popup list on every tap, so its labels and icons reflect the current
     * favorited and claimState values.
     */
    private void showPopupMenu(View anchorView) {
        final ListView listView = new ListView(anchorView.getContext());
        listView.setDividerHeight(0);
        listView.setDivider(null);
        final ResourceDetailActivity activity = this;
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // Row order is fixed: 0 favorite, 1 claim, 2 share. onItemClick below depends on
                // the same order.
                return 3;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = activity.getLayoutInflater().inflate(R.layout.option_menu_item, null);
                }
                // Titles and icons are picked per position from parallel arrays; the first
                // isAuthor call here may compute and cache claimState.
                String collectText = favorited ? "取消收藏" : "收藏";
                String claimedText = isAuthor() ? "已认领" : "认领";
                int[] iconResIds = new int[]{favorited ? R.drawable.ic_collect : R.drawable.ic_uncollect, isAuthor() ? R.drawable.claimed : R.drawable.claim_resource, R.drawable.ic_share};
                String[] titles = new String[]{collectText, claimedText, "分享"};
                TextView tvText = (TextView) convertView.findViewById(R.id.text_title);
                tvText.setText(titles[position]);
                Drawable drawable = ContextCompat.getDrawable(activity, iconResIds[position]);
                // setCompoundDrawables uses the drawable's current bounds, so bounds must be set
                // first or the icon would not draw.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                tvText.setCompoundDrawablePadding(DensityUtil.dpToPx(activity, 4));
                tvText.setCompoundDrawables(drawable, null, null, null);
                return convertView;

            }
        });
        // Fixed 150dp popup width; the horizontal offset below is derived from it.
        int width = DensityUtil.dpToPx(this, 150);
        final PopupWindow window = new PopupWindow(listView, width, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setContentView(listView);
        window.setOutsideTouchable(true);
        window.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_pop_background));
        int[] location = new int[2];
        anchorView.getLocationInWindow(location);
        View rightIconView = (View) anchorView.getParent();
        int offsetX = DensityUtil.dpToPx(this, 10);
        // Anchors to the icon's parent with x offset = parent width - 150dp + 10dp. For a 48dp
        // parent that is -92dp, so the 150dp popup ends 10dp past the parent's right edge.
        window.showAsDropDown(rightIconView, rightIconView.getWidth() - width + offsetX, 0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup is dismissed before any action runs, including those that only show a
                // toast.
                window.dismiss();
                if (position == 0) {
                    // Favoriting requires login; otherwise the login screen is opened. The action
                    // taken depends on the current favorited flag.
                    if (((MyApplication) getApplicationContext()).isLoggedIn()) {
                        if (favorited) {
                            removeFavorite();
                        } else {
                            addFavorite();
                        }
                    } else {
                        CommonUtils.gotoLogin(ResourceDetailActivity.this, getResources().getString(R.string.comment_need_login_tips), "资源详情页");
                    }
                } else if (position == 2) {      // 分享
                    share();
                } else {
                    // Claim checks run in order: already the author, game installed, resource has
                    // miniWorld data, user logged in, positive mini id, matching uin, and only
                    // then the claim request.
                    if (isAuthor()) {
                        ToastUtil.showToast(getApplicationContext(), "该资源已认领");
                    } else {
                        if (GameUtils.checkGameInstalled(activity, guideMessages)) {
                            if (resourceDetail.miniWorld != null) {
                                if (!((MyApplication) getApplicationContext()).isLoggedIn()) {
                                    CommonUtils.gotoLogin(ResourceDetailActivity.this, getResources().getString(R.string.comment_need_login_tips), "资源详情页");
                                } else {
                                    if (((MyApplication) getApplicationContext()).getMiniId() <= 0) {
                                        // Without a bound mini id, a dialog is shown whose
                                        // callback opens BindMiniActivity only when its first
                                        // value equals 1.
                                        DialogHelper.showSwitchGameDialog(ResourceDetailActivity.this,
                                                null, "请先绑定迷你账号，以便证明你是该资源作者", "去绑定", null, false, true, new Executable() {
                                                    @Override
                                                    public void execute(Object... values) {
                                                        if (values != null && values[0].equals(1)) {
                                                            startActivity(new Intent(ResourceDetailActivity.this, BindMiniActivity.class));
                                                        }
                                                    }
                                                });
                                    } else {
                                        // The claim goes ahead only when the resource's miniWorld
                                        // uin equals the user's mini id; any other value gets a
                                        // refusal toast.
                                        if (resourceDetail.miniWorld.uin == ((MyApplication) getApplicationContext()).getMiniId()) {
                                            ApiHolder.getResourceApi().bindResourceToUser(resourceId, new ApiCallback2<ApiResponse>() {

                                                @Override
                                                public void onApiSuccess(ApiResponse response) {
                                                    handleClaimResponse(response);
                                                }

                                                @Override
                                                public boolean isCanceled() {
                                                    // The request is never reported as canceled; each
                                                    // handler checks isFinishing itself before touching
                                                    // the UI.
                                                    return false;
                                                }

                                                @Override
                                                public void onApiFailure(int errorCode, String errorMessage) {
                                                    if (!isFinishing()) {
                                                        ToastUtil.showToast(getApplicationContext(), errorMessage);
                                                    }
                                                }

                                                public void handleClaimResponse(ApiResponse response) {
                                                    if (!isFinishing()) {
                                                        // Code 200 sets claimState to 1, so isAuthor and the
                                                        // next menu show the claimed state; any other code
                                                        // shows the server's message.
                                                        if (response.getCode() == 200) {
                                                            claimState = 1;
                                                            ToastUtil.showToast(getApplicationContext(), "认领成功");
                                                        } else {
                                                            ToastUtil.showToast(getApplicationContext(), response.getMsg());
                                                        }
                                                    }
                                                }
                                            });
                                        } else {
                                            ToastUtil.showToast(getApplicationContext(), "你不是该资源作者，不能认领");
                                        }
                                    }
                                }
                            } else {
                                // A resource with no miniWorld data cannot be claimed.
                                ToastUtil.showToast(getApplicationContext(), "不是作者无法认领");
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Computes authorship once and caches it in claimState. For example, authorUserId "1001" and a
     * login user id of 1001 give 1. After that only a successful claim changes the cached value.
     */
    public boolean isAuthor() {
        if (claimState == -1) {
            if (((MyApplication) getApplicationContext()).isLoggedIn() && resourceDetail.authorUserId != null && resourceDetail.authorUserId.equals(String.valueOf(((MyApplication) getApplicationContext()).getLoginUserId()))) {
                claimState = 1;
            } else {
                claimState = 0;
            }
        }
        return claimState == 1;
    }

    /**
     * Hands the lazily built share entity to the share platform screen.
     */
    public void share() {
        Intent intent = new Intent(this, SharePlaformActivity.class);
        intent.putExtra("ShareEntity", getShareEntity());
        startActivity(intent);
    }

    /**
     * The title is set only for the Map and Skin base types; the URL, image and brief description
     * are set for every type.
     */
    public ShareEntity getShareEntity() {
        if (shareEntity == null) {
            shareEntity = new ShareEntity();
            if (resourceDetail.getBaseTypeId() == McResourceBaseTypeEnums.Map.getCode()) {
                // The map title is built by inserting the resource title into a format resource;
                // the skin title concatenates three parts instead.
                shareEntity.setTitle(String.format(getResources().getString(R.string.label_share_map_title), resourceDetail.getTitle()));
            } else if (resourceDetail.getBaseTypeId() == McResourceBaseTypeEnums.Skin.getCode()) {
                shareEntity.setTitle(getResources().getString(R.string.label_share_texture_title) + resourceDetail.getTitle() + getResources().getString(R.string.texture_bar_title));
            }
            shareEntity.setTagUrl(buildShareUrl(resourceDetail.getId()));
            shareEntity.setImgUrl(resourceDetail.getCoverImage());
            shareEntity.setContent(resourceDetail.getBriefDesc());
        }
        return shareEntity;
    }

    /**
     * The host is chosen by the test-server flag. Ids at or above 10,000,000,000 use the first
     * path template and smaller ones the second. For example, 10000000001 takes the first and 5
     * takes the second, with {id} replaced by the decimal id.
     */
    private String buildShareUrl(long resId) {
        String webHost;
        if (MyApplication.getInstance().isTestServer()) {
            webHost = "http://test-share.example";
        } else {
            webHost = "http://share.example";
        }
        if (resId >= 10000000000L) {
            String urlTemplate = webHost + "/perw/share/{id}.html";
            return urlTemplate.replace("{id}", "" + resId);
        } else {
            String urlTemplate = webHost + "/box/resources/share/{id}.html";
            return urlTemplate.replace("{id}", "" + resId);
        }
    }

    private void addFavorite() {
        // Every favorite request sends the session cookies, device id, user id, resource id and
        // object type code; the base type id is sent only when adding.
        Map requestParams = ((MyApplication) getApplicationContext()).getCookies();
        String imei = AppCommonUtil.getUniqueId(getApplicationContext());
        long uid = ((MyApplication) getApplicationContext()).getLoginUserId();
        String localId = String.valueOf(resourceId);
        String baseType = "" + McResourceBaseObjectTypeEnums.resource.getCode();
        ApiHolder.getGameApi().addFavorite(requestParams, imei, uid, localId, baseType, String.valueOf(resourceDetail.getBaseTypeId()), new ApiCallback2<JSONObject>() {
            @Override
            public void onApiSuccess(JSONObject responseModel) {
                handleFavoriteResult(responseModel);
            }

            @Override
            public boolean isCanceled() {
                return isFinishing();
            }

            @Override
            public void onApiFailure(int errorCode, String errorMessage) {
                if (!isFinishing()) {
                    ToastUtil.showSingleToast(getApplicationContext(), errorMessage);
                }
            }

            public void handleFavoriteResult(JSONObject responseModel) {
                if (!isFinishing()) {
                    // On success a user event is reported with the given values, and favorited is
                    // set so the next menu offers removal.
                    ApiHolder.getUserApi().reportUserEvent(5, 100, resourceDetail.getId(), 0L);
                    ToastUtil.showSingleToast(getApplicationContext(), getResources().getString(R.string.favorite_success_toast));
                    favorited = true;
                }
            }
        });
    }

    /**
     * Mirrors addFavorite but sends no base type id and reports no user event.
     */
    private void removeFavorite() {
        Map requestParams = ((MyApplication) getApplicationContext()).getCookies();
        String imei = AppCommonUtil.getUniqueId(getApplicationContext());
        long uid = ((MyApplication) getApplicationContext()).getLoginUserId();
        String localId = String.valueOf(resourceId);
        String baseType = "" + McResourceBaseObjectTypeEnums.resource.getCode();
        ApiHolder.getGameApi().removeFavorite(requestParams, imei, uid, localId, baseType, new ApiCallback2<JSONObject>() {
            @Override
            public void onApiSuccess(JSONObject responseModel) {
                handleCancelResult(responseModel);
            }

            @Override
            public boolean isCanceled() {
                return isFinishing();
            }

            @Override
            public void onApiFailure(int errorCode, String errorMessage) {
                if (!isFinishing()) {
                    ToastUtil.showSingleToast(getApplicationContext(), errorMessage);
                }
            }

            public void handleCancelResult(JSONObject responseModel) {
                if (!isFinishing()) {
                    ToastUtil.showSingleToast(getApplicationContext(), getResources().getString(R.string.favorite_cancel_success_toast));
                    // The next popup shows the add option again.
                    favorited = false;
                }
            }
        });
    }

    /**
     * Runs only for a logged-in user; otherwise favorited keeps its false default.
     */
    private void loadFavoriteStatus() {
        if (((MyApplication) getApplicationContext()).isLoggedIn()) {
            Map requestParams = ((MyApplication) getApplicationContext()).getCookies();
            String imei = AppCommonUtil.getUniqueId(getApplicationContext());
            long uid = ((MyApplication) getApplicationContext()).getLoginUserId();
            String localId = String.valueOf(resourceId);
            String baseType = "" + McResourceBaseObjectTypeEnums.resource.getCode();
            ApiHolder.getGameApi().checkFavorite(requestParams, imei, uid, localId, baseType, new ApiCallback2<JSONObject>() {

                @Override
                public void onApiSuccess(JSONObject responseModel) {
                    handleStatus(responseModel);
                }

                @Override
                public boolean isCanceled() {
                    return isFinishing();
                }

                @Override
                public void onApiFailure(int errorCode, String errorMessage) {
                    if (!isFinishing()) {
                        // error code 201 means the resource is already in the favorites
                        if (errorCode == 201) {
                            // Any other error code leaves favorited unchanged.
                            favorited = true;
                        }
                    }
                }

                // A successful status response is read as not favorited, whatever its content.
                public void handleStatus(JSONObject responseModel) {
                    if (!isFinishing()) {
                        favorited = false;
                    }
                }
            });
        }
    }



    /**
     * Does nothing for the current index. Otherwise it unhighlights the previous tab, highlights
     * the new one, moves the pager if needed and records the index. index must be 0 or 1 to match
     * the two-entry tabs array.
     */
    private void selectTab(int index) {
        if (selectedTab != index) {
            View tabBar = findViewById(R.id.tab_bar);
            assert tabBar != null;
            View[] tabs = new View[]{tabBar.findViewById(R.id.tab_desc), tabBar.findViewById(R.id.tab_comment)};
            if (selectedTab >= 0) {
                View tab = tabs[selectedTab];
                tab.findViewById(R.id.image_selected).setVisibility(View.INVISIBLE);
                tab.findViewById(R.id.text_title).setSelected(false);
            }
            View selectedTabView = tabs[index];
            selectedTabView.findViewById(R.id.image_selected).setVisibility(View.VISIBLE);
            selectedTabView.findViewById(R.id.text_title).setSelected(true);
            ViewPager pager = (ViewPager) findViewById(R.id.pager);
            assert pager != null;
            // Skips setCurrentItem when the call came from onPageSelected, where the pager is
            // already on this page.
            if (pager.getCurrentItem() != index) {
                pager.setCurrentItem(index, true);
            }
            // Recorded last, so the next call can clear this tab's highlight.
            selectedTab = index;
        }
    }
}
