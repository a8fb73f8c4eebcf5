/*
 * Shows the logged-in user's blacklist as a paged list, with a retry screen when there is no
 * network. onResume and the list's load-more callback both call loadBlacklist, which requests page
 * pageIndex and passes the result to appendUsers. appendUsers adds the users to the shared users
 * list that BlacklistAdapter renders, and advances pageIndex while the server reports more pages.
 * Each row can open that user's home page or remove the user from the blacklist; on success the
 * row is deleted locally.
 */
package com.dallevex.sylavio.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.dallevex.sylavio.activity.user.UserHomePageActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.util.ClickThrottle;
import com.sylavio.app.widget.LoadMoreListview;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.Page;
import com.sylavio.model.entity.UserItem;
import com.sylavio.model.entity.UserResult;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 黑名单界面
 */
public class BlacklistManage extends BaseActionBarActivity implements LoadMoreListview.OnLoadMoreListener
{
	/**
	 * Next page to request, starting at 1; appendUsers increments it only when the server reports
	 * further pages.
	 */
	private int pageIndex = 1;

	/**
	 * Cleared once the last page has loaded; onResume and onLoadMore stop requesting while it is
	 * false.
	 */
	private boolean hasMore = true;

	private LoadMoreListview listView;

	private BlacklistAdapter adapter;

	private LinearLayout connectLayout;

	private TextView connectDesc;

	private View loadingView;

	private ImageView loadingImage;

	/**
	 * Backing list for the adapter. Pages are appended in order, and rows are removed after an
	 * unblock.
	 */
	private List<UserItem> users = new ArrayList<>();

