/*
 * Shows the help center. The configuration is fetched from the server, or read from the copy
 * cached in the app's files directory when the fetch fails, and its items are shown as
 * HelpCenterFragments stacked in one container. onCreate wires the back and online-support buttons
 * and starts loadHelpConfig, whose callbacks pass the raw JSON string to showHelpItems. The
 * online-support entry opens a chat web page for logged-in users and the login screen otherwise,
 * and logs which case occurred.
 */
package com.dallevex.sylavio.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.webview.McWebViewActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.HelpConfigItem;
import com.sylavio.model.entity.HelpConfigResult;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.FileUtil;
import com.sylavio.util.StringUtil;

import java.io.File;
import java.util.List;

/**
 * 帮助中心
 */
public class HelperCenterActivity extends FragmentActivity
{
	
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.help_center_activity);
        
        onlineSupportView = findViewById(R.id.online_support);
        
        onlineSupportView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Logs "0" or "1" for the login state before routing, so both outcomes share one
                // event name.
                if (!MyApplication.getInstance().isLoggedIn())
                {
                		AnalyticsUtil.logEventPair(HelperCenterActivity.this, "qa_online", "login", "0");
                    CommonUtils.gotoLogin(HelperCenterActivity.this, "", "帮助中心中心");
                }
                else
                {
                		AnalyticsUtil.logEventPair(HelperCenterActivity.this, "qa_online", "login", "1");
                    Intent intent = new Intent(HelperCenterActivity.this, McWebViewActivity.class);
                    intent.putExtra("title", "在线客服");
                    intent.putExtra("url", "http://kf.example/s/chat/app.html?product=box&typeId=44");
                    intent.putExtra("fromHelp", true);
                    startActivity(intent);
                }
            }
        });
        
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener()
        {
        	@Override
        	public void onClick(View v)
        	{
        		finish();
        	}
        });
        
        loadHelpConfig();
    }
    
    public void loadHelpConfig()
	{
        // Cache file in app-private storage. It is written after each successful fetch and read
        // back when the request fails or returns no usable result.
        final String helpConfigPath = getFilesDir().getPath()+File.separator+"helpConfig.txt";
        
        // 获取内容
		ApiHolder.getAccountApi().loadHelpConfig(new ApiCallback2()
		{
			@Override public void onApiSuccess(Object result)
			{
				handleResponse((ApiResponse<String>) result);
			}
			
			public void handleResponse(ApiResponse<String> response)
			{
				// Only a successful response with a non-null result is cached. A failed request
				// never writes the file, so the last good configuration stays available.
				if(response!=null && response.isSuccess() && response.getResult() != null)
				{
					//缓存帮助中心配置文件
					FileUtil.writeToFile(helpConfigPath, response.getResult(), false);
					
					showHelpItems(response.getResult());
				}
				else
				{
					// 加载缓存
					String helpConfigStr = FileUtil.readFile(new File(helpConfigPath));
					
					if(!StringUtil.isEmpty(helpConfigStr))
					{
						showHelpItems(helpConfigStr);
					}
				}
			}
			
			@Override public void onApiFailure(int code, String msg)
			{
				// 加载缓存
				String helpConfigStr = FileUtil.readFile(new File(helpConfigPath));
				
				if(!StringUtil.isEmpty(helpConfigStr))
				{
					showHelpItems(helpConfigStr);
				}
			}
			
			@Override public boolean isCanceled() { return isFinishing(); }
		});
	}
    
    /**
     * The string must itself be a complete response envelope, with a success flag and a result,
     * because it is parsed as ApiResponse<HelpConfigResult>. This holds for both fresh and cached
     * content, since each passes through here unchanged.
     */
    public void showHelpItems(String content)
    {
    	// 解析内容
		if(!StringUtil.isEmpty(content))
		{
			ApiResponse<HelpConfigResult> response = new Gson().fromJson(content, new TypeToken<ApiResponse<HelpConfigResult>>(){}.getType());
			
			if(response != null && response.isSuccess() && response.getResult() != null)
			{
				List<HelpConfigItem> helpItems = response.getResult().items;
				
				// Only onlineflag 1 reveals the support entry; any other value leaves the entry's
				// layout visibility unchanged.
				if (response.getResult().onlineflag == 1) 
					onlineSupportView.setVisibility(View.VISIBLE);

				if(helpItems != null && helpItems.size()>0)
				{
					FragmentManager fragmentmanager = getSupportFragmentManager();
					
					HelpConfigItem item;
					
					int len = helpItems.size();
					
					// Each call adds one fragment per item into linearlayout, in list order, in a
					// separate transaction; the first one replaces any fragments already there.
					for(int i=0; i < len; i++)
					{
						item = helpItems.get(i);
						
						HelpCenterFragment fragment = new HelpCenterFragment();
						Bundle args = new Bundle();
						args.putSerializable("helpConfig", item);
						fragment.setArguments(args);
						if(i == 0)
							fragmentmanager.beginTransaction().replace(R.id.linearlayout, fragment).commit();
						else
							fragmentmanager.beginTransaction().add(R.id.linearlayout, fragment).commit();	
					}
				}
			}
		}
    }

    /**
     * Assigned in onCreate before loadHelpConfig starts, so it is set by the time showHelpItems
     * runs from either callback.
     */
    View onlineSupportView;
}
