/*
 * Shows a paged list of users fetched by user type with an empty name query, with a star-user
 * header and footer that both open StarUserActivity, and a follow/unfollow button on each row.
 * onCreate reads the extras and calls initViews, which builds the list and calls loadData. On
 * success, handleResult restores the requested page number and passes the result to applyResult,
 * which merges it into items and moves pageIndex forward. The adapter draws rows from items.
 * Opening a row records clickedUserId, and onResume then refetches that user's relation and
 * reloads page 1. items, pageIndex and clickedUserId are shared by the activity, the network
 * callbacks and the adapter.
 */
package com.dallevex.sylavio.activity.mine;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.dallevex.sylavio.activity.user.UserBadgeHelper;
import com.dallevex.sylavio.activity.user.UserHomePageActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.Page;
import com.sylavio.model.entity.UserItem;
import com.sylavio.model.entity.UserRelative;
import com.sylavio.model.entity.UserRelativeResult;
import com.sylavio.model.entity.UserResult;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户混合搜索列表页面
 * 
 */
public class UserMixtureSearchActivity extends BaseActionBarActivity {
	
	/** 进入页面的标记 */
	private int myType = 0;
	
	/** 列表视图 */
	ListView listView;
	
	/** 详细列表的加载视图 */
	private View loadingView;
	
	/** 详细列表的加载imageview */
	private ImageView loadingImage;
	
	/** 无网络连接的布局 */
	private LinearLayout connectLayout;
	
	/** 无网络连接说明 */
	private TextView connectDesc;
	
	/** 明星用户的选项ITEM */
	View starItemView;
	
	/**
	 * Sent as the first argument of getUserByName, so it chooses which kind of users the list
	 * holds.
	 */
	int userType = 0;
	
	/**
	 * Next page to request. onResume sets it back to 1, handleResult restores it from the request,
	 * and applyResult moves it forward while more pages remain.
	 */
	int pageIndex = 1;
	
	/**
	 * Backing list of the adapter. It is cleared when page 1 is applied, and the relation and
	 * follow callbacks change its entries in place.
	 */
	List<UserItem> items = new ArrayList<UserItem>();
	
	/**
	 * True while the server reports more pages than the one just returned. It keeps its previous
	 * value when a response carries no page info.
	 */
	boolean hasMore;
	
