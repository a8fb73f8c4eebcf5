/*
 * Shows a pull-to-refresh vertical list of up to five sections: an auto-scrolling image banner, a
 * row of text ads, a horizontal recommendation strip, a list of resources and a grid of
 * classifications. Each section is filled by its own request. All data lives in the sections
 * SparseArray, keyed by section type. The outer adapter counts only non-empty sections and uses
 * each key as that row's view type, so a section stays hidden until its request returns items.
 * fetchData checks connectivity and then starts all five requests; each success callback replaces
 * its section's items, ends the refresh indicator and notifies the outer adapter. Each row holder
 * keeps the Section it was bound to and drives its own nested pager or RecyclerView from that
 * Section's items.
 */
package com.dallevex.sylavio.activity.resource;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.LazyLoadFragment;
import com.dallevex.sylavio.activity.common.DepthPageTransformer;
import com.dallevex.sylavio.activity.list.view.ClassifiedItemView;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.AutoScrollViewPager;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshBase;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshRecyclerView;
import com.sylavio.core.api.ApiCallback;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.AdInfo;
import com.sylavio.model.entity.MapResourceListItemRespone;
import com.sylavio.model.entity.McResourceClassifyEntity;
import com.sylavio.model.entity.McResourceClassifyList;
import com.sylavio.model.persistence.BaseResources;
import com.sylavio.model.result.AdResult;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.DensityUtil;
import com.sylavio.util.NetToolUtil;

import java.util.ArrayList;
import java.util.List;

public class VideoHeadlinesFragment extends LazyLoadFragment {
    /**
     * Assigned in TextAdHolder's constructor, so it points at the nested grid of the text-ad row
     * most recently created; it stays null until that row is first built.
     */
    RecyclerView textAdList;
    /**
     * Wraps the outer RecyclerView. Every fetch callback reaches the section adapter through its
     * refreshable view, to end refreshing and to notify changes.
     */
    private PullToRefreshRecyclerView refreshLayout;

    /**
     * Passed as the type argument to the classification and map-resource requests, and forwarded
     * to GroupedResourcesActivity when a classification is tapped.
     */
    private int resourceType = 1;
    /**
     * Ad slot that fetchAds requests for the text-ad section; fetchBanner uses its own slot
     * literal instead.
     */
    private int adSlotId = 209;
    /**
     * Page index for fetchRecommend. It is post-incremented on every call, so the first request
     * asks for page 0 and the next for page 1; nothing in this class resets it, including
     * pull-to-refresh.
     */
    private int adPage = 0;

    /**
     * SparseArray keeps its keys sorted, so valueAt walks sections in key order 0, 1, 2, 3, 4
     * whatever the insertion order in initSections. That key order is the on-screen row order:
     * banner, text ads, recommendations, resource list, classification grid.
     */
    private SparseArray<Section> sections;

    public VideoHeadlinesFragment() {
    }

