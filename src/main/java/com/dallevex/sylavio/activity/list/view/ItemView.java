/*
 * Base class for list rows. It maps a view type to a layout and a subclass, builds the row by
 * reflection, and holds the shared bound data, picking and swipe state. fromViewType inflates
 * IDS[type] and calls the (Activity, View) constructor of CLASSES[type]. That constructor wires a
 * tap on item_content to either toggle picking or open the bound item. Subclasses render in
 * doUpdate, which bindData and the state setters call, and the setters skip all work when the
 * value does not change.
 */
package com.dallevex.sylavio.activity.list.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.daimajia.swipe.SwipeLayout;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.community.TopicDetailActivity;
import com.dallevex.sylavio.activity.headlines.HeadlineHandler;
import com.dallevex.sylavio.activity.myfavorite.MyFavoriteActivity;
import com.dallevex.sylavio.activity.resource.ResourceDetailActivity;
import com.dallevex.sylavio.activity.resource.ResourceProjectDetailActivity;
import com.dallevex.sylavio.activity.video.VideoDetailActivity;
import com.dallevex.sylavio.activity.web.WebDirectionsActivity;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.model.item.ListItem;
import com.sylavio.model.entity.FavoriteArtical;
import com.sylavio.model.entity.FavoriteResources;
import com.sylavio.model.entity.community.Post;
import com.sylavio.model.entity.headline.HeadlineEntity;
import com.sylavio.model.entity.personalworkspace.PersonalBaseWork;
import com.sylavio.model.entity.resourceProject.ResourceProjectGroup;
import com.sylavio.model.entity.video.VideoSimpleInfo;
import com.sylavio.model.persistence.BaseResources;

import java.lang.reflect.Constructor;

public abstract class ItemView {

    /**
     * IDS and CLASSES are parallel arrays indexed by the view type constants below, so an entry
     * added to one must be added to the other at the same position. For example, VIEW_TYPE_POST =
     * 2 pairs post_list_item_view with PostItemView.
     */
    public static final int[] IDS = new int[]{
            R.layout.resource_list_resource_classified_view,
            R.layout.resource_list_resource_group_view,
            R.layout.post_list_item_view,
            R.layout.check_list_item,
            R.layout.resource_project_item
    };

    private static final Class[] CLASSES = new Class[]{
            ClassifiedItemView.class,
            GroupItemView.class,
            PostItemView.class,
            RadioChoseItemView.class,
            ResourceProjectItemView.class
    };

    public static final int VIEW_TYPE_CLASSIFIED = 0;
    public static final int VIEW_TYPE_GROUP = 1;
    public static final int VIEW_TYPE_POST = 2;
    public static final int VIEW_CHECK_LIST = 3;
    public static final int VIEW_PROJECT_GROUP = 4;

    /**
     * Action codes passed to OnSwipeItemClickedListener by rows that have edit and delete buttons.
     */
    public static final int SWIPE_ACTION_NONE = 0;
    public static final int SWIPE_ACTION_EDIT = 1;
    public static final int SWIPE_ACTION_DELETE = 2;

    View mView;

  /**
   * Set in the constructor to either the root view itself or its child with id swipe; swiping
   * starts disabled.
   */
  SwipeLayout mSwipeView;

  private Activity mActivity;

    OnSwipeItemClickedListener mSwipeListener;
    private OnClickedListener mOnClickedListener;
    private OnPickedListener mOnPickedListener;
    private OnNotifyDataSetChangedListener mOnNotifyDataSetChangedListener;

    /**
     * mPicking is the multi-pick mode that shows check marks, and mPicked is this row's picked
     * state. isSinglePicking makes taps toggle mPicked even while mPicking is false.
     */
    boolean mPicking;
    boolean mPicked;
    boolean isSinglePicking;
    private boolean mSwipeEnabled;
    ListItem mBoundData;

    public interface OnClickedListener {

        void onClicked(ItemView itemView);
    }

    public interface OnPickedListener {

        void onPicked(ItemView itemView, boolean picked);
    }

    public interface OnSwipeItemClickedListener {
        void onSwipeItemClicked(int action,ListItem listItem);
    }