	/** 本次点击的userid */
	long clickedUserId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.user_search_activity_layout);
		myType = this.getIntent().getIntExtra("my_type", 0);
		setActionBarTitle("查找用户");
		
		// The caller may put the extra as an int or as a long. getIntExtra returns the default 0
		// for a long extra, so a long 5 reads as 0 here and then as 5 through getLongExtra,
		// narrowed to int.
		userType = getIntent().getIntExtra("userType", 0);
		if (userType == 0) {
			userType = (int)getIntent().getLongExtra("userType", 0);
		}
		
		initViews();
	}
	
	private void initViews() {
		// Opens the separate free-text search screen, since this list always queries with an empty
		// name.
		findViewById(R.id.goto_search).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(UserMixtureSearchActivity.this, UserSearchActivity.class));
			}
		});
		
		listView = (ListView)findViewById(R.id.list);
		
		connectLayout = (LinearLayout) findViewById(R.id.connect);
		connectDesc = (TextView) findViewById(R.id.connnet_desc);
		// Retry after the no-network message. It reruns loadData with whatever pageIndex currently
		// holds.
		findViewById(R.id.btn_conect).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				loadData();
			}
		});
		
		//明星用户入口
		starItemView = LayoutInflater.from(this).inflate(R.layout.list_star_item, null);
		starItemView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(UserMixtureSearchActivity.this, StarUserActivity.class));
			}
		});
		// The header is added before setAdapter, as older ListView versions require. ListView
		// wraps the adapter, so the positions that reach getView exclude the header and index
		// items directly.
		listView.addHeaderView(starItemView);
		
		View footer = LayoutInflater.from(this).inflate(R.layout.user_mixture_search_list_footer, null);
		footer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(UserMixtureSearchActivity.this, StarUserActivity.class));
			}
		});
		listView.addFooterView(footer);
		
		listView.setAdapter(adapter);
		
		loadData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// clickedUserId is set when a row opens a profile, where the follow state may have
		// changed. It is never reset, so every later resume fetches that relation again.
		if (clickedUserId > 0) {
			refreshRelation();
		}
		
		// Resetting to 1 makes applyResult clear items and rebuild them from the first page, so
		// pages loaded earlier are dropped. onResume also runs right after onCreate, so a first
		// start requests page 1 from both places.
		pageIndex = 1;
		loadData();
	}
	
	private void refreshRelation() {
		// With no network or no clicked user, nothing is requested, and a failed request changes
		// nothing either.
		if (NetToolUtil.isNetworkAvailable(this) && clickedUserId > 0) {
			ApiHolder.getUserApi().getRelatives(clickedUserId, new ApiCallback2<ApiResponse<UserRelativeResult>>() {
				
				@Override
				public void onApiSuccess(ApiResponse<UserRelativeResult> result) {
					handleRelaResponse(result);
				}
				
				@Override
				public void onApiFailure(int errorCode, String errorMessage) {
				}
				
				@Override
				public boolean isCanceled() {
					return isFinishing();
				}
				
				// Copies the fresh relation onto the first row whose user id matches
				// clickedUserId, then redraws. The break means a user listed twice only has the
				// first copy updated.
				public void handleRelaResponse(ApiResponse<UserRelativeResult> result) {
					if (isFinishing()) {
						return;
					}
					
					if (result.isSuccess()) {
						UserRelativeResult relativeResult = result.getResult();
						if (relativeResult != null && relativeResult.userRelaWrap != null 
								&& relativeResult.userRelaWrap.userRela != null) {
							
							UserRelative rela = relativeResult.userRelaWrap.userRela;
							
							for (UserItem item : items) {
								if (item.user.getUserId() == clickedUserId) {
									item.userRela = rela;
									
									adapter.notifyDataSetChanged();
									break;
								}
							}
						}
					}
				}
			});
		}
	}
	
	private void loadData() {
		if(NetToolUtil.isNetworkAvailable(this)){
			showLoading();
			connectLayout.setVisibility(View.GONE);
			// Captures the page being requested so the response can be applied against it. For
			// example, page 2 is sent and onResume then sets 1: on arrival pageIndex goes back to
			// 2, nothing is cleared, and the items are appended.
			final int requestPage = pageIndex;
			
			ApiHolder.getUserApi().getUserByName(userType, "", pageIndex, new ApiCallback2<ApiResponse<UserResult>>() {
				
				@Override
				public void onApiSuccess(ApiResponse<UserResult> result) {
					handleResult(result);
				}
				
				@Override
				public void onApiFailure(int errorCode, String errorMessage) {
					// isFinishing guards every callback so no views are touched after the activity
					// ends. isCanceled reports the same condition to ApiCallback2.
					if (isFinishing()) {
						return;
					}
					hideLoading();
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public boolean isCanceled() {
					return isFinishing();
				}
				
				public void handleResult(ApiResponse<UserResult> result) {
					if (isFinishing()) {
						return;
					}
					
					// The list is shown again whatever the outcome. A failed response only shows a
					// toast, using the server message or a generic one when that is empty.
					hideLoading();
					if (result.isSuccess()) {
						
						// A successful response with a null body leaves both items and pageIndex
						// untouched.
						if (result.getResult() != null) {
							pageIndex = requestPage;
							applyResult(result.getResult());
						}
					} else {
						if (!StringUtil.isEmpty(result.getMsg())) {
							Toast.makeText(getApplicationContext(), result.getMsg(), Toast.LENGTH_SHORT).show();
						} else {
							
							Toast.makeText(getApplicationContext(), "数据请求失败", Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		} else{
			// Offline: the list is hidden and the connect layout with its retry button is shown
			// instead.
			listView.setVisibility(View.GONE);
			connectLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
			
			if (connectDesc != null) {
				connectDesc.setText(getResources().getString(R.string.no_wifi_map));
			}
		}
	}
	
	private void applyResult(UserResult result) {
		if (result != null) {
			// Only the first page replaces the list. Any other page is appended to it.
			if (pageIndex == 1) {
				items.clear();
			}
			
			Page page = result.page;
			if (page != null) {
				// Example: pageCount 3 and pageIndex 1 set hasMore true and pageIndex 2. pageCount
				// 1 sets hasMore false and leaves pageIndex at 1. A null page changes neither
				// value.
				if (page.getPageCount() > page.getPageIndex()) {
					hasMore = true;
					pageIndex++;
				} else {
					hasMore = false;
				}
			}
			
			List<UserItem> curItems = result.items;
			// A null or empty item list leaves the current items as they are. On page 1 they were
			// already cleared, and the adapter is notified either way.
			if (curItems != null && curItems.size() > 0) {
				items.addAll(curItems);
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * getItem returns null and getItemId returns 0, so rows are reached only through getView and
	 * getCount, both reading items.
	 */
	private BaseAdapter adapter = new BaseAdapter() {
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Recycled rows keep their ViewHolder in the tag, which saves repeating the
			// findViewById lookups on each bind.
			if (convertView == null) {
				convertView = LayoutInflater.from(UserMixtureSearchActivity.this).inflate(R.layout.my_activity_list_item, null);
				
				holder = new ViewHolder((ImageView)convertView.findViewById(R.id.profile), 
						(ImageView)convertView.findViewById(R.id.auth_type_image), 
						(TextView)convertView.findViewById(R.id.name), 
						(TextView)convertView.findViewById(R.id.signature), 
						convertView.findViewById(R.id.action), 
						convertView.findViewById(R.id.relation_status), 
						(ImageView)convertView.findViewById(R.id.attend_icon), 
						(TextView)convertView.findViewById(R.id.attend_txt), 
						(ImageView)convertView.findViewById(R.id.loading_img), 
						(TextView)convertView.findViewById(R.id.myself_txt));
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final UserItem item = items.get(position);
			if (item != null && item.user != null) {
				// The fourth argument is true only when the user's permItemCodeStr is non-empty.
				UserBadgeHelper.applyUserName(UserMixtureSearchActivity.this, holder.name,
					item.user, item.user != null && !TextUtils.isEmpty(item.user.permItemCodeStr), true, true, true, null);
				
				if (!StringUtil.isEmpty(item.user.getAvatarUrl())) {
					ImageLoader.loadProfile(UserMixtureSearchActivity.this, item.user.getAvatarUrl(), holder.profile);
				} else {
					holder.profile.setImageResource(R.drawable.user_profile_default);
				}
				
				if (item.user.isAuthed() && !StringUtil.isEmpty(item.user.authTypeImgUrl)) {
					ImageLoader.loadImage(UserMixtureSearchActivity.this, item.user.authTypeImgUrl, holder.authTypeImage, true);
					holder.authTypeImage.setVisibility(View.VISIBLE);
				} else {
					holder.authTypeImage.setVisibility(View.GONE);
				}
				
				holder.signature.setText(item.user.getSignature());
				
				// attend being non-zero marks the user as followed, so the button offers unfollow.
				// relationStatus appears only when attended is also 1. Colors are ARGB ints with
				// full alpha.
				if (item.userRela != null && item.userRela.attend != 0) {
					holder.attendIcon.setImageResource(R.drawable.followed);
					holder.attendText.setText("取消关注");
					holder.attendText.setTextColor(0xffddc4a2);
					
					if (item.userRela.attended == 1) {
						holder.relationStatus.setVisibility(View.VISIBLE);
					} else {
						holder.relationStatus.setVisibility(View.GONE);
					}
				} else {
					holder.attendIcon.setImageResource(R.drawable.follow);
					holder.attendText.setText("关注");
					holder.attendText.setTextColor(0xff95ca7e);
					
					holder.relationStatus.setVisibility(View.GONE);
				}
				
				// The logged-in user's own row hides the follow button and spinner and shows the
				// myself label.
				if (item.user.getUserId() == MyApplication.getInstance().getLoginUserId()){
					holder.myselfText.setVisibility(View.VISIBLE);
					holder.actionView.setVisibility(View.GONE);
					holder.loadingImg.setVisibility(View.GONE);
				} else {
					holder.myselfText.setVisibility(View.GONE);
					// The loading flag lives on the holder, so it follows the recycled row view
					// rather than the item.
					holder.actionView.setVisibility(holder.loading ? View.GONE : View.VISIBLE);
					holder.loadingImg.setVisibility(holder.loading ? View.VISIBLE : View.GONE);
				}
				
				// Set again on every bind so the listener holds this row's current item and
				// holder.
				holder.actionView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						MyApplication app = (MyApplication) getApplication();

						// Logged-out users are sent to login and no request is made.
						if (app.isLoggedIn()) {
							holder.startLoading();
							
							// Follow or unfollow is chosen from the item's relation at click time,
							// not from what the row last showed.
							if (item.userRela != null && item.userRela.attend != 0) {
								ApiHolder.getUserApi().unfollowUser(1, item.user.getUserId(), new ApiCallback2() {
									@Override
									public void onApiSuccess(Object response) {
										handleResponse((ApiResponse)response);
									}

									@Override
									public void onApiFailure(int errorCode, String errorMessage) {
										if (isFinishing()) {
											return;
										}
										
										Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
										
										holder.stopLoading();
									}

									@Override
									public boolean isCanceled() {
										return isFinishing();
									}

									public void handleResponse(ApiResponse response) {
										if (isFinishing()) {
											return;
										}
										if (response.isSuccess()) {
											// Only attend is cleared. attended stays as it was,
											// and the redraw then hides relationStatus because
											// attend is 0.
											item.userRela.attend = 0;
											adapter.notifyDataSetChanged();
										} else {
											Toast.makeText(getApplicationContext(), response.getMsg(), Toast.LENGTH_SHORT).show();
										}
										holder.stopLoading();
									}
								});
							} else {
								ApiHolder.getUserApi().followUser(1, item.user.getUserId(), new ApiCallback2() {
									@Override
									public void onApiSuccess(Object response) {
										handleResponse((ApiResponse)response);
									}

									@Override
									public void onApiFailure(int errorCode, String errorMessage) {
										if (isFinishing()) {
											return;
										}
										ToastUtil.showToast(getApplicationContext(), errorMessage);
										
										holder.stopLoading();
									}

									@Override
									public boolean isCanceled() {
										return isFinishing();
									}

									public void handleResponse(ApiResponse response) {
										if (isFinishing()) {
											return;
										}

										if (response.isSuccess()) {
											// Items without a relation get a new one here so that
											// attend can be set. The other fields keep the
											// defaults of UserRelative.
											if (item.userRela == null) {
												item.userRela = new UserRelative();
											}
											item.userRela.attend = 1;
											
											// The rows are rebound from the items, so only a row
											// still showing this user changes.
											adapter.notifyDataSetChanged();
										} else {
											ToastUtil.showToast(getApplicationContext(), response.getMsg());
										}
										// The spinner stops on both server success and server
										// failure. Only an early return while finishing skips it.
										holder.stopLoading();
									}
								});
							}
						} else {
							// 未登录，弹出登录提示
							CommonUtils.gotoLogin(UserMixtureSearchActivity.this, 
									getResources().getString(R.string.comment_need_login_tips),"查找用户/添加好友");
						}
					}
				});
			}
			
			// Rows with no item or user ignore clicks. clickedUserId is stored before the profile
			// opens so onResume can refresh that row on return.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item == null || item.user == null) {
						return;
					}
					clickedUserId = item.user.getUserId();
					
					Intent intent = new Intent(UserMixtureSearchActivity.this, UserHomePageActivity.class);
					intent.putExtra("userId", item.user.getUserId());
					// A missing relation is passed as 0 for each of attend, attended and black.
					intent.putExtra("attent", item.userRela == null ? 0 : item.userRela.attend);
					intent.putExtra("attented", item.userRela == null ? 0 : item.userRela.attended);
					intent.putExtra("black", item.userRela == null ? 0 : item.userRela.black);
					startActivity(intent);
				}
			});
			
			return convertView;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}
	};
	
	/**
	 * Holds the views of one row and whether a follow request started from that row is still
	 * pending.
	 */
	class ViewHolder {
		ImageView profile;
		ImageView authTypeImage;
		TextView name;
		TextView signature;
		View actionView;
		View relationStatus;
		ImageView attendIcon;
		TextView attendText;
		ImageView loadingImg;
		boolean loading;
		TextView myselfText;
		
		public ViewHolder(ImageView profile, ImageView authTypeImage, TextView name, TextView signature,
				View actionView, View relationStatus, ImageView attendIcon, TextView attendText,
				ImageView loadingImg, TextView myselfText){
			this.profile = profile;
			this.authTypeImage = authTypeImage;
			this.name = name;
			this.signature = signature;
			this.actionView = actionView;
			this.relationStatus = relationStatus;
			this.attendIcon = attendIcon;
			this.attendText = attendText;
			this.myselfText = myselfText;
			this.loadingImg = loadingImg;
		}
		
		/**
		 * loading becomes true only when the spinner image exists, while stopLoading always clears
		 * it.
		 */
		public void startLoading() {
			if (actionView != null) {
				actionView.setVisibility(View.GONE);
			}
			
			if (loadingImg != null) {
				loadingImg.setVisibility(View.VISIBLE);
				Animation animation = AnimationUtils.loadAnimation(UserMixtureSearchActivity.this, R.anim.round_loading);
				animation.setInterpolator(new LinearInterpolator());
				loadingImg.startAnimation(animation);
				
				loading = true;
			}
		}
		
		public void stopLoading() {
			if (actionView != null) {
				actionView.setVisibility(View.VISIBLE);
			}
			
			if (loadingImg != null) {
				loadingImg.setVisibility(View.GONE);
				loadingImg.clearAnimation();
			}
			
			loading = false;
		}
	}
	
	/**
	 * 显示详细资料列表的loading视图
	 * 
	 */
	@Override
	public void showLoading() {
		// The loading views are looked up on the first call and kept. If the layout has none, the
		// list stays visible and no animation runs.
		if (loadingView == null) {
			loadingView = this.findViewById(R.id.loading);
			loadingImage = (ImageView) findViewById(R.id.img);
		}
		
		if (loadingView != null) {
			listView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
			
			Animation loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.round_loading);
			loadingAnimation.setInterpolator(new LinearInterpolator());
			loadingImage.startAnimation(loadingAnimation);
		}
	}
	
	
	
	/**
	 * 隐藏详细资料列表的loading视图
	 * 
	 */
	@Override
	public void hideLoading() {
		// The list is made visible even when no loading view was ever found, which also undoes the
		// offline state set in loadData.
		listView.setVisibility(View.VISIBLE);
		
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
			loadingImage.clearAnimation();
		}
	}
}