    /**
     * Attaches an empty argument Bundle; nothing in this class reads the arguments.
     */
    public static VideoHeadlinesFragment newInstance() {
        VideoHeadlinesFragment fragment = new VideoHeadlinesFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container; the views are wired later in
        // onActivityCreated, once getView returns this root.
        return inflater.inflate(R.layout.fragment_video_headlines, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sections must exist before initView attaches the adapter, because getItemCount and
        // getSectionAt read sections as soon as the list lays out.
        initSections();
        initView(getView());
    }

    /**
     * Creates one empty Section per type. Types 0, 1 and 2 hold AdInfo, type 4 holds
     * classification entities and type 3 holds BaseResources. Each type is also a view type, so
     * onCreateViewHolder needs a holder for every key. All sections start empty, so the list shows
     * no rows until data arrives.
     */
    private void initSections() {
        sections = new SparseArray<>();
        Section<AdInfo> topSection = new Section<>();
        topSection.type = 0;
        topSection.items = new ArrayList<>();
        sections.put(topSection.type, topSection);

        Section<McResourceClassifyEntity> groupSection = new Section<>();
        groupSection.type = 4;
        groupSection.items = new ArrayList<>();
        sections.put(groupSection.type, groupSection);

        Section<BaseResources> listSection = new Section<>();
        listSection.type = 3;
        listSection.items = new ArrayList<>();
        sections.put(listSection.type, listSection);

        Section<AdInfo> gallerySection = new Section<>();
        gallerySection.type = 2;
        gallerySection.items = new ArrayList<>();
        sections.put(gallerySection.type, gallerySection);

        Section<AdInfo> adSection = new Section<>();
        adSection.type = 1;
        adSection.items = new ArrayList<>();
        sections.put(adSection.type, adSection);
    }

    private View initView(View rootView) {
        refreshLayout = (PullToRefreshRecyclerView) rootView.findViewById(R.id.video_headline_list_view);
        refreshLayout.setBackgroundColor(Color.parseColor("#ffffff"));

        // A pull gesture reloads every section through refreshData, the same path the connect
        // button takes.
        refreshLayout.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        PullToRefreshRecyclerView.MyRecyclerView recyclerView = refreshLayout.getrefreshableView();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), OrientationHelper.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Builds one row per non-empty section, and getSectionAt translates positions into
        // sections. Row positions therefore shift whenever a section gains or loses all of its
        // items.
        recyclerView.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                // View types are the Section keys. Types 4 and 3 inflate the same footer layout
                // but get different holders, and any unmatched type, including 3, falls through to
                // TodayHolder.
                if (viewType == 0) {
                    return new BannerHolder(layoutInflater.inflate(R.layout.resource_list_section_top_banner, parent, false));
                } else if (viewType == 1) {
                    return new TextAdHolder(layoutInflater.inflate(R.layout.resource_list_section_header_list_text_ad, parent, false));
                } else if (viewType == 4) {
                    return new GroupHolder(layoutInflater.inflate(R.layout.resource_list_section_header_list_footer, parent, false));
                } else if (viewType == 2) {
                    return new RecommendHolder(layoutInflater.inflate(R.layout.resource_list_section_header_list_recommend, parent, false));
                } else {
                    return new TodayHolder(layoutInflater.inflate(R.layout.resource_list_section_header_list_footer, parent, false));
                }
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Every holder built above implements SectionBindable, so the cast holds. The
                // holder receives the Section object itself and reads its items list later, when
                // its nested adapter binds.
                Section section = getSectionAt(position);
                ((SectionBindable) holder).bind(section);
            }

            @Override
            public int getItemCount() {
                return getSectionCount();
            }

