/*
 * Shows one user's forum posts as a paged list grouped by publish date, driven by a
 * ListController. The controller asks for each page through loadPosts, which calls getUserPosts
 * and hands back groups built by groupPostsByDate. A page of 20 or more posts signals that another
 * page may follow. Swipe actions are on only when the user id is the logged-in user's: one
 * direction checks reply permission and opens WritePostActivity, the other deletes the post and
 * removes it from the list. contentType and userId are kept in the saved instance state so they
 * survive recreation.
 */
package com.dallevex.sylavio.activity.community;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseFragment;
import com.dallevex.sylavio.activity.list.ListController;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.item.ListItem;
import com.sylavio.model.entity.community.Forum;
import com.sylavio.model.entity.community.Post;
import com.sylavio.model.entity.community.PostCanComment;
import com.sylavio.model.entity.community.PostList;
import com.sylavio.model.entity.community.PostType;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.DateUtil;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件名：MyPostReplyFragment
 * 描述：论坛中我的贴子或我的回复列表
 */
public class MyPostReplyFragment extends BaseFragment {

    /**
     * Kind of list given to the constructor; it is written to and read back from the saved state
     * bundle.
     */
    public static enum ContentType{
        Post, Reply
    }

    PullToRefreshListView listView;
    private ContentType contentType = ContentType.Post;
    private boolean hasMorePages;
    private long userId;
    /**
     * Passed as-is to every getUserPosts call; nothing in this class changes it from -1.
     */
    private long lastPostId = -1;
    ListController listController;

    public MyPostReplyFragment(){
    }

    /**
     * When Android recreates a fragment it uses the no-argument constructor, so these values come
     * back only through the bundle restored in onActivityCreated.
     */
    public MyPostReplyFragment(ContentType contentType, long userId){
        this.contentType = contentType;
        this.userId = userId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.my_post_reply_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores the values set by the argument constructor, which are lost when the system
        // recreates the fragment.
        if (savedInstanceState != null) {
            contentType = (ContentType) savedInstanceState.getSerializable("contentType");
            userId = savedInstanceState.getLong("userId");
        }

        assert getView() != null;
        listView = (PullToRefreshListView) getView().findViewById(R.id.list);
        assert listView != null;
        listView.getrefreshableView().setBackgroundColor(Color.parseColor("#ffffff"));


        // True when another user's posts are shown. Swiping is then disabled, so reply and delete
        // are offered only on one's own posts.
        final boolean othersPosts = userId != MyApplication.getInstance().getLoginUserId();
        listController = new ListController(getActivity(), listView) {
            @Override
            public void loadData(int page, LoadCallback loadCallback) {
                loadPosts(page, loadCallback);
            }

            @Override
            public int itemViewType(ListItem item) {
                // Every row uses view type 2, whatever the item.
                return 2;
            }

        }.onCreate().withPullDisabled(false).withGroupDisabled(false)
                .withSwipeEnabled(!othersPosts, new ListController.SwipeListener() {
                                      @Override
                                      public void onSwipeItemClicked(int direction, ListItem item) {
                                          // Direction 1 replies and direction 2 deletes; any other
                                          // direction does nothing.
                                          if (direction == 1) {
                                              replyToPost(item);
                                          } else if (direction == 2) {
                                              deletePost(item);
                                          }
                                      }
                                  }

                ).refresh(true).picking(false);
    }

    /**
     * Asks the server whether the post may be commented on, using its forum id (0 when the post
     * has no forum) and the post id. When canSubmitCode is 1 the editor opens, after fetching the
     * forum first if its topic types are missing. Otherwise the server's message is shown if it
     * sent one, and a null result does nothing.
     */
    private void replyToPost(final ListItem item) {
        final Post post = (Post) item;

        ApiHolder.getCommunityApi().getPostPermission( post.tieba != null ? post.tieba.id : 0, post.id, new ApiCallback2<PostCanComment>(){

            @Override
            public void onApiSuccess(PostCanComment result) {
                handleCanComment(result);
            }

            @Override
            public void onApiFailure(int errorCode, String errorMessage) {
                ToastUtil.showSingleToast(getActivity(), errorMessage);
            }

            @Override
            public boolean isCanceled(){
                // Reports the request as canceled once the fragment is no longer added to its
                // activity.
                return !isAdded();
            }

            public void handleCanComment(final PostCanComment result){
                if (result != null){
                    if (result.canSubmitCode == 1){
                        if (post.tieba != null && post.tieba.tieTypes != null){
                            openWritePost(post, post.tieba.tieTypes, result);

                        } else if (post.tieba != null){
                            // 版块话题类型未加载时先获取版块信息
                            ApiHolder.getCommunityApi().getForum(1, post.tieba.id, new ApiCallback2<Forum>() {
                                @Override
                                public void onApiSuccess(Forum result) {
                                    handleForum(result);
                                }

                                @Override
                                public void onApiFailure(int errorCode, String errorMessage) {
                                    // A failed forum lookup still opens the editor, just without
                                    // topic types.
                                    openWritePost(post, null, result);
                                }

                                public void handleForum(Forum forum){
                                    openWritePost(post, forum != null ? forum.tieTypes : null, result);
                                }

                                @Override
                                public boolean isCanceled(){
                                    return !isAdded();
                                }
                            });

                        } else {
                            openWritePost(post, null, result);
                        }

                    } else if (result.canSubmitMsg != null){
                        ToastUtil.showSingleToast(getActivity(), result.canSubmitMsg);

                    }
                }
            }
        });

    }

