/*
 * Requests ads from the ad service and puts the first ad returned into the UI, in one of three
 * ways. It can build a clickable ad view inside a ViewGroup, insert a PostAd into a post list, or
 * insert a HeadlineAdEntity into a headline list. Each path then reports one display stat through
 * GameToolUtils.reportResourceStat. Each request passes a callback whose isCanceled ties the
 * request to the fragment, or to the activity when there is no fragment. onSuccess checks again
 * that the fragment is still added before it touches views or lists. Failures are ignored, so
 * nothing is shown and nothing is reported.
 */
package com.sylavio.app.helper;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dallevex.sylavio.activity.base.BaseFragment;
import com.sylavio.app.api.ServiceRegistry;
import com.sylavio.app.util.AdViews;
import com.sylavio.app.util.GameToolUtils;
import com.sylavio.core.api.ApiCallback;
import com.sylavio.model.entity.AdInfo;
import com.sylavio.model.entity.ResourceAdDetailEntity;
import com.sylavio.model.entity.community.Post;
import com.sylavio.model.entity.community.PostAd;
import com.sylavio.model.entity.headline.HeadlineAdEntity;
import com.sylavio.model.entity.headline.HeadlineEntity;
import com.sylavio.model.result.AdResult;
import com.sylavio.netapi.response.ApiResponse;

import java.util.List;

/**
 * 广告信息流加载器
 */
public class AdFeedLoader {

    /**
     * Always 0 here. It is sent as the second argument of every getAdList call.
     */
    private int adSupport = 0;

    /**
     * onLoaded gets a ResourceAdDetailEntity from loadAdWithCallback or a HeadlineAdEntity from
     * loadHeadlineAdWithCallback, so receivers must cast to the type they expect.
     */
    public static interface AdCallback {
        void onLoaded(Object object);
    }

    /**
     * 在指定的ViewGroup中加载一个广告
     *
     * @param imageHeightDp    图片高度，单位dp
     */
    public void loadAd(final BaseFragment fragment, final Context context, int adType, final ViewGroup parentView,
                       final int imageHeightDp, final int marginLeft, final int marginTop,
                       final int marginRight, final int marginBottom, final float ratio) {
        // Passes a null callback, so only the view is built and the stat is reported; no ad detail
        // is handed back.
        loadAdWithCallback(fragment, context, adType, parentView, imageHeightDp, marginLeft,
                marginTop, marginRight, marginBottom, ratio, null);
    }