            @Override
            public int getItemViewType(int position) {
                // Positions handed in here are below getSectionCount, so getSectionAt finds a
                // section and the assert does not trip.
                Section section = getSectionAt(position);
                assert section != null;
                return section.type;
            }
        });

        // This button belongs to the connect view that fetchData shows when offline; tapping it
        // retries the whole load.
        View connectBtn = rootView.findViewById(R.id.btn_connect);
        connectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshData();
            }
        });
        return rootView;
    }

    /**
     * Implemented by each outer row holder. bind hands over the Section so the nested views read
     * its current items list.
     */
    private interface SectionBindable {
        void bind(Section section);
    }

    /**
     * Counts sections that hold at least one item. Example: the banner has 3 items, the text ads
     * have 0 and the other three sections have 2 each, so the count is 4.
     */
    private int getSectionCount() {
        int count = 0;
        for (int i = 0; i < sections.size(); i++) {
            Section section = sections.valueAt(i);
            if (section.items.size() > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Finds the adapter row for a type by counting the non-empty sections before it in key order.
     * Example: if only sections 0 and 2 have items, type 2 maps to row 1. If that type's section
     * is empty, the loop falls through to 0, the row of whichever section comes first.
     */
    private int getPositionForType(int type) {
        int position = 0;
        for (int i = 0; i < sections.size(); i++) {
            Section section = sections.valueAt(i);
            if (section.items.size() > 0) {
                if (section.type == type) {
                    return position;
                }
                position++;
            }
        }
        return 0;
    }

    /**
     * Returns the non-empty section whose running index equals position. index++ compares before
     * it increments, so position 0 matches the first non-empty section. Returns null when position
     * is at or beyond getSectionCount.
     */
    private Section getSectionAt(int position) {
        int index = 0;
        for (int i = 0; i < sections.size(); i++) {
            Section section = sections.valueAt(i);
            if (section.items.size() > 0) {
                if (index++ == position) {
                    return section;
                }
            }
        }
        return null;
    }

    private void refreshData() {
        fetchData();
    }

    /**
     * When offline, it shows the connect view, stops the refresh indicator and requests nothing.
     * Otherwise it hides that view and starts all five requests. Each request fills only its own
     * section, and each success or failure callback calls onRefreshComplete, so the first callback
     * to arrive stops the indicator.
     */
    private void fetchData() {
        final View rootView = getView();
        assert rootView != null;
        // Looked up from the root view on every call, so fetchData needs getView to be non-null;
        // it therefore must not run before onCreateView has returned.
        View connectView = rootView.findViewById(R.id.connect);
        if (!NetToolUtil.isNetworkAvailable(getActivity())) {
            connectView.setVisibility(View.VISIBLE);
            refreshLayout.onRefreshComplete();
            return;
        }

        connectView.setVisibility(View.GONE);
        fetchBanner();
        fetchAds();
        fetchClassifies();
        fetchMapResources();
        fetchRecommend();
    }

    private void fetchAds() {
        // Each callback in this class reports itself canceled once the fragment is no longer added
        // to an activity.
        ApiHolder.getAdApi().getAdSlot(adSlotId, new ApiCallback<AdResult>() {
            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            @Override
            public void onSuccess(ApiResponse<AdResult> response) {
                // If the response, its result or its data list is null, the method returns with
                // the section unchanged and without calling onRefreshComplete.
                if (response == null || response.getResult() == null || response.getResult().getData() == null) {
                    return;
                }
                // The items are cleared and replaced, not appended, so repeated refreshes do not
                // pile up ads.
                Section<AdInfo> section = sections.get(1);
                section.items.clear();
                section.items.addAll(response.getResult().getData());
                refreshLayout.onRefreshComplete();
                // notifyDataSetChanged rebinds every row, since this row may have just appeared
                // or disappeared, as in the banner, classify and map-resource callbacks.
                refreshLayout.getrefreshableView().getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onFailure(int errorCode, String tips) {
                refreshLayout.onRefreshComplete();
            }
        });
    }

    private void fetchRecommend() {
        // adPage++ sends the current page and then advances it, so every call asks for the next
        // page, whether it comes from a refresh or from the change_data button.
        ApiHolder.getAdApi().getResourceRecommend(adPage++, new ApiCallback<AdResult>() {
            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            @Override
            public void onSuccess(ApiResponse<AdResult> response) {
                if (response == null || response.getResult() == null || response.getResult().getData() == null) {
                    return;
                }
                Section<AdInfo> section = sections.get(2);
                section.items.clear();
                section.items.addAll(response.getResult().getData());
                // placeholder entry that is shown as the "more" item
                AdInfo fakeAdInfo = new AdInfo();
                // RecommendHolder's adapter uses this type id as the view type and maps
                // Integer.MAX_VALUE to MoreHolder, so this entry renders as the more item at the
                // end of the strip. A real item with the same type id would render that way too.
                fakeAdInfo.setTypeId(Integer.MAX_VALUE);
                section.items.add(fakeAdInfo);
                refreshLayout.onRefreshComplete();
                // The row position is computed after the section has been filled, so section 2
                // already counts as non-empty when getPositionForType looks for it.
                refreshLayout.getrefreshableView().getAdapter().notifyItemChanged(getPositionForType(2));
            }

            @Override
            public void onFailure(int errorCode, String tips) {
                refreshLayout.onRefreshComplete();
            }
        });
    }

    private void fetchBanner() {
        ApiHolder.getAdApi().getAdSlot(207, new ApiCallback<AdResult>() {
            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            @Override
            public void onSuccess(ApiResponse<AdResult> response) {
                if (response == null || response.getResult() == null || response.getResult().getData() == null) {
                    return;
                }
                // Section 0 is the top row whenever it has items, since 0 is the smallest key.
                Section<AdInfo> section = sections.get(0);
                section.items.clear();
                section.items.addAll(response.getResult().getData());
                refreshLayout.onRefreshComplete();
                refreshLayout.getrefreshableView().getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onFailure(int errorCode, String tips) {
                refreshLayout.onRefreshComplete();
            }
        });
    }

    private void fetchClassifies() {
        int type = resourceType;
        // ApiCallback2 delivers an untyped Object, which onApiSuccess casts to
        // McResourceClassifyList; any other runtime type would throw ClassCastException at that
        // cast.
        ApiHolder.getResourceApi().getResourceClassify(type, new ApiCallback2() {
            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            @Override
            public void onApiSuccess(Object o) {
                onClassifiesLoaded((McResourceClassifyList) o);
            }

            @Override
            public void onApiFailure(int i, String s) {
                refreshLayout.onRefreshComplete();
            }

            public void onClassifiesLoaded(McResourceClassifyList retObj) {
                if (retObj == null || retObj.getTypes() == null) {
                    return;
                }
                // The classifications land in section 4, which has the largest key and so is the
                // last row.
                Section<McResourceClassifyEntity> section = sections.get(4);
                section.items.clear();
                section.items.addAll(retObj.getTypes());
                refreshLayout.onRefreshComplete();
                refreshLayout.getrefreshableView().getAdapter().notifyDataSetChanged();
            }
        });

    }

    private void fetchMapResources() {
        int type = resourceType;
        // Requests map resources for resourceType; the results fill section 3, which TodayHolder
        // renders.
        ApiHolder.getResourceApi().getMapResources(type, 1, 1, new ApiCallback2() {
            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            @Override
            public void onApiSuccess(Object o) {
                // The Object result is cast to MapResourceListItemRespone in the same way as the
                // classification callback.
                onMapResourcesLoaded((MapResourceListItemRespone) o);
            }

            public void onMapResourcesLoaded(MapResourceListItemRespone response) {
                if (response == null || response.getDataItems() == null) {
                    return;
                }
                Section<BaseResources> section = sections.get(3);
                section.items.clear();
                section.items.addAll(response.getDataItems());
                refreshLayout.onRefreshComplete();
                refreshLayout.getrefreshableView().getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onApiFailure(int i, String s) {
                refreshLayout.onRefreshComplete();
            }
        });
    }

    /**
     * Shows an auto-scrolling pager with a dot indicator. The pager carries one copy page at each
     * end, and a page listener jumps off those copies, so the user can swipe past either end
     * without stopping.
     */
    private class BannerHolder extends RecyclerView.ViewHolder implements SectionBindable {
        private Section<AdInfo> sectionData;
        /**
         * Holds page ImageViews that destroyItem took off the pager, until instantiateItem reuses
         * them.
         */
        private List<ImageView> recycledPages = new ArrayList<>();

        BannerHolder(View itemView) {
            super(itemView);
            final LinearLayout dotLayout = (LinearLayout) itemView.findViewById(R.id.ad_dot);
            final AutoScrollViewPager pager = (AutoScrollViewPager) itemView.findViewById(R.id.top_flipper);

            final View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the item index that instantiateItem stored in the page's tag, so a
                    // reused page opens the item it currently shows. The analytics label appends
                    // that index; for example, the third item logs as banner2.
                    int i = (Integer) v.getTag();
                    AdInfo info = sectionData.items.get(i);
                    CommonUtils.handleLink(getActivity(), info.getOrgUrl());
                    AnalyticsUtil.logEvent(getActivity(), "resource_banner", "banner" + i);
                }
            };
            pager.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    // two extra pages wrap around both ends for endless scrolling
                    return sectionData == null ? 0 : sectionData.items.size() + 2;
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view.equals(object);
                }

                @Override
                public int getItemPosition(Object object) {
                    // Pages are rebuilt on every data change so their images and tags match the new items.
                    return POSITION_NONE;
                }

                // Maps a pager position to an item index. Position 0 shows the last item, position
                // size+1 shows the first item, and any other position p shows item p-1. With 3
                // items, pages 0 to 4 show items 2, 0, 1, 2, 0.
                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    int i = position - 1;
                    if (position == 0) {
                        i = sectionData.items.size() - 1;
                    } else if (position == sectionData.items.size() + 1) {
                        i = 0;
                    }
                    AdInfo info = sectionData.items.get(i);
                    ImageView view;
                    // recycledPages holds page views handed back by destroyItem. A
                    // pooled view is reused as is, so the click listener is attached only when a
                    // view is first created.
                    if (recycledPages.size() > 0) {
                        view = recycledPages.remove(0);
                    } else {
                        view = new ImageView(container.getContext());
                        view.setOnClickListener(clickListener);
                    }

                    view.setScaleType(ImageView.ScaleType.FIT_XY);
                    view.setId(info.getId());
                    // Tag read by clickListener; it stores the item index, not the pager position,
                    // so the copy pages open the same ads as the pages they mirror.
                    view.setTag(i);

                    ImageLoader.loadImage(getActivity(), info.getImgUrl(), view, true, new ImageLoader.RoundedCornersTransformation(15f));
                    container.addView(view);
                    return view;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    container.removeView(((ImageView) object));
                    // The removed page goes into the pool that instantiateItem draws from first.
                    recycledPages.add((ImageView) object);
                }
            });
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Landing on an edge copy jumps back into the inner pages: page 0 moves to
                    // page size, and page size+1 moves to page 1. The dot index is the page
                    // minus one. With 3 items, landing on page 4 moves to page 1 and lights dot 0.
                    if (position == 0) {
                        position = sectionData.items.size();
                    } else if (position == sectionData.items.size() + 1) {
                        position = 1;
                    }
                    // For an inner page the position is unchanged, so this call targets the page
                    // already selected. Only the two edge copies cause a real move.
                    pager.setCurrentItem(position, true);
                    // Dot index is the inner page minus one, which runs from 0 to size-1 after the
                    // edge jump above.
                    selectDot(dotLayout, position - 1);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // Page margin is 9dp converted to pixels; the pager cycles, stops while touched and
            // uses the depth transformer between pages.
            pager.setPageMargin(DensityUtil.dpToPx(getContext(), 9));
            pager.setPageTransformer(true, new DepthPageTransformer());
            pager.setInterval(4000);
            pager.setCycle(true);
            pager.setBorderAnimation(true);
            pager.setStopScrollWhenTouch(true);
            pager.setSlideBorderMode(1);
            // Auto-scroll runs only while the pager is attached to a window, so it stops when the
            // row scrolls out of the list and resumes when the row comes back.
            pager.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    pager.startAutoScroll();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    pager.stopAutoScroll();
                }
            });
        }

        @Override
        public void bind(Section section) {
            // bind first moves to page 1, the first real item, and then notifies the pager so that
            // every page is rebuilt for the new items. It then rebuilds one dot per item with dot
            // 0 focused, which matches page 1.
            sectionData = section;
            AutoScrollViewPager pager = (AutoScrollViewPager) itemView.findViewById(R.id.top_flipper);
            pager.setCurrentItem(1, true);
            pager.getAdapter().notifyDataSetChanged();

            LinearLayout dotLayout = (LinearLayout) itemView.findViewById(R.id.ad_dot);
            dotLayout.removeAllViews();
            // 4dp of horizontal padding on each side of a dot, converted to pixels for this
            // device.
            int px4 = DensityUtil.dpToPx(itemView.getContext(), 4);
            for (int i = 0; i < sectionData.items.size(); i++) {
                ImageView view = new ImageView(itemView.getContext());
                view.setImageResource(i == 0 ? R.drawable.indicator_focus : R.drawable.indicator_normal);
                view.setPadding(px4, 0, px4, 0);
                dotLayout.addView(view);
            }
        }

        /**
         * Resets every dot to normal and then focuses the one at position. Any exception, such as
         * from an index with no dot view, is caught and printed, so the page listener keeps
         * running.
         */
        private void selectDot(LinearLayout dotLayout, int position) {
            try {
                int size = dotLayout.getChildCount();
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        ImageView view = (ImageView) dotLayout.getChildAt(i);
                        view.setImageResource(R.drawable.indicator_normal);
                    }
                    ImageView view = (ImageView) dotLayout.getChildAt(position);
                    view.setImageResource(R.drawable.indicator_focus);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Shows the text ads in a nested grid that bind sizes to the number of ads.
     */
    class TextAdHolder extends RecyclerView.ViewHolder implements SectionBindable {
        private Section<AdInfo> sectionData;

        public TextAdHolder(View itemView) {
            super(itemView);
            textAdList = (RecyclerView) itemView.findViewById(R.id.recycler_view);
            // The four-span layout set here is replaced by each bind.
            textAdList.setLayoutManager(new GridLayoutManager(getActivity(), 4, OrientationHelper.VERTICAL, false));
            textAdList.setAdapter(new RecyclerView.Adapter() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                    return new TextAdItemHolder(layoutInflater.inflate(R.layout.resource_list_resource_textad_item_view, parent, false));
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    ((TextAdItemHolder) holder).bindItem(sectionData.items.get(position), position);
                }

                @Override
                public int getItemCount() {
                    return sectionData == null ? 0 : sectionData.items.size();
                }
            });
        }

        @Override
        public void bind(Section section) {
            sectionData = section;
            // Span count equals the item count, with 1 when there are no items, because
            // GridLayoutManager rejects a span count below 1. Example: 5 ads give 5 spans, so all
            // five sit in one row with equal widths.
            int spanCount = sectionData != null && sectionData.items != null &&
                    sectionData.items.size() > 0 ? sectionData.items.size() : 1;
            textAdList.setLayoutManager(new GridLayoutManager(getActivity(), spanCount, OrientationHelper.VERTICAL, false));
            textAdList.getAdapter().notifyDataSetChanged();
        }

        private class TextAdItemHolder extends RecyclerView.ViewHolder {
            ImageView adImage;
            TextView adName;

            public TextAdItemHolder(View itemView) {
                super(itemView);
                adImage = (ImageView) itemView.findViewById(R.id.ad_image);
                adName = (TextView) itemView.findViewById(R.id.ad_name);
            }

            void bindItem(final AdInfo ad, final int index) {
                ImageLoader.loadImage(getActivity(), ad.getImgUrl(), adImage,
                        true, new ImageLoader.RoundedCornersTransformation(CommonUtils.dpToPx(getActivity(), 4.0F)));
                // Names shorter than 6 characters are kept whole; longer names keep their first 5
                // characters, so ABCDEFG becomes ABCDE.
                String adText = ad.getName().length() < 6 ? ad.getName() : ad.getName().substring(0, 5);
                adName.setText(adText);
                // A new listener is attached on each bind and captures this ad and its position.
                // The position also names the analytics event; for example, the third ad logs
                // resource_text_ad/2.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonUtils.handleLink(getActivity(), ad.getOrgUrl());
                        AnalyticsUtil.logEvent(getActivity(), "resource_text_ad/" + index, null);
                    }
                });
            }
        }

    }

    /**
     * Horizontal strip of recommended ads that ends in a more item. The change_data button calls
     * fetchRecommend, which loads the next page into the same section.
     */
    class RecommendHolder extends RecyclerView.ViewHolder implements SectionBindable {
        private Section<AdInfo> sectionData;

        public RecommendHolder(View itemView) {
            super(itemView);

            itemView.findViewById(R.id.change_data).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fetchRecommend();
                }
            });

            final RecyclerView recyclerView = (RecyclerView) itemView.findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), OrientationHelper.HORIZONTAL, false));
            // Offsets are in pixels. The first item gets 10 on its right; the last gets 10 on its
            // left and 30 on its right; all others get 10 on each side. With 4 items, positions 0
            // to 3 get (0,10), (10,10), (10,10), (10,30). A single item matches position 0 first,
            // so it gets only the first rule.
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    int position = parent.getChildAdapterPosition(view);
                    int itemCount = parent.getAdapter().getItemCount();
                    if (position == 0) {
                        outRect.set(0, 0, 10, 0);
                    } else if (position == (itemCount - 1)) {
                        outRect.set(10, 0, 30, 0);
                    } else {
                        outRect.set(10, 0, 10, 0);
                    }
                }
            });
            recyclerView.setAdapter(new RecyclerView.Adapter() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                    // The view type is the ad's type id from getItemViewType. Integer.MAX_VALUE
                    // marks the placeholder that fetchRecommend appends, and any other value
                    // builds a normal recommend item.
                    if (viewType == Integer.MAX_VALUE) {
                        return new MoreHolder(layoutInflater.inflate(R.layout.resource_list_resource_recommend_more_item_view, parent, false));
                    } else {
                        return new RecommendItemHolder(layoutInflater.inflate(R.layout.resource_list_resource_recommend_item_view, parent, false));
                    }
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    if (getItemViewType(position) == Integer.MAX_VALUE) {
                        ((MoreHolder) holder).bindMore();
                    } else {
                        ((RecommendItemHolder) holder).bindItem(sectionData.items.get(position));
                    }
                }

                @Override
                public int getItemCount() {
                    return sectionData == null ? 0 : sectionData.items.size();
                }

                @Override
                public int getItemViewType(int position) {
                    // Reads sectionData without a null check. RecyclerView asks for view types
                    // only at positions below getItemCount, and that count is 0 while sectionData
                    // is null.
                    AdInfo adInfo = sectionData.items.get(position);
                    return adInfo.getTypeId();
                }
            });
        }

        @Override
        public void bind(Section section) {
            sectionData = section;
            RecyclerView recyclerView = (RecyclerView) itemView.findViewById(R.id.recycler_view);
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        private class RecommendItemHolder extends RecyclerView.ViewHolder {
            ImageView image;

            RecommendItemHolder(View itemView) {
                super(itemView);
                image = (ImageView) itemView.findViewById(R.id.image);
            }

            void bindItem(final AdInfo ad) {
                ImageLoader.loadImage(getActivity(), ad.getImgUrl(), image,
                        true, new ImageLoader.RoundedCornersTransformation(CommonUtils.dpToPx(getActivity(), 4.0F)));
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Recommend items open getLinkUrl, while the banner and text ads open
                        // getOrgUrl.
                        CommonUtils.handleLink(getActivity(), ad.getLinkUrl());
                        AnalyticsUtil.logEvent(getActivity(), "resource_project_recommand", null);
                    }
                });
            }
        }

        private class MoreHolder extends RecyclerView.ViewHolder {
            TextView moreButton;

            MoreHolder(View itemView) {
                super(itemView);
                moreButton = (TextView) itemView.findViewById(R.id.more);
            }

            void bindMore() {
                moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Acts only when this fragment sits inside a ResourceTabFragment, where it
                        // calls onPageSelected(1) on that parent; in any other host the tap does
                        // nothing.
                        Fragment parentFragment = getParentFragment();
                        if (parentFragment != null && parentFragment instanceof ResourceTabFragment) {
                            ((ResourceTabFragment) parentFragment).onPageSelected(1);
                        }
                    }
                });
            }
        }

    }

    /**
     * Classification grid with four columns, limited to at most 8 entries (two rows) until the
     * footer arrow is tapped. The expanded flag belongs to the holder and bind does not reset it,
     * so a rebound row keeps its open or closed state.
     */
    private class GroupHolder extends RecyclerView.ViewHolder implements SectionBindable {
        private Section<McResourceClassifyEntity> sectionData;
        private boolean expanded;

        GroupHolder(View itemView) {
            super(itemView);

            RelativeLayout headerContainer = (RelativeLayout) itemView.findViewById(R.id.header_container);
            TextView headerView = new TextView(getContext());
            headerView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            headerView.setTextSize(12);
            headerView.setTextColor(Color.parseColor("#999999"));
            headerView.setText("地图分类");
            headerView.setGravity(Gravity.CENTER);
            Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_resource_group);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            headerView.setCompoundDrawablePadding(DensityUtil.dpToPx(getActivity(), 4));
            headerView.setCompoundDrawables(drawable, null, null, null);
            headerContainer.addView(headerView);

            RelativeLayout footerContainer = (RelativeLayout) itemView.findViewById(R.id.footer_container);
            // The footer is forced to 25dp high, converted to pixels, to hold the centered arrow.
            footerContainer.getLayoutParams().height = DensityUtil.dpToPx(getActivity(), 25);
            final ImageView arrowImage = new ImageView(getContext());
            RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp0.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
            arrowImage.setLayoutParams(lp0);
            arrowImage.setImageResource(R.drawable.ic_resource_arrow_down);
            arrowImage.setScaleType(ImageView.ScaleType.CENTER);
            footerContainer.addView(arrowImage);

            final RecyclerView recyclerView = (RecyclerView) itemView.findViewById(R.id.recycler_view);
            int px10 = DensityUtil.dpToPx(getActivity(), 10);
            recyclerView.setPadding(px10, 0, px10, 0);
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(new RecyclerView.Adapter() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    return new GroupItemHolder(
                            LayoutInflater.from(parent.getContext()).inflate(R.layout.resource_list_group_item, parent, false));
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    ((GroupItemHolder) holder).bindItem(sectionData.items.get(position));
                }

                @Override
                public int getItemCount() {
                    int count = sectionData == null ? 0 : sectionData.items.size();
                    // Example: with 11 classifications the grid shows 8 while collapsed and 11
                    // when expanded; with 5 it shows 5 in both states.
                    return expanded ? count : Math.min(8, count);
                }

            });
            footerContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flipping the flag, swapping the arrow and notifying the grid makes it ask
                    // getItemCount again under the new limit.
                    expanded = !expanded;
                    arrowImage.setImageResource(
                            expanded ? R.drawable.ic_resource_arrow_up : R.drawable.ic_resource_arrow_down
                    );
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            });
        }

        @Override
        public void bind(Section section) {
            sectionData = section;
            RecyclerView recyclerView = (RecyclerView) itemView.findViewById(R.id.recycler_view);
            recyclerView.getAdapter().notifyDataSetChanged();

            // The footer appears only when there are more than 8 items, because below that
            // collapsing hides nothing; at exactly 8 it stays hidden.
            boolean shouldShowFooter = sectionData.items.size() > 8;
            itemView.findViewById(R.id.footer_container).setVisibility(shouldShowFooter ? View.VISIBLE : View.GONE);
        }

        private class GroupItemHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            McResourceClassifyEntity mcClass;

            GroupItemHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.text_name);
                // The listener is set once and reads mcClass when clicked, so a recycled holder
                // opens whichever classification bindItem gave it last.
                nameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsUtil.logEvent(getActivity(), "resource_classification/" + mcClass.getTypeName(), null);
                        // Passes resourceType together with the tapped classification's id and
                        // name to the grouped-resources screen.
                        GroupedResourcesActivity.start(getActivity(), resourceType, mcClass.getId(), mcClass.getTypeName());
                    }
                });
            }

            void bindItem(McResourceClassifyEntity mcClass) {
                this.mcClass = mcClass;
                nameView.setText(mcClass.getTypeName());
            }
        }

    }

    /**
     * Resource list row: a header, a vertical list of every item in section 3, and a footer that
     * logs an event and opens DallyResourcesActivity.
     */
    private class TodayHolder extends RecyclerView.ViewHolder implements SectionBindable {
        private Section<BaseResources> sectionData;

        TodayHolder(View itemView) {
            super(itemView);

            RelativeLayout headerContainer = (RelativeLayout) itemView.findViewById(R.id.header_container);
            TextView headerView = new TextView(getContext());
            headerView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            headerView.setTextSize(12);
            headerView.setTextColor(Color.parseColor("#999999"));
            headerView.setText("今日更新");
            headerView.setGravity(Gravity.CENTER);
            Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_resource_today);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            headerView.setCompoundDrawablePadding(DensityUtil.dpToPx(getActivity(), 4));
            headerView.setCompoundDrawables(drawable, null, null, null);
            headerContainer.addView(headerView);

            RelativeLayout footerContainer = (RelativeLayout) itemView.findViewById(R.id.footer_container);
            TextView moreView = new TextView(getContext());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
            moreView.setGravity(Gravity.CENTER);
            moreView.setLayoutParams(lp);
            moreView.setTextSize(11);
            moreView.setTextColor(Color.parseColor("#999999"));
            moreView.setText("更多内容");
            int px8 = DensityUtil.dpToPx(getActivity(), 8);
            moreView.setPadding(px8, px8 / 2, px8, px8 / 2);
            moreView.setBackgroundResource(R.drawable.background_gray_bound_selector);
            footerContainer.addView(moreView);

            footerContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsUtil.logEvent(getActivity(), "resource_day_more", null);
                    startActivity(new Intent(getContext(), DallyResourcesActivity.class));
                }
            });

            RecyclerView recyclerView = (RecyclerView) itemView.findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), OrientationHelper.VERTICAL, false));
            // Unlike GroupHolder, this nested list has no cap and shows every item in the section.
            recyclerView.setAdapter(new RecyclerView.Adapter() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                    return new ClassifiedHolder(layoutInflater.inflate(R.layout.resource_list_resource_classified_view, parent, false));
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    ((ClassifiedHolder) holder).bindItem(sectionData.items.get(position));
                }

                @Override
                public int getItemCount() {
                    return sectionData == null ? 0 : sectionData.items.size();
                }

            });
        }

        @Override
        public void bind(Section section) {
            sectionData = section;
            RecyclerView recyclerView = (RecyclerView) itemView.findViewById(R.id.recycler_view);
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        private class ClassifiedHolder extends RecyclerView.ViewHolder {
            ClassifiedItemView classifiedView;

            ClassifiedHolder(View itemView) {
                super(itemView);
                // Binding is delegated to a ClassifiedItemView built around the inflated row view.
                classifiedView = new ClassifiedItemView(getActivity(), itemView);
            }

            void bindItem(BaseResources resource) {
                classifiedView.bindData(resource);
            }
        }
    }

    /**
     * type is both the SparseArray key and the outer view type. items is the shared list that
     * fetch callbacks clear and refill and that the holders read when they bind.
     */
    private static class Section<T> {
        int type;
        List<T> items;
    }

    @Override
    public boolean loadData(boolean refresh) {
        // Starts the refresh indicator only when refresh is false and always returns true.
        // refreshLayout must already be set by initView when this runs.
        if (!refresh) {
            refreshLayout.startRefreshing();
        }
        return true;
    }
}