    public interface OnNotifyDataSetChangedListener {
        void notifyDataSetChanged();
    }

    /**
     * If the subclass constructor cannot be found or fails, this prints the stack trace and
     * returns null instead of throwing, so callers must handle null. An out-of-range type, such as
     * 5 with five entries, throws instead.
     */
    public static ItemView fromViewType(Activity activity, int viewType) {
        if (viewType < 0 || viewType >= IDS.length) {
            throw new RuntimeException("invalid view type params!");
        }

        int resId = IDS[viewType];
        // The layout is inflated with a null parent, so the layout params on its XML root are not
        // applied at this point.
        View contentView = activity.getLayoutInflater().inflate(resId, null);
        Class clazz = CLASSES[viewType];

        ItemView itemView = null;
        try {
            Constructor constructor = clazz.getDeclaredConstructor(Activity.class, View.class);
            // setAccessible lets the reflective call reach subclasses that are declared without
            // public visibility.
            constructor.setAccessible(true);
            itemView = (ItemView) constructor.newInstance(activity, contentView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return itemView;
    }

    ItemView(Activity activity, View view) {
      mActivity=activity;
        mView = view;

        // Rows whose layout lacks item_content get no tap handling at all.
        View contentView = view.findViewById(R.id.item_content);
        if (contentView != null) {
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In either picking mode a tap flips mPicked and reports the new value.
                    // Otherwise a custom click listener, if one is set, takes the place of the
                    // default navigation in doClick.
                    if (mPicking || isSinglePicking) {
                        setPicked(!mPicked, true);
                        if (mOnPickedListener != null) {
                            mOnPickedListener.onPicked(ItemView.this, mPicked);
                        }
                    } else {
                        if (mOnClickedListener != null) {
                            mOnClickedListener.onClicked(ItemView.this);
                        } else {
                            doClick();
                        }
                    }
                }
            });
        }

