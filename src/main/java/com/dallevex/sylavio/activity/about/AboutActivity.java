/*
 * Shows the app's about screen: it fills in the installed version name and gives four views one
 * shared click listener, of which only the icon and the update-check row act. Tapping the icon
 * seven times shows the channel name in a toast, and the tap count then starts over.
 */
package com.dallevex.sylavio.activity.about;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.util.ToastUtil;
import com.tencent.bugly.beta.Beta;

public class AboutActivity extends BaseActionBarActivity {
	private TextView  versionText;
    /**
     * Counts icon taps toward the channel-name toast and is reset to zero when the toast shows, so
     * taps 7, 14, 21 and so on each show it.
     */
    private int clickCount;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_acitivity);
		setActionBarTitle(getResources().getString(R.string.about_box));
        versionText=(TextView)findViewById(R.id.version);
		// A failed lookup of this app's own package info is only logged, so the version label
		// keeps its layout text.
		try {
			PackageInfo pi=getPackageManager().getPackageInfo(getPackageName(), 0);
			String version=pi.versionName;
			versionText.setText("当前版本 "+version);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		findViewById(R.id.app_icon).setOnClickListener(clickListener);
		findViewById(R.id.mine_checking_layout).setOnClickListener(clickListener);
		findViewById(R.id.mine_copyright_layout).setOnClickListener(clickListener);
		findViewById(R.id.mine_agreement_layout).setOnClickListener(clickListener);
	}
	
	private View.OnClickListener clickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.app_icon:
			    clickCount++;
			    if(clickCount==7) {
			    	ToastUtil.showSingleToast(AboutActivity.this, "channal name: "+MyApplication.getInstance().getChannelName());
			        clickCount=0;
			    }
				break;
			case R.id.mine_checking_layout:
				try {
					Beta.checkUpgrade(true,false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};
}
