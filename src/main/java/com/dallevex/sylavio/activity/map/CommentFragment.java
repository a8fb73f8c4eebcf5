/*
 * Shows the comments on one item and lets the user post, reply, like and report. Pages of comments
 * come from the friend API into a flat list. Marker rows in that list mark the hot, VIP and latest
 * sections, and replyMap holds each comment's first replies, which the expandable adapter shows as
 * children. A submitted comment, or a star rating with text for type 2, comes back through a
 * callback and is put into the list locally, without a reload. onActivityCreated must run before
 * any callback arrives, because it builds the views, the adapter and the rating header that the
 * callbacks update.
 */
package com.dallevex.sylavio.activity.map;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseFragment;
import com.dallevex.sylavio.activity.comment.CommentActivity;
import com.dallevex.sylavio.activity.common.UserReportActivity;
import com.dallevex.sylavio.activity.emoticon.EmoticonGroup;
import com.dallevex.sylavio.activity.emoticon.EmoticonItem;
import com.dallevex.sylavio.activity.emoticon.EmoticonLayout;
import com.dallevex.sylavio.activity.emoticon.EmoticonManager;
import com.dallevex.sylavio.activity.emoticon.EmoticonPagerAdapter;
import com.dallevex.sylavio.activity.resource.ResourceDetailActivity;
import com.dallevex.sylavio.activity.user.UserBadgeHelper;
import com.dallevex.sylavio.activity.user.UserHomePageActivity;
import com.dallevex.sylavio.activity.user.message.CommentAllReplyActivity;
import com.dallevex.sylavio.mcfloat.FloatContext;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.CommentReplyTextView;
import com.sylavio.app.widget.ScrollTabpage;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshBase;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshExpandableListView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.core.api.ApiCallback3;
import com.sylavio.model.entity.CommentFunctionStatus;
import com.sylavio.model.entity.CommentRateItem;
import com.sylavio.model.entity.CommentReplyItem;
import com.sylavio.model.entity.CommentResource;
import com.sylavio.model.entity.loginentity.UserInfo;
import com.sylavio.model.result.CommentListResult;
import com.sylavio.model.result.CommentRateSubmitResult;
import com.sylavio.model.result.CommentReplyLikeResult;
import com.sylavio.model.result.CommentSubmitResult;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.DateUtil;
import com.sylavio.util.DensityUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;
import com.sylavio.util.AnalyticsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Hosts the comment list for one item, identified by detailId and type. It also acts as the
 * callback for the comment submit (ApiCallback2) and for comment list pages (ApiCallback3), and uses
 * its gesture listener for swipe-back. The list is a flat commentList in which marker rows tell
 * section headers apart from comments by listType.
 */
public class CommentFragment extends BaseFragment implements GestureDetector.OnGestureListener, PullToRefreshBase.OnRefreshListener, PullToRefreshBase.OnLoadMoreListener, ApiCallback2, ApiCallback3<CommentListResult> {
    /**
     * Outer pull-to-refresh wrapper. It owns the pull-down refresh and its completion spinner,
     * while expandableList below is the list inside it.
     */
    private PullToRefreshExpandableListView refreshList;
    private PullToRefreshExpandableListView.MyExpandableListView expandableList;
    private CommentListAdapter adapter;
    /**
     * Each entry is one group row. Entries with listType 0 are comments; 2, 3 and 4 are the hot,
     * latest and VIP section headers; 5 is the VIP "more" row. Adapter positions index straight
     * into this list.
     */
    private ArrayList<CommentResource> commentList = new ArrayList<>();
    /**
     * Next page to request. It starts at 1, is replaced by response.getPage().getNext() on every
     * successful load, and is reset to 1 by loadComments(false).
     */
    private int page = 1;
    /**
     * Set from pageCount > pageIndex on each page. onLoadMore only sends a request while it is
     * true.
     */
    private boolean hasMore = false;
    /**
     * Keyed by comment id, holding the replies that came with that comment. keepReplies fills it;
     * the adapter's child methods and likeReply's success handler read it.
     */
    private Map<Long, List<CommentReplyItem>> replyMap = new HashMap<>();
    private String detailId;
    private int type;
    /**
     * Upper bound on reply rows shown under one comment. The child at index replyLimit - 1 also
     * shows the link to all replies.
     */
    private int replyLimit = 5;
    /**
     * -1 means the next send is a top-level comment. The reply actions set it to the tapped
     * comment's id, and sendClickListener resets it to -1 after sending or when login is needed.
     */
    private long replyToCommentId = -1;
    private EditText commentEditText;
    private View bottomBar;
    /**
     * Total comment count from the last page response, shown in the activity's count text or in
     * the tab title.
     */
    private int commentCount;
    private InputMethodManager inputMethodManager;
    private long currentUserId;
    private int replyStart = 0;
    private Context context;
    private Activity activity;

    private Button commentButton;
    private LinearLayout tipsLayout;
    /**
     * When it is not empty, index 0 is the VIP header row (listType 4) and the last entry is the
     * VIP "more" row (listType 5), with VIP comments between them.
     */
    private ArrayList<CommentResource> vipCommentList = new ArrayList<>();
    /**
     * Page number for VIP comments. The collapse action sets it to 2, the page after the first
     * block.
     */
    private int vipPage = 1;
    /**
     * Controls the text of the VIP "more" row: true shows the "more" label, false the "no more"
     * label.
     */
    private boolean hasMoreVip = true;
    /**
     * While true, the VIP "more" row hides its action bar and shows its progress bar.
     */
    private boolean loadingVip = false;

    /**
     * Starts true and is replaced by the server's canInform flag once the status call returns. The
     * report menu entry checks it.
     */
    private boolean reportEnabled = true;

    /**
     * Guards submitRate against a second request while one is in flight. Both the success and the
     * failure callbacks clear it.
     */
    private boolean rateSubmitting;
    /**
     * Created only for type 2, so showRatingDialog does nothing for other types.
     */
    private Dialog ratingDialog;
    /**
     * Rating summary header added above the list for type 2. The TextView and ProgressBar fields
     * below are its children, kept so that bindRateHeader can refill them.
     */
    private View rateHeaderView;
    private TextView scoreText;
    private TextView rateCountText;
    private TextView percent2Text;
    private TextView percent4Text;
    private TextView percent6Text;
    private TextView percent8Text;
    private TextView percent10Text;
    private ProgressBar progress1;
    private ProgressBar progress2;
    private ProgressBar progress3;
    private ProgressBar progress4;
    private ProgressBar progress5;
    /**
     * Read only by the rate button: with type 2 and replyMode 2, a tap on comment_bt does nothing.
     */
    private int replyMode;

    /**
     * Returns the position of the first latest-section header (listType 3), or commentList.size()
     * when there is none, so an addAll at the result appends. Example: [hot header, c1, c2, latest
     * header, c3] gives 3.
     */
    private int indexOfCommonHeader() {
        int index = 0;
        for (CommentResource item : commentList) {
            if (item.getListType() == 3) {
                break;
            }
            index++;
        }
        return index;
    }

    /**
     * Builds an empty VIP block of two rows: the header at index 0 and the "more" row at index 1.
     * Comments are later put between them.
     */
    private void addVipPlaceholders() {
        CommentResource vipHeader = new CommentResource();
        vipHeader.setListType(4);
        vipCommentList.add(vipHeader);
        CommentResource vipGoto = new CommentResource();
        vipGoto.setListType(5);
        vipCommentList.add(vipGoto);
    }

    private void insertVipComment(CommentResource comment) {
        if (comment == null) {
            return;
        }
        // The whole VIP block is taken out before it is put back. Without this, each insert would
        // add a second copy of the block to commentList.
        // remove drops only the first match, which is the copy in the VIP block above the latest
        // header, so the same comment stays in the latest section.
        for (CommentResource vipItem : vipCommentList) {
            commentList.remove(vipItem);
        }
        // The block exists only once the first VIP comment arrives. After that the two marker rows
        // are reused.
        if (vipCommentList.size() == 0) {
            addVipPlaceholders();
        }
        // Index 1 is just below the VIP header, so the newest VIP comment shows first in its
        // section.
        vipCommentList.add(1, comment);
        // Example: commentList [hot header, h1, latest header, new, c9] with an empty VIP block.
        // The block becomes [VIP header, new, more row] and is inserted at index 2, giving [hot
        // header, h1, VIP header, new, more row, latest header, new, c9].
        commentList.addAll(indexOfCommonHeader(), vipCommentList);
    }

