/*
 * Shows one user's download history for a single resource type as a paged list. onActivityCreated
 * wires up the list, adapter and retry button, then requests the first page if the network is up.
 * requestDownloads passes this fragment as the callback; onApiSuccess and onApiFailure update the
 * shared items list, page index and cursor, then refresh the adapter or switch to the empty
 * layout. Load-more repeats the same request while hasMore is set, and callbacks that arrive after
 * the fragment is detached are ignored through isAdded and isCanceled.
 */
package com.dallevex.sylavio.activity.user.download;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseFragment;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.ResourceDetailEntity;
import com.sylavio.model.entity.UserDownloadItems;
import com.sylavio.model.enums.McResourceBaseObjectTypeEnums;
import com.sylavio.model.enums.McResourceBaseTypeEnums;
import com.sylavio.model.result.UserDownloadResult;
import com.sylavio.util.DateUtil;
import com.sylavio.util.DensityUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载文件列表。
 */
public class DownloadListFragment extends BaseFragment implements PullToRefreshListView.OnLoadMoreListener ,ApiCallback2{

    /**
     * Cover widths in pixels, 66dp for skins and 110dp for other types; they are set at the end of
     * onActivityCreated and are 0 until then.
     */
    int skinCoverWidth;
    int defaultCoverWidth;
    private PullToRefreshListView listView;
    private PullToRefreshListView.MyListView refreshableList;
    private DownloadListAdapter adapter;
    /**
     * 1-based page to request next; it advances only after a successful response with a non-null
     * item list.
     */
    private int pageIndex = 1;
    private long userId;
    private int resourceType;
    /**
     * Rows shown by the adapter; cleared only when a page-1 result arrives, appended to after
     * that.
     */
    private List<UserDownloadItems> items = new ArrayList<>();
    private LinearLayout emptyLayout;
    private TextView emptyDesc;
    /**
     * Cursor returned by the server with each page and sent back with the next request; starts at
     * 0.
     */
    private int lastResultId;
    /**
     * False until the first page arrives; a page with fewer than 20 items sets it back to false.
     */
    private boolean hasMore;
    private Activity hostActivity;

    /**
     * The result is cast without a check, so the API call has to deliver a UserDownloadResult.
     */
    @Override
    public void onApiSuccess(Object result) {
        handleDownloadResult((UserDownloadResult)result);
    }

    /**
     * The framework recreates the fragment through this no-argument constructor, which is why
     * userId and resourceType are saved in onSaveInstanceState and read back in onActivityCreated.
     */
    public DownloadListFragment(){}

