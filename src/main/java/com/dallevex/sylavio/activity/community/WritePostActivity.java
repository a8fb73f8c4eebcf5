package com.dallevex.sylavio.activity.community;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.emoticon.EmoticonGroup;
import com.dallevex.sylavio.activity.emoticon.EmoticonItem;
import com.dallevex.sylavio.activity.emoticon.EmoticonLayout;
import com.dallevex.sylavio.activity.emoticon.EmoticonManager;
import com.dallevex.sylavio.activity.emoticon.EmoticonPagerAdapter;
import com.dallevex.sylavio.activity.mycontribute.ContributeUtil;
import com.dallevex.sylavio.activity.mycontribute.imagechoose.AImgFileListActivity;
import com.dallevex.sylavio.activity.mycontribute.imagechoose.PreviewImageActivity;
import com.dallevex.sylavio.activity.resource.ResourceSearchActivity;
import com.dallevex.sylavio.oss.OssUploader;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.FlowRadioGroup;
import com.sylavio.app.widget.actionsheet.ActionSheet;
import com.sylavio.app.widget.actionsheet.ActionSheetListener.ActionSheetCallback;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.ContributeImageItem;
import com.sylavio.model.entity.ImageUrl;
import com.sylavio.model.entity.community.CommentId;
import com.sylavio.model.entity.community.Forum;
import com.sylavio.model.entity.community.ForumList;
import com.sylavio.model.entity.community.MTopic;
import com.sylavio.model.entity.community.Post;
import com.sylavio.model.entity.community.PostCanComment;
import com.sylavio.model.entity.community.PostRefResource;
import com.sylavio.model.entity.community.PostType;
import com.sylavio.model.enums.McResourceBaseTypeEnums;
import com.sylavio.model.persistence.BaseResources;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.CipherUtil;
import com.sylavio.util.DensityUtil;
import com.sylavio.util.ImageSizeUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.SecretHolder;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;
import com.umeng.message.PushAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives clicks from the publish button and the bottom-bar button layouts through onClick, and
 * emoticon taps and deletes from the emoticon pager through the OnEmoticonListener methods.
 */
public class WritePostActivity extends ActionBarActivity implements View.OnClickListener, EmoticonLayout.OnEmoticonListener {
	/**
	 * The album picker and the image preview both return on this code, so onActivityResult handles
	 * a preview result the same way as a picker result and replaces the whole image list.
	 */
	private static final int 					REQUEST_CODE_PICK_IMGE			= 0;	// 相册获取图片
	private static final int 					REQUEST_CODE_SYS_CAMERA 		= 2; 	// 拍照获取图片
	private static final int 					REQUEST_CODE_RESOURCE_SEARCH	= 3;
	private static final int 					REQUEST_CODE_TOPIC_SEARCH		= 4;

	/**
	 * Set in onCreate when the display is at most 854 px high; such screens skip the automatic
	 * keyboard and hide the tag row while the keyboard is up.
	 */
	private boolean								isSmallScreen;
	/**
	 * Height of contentHolder at the previous global layout pass. It starts at 0, so the first
	 * layout is never read as a shrink.
	 */
	private int 								lastWindowHeight;
	private View 								contentHolder;

	private EditText 							titleEdit;
	private EditText 							contentEdit;
	private TopicTextWatcher					textWatcher;
	/**
	 * Set to false in validateAndSubmit just before the request chain starts, and set back to true
	 * on each failure branch and on success.
	 */
	private boolean 							canSubmit = true; 		// 防止快速双击提交等问题引起重复提交问题
	/**
	 * Values below 1 count as "no forum chosen yet". In that state loadForums picks a default
	 * forum and opens the picker.
	 */
	private long 								forumId;
	private String 								title;
	private String 								content;
	private TextView 							forumNameView;
	private boolean								canChangeForum;			// 是否可切换版块
	private boolean								fansGroup;

	private FlowRadioGroup 						tagGroup;
	private View								tagLayout;
	/**
	 * Id of the checked tag button, which is also the PostType id; -1 when no tag is checked. It
	 * is sent as is with new and edited posts.
	 */
	private int 								tieTypeId = -1;
	private List<PostType> 						postTypes;
	private MTopic 								topic;					// 选择的话题，如果无选择则为null
	/**
	 * When false, the topic span in the content cannot be deleted: TopicTextWatcher puts the old
	 * text back instead of removing it.
	 */
	private boolean								topicSelectable = true;

	private ActionSheet 						actionSheet;
	/**
	 * Entries are local file paths for new images, or http URLs for images that already belong to
	 * an edited post; submitPost uploads only the non-http entries. Add paths check the count
	 * against 9.
	 */
	private ArrayList<String> 					pics = new ArrayList<>();
	/**
	 * Resources that came from the edited post carry ext1 "post". publishPost leaves those out of
	 * the new reference list, and the remove button records them in deletedResources.
	 */
	private ArrayList<BaseResources> 			resources = new ArrayList<>();
	/**
	 * Upload results for the current submit, in file order; filled by onImagesUploaded and sent
	 * with the post or reply.
	 */
	private List<ContributeImageItem> 			items = new ArrayList<>();
	/**
	 * tieImageId values of existing post images the user removed; sent with editPost.
	 */
	private List<Integer>						deletedImageIds = new ArrayList<>();
	/**
	 * Resources of the edited post that the user removed (those with ext1 "post"); sent with
	 * editPost.
	 */
	private ArrayList<BaseResources>			deletedResources = new ArrayList<>();

	/**
	 * Millisecond timestamp used as the camera output file name under mctools/user;
	 * onActivityResult rebuilds the same path from it to find the photo.
	 */
	private String 								cameraFileName;
	/**
	 * Holds this activity from onCreate until onDestroy sets it to null; callbacks check it for
	 * null to detect a destroyed screen.
	 */
	private Context 							activityContext;
	/**
	 * Result of the last permission check. publishPost and submitReply read its selbezoToken, so
	 * it must be set before either runs.
	 */
	private PostCanComment 						commentPermission;
	/**
	 * Values above 0 switch the screen into reply mode: no title, no resources, no topic button,
	 * and submitPost uses the comment branch.
	 */
	private long 								postId = -1; 			// 回复帖子ID
	private long 								commentId = -1; 		// 回复评论ID
	/**
	 * Sent with the reply permission check; 0 when no user is being replied to.
	 */
	private long								beReplyUserId = 0;		// 被回复人的用户ID
	private String 								beReplyUserName;
	private RecyclerView 						selectedView;
	private ResourceAdapter 					resourceAdapter;
	private ImageAdapter 						imageAdapter;
	private View 								publishButton;
	private View 								picButton;
	private View 								resButton;
	private ImageView							emoticonButton;
	private View								emoticonButtonLayout;
	private List<Forum> 						forums = new ArrayList<>();
	private ForumChooseDialog					forumDialog;
	private View								selectedHolder;
	private TextView							selectedHint;
	private TextView 							picNumView;
	private TextView 							resNumView;
	private View 								topicLayout;
	private View 								topicButton;
	private TextView 							publishProgress;
	/**
	 * Non-null only in edit mode; supplies the title, content, images, tag and forum to prefill,
	 * and its id is sent to editPost.
	 */
	private Post 								post; 					// 编辑帖子
	/**
	 * Resources already linked to the edited post; initViews turns them into BaseResources entries
	 * tagged "post".
	 */
	private List<PostRefResource> 				refResources;			// 帖子中的关联资源
	/**
	 * Passed to ForumChooseDialog; read from the intent only when editing with a changeable forum,
	 * otherwise null.
	 */
	private PostCanComment 						changeForum;
	/**
	 * When true, a successful new post opens its detail page and picks a separate analytics event.
	 */
	private boolean								fromHot;
	private ViewPager							emoticonPager;
	private EmoticonPagerAdapter 				emoticonAdapter;
	private Handler								handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (activityContext != null) {
				int what = msg.what;
				((String) msg.obj).split(",");
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before anything else so that callbacks and methods such as onEmoticonClick can use
		// it as a live-context check.
		activityContext = this;

		// 获取参数
		Intent intent = getIntent();
		// Defaults to 0, the "no forum" value that loadForums and the keyboard logic test with
		// forumId < 1.
		forumId = intent.getLongExtra("forumId", 0);

		topic = (MTopic) intent.getSerializableExtra("topic");
		postTypes = (List<PostType>) intent.getSerializableExtra("postTypes");
		fansGroup = intent.getBooleanExtra("fansGroup", false);
		// postId is read as an int first and then as a long if that gives -1, so callers may pass
		// it as either type: a long extra read with getIntExtra returns the default.
		postId = intent.getIntExtra("postId", -1);
		if (postId == -1) {
			postId = intent.getLongExtra("postId", -1);
		}
		commentId = intent.getLongExtra("commentId", -1);
		beReplyUserId = intent.getLongExtra("beReplyUserId", 0);
		beReplyUserName = intent.getStringExtra("beReplyUserName");
		post = (Post) intent.getSerializableExtra("post");

		canChangeForum = intent.getBooleanExtra("canChangeForum", false);
		fromHot = intent.getBooleanExtra("fromHot", false);
		// Edit mode: the tag and the forum come from the post, the post's forum overrides any
		// forumId extra, and the forum's tag list is used only when no postTypes extra was given.
		if (post != null) {
			// 编辑帖子
			if (post.tieType != null) {
				tieTypeId = post.tieType.id;
			}
			if (post.tieba != null) {
				if (postTypes == null) {
					postTypes = post.tieba.tieTypes;
				}
				forumId = post.tieba.id;
			}
		}
		refResources = (List<PostRefResource>) intent.getSerializableExtra("refResources");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.write_post_layout);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		int h = dm.heightPixels;
		// For example, a 480x854 display counts as small and a 720x1280 one does not.
		if (h <= 854) {
			isSmallScreen = true;
		}

