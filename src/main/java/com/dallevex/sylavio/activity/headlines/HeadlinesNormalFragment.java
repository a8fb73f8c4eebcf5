/*
 * Shows one paged headline list loaded from the login API, with pull-to-refresh and load-more.
 * Loading waits until the page is visible: setUserVisibleHint or onResume calls showData, which
 * runs loadData once, 100 ms later on the UI thread. loadData wires the adapter and listeners,
 * then loadListData requests page pageNum of 20 items for url. The fragment is its own API
 * callback: onApiSuccess appends items, advances pageNum and decides from the page size whether
 * more exist, while onApiFailure stops paging. The ad code chosen from url selects either a header
 * ad view or a feed ad inside the first page.
 */
package com.dallevex.sylavio.activity.headlines;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseFragment;
import com.dallevex.sylavio.activity.headlines.adapter.HeadlineAdapter;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.helper.AdFeedLoader;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshBase;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.headline.HeadlineEntity;
import com.sylavio.model.entity.headline.HeadlineItemsListEntity;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class HeadlinesNormalFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener,PullToRefreshListView.OnLoadMoreListener,ApiCallback2<HeadlineItemsListEntity> {

    /**
     * Cleared when a page returns fewer than 20 items or a request fails; onRefresh and the retry
     * button set it again.
     */
    private boolean isHasNext = true;
    private PullToRefreshListView listView;
    private PullToRefreshListView.MyListView mMyListView;
    /**
     * Next page to request, starting at 1; onApiSuccess increments it, so a value of 2 right after
     * success means the first page has just arrived.
     */
    private int pageNum = 1;

    /**
     * Lets showData start the first load only once per onActivityCreated.
     */
    private boolean hasLoadData = false;

    /**
     * Two values matter: 70 inserts an ad into the first page of items, 76 adds a header ad view.
     * The no-argument and baseType constructors keep 70.
     */
    private int mAdCode = 70;
    private RelativeLayout mAdContainerView;

    private String url ;//请求的prefix

    private TextView connnetDescText;
    private LinearLayout connectLayout;
    private Activity mContext;
    private HeadlineAdapter mAdapter;
    private List<HeadlineEntity> itemList = new ArrayList<HeadlineEntity>();

    private int baseType ;//底层类型
    public HeadlinesNormalFragment() {
    }
    /**
     * A url containing "/70-" keeps 70; any other url, or an empty one, gives 76.
     */
    public HeadlinesNormalFragment(String url) {
        this.url = url;
        if(!StringUtil.isEmpty(url) && url.contains("/70-")){
        	mAdCode = 70;
        }else{
    	    mAdCode = 76;
        }
    }
    public HeadlinesNormalFragment(int baseType) {
        this.baseType = baseType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.headlines_list_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reset because the view is new, so the next time the page becomes visible it loads into
        // it.
        hasLoadData = false;
        showLoading();
        mContext = getActivity();
        listView = (PullToRefreshListView) getView().findViewById(R.id.map_list);
        mMyListView = listView.getrefreshableView();
        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        connnetDescText = (TextView) getView().findViewById(R.id.connnet_desc);
        // A url is only taken from the saved bundle when the field is empty, and the ad code is
        // recomputed from it the same way as in the url constructor.
        if (savedInstanceState != null) {
            if(StringUtil.isEmpty(url)){
            	url = savedInstanceState.getString("url");
            	if(!StringUtil.isEmpty(url) && !url.contains("/70-")){
            	    mAdCode = 76;
            	}
            }
            // A missing key yields -1.
            baseType = savedInstanceState.getInt("baseType",-1);
            pageNum = 1;
        }
        // The header ad is added here, before loadData sets the adapter on the list.
        if (mAdCode == 76) {
            addTopAd();
        }
    }

    private void addTopAd() {
        mAdContainerView = new RelativeLayout(mContext);
        mMyListView.addHeaderView(mAdContainerView);
        new AdFeedLoader().loadAd(this,mContext, mAdCode, mAdContainerView, 67, 10,10,10,0,10f);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(!StringUtil.isEmpty(url)){
	    	outState.putString("url", url);
    	}
        outState.putInt("baseType",baseType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible triggers the deferred first load; hasLoadData stops later visibility
        // changes from reloading.
        if (isVisibleToUser) {
            showData();
        }
    }
    

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Covers a page that is already visible when resumed, since its visibility hint may
            // not change again.
            if (getUserVisibleHint() && isAdded()) {
                showData();
                if(mAdapter != null){
                    mAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void loadData() {
        try {
            if (isAdded()) {
                // Built once; afterwards pull-to-refresh calls onRefresh and reaching the list end
                // calls onLoadMore.
                if (mAdapter == null) {
                    mAdapter = new HeadlineAdapter(mContext,"");
                    mMyListView.setAdapter(mAdapter);
                    mMyListView.setOnLoadMoreListener(this);
                    listView.setOnRefreshListener(this);
                }
                View connect = getView().findViewById(R.id.btn_conect);
                // The retry button resets the has-more flag and requests the current pageNum
                // again.
                connect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isHasNext = true;
                        loadListData();
                    }
                });
                loadListData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // 延迟 100ms 后在 UI 线程中首次加载数据
    private void showData() {
        if (!hasLoadData && mContext != null) {
            hasLoadData = true;
            // The Handler posts to the current thread's looper; runOnUiThread then makes sure
            // loadData runs on the UI thread.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadData();
                        }
                    });
                }
            }, 100);
        }
    }

    public void loadListData() {
        // With no more pages, no request is sent; only the footer and loading state are cleared.
        if (!isHasNext) {
            showShortToast(R.string.no_more_data);
            mMyListView.onLoadMoreComplete();
        	mMyListView.hideFooter();
            hideLoading();
        } else {
            //1. net connet check
            if (!NetToolUtil.isNetworkAvailable(mContext)) {
                showNoNetToast();
                hideLoading();
                listView.setVisibility(View.GONE);
                connectLayout.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
                if (connnetDescText != null) {
                    connnetDescText.setText(mContext.getResources().getString(R.string.no_wifi_map));
                }
                return;
            }else{
                //取值
                ApiHolder.getLoginApi().loadHeadlines(pageNum,url, 20, this);
            }
        }
    }


	@Override
	public void onLoadMore() {
		loadListData();
	}

	@Override
	public void onRefresh() {
        // Back to the first page; the success handler clears old items when pageNum becomes 2.
        pageNum = 1;
        isHasNext = true;
        loadListData();
	}

	@Override
	public void onApiFailure(int code, String message) {
        // Callbacks after detach are ignored here, and isCanceled also reports detach to the API
        // layer.
        if (isAdded()) {
            // A failure stops load-more until a refresh or retry.
            isHasNext = false;
            mMyListView.onLoadMoreComplete();
        	mMyListView.hideFooter();
            listView.setVisibility(View.VISIBLE);
            listView.onRefreshComplete();
            hideLoading();
        }
	}

	@Override
	public boolean isCanceled() {
		return !isAdded();
	}

	@Override
	public void onApiSuccess(HeadlineItemsListEntity data) {
        if (isAdded()) {
            mMyListView.onLoadMoreComplete();
        	mMyListView.hideFooter();
            hideLoading();
            if (data != null) {
                listView.setVisibility(View.VISIBLE);
                connectLayout.setVisibility(View.GONE);
                // A full page means more may follow: 20 items allow another load, while 13 stop
                // paging.
                if (data.getItems().size() >= 20) {
                    isHasNext = true;
                } else {
                    isHasNext = false;
                }
                pageNum++;
                // A value of 2 here means the first page: the refresh spinner stops and previous
                // items are dropped before the new ones are added.
                if (pageNum == 2) {
                    listView.onRefreshComplete();
                    itemList.clear();
                }
                itemList.addAll(data.getItems());
                mAdapter.setData(itemList);
                // The feed ad is only requested for the first page under code 70, passing 2 when
                // more than two items exist and -1 otherwise.
                if (pageNum == 2 && mAdCode == 70) {
                    if (itemList.size() > 2) {
                        new AdFeedLoader().loadHeadlineAd(this,mAdCode, mAdapter, itemList, 2);
                    } else {
                        new AdFeedLoader().loadHeadlineAd(this,mAdCode, mAdapter, itemList, -1);
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        }
	}


}
