/*
 * Lets a logged-in user pick one of the game accounts found on the device and bind it to their
 * account, or shows the account that is already bound. onCreate runs initData, which checks that
 * the game is installed, loads the local accounts and, when the user is not logged in, offers a
 * login dialog. onResume then reads the bound id from the application and calls updateBindView. In
 * the unbound state, updateBindView builds a single-pick list of the local accounts and a confirm
 * button; its click posts the chosen account to the server, and on success updateBindView is
 * called again to show the bound state.
 */
package com.dallevex.sylavio.activity.setting;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.dallevex.sylavio.activity.dialog.DialogHelper;
import com.dallevex.sylavio.activity.list.ListController;
import com.dallevex.sylavio.activity.resource.ResourceManager;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.GameUtils;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.item.ListItem;
import com.sylavio.model.entity.MiniAccountEntity;
import com.sylavio.model.entity.loginentity.LoginRespone;
import com.sylavio.model.entity.loginentity.UserInfo;
import com.sylavio.util.Executable;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class BindMiniActivity extends BaseActionBarActivity
{
	/**
	 * Game accounts read from ResourceManager in initData. It stays null when the install check
	 * fails; the list is then empty and the nickname falls back to the application's stored value.
	 */
	public List<MiniAccountEntity> accounts;

	public ListController listAdapter;

	public PullToRefreshListView listView;

	/**
	 * Set when the user accepts the login dialog, so that coming back to this screen still logged
	 * out closes it instead of showing the list.
	 */
	public boolean loginRequested;

	/**
	 * Bound id; a value above zero means an account is already bound.
	 */
	public long miniId;

	@Override public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bind_mini_activity);

		initData();
	}

	@Override protected void onResume()
	{
		super.onResume();

		// Runs on every return, including after the login screen. When the user is not logged in
		// and no login was requested, nothing is updated here, and the login dialog shown by
		// initData decides what happens.
		if (loginRequested && !MyApplication.getInstance().isLoggedIn())
		{
			finish();
		}
		else if (MyApplication.getInstance().isLoggedIn())
		{
			miniId = MyApplication.getInstance().getMiniId();

			updateBindView(miniId > 0);
		}
	}

	private void initData()
	{
		setActionBarTitle("绑定迷你号");

		if (GameUtils.checkGameInstalled(BindMiniActivity.this, hints))
		{
			accounts = ResourceManager.getInstance(getApplicationContext()).getAccounts();

			if (!MyApplication.getInstance().isLoggedIn())
			{
				DialogHelper.showSwitchGameDialog(BindMiniActivity.this, null, "请先登录盒子，以便绑定账号", "登录", null, false, true, new Executable()
				{
					@Override public void execute(Object... objects)
					{
						// Only a first argument equal to 1 starts login; any other answer closes
						// the screen.
						if (objects != null && objects[0].equals(1))
						{
							loginRequested = true;

							CommonUtils.gotoLogin(getApplicationContext(), null, "系统设置");
						}
						else
							finish();
					}
				});
			}
		}
	}

	public void updateBindView(boolean hasBind)
	{
		if (hasBind)
		{
			findViewById(R.id.list).setVisibility(View.GONE);

			findViewById(R.id.tv_tip).setVisibility(View.GONE);

			findViewById(R.id.ly_mini).setVisibility(View.VISIBLE);

			((TextView) findViewById(R.id.tv_mini)).setText(String.valueOf(miniId));

			// The application's stored name is the default; a local account whose id matches
			// miniId overrides it.
			String nickname = MyApplication.getInstance().getMiniName();

			if (accounts != null)
			{
				for (MiniAccountEntity mam : accounts)
				{
					if (mam.accountId == miniId)
					{
						nickname = mam.nickName;

						break;
					}
				}
			}

			findViewById(R.id.ly_nickname).setVisibility(View.VISIBLE);

			((TextView) findViewById(R.id.tv_nickName)).setText(nickname);
		}
		else
		{
			findViewById(R.id.tv_tip).setVisibility(View.VISIBLE);

			findViewById(R.id.ly_mini).setVisibility(View.GONE);

			if (listView == null)
				listView = (PullToRefreshListView) findViewById(R.id.list);

			assert listView != null;

			listView.setVisibility(View.VISIBLE);

			listView.getrefreshableView().setBackgroundColor(Color.parseColor("#ffffff"));

			// The controller and the confirm button are created only once, so later calls just
			// toggle visibility.
			if (listAdapter == null)
			{
				setupConfirmButton();

				listAdapter = new ListController(this, listView)
				{
					// Every call returns one group holding all local accounts, whatever
					// beginPosition is, and every row uses view type 3.
					@Override public void loadData(int beginPosition, LoadCallback callback)
					{
						final ItemGroup l = new ItemGroup();

						l.items = new ArrayList<>();

						if (accounts != null) l.items.addAll(accounts);

						callback.onLoaded(true, true, beginPosition, new ArrayList<ItemGroup>()
						{{
							add(l);
						}});
					}

					@Override public int itemViewType(ListItem item)
					{
						return 3;
					}

					@Override public void onLayoutShown(int type, View layout)
					{

					}

					@Override public void onLayoutHidden(int type, View layout)
					{
					}

				}.onCreate().withPullDisabled(true).withGroupDisabled(true).withSwipeEnabled(false, null).refresh(true).singlePicking(true);
			}
		}
	}

	public void setupConfirmButton()
	{
		showRightButton("确定", new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// listAdapter is assigned right after this listener is installed, so it exists by
				// the time the button can be tapped.
				if (listAdapter.pickedItems().size() == 0)
					ToastUtil.showToast(getApplicationContext(), "请选择要绑定的账号");
				else
				{
					final MiniAccountEntity entity = (MiniAccountEntity) listAdapter.pickedItems().get(0);

					// Alternating key and value pairs sent with the bind request.
					Object[] args = new Object[]{"miniId", entity.accountId, "miniName", entity.nickName};

					ApiHolder.getUserApi().bindMini(new ApiCallback2()
					{
						@Override public void onApiSuccess(Object result)
						{
							handleLoginResponse((LoginRespone) result);
						}

						@Override public boolean isCanceled()
						{
							return isFinishing();
						}

						public void handleLoginResponse(LoginRespone response)
						{
							if (!isFinishing())
							{
								// Only code 200 with a user in the result counts as success. The
								// stored id comes from the server, while the name comes from the
								// picked entity.
								if (response != null && response.getCode() == 200)
								{
									UserInfo user = response.getResult().getUserSimple();

									if (user != null)
									{
										hideRightButton();

										miniId = user.miniId;

										MyApplication app = (MyApplication) getApplication();

										app.setMiniUser(user.miniId, entity.nickName);

										DialogHelper.showSwitchGameDialog(BindMiniActivity.this, "成功绑定迷你号", String.format("恭喜！你已成功绑定迷你号%d,<%s>", miniId, entity.nickName), null, null, true, true, null);

										updateBindView(true);
									}
								}
								else
								{
									// A failure shows the server's message when it has one,
									// otherwise the app's generic bind-failure string.
									if (response != null && !StringUtil.isEmpty(response.getMsg()))
										Toast.makeText(getApplicationContext(), response.getMsg(), Toast.LENGTH_SHORT).show();
									else
										Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_account_bind_fail), Toast.LENGTH_SHORT).show();
								}
							}
						}

						@Override public void onApiFailure(int code, String msg)
						{
							if (!isFinishing()) Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
						}

					}, args);
				}
			}
		});
	}

	/**
	 * Two messages handed to the install check. Field initializers run at construction, so this is
	 * set before onCreate even though it is declared last.
	 */
	public String[] hints = {"请先启动迷你世界，并用你的迷你号登录", "请先安装迷你世界，并用你的迷你号登录"};
}