    /**
     * 在指定的ViewGroup中加载一个广告，并把广告详情回调给调用者
     *
     * @param imageHeightDp    图片高度，单位dp
     */
    private void loadAdWithCallback(final BaseFragment fragment, final Context context, int adType,
                                    final ViewGroup parentView,
                                    final int imageHeightDp, final int marginLeft, final int marginTop,
                                    final int marginRight, final int marginBottom, final float ratio,
                                    final AdCallback adCallback) {
        ServiceRegistry.getAdService().getAdList(adType, adSupport,
                new ApiCallback<AdResult>() {
                    @Override
                    public boolean isCanceled() {
                        // With no fragment, the request is canceled only when the context is an
                        // Activity that is finishing. A non-Activity context never cancels.
                        boolean cancel = false;
                        if (fragment == null) {
                            if (context instanceof Activity) {
                                Activity activity = (Activity) context;
                                if (activity.isFinishing()) {
                                    cancel = true;
                                }
                            }
                        } else {
                            if (!fragment.isAdded()) {
                                cancel = true;
                            }
                        }
                        return cancel;
                    }

                    @Override
                    public void onSuccess(ApiResponse<AdResult> data) {
                        // The fragment can detach between the request and the reply, so the added
                        // check runs again before any view is built.
                        if (fragment == null || fragment.isAdded()) {
                            // Only element 0 of the returned list is used. A null response, a null
                            // result or an empty list ends quietly.
                            if (data != null && data.getResult() != null
                                    && data.getResult().getData() != null
                                    && data.getResult().getData().size() > 0) {
                                if (parentView != null) {
                                    // The view gets the ad's link and id for clicks; the image
                                    // then loads at the given height, with ratio passed on to size
                                    // it.
                                    AdViews.createClickableAdView(context, parentView,
                                            data.getResult().getData().get(0).getOrgUrl(),
                                            imageHeightDp, marginLeft, marginTop, marginRight,
                                            marginBottom, data.getResult().getData().get(0).getId()).loadAd(
                                            context, data.getResult().getData().get(0).getImgUrl(), ratio);
                                }
                                if (adCallback != null) {
                                    AdInfo adInfo = data.getResult().getData().get(0);
                                    // Copies the first ad's display fields into a
                                    // ResourceAdDetailEntity so the caller gets ad text and links
                                    // without the view.
                                    ResourceAdDetailEntity adDetail = new ResourceAdDetailEntity();
                                    adDetail.setTitle(adInfo.title);
                                    adDetail.brief = adInfo.brief;
                                    adDetail.showType = adInfo.showType;
                                    adDetail.position = adInfo.position;
                                    adDetail.imgUrl = adInfo.getImgUrl();
                                    adDetail.linkUrl = adInfo.getOrgUrl();
                                    adDetail.adCode = adInfo.getId();
                                    adCallback.onLoaded(adDetail);
                                }
                                // statType 1 with objectType 300 makes reportResourceStat take its
                                // plain branch: a single stat request with no uid and no handler
                                // message.
                                GameToolUtils.reportResourceStat(context, 1,
                                        data.getResult().getData().get(0).getId(), 300,
                                        1, null);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String msg) {
                    }
                });
    }

    /**
     * 加载文章广告
     *
     * @param position 广告的排列位置，如果为负数，则插入在最后一个
     */
    public void loadPostAd(final BaseFragment fragment, int adType, final BaseAdapter adapter,
                           final List<Post> posts, final int position) {
        // Unlike loadAd, a null fragment counts as canceled here, and there is no Activity
        // fallback.
        ServiceRegistry.getAdService().getAdList(adType, adSupport,
                new ApiCallback<AdResult>() {
                    @Override
                    public boolean isCanceled() {
                        if (fragment == null) {
                            return true;
                        }
                        if (!fragment.isAdded()) {
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void onSuccess(ApiResponse<AdResult> data) {
                        if (fragment == null || fragment.isAdded()) {

                            if (data != null && data.getResult() != null
                                    && data.getResult().getData() != null
                                    && data.getResult().getData().size() > 0) {
                                PostAd postAd = new PostAd();
                                postAd.imgUrl = data.getResult().getData().get(0).getImgUrl();
                                postAd.linkUrl = data.getResult().getData().get(0).getOrgUrl();
                                postAd.adCode = data.getResult().getData().get(0).getId();
                                // A negative position appends. Otherwise add(position) shifts
                                // later posts: with ten posts and position 3, the ad becomes index
                                // 3 and the old index 3 moves to 4. The position must not be above
                                // the list size.
                                if (position < 0) {
                                    posts.add(postAd);
                                } else {
                                    posts.add(position, postAd);
                                }
                                // The list is changed in place, so the adapter must be told before
                                // it redraws.
                                adapter.notifyDataSetChanged();
                                // The stat uses the fragment's activity as context, so it is
                                // skipped when there is no fragment.
                                if (fragment != null) {
                                    GameToolUtils.reportResourceStat(fragment.getActivity(),
                                            1, postAd.adCode,
                                            300, 1, null);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String msg) {
                    }
                });
    }

    public void loadHeadlineAd(final BaseFragment fragment, int adType, final BaseAdapter adapter,
                               final List<HeadlineEntity> headlineEntities, final int position) {
        // Passes a null callback, so only the list insert and the stat take place.
        loadHeadlineAdWithCallback(fragment, adType, adapter, headlineEntities, position, null);
    }

    private void loadHeadlineAdWithCallback(final BaseFragment fragment, int adType,
                                            final BaseAdapter adapter,
                                            final List<HeadlineEntity> headlineEntities,
                                            final int position, final AdCallback callback) {
        ServiceRegistry.getAdService().getAdList(adType, adSupport,
                new ApiCallback<AdResult>() {
                    @Override
                    public boolean isCanceled() {
                        if (fragment == null) {
                            return true;
                        }
                        if (!fragment.isAdded()) {
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void onSuccess(ApiResponse<AdResult> data) {
                        if (fragment == null || fragment.isAdded()) {

                            if (data != null && data.getResult() != null
                                    && data.getResult().getData() != null
                                    && data.getResult().getData().size() > 0) {
                                // Copies the first ad's image, link, id, title, brief, position
                                // and showType into a headline entry.
                                HeadlineAdEntity headlineAdEntity = new HeadlineAdEntity();
                                headlineAdEntity.imgUrl = data.getResult().getData().get(0).getImgUrl();
                                headlineAdEntity.linkUrl = data.getResult().getData().get(0).getOrgUrl();
                                headlineAdEntity.adCode = data.getResult().getData().get(0).getId();
                                headlineAdEntity.setTitle(data.getResult().getData().get(0).title);
                                headlineAdEntity.brief = data.getResult().getData().get(0).brief;
                                headlineAdEntity.position = data.getResult().getData().get(0).position;
                                headlineAdEntity.showType = data.getResult().getData().get(0).showType;

                                // If the adapter or the list is null, the insert is skipped, but
                                // the callback and the stat still run.
                                if (adapter != null && headlineEntities != null) {
                                    if (position < 0) {
                                        // When the list already ends with an ad, the method
                                        // returns before the callback and the stat, so an ad is
                                        // never appended twice in a row.
                                        if (headlineEntities.size() > 0 && headlineEntities.get(headlineEntities.size() - 1) instanceof HeadlineAdEntity) {
                                            return;
                                        }
                                        headlineEntities.add(headlineAdEntity);
                                    } else {
                                        // get(position) runs before add, so the position must be
                                        // below the current size. If an ad already sits at that
                                        // index, the whole method returns with no insert, callback
                                        // or stat.
                                        if (headlineEntities.get(position) instanceof HeadlineAdEntity) {
                                            return;
                                        }
                                        headlineEntities.add(position, headlineAdEntity);
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                                if (callback != null) {
                                    callback.onLoaded(headlineAdEntity);
                                }
                                if (fragment != null) {
                                    GameToolUtils.reportResourceStat(fragment.getActivity(),
                                            1, headlineAdEntity.adCode,
                                            300, 1, null);
                                }
                            }
                        }
                    }

                    // Failures are dropped: no insert, no callback, no stat.
                    @Override
                    public void onFailure(int statusCode, String msg) {
                    }
                });
    }
}
