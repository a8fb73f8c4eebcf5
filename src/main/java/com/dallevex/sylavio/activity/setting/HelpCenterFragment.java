/*
 * Shows one help category: it reads a serialized HelpConfigItem from the fragment arguments under
 * the key "helpConfig", fills the header icon and title from it, and lists its sub-items as
 * tappable titles in a two-column grid. The inner adapter reads the fragment's helpConfig field
 * directly, so that field must be set before setupRecyclerView attaches the adapter. Missing
 * arguments or sub-items give an empty grid rather than an error. A tap on a title logs an
 * analytics event and passes the sub-item's link to CommonUtils.handleLink.
 */
package com.dallevex.sylavio.activity.setting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.model.entity.HelpConfigItem;
import com.sylavio.model.entity.HelpConfigSubItem;
import com.sylavio.util.AnalyticsUtil;

public class HelpCenterFragment extends Fragment {
    private HelpConfigItem helpConfig;

    private RecyclerView recyclerView;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.help_center_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is non-null here because onCreateView returned the inflated layout, and
        // recyclerView must be found before setupRecyclerView uses it.
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        Bundle data = getArguments();
        if(data != null){
            helpConfig = (HelpConfigItem) data.getSerializable("helpConfig");
        }

        // When the config is absent, or its image URL or title is empty, the matching header view
        // keeps whatever the layout gives it.
        if(helpConfig != null){
            if(!TextUtils.isEmpty(helpConfig.imgUrl)){
                ImageView iconView = (ImageView) getView().findViewById(R.id.type_icon);
                ImageLoader.loadImage(getActivity(),helpConfig.imgUrl,iconView,true);
            }
            if(!TextUtils.isEmpty(helpConfig.title)){
                TextView nameView = (TextView) getView().findViewById(R.id.type_name);
                nameView.setText(helpConfig.title);
            }
        }
        // This runs after helpConfig is read because the adapter's item count and bindings depend
        // on that field.
        setupRecyclerView();
    }

    private void setupRecyclerView(){
        // Two spans put two sub-items on each row, for example five sub-items fill three rows with
        // the last one half empty.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(),2);
        recyclerView.setLayoutManager(layoutManager);
        // Dividers in both orientations for the two-column grid
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), 0,0xFFFAEDDA));
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), 1,0xFFFAEDDA));
        recyclerView.setAdapter(new HelpItemAdapter());
    }

    class HelpItemAdapter extends RecyclerView.Adapter{

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((HelpItemViewHolder) holder,position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent,viewType);
        }

        public HelpItemViewHolder createHolder(ViewGroup parent, int viewType){
            return new HelpItemViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.simple_item,parent,false));
        }

        public void bindHolder(HelpItemViewHolder holder, int position){
            // The position is always below getItemCount, which is non-zero only when helpConfig
            // and its subItems list both exist, so this lookup cannot reach a null config.
            final HelpConfigSubItem subItem = helpConfig.subItems.get(position);
            if(subItem != null){
                if(subItem.title != null){
                    holder.nameView.setText(subItem.title);
                }
            }

            // The listener is set again on every bind, replacing the one a recycled holder
            // carried, so each row opens its current sub-item; a null item or null link makes the
            // tap do nothing.
            holder.nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(subItem != null && subItem.linkUrl != null){
                        AnalyticsUtil.logEventPair(getActivity(),"qa_item","url",subItem.linkUrl);
                        CommonUtils.handleLink(getActivity(),subItem.linkUrl);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return helpConfig != null && helpConfig.subItems != null ? helpConfig.subItems.size() : 0;
        }
    }

    class HelpItemViewHolder extends RecyclerView.ViewHolder{
        TextView nameView;
        public HelpItemViewHolder(View itemView) {
            super(itemView);
            // The simple_item layout must contain a TextView with the platform id text1, since the
            // holder finds its title view by that id.
            nameView = (TextView) itemView.findViewById(android.R.id.text1);
        }
    }
}
