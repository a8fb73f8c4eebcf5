/*
 * Base view holder for the list rows. fromViewType turns a view type into a layout and a holder
 * subclass through two parallel tables and reflection. The holder keeps the bound item and the
 * picking flags, and routes a tap on the item's content view. In picking mode a tap toggles the
 * pick and reports it; otherwise the tap goes to a click listener or to the default doClick.
 * Subclasses draw the row in doUpdate, which bindData calls after storing the item.
 */
package com.dallevex.sylavio.activity.list.recyclerView;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.resource.ResourceDetailActivity;
import com.sylavio.model.item.ListItem;
import com.sylavio.model.entity.resourceProject.ResourceProjectGroupItem;
import com.sylavio.model.persistence.BaseResources;

import java.lang.reflect.Constructor;

public abstract class RecyclerItemView extends RecyclerView.ViewHolder {

    public static final int VIEW_TYPE_GROUP = 1;
    public static final int VIEW_TYPE_CLASSIFIED = 0;
    /**
     * IDS and CLASSES are indexed by the same view type: type 0 gives the resource project layout
     * and ResourceProjectDetailRecyclerItemView.
     */
    public static final int[] IDS = {R.layout.resource_project_detail_item};
    public static final int VIEW_TYPE_RESOURCE_PROJECT = 0;
    private static final Class[] CLASSES = {ResourceProjectDetailRecyclerItemView.class};
    public static final int SWIPE_ACTION_NONE = 0;
    public static final int SWIPE_ACTION_EDIT = 1;
    public static final int SWIPE_ACTION_DELETE = 2;
    Activity activity;
    boolean isSinglePicking;
    ListItem mBoundData;
    boolean mPicking, mPicked;
    View mView;
    private OnPickedListener mOnPickedListener;
    private OnClickedListener mOnClickedListener;
    private OnNotifyDataSetChangedListener mOnNotifyDataSetChangedListener;

    /**
     * Types outside IDS throw. Otherwise the layout is inflated with no parent and the class is
     * built through its (View) constructor. If reflection fails, the error is printed and null is
     * returned.
     */
    public static RecyclerItemView fromViewType(Activity activity, int type) {
        if (type < 0 || type >= IDS.length)
            throw new RuntimeException("invalid view type params!");
        int layoutId = IDS[type];
        View view = activity.getLayoutInflater().inflate(layoutId, null);
        Class clazz = CLASSES[type]; // use reflection to create the instance
        RecyclerItemView itemView = null;
        try {
            // Each class in CLASSES must declare a constructor taking exactly one View;
            // setAccessible lets it be non-public.
            Constructor<?> cons = clazz.getDeclaredConstructor(View.class);
            cons.setAccessible(true);
            itemView = (RecyclerItemView) cons.newInstance(view);
            itemView.setActivity(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return itemView;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only a view with id item_content reacts to taps; a layout without it gives a row that
     * ignores clicks.
     */
    public RecyclerItemView(View itemView) {
        super(itemView);
        mView = itemView;
        View contentView = itemView.findViewById(R.id.item_content);
        if (contentView != null) {
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While picking in either mode, a tap toggles the pick and reports the new
                    // state instead of opening the item.
                    if (mPicking || isSinglePicking) {
                        setPicked(!mPicked, true);
                        if (mOnPickedListener != null)
                            mOnPickedListener.onPicked(RecyclerItemView.this, mPicked);
                        return;
                    }
                    if (mOnClickedListener != null)
                        mOnClickedListener.onClicked(RecyclerItemView.this);
                    else doClick();
                }
            });
        }
    }

    public View getView() {
        return mView;
    }

    public void setOnClickedListener(OnClickedListener listener) {
        mOnClickedListener = listener;
    }

    public void setOnPickedListener(OnPickedListener listener) {
        mOnPickedListener = listener;
    }

    public void setOnNotifyDataSetChangedListener(OnNotifyDataSetChangedListener listener) {
        mOnNotifyDataSetChangedListener = listener;
    }

    /**
     * The listener is stored on every call, but doUpdate runs only when the flag changes and
     * runImmediate is true.
     */
    public void setSinglePicking(boolean isSinglePicking, boolean runImmediate, OnNotifyDataSetChangedListener listener) {
        mOnNotifyDataSetChangedListener = listener;
        if (this.isSinglePicking != isSinglePicking) {
            this.isSinglePicking = isSinglePicking;
            if (runImmediate)
                doUpdate();       //  设置为单一选中，则触发反显
        }
    }

    public void setPicking(boolean picking, boolean runImmediate) {
        if (mPicking != picking) {
            mPicking = picking;
            if (runImmediate)
                doUpdate();
        }
    }

    /**
     * Does nothing when the state is unchanged. In single picking with a listener, the whole list
     * is redrawn instead of this row, even when runImmediate is false.
     */
    public void setPicked(boolean picked, boolean runImmediate) {
        if (mPicked != picked) {
            mPicked = picked;
            if (isSinglePicking && mOnNotifyDataSetChangedListener != null) {
                mOnNotifyDataSetChangedListener.notifyDataSetChanged();
                return;
            }
            if (runImmediate)            // 受单一选中影响，需要传给上层处理是否渲染视图
                doUpdate();
        }
    }

    public ListItem getBoundData() {
        return mBoundData;
    }

    /**
     * Stores the item before doUpdate, since subclasses read mBoundData there.
     */
    public void bindData(ListItem data) {
        mBoundData = data;
        doUpdate();
    }

    public abstract void doUpdate();

    /**
     * Opens the detail screen only for a ResourceProjectGroupItem, using its apiMcRes id; other
     * items do nothing.
     */
    public void doClick() {
        if (mBoundData != null && mBoundData instanceof ResourceProjectGroupItem) {
            BaseResources apiMcRes = ((ResourceProjectGroupItem) mBoundData).apiMcRes;
            ResourceDetailActivity.start(mView.getContext(), apiMcRes.getId());
        }
    }

    public interface OnPickedListener {
        void onPicked(RecyclerItemView recyclerItemView, boolean picked);
    }

    public interface OnClickedListener {
        void onClicked(RecyclerItemView recyclerItemView);
    }

    public interface OnSwipeItemClickedListener {
        void onSwipeItemClicked(int pos, ListItem data);
    }

    public interface OnNotifyDataSetChangedListener {
        void notifyDataSetChanged();
    }

}
