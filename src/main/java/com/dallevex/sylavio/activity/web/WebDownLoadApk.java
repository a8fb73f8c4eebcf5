/*
 * Downloads an APK from a URL into the public Downloads directory through the system
 * DownloadManager, always under the fixed name temp.apk. downloadApk first makes sure the folder
 * exists via ensureFolder and deletes any earlier temp.apk there. It then enqueues a request that
 * shows a notification while running and after completion. If enqueue throws, a toast and an
 * analytics event take the place of the download.
 */
package com.dallevex.sylavio.activity.web;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.ToastUtil;

import java.io.File;

public class WebDownLoadApk {

    private Context mContext;

    public WebDownLoadApk(Context context)
    {
        mContext = context;
    }

    public void downloadApk(String apkUrl)
    {
        DownloadManager dm = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        String folderPath = ensureFolder(Environment.DIRECTORY_DOWNLOADS);
        // This is the same path the request below writes to, so deleting it removes the previous
        // download before the new one is queued.
        File tmpApkFile = new File(folderPath + "/" + "temp.apk");
        if(tmpApkFile.exists())
        {
            tmpApkFile.delete();
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "temp.apk");
        request.allowScanningByMediaScanner();
        request.setTitle("下载应用");
        request.setDescription("应用正在下载中, 请稍后");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Any exception from enqueue is caught here so the caller is not interrupted; the user
        // sees a toast and the failure is logged as an analytics event.
        try
        {
            dm.enqueue(request);
        }
        catch(Exception e)
        {
            ToastUtil.showToast(mContext, "系统下载插件出现错误，无法下载");
            AnalyticsUtil.logEvent(mContext, "system_download_manager_disable", "");
        }
    }

    private String ensureFolder(String folderName)
    {
        File folder = Environment.getExternalStoragePublicDirectory(folderName);
        // A missing path, or one that exists but is not a directory, triggers mkdirs; the absolute
        // path is returned in both cases without checking the mkdirs result.
        if(!folder.exists() || !folder.isDirectory())
        {
            folder.mkdirs();
        }

        return folder.getAbsolutePath();
    }
}
