/*
 * Shows a paged list of headline articles for one group, whose id is read from the host activity's
 * "groupId" intent extra. Pull-to-refresh goes back to page 1 and load-more moves to the next
 * page. Both paths go through requestData, which asks for 20 rows per page; its callback appends
 * to the shared articles list, and the inner adapter draws that list. The scroll callbacks and the
 * response callbacks share pageIndex and hasMore. pageIndex is changed before a request is sent,
 * and the callback reads it when the answer arrives to decide whether to clear the list. Answers
 * that arrive after the fragment is detached are dropped.
 */
package com.dallevex.sylavio.activity.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.LazyLoadFragment;
import com.dallevex.sylavio.activity.headlines.HeadlineHandler;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.util.DensityUtil;
import com.sylavio.app.util.GameUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshBase;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView.MyListView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.community.VfansWorkResult;
import com.sylavio.model.entity.headline.HeadlineEntity;
import com.sylavio.model.entity.headline.HeadlineMarksItem;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.DateUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class VfansWorkFragment extends LazyLoadFragment implements PullToRefreshBase.OnRefreshListener, PullToRefreshListView.OnLoadMoreListener {
    /**
     * Group whose works are listed. It is -1 when the intent has no "groupId" extra, and it is
     * sent to the API unchanged either way.
     */
    long groupId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container does not supply layout params for the
        // layout's root.
        return inflater.inflate(R.layout.vfans_work_fragment, null);
    }

    PullToRefreshListView refreshView;
    private MyListView listView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        groupId = getActivity().getIntent().getLongExtra("groupId", -1);

        refreshView = (PullToRefreshListView) getView().findViewById(R.id.list);

        // The inner list gets the adapter and the load-more listener, while the outer pull view
        // gets the refresh listener. Both listeners are this fragment.
        listView = refreshView.getrefreshableView();
        listView.setAdapter(adapter);
        refreshView.setOnRefreshListener(this);
        listView.setOnLoadMoreListener(this);
    }

    public PullToRefreshListView getRefreshView() {
        return refreshView;
    }

    @Override
    public boolean loadData(boolean refresh) {
        // When a refresh is requested and rows are already loaded, nothing happens and the
        // existing list stays. Any other call, including the first one while articles is empty,
        // asks the pull view to start refreshing. It always reports true.
        if (refresh && articles.size() >= 1) {

        } else {
            refreshView.startRefreshing();
        }

        return true;
    }

    /**
     * Rows drawn by the adapter. requestData's callback appends to it, and clears it first when
     * the answer is for page 1.
     */
    private List<HeadlineEntity> articles = new ArrayList<HeadlineEntity>();
    /**
     * Set from the size of the last successful page. onLoadMore fetches only while it is true, and
     * onRefresh sets it back to true.
     */
    boolean hasMore = true;
    /**
     * 1-based number of the page last requested. onLoadMore raises it before calling requestData,
     * and the callbacks lower it again when a later page fails.
     */
    int pageIndex = 1;

    /**
     * Sends one request for pageIndex with a page size of 20 and this fragment's groupId. The
     * callers check the network first and close their own indicators, so the check here only shows
     * the toast.
     */
    private void requestData() {
        if (!NetToolUtil.isNetworkAvailable(getActivity())) {
            ToastUtil.showSingleToastResId(getActivity().getApplicationContext(), R.string.connect_net);
            return;
        }

        ApiHolder.getCommunityApi().getVfansWorks(pageIndex, 20, groupId, new ApiCallback2() {

            @Override
            public void onApiSuccess(Object o) {
                handleResponse((ApiResponse) o);
            }

            @Override
            public boolean isCanceled() {
                // Reports the call as canceled once the fragment is no longer added to its
                // activity.
                return !VfansWorkFragment.this.isAdded();
            }

            public void handleResponse(ApiResponse<VfansWorkResult> response) {
                if (getActivity() == null || !VfansWorkFragment.this.isAdded()) {
                    return;
                }

                // pageIndex is read when the answer arrives. Page 1 means a refresh, so the
                // spinner stops and the old rows are dropped before new ones are added.
                if (pageIndex == 1) {
                    refreshView.onRefreshComplete();
                    articles.clear();
                }
                // The load-more footer is closed on every answer, whatever the page.
                listView.onLoadMoreComplete();
                if (response != null && response.isSuccess()
                        && response.getResult() != null && response.getResult().articles != null
                        && response.getResult().articles.size() > 0) {
                    List<HeadlineEntity> pageArticles = response.getResult().articles;
                    // A full page of 20 means another page may exist. For example, 20 rows keep
                    // hasMore true, while 13 rows set it false, so the next load-more only shows
                    // the no-more toast.
                    if (pageArticles != null && pageArticles.size() >= 20) {
                        hasMore = true;
                    } else {
                        hasMore = false;
                    }

                    articles.addAll(pageArticles);
                    adapter.notifyDataSetChanged();
                } else {
                    // A cleared page 1 is shown empty. A failed later page steps pageIndex back,
                    // so the next load-more asks for it again.
                    if (pageIndex > 1 && (response == null || !response.isSuccess())) {
                        pageIndex--;
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onApiFailure(int errorCode, String errorMessage) {
                if (getActivity() == null || !VfansWorkFragment.this.isAdded()) {
                    return;
                }

                // A failed page-1 request also stops the spinner and clears the rows. A failed
                // later page steps pageIndex back, so the next load-more asks for it again.
                if (pageIndex == 1) {
                    refreshView.onRefreshComplete();
                    articles.clear();
                    adapter.notifyDataSetChanged();
                } else {
                    pageIndex--;
                }
                listView.onLoadMoreComplete();
                ToastUtil.showSingleToast(getActivity(), errorMessage);
            }
        });
    }

    /**
     * Draws articles. Each row binds one HeadlineEntity and wires its action view to open that
     * article.
     */
    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public Object getItem(int position) {
            return getArticle(position);
        }

        @Override
        public int getCount() {
            return articles == null ? 0 : articles.size();
        }

        public HeadlineEntity getArticle(int position) {
            return articles == null ? null : articles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id.
            return position;
        }

        // Holds the row's child views on the row through setTag, so recycled rows skip
        // findViewById.
        class ViewHolder {
            ImageView icon;
            ImageView typeIcon;
            TextView title;
            ImageView typeImage;
            TextView intro;
            TextView readCount;
            TextView dataTime;
            View spreadAction;
            TextView typeLabel;
        }

        private boolean showTypeLabel = false;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(VfansWorkFragment.this.getActivity()).inflate(R.layout.vfans_work_list_item, null);
                holder = new ViewHolder();

                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.typeIcon = (ImageView) convertView.findViewById(R.id.type);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.typeImage = (ImageView) convertView.findViewById(R.id.type_iv);
                holder.intro = (TextView) convertView.findViewById(R.id.commend);
                holder.readCount = (TextView) convertView.findViewById(R.id.read);
                holder.dataTime = (TextView) convertView.findViewById(R.id.data_time);
                holder.spreadAction = convertView.findViewById(R.id.sprend_action);
                holder.typeLabel = (TextView) convertView.findViewById(R.id.type_cn);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            try {
                final HeadlineEntity article = getArticle(position);
                if (article != null) {
                    // The cover image is requested at 85 by 65 dp, converted to pixels for this
                    // device.
                    ImageLoader.loadResized(getActivity(), article.getCoverImage(), holder.icon,
                            DensityUtil.dpToPx(getActivity(), 85.0F), DensityUtil.dpToPx(getActivity(), 65.0F), true);

                    // Both type views are hidden on every bind, so a recycled row does not keep
                    // the previous article's icon. typeIcon is shown again below only when the
                    // article has an "sp" mark.
                    holder.typeIcon.setVisibility(View.GONE);
                    holder.typeImage.setVisibility(View.GONE);

                    holder.title.setText(article.getTitle());
                    holder.intro.setText(article.getIntroduction());
                    holder.dataTime.setText(DateUtil.formatDayLabel(article.getPublishTime()));

                    // typeLabel is shown only while showTypeLabel is true. Nothing here hides it again.
                    if (showTypeLabel) {
                        holder.typeLabel.setText(article.typeName);
                        holder.typeLabel.setVisibility(View.VISIBLE);
                    }

                    List<HeadlineMarksItem> marks = article.getMarks();
                    if (marks != null && marks.size() > 0) {
                        if (hasSpecialMark(marks)) {
                            holder.typeIcon.setVisibility(View.VISIBLE);
                        }
                    }
                    if (article.getRedirectUrl() != null && !"".equals(article.getRedirectUrl().trim()) && !article.getRedirectUrl().startsWith("selbezo://9/")) {
                        holder.readCount.setVisibility(View.INVISIBLE);
                    } else {
                        holder.readCount.setVisibility(View.VISIBLE);
                        if (article.getStatPv() != null) {
                            holder.readCount.setText(GameUtils.formatCount(article.getStatPv().getTotalCount(), getActivity().getResources().getString(R.string.read_count)));
                        } else {
                            holder.readCount.setText(String.format(getActivity().getResources().getString(R.string.read_count), "0"));
                        }
                    }
                    // The listener is replaced on every bind and captures this row's article, so a
                    // recycled row opens the article it now shows.
                    holder.spreadAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HeadlineHandler.getInstance().openHeadline(getActivity(), article);
                        }
                    });
                }
            } catch (Exception e) {
                // A bind error is only printed. The row is still returned and may keep values from
                // the article it showed before.
                e.printStackTrace();
            }
            return convertView;
        }

        // Returns true at the first mark whose attribute code is "sp", scanning the list in order.
        private boolean hasSpecialMark(List<HeadlineMarksItem> marks) {
            for (HeadlineMarksItem headlineMarksItem : marks) {
                if ("sp".equals(headlineMarksItem.getAttributeCode())) {
                    return true;
                }
            }
            return false;
        }

    };

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onLoadMore() {
        // With no network, the footer is closed at once so that load-more can fire again later.
        if (!NetToolUtil.isNetworkAvailable(getActivity())) {
            listView.onLoadMoreComplete();
            ToastUtil.showSingleToastResId(getActivity().getApplicationContext(), R.string.connect_net);
            return;
        }

        if (hasMore) {
            // pageIndex is raised before the request is sent. If that page fails, the callbacks
            // step it back.
            pageIndex++;
            requestData();

        } else {
            listView.onLoadMoreComplete();
            ToastUtil.showSingleToast(getActivity(), "没有更多了");
        }
    }

    @Override
    public void onRefresh() {
        if (!NetToolUtil.isNetworkAvailable(getActivity())) {
            refreshView.onRefreshComplete();

            ToastUtil.showSingleToastResId(getActivity().getApplicationContext(), R.string.connect_net);
            return;
        }

        // Restarting at page 1 makes the callback clear the list when the answer comes. hasMore is
        // reset so load-more works again after a refresh.
        pageIndex = 1;
        hasMore = true;
        requestData();
    }
}