		// 初始化视图
		initViews();

		// 自动显示键盘，小屏机器上不自动弹出键盘
		if (!isSmallScreen && (!canChangeForum || forumId >= 1)) {
			focusVisibleEdit();
		}

		// Both methods write selectedHint, so the resource wording is left showing until a panel
		// opens and refreshes it for its own list.
		refreshImageCount();
		refreshResourceCount();

		PushAgent.getInstance(this).onAppStart();
	}

	@Override
	public void onDestroy() {
		activityContext = null;
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that reaches the activity itself, outside any field that consumes it, closes the
		// keyboard.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			hideKeyboard();
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		// 初始化ActionBar
		ActionBar actionBar = getSupportActionBar();
		// The custom bar view fills the whole action bar; the default title, home and up views are
		// turned off below so only this view shows.
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		View barView = LayoutInflater.from(this).inflate(R.layout.action_bar_write_post, null);
		// Back in the bar goes through the same exit confirmation as the system back key instead
		// of closing right away.
		barView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				showExitDialog();
			}
		});
		actionBar.setCustomView(barView, params);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		contentHolder = findViewById(R.id.content_holder);
		publishProgress = (TextView) findViewById(R.id.publish_progress);
		titleEdit = (EditText) findViewById(R.id.edt_title);
		// Fan-group posts get their own title and hint; validateAndSubmit then needs at least 2
		// title characters instead of 5.
		if (fansGroup) {
			((TextView) barView.findViewById(R.id.title)).setText("发表动态");
			titleEdit.setHint("标题，2-20个字");
		}
		contentEdit = (EditText) findViewById(R.id.edt_content);

		// 版块选择相关
		forumNameView = (TextView) barView.findViewById(R.id.btn_menu);
		if (canChangeForum) {
			// With no forum chosen, focus is cleared so the keyboard stays down while the forum
			// list loads and the picker opens.
			if (forumId < 1) {
				titleEdit.clearFocus();
				contentEdit.clearFocus();
			}
			// Runs asynchronously; the forum name set below may be replaced when the list arrives
			// and no forum was chosen.
			loadForums();

			String forumName = getIntent().getStringExtra("forumName");
			if (forumName != null) {
				forumNameView.setText(forumName);
			}
			if (post != null) {
				// 编辑帖子，直接显示选中的版块名称
				if (post.tieba != null && !TextUtils.isEmpty(post.tieba.name)) {
					forumNameView.setText(post.tieba.name);
				}
				// Permission data for changing the forum, handed to the picker dialog; it stays
				// null when not editing.
				changeForum = (PostCanComment) getIntent().getSerializableExtra("changeForum");
			}
			forumNameView.setVisibility(View.VISIBLE);
			forumNameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showForumPicker();
				}
			});
		} else {
			forumNameView.setVisibility(View.GONE);
		}

		// 处理一些任务，如回复、编辑帖子等
		if (postId > 0) {
			// 回复帖子
			((TextView) barView.findViewById(R.id.title)).setText("回帖");
			// Reply mode hides and disables the title, and validateAndSubmit does not check it for
			// replies.
			titleEdit.setEnabled(false);
			titleEdit.setClickable(false);
			titleEdit.setFocusable(false);
			titleEdit.setVisibility(View.GONE);
			findViewById(R.id.write_post_sep).setVisibility(View.GONE);

			if (StringUtil.isEmpty(beReplyUserName)) {
				contentEdit.setHint("回复");
			} else {
				// For example, with beReplyUserName "Li" the hint reads 回复Li; with an empty name
				// it is plain 回复.
				contentEdit.setHint(String.format("回复%s", beReplyUserName));
			}
		} else if (post!= null) {
			// 编辑帖子，用返回的帖子数据来填充
			((TextView) barView.findViewById(R.id.title)).setText("编辑帖子");
			// Content is filled in two passes: first link spans are parsed from the stored
			// content, then emoticon codes in that text become emoticon spans, with VIP images
			// depending on the user's VIP status.
			titleEdit.setText(post.title);
			contentEdit.setText(TopicSpans.parseLinks(null, post.content));
			contentEdit.setText(EmoticonManager.getInstance().toSpannable(activityContext, contentEdit.getText(), MyApplication.getInstance().isVip()));
			if (post.imageList != null && post.imageList.size() > 0) {
				for (ImageUrl url : post.imageList) {
					// The small image URL is used when present, else the full one. Relative paths
					// get a host prefix so the startsWith("http") tests elsewhere treat them as
					// already uploaded.
					String imageUrl = url.smallImageUrl;
					if (StringUtil.isEmpty(imageUrl)) {
						imageUrl = url.imageUrl;
					}
					if (!StringUtil.isEmpty(imageUrl)) {
						if (!imageUrl.startsWith("http")) {
							imageUrl = "http://img.example" + imageUrl;
						}
						pics.add(imageUrl);
					}
				}
			}

			// Each referenced resource becomes a BaseResources entry tagged "post", keeping it
			// apart from resources added in this session.
			if (refResources != null && refResources.size() > 0) {
				BaseResources resource;
				for (PostRefResource refResource : refResources) {
					resource = new BaseResources();
					resource.setId(refResource.resourceId);
					resource.setCoverImage(refResource.coverImage);
					resource.setTypeId(refResource.dataTypeId);
					resource.setBaseTypeId(refResource.innerTypeId);
					resource.setExt1("post");
					resources.add(resource);
				}
			}
		}

		// 如果存在预选，添加到内容中
		if (topic != null && post == null) {
			// A preselected topic replaces the content with a topic span, and only for new posts
			// and replies; an edited post keeps its own content.
			contentEdit.setText(TopicSpans.topicSpan(null, topic));
		}
		// 监听编辑框删除范围内的话题
		textWatcher = new TopicTextWatcher();
		// Attached after the initial setText calls so that prefilling the content does not go
		// through its delete and restore logic.
		contentEdit.addTextChangedListener(textWatcher);

		// 帖子分类
		tagLayout = findViewById(R.id.tag_layout);
		tagGroup =  (FlowRadioGroup) findViewById(R.id.rg_tag);
		if (postTypes != null && postTypes.size() > 0) {
			tagLayout.setVisibility(View.VISIBLE);

			int horizontalPadding = DensityUtil.dpToPx(this, 15);
			int verticalPadding = DensityUtil.dpToPx(this, 5);
			RadioButton button;
			RadioGroup.LayoutParams tagParams;
			for (final PostType postType : postTypes) {
				// A plain radio button cannot be unchecked by tapping it. This override clears the
				// group when the button is already checked, and the listener then receives -1, so
				// tieTypeId returns to -1.
				button = new AppCompatRadioButton(this) {
					@Override
					public void toggle() {
						if (isChecked()) {
							tagGroup.clearCheck();
						} else {
							tagGroup.check(getId());
						}
					}
				};
				button.setText(postType.name);
				// Using the PostType id as the view id makes checkedId in the listener the
				// PostType id itself, which is then stored in tieTypeId.
				button.setId(postType.id);
				// Pre-checks the tag of the edited post; for new posts tieTypeId is -1 and nothing
				// is checked.
				button.setChecked(tieTypeId == postType.id);
				// A transparent drawable hides the radio circle so only the tag_button background
				// marks the state.
				button.setButtonDrawable(new ColorDrawable(0));
				button.setBackgroundResource(R.drawable.tag_button);
				button.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
				button.setTextColor(this.getResources().getColorStateList(R.color.tag_text_color));
				button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

				tagParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				tagParams.gravity = Gravity.CENTER;
				tagParams.topMargin = DensityUtil.dpToPx(this, 5);
				tagParams.rightMargin = tagParams.topMargin;
				tagGroup.addView(button, tagParams);
			}
			tagGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Stores the checked PostType id, or -1 after clearCheck.
					tieTypeId = checkedId;
				}
			});
		} else {
			tagLayout.setVisibility(View.GONE);
		}

		// 切换按钮
		publishButton = findViewById(R.id.btn_publish);
		publishButton.setOnClickListener(this);
		picButton = findViewById(R.id.btn_pic);
		findViewById(R.id.btn_pic_layout).setOnClickListener(this);
		emoticonButton = (ImageView) findViewById(R.id.btn_emoticon);
		emoticonButtonLayout = findViewById(R.id.btn_emoticon_layout);
		emoticonButtonLayout.setOnClickListener(this);
		picNumView = (TextView) findViewById(R.id.pic_num);
		resButton = findViewById(R.id.btn_res);
		View btnRes = findViewById(R.id.btn_res_layout);
		btnRes.setOnClickListener(this);
		// Replies cannot link resources, so the resource button is hidden.
		btnRes.setVisibility(postId > 0 ? View.GONE : View.VISIBLE);
		resNumView = (TextView) findViewById(R.id.res_num);
		topicLayout = findViewById(R.id.btn_topic_layout);
		topicLayout.setOnClickListener(this);
		topicButton = findViewById(R.id.btn_topic);
		// 如果上个页面已经选择了话题，则无需再选择
		if (topic != null) {
			// A topic passed in by the caller is fixed: the topic button is hidden and
			// TopicTextWatcher will not let the topic span be deleted.
			topicSelectable = false;
			topicLayout.setVisibility(View.GONE);
		}
		if (fansGroup) {
			btnRes.setVisibility(View.GONE);
			topicLayout.setVisibility(View.GONE);
		}
		// Reply mode hides the topic button whatever the other flags say.
		if (postId > 0) {
			// 回复帖子，不需要进入话题列表
			topicLayout.setVisibility(View.GONE);
		}

		// 已选列表
		selectedHolder = findViewById(R.id.selected_holder);
		// One strip serves both the image list and the resource list; the show panel methods swap
		// the adapter in and make it visible.
		selectedHolder.setVisibility(View.GONE);
		selectedHint = (TextView) findViewById(R.id.selected_hint);
		selectedView = (RecyclerView) findViewById(R.id.selected_view);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		selectedView.setLayoutManager(layoutManager);
		int spacing = DensityUtil.dpToPx(this, 6);
		// Horizontal list with 6 dp spacing between the thumbnails.
		selectedView.addItemDecoration(new SpaceItemDecoration(spacing));
		// 图片列表
		imageAdapter = new ImageAdapter();
		// 资源列表
		resourceAdapter = new ResourceAdapter();

		// 限制标题长度不超过20
		titleEdit.setFilters(new InputFilter[]{new MaxLengthFilter(this, 20, "标题不能大于20个字")});
		// Both limits go through MaxLengthFilter, which cuts text typed or pasted past the limit
		// and shows the given message.
		contentEdit.setFilters(new InputFilter[]{new MaxLengthFilter(this, 2000, "内容不能大于2000个字")});
		// The soft keyboard is detected from the height of contentHolder: when it shrinks compared
		// with the last pass (for example 1200 to 700 px) the keyboard is taken to have opened, so
		// any open panel is closed.
		contentEdit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int contentHeight = contentHolder.getHeight();
				if (contentHeight < lastWindowHeight) {
					// 软键盘上升的时候隐藏扩展视图
					hidePanelsAndShowKeyboard();
				}
				// 小屏机器，隐藏标签选择框
				if (isSmallScreen) {
					// On small screens the tag row hides while the height is below the last value
					// and comes back once it grows; an equal height changes nothing.
					if (contentHeight < lastWindowHeight) {
						hideTagLayout();
					} else if (contentHeight > lastWindowHeight) {
						showTagLayout();
					}
				}
				// Stored after both checks so each comparison uses the height from the previous
				// pass.
				lastWindowHeight = contentHeight;
			}
		});
		contentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});

		// 表情
		EmoticonManager.initPacks();
		// Emoticon packs are set up before the pager adapter is created.
		emoticonPager = (ViewPager) findViewById(R.id.emoticon_pager);

		emoticonAdapter = new EmoticonPagerAdapter(getSupportFragmentManager(), this);
		emoticonPager.setAdapter(emoticonAdapter);
	}

	private void showForumPicker() {
		// The dialog is built once, with the forum list, forumId and changeForum as they are at
		// that moment; later calls show the same dialog again.
		if (forumDialog == null) {
			forumDialog = new ForumChooseDialog(activityContext, R.style.version_dialog, forums, forumId, changeForum);
			forumDialog.setListener(new ForumChooseDialog.OnForumSelectListener() {
				@Override
				public void onForumSelected(int position, Forum forum) {
					// A null forum leaves the current choice unchanged.
					if (forum != null) {
						forumId = forum.id;
						forumNameView.setText(forum.name);
					}
				}

				@Override
				public void onNoPermission(String msg) {
					if (!StringUtil.isEmpty(msg)) {
						ToastUtil.showSingleToast(WritePostActivity.this, msg);
					}
				}
			});
		}
		forumDialog.show();
	}

	/**
	 * 加载版块列表
	 */
	private void loadForums() {
		// Asks for page 1 with up to 100 forums; a failure does nothing, so the forum list stays
		// empty.
		ApiHolder.getCommunityApi().getForumList(1, 100, new ApiCallback2() {
			@Override
			public boolean isCanceled() {
				return isFinishing();
			}

			@Override
			public void onApiSuccess(Object result) {
				handleForums((ForumList) result);
			}

			@Override
			public void onApiFailure(int code, String info) {

			}

			public void handleForums(ForumList result) {
				if (!isFinishing()) {
					try {
						// Results are appended to forums, the list the picker dialog was given.
						if (result != null && result.items != null && result.items.size() > 0) {
							forums.addAll(result.items);
						}

						// 如果页面第一次打开，只需要预设默认论坛ID和名称
						if (canChangeForum && forumId < 1) {
							// The default is the forum whose name matches the fixed string, else
							// the first forum. An empty list makes get(0) throw, which the catch
							// below swallows, so the name stays unset and the picker is not shown.
							Forum defaultForum = null;
							for (Forum forum: forums) {
								if (forum.name.equals("矿工灌沙")) {
									defaultForum = forum;
									break;
								}
							}
							if (defaultForum == null) {
								defaultForum = forums.get(0);
							}
							if (defaultForum != null) {
								forumNameView.setText(defaultForum.name);
								forumId = defaultForum.id;
							}
							// Once the default is set, the picker opens so the user can confirm or
							// change it.
							showForumPicker();
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * 隐藏键盘
	 */
	private void hideKeyboard() {
		// Does nothing when no view has focus or the focused view has no window token.
		if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 使可见的输入框得到焦点并弹出软键盘
	 */
	public void focusVisibleEdit() {
		// Chooses the title when it is visible (new post or edit) and the content in reply mode,
		// where the title is gone.
		EditText editText;
		if (titleEdit.getVisibility() == View.VISIBLE) {
			editText = titleEdit;
		} else {
			editText = contentEdit;
		}

		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.requestFocus();

		final EditText e = editText;
		// The keyboard request runs 200 ms later, after the focus request above has been issued.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) e.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(e, 0);
			}
		}, 200);
	}

	/**
	 * 显示图片面板
	 */
	private void showImagePanel() {
		// The panel is laid out 100 ms after hiding the keyboard, so the keyboard is going down
		// when the panel appears.
		hideKeyboard();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Only one of the three bottom buttons is selected at a time; onClick reads these
				// states to decide whether a second tap closes the panel.
				picButton.setSelected(true);
				resButton.setSelected(false);
				emoticonButton.setSelected(false);
				emoticonButton.setImageResource(R.drawable.emoticon_btn_icon);
				emoticonPager.setVisibility(View.GONE);

				selectedHolder.setVisibility(View.VISIBLE);
				selectedView.setAdapter(imageAdapter);
				// Scrolls to the last row, which is the add tile while fewer than 9 images are
				// chosen.
				selectedView.scrollToPosition(imageAdapter.getItemCount() - 1);
				refreshImageCount();
			}
		}, 100);
	}

	/**
	 * 显示表情面板
	 */
	private void showEmoticonPanel() {
		hideKeyboard();

		// The icon changes at once to the keyboard icon, marking that the next tap returns to
		// typing; the rest waits 200 ms for the keyboard to hide.
		emoticonButton.setImageResource(R.drawable.input_icon);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				emoticonButton.setSelected(true);
				picButton.setSelected(false);
				resButton.setSelected(false);
				emoticonPager.setVisibility(View.VISIBLE);
				selectedHolder.setVisibility(View.GONE);
			}
		}, 200);
	}

	/**
	 * 显示资源面板
	 */
	private void showResourcePanel() {
		// Same sequence as showImagePanel, but fills the shared strip with the resource adapter
		// and count.
		hideKeyboard();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				picButton.setSelected(false);
				emoticonButton.setSelected(false);
				emoticonButton.setImageResource(R.drawable.emoticon_btn_icon);
				resButton.setSelected(true);
				emoticonPager.setVisibility(View.GONE);

				selectedHolder.setVisibility(View.VISIBLE);
				selectedView.setAdapter(resourceAdapter);
				selectedView.scrollToPosition(resourceAdapter.getItemCount() - 1);
				refreshResourceCount();
			}
		}, 100);
	}

	/**
	 * 显示tag layout
	 */
	private void showTagLayout() {
		// Shows the tag row only when there are tags, so a hide and show cycle never reveals an
		// empty row.
		if (postTypes != null && postTypes.size() > 0) {
			tagLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 隐藏tag layout
	 */
	private void hideTagLayout() {
		tagLayout.setVisibility(View.GONE);
	}

	/**
	 * 隐藏面板并显示输入框
	 */
	private void hidePanelsAndShowKeyboard() {
		// Clears all panel states at once; the keyboard request follows 200 ms later for the
		// content field.
		picButton.setSelected(false);
		resButton.setSelected(false);
		emoticonButton.setSelected(false);
		selectedHolder.setVisibility(View.GONE);
		emoticonPager.setVisibility(View.GONE);

		emoticonButton.setImageResource(R.drawable.emoticon_btn_icon);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				showKeyboard(contentEdit);
			}
		}, 200);
	}

	/**
	 * Does nothing for a null field.
	 */
	public void showKeyboard(EditText editText) {
		if (editText != null) {
			InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editText, 0);
		}
	}

	/**
	 * 打开搜索页面选择素材
	 */
	private void openResourceSearch() {
		// Opens resource search in select mode, limited to the Map base type; the selection comes
		// back on REQUEST_CODE_RESOURCE_SEARCH.
		Intent intent = new Intent(this, ResourceSearchActivity.class);
		intent.putExtra("baseTypeId", McResourceBaseTypeEnums.Map.getCode());
		intent.putExtra("selectMode", true);
		startActivityForResult(intent, REQUEST_CODE_RESOURCE_SEARCH);
	}

	/**
	 * 搜索话题
	 */
	private void openTopicSearch() {
		// The current forum goes to topic search; the chosen topic comes back on
		// REQUEST_CODE_TOPIC_SEARCH.
		Intent intent = new Intent(this, TopicSearchActivity.class);
		intent.putExtra("forumId", forumId);
		startActivityForResult(intent, REQUEST_CODE_TOPIC_SEARCH);
	}

	/**
	 * 显示图片选择弹框
	 */
	public void showImagePicker() {
		// At 9 images a toast with the limit 9 is shown instead of the chooser.
		if (pics.size() >= 9) {
			ToastUtil.showSingleToast(getApplicationContext(), String.format(getResources().getString(R.string.toast_topic_detail_add_nomore_pic), 9));
		} else {
			if (actionSheet == null) {
				actionSheet = new ActionSheet(this);
			}
			actionSheet.showItems(
					  null
					, new String[]{
							  getResources().getString(R.string.take_picture)
							, getResources().getString(R.string.pick_from_album)}
					, new ActionSheetCallback<Integer>() {
						@Override
						public void onItemSelected(Integer index) {
							// Item 0 is the camera and item 1 the album, matching the order of the
							// two strings above.
							if (index == 0) {
								Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								// The photo is written to external storage under mctools/user,
								// with the folder made on demand; the file name is kept in
								// cameraFileName for onActivityResult.
								File dir = new File(android.os.Environment.getExternalStorageDirectory(), "mctools/user");
								if (!dir.exists()) {
									dir.mkdirs();
								}
								cameraFileName = String.valueOf(System.currentTimeMillis());
								File mediaFile = new File(dir, cameraFileName);
								intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mediaFile));
								try {
									startActivityForResult(intentFromCapture, REQUEST_CODE_SYS_CAMERA);
								} catch (ActivityNotFoundException e) {
									//There doesn't seem to be a camera.
								}
							} else if (index == 1) {
								openImagePicker();
							}
							actionSheet.dismiss();
						}
					}
			);
		}
	}

	/**
	 * Preview
	 */
	private void previewImage(final int position) {
		// Positions outside the list are ignored. The preview gets the full list as both the
		// picked and the available files, and its result replaces pics through the album picker
		// branch.
		if (position >= 0 && position < pics.size()) {
			Intent intent = new Intent(activityContext, PreviewImageActivity.class);
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("filelist", pics);
			bundle.putStringArrayList("allfilelist", pics);
			intent.putExtra("pickNum", pics.size());
			intent.putExtra("filelist", bundle);
			intent.putExtra("pos", position);
			startActivityForResult(intent, REQUEST_CODE_PICK_IMGE);
		}
	}

	private void onPhotoIndexChanged(final int position) {
	}

	private void openImagePicker() {
		Intent intent = new Intent(this, AImgFileListActivity.class);
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("filelist", pics);
		intent.putExtra("filelist", bundle);
		// The picker gets the current list and a limit of 9, and its result replaces pics rather
		// than adding to it.
		intent.putExtra("pickNum", 9);
		startActivityForResult(intent, REQUEST_CODE_PICK_IMGE);
	}

	/**
	 * 刷新图片数量
	 */
	public void refreshImageCount() {
		// For example, with 3 images the badge shows 3 and the hint reports 3 chosen and 6 left;
		// with none the badge is hidden.
		if (pics.size() > 0) {
			picNumView.setText(String.valueOf(pics.size()));
			picNumView.setVisibility(View.VISIBLE);
		} else {
			picNumView.setVisibility(View.GONE);
		}
		selectedHint.setText(String.format("已选%d张图片，还剩%d张可选", pics.size(), 9 - pics.size()));
	}

	/**
	 * 刷新资源数量
	 */
	public void refreshResourceCount() {
		if (resources.size() > 0) {
			resNumView.setText(String.valueOf(resources.size()));
			resNumView.setVisibility(View.VISIBLE);
		} else {
			resNumView.setVisibility(View.GONE);
		}
		// Same as refreshImageCount with a limit of 5; for example, 2 resources give a hint of 2
		// chosen and 3 left.
		selectedHint.setText(String.format("已选%d个资源，还剩%d个可选", resources.size(), 5 - resources.size()));
	}

	/**
	 * 提交请求检测是否能够执行提交
	 */
	private void submitPost() {
		// Works only while the activity is alive.
		if (activityContext != null) {
			// postId below 0 means a new post or an edit: the post permission check gets the forum
			// and the edited post's id, or 0 for a new post. Otherwise the reply permission check
			// runs for postId and beReplyUserId.
			if (postId < 0) {
				// 发帖
				long originalTieId = post != null ? post.id : 0L;
				ApiHolder.getCommunityApi().getPostPermission(forumId, originalTieId, new ApiCallback2() {
					@Override
					public boolean isCanceled() {
						return isFinishing();
					}

					@Override
					public void onApiSuccess(Object result) {
						handleCanComment((PostCanComment) result);
					}

					@Override
					public void onApiFailure(int code, String info) {
						if (activityContext != null && !isFinishing()) {
							canSubmit = true;
							publishProgress.setVisibility(View.GONE);
							ToastUtil.showSingleToast(activityContext, info);
						}
					}

					public void handleCanComment(PostCanComment result) {
						if (activityContext != null && !isFinishing()) {
							if (result != null) {
								// 过滤掉已上传图片，这部分不需要重传
								if (result.canSubmitCode == 1) {
									// A canSubmitCode of 1 means submission is allowed; the
									// permission is stored so its token is available in the next
									// steps.
									commentPermission = result;

									ArrayList<String> files = new ArrayList<>();
									if (pics.size() > 0) {
										for (String file : pics) {
											// 已上传完成的在编辑时，传入的为url
											if (!file.startsWith("http")) {
												// http entries are images that already belong to the
												// edited post, so only local files are uploaded;
												// with none to upload the post goes out right away.
												files.add(file);
											}
										}
									}
									if (files.size() > 0) {
										uploadImages(files);
									} else {
										publishPost();
									}
								} else {
									// 提示错误信息
									if (result.canSubmitMsg != null) {
										canSubmit = true;
										publishProgress.setVisibility(View.GONE);
										ToastUtil.showSingleToast(activityContext, result.canSubmitMsg);
									}
								}
							}
						}
					}
				});
			} else {
				// 回帖
				ApiHolder.getCommunityApi().getPostCanComment(postId, beReplyUserId, new ApiCallback2() {
					@Override
					public boolean isCanceled() {
						return isFinishing();
					}

					@Override
					public void onApiSuccess(Object result) {
						handleResponse((ApiResponse<PostCanComment>) result);
					}

					@Override
					public void onApiFailure(int code, String info) {
						if (activityContext != null && !isFinishing()) {
							canSubmit = true;
							publishProgress.setVisibility(View.GONE);
							ToastUtil.showSingleToast(getApplicationContext(), info);
						}
					}

					public void handleResponse(ApiResponse<PostCanComment> result) {
						if (!isFinishing()) {
							// A reply needs both a successful response and a permission result; a
							// refused permission and a failed response both unlock the form and
							// show a server message.
							if (result.isSuccess() && result.getResult() != null) {
								commentPermission = result.getResult();
								if (result.getResult().canSubmitCode == 1) {
									// All images are uploaded for a reply, since reply mode never
									// holds existing http images.
									if (pics.size() > 0) {
										uploadImages(pics);
									} else {
										submitReply();
									}
								} else {
									canSubmit = true;
									publishProgress.setVisibility(View.GONE);
									ToastUtil.showSingleToast(getApplicationContext(), result.getResult().canSubmitMsg);
								}
							} else {
								canSubmit = true;
								publishProgress.setVisibility(View.GONE);
								ToastUtil.showSingleToast(getApplicationContext(), result.getMsg());
							}
						}
					}
				});
			}
		}
	}

	/**
	 * 上传图片
	 */
	private void uploadImages(final ArrayList<String> files) {
		// An empty or null list starts no upload, and then nothing calls onImagesUploaded.
		if (files != null && files.size() > 0) {
			// Results are keyed by upload index so they can be put back in the order of files,
			// whatever order the callbacks arrive in.
			final HashMap<Integer, ContributeImageItem> uploaded = new HashMap<>();
			final HashMap<Integer, String> failures = new HashMap<>();
			final OssUploader.UploadListener listener = new OssUploader.UploadListener () {
				@Override
				public void onProgress(int index, String taskId, String objectKey, int current, int total) {
					Log.d("onUploadProgress", "token:" + index + "progress:" + current);
				}

				@Override
				public void onSuccess(int index, String taskId, String localPath, String objectKey, int totalSize) {
					Log.e("onUploadComplete", "token:" + index + "url:" + objectKey);
					// Width and height are read from the local file and stored with the uploaded
					// image.
					Point bitmapPoint = ImageSizeUtil.getImageSize(localPath);
					ContributeImageItem item = new ContributeImageItem();
					// The image URL stored is the taskId the uploader reports for this upload.
					item.setImageUrl(taskId);
					item.setImageWidth(bitmapPoint.x);
					item.setImageHeight(bitmapPoint.y);
					uploaded.put(index, item);
					// Each callback checks whether successes plus failures now cover every file;
					// for example, with 3 files and one failure, onImagesUploaded runs on the
					// callback that brings the total to 3.
					if (uploaded.size() + failures.size() >= files.size()) {
						onImagesUploaded(uploaded);
					}
				}

				@Override
				public void onFailure(int index, String taskId, String localPath, String objectKey, int totalSize) {
					Log.e("onUploadFailed", "token:" + index + "url:");
					failures.put(index, taskId);
					if (uploaded.size() + failures.size() >= files.size()) {
						onImagesUploaded(uploaded);
					}
				}
			};

			String path, extentionName, taskId, userId, date, bucketName, nonce;
			int index = 0;
			int count = files.size();
			for (; index < count; index++) {
				path = files.get(index);
				// A new formatter, user id, date and random value are made for each file, so each
				// image gets its own key.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM/dd/HHmmss", Locale.ENGLISH);
				extentionName = "jpg";
				userId = "" + MyApplication.getInstance().getLoginUserId();
				date = sdf.format(new Date().getTime());
				bucketName = MyApplication.getInstance().getBucketName();
				nonce = String.valueOf(Math.abs(new Random().nextInt()));
				// Key shape: "sylavio/images/tieba/<yyyyMM>/<dd>/<HHmmss>/<nonce>/<userId>.jpg".
				// The extension is always jpg whatever the source file is, and the random nonce
				// keeps keys apart when several images share a second.
				taskId = String.format(Locale.ENGLISH, "%s/%s/%s/%s.%s", "sylavio/images/tieba", date, nonce, userId, extentionName);
				// The loop index is passed with each upload and comes back in the listener
				// callbacks as the map key.
				OssUploader.getInstance().upload(bucketName, taskId, path, listener, index);
			}
		}
	}

	/**
	 * 处理上传结束后的业务逻辑
	 */
	private void onImagesUploaded(HashMap<Integer, ContributeImageItem> uploaded) {
		// 按照索引index把结果列表排序
		List<Map.Entry<Integer, ContributeImageItem>> list = new ArrayList<> (uploaded.entrySet());
		// Sorting by key restores upload order; for example, keys 2, 0, 1 become 0, 1, 2, so items
		// matches the order of the chosen pictures.
		Collections.sort(list, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return compareEntries((Map.Entry<Integer, ContributeImageItem>) o1, (Map.Entry<Integer, ContributeImageItem>) o2);
			}

			public int compareEntries(Map.Entry<Integer, ContributeImageItem> o1, Map.Entry<Integer, ContributeImageItem> o2) {
				return o1.getKey() - o2.getKey();
			}
		});
		// Every submit uploads its images again, so only this upload's results are sent.
		items.clear();
		// The results are copied into items, which publishPost and submitReply send.
		for (Map.Entry<Integer, ContributeImageItem> p : list) {
			System.out.println(p.getKey() + ":" + p.getValue());
			items.add(p.getValue());
		}

		// Nothing is sent when no upload succeeded, and the form can be submitted again. With
		// partial success, the post goes out with only the images that uploaded.
		if (uploaded.size() > 0) {
			if (postId > 0) {
				submitReply();
			} else {
				publishPost();
			}
		} else {
			canSubmit = true;
			publishProgress.setVisibility(View.GONE);
			ToastUtil.showSingleToast(getApplicationContext(), "图片上传失败");
		}
	}

	/**
	 * 提交或者编辑帖子
	 */
	private void publishPost() {
		// Works only while the activity is alive.
		if (activityContext != null) {
			// commentPermission is set by the permission check just before this step. New posts
			// and edits send the decrypted token, while submitReply sends selbezoToken as received.
			String decryptedToken = CipherUtil.decrypt(commentPermission.selbezoToken, SecretHolder.getSecret());

			if (post != null) {
				// 编辑帖子
				ArrayList<BaseResources> refResources = new ArrayList<>();
				// Only resources added in this session are sent as references; those already on
				// the post are tagged "post" and are left out, and the ones removed from the post
				// go in deletedResources.
				if (resources.size() > 0) {
					for (BaseResources item : resources) {
						if (!"post".equals(item.getExt1())) {
							refResources.add(item);
						}
					}
				}
				// An edit sends the forum, tag, new title and content, newly uploaded images and
				// resources, and the ids of removed images and resources.
				ApiHolder.getCommunityApi().editPost(decryptedToken, forumId, post.id, tieTypeId
						, title, content, items, refResources, deletedImageIds, deletedResources
						, new ApiCallback2() {
					@Override
					public boolean isCanceled() {
						return isFinishing();
					}

					@Override
					public void onApiSuccess(Object result) {
						handleResponse((ApiResponse)result);
					}

					@Override
					public void onApiFailure(int code, String info) {
						if (activityContext != null && !isFinishing()) {
							canSubmit = true;
							publishProgress.setVisibility(View.GONE);
							ToastUtil.showSingleToast(activityContext, info);
						}
					}

					public void handleResponse(ApiResponse response) {
						if (activityContext != null && !isFinishing()) {
							// Any response passed to onApiSuccess counts as done: the server
							// message is shown and the screen closes with RESULT_OK.
							canSubmit = true;
							publishProgress.setVisibility(View.GONE);
							content = null;
							ToastUtil.showSingleToast(getApplicationContext(), response.getMsg());
							setResult(RESULT_OK);
							finish();
						}
					}
				});
			} else {
				// 发帖
				ApiHolder.getCommunityApi().publishPost(decryptedToken, fansGroup, forumId, tieTypeId
						, title, content, items, resources
						, new ApiCallback2() {
					@Override
					public boolean isCanceled() {
						return isFinishing();
					}

					@Override
					public void onApiSuccess(Object result) {
						handleResponse((ApiResponse<Map<String, Long>>) result);
					}

					@Override
					public void onApiFailure(int code, String info) {
						if (activityContext != null && !isFinishing()) {
							canSubmit = true;
							publishProgress.setVisibility(View.GONE);
							ToastUtil.showSingleToast(activityContext, info);
						}
					}

					public void handleResponse(final ApiResponse<Map<String, Long>> result) {
						if (activityContext != null && !isFinishing()) {
							// One analytics event is logged: fan-group posts first, then posts
							// started from the hot list, else the general event.
							if (fansGroup) {
								AnalyticsUtil.logEvent(WritePostActivity.this, "vfans_write_post_success", null);
							} else if (fromHot) {
								AnalyticsUtil.logEvent(WritePostActivity.this, "write_post_from_hot_success", null);
							} else {
								AnalyticsUtil.logEvent(WritePostActivity.this, "write_post_success", null);
							}

							canSubmit = true;
							publishProgress.setVisibility(View.GONE);
							content = null;
							ToastUtil.showSingleToast(getApplicationContext(), result.getMsg());
							if (fromHot) {
								// 从热门页面发帖成功，打开帖子详情
								Map<String, Long> map = result.getResult();
								// The new post id comes from the tieId entry of the result map.
								// Without it the screen just returns RESULT_OK like a normal post.
								if (map != null && map.get("tieId") != null) {
									String postId = String.valueOf(map.get("tieId"));
									Intent intent = new Intent(activityContext, TopicDetailActivity.class);
									intent.putExtra("postId", postId);
									intent.putExtra("forumId", forumId);
									startActivity(intent);
									// The detail screen starts first, and this screen finishes 200
									// ms later unless it is already finishing.
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											if (!isFinishing()) {
												finish();
											}
										}
									}, 200);
								} else {
									setResult(RESULT_OK);
									finish();
								}
							} else {
								setResult(RESULT_OK);
								finish();
							}
						}
					}
				});
			}
		}
	}

	/**
	 * 回复
	 */
	private void submitReply() {
		// Returns without sending when there is no text and no uploaded image.
		if (StringUtil.isEmpty(content) && items != null && items.size() < 1) {
			return;
		}

		// With no network the form is unlocked and a connection toast is shown instead of sending.
		if (NetToolUtil.isNetworkAvailable(this)) {
			// The reply sends the content, the token exactly as received from the check, the
			// uploaded images, and the replied comment id as the last argument in a one-item
			// array.
			ApiHolder.getCommunityApi().createComment(1, postId, content, commentPermission.selbezoToken
					, items, new ApiCallback2() {
				@Override
				public boolean isCanceled() {
					return isFinishing();
				}

				@Override
				public void onApiSuccess(Object result) {
					handleResponse((ApiResponse<CommentId>) result);
				}

				@Override
				public void onApiFailure(int code, String info) {
					if (activityContext != null && !isFinishing()) {
						canSubmit = true;
						publishProgress.setVisibility(View.GONE);
						ToastUtil.showSingleToast(getApplicationContext(), info);
					}
				}

				public void handleResponse(ApiResponse<CommentId> result) {
					if (!isFinishing()) {
						if (result.isSuccess()) {
							AnalyticsUtil.logEvent(WritePostActivity.this, "post_addcomment_success", null);

							ToastUtil.showSingleToast(getApplicationContext(), result.getMsg());
							Intent intent = new Intent();
							// The caller gets the new comment id and whether the reply had images;
							// the lists are cleared before the screen closes.
							intent.putExtra("commentId", result.getResult().tieCmtId);
							intent.putExtra("hasImage", items != null && items.size() > 0);
							if (items != null) {
								items.clear();
							}
							if (pics != null) {
								pics.clear();
							}
							hideKeyboard();
							setResult(RESULT_OK, intent);
							finish();
						} else {
							// 提示错误信息
							canSubmit = true;
							publishProgress.setVisibility(View.GONE);
							ToastUtil.showSingleToast(getApplicationContext(), result.getMsg());
						}
					}
				}
			}, new long[]{commentId});
		} else {
			canSubmit = true;
			publishProgress.setVisibility(View.GONE);
			ToastUtil.showSingleToast(getApplicationContext(), getString(R.string.connect_net));
		}
	}

	/**
	 * 验证数据并准备执行提交操作
	 */
	private void validateAndSubmit() {
		// A tap while a submission is running only shows a "please wait" toast that names the
		// mode.
		if (!canSubmit) {
			// 防止重复提交
			if (postId > 0) {
				ToastUtil.showSingleToast(activityContext, "正在回帖中，请稍候...");
			} else {
				ToastUtil.showSingleToast(activityContext, "正在发帖中，请稍候...");
			}
			return;
		}

		// New posts and edits: title and content both have length limits. Replies take the else
		// branch.
		if (postId < 1) {
			// 发帖验证
			title = titleEdit.getText().toString();
			if (StringUtil.isEmpty(title)) {
				ToastUtil.showSingleToast(this, "请输入标题");
				return;
			} else {
				// Fan-group titles need 2 to 20 characters, others 5 to 20; for example, a
				// 4-character title passes for a fan group and is rejected otherwise.
				if (fansGroup) {
					if (title.length() < 2) {
						ToastUtil.showSingleToast(this, "标题不能少于2个字");
						return;
					}
				} else {
					if (title.length() < 5) {
						ToastUtil.showSingleToast(this, "标题不能少于5个字");
						return;
					}
				}
				if (title.length() > 20) {
					ToastUtil.showSingleToast(this, "标题不能大于20个字");
					return;
				}
			}
			content = contentEdit.getText().toString();
			// Blank lines are collapsed before the length checks, so empty lines do not count
			// toward the 10-character minimum.
			content = ContributeUtil.collapseBlankLines(content);
			if (StringUtil.isEmpty(content)) {
				ToastUtil.showSingleToast(this, "请输入内容");
				return;
			} else {
				// The content must be 10 to 2000 characters after collapsing.
				if (content.length() < 10) {
					ToastUtil.showSingleToast(this, "内容不能少于10个字");
					return;
				}
				if (content.length() > 2000) {
					ToastUtil.showSingleToast(this, "内容不能大于2000个字");
					return;
				}
			}
		} else {
			// 回帖验证，如果有图片，可以不填回复内容
			if (contentEdit.getText() != null) {
				content = contentEdit.getText().toString();
			}
			content = ContributeUtil.collapseBlankLines(content);
			// A reply with at least one image may have any content; without images it needs at
			// least 5 characters after collapsing.
			if (pics.size() < 1) {
				if (StringUtil.isEmpty(content) || content.length() < 5) {
					ToastUtil.showSingleToast(getApplicationContext(), "请输入回复内容至少5个字或上传图片");
					return;
				}
			}
		}

		// 表情数量限制
		int vipEmoticonCount = EmoticonManager.getInstance().countVipEmoticons(contentEdit.getText());
		// VIP emoticons are counted in the editor text; more than 9 stops the submit.
		if (vipEmoticonCount > 9) {
			ToastUtil.showSingleToast(getApplicationContext(), String.format("每个帖子最多支持%d个会员表情", 9));
			return;
		}

		// The content sent is the HTML form of the editor text with its spans, so the collapsed
		// text above serves only the checks.
		content = TopicSpans.toHtml(contentEdit.getText()).toString();

		// The form is locked and the progress view shown before the request chain starts; each
		// failure branch later reverses both.
		canSubmit = false;
		hideKeyboard();
		publishProgress.setVisibility(View.VISIBLE);
		submitPost();
	}

	/**
	 * Dispatches on request code; each branch closes the panels and goes back to typing when its
	 * list ends up empty.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_CODE_PICK_IMGE:
				// A returned list replaces the current images completely; this covers both the
				// album picker and the preview.
				if(data != null) {
					Bundle bundle = data.getBundleExtra("filelist");
					pics.clear();
					pics.addAll(bundle.getStringArrayList("filelist"));
					imageAdapter.notifyDataSetChanged();
					showImagePanel();
				}
				if (pics.size() == 0) {
					hidePanelsAndShowKeyboard();
				}
				break;
			case REQUEST_CODE_SYS_CAMERA:
				// The photo is found again from cameraFileName; a missing file shows a toast and
				// skips the empty-list check.
				if (resultCode == RESULT_OK) {
					File file =  new File(Environment.getExternalStorageDirectory(), "mctools/user/" + cameraFileName);
					if (!file.exists()) {
						ToastUtil.showSingleToast(getApplicationContext(), getString(R.string.file_not_found));
						break;
					} else {
						// A tenth image is not added, but the panel still opens.
						if (pics.size() < 9) {
							pics.add(file.toString());
							imageAdapter.notifyDataSetChanged();
						}
						showImagePanel();
					}
				}
				if (pics.size() == 0) {
					hidePanelsAndShowKeyboard();
				}
				break;
			case REQUEST_CODE_RESOURCE_SEARCH:
				if (resultCode == RESULT_OK) {
					// A RESULT_OK result is expected to carry the "mBudle" bundle with the
					// selected resources.
					Bundle bundle = data.getBundleExtra("mBudle");
					@SuppressWarnings("unchecked")
					ArrayList<BaseResources> selectedData = (ArrayList<BaseResources>) bundle.getSerializable("selectedData");
					if (selectedData != null) {
						if (resources.size() < 5) {
							// Only as many resources are added as fit under 5; for example, with 3
							// already chosen and 4 selected, the first 2 are added.
							resources.addAll(selectedData.subList(0, Math.min(selectedData.size(), 5 - resources.size())));
							resourceAdapter.notifyDataSetChanged();
						}
					}
					showResourcePanel();
				}
				if (resources.size() == 0) {
					hidePanelsAndShowKeyboard();
				}
				break;
			case REQUEST_CODE_TOPIC_SEARCH:
				// 选择话题
				if (resultCode == RESULT_OK) {
					// The chosen topic replaces any topic span already in the content, or is
					// inserted at the cursor or over the selection when there is none.
					MTopic selectedTopic = (MTopic) data.getSerializableExtra("selectedTopic");
					if (selectedTopic != null) {
						topic = selectedTopic;
						
						CharSequence content = contentEdit.getText();
						if (TopicSpans.hasSpanIn(content, 0, content.length())) {
							// 替换原来的话题
							contentEdit.removeTextChangedListener(textWatcher);
							// The watcher is removed around each programmatic setText so its
							// delete and restore logic does not run on the replacement text.
							content = TopicSpans.replaceSpansWithTopic(
									  null
									, content
									, selectedTopic);
							contentEdit.setText(content);
							contentEdit.addTextChangedListener(textWatcher);
						} else {
							// 在指定位置插入话题
							contentEdit.removeTextChangedListener(textWatcher);
							content = TopicSpans.insertTopic(
									  null
									, content
									, contentEdit.getSelectionStart()
									, contentEdit.getSelectionEnd()
									, selectedTopic);
							contentEdit.setText(content);
							contentEdit.addTextChangedListener(textWatcher);
						}
					}
				}
				break;
		}
    }

	@Override
	public void onClick(View v) {
		// The image and resource buttons open their chooser when their list is empty, and
		// otherwise open or close their panel based on the button's selected state; the emoticon
		// button toggles the same way.
		switch (v.getId()) {
			case R.id.btn_publish:
				validateAndSubmit();
				break;
			case R.id.btn_emoticon_layout:
				AnalyticsUtil.logEvent(activityContext, "emoticon_btn_click", null);

				if (emoticonButton.isSelected()) {
					hidePanelsAndShowKeyboard();
				} else {
					showEmoticonPanel();
				}
				break;
			case R.id.btn_pic_layout:
				if (pics.size() == 0) {
					showImagePicker();
				} else {
					if (picButton.isSelected()) {
						hidePanelsAndShowKeyboard();
					} else {
						showImagePanel();
					}
				}
				break;
			case R.id.btn_res_layout:
				if (resources.size() == 0) {
					openResourceSearch();
				} else {
					if (resButton.isSelected()) {
						hidePanelsAndShowKeyboard();
					} else {
						showResourcePanel();
					}
				}
				break;
			case R.id.btn_topic_layout:
				openTopicSearch();
				break;
		}
	}

	@Override
	public boolean onDeleteClick(boolean deleteMode) {
		// Only acts when deleteMode is true, and always returns false.
		if (deleteMode) {
			try {
				EditText editText = contentEdit;
				boolean deleted = false;
				int selectionStart = editText.getSelectionStart();
				String src = editText.getText().toString();
				String textBefore = selectionStart < src.length() ? src.substring(0, selectionStart) : src;
				// When the character before the cursor is "]", everything from the last "[" before
				// the cursor up to the cursor is removed as one emoticon code. For example, with
				// "hi[a_b]" and the cursor at 7, text 2 to 7 is deleted, leaving "hi".
				if (selectionStart > 0) {
					String lastChar = src.substring(selectionStart - 1, selectionStart);
					if ("]".equals(lastChar)) {
						int bracketIndex = textBefore.lastIndexOf("[");
						if (bracketIndex >= 0 && bracketIndex < selectionStart) {
							editText.getText().delete(bracketIndex, selectionStart);
							deleted = true;
						}
					}
				}
				// Otherwise a single character before the cursor is deleted; at position 0 nothing
				// happens.
				if (!deleted && selectionStart > 0) {
					editText.getText().delete(selectionStart - 1, selectionStart);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * 表情事件
	 */
	@Override
	public void onEmoticonClick(EmoticonGroup group, EmoticonItem item) {
		try {
			if (item != null && item.code != null) {
				EditText editText = contentEdit;
				// In the VIP group, a tenth emoticon is refused once 9 are already in the text.
				if (group.name.equals("VIP表情")) {
					int vipEmoticonCount = EmoticonManager.getInstance().countVipEmoticons(contentEdit.getText());
					if (vipEmoticonCount >= 9) {
						ToastUtil.showSingleToast(getApplicationContext(), String.format("每个帖子最多支持%d个会员表情", 9));
						return;
					}
				}
				int selectionStart = editText.getSelectionStart();
				// The emoticon is inserted as the code [group_code], turned into a span at the
				// cursor.
				CharSequence text = String.format("[%s_%s]", group.name, item.code);
				SpannableString span = EmoticonManager.getInstance().toSpannable(this, text, MyApplication.getInstance().isVip());
				if (span != null && span.length() > 0) {
					editText.getText().replace(selectionStart, selectionStart, span, 0, span.length());
				}
				// The cursor is read after the insert, so after the whole text is spanned again
				// below it can go back to the same spot.
				int selectionEnd = editText.getSelectionStart();
				// 表情变化需要同步更新
				editText.setText(EmoticonManager.getInstance().toSpannable(activityContext, editText.getText(), MyApplication.getInstance().isVip()));
				editText.setSelection(selectionEnd);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The back key asks for confirmation instead of closing the editor right away.
	 */
	@Override
	public void onBackPressed() {
		hideKeyboard();
		showExitDialog();
	}

	/**
	 * 显示退出编辑确认框
	 */
	public void showExitDialog() {
		// A new dialog is built for each call. Confirming dismisses it and finishes the activity
		// 200 ms later; cancel, a tap outside or back only dismisses it.
		final Dialog dialog = new Dialog(this, R.style.loading_dialog);
		View viewDialog = LayoutInflater.from(this).inflate(R.layout.post_edit_exit_dialog, null);

		viewDialog.findViewById(R.id.twice_cancle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		viewDialog.findViewById(R.id.twice_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 200);
			}
		});

		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.setContentView(viewDialog, new LinearLayout.LayoutParams(
				  LinearLayout.LayoutParams.WRAP_CONTENT
				, LinearLayout.LayoutParams.WRAP_CONTENT));
		dialog.show();
	}

	/**
	 * 监听编辑框textChanged事件，删除一整个话题
	 */
	class TopicTextWatcher implements TextWatcher {
		/**
		 * Set just before this watcher calls setText itself. The next afterTextChanged clears it
		 * and returns, and beforeTextChanged skips its backup while it is set, so the saved text
		 * and range stay those of the user's edit.
		 */
		private boolean suppressed;
		private boolean deleting;
		private boolean topicChange;
		private CharSequence previousText;
		private int selStart;
		private int selEnd;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Saves the text as it was and the range being replaced, so afterTextChanged can
			// remove the whole topic or put the text back.
			if (!suppressed) {
				// Backup text and etc.
				previousText = s.subSequence(0, s.length());
				selStart = start;
				selEnd = start + count;
				// An edit that inserts nothing (after == 0) counts as a deletion.
				deleting = after == 0;
				// Records whether the replaced range touches a topic span, before the edit changes
				// the text.
				topicChange = TopicSpans.hasSpanIn(s, start, selEnd);
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (suppressed) {
				suppressed = false;
				return;
			}
			if (deleting) {
				if (topicChange) {
					// Deleting into a removable topic takes out the whole topic span from the old
					// text and forgets the chosen topic.
					if (topicSelectable) {
						suppressed = true;
						contentEdit.setText(TopicSpans.removeSpans(previousText, selStart, selEnd));
						topic = null;
					} else {
						// 不允许删除话题，恢复原内容
						suppressed = true;
						// A fixed topic cannot be deleted: the old text is restored and the cursor
						// goes back to the start of the edit.
						contentEdit.setText(previousText);
						contentEdit.setSelection(selStart);
					}
				}
			} else {
				// Typing inside a topic span is undone the same way, so a topic can only change
				// through topic search.
				if (topicChange) {
					// 用户手动输入进来的话题是非法的，恢复原内容
					suppressed = true;
					contentEdit.setText(previousText);
					contentEdit.setSelection(selStart);
				}
			}
		}
	}
	
	/**
	 * 限制最大文字数InputFilter
	 */
	private class MaxLengthFilter implements InputFilter {
		/**
		 * Text and paste limit for an EditText, given as a character count plus the toast text
		 * shown when input is cut or refused.
		 */
		private int maxLength;
		private Context context;
		private String message;
		
		public MaxLengthFilter(Context context, int maxLength, String message) {
			this.context = context;
			this.maxLength = maxLength;
			this.message = message;
		}
		
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			int origLen = dest.length();	// 原文本长度
			int curLen = end - start;		// 需要插入的文本长度
			int replaceLen = dend - dstart;	// 本次插入替换掉的文本长度
			// Room left after the replaced range is freed. For example, with a limit of 20, 18
			// characters present and 3 selected, remainLen is 5.
			int remainLen = maxLength - (origLen - replaceLen);	// 剩余空间长度
			
			// With no room the input is dropped and the toast is shown.
			if (remainLen <= 0) {
				showToast();
				return "";
			} else if (remainLen >= curLen) {
				return null;
			} else {
				// Otherwise only the first remainLen characters are kept; inserting "abcdef" with
				// remainLen 5 keeps "abcde".
				int realEnd = start + remainLen;
				char cEnd = source.charAt(realEnd - 1);
				// Avoid leaving orphaned high surrogates behind
				boolean isSurrogate = Character.isHighSurrogate(cEnd);
				if (isSurrogate) {
					realEnd--;
					if (realEnd == start) {
						showToast();
						return "";
					}
				}
				showToast();
				return source.subSequence(start, realEnd);
			}
		}
		
		private void showToast() {
			ToastUtil.showSingleToast(this.context, message);
		}
	}
	
	/**
	 * Rows are the chosen images followed by one add tile.
	 */
	private class ImageAdapter extends RecyclerView.Adapter {
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindImageHolder((ItemViewHolder) holder, position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createImageHolder(parent, viewType);
		}

		@Override
		public int getItemCount() {
			// One extra row is kept for the add tile, capped at 9: 0 images give 1 row, 8 give 9
			// rows with the add tile last, and 9 give 9 image rows and no add tile.
			int count = (pics == null ? 0: pics.size()) + 1;
			if (count > 9) {
				count = 9;
			}
			return count;
		}

		public ItemViewHolder createImageHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(WritePostActivity.this).inflate(R.layout.community_recyclerview_item, parent, false);
			return new ItemViewHolder(view);
		}

		public void bindImageHolder(ItemViewHolder holder, final int position) {
			// Rows at or past the image count draw the add tile, which opens the camera or album
			// chooser.
			if (position >= pics.size()) {
				// 添加按钮
				holder.removeButton.setVisibility(View.GONE);
				holder.titleView.setVisibility(View.GONE);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
				layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
				layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
				holder.imageView.setImageResource(R.drawable.post_add_more_pic_bg);
				holder.imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showImagePicker();
					}
				});
			} else {
				holder.removeButton.setVisibility(View.VISIBLE);
				holder.titleView.setVisibility(View.GONE);

				int height = DensityUtil.dpToPx(WritePostActivity.this, 100);
				int width = height;
				String pic = pics.get(position);
				if (pic.startsWith("http")) {
					// Existing post images are drawn 100 dp high with the width from the post's
					// stored size at the same index; when there is no entry at that index the
					// width wraps the content.
					if (post != null && post.imageList != null && post.imageList.size() > position) {
						ImageUrl imageInfo = post.imageList.get(position);
						// 高度固定，宽度按原图比例计算
						float ratio = (float) imageInfo.width / imageInfo.height;
						width = (int) (ratio * height);
					} else {
						width = LinearLayout.LayoutParams.WRAP_CONTENT;
					}
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
					layoutParams.width = width;
					ImageLoader.loadImage(WritePostActivity.this, pic, holder.imageView, true);
				} else {
					// A local file is decoded for bounds only, reading its size without loading
					// pixels. For example, a 4000x3000 photo shown 300 px high gets a width of 400
					// px.
					BitmapFactory.Options options = new BitmapFactory.Options();
			        options.inJustDecodeBounds = true;
			        BitmapFactory.decodeFile(pic, options);
					float ratio = (float) options.outWidth / options.outHeight;
					width = (int) (ratio * height);
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
					layoutParams.width = width;
					ImageLoader.loadResized(WritePostActivity.this, new File(pic), holder.imageView, width, height, true, null);
				}
				holder.imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						previewImage(position);
					}
				});
				holder.removeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removes the image at this row. For an http entry, the post image whose
						// small or full URL ends the path is found, and its tieImageId is recorded
						// for editPost.
						String path = pics.remove(position);
						if (path != null && path.startsWith("http")) {
							// 编辑帖子，移除已上传的图片
							try {
								ImageUrl url = null;
								for (ImageUrl item: post.imageList) {
									if ((!StringUtil.isEmpty(item.smallImageUrl) && path.endsWith(item.smallImageUrl))
											|| (!StringUtil.isEmpty(item.imageUrl) && path.endsWith(item.imageUrl))) {
										url = item;
										break;
									}
								}
								if (url != null) {
									deletedImageIds.add(url.tieImageId);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						imageAdapter.notifyDataSetChanged();
						refreshImageCount();
					}
				});
			}
		}
	}

	/**
	 * Rows are the chosen resources followed by one add tile, which opens resource search.
	 */
	private class ResourceAdapter extends RecyclerView.Adapter {
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindResourceHolder((ItemViewHolder) holder, position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createResourceHolder(parent, viewType);
		}

		@Override
		public int getItemCount() {
			// Same scheme as ImageAdapter, capped at 5: 4 resources give 5 rows with the add tile,
			// and 5 give 5 resource rows.
			int count = (resources == null ? 0: resources.size()) + 1;
			if (count > 5) {
				count = 5;
			}
			return count;
		}

		public ItemViewHolder createResourceHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(WritePostActivity.this).inflate(R.layout.community_recyclerview_item, parent, false);
			return new ItemViewHolder(view);
		}

		public void bindResourceHolder(ItemViewHolder holder, final int position) {
			if (position >= resources.size()) {
				// 添加按钮
				holder.removeButton.setVisibility(View.GONE);
				holder.titleView.setVisibility(View.GONE);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
				layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
				layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
				holder.imageView.setImageResource(R.drawable.post_add_more_pic_bg);
				holder.imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openResourceSearch();
					}
				});
			} else {
				holder.removeButton.setVisibility(View.VISIBLE);
				holder.titleView.setVisibility(View.VISIBLE);
				// Resource rows show their title, which image rows keep hidden.
				holder.titleView.setText(resources.get(position).getTitle());

				int standardWidth = DensityUtil.dpToPx(WritePostActivity.this, 170);
				int standardHeight = DensityUtil.dpToPx(WritePostActivity.this, 100);
				// Skins get a square 100x100 dp thumbnail; other resources get 170x100 dp.
				int width = resources.get(position).getBaseTypeId().intValue() == McResourceBaseTypeEnums.Skin.getCode() ? standardHeight: standardWidth;
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
				layoutParams.width = width;
				layoutParams.height = standardHeight;
				ImageLoader.loadImage(WritePostActivity.this, resources.get(position).getCoverImage(), holder.imageView, true);
				holder.imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onPhotoIndexChanged(position);
					}
				});
				holder.removeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BaseResources resource = resources.get(position);
						// A resource that came from the edited post is also recorded in
						// deletedResources, so editPost can unlink it.
						if (resource != null && "post".equals(resource.getExt1())) {
							// 编辑帖子，移除已上传的资源
							deletedResources.add(resource);
						}
						// Removes by the bound position and redraws the whole list along with the
						// count.
						resources.remove(position);
						resourceAdapter.notifyDataSetChanged();
						refreshResourceCount();
					}
				});
			}
		}
	}

	/**
	 * Holder for the community_recyclerview_item layout, used by both adapters; it keeps the
	 * image, the remove button and the title.
	 */
	private class ItemViewHolder extends RecyclerView.ViewHolder {
		public ImageView imageView;
		public ImageButton removeButton;
		public TextView titleView;

		public ItemViewHolder(View itemView) {
			super(itemView);
			if (itemView != null) {
				imageView = (ImageView) itemView.findViewById(R.id.image);
				removeButton = (ImageButton) itemView.findViewById(R.id.btn_remove);
				titleView = (TextView) itemView.findViewById(R.id.txt_title);
			}
		}
	}
}