    /**
     * Starts WritePostActivity with request code 1 and the post. The permission result is attached
     * under "changeForum" only when it is non-null and canChangeTieba is not 1.
     */
    private void openWritePost(Post post, List<PostType> types, PostCanComment result){
        Intent intent = new Intent(getActivity(), WritePostActivity.class);
        intent.putExtra("post", post);
        intent.putExtra("canChangeForum", true);
        if(result != null && result.canChangeTieba != 1){
            intent.putExtra("changeForum", result);
        }
        startActivityForResult(intent, 1);
    }

    /**
     * Deletes the post on the server. On success it shows a toast and drops that one item from the
     * list. On failure it shows the server's message.
     */
    private void deletePost(final ListItem item) {
        final Post post = (Post)item;
        ApiHolder.getCommunityApi().deletePost(post.id,  new ApiCallback2<ApiResponse>() {
            @Override
            public void onApiSuccess(ApiResponse result) {
                handleDeleteResponse(result);
            }

            @Override
            public void onApiFailure(int errorCode, String errorMessage) {
                ToastUtil.showSingleToast(getActivity(), errorMessage);
            }

            @Override
            public boolean isCanceled(){
                return !isAdded();
            }

            public void handleDeleteResponse(ApiResponse result){
                if (result.isSuccess()) {
                    ToastUtil.showSingleToast(getActivity(), "删除帖子成功");
                    // removeItems takes a list, so the single item is wrapped in one.
                    List<ListItem> items = new ArrayList<ListItem>();
                    items.add(item);
                    listController.removeItems(items);
                } else {
                    ToastUtil.showSingleToast(getActivity(), result.getMsg());
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("contentType", contentType);
        outState.putLong("userId", userId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Called by the ListController for each page. It always answers through callback.onLoaded: on
     * failure with (false, true, page, null), and on success with date groups or null.
     */
    private void loadPosts(final int page, final ListController.LoadCallback callback){
        ApiHolder.getCommunityApi().getUserPosts(userId, page, lastPostId, new ApiCallback2<PostList>(){

            @Override
            public void onApiSuccess(PostList result) {
                handlePostList(result);
            }

            @Override
            public void onApiFailure(int errorCode, String errorMessage) {
                callback.onLoaded(false, true, page, null);
            }

            @Override
            public boolean isCanceled(){
                return !isAdded();
            }

            public void handlePostList(PostList result){
                // Drops the result if the fragment was detached while the request was pending.
                if(!isAdded()){
                    return;
                }
                hasMorePages = false;
                if (result != null){
                    // 20 is the page size the check expects. A page of 20 posts gives hasMorePages
                    // true and onLoaded gets false as its end flag; a page of 19 posts marks the
                    // end.
                    hasMorePages = result.items != null && result.items.size() >= 20;
                    if (result.items != null && result.items.size() > 0){
                        List<ListController.ItemGroup> groups = groupPostsByDate(result.items);
                        callback.onLoaded(true, !hasMorePages, page, groups);
                    } else {
                        callback.onLoaded(true, true, page, null);
                    }
                } else {
                    callback.onLoaded(true, true, page, null);
                }
            }
        });
    }

    /**
     * Groups only runs of consecutive posts that share a month-day string. Dates A, A, B, A give
     * three groups: A with 2 posts, B with 1 and A with 1. A post whose date formats to null joins
     * the current group. If that post is first, it starts a group with a null key.
     */
    public List<ListController.ItemGroup> groupPostsByDate(List<Post> posts){
        List<ListController.ItemGroup> groups = new ArrayList<ListController.ItemGroup>();
        if(posts == null || posts.size() == 0){
            return groups;
        }

        ListController.ItemGroup group = null;
        for(Post post : posts){
            String publishDate = DateUtil.formatMonthDay(post.publishTime);
            if(publishDate != null && group != null && !publishDate.equals(group.key)){
                group = null;
            }
            if(group == null){
                group = new ListController.ItemGroup();
                group.key = publishDate;
                group.items = new ArrayList<ListItem>();
                groups.add(group);
            }
            group.items.add(post);
        }

        return groups;
    }
}