        // When the root is not a SwipeLayout, the layout must contain one with id swipe, because
        // setSwipeEnabled is called directly on the lookup result.
        if (view instanceof SwipeLayout) {
          mSwipeView = (SwipeLayout) view;
          mSwipeView.setSwipeEnabled(false);
      }else {
          mSwipeView = (SwipeLayout) view.findViewById(R.id.swipe);
          mSwipeView.setSwipeEnabled(false);

      }

    }

    public View getView() {

        return mView;
    }

    public void setOnSwipeItemClickedListener(OnSwipeItemClickedListener listener){
        mSwipeListener = listener;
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
     * The listener is replaced on every call, even when the mode does not change and no update
     * runs.
     */
    public void setSinglePicking(boolean isSinglePicking, boolean doUpdate, OnNotifyDataSetChangedListener l) {
        mOnNotifyDataSetChangedListener = l;
        if (this.isSinglePicking != isSinglePicking) {
            this.isSinglePicking = isSinglePicking;
            if (doUpdate) {
                doUpdate();
            }
        }
    }

    public void setPicking(boolean picking, boolean doUpdate) {
        if (mPicking != picking) {
            mPicking = picking;
            if (doUpdate) {
                doUpdate();
            }
        }
    }

    /**
     * In single-picking mode with a listener, the change goes to the whole list through
     * notifyDataSetChanged and doUpdate is not called here. Without a listener, only this row
     * redraws, and only if doUpdate is true.
     */
    public void setPicked(boolean picked, boolean doUpdate) {
        if (mPicked != picked) {
            mPicked = picked;
            if (isSinglePicking && mOnNotifyDataSetChangedListener != null) {
                mOnNotifyDataSetChangedListener.notifyDataSetChanged();
            } else if (doUpdate) {
                doUpdate();
            }
        }
    }

    /**
     * Repeating the current value returns early, so the swipe layout and doUpdate are touched only
     * when the value actually toggles.
     */
    public void setSwipeEnabled(boolean enable, boolean doUpdate) {
        if (mSwipeEnabled == enable) {
            return;
        }
        mSwipeEnabled = enable;

        if (mSwipeView != null) {
            mSwipeView.setSwipeEnabled(enable);
        }

        if (doUpdate) {
            doUpdate();
        }
    }

    public ListItem getBoundData() {
  
  return mBoundData;
    }

    /**
     * Binding always redraws, even when the same object is bound again.
     */
    public void bindData(ListItem data) {
        mBoundData = data;
        doUpdate();
    }

    /**
     * The runtime type of the bound data picks the target screen; a type with no branch makes the
     * tap do nothing.
     */
    public void doClick() {
        if (mBoundData != null) {
            if (mBoundData instanceof BaseResources) {
                /* 资源详情 */
                BaseResources resources = (BaseResources) mBoundData;
                ResourceDetailActivity.start(mView.getContext(), resources.getId().longValue());
            } else if (mBoundData instanceof VideoSimpleInfo) {
              VideoSimpleInfo videoSimpleInfo = (VideoSimpleInfo) mBoundData;
              // A nonzero videoFlag opens the video detail screen. Zero opens the entry as an
              // article, with its long id narrowed to int.
              if(videoSimpleInfo.videoFlag != 0) {
                VideoDetailActivity.start(mView.getContext(),  videoSimpleInfo.id);
              }else{
                HeadlineHandler.getInstance().toArticleDetail(mView.getContext(),(int)videoSimpleInfo.id,videoSimpleInfo.title,videoSimpleInfo.coverImage,videoSimpleInfo.typeId, CommonUtils.toCodeString(videoSimpleInfo.typeId));
              }
            } else if (mBoundData instanceof HeadlineEntity) {
                /* 头条详情 */
                HeadlineEntity headlineEntity = (HeadlineEntity) mBoundData;
                HeadlineHandler.getInstance().openHeadline(mView.getContext(), headlineEntity);
            } else if (mBoundData instanceof FavoriteArtical) {
                /* 头条详情 */
                FavoriteArtical article = (FavoriteArtical) mBoundData;
                // getVideoFlag() is unboxed directly, so a favorite article must carry that flag.
                // Non-video articles open in WebDirectionsActivity with their url, object id and
                // title as extras.
                if(article.getVideoFlag().intValue()!=0){
                    VideoDetailActivity.start(mActivity,  article.getId().intValue());
                }else {
                  Intent intent = new Intent(mActivity, WebDirectionsActivity.class);
                  intent.putExtra("url", WebDirectionsActivity.getArticleUrl(article.getId().intValue()));
                  intent.putExtra("objectId",String.valueOf(article.getId()));
                  intent.putExtra("title", article.getTitle());
                  mActivity.startActivity(intent);
                }
            } else if (mBoundData instanceof FavoriteResources) {
                /* 收藏资源详情 */
              FavoriteResources resources = (FavoriteResources) mBoundData;
              ResourceDetailActivity.start(mActivity, resources.getId().longValue());
            } else if (mBoundData instanceof Post) {
                /* 帖子详情 */
              Post post = (Post) mBoundData;
              Intent intent = new Intent(mActivity, TopicDetailActivity.class);
              intent.putExtra("postId", String.valueOf(post.id));
              intent.putExtra("forumId", post.tieba.id);
              mActivity.startActivity(intent);
            } else if (mBoundData instanceof PersonalBaseWork) {
                /* 个人作品详情 */
                PersonalBaseWork work = (PersonalBaseWork) mBoundData;
                ResourceDetailActivity.start(mActivity, work.objectId);
            }else if (mBoundData instanceof ResourceProjectGroup) {
              Intent intent=new Intent(mActivity, ResourceProjectDetailActivity.class);
              intent.putExtra("groupId", ((ResourceProjectGroup) mBoundData).id);
              // When updated equals 1 and the host is MyFavoriteActivity, the host refreshes its
              // message count before the detail screen starts.
              if(((ResourceProjectGroup) mBoundData).updated==1&&mActivity instanceof MyFavoriteActivity){
                   ( (MyFavoriteActivity)mActivity).updateMsgCount();
              }
              mActivity.startActivity(intent);
            }
        }
    }

    /**
     * Subclasses render mBoundData and the picking state here. It can run many times for the same
     * row, because bindData and the state setters each call it.
     */
    public abstract void doUpdate();
}