    /**
     * Puts a new comment right after the first latest header, so it is the top entry of that
     * section. If no header exists, a header is appended and then the comment, so an empty list
     * becomes [latest header, comment]. Exceptions are printed and dropped.
     */
    private void addCommonComment(CommentResource comment) {
        try {
            if (comment == null || commentList == null) {
                return;
            }
            for (CommentResource item : commentList) {
                if (item.getListType() == 3) {
                    int index = commentList.indexOf(item);
                    commentList.add(index+1, comment);
                    return;
                }
            }

            CommentResource item = new CommentResource();
            item.setListType(3);
            commentList.add(item);
            commentList.add(comment);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Set by the three-argument constructor. When true, onActivityCreated gives the comment box
     * focus.
     */
    private boolean focusOnCreateFlag;

    /**
     * Used when the system re-creates the fragment. detailId and type are then restored from the
     * saved state in onCreateView.
     */
    public CommentFragment() {
        super();
    }

    public CommentFragment(String detailId, int type, boolean focusOnCreate) {
        super();
        this.detailId = detailId;
        this.type = type;
        this.focusOnCreateFlag = focusOnCreate;
    }

    private LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores only when detailId is still empty, as after re-creation through the no-argument
        // constructor. The keys match those written in onSaveInstanceState.
        if (savedInstanceState != null && StringUtil.isEmpty(detailId)) {
            detailId = savedInstanceState.getString("mDetailId");
            type = savedInstanceState.getInt("mType", 0);
        }
        View comview = null;
        // Type 2 uses the layout that has the rate button (comment_bt) and the rating parts.
        // onActivityCreated looks comment_bt up only for type 2.
        if (type == 2) {
            comview = inflater.inflate(R.layout.detail_fragment_comment_res, null);
        } else {
            comview = inflater.inflate(R.layout.detail_fragment_comment_artical, null);
        }
        // Kept for the adapter, which inflates comment rows with it in getGroupView.
        this.inflater = inflater;
        return comview;
    }

    /**
     * Shows the soft keyboard for the given field. Call it after the field has focus: the emoticon
     * toggle calls requestFocus first and then calls this after a delay.
     */
    public void showKeyboard(EditText editText) {
        if (editText != null) {
            InputMethodManager inputManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(editText, 0);
        }
    }

    /***
     * 表情选择
     */
    private EmoticonPagerAdapter emoticonAdapter;
    private ViewPager emoticonPager;
    private View emoticonButton;
    /**
     * The list feeds touch events to this detector, and only onFling in this class acts on them.
     */
    private GestureDetector gestureDetector;
    private View rootView;

    /**
     * Wires up every view, starts the first page load and the report-status request, and sets up
     * the emoticon keyboard. context, activity and rootView are set first because every later step
     * and callback uses them.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        activity = this.getActivity();
        // Root of the whole window, not just this fragment. It is used to reach views outside the
        // fragment, such as the tab bar, the score text and the rating bar.
        rootView = this.getView().getRootView();
        gestureDetector = new GestureDetector(this);
        inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // The rating dialog and the rate button exist only for type 2. sendClickListener tells the
        // rate button apart from msg_send by view id.
        if (type == 2) {
            ratingDialog = new Dialog(context, R.style.FloatingDialog);
            commentButton = (Button) getView().findViewById(R.id.comment_bt);
            commentButton.setOnClickListener(sendClickListener);
        }


        bottomBar = getView().findViewById(R.id.c_bottom);
        ((TextView) getView().findViewById(R.id.msg_send)).setOnClickListener(sendClickListener);
        commentEditText = (EditText) getView().findViewById(R.id.comment_edittext);
        commentEditText.addTextChangedListener(new CommentTextWatcher());
        // Focus only; the keyboard is not opened here.
        if (focusOnCreateFlag) {
            commentEditText.requestFocus();
        }
        tipsLayout = (LinearLayout) getView().findViewById(R.id.tips);
        refreshList = (PullToRefreshExpandableListView) getView().findViewById(R.id.listview);
        expandableList = refreshList.getrefreshableView();
        adapter = new CommentListAdapter();
        // From API 18 on, the three-argument overload adds the rating header as non-selectable.
        // Older versions use the one-argument form. Each newly created list gets its own header.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (type == 2) {
                expandableList.addHeaderView(createRateHeader(null), null, false);
            }
        } else {
            if (type == 2) {
                expandableList.addHeaderView(createRateHeader(null));
            }
        }

        // The header was added before setAdapter. On older platform versions a ListView accepts
        // header views only before an adapter is set.
        expandableList.setAdapter(adapter);
        expandableList.setGroupIndicator(null);
        expandableList.setDivider(null);
        // Routes list touches to the detector, so that onFling can finish CommentActivity on a
        // swipe to the right.
        expandableList.setGestureDetector(gestureDetector);
        expandableList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // When any view has focus, a touch on the list closes the keyboard and the
                // emoticon pager and resets the emoticon button. The method returns false, so the
                // list still scrolls and handles the touch.
                if (getActivity().getCurrentFocus()!=null && getActivity().getCurrentFocus().getWindowToken()!=null ) {
                    inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    emoticonPager.setVisibility(View.GONE);
                    emoticonButton.setSelected(false);
                    ((ImageView) emoticonButton).setImageResource(R.drawable.emoticon_btn_icon);
                }
                if (type == 2) {
                }
                return false;
            }
        });


        // The top bar belongs to the activity's layout, found from the root view. It may be
        // absent, in which case no listener is added.
        final RelativeLayout top = (RelativeLayout) getView().getRootView().findViewById(R.id.top);
        if(top != null){
            topLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Keeps the largest height seen, so topHeight only grows. Example: layouts
                    // reporting 0, 120 and then 96 leave it at 120, and setTopHeight is called
                    // once, with 120.
                    if(topHeight == 0 || topHeight < top.getHeight()){
                        topHeight = top.getHeight();
                        expandableList.setTopHeight(topHeight);
                    }
                }
            };
            // Kept so that onDestroyView can unregister the listener from the activity-owned view.
            topBar = top;
            top.getViewTreeObserver().addOnGlobalLayoutListener(topLayoutListener);
        }

        refreshList.setOnRefreshListener(this);
        expandableList.setOnLoadMoreListener(this);
        // Passing true keeps the current page, which is 1 on a newly created fragment.
        loadComments(true);
        // The retry button on the no-network view reloads from page 1.
        getView().findViewById(R.id.reflash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadComments(false);
            }
        });

        // Asks whether reporting is enabled. A failure leaves reportEnabled at its default of
        // true.
        MyApplication myApplication = MyApplication.getInstance();
        ApiHolder.getFriendApi().getCommentFunctionStatus(myApplication.getCookies(), myApplication.getToken(), myApplication.getLoginUserId(), new ApiCallback2() {
            @Override
            public void onApiSuccess(Object result) {
                onCommentStatus((ApiResponse) result);
            }

            @Override
            public void onApiFailure(int errorCode, String errorMessage) {

            }

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            public void onCommentStatus(ApiResponse response) {
                if (!isAdded()) {
                    return;
                }
                if (response.isSuccess()) {
                    CommentFunctionStatus status = (CommentFunctionStatus) response.getResult();
                    // Only the exact string "1" enables reporting; any other value, including
                    // null, turns it off.
                    reportEnabled = "1".equals(status.canInform);
                }
            }
        });

        /**初始化表情view*/
        commentEditText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Shrinking list height means the keyboard has opened, so the emoticon pager is
                // hidden and the two are never shown together. Example: 1200 then 800 hides the
                // pager. lastListHeight starts at 0, so the first layout pass never hides it.
                final int height = refreshList.getHeight();
                if (height < lastListHeight) {
                    emoticonPager.setVisibility(View.GONE);
                    emoticonButton.setSelected(false);
                    ((ImageView) emoticonButton).setImageResource(R.drawable.emoticon_btn_icon);
                }
                lastListHeight = height;
            }
        });
        // emoticonButton and emoticonPager are looked up after the listeners that use them are
        // registered. Those listeners run only on later touch or layout events, by which time both
        // fields are set.
        emoticonButton = getView().findViewById(R.id.btn_emoticon);
        // The selected state means the pager is showing. A tap on a selected button hides the
        // pager and reopens the keyboard; a tap on an unselected one hides the keyboard and then
        // shows the pager.
        emoticonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                AnalyticsUtil.logEvent(context, "emoticon_btn_click", null);
                commentEditText.requestFocus();
                if (view.isSelected()) {
                    emoticonPager.setVisibility(View.GONE);
                    view.setSelected(false);
                    ((ImageView) view).setImageResource(R.drawable.emoticon_btn_icon);

                    commentEditText.requestFocus();
                    // The 100 ms delay runs showKeyboard after the pager has been hidden and focus
                    // requested in this same tap.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showKeyboard(commentEditText);
                        }
                    }, 100);
                } else {
                    hideKeyboard();
                    ((ImageView) emoticonButton).setImageResource(R.drawable.input_icon);

                    // The pager appears, and the button becomes selected, 100 ms after the hide
                    // request. The icon switches right away.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            emoticonPager.setVisibility(View.VISIBLE);
                            view.setSelected(true);
                        }
                    }, 100);
                }

            }
        });
        // Emoticon pages are child fragments, so they use the child fragment manager and live with
        // this fragment.
        emoticonPager = (ViewPager) getView().findViewById(R.id.emoticon_pager);
        emoticonAdapter = new EmoticonPagerAdapter(getChildFragmentManager(), new EmoticonLayout.OnEmoticonListener() {
            // Only a long press edits the text, and the method always returns false. If the
            // character before the cursor is "]", everything from the last "[" before the cursor
            // up to the cursor is deleted as one emoticon code; otherwise one character is
            // deleted.
            @Override
            public boolean onDeleteClick(boolean longPress) {
                if (isAdded()) {
                    if (longPress) {
                        try {
                            EditText editText = commentEditText;
                            int pos = editText.getSelectionStart();
                            String text = editText.getText().toString();
                            // Example: text "hi[grp_ok]" with the cursor at 10. The character at 9
                            // is "]", the last "[" is at 2, and deleting 2..10 leaves "hi". With
                            // the cursor at 0, nothing is deleted.
                            String before = pos < text.length() ? text.substring(0, pos) : text;
                            int deletePos = pos;
                            boolean deleted = false;
                            if (pos > 0 && "]".equals(text.substring(pos - 1, pos))) {
                                deletePos = before.lastIndexOf("[");
                                if (deletePos >= 0 && deletePos < pos) {
                                    editText.getText().delete(deletePos, pos);
                                    deleted = true;
                                }
                            }
                            if (!deleted && pos > 0) {
                                editText.getText().delete(pos - 1, pos);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return false;
            }

            // Inserts the tapped emoticon at the cursor as a fixed-size span built from its
            // "[group_code]" code. Only one emoticon from the group named in the check below may
            // be in the text; a second tap shows the limit toast instead.
            @Override
            public void onEmoticonClick(EmoticonGroup group, EmoticonItem item) {
                if (isAdded()) {
                    if (item != null && item.code != null) {
                        try {
                            EditText editText = commentEditText;
                            if (group.name.equals("VIP表情") && EmoticonManager.getInstance().countVipEmoticons(editText.getText()) >= 1) {
                                ToastUtil.showSingleToast(context.getApplicationContext(),
                                        String.format("最多支持%d个会员表情", 1));
                            } else {
                                int pos = editText.getSelectionStart();
                                SpannableString text = EmoticonManager.getInstance().toSpannableFixedSize(context, String.format("[%s_%s]", group.name, item.code), MyApplication.getInstance().isVip());
                                if (text != null && text.length() > 0) {
                                    // Replacing the empty range pos..pos inserts the span without
                                    // overwriting a selection.
                                    editText.getText().replace(pos, pos, text, 0, text.length());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        emoticonPager.setAdapter(emoticonAdapter);

    }

    /**
     * The listener is registered on a view owned by the activity, which outlives this fragment's
     * view. It is removed here, and the references are dropped, so it stops updating
     * expandableList.
     */
    @Override
    public void onDestroyView() {
        if (topBar != null && topLayoutListener != null) {
            topBar.getViewTreeObserver().removeGlobalOnLayoutListener(topLayoutListener);
        }
        topBar = null;
        topLayoutListener = null;
        super.onDestroyView();
    }

    /**
     * Saves the item only when detailId is set. onCreateView restores it under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (!StringUtil.isEmpty(detailId)) {
            outState.putString("mDetailId", detailId);
            outState.putInt("mType", type);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The gesture callbacks other than onFling return false or do nothing, so the detector never
     * consumes list touches.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * Finishes the screen only inside CommentActivity, on a left-to-right fling longer than 135 dp
     * at a horizontal speed above 200. Example: at density 3 the finger must travel more than 405
     * px. Only the speed check ignores direction.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (activity instanceof CommentActivity) {
            if (e1 != null && e2 != null && e2.getX() - e1.getX() > 135 * FloatContext.getDensityWithContext(context) && Math.abs(velocityX) > 200) {
                getActivity().finish();
            }
        }
        return false;
    }

    /**
     * Called for the comment submit, which passes this fragment as its callback. List pages arrive
     * through the typed overload below.
     */
    @Override
    public void onApiSuccess(Object result) {
        onCommentSubmitted((CommentSubmitResult) result);
    }

    /**
     * Shared by the comment submit and the list loads, so it stops both the refresh and the
     * load-more spinners and also clears sending, whichever request failed.
     */
    @Override
    public void onApiFailure(int errorCode, String errorMessage) {
        if (!isAdded()) {
            return;
        }
        hideLoading();
        refreshList.onRefreshComplete();
        expandableList.onLoadMoreComplete();
        ToastUtil.showSingleToast(context, errorMessage);
        sending = false;
    }

    @Override
    public boolean isCanceled() {
        return !isAdded();
    }

    /**
     * Handles a page of comments. Page 1 clears the list and rebuilds all sections; any later page
     * only appends the common comments. It then updates the paging state, the comment count and
     * the rating header.
     */
    @Override
    public void onApiSuccess(ApiResponse<CommentListResult> response) {
        if (!isAdded()) {
            return;
        }
        hideLoading();
        expandableList.onLoadMoreComplete();
        refreshList.onRefreshComplete();
        // A null response changes nothing apart from the spinners above.
        if (response != null) {
            CommentListResult result = response.getResult();
            if (result != null) {
                // Replies are stored for both hot and common comments before any rows are added,
                // so the adapter finds them as soon as it redraws.
                keepReplies(result.getTopCommentList());
                keepReplies(result.getCommonCommentList());
                if (page == 1) {
                    commentList.clear();
                }

                // A non-empty list here means a later page, whose hot comments are not shown
                // again.
                if (commentList.size() > 0) {
                    commentList.addAll(result.getCommonCommentList());
                } else {
                    // Example: 2 hot comments, an empty VIP block and 3 common comments give [hot
                    // header, h1, h2, latest header, c1, c2, c3].
                    final List<CommentResource> hotCommentList = result.getTopCommentList();
                    final List<CommentResource> commonCommentList = result.getCommonCommentList();

                    if (hotCommentList != null && hotCommentList.size() > 0) {
                        CommentResource header = new CommentResource();
                        header.setListType(2);
                        commentList.add(header);
                        commentList.addAll(hotCommentList);
                    }

                    // A size above 2 means the VIP block holds at least one comment beyond its
                    // header and "more" rows.
                    if (vipCommentList.size() > 2) {
                        commentList.addAll(vipCommentList);
                    }

                    if (commonCommentList != null && commonCommentList.size() > 0) {
                        CommentResource header = new CommentResource();
                        header.setListType(3);
                        commentList.add(header);
                        commentList.addAll(commonCommentList);
                    }
                }

                final CommentRateItem rate = result.getRate();
                if (type == 2 && rate != null) {
                    bindRateHeader(rate);
                }
            }
            // Reads the page info outside the result check above, so a response with a null result
            // still advances the paging state.
            page = response.getPage().getNext();
            commentCount = response.getPage().getCount();
            // Inside ResourceDetailActivity the count goes into its text_comment_count view as
            // "(n)"; otherwise, for type 2, it goes into tab 1 of the window's tab bar.
            if (context instanceof ResourceDetailActivity) {
                final TextView commentCountText = (TextView) ((ResourceDetailActivity) context).findViewById(R.id.text_comment_count);
                if (commentCountText != null) {
                    commentCountText.setText("(" + commentCount + ")");
                }
            } else if (type == 2) {
                final View tabBar = rootView.findViewById(R.id.tab_bar);
                if (tabBar != null && tabBar instanceof ScrollTabpage) {
                    ((ScrollTabpage) tabBar).setTabTitle(1, getResources().getString(R.string.comment_user_comment_title) + "(" + commentCount + ")");
                }
            }

            // Example: pageCount 3 and pageIndex 2 give hasMore true; 3 and 3 give false.
            if (response.getPage().getPageCount() > response.getPage().getPageIndex()) {
                hasMore = true;
            } else {
                hasMore = false;
            }

            // Goes through the adapter's override, which also shows or hides the empty tips.
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Each comment brings its first replies, which the adapter shows under it.
     */
    private void keepReplies(List<CommentResource> comments) {
        if (comments != null) {
            for (CommentResource comment : comments) {
                replyMap.put(comment.getCommentId(), comment.getReplyList());
            }
        }
    }

    /**
     * Pull-down refresh reloads page 1. hasMore is cleared first, so a load-more before the reply
     * arrives shows the "no more" toast instead of sending a request.
     */
    @Override
    public void onRefresh() {
        hasMore = false;
        loadComments(false);
    }

    /**
     * For type 2 while the fragment is not visible to the user, the load-more spinner is just
     * stopped. Otherwise the next page is requested only with a network and while hasMore is true,
     * and a toast explains any other outcome.
     */
    @Override
    public void onLoadMore() {
        if (!visible && type == 2) {
            if (expandableList != null) {
                expandableList.onLoadMoreComplete();
            }
        } else {
            if (NetToolUtil.isNetworkAvailable(context)) {
                if (hasMore) {
                    ApiHolder.getFriendApi().loadComments(Long.valueOf(detailId), type, page, this);
                } else {
                    expandableList.onLoadMoreComplete();
                    ToastUtil.showSingleToast(context, getResources().getString(R.string.comment_no_more_comment_toast));
                }
            } else {
                expandableList.onLoadMoreComplete();
                ToastUtil.showSingleToast(context, getResources().getString(R.string.connect_net));
            }
        }
    }

    /**
     * keep true requests the current page; false restarts from page 1. Without a network, the
     * connet_view panel is shown and nothing is requested.
     */
    private void loadComments(boolean keep) {

        if (NetToolUtil.isNetworkAvailable(context)) {
            getView().findViewById(R.id.connet_view).setVisibility(View.GONE);
            showLoading();
            page = keep ? page : 1;
            // detailId must be numeric: Long.valueOf throws NumberFormatException for any other
            // string.
            ApiHolder.getFriendApi().loadComments(Long.valueOf(detailId), type, page, this);
        } else {
            showNoNetToast();
            getView().findViewById(R.id.connet_view).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each commentList entry is one group; a comment's children are its stored replies. The
     * adapter reads the fragment's fields directly, so every change to them must be followed by
     * notifyDataSetChanged.
     */
    class CommentListAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return commentList == null ? 0 : commentList.size();
        }

        /**
         * View types: 0 for comments, 1 for the section headers, 2 for the VIP "more" row. The
         * list then hands back only a recycled view of the same type, so the holder casts in
         * getGroupView match.
         */
        @Override
        public int getGroupTypeCount() {
            return 3;
        }

        @Override
        public int getGroupType(int groupPosition) {
            // Any other listType, and an empty list, give -1.
            if(commentList.size() > 0){
                int type = commentList.get(groupPosition).getListType();
                if (type == 2 ||
                        type == 3 ||
                        type == 4) {
                    return 1;
                } else if (type == 5) {
                    return 2;
                } else if (type == 0) {
                    return 0;
                }
            }
            return -1;
        }

        /**
         * Example: a comment with 8 stored replies shows 5 children when replyLimit is 5, and one
         * with 3 shows 3. Rows with a null commentId, or none stored, show none.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            CommentResource parent = getCommentAt(groupPosition);
            if (parent == null || parent.getCommentId() == null || replyMap.get(parent.getCommentId()) == null) {
                return 0;
            }

            if (replyMap.get(parent.getCommentId()).size() > replyLimit) {
                return replyLimit;
            } else {
                return replyMap.get(parent.getCommentId()).size();
            }
        }

        @Override
        public Object getGroup(int groupPosition) {
            return getCommentAt(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getReplyAt(groupPosition, childPosition);
        }

        /**
         * Returns null only when commentList is null; the position is not checked against the list
         * size.
         */
        public CommentResource getCommentAt(int groupPosition) {
            return commentList == null ? null : commentList.get(groupPosition);
        }

        public CommentReplyItem getReplyAt(int groupPosition, int childPosition) {
            CommentResource parent = getCommentAt(groupPosition);
            CommentReplyItem reply = null;
            if (parent != null) {
                List<CommentReplyItem> replies = replyMap.get(parent.getCommentId());
                reply = replies == null ? null : replies.get(childPosition);
            }

            return reply;
        }

        /**
         * Ids are plain positions, and hasStableIds returns false, so the list does not keep row
         * identity across data changes.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        /**
         * Inflates a view for a new row and reuses the holder of a recycled one. It then binds by
         * type: comment rows get content, styling and click handlers, header rows a title, and the
         * VIP "more" row its loading state.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
            final int groupType = getGroupType(groupPosition);

            CommentViewHolder commentHolder = null;
            GroupViewHolder groupHolder = null;
            if (convertView == null) {
                switch (groupType) {
                    case 0:
                        commentHolder = new CommentViewHolder();
                        convertView = inflater.inflate(R.layout.detail_fragment_comment_listview_item, null);
                        commentHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                        commentHolder.name = (TextView) convertView.findViewById(R.id.name);
                        commentHolder.floor = (TextView) convertView.findViewById(R.id.txt_floor);
                        commentHolder.content = (TextView) convertView.findViewById(R.id.c_content);
                        commentHolder.rewardStamp = convertView.findViewById(R.id.reward_stamp);
                        commentHolder.where = (TextView) convertView.findViewById(R.id.where);
                        commentHolder.like = (TextView) convertView.findViewById(R.id.like);
                        commentHolder.reply = (TextView) convertView.findViewById(R.id.reply);
                        commentHolder.time = (TextView) convertView.findViewById(R.id.time);
                        commentHolder.spreadAction = convertView.findViewById(R.id.sprend_action);
                        commentHolder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                        commentHolder.line = convertView.findViewById(R.id.line);

                        commentHolder.beLayout = convertView.findViewById(R.id.be_layout);
                        commentHolder.beUser = (TextView) convertView.findViewById(R.id.be_user);
                        commentHolder.beContent = (TextView) convertView.findViewById(R.id.be_content);
                        commentHolder.authTypeImage = (ImageView) convertView.findViewById(R.id.auth_type_image);
                        commentHolder.rate = (RatingBar) convertView.findViewById(R.id.rate);
                        commentHolder.publishMan = (TextView) convertView.findViewById(R.id.publish_man);
                        commentHolder.option = (ImageView) convertView.findViewById(R.id.option);

                        convertView.setTag(commentHolder);
                        break;
                    case 1:
                        groupHolder = new GroupViewHolder();
                        convertView = LayoutInflater.from(context).inflate(R.layout.detail_fragment_comment_group_view, null);
                        groupHolder.title = (TextView) convertView.findViewById(R.id.group_view);
                        convertView.setTag(groupHolder);
                        break;
                    case 2:
                        convertView = LayoutInflater.from(context).inflate(R.layout.detail_fragment_comment_vip_more_view, null);
                        // The listener is attached only when the row is inflated. It captures no
                        // position, so it still holds after the view is recycled.
                        convertView.findViewById(R.id.text_load_up).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View button) {
                                List<CommentResource> temp = new ArrayList<CommentResource>();
                                // Collapses the VIP block to its header, five comments and the
                                // "more" row. Example: a size of 12 removes indices 6 to 10 and
                                // leaves 7 entries.
                                for (int i = 6; i < vipCommentList.size() - 1; i++) {
                                    temp.add(vipCommentList.get(i));
                                }
                                vipCommentList.removeAll(temp);
                                commentList.removeAll(temp);
                                // After a collapse, VIP paging restarts at page 2, the page after
                                // the five comments kept.
                                vipPage = 2;
                                hasMoreVip = true;
                                loadingVip = false;
                                adapter.notifyDataSetChanged();
                                // The collapse button shows only above 7 entries, so after a
                                // collapse scrollTo is 7 and the list scrolls to the "more" row.
                                int scrollTo = Math.min(vipCommentList.size(), 7);
                                CommentResource comment = vipCommentList.get(scrollTo - 1);
                                int index = commentList.indexOf(comment);
                                CommonUtils.scrollToPosition(expandableList, index);
                            }
                        });
                        break;
                }

            } else {
                switch (groupType) {
                    case 0:
                        commentHolder = (CommentViewHolder) convertView.getTag();
                        break;
                    case 1:
                        groupHolder = (GroupViewHolder) convertView.getTag();
                        break;
                }
            }
            // The row is read again here, for binding and for the click handlers that capture it.
            final CommentResource resource = getCommentAt(groupPosition);
            switch (groupType) {
                case 0:
                    commentHolder.arrow.setVisibility(View.GONE);
                    // Hides the divider on the last comment before the latest header, so it does
                    // not run into the header row.
                    if (groupPosition + 1 < commentList.size() && getCommentAt(groupPosition + 1).getListType() == 3) {
                        commentHolder.line.setVisibility(View.GONE);
                    } else {
                        commentHolder.line.setVisibility(View.VISIBLE);
                    }

                    if (resource != null) {
                        if (null != resource.getUserSimple()) {
                            // publishMan shows only when the author's id equals currentUserId.
                            if (resource.getUserSimple().getUserId() == currentUserId) {
                                commentHolder.publishMan.setVisibility(View.VISIBLE);
                            } else {
                                commentHolder.publishMan.setVisibility(View.GONE);
                            }
                            String iconUrl = resource.getUserSimple().getAvatarUrl();
                            // A null avatar URL, the literal text "null", or a blank one falls
                            // back to the default picture.
                            if (iconUrl != null && !iconUrl.equals("null") && !iconUrl.trim().equals("")) {
                                ImageLoader.loadProfile(context, iconUrl, commentHolder.icon);
                            } else {
                                commentHolder.icon.setImageResource(R.drawable.user_profile_default);
                            }
                            UserBadgeHelper.applyUserName(context, commentHolder.name, resource.getUserSimple(), resource.getUserSimple() != null && !TextUtils.isEmpty(resource.getUserSimple().permItemCodeStr), false, true, true, null);
                            // Floors 1 to 3 get fixed words; any other floor shows the number plus
                            // a suffix. A null floor clears the text, so a recycled row does not
                            // keep an old value.
                            if (resource.getFloorCount() != null) {
                                if (resource.getFloorCount() == 1) {
                                    commentHolder.floor.setText("沙发");
                                } else if (resource.getFloorCount() == 2) {
                                    commentHolder.floor.setText("板凳");
                                } else if (resource.getFloorCount() == 3) {
                                    commentHolder.floor.setText("地板");
                                } else {
                                    commentHolder.floor.setText(resource.getFloorCount() + "楼");
                                }
                            } else {
                                commentHolder.floor.setText("");
                            }

                            if (resource.getUserSimple().isAuthed()) {
                                if (!StringUtil.isEmpty(resource.getUserSimple().authTypeImgUrl)) {
                                    ImageLoader.loadImage(context, resource.getUserSimple().authTypeImgUrl, commentHolder.authTypeImage);
                                }
                                commentHolder.authTypeImage.setVisibility(View.VISIBLE);
                            } else {
                                commentHolder.authTypeImage.setVisibility(View.GONE);

                            }
                        }

                        // The quoted block shows only when both beCmtId and beUserId are non-zero,
                        // and the rating bar is hidden for such quoting comments.
                        if (resource.beCmtId != 0 && resource.beUserId != 0) {
                            commentHolder.beLayout.setVisibility(View.VISIBLE);
                            commentHolder.beUser.setText(resource.beUser.nickName + "发表于" + DateUtil.formatIsoDateTime(resource.beComment.createTime));
                            commentHolder.beContent.setText("");
                            SpannableString spannableString = EmoticonManager.getInstance().toSpannableFixedSize(context, resource.beComment.content, resource.beUser != null && !TextUtils.isEmpty(resource.beUser.permItemCodeStr));
                            if (spannableString != null && spannableString.length() > 0) {
                                commentHolder.beContent.append(spannableString);
                            }
                            commentHolder.rate.setVisibility(View.GONE);
                        } else {
                            commentHolder.beLayout.setVisibility(View.GONE);

                        }

                        // Text is cleared and appended instead of set, so the later getText()
                        // returns only this comment's unescaped content.
                        commentHolder.content.setText("");
                        String content = resource.getContent();


                        // Unescapes &lt; and &gt; before emoticon parsing, so the spannable is
                        // built from the displayed text.
                        commentHolder.content.append(content.replaceAll("&lt;", "<").replaceAll("&gt;", ">"));
                        // The VIP flag passed to the emoticon parser is true when the comment's
                        // author has a non-empty permItemCodeStr.
                        SpannableString spannableString = EmoticonManager.getInstance().toSpannable(context, commentHolder.content.getText().toString(), resource.getUserSimple() != null && !TextUtils.isEmpty(resource.getUserSimple().permItemCodeStr));
                        if (spannableString != null && spannableString.length() > 0) {
                            commentHolder.content.setText(spannableString);
                        }


                        commentHolder.like.setText(resource.getLightCounts() + getResources().getString(R.string.comment_like));
                        String publishTime = DateUtil.formatRelative(resource.getCreateTime(), new boolean[0]);
                        commentHolder.where.setText(publishTime);


                        // A comment the user has liked gets the pressed icon and the app colour;
                        // any other gets the plain icon and grey. Both branches set both, so
                        // recycled rows never keep the wrong state.
                        if (resource.getCurrentLike() == true) {
                            Drawable drawable = getResources().getDrawable(R.drawable.ic_like_press);
                            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                            commentHolder.like.setCompoundDrawables(drawable, null, null, null);
                            commentHolder.like.setTextColor(ContextCompat.getColor(activity, R.color.app_color));
                        } else {
                            Drawable drawable = getResources().getDrawable(R.drawable.ic_like);
                            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                            commentHolder.like.setCompoundDrawables(drawable, null, null, null);
                            commentHolder.like.setTextColor(ContextCompat.getColor(activity, R.color.app_color_grey));
                        }

                        // A like needs a network and a login. The scale animation plays on every
                        // tap, whatever the outcome.
                        commentHolder.like.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (NetToolUtil.isNetworkAvailable(context)) {//检查网络
                                    if (((MyApplication) context.getApplicationContext()).isLoggedIn()) {
                                        likeComment(resource, detailId, String.valueOf(resource.getCommentId()));
                                    } else {
                                        CommonUtils.gotoLogin(context, getResources().getString(R.string.comment_need_login_tips),"评论");
                                    }
                                } else {
                                    ToastUtil.showSingleToast(context, getResources().getString(R.string.comment_check_network));
                                }
                                view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale_out));
                            }
                        });
                        commentHolder.name.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, UserHomePageActivity.class);
                                intent.putExtra("userId", resource.getUserSimple().getUserId());
                                startActivity(intent);
                            }
                        });
                        commentHolder.icon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, UserHomePageActivity.class);
                                intent.putExtra("userId", resource.getUserSimple().getUserId());
                                startActivity(intent);
                            }
                        });

                        // Replying to one's own comment is refused. Otherwise the comment id is
                        // stored and the hint names the target, so the next send from
                        // sendClickListener goes as a reply to it.
                        commentHolder.reply.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (((MyApplication)context.getApplicationContext()).getLoginUserId() == resource.getUserSimple().getUserId()) {
                                    ToastUtil.showSingleToast(context, context.getResources().getString(R.string.reply_cannt_self));
                                    return;
                                }

                                // checkCanComment(true) returns true only for a logged-in user,
                                // and sends anyone else to the login screen.
                                if (checkCanComment(true)) {
                                    replyToCommentId = resource.getCommentId();
                                    commentEditText.requestFocus();
                                    commentEditText.setHint(getResources().getString(R.string.comment_reply) + resource.getUserSimple().getNickName() + ": ");
                                    inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                                }

                            }
                        });

                        commentHolder.like.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (NetToolUtil.isNetworkAvailable(context)) {//检查网络
                                    if (((MyApplication) context.getApplicationContext()).isLoggedIn()) {
                                        likeComment(resource, detailId, String.valueOf(resource.getCommentId()));
                                    } else {
                                        CommonUtils.gotoLogin(context, getResources().getString(R.string.comment_need_login_tips),"评论");
                                    }
                                } else {
                                    ToastUtil.showSingleToast(context, getResources().getString(R.string.comment_check_network));
                                }
                                view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale_out));
                            }
                        });
                        // Opens a two-item menu, with reply at 0 and report at 1. The menu is a
                        // ListView inside a PopupWindow, built again on every tap.
                        commentHolder.option.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View optionView) {
                                ListView popListView = new ListView(optionView.getContext());
                                popListView.setDividerHeight(0);
                                popListView.setDivider(null);
                                popListView.setAdapter(new BaseAdapter() {
                                    @Override
                                    public int getCount() {
                                        return 2;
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
                                            convertView = getActivity().getLayoutInflater().inflate(R.layout.option_menu_item, null);
                                        }
                                        String option[] = {"回复", "举报"};
                                        TextView textTitle = (TextView) convertView.findViewById(R.id.text_title);
                                        textTitle.setText(option[position]);
                                        int[] res = {R.drawable.ic_reply, R.drawable.ic_report};
                                        Drawable drawable = ContextCompat.getDrawable(getActivity(), res[position]);
                                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                                        textTitle.setCompoundDrawablePadding(DensityUtil.dpToPx(getActivity(), 4));
                                        textTitle.setCompoundDrawables(drawable, null, null, null);
                                        return convertView;
                                    }
                                });

                                // Example: the option button's parent is 1080 px wide, at density
                                // 3. popWidth is 450 and dp10 is 30, so the popup opens 660 px
                                // from the parent's left edge and 30 px up.
                                int popWidth = DensityUtil.dpToPx(getActivity(), 150);
                                final PopupWindow window = new PopupWindow(popListView, popWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                                window.setContentView(popListView);
                                window.setOutsideTouchable(true);
                                window.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_pop_background));
                                int[] location = new int[2];
                                optionView.getLocationInWindow(location);
                                View anchor = (View) optionView.getParent();
                                int dp10 = DensityUtil.dpToPx(getActivity(), 10);
                                window.showAsDropDown(anchor, anchor.getWidth() - popWidth + dp10, -dp10);

                                popListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, final int position1, long id) {
                                        window.dismiss();
                                        // Reply repeats the checks of the reply button: one's own
                                        // comment is refused, and a login is needed.
                                        if (position1 == 0) {
                                            if (((MyApplication)context.getApplicationContext()).getLoginUserId() == resource.getUserSimple().getUserId()) {
                                                ToastUtil.showSingleToast(context, context.getResources().getString(R.string.reply_cannt_self));
                                                return;
                                            }

                                            if (checkCanComment(true)) {
                                                replyToCommentId = resource.getCommentId();
                                                commentEditText.requestFocus();
                                                commentEditText.setHint(getResources().getString(R.string.comment_reply) + resource.getUserSimple().getNickName() + ": ");
                                                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                                            }
                                        } else {
                                            // Report needs a login and reportEnabled. It passes
                                            // the comment id under "commmendId" and -2L as
                                            // beReplyId.
                                            if (((MyApplication) context.getApplicationContext()).isLoggedIn()) {
                                                if(reportEnabled) {
                                                    // Reads the row at groupPosition when tapped, not
                                                    // the resource captured at bind time.
                                                    CommentResource resource = getCommentAt(groupPosition);
                                                    Intent intent = new Intent(context, UserReportActivity.class);
                                                    intent.putExtra("commmendId", resource.getCommentId());
                                                    intent.putExtra("beReplyId", -2L);
                                                    startActivity(intent);
                                                }else{
                                                    ToastUtil.showToast(context.getApplicationContext(), "非常抱歉，举报功能已关闭");
                                                }
                                            } else {
                                                CommonUtils.gotoLogin(context, getResources().getString(R.string.comment_need_login_tips),"评论");
                                            }
                                        }

                                    }
                                });
                            }
                        });
                    }
                    convertView.setClickable(false);
                    break;
                // Header rows get their title from listType 2, 3 or 4. All three use the same
                // background.
                case 1:
                    if (resource.getListType() == 2) {
                        groupHolder.title.setText("热门评论");
                        groupHolder.title.setBackgroundResource(R.drawable.corner_bg_yellow);
                    } else if (resource.getListType() == 3) {
                        groupHolder.title.setText("最新评论");
                        groupHolder.title.setBackgroundResource(R.drawable.corner_bg_yellow);
                    } else if (resource.getListType() == 4) {
                        groupHolder.title.setText("会员评论");
                        groupHolder.title.setBackgroundResource(R.drawable.corner_bg_yellow);
                    }
                    break;
                // The VIP "more" row is re-bound from hasMoreVip and loadingVip on each draw. The
                // collapse link shows only when the block holds more than 7 entries, that is more
                // than five VIP comments.
                case 2:
                    ((TextView) convertView.findViewById(R.id.text_load_more)).setText(hasMoreVip ? "更多评论" : "无更多评论");
                    convertView.findViewById(R.id.bar_actions).setVisibility(loadingVip ? View.INVISIBLE : View.VISIBLE);
                    convertView.findViewById(R.id.progress_load_more).setVisibility(loadingVip ? View.VISIBLE : View.INVISIBLE);
                    convertView.findViewById(R.id.text_load_up).setVisibility(vipCommentList.size() > 7 ? View.VISIBLE : View.GONE);
                    break;
            }

            return convertView;
        }

        /**
         * Draws one stored reply under its comment, with the decoration that depends on its place:
         * a middle line, a bottom line, or the link to all replies.
         */
        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {
            ReplyViewHolder holder = null;
            if (convertView == null) {
                holder = new ReplyViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.comment_reply_item, null);
                holder.content = (CommentReplyTextView) convertView.findViewById(R.id.content);
                holder.head = (ImageView) convertView.findViewById(R.id.head);
                holder.name = (TextView) convertView.findViewById(R.id.name);

                holder.floorNum = (TextView) convertView.findViewById(R.id.floor_num);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.like = (TextView) convertView.findViewById(R.id.like);
                holder.replyLine = (TextView) convertView.findViewById(R.id.replay_line);
                holder.allReply = (TextView) convertView.findViewById(R.id.all_reply);
                holder.replyBottomLine = (TextView) convertView.findViewById(R.id.replay_bottom_line);
                holder.wrapper = convertView.findViewById(R.id.warper);
                holder.authTypeImage = (ImageView)convertView.findViewById(R.id.auth_type_image);
                convertView.setTag(holder);
            } else {
                holder = (ReplyViewHolder) convertView.getTag();
            }
            final CommentReplyItem reply = getReplyAt(groupPosition, childPosition);
            if (reply != null) {
                if (reply.getUserSimple() != null) {
                    holder.name.setText(reply.getUserSimple().getNickName());
                    holder.content.setNicknameColor(ContextCompat.getColor(context,R.color.app_color_dark));

                    UserInfo beReplyUser = reply.getBeUser();
                    if(beReplyUser != null){
                        // With a replied-to user, the text view builds the reply text with that
                        // user's nickname, which setOnNicknameClickListener below turns into a
                        // link to that user's page.
                        holder.content.setReplyText(0, null,beReplyUser.getUserId(), beReplyUser.getNickName(), reply.getReplyContent());
                    }else {
                        holder.content.setText(reply.getReplyContent());
                    }
                    // The emoticon VIP flag is taken from the replied-to user, not from the
                    // reply's author.
                    SpannableString spannableString = EmoticonManager.getInstance().toSpannable(context, holder.content.getText(), beReplyUser != null && !TextUtils.isEmpty(beReplyUser.permItemCodeStr));
                    if (spannableString != null && spannableString.length() > 0) {
                        holder.content.setText(spannableString);
                    }
                    if (reply.getFloorCount() != null) {
                        // Example: floor 3 is shown as 3 with a superscript "#".
                        holder.floorNum.setText(Html.fromHtml(reply.getFloorCount() + "<sup>#</sup>"));
                    }
                    final String iconUrl = reply.getUserSimple().getAvatarUrl();
                    if (iconUrl != null && !iconUrl.equals("null") && !iconUrl.trim().equals("")) {
                        ImageLoader.loadProfile(context, iconUrl, holder.head);
                    } else {
                        holder.head.setImageResource(R.drawable.user_profile_default);
                    }
                    if (reply.getUserSimple().isAuthed() && !StringUtil.isEmpty(reply.getUserSimple().authTypeImgUrl)) {
                        ImageLoader.loadImage(context, reply.getUserSimple().authTypeImgUrl, holder.authTypeImage);
                        holder.authTypeImage.setVisibility(View.VISIBLE);
                    } else {
                        holder.authTypeImage.setVisibility(View.GONE);
                    }
                    holder.head.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, UserHomePageActivity.class);
                            intent.putExtra("userId", reply.getUserSimple().getUserId());
                            startActivity(intent);
                        }
                    });
                }

                holder.time.setText(DateUtil.formatRelative(reply.getCreateTime(), new boolean[0]));

                holder.like.setText(reply.getLightCounts() + getResources().getString(R.string.comment_like));

            }

            // The all-replies link appears on the child at index replyLimit - 1, and children are
            // capped at replyLimit, so it shows only for comments with at least 5 stored replies.
            // Example: 8 replies show children 0 to 4, with the link on 4.
            if (childPosition == replyLimit - 1) {
                holder.allReply.setVisibility(View.VISIBLE);
                holder.replyLine.setVisibility(View.GONE);
                holder.replyBottomLine.setVisibility(View.VISIBLE);
            } else {
                holder.allReply.setVisibility(View.GONE);
                // Fewer than replyLimit replies: the last child gets the bottom line and the
                // others the middle line.
                if (childPosition == getChildrenCount(groupPosition) - 1) {
                    holder.replyBottomLine.setVisibility(View.VISIBLE);
                    holder.replyLine.setVisibility(View.GONE);
                } else {
                    holder.replyLine.setVisibility(View.VISIBLE);
                    holder.replyBottomLine.setVisibility(View.GONE);
                }
            }
            // Opens the full reply list, passing the comment id under "commmendId", its beCmtId,
            // and -2L as beReplyId.
            holder.allReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommentResource cmtRes = getCommentAt(groupPosition);
                    Intent intent = new Intent(context, CommentAllReplyActivity.class);
                    intent.putExtra("commmendId", cmtRes.getCommentId());
                    intent.putExtra("beCmtId", cmtRes.beCmtId);
                    intent.putExtra("beReplyId", -2L);
                    startActivity(intent);
                }
            });

            // Like on a reply follows the same network and login checks as a comment like, and
            // only its success handler changes the count.
            holder.like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (NetToolUtil.isNetworkAvailable(context)) {//检查网络
                        if (((MyApplication) context.getApplicationContext()).isLoggedIn()) {
                            likeReply(String.valueOf(reply.getCommentId()), String.valueOf(reply.getReplyId()));
                        } else {
                            CommonUtils.gotoLogin(context, getResources().getString(R.string.comment_need_login_tips),"评论");
                        }
                    } else {
                        ToastUtil.showSingleToast(context, getResources().getString(R.string.comment_check_network));
                    }
                    view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale_out));
                }
            });
            holder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, UserHomePageActivity.class);
                    intent.putExtra("userId", reply.getUserSimple().getUserId());
                    startActivity(intent);
                }
            });
            holder.content.setOnNicknameClickListener(new CommentReplyTextView.OnNicknameClickListener() {
                @Override
                public void onNicknameClick(long beReplyId, String nickname) {
                    Intent intent = new Intent(context, UserHomePageActivity.class);
                    intent.putExtra("userId", beReplyId);
                    startActivity(intent);
                }
            });
            return convertView;
        }

        /**
         * Every adapter refresh goes through here, so the empty-state tips follow the row count.
         */
        @Override
        public void notifyDataSetChanged() {
            if (getGroupCount() == 0) {
                tipsLayout.setVisibility(View.VISIBLE);
            } else {
                tipsLayout.setVisibility(View.GONE);
            }

            super.notifyDataSetChanged();
        }

        class GroupViewHolder {
            TextView title;
        }

        class CommentViewHolder {
            ImageView icon;
            TextView name;
            TextView floor;
            TextView content;
            View rewardStamp;
            TextView where;
            TextView like;
            TextView reply;
            TextView time;
            View spreadAction;
            ImageView arrow;
            View line;
            View beLayout;
            TextView beUser;
            TextView beContent;
            ImageView authTypeImage;
            RatingBar rate;
            TextView publishMan;
            ImageView option;
        }

        class ReplyViewHolder {
            ImageView head;
            TextView name;
            TextView floorNum;
            CommentReplyTextView content;
            TextView time;
            TextView replyLine;
            TextView allReply;
            TextView replyBottomLine;
            TextView like;
            View wrapper;
            ImageView authTypeImage;
        }
    }

    /**
     * 判断是否可以评论，提交评论
     */
    private boolean checkCanComment(boolean isReply) {

        // Returns true only for a reply by a logged-in user. Without a reply, type 2 opens the
        // rating dialog and other types do nothing; both return false. A user who is not logged in
        // goes to the login screen.
        if (((MyApplication) context.getApplicationContext()).isLoggedIn()) {
            if (type == 2) {//评星
                if (isReply) {
                    return true;
                }
                showRatingDialog();
            } else {
                if (isReply) {
                    return true;
                }
            }
        } else {
            CommonUtils.gotoLogin(context, getResources().getString(R.string.comment_need_login_tips),"评论");
        }
        return false;

    }

    //是否对用户可见
    private boolean visible = false;

    /**
     * visible gates onLoadMore for type 2. Emoticon packs are set up each time the fragment
     * becomes visible.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (!StringUtil.isEmpty("")) {
                AnalyticsUtil.logEvent(context, "mc_res_comment_visible/" + "", "");
            }
            EmoticonManager.initPacks();
            visible = true;
        } else {
            visible = false;
        }
    }

    /**
     * When true, bindRateHeader leaves the window's rating bar and score text alone and updates
     * only the header inside the list.
     */
    public boolean ratingLocked;
    public boolean ratingSynced;
    /**
     * List height from the previous layout pass, compared in the layout listener to spot the
     * keyboard opening.
     */
    private int lastListHeight;
    /**
     * Shared by the rate button (comment_bt) and the send button (msg_send), and told apart by
     * view id. The rate button goes to checkCanComment(false); send validates the text before
     * submitting.
     */
    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.comment_bt) {//评分
                if (type == 2 && replyMode == 2) {
                } else {
                    checkCanComment(false);
                }
            } else {
                //判断提交评论内容
                String content = commentEditText.getText().toString();
                // Checks in order: text blank after trimming, getByteLength below 6, not logged
                // in, more than one VIP emoticon, and a send already in flight. The first that
                // fails shows its toast and stops.
                if (content.trim().length() < 1) {
                    ToastUtil.showSingleToast(context, context.getResources().getString(R.string.comment_input_content_toast));
                } else if (StringUtil.getByteLength(content) < 6) {
                    ToastUtil.showSingleToast(context, context.getResources().getString(R.string.comment_char_not_six_toast));
                } else if (!((MyApplication) context.getApplicationContext()).isLoggedIn()) {
                    CommonUtils.gotoLogin(context, getResources().getString(R.string.comment_need_login_tips),"评论");
                    // The pending reply target is dropped when login is required, so the next send
                    // after logging in is a top-level comment.
                    replyToCommentId = -1;
                    if (type == 2) {
                    }

                } else if (EmoticonManager.getInstance().countVipEmoticons(commentEditText.getText()) > 1) {
                    ToastUtil.showSingleToast(context.getApplicationContext(),
                            String.format("最多支持%d个会员表情", 1));
                } else if (sending) {
                    ToastUtil.showSingleToast(context, "评论正在发送，请稍后");
                } else {//提交内容
                    Map<String, String> header = ((MyApplication) context.getApplicationContext()).getCookies();
                    String token = ((MyApplication) context.getApplicationContext()).getToken();
                    long userId = ((MyApplication) context.getApplicationContext()).getLoginUserId();
                    // Set before the request and cleared by onCommentSubmitted or onApiFailure. It
                    // stops a second tap from sending the same text twice.
                    sending = true;
                    // Passes this fragment as the callback, so the result comes back through
                    // onApiSuccess(Object) into onCommentSubmitted, and a failure through
                    // onApiFailure.
                    ApiHolder.getFriendApi().submitComment(header, token, userId, replyToCommentId, detailId, type, commentEditText.getText().toString(), CommentFragment.this);
                    InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);

                    /**提交后，改变表情键盘和表情按钮的状态*/
                    emoticonPager.setVisibility(View.GONE);
                    emoticonButton.setSelected(false);
                    // Cleared right after the request is sent, so the next comment is top-level
                    // unless a reply is chosen again.
                    replyToCommentId = -1;
                    if (type == 2) {
                    }
                }
            }
        }
    };

    /**
     * 显示评星对话框
     */
    private void showRatingDialog() {
        // Builds new dialog content on each call, so earlier input is not kept between openings.
        if (ratingDialog != null) {
            View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_comment, null);
            final RatingBar ratingBar = (RatingBar) contentView.findViewById(R.id.comment_ratingbar);
            Button okButton = (Button) contentView.findViewById(R.id.comment_ok);
            View cancelButton = contentView.findViewById(R.id.comment_cancel);
            final TextView ratingDescText = (TextView) contentView.findViewById(R.id.comment_rating_desc);
            final EditText editText = (EditText) contentView.findViewById(R.id.comment_edittext);
            editText.addTextChangedListener(new CommentTextWatcher());
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // Maps the star value to a description by band. Example: 3.5 is above 3 and at
                    // most 4, so it shows the fourth text; 0.5 shows the first.
                    Integer resId = 0;
                    if (rating <= 1f) {
                        resId = R.string.comment_rating_star1;
                    } else if (rating <= 2f) {
                        resId = R.string.comment_rating_star2;
                    } else if (rating <= 3f) {
                        resId = R.string.comment_rating_star3;
                    } else if (rating <= 4f) {
                        resId = R.string.comment_rating_star4;
                    } else {
                        resId = R.string.comment_rating_star5;
                    }
                    ratingDescText.setText(resId);
                }
            });//监听评分
            okButton.setOnClickListener(new View.OnClickListener() {//确定评分
                @Override
                public void onClick(View view) {
                    // The star value is cut to a whole number and doubled for a 10-point score.
                    // Example: 3.5 stars gives 3, then 6; 0.5 gives 0, which is refused with the
                    // empty-rating toast.
                    int ratingvalue = (int) ratingBar.getRating();
                    String content = editText.getText().toString();
                    if (content.trim().length() < 1) {
                        ToastUtil.showSingleToast(context, context.getResources().getString(R.string.comment_input_content_toast));
                    } else if (StringUtil.getByteLength(content) < 6) {
                        ToastUtil.showSingleToast(context, context.getResources().getString(R.string.comment_char_not_six_toast));
                    } else if (ratingvalue == 0) {
                        ToastUtil.showSingleToast(context, context.getResources().getString(R.string.comment_rate_empty_tips));
                    } else {
                        submitRate(detailId, type, content, ratingvalue * 2);
                    }
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ratingDialog.dismiss();
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The dialog is 83 percent of the screen width. Example: 1080 px gives 896 px.
            params.width = (int) (DensityUtil.getScreenWidth(getContext()) * 0.83);
            // The dialog can be closed by a tap outside or the back key, as well as by the cancel
            // button.
            ratingDialog.setCanceledOnTouchOutside(true);
            ratingDialog.setCancelable(true);
            ratingDialog.setContentView(contentView, params);
            ratingDialog.show();
        }
    }


    private boolean sending = false;

    /**
     * Runs on the main callback for a successful submit. It clears the box, puts the new comment
     * at the top of the latest section, and for a VIP user also into the VIP block, then refreshes
     * and jumps to group 1.
     */
    public void onCommentSubmitted(CommentSubmitResult result) {
        if (!isAdded()) {
            return;
        }
        sending = false;
        if (commentEditText != null) {
            commentEditText.setText("");
            commentEditText.clearFocus();
        }
        // addCommonComment runs before insertVipComment. insertVipComment's removal depends on the
        // VIP copy coming before the latest-section copy.
        addCommonComment(result.getComment());
        if (MyApplication.getInstance().isVip()) {
            insertVipComment(result.getComment());
        }
        adapter.notifyDataSetChanged();
        expandableList.setSelectedGroup(1);
        ToastUtil.showSingleToast(context, getResources().getString(R.string.comment_success));
    }

    /**
     * Inflates the rating summary and keeps its children in fields. bindRateHeader can then refill
     * them whenever a page or a rating result brings new numbers; until then the count shows 0.
     */
    private View createRateHeader(CommentRateItem rate) {
        rateHeaderView = LayoutInflater.from(context).inflate(R.layout.comment_list_rate_header, null);
        scoreText = (TextView) rateHeaderView.findViewById(R.id.score);
        rateCountText = (TextView) rateHeaderView.findViewById(R.id.rate_num);
        rateCountText.setText(context.getResources().getString(R.string.comment_rate_count, 0));
        percent2Text = (TextView) rateHeaderView.findViewById(R.id.percent2);
        percent4Text = (TextView) rateHeaderView.findViewById(R.id.percent4);
        percent6Text = (TextView) rateHeaderView.findViewById(R.id.percent6);
        percent8Text = (TextView) rateHeaderView.findViewById(R.id.percent8);
        percent10Text = (TextView) rateHeaderView.findViewById(R.id.percent10);

        progress1 = (ProgressBar) rateHeaderView.findViewById(R.id.pb_1);
        progress2 = (ProgressBar) rateHeaderView.findViewById(R.id.pb_2);
        progress3 = (ProgressBar) rateHeaderView.findViewById(R.id.pb_3);
        progress4 = (ProgressBar) rateHeaderView.findViewById(R.id.pb_4);
        progress5 = (ProgressBar) rateHeaderView.findViewById(R.id.pb_5);

        if (rate != null) {
            bindRateHeader(rate);
        }

        return rateHeaderView;
    }

    /**
     * Fills the header from a rate result, and the window's score text and rating bar unless
     * ratingLocked is set. Any exception, such as a missing score view in the window, is printed
     * and stops the update at that point.
     */
    private void bindRateHeader(CommentRateItem rate) {
        if (rate == null) {
            return;
        }
        try {
            if (!ratingLocked) {
                updateRatingBar(rate.getRatingScore());
            }

            if (rootView != null && !ratingLocked) {
                final TextView scoreTxt = (TextView) rootView.findViewById(R.id.score);
                scoreTxt.setText(String.valueOf(rate.getRatingScore()));
            }

            // The score is shown as the server sent it, while updateRatingBar halves it for the
            // star bar.
            scoreText.setText(String.format("玩家评分：%s", String.valueOf(rate.getRatingScore())));
            rateCountText.setText(context.getResources().getString(R.string.comment_rate_count, String.valueOf(rate.getRatingCount())));

            // The five percentages belong to the score buckets 2, 4, 6, 8 and 10, in that order,
            // and the same values drive progress bars 1 to 5.
            percent2Text.setText(rate.getPercent2() + "%");
            percent4Text.setText(rate.getPercent4() + "%");
            percent6Text.setText(rate.getPercent6() + "%");
            percent8Text.setText(rate.getPercent8() + "%");
            percent10Text.setText(rate.getPercent10() + "%");

            progress1.setProgress(rate.getPercent2());
            progress2.setProgress(rate.getPercent4());
            progress3.setProgress(rate.getPercent6());
            progress4.setProgress(rate.getPercent8());
            progress5.setProgress(rate.getPercent10());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Converts the 10-point score to stars. Example: 7.8 gives 3.9 stars. Nothing happens if the
     * window has no rate view.
     */
    private void updateRatingBar(float rate) {
        RatingBar ratingBar = (RatingBar) rootView.findViewById(R.id.rate);
        if (ratingBar != null) {
            ratingBar.setRating(rate / 2);
        }
    }

    /**
     * Attached to the main comment box and to the rating dialog's text box. It shows a warning
     * toast when the text length is exactly 300.
     */
    class CommentTextWatcher implements TextWatcher {

        /**
         * Holds the text from onTextChanged, which runs before afterTextChanged for the same edit.
         */
        private CharSequence temp;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The check is for equality, so the toast fires only on an edit that leaves exactly
            // 300 characters.
            if (temp.toString().length() == 300) {
                ToastUtil.showSingleToast(context, context.getResources().getString(R.string.contribute_edittext_warning));
            }
        }
    }

    /**
     * 提交评分
     */

    private void submitRate(String itemId, int type, String content, int ratingscore) {

        Map<String, String> headermap = ((MyApplication) context.getApplicationContext()).getCookies();
        String mtoken = ((MyApplication) context.getApplicationContext()).getToken();
        long userId = ((MyApplication) context.getApplicationContext()).getLoginUserId();
        // A second tap while a rating is in flight is ignored without a message.
        if (rateSubmitting) {
            return;
        }
        rateSubmitting = true;
        // On success the dialog closes, the returned comment is added like a normal submit, and
        // for type 2 the header shows the returned rating.
        ApiHolder.getFriendApi().rateWithComment(headermap, mtoken, userId, itemId, type, content, ratingscore, new ApiCallback2() {
            @Override
            public void onApiSuccess(Object result) {
                onRateSubmitted((CommentRateSubmitResult) result);
            }

            @Override
            public void onApiFailure(int errorCode, String errorMessage) {
                rateSubmitting = false;
                if (isAdded()) {
                    ToastUtil.showSingleToast(context, errorMessage);
                }
            }

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            public void onRateSubmitted(CommentRateSubmitResult result) {
                if (!isAdded()) {
                    return;
                }
                rateSubmitting = false;
                if (ratingDialog != null) {
                    ratingDialog.dismiss();
                }
                addCommonComment(result.getComment());
                if (MyApplication.getInstance().isVip()) {
                    insertVipComment(result.getComment());
                }
                if (CommentFragment.this.type == 2) {
                    bindRateHeader(result.getRate());
                }
                adapter.notifyDataSetChanged();
                expandableList.setSelectedGroup(1);
                ToastUtil.showSingleToast(context, getResources().getString(R.string.comment_success));
            }
        });
    }

    /**
     * Sends a like for one comment. On success the local count goes up by one and the row turns
     * liked without a reload; a failure shows only the server's message.
     */
    private void likeComment(final CommentResource commentResource, String itemId, String commentId) {

        Map<String, String> headermap = ((MyApplication) context.getApplicationContext()).getCookies();
        String mtoken = ((MyApplication) context.getApplicationContext()).getToken();
        long userId = ((MyApplication) context.getApplicationContext()).getLoginUserId();
        ApiHolder.getFriendApi().likeComment(headermap, mtoken, userId, itemId, commentId, new ApiCallback2() {
            @Override
            public void onApiSuccess(Object result) {
                onLikeSucceeded((JSONObject) result);
            }

            @Override
            public void onApiFailure(int errorCode, String errorMessage) {
                if (isAdded()) {
                    ToastUtil.showSingleToast(context, errorMessage);
                }
            }

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            public void onLikeSucceeded(JSONObject result) {
                if (!isAdded()) {
                    return;
                }
                // Changes the object held in commentList, so the refresh redraws it with the new
                // count and style.
                if (commentResource != null) {
                    commentResource.setLightCounts(commentResource.getLightCounts() + 1);
                    commentResource.setCurrentLike(true);
                    adapter.notifyDataSetChanged();
                }
                ToastUtil.showSingleToast(context, getResources().getString(R.string.comment_has_like));
            }
        });
    }

    /**
     * Sends a like for one reply. On success the reply stored in replyMap under the returned
     * comment id gets one more like, and the list is redrawn.
     */
    private void likeReply(String commentId, String replyId) {

        Map<String, String> headermap = ((MyApplication) context.getApplicationContext()).getCookies();
        String mtoken = ((MyApplication) context.getApplicationContext()).getToken();
        long userId = ((MyApplication) context.getApplicationContext()).getLoginUserId();
        ApiHolder.getFriendApi().likeReply(headermap, mtoken, userId, commentId, replyId, new ApiCallback2() {
            @Override
            public void onApiSuccess(Object result) {
                onReplyLikeSucceeded((CommentReplyLikeResult) result);
            }

            @Override
            public void onApiFailure(int errorCode, String errorMessage) {
                if (isAdded()) {
                    ToastUtil.showSingleToast(context, errorMessage);
                }
            }

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            public void onReplyLikeSucceeded(CommentReplyLikeResult result) {
                if (!isAdded()) {
                    return;
                }
                if (result != null && result.getReplyLight() != null) {
                    List<CommentReplyItem> replies = replyMap.get(result.getReplyLight().getCommentId().longValue());
                    if (replies != null) {
                        for (CommentReplyItem reply : replies) {
                            // Every stored reply under that comment whose id matches the returned
                            // reply id is incremented.
                            if (reply.getReplyId() == result.getReplyLight().getReplyId().intValue()) {
                                reply.setLightCounts(reply.getLightCounts() + 1);
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
                ToastUtil.showSingleToast(context, getResources().getString(R.string.comment_has_like));
            }
        });
    }

    /**
     * Closes the keyboard for whatever view has focus; with nothing focused it does nothing.
     */
    private void hideKeyboard() {
        if (getActivity().getCurrentFocus()!=null && getActivity().getCurrentFocus().getWindowToken()!=null ) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Largest top bar height seen so far, passed on to the list through setTopHeight.
     */
    private int topHeight;
    private RelativeLayout topBar;
    private ViewTreeObserver.OnGlobalLayoutListener topLayoutListener;
}