	/**
	 * Limits the no-more-items toast: it is shown only when shouldThrottle returns false.
	 */
	ClickThrottle pageHelper;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.blacklist_layout);

		pageHelper = new ClickThrottle();

		initViews();

		setActionBarTitle("黑名单列表");
	}

	@Override protected void onResume()
	{
		super.onResume();

		// Each resume fetches the next page while more remain.
		if (hasMore) loadBlacklist();
	}

	private void initViews()
	{
		listView = (LoadMoreListview) findViewById(R.id.list);

		listView.setOnLoadMoreListener(this);

		adapter = new BlacklistAdapter();

		listView.setAdapter(adapter);

		connectLayout = (LinearLayout) findViewById(R.id.connect);

		connectDesc = (TextView) findViewById(R.id.connnet_desc);

		findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener()
		{

			@Override public void onClick(View v)
			{
				// Retry starts over from page 1 with an empty list, so the reloaded pages are not
				// appended after the old rows.
				pageIndex = 1;

				hasMore = true;

				users.clear();

				adapter.notifyDataSetChanged();

				loadBlacklist();
			}
		});


	}

	@Override public void onLoadMore()
	{
		// Every branch that does not start a request finishes the list's loading footer here; a
		// started request finishes it in its own callbacks.
		if (NetToolUtil.isNetworkAvailable(this))
		{
			if (hasMore) loadBlacklist();
			else
			{
				listView.onLoadMoreComplete();

				if (!pageHelper.shouldThrottle())
					Toast.makeText(this, "没有更多黑名单了", Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			listView.onLoadMoreComplete();

			Toast.makeText(BlacklistManage.this, getResources().getString(R.string.connect_net), Toast.LENGTH_SHORT).show();
		}
	}

	public void loadBlacklist()
	{
		if (NetToolUtil.isNetworkAvailable(this))
		{
			listView.setVisibility(View.VISIBLE);

			connectLayout.setVisibility(View.GONE);

			// The full-screen spinner is used only for the first page; later pages rely on the
			// list's load-more footer.
			if (pageIndex == 1)
				showLoading();

			// 5代表黑名单列表
			ApiHolder.getUserApi().getUserList(5L, true, MyApplication.getInstance().getLoginUserId(), pageIndex, new ApiCallback2()
			{
				@Override public void onApiSuccess(Object result)
				{
					handleResponse((ApiResponse<UserResult>) result);
				}

				@Override public boolean isCanceled() { return isFinishing(); }

				public void handleResponse(ApiResponse<UserResult> response)
				{
					// The spinner and the footer are both reset before the result is handled,
					// whether it succeeded or not.
					hideLoading();

					listView.onLoadMoreComplete();

					// A null response only resets the indicators and shows no message.
					if (response != null && response.isSuccess())
					{
						appendUsers(response.getResult());
					}
					else if (response != null)
						Toast.makeText(MyApplication.getInstance(), response.getMsg(), Toast.LENGTH_SHORT).show();
				}

				@Override public void onApiFailure(int code, String msg)
				{
					hideLoading();

					listView.onLoadMoreComplete();

					Toast.makeText(MyApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
				}

			});
		}
		else
		{
			listView.setVisibility(View.GONE);

			connectLayout.setVisibility(View.VISIBLE);

			findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);

			if (connectDesc != null) connectDesc.setText(getResources().getString(R.string.no_wifi_map));
		}
	}

	private void appendUsers(UserResult userResult)
	{
		if (userResult != null)
		{
			List<UserItem> userList = userResult.items;

			// Missing or empty items leave the list unchanged, but the page data below is still
			// read.
			if (userList != null && userList.size() > 0)
			{
				users.addAll(userList);

				adapter.notifyDataSetChanged();
			}

			Page page = userResult.page;

			// For example, pageCount 3 with server pageIndex 1 keeps hasMore set and moves
			// pageIndex to 2; once the server reports pageIndex 3, the comparison fails and paging
			// stops. A missing page object leaves both fields as they were.
			if (page != null)
			{
				// 还有下一页
				if (page.getPageCount() > page.getPageIndex())
				{
					hasMore = true;

					pageIndex++;
				}
				else
					hasMore = false;
			}
		}
	}

	@Override public void showLoading()
	{
		// The loading views are looked up on first use and then reused; if the layout has no
		// loading view, nothing is shown.
		if (loadingView == null)
		{
			loadingView = findViewById(R.id.loading);

			loadingImage = (ImageView) findViewById(R.id.img);
		}

		if (loadingView != null)
		{
			loadingView.setVisibility(View.VISIBLE);

			Animation rotateAnimation = AnimationUtils.loadAnimation(BlacklistManage.this, R.anim.round_loading);

			rotateAnimation.setInterpolator(new LinearInterpolator());

			loadingImage.startAnimation(rotateAnimation);
		}
	}

	@Override public void hideLoading()
	{
		if (loadingView != null)
		{
			loadingView.setVisibility(View.GONE);

			loadingImage.clearAnimation();
		}
	}


	private class BlacklistAdapter extends BaseAdapter
	{

		@Override public int getCount() { return users.size(); }

		@Override public Object getItem(int position) { return users.get(position); }

		@Override public long getItemId(int positon) { return 0; }

		@Override public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;

			// Rows are recycled. A new row is inflated and its child views are cached in a
			// ViewHolder tag; otherwise the cached tag is reused. Any view not reassigned below
			// therefore keeps what the previous user in that row set.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(BlacklistManage.this).inflate(R.layout.blacklist_item, null);

				viewHolder = new ViewHolder((ImageView) convertView.findViewById(R.id.profile), (ImageView) convertView.findViewById(R.id.auth_type_image), (TextView) convertView.findViewById(R.id.name), (Button) convertView.findViewById(R.id.sexAge), (TextView) convertView.findViewById(R.id.signature), (Button) convertView.findViewById(R.id.btn), convertView.findViewById(R.id.relation_status));

				convertView.setTag(viewHolder);
			}
			else
				viewHolder = (ViewHolder) convertView.getTag();

			final UserItem item = users.get(position);

			if (item != null && item.user != null)
			{
				if (!StringUtil.isEmpty(item.user.getNickName()))
					viewHolder.nameText.setText(item.user.getNickName());
				else
					viewHolder.nameText.setText("");

				if (!StringUtil.isEmpty(item.user.getAvatarUrl()))
					ImageLoader.loadProfile(BlacklistManage.this, item.user.getAvatarUrl(), viewHolder.avatar);

				if (item.user.isAuthed() && !StringUtil.isEmpty(item.user.authTypeImgUrl))
				{
					ImageLoader.loadImage(BlacklistManage.this, item.user.authTypeImgUrl, viewHolder.authIcon);

					viewHolder.authIcon.setVisibility(View.VISIBLE);
				}
				else
					viewHolder.authIcon.setVisibility(View.GONE);

				if (!StringUtil.isEmpty(item.user.getSignature()))
					viewHolder.signatureText.setText(item.user.getSignature());
				else
					viewHolder.signatureText.setText("");

				// Age is the difference of calendar years only: a birthday whose year is 10 before
				// the current year shows "10", whatever the month. Sex 1 picks the male background
				// and any other nonzero value the female one; a zero sex or birthday hides the
				// button.
				if (item.user.getSex() != 0 && item.user.getBirthday() != 0)
				{
					Date date = new Date(item.user.getBirthday());

					Calendar rightNow = Calendar.getInstance();

					int nowYear = rightNow.get(Calendar.YEAR);

					rightNow.setTime(date);

					int year = rightNow.get(Calendar.YEAR);

					viewHolder.sexAgeButton.setText("" + (nowYear - year));

					viewHolder.sexAgeButton.setBackgroundResource(item.user.getSex() == 1 ? R.drawable.male : R.drawable.female);

					viewHolder.sexAgeButton.setVisibility(View.VISIBLE);
				}
				else
					viewHolder.sexAgeButton.setVisibility(View.GONE);

				// The relation marker shows only when attend and attended are both 1.
				if (item.userRela != null && item.userRela.attend == 1 && item.userRela.attended == 1)
					viewHolder.relationLayout.setVisibility(View.VISIBLE);
				else
					viewHolder.relationLayout.setVisibility(View.GONE);

				viewHolder.unblockButton.setOnClickListener(new View.OnClickListener()
				{
					@Override public void onClick(View v)
					{
						// Uses the same type code 5 as the list request, together with the row's
						// user id.
						ApiHolder.getUserApi().unfollowUser(5, item.user.getUserId(), new ApiCallback2()
						{
							@Override public void onApiSuccess(Object result)
							{
								handleResponse((ApiResponse) result);
							}

							@Override public boolean isCanceled() { return isFinishing(); }

							public void handleResponse(ApiResponse response)
							{
								if (response.isSuccess())
								{
									// The row's user is removed locally. The list is not
									// fetched again.
									users.remove(item);

									adapter.notifyDataSetChanged();

									Toast.makeText(getApplicationContext(), "解除黑名单成功", Toast.LENGTH_SHORT).show();
								}
								else
									Toast.makeText(getApplicationContext(), response.getMsg(), Toast.LENGTH_SHORT).show();
							}

							@Override public void onApiFailure(int code, String msg)
							{
								Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
							}
						});
					}
				});

			}

			// The row opens the user's home page and passes the relation flags, each 0 when no
			// relation data was returned.
			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					Intent intent = new Intent(BlacklistManage.this, UserHomePageActivity.class);

					intent.putExtra("userId", item.user.getUserId());

					intent.putExtra("attent", item.userRela == null ? 0 : item.userRela.attend);

					intent.putExtra("attented", item.userRela == null ? 0 : item.userRela.attended);

					intent.putExtra("black", item.userRela == null ? 0 : item.userRela.black);

					startActivity(intent);
				}
			});

			return convertView;
		}
	}

	/**
	 * Caches a row's child views, so getView does not look them up again on recycled rows.
	 */
	private class ViewHolder
	{
		ImageView avatar, authIcon;

		TextView nameText;

		Button sexAgeButton;

		TextView signatureText;

		Button unblockButton;

		View relationLayout;

		public ViewHolder(ImageView imageview, ImageView authIcon, TextView nametextview, Button sexagebutton, TextView signaturetext, Button btn, View relation)
		{
			this.avatar = imageview;

			this.authIcon = authIcon;

			this.nameText = nametextview;

			this.sexAgeButton = sexagebutton;

			this.signatureText = signaturetext;

			this.unblockButton = btn;

			this.relationLayout = relation;
		}
	}
}