    public DownloadListFragment(long userId, int resourceType) {
        this.userId = userId;
        this.resourceType = resourceType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
        return inflater.inflate(R.layout.map_search_detail_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Saved values replace the constructor's values only when state exists, that is, after a
        // recreation.
        if (savedInstanceState != null) {
            userId = savedInstanceState.getLong("userId");
            resourceType = savedInstanceState.getInt("resourceType");
        }
        hostActivity = getActivity();
        listView = (PullToRefreshListView) getView().findViewById(R.id.map_list);
        refreshableList = listView.getrefreshableView();
        emptyLayout = (LinearLayout) getView().findViewById(R.id.connect);
        adapter = new DownloadListAdapter();
        refreshableList.setAdapter(adapter);
        refreshableList.setOnLoadMoreListener(this);
        emptyDesc = (TextView)getView().findViewById(R.id.connnet_desc);
        // Retry button: with no network it only shows a toast; otherwise it requests the current
        // page.
        getView().findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetToolUtil.isNetworkAvailable(hostActivity)) {
                    ToastUtil.showSingleToastResId(hostActivity.getApplicationContext(), R.string.connect_net);
                } else {
                    requestDownloads();
                }
            }
        });
        // With no network the list is hidden, and the empty layout shows a no-connection message
        // with the retry button.
        if (NetToolUtil.isNetworkAvailable(hostActivity)) {
            requestDownloads();
        } else {
            listView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
            if (emptyDesc != null) {
                emptyDesc.setText(hostActivity.getResources().getString(R.string.no_wifi_map));
            }
        }

        skinCoverWidth = DensityUtil.dpToPx(hostActivity, 66);
        defaultCoverWidth = DensityUtil.dpToPx(hostActivity, 110);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("userId", userId);
        outState.putInt("resourceType", resourceType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * 条目点击事件。
     */
    public void onEntityClicked(ResourceDetailEntity entity) {
    }

    @Override
    public void onLoadMore() {
        // Every path either calls onLoadMoreComplete or starts a request whose callbacks call it,
        // so the list's load-more state is always released.
        if (NetToolUtil.isNetworkAvailable(hostActivity)) {
            if (hasMore) {
                requestDownloads();
            } else {
                refreshableList.onLoadMoreComplete();
                ToastUtil.showSingleToastResId(hostActivity.getApplicationContext(), R.string.contribute_no_more_data);
            }
        } else {
            refreshableList.onLoadMoreComplete();
            ToastUtil.showSingleToastResId(hostActivity.getApplicationContext(), R.string.connect_net);
        }
    }

    private void requestDownloads() {
        // Sends the current page and cursor. These change only in handleDownloadResult, so a
        // second call before the response asks for the same page again.
        ApiHolder.getUserApi().getDownloads(pageIndex, McResourceBaseObjectTypeEnums.resource.getCode(), userId, resourceType, lastResultId, this);
    }

    @Override
    public boolean isCanceled() {
        return !isAdded();
    }

    /**
     * On a non-null result: stores the cursor, clears items on page 1, sets hasMore, appends the
     * items and advances the page. For example 15 items means the last page and 20 means more may
     * follow. A null result or item list changes no state and only updates visibility.
     */
    public void handleDownloadResult(UserDownloadResult result) {
        if (!isAdded()) {
            return;
        }

        refreshableList.onLoadMoreComplete();
        if (result != null && result.getItems() != null) {
            lastResultId = result.getLastId();
            if(pageIndex==1){
                items.clear();
            }
            if (result.getItems().size() < 20) {
                hasMore = false;
            } else {
                hasMore = true;
            }
            items.addAll(result.getItems());
           adapter.notifyDataSetChanged();
           ++pageIndex;
        }

        // A response that leaves the list empty shows the empty message with the resource type
        // name. The retry button is hidden because the request itself succeeded.
        if (items.size() == 0) {
            getView().findViewById(R.id.btn_conect).setVisibility(View.GONE);
            emptyDesc.setText(hostActivity.getResources().getString(R.string.userdownload_empty)+ McResourceBaseTypeEnums.getName(resourceType));
            listView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Items already shown are kept, and the retry state appears only if nothing was ever loaded.
     * Page and cursor stay unchanged, so the next load retries the same page.
     */
    @Override
    public void onApiFailure(int statusCode, String errorMsg) {
        if (!isAdded()) {
            return;
        }

        refreshableList.onLoadMoreComplete();

        if (items.size() == 0) {
            getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
            emptyDesc.setText(hostActivity.getResources().getString(R.string.userhome_resource_load_error));
            listView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 下载记录展示适配器。
     * 根据数据绘制布局。
     */
    class DownloadListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getEntity(position);
        }

        /**
         * Returns the downloaded resource of the item at this position; getItem returns this
         * entity rather than the UserDownloadItems wrapper.
         */
        public ResourceDetailEntity getEntity(int position) {
            return items.get(position).getDlObject();
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled, so fields that vary by item are reset on every bind; e.g. the download time
         * text is cleared when there is no download record.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DownloadItemHolder holder = null;

            // A new row is inflated and its views are cached in a holder stored as the row's tag;
            // a recycled row reuses that holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(hostActivity).inflate(R.layout.map_download_item, null);

                holder = new DownloadItemHolder();
                holder.actionArea =  (RelativeLayout)convertView.findViewById(R.id.sprend_action);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.downloadButton = (Button) convertView.findViewById(R.id.download);
                holder.enterText = (TextView) convertView.findViewById(R.id.enter);
                holder.titleText = (TextView) convertView.findViewById(R.id.title);
                holder.typeLine =(LinearLayout) convertView.findViewById(R.id.line_type);
                holder.typeText = (TextView) convertView.findViewById(R.id.type);
                holder.sizeText = (TextView) convertView.findViewById(R.id.size);
                holder.downloadTimeText = (TextView) convertView.findViewById(R.id.commend);
                convertView.setTag(holder);
            } else {
                holder = (DownloadItemHolder)convertView.getTag();
            }

            // Any exception while binding is caught and printed, and the row is still returned.
            try {
                final ResourceDetailEntity entity = getEntity(position);
                String address = entity.getAddress();
                // Binding happens only when the entity has an address.
                if (entity != null && address != null ) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.icon.getLayoutParams();
                    // Skins use the narrower 66dp cover; every other type uses 110dp.
                    if (entity.getBaseTypeId() == McResourceBaseTypeEnums.Skin.getCode()) {
                        lp.width = skinCoverWidth;
                    } else {
                        lp.width = defaultCoverWidth;
                    }
                    holder.icon.setLayoutParams(lp);

                    // These values are the same for every row: size text cleared, download button
                    // hidden, enter label and type line shown.
                    holder.sizeText.setText("");
                    holder.downloadButton.setVisibility(View.GONE);
                    holder.enterText.setVisibility(View.VISIBLE);
                    holder.typeLine.setVisibility(View.VISIBLE);
                    if (entity.getMcType() != null) {
                        holder.typeText.setText(entity.getMcType().getTypeName());
                    }
                    holder.titleText.setText(entity.getTitle());

                    if( items.get(position).userDl!=null ){
                        // Shows the relative time of the user's download record, followed by a
                        // fixed suffix.
                        holder.downloadTimeText.setText(String.format("%s下载",DateUtil.formatRelative(items.get(position).userDl.getCreateTime())));
                    } else {
                        holder.downloadTimeText.setText("");
                    }

                    // The cover image is requested only when its URL is non-empty.
                    if (!entity.getCoverImage().isEmpty()) {
                        ImageLoader.loadImage(hostActivity, entity.getCoverImage(), holder.icon);
                    }

                    // A new listener is set on each bind and captures this row's entity, so a
                    // recycled row reports the item it now shows.
                    holder.actionArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onEntityClicked(entity);
                        }
                    });
                }
            }catch (Exception ex) {
                ex.printStackTrace();
            }
            return convertView;
        }

        class DownloadItemHolder {
            RelativeLayout actionArea;
            ImageView icon;
            Button downloadButton;
            TextView titleText;
            TextView typeText;
            TextView sizeText;
            TextView enterText;
            LinearLayout typeLine;
            TextView downloadTimeText;
        }
    }
}
