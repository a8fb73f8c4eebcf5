package com.dallevex.sylavio.activity.message;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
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
import com.sylavio.app.widget.WiperSwitch;
import com.sylavio.model.persistence.MessageCenterList;
import com.sylavio.model.persistence.MessagePrivateList;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.persistence.MessageCenterDao;
import com.sylavio.persistence.MessagePrivateDao;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

import java.util.List;

public class PrivateChatSettingsActivity extends BaseActionBarActivity implements View.OnClickListener {

	private Dialog confirmDialog;
	private List<MessagePrivateList> chatMessages;
	/**
	 * 聊天用户的id
	 */
	private long chatUserId;
	private Context context;
	int blackState;
	private MessagePrivateDao privateMessageDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_chat_person_settings);
		setActionBarTitle(getResources().getString(R.string.message_private_chat_title));

		context = this;

		MessageBroadCastReceiver.isForeground = false;

		privateMessageDao = new MessagePrivateDao(this);

		if (getIntent() != null) {
			chatUserId = getIntent().getLongExtra("sendUserId", -1);
		}

		blackState = getIntent().getIntExtra("black", 0);
		chatMessages = privateMessageDao.queryByUser(chatUserId, ((MyApplication) getApplicationContext()).getLoginUserId());

		initViews();
	}

	private void initViews() {
		// 点击进入用户主页
		findViewById(R.id.top).setOnClickListener(this);

		// 用户昵称
		((TextView) findViewById(R.id.name)).setText(getIntent().getStringExtra("nickName"));

		// 用户签名
		String signature = getIntent().getStringExtra("signature");
		if (StringUtil.isEmpty(signature)) {
			signature = "";
		}
		((TextView) findViewById(R.id.user_signature)).setText(getString(R.string.userhome_sign_label) + signature);

		if (chatMessages != null) {
			((TextView) findViewById(R.id.three_tv)).setText(chatMessages.size() + "条");
		}

		// 清空聊天记录
		findViewById(R.id.three).setOnClickListener(this);

		// 设置用户头像
		String profile = getIntent().getStringExtra("avatarUrl");
		if (!StringUtil.isEmpty(profile)) {

			ImageLoader.loadProfile(this, profile, (ImageView) findViewById(R.id.face));
		} else {
			((ImageView) findViewById(R.id.face)).setImageResource(R.drawable.my_default_profile);
		}

		// 加入黑名单设置
		((WiperSwitch) findViewById(R.id.two_btn)).setChecked(blackState == 1 ? true : false);
		((WiperSwitch) findViewById(R.id.two_btn)).setOnChangedListener(new WiperSwitch.OnChangedListener() {
			@Override
			public void onChanged(WiperSwitch wiperSwitch, boolean checkState) {
				if (blackState == 0) {
					showConfirmDialog(
							getResources().getString(R.string.message_private_chat_dialog_content_black), 2);
				}
				else {
					toggleBlacklist();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.top: {
				Intent person = new Intent(this, UserHomePageActivity.class);
				person.putExtra("userId", chatUserId);
				this.startActivity(person);
			}
				break;
			case R.id.three: {
				showConfirmDialog(
						getResources().getString(R.string.message_private_chat_dialog_content_clear), 1);
			}
				break;
		}

	}

	private void toggleBlacklist() {
		if (NetToolUtil.isNetworkAvailable(this)) {
			if (blackState == 1) {
				// 取消黑名单
				ApiHolder.getUserApi().unfollowUser(
						5,
						chatUserId,
						new com.sylavio.core.api.ApiCallback2() {
							@Override
							public void onApiSuccess(Object object) {
								handleResponse((ApiResponse) object);
							}

							public void handleResponse(ApiResponse response) {
								if (response.isSuccess()) {
									ToastUtil.showToast(getApplicationContext(), "已移出黑名单");
									blackState = 0;
								} else {
									ToastUtil.showToast(getApplicationContext(), response.getMsg());
								}

								((WiperSwitch) findViewById(R.id.two_btn)).setChecked(blackState == 1 ? true : false);
							}

							@Override
							public void onApiFailure(int errorNo, String errorMsg) {
								ToastUtil.showToast(getApplicationContext(), errorMsg);
								((WiperSwitch) findViewById(R.id.two_btn)).setChecked(blackState == 1 ? true : false);
							}

							@Override
							public boolean isCanceled() {
								return isFinishing();
							}
						});
			} else {
				// 加入黑名单
				ApiHolder.getUserApi().followUser(
						5,
						chatUserId,
						new com.sylavio.core.api.ApiCallback2() {
							@Override
							public void onApiSuccess(Object object) {
								handleResponse((ApiResponse) object);
							}

							public void handleResponse(ApiResponse response) {
								if (response.isSuccess()) {
									ToastUtil.showToast(getApplicationContext(), "已拉入黑名单");
									blackState = 1;
									((WiperSwitch) findViewById(R.id.two_btn)).setChecked(blackState == 1 ? true : false);
								} else {
									ToastUtil.showToast(getApplicationContext(), response.getMsg());
									((WiperSwitch) findViewById(R.id.two_btn)).setChecked(blackState == 1 ? true : false);
								}
							}

							@Override
							public void onApiFailure(int errorNo, String errorMsg) {
								ToastUtil.showToast(getApplicationContext(), errorMsg);
								((WiperSwitch) findViewById(R.id.two_btn)).setChecked(blackState == 1 ? true : false);
							}

							@Override
							public boolean isCanceled() {
								return isFinishing();
							}
						});
			}

		} else {
			// 告诉用户需要联网
			Toast.makeText(MyApplication.getInstance(), getResources().getString(R.string.connect_net), Toast.LENGTH_SHORT).show();
			((WiperSwitch) findViewById(R.id.two_btn)).setChecked(blackState == 1 ? true : false);
		}
	}

	private void showConfirmDialog(final String content, final int type) {
		if (confirmDialog == null) {
			confirmDialog = new Dialog(this, R.style.loading_dialog);
		}
		View diaView = LayoutInflater.from(this).inflate(R.layout.dialog_message_confirm, null);
		
		((TextView) diaView.findViewById(R.id.dialog_content)).setText(content);
		Button btn_ok = (Button) diaView.findViewById(R.id.ok);
		Button btn_cancel = (Button) diaView.findViewById(R.id.cancel);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//从数据库里删除该聊天对象，以及所属的所有聊天记录
				if (type == 1) { //清空与TA的聊天记录
					if (chatMessages != null) {
						ToastUtil.showSingleToast(context, "已经清除和TA的聊天记录");
						
						for (MessagePrivateList msg : chatMessages) {
							privateMessageDao.deleteById(msg.id);
						}
						
						((TextView) findViewById(R.id.three_tv)).setText("0条");
						
						MessageCenterDao messageCenterDao = new MessageCenterDao(context);
						// 当前登陆用户id
						if (messageCenterDao != null) {
							MessageCenterList messageCenterList = messageCenterDao.findByUserAndId(
									((MyApplication) getApplicationContext()).getLoginUserId(),
									chatUserId);
							if (messageCenterList != null) {
								messageCenterDao.deleteById(messageCenterList.id);
							}
						}

						MessageStateUtil.setHistoryCleared(context, ((MyApplication) getApplicationContext()).getLoginUserId());
					}
				} else if (type == 2){ //加入黑名单
					toggleBlacklist();
				}
				confirmDialog.dismiss();
			}
		});
		
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (type == 2){ //加入黑名单
					((WiperSwitch) findViewById(R.id.two_btn)).setChecked(blackState == 1 ? true : false);
				}
				confirmDialog.dismiss();
			}
		});
		
		Display display = this.getWindowManager().getDefaultDisplay();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.width = (int) (display.getWidth() * 0.83); // 设置宽度
		confirmDialog.setCanceledOnTouchOutside(true);
		confirmDialog.setCancelable(true);
		confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (type == 2){ //加入黑名单
					((WiperSwitch) findViewById(R.id.two_btn)).setChecked(blackState == 1 ? true : false);
				}
			}
		});
		confirmDialog.setContentView(diaView, lp);
		confirmDialog.show();
	}
}
