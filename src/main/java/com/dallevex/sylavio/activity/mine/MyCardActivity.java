/*
 * Shows a user's QR-code card and lets the viewer copy or share it. onCreate reads a logo bitmap,
 * a name and a user id from the launching intent, builds a homepage address from the id, shows
 * that address as text and passes it with the logo to QrCodeUtil to draw the QR image. The copy
 * button puts the same address on the clipboard, and the share button runs shareCard. shareCard
 * fills a ShareEntity and opens SharePlaformActivity, but only when the static cardBitmap has
 * already been set. Labels, title and share text change depending on whether the id is the
 * logged-in user's.
 */
package com.dallevex.sylavio.activity.mine;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.dallevex.sylavio.share.SharePlaformActivity;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.QrCodeUtil;
import com.sylavio.model.entity.ShareEntity;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.ToastUtil;

public class MyCardActivity extends BaseActionBarActivity {
	ImageView qrCodeImg;
	TextView userNameText;
	TextView addressText;
	Button shareButton;
	Button copyButton;
	Bitmap logoBitmap;
	String userName;
	long userId;
	String homepageUrl;
	/**
	 * Static, so it is shared by every instance and outlives this activity; shareCard goes on only
	 * when it is non-null, and nothing in this class assigns it.
	 */
	public static Bitmap cardBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_card_layout);
		logoBitmap = getIntent().getParcelableExtra("logo");
		userName = getIntent().getStringExtra("name");
		// -1 is the value when no id was passed; it still flows into the homepage address below.
		userId = getIntent().getLongExtra("userId", -1);
		userNameText = (TextView) findViewById(R.id.user_name);
		qrCodeImg = (ImageView) findViewById(R.id.qr_code_img);
		addressText = (TextView) findViewById(R.id.user_adress);
		shareButton = (Button) findViewById(R.id.share_qr_code_img);
		copyButton = (Button) findViewById(R.id.copy_homepage_adress);
		// For another user the labels change only when a name is present; with a null name the
		// layout's default texts and title stay as they are.
		if (userId == MyApplication.getInstance().getLoginUserId()) {
			userNameText.setText(userName != null ? userName : "我的二维码名片");
			shareButton.setText("分享我的二维码名片");
			copyButton.setText("复制我的主页地址");
			setActionBarTitle("我的名片");
		} else if (userName != null) {
			userNameText.setText(userName + "的二维码名片");
			shareButton.setText("分享" + userName + "的二维码名片");
			copyButton.setText("复制" + userName + "的主页地址");
			setActionBarTitle(userName + "的名片");
		}
		try {
			// The same string is shown as text, encoded into the QR image at size 600, copied by
			// the copy button and used as the share target, so all three stay in step.
			homepageUrl = "http://cards.example/box/user/shareV2/1/" + userId + ".html";
			addressText.setText(homepageUrl);
			Bitmap bitmap = QrCodeUtil.generateQrCode(homepageUrl, 600, logoBitmap);
			qrCodeImg.setImageBitmap(bitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		// These lookups return the same views already held in shareButton and copyButton.
		findViewById(R.id.share_qr_code_img).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareCard();
			}
		});
		findViewById(R.id.copy_homepage_adress).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
				// homepageUrl is read when the click happens; it is assigned in onCreate before
				// the listeners exist, so it is set by then.
				ClipData clipData = ClipData.newPlainText("mctools", homepageUrl);
				clipboardManager.setPrimaryClip(clipData);
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.comment_copy_success), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Builds the share title and text for the own card or for another user's page, logs a matching
	 * analytics event, then attaches the address and a saved copy of cardBitmap.
	 */
	void shareCard() {
		ShareEntity shareEntity = new ShareEntity();
		if (userId == MyApplication.getInstance().getLoginUserId()) {
			AnalyticsUtil.logEvent(this, "user_share_my_qrcode", "分享我的二维码名片");
			shareEntity.setTitle(MyApplication.getInstance().getNickName() + "的个人空间分享");
			shareEntity.setContent("我是" + MyApplication.getInstance().getNickName() + "哦，快扫描我的二维码关注我吧！");
		} else {
			AnalyticsUtil.logEvent(this, "user_share_others_homepage", "分享他人主页");
			// A null name becomes an empty string here and is skipped in the text below, so
			// neither shows the word null.
			shareEntity.setTitle((userName != null ? userName : "") + "的个人空间分享");
			StringBuilder stringBuilder = new StringBuilder("哇哦，这是");
			if (userName != null) {
				stringBuilder.append(userName);
			}
			stringBuilder.append("的个人空间哦，快来MC盒子关注Ta吧！");
			shareEntity.setContent(stringBuilder.toString());
		}
		shareEntity.setTagUrl(homepageUrl);
		if (cardBitmap == null) {
			ToastUtil.showSingleToast(this, "加载分享内容失败，请重试！");
		} else {
			// The bitmap is written under a name ending in the current milliseconds, and the
			// result's string form is passed as the image URL.
			shareEntity.setImgUrl(CommonUtils.saveBitmapToFile(cardBitmap, "usercard_" + System.currentTimeMillis()).toString());
			Intent intent = new Intent(this, SharePlaformActivity.class);
			intent.putExtra("ShareEntity", shareEntity);
			startActivity(intent);
		}
	}
}
