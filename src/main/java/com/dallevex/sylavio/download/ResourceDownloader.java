/*
 * Starts resource downloads after checking that a download is allowed, and wraps pause, resume and
 * removal of them. requestDownload runs local checks, asks the resource API for download links,
 * picks and encodes the final URL on a background executor, and passes the link map to a callback.
 * download supplies that callback: it builds a DownloadInfo keyed by the resource id, gives it to
 * the caller's Executable, starts it on the shared DownloadManager, then reports counts and
 * analytics. The lazily created shared instance holds the manager, so the lookup, pause, resume
 * and remove calls act on the downloads it started.
 */
package com.dallevex.sylavio.download;

import android.app.Activity;
import android.content.Context;

import cn.woblog.android.downloader.DownloadService;
import cn.woblog.android.downloader.callback.DownloadListener;
import cn.woblog.android.downloader.callback.DownloadManager;
import cn.woblog.android.downloader.config.Config;
import cn.woblog.android.downloader.domain.DownloadInfo;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.activity.dialog.DialogHelper;
import com.dallevex.sylavio.activity.map.MapManger;
import com.dallevex.sylavio.activity.resource.ResourceManager;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.GameUtils;
import com.sylavio.base.AppExecutors;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.McType;
import com.sylavio.model.persistence.BaseResources;
import com.sylavio.model.persistence.MiniWorldEntity;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.Executable;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;
import com.sylavio.util.network.HttpClientHolder;
import com.tencent.bugly.beta.Beta;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class ResourceDownloader {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    public static ResourceDownloader instance;
    /**
     * Static, and reassigned by every constructor run.
     */
    public static ResourceManager resourceManager;
    public Context context;
    public DownloadManager downloader;

    public HttpURLConnection connection;

    /**
     * Only the first caller's context is used; later calls return the existing instance whatever
     * context they pass.
     */
    public static ResourceDownloader getInstance(Context context) {
        if (instance == null) {
            instance = new ResourceDownloader(context);
        }

        return instance;
    }

    public ResourceDownloader(Context context) {
        // The application context is kept rather than the caller's, since the instance lives in a
        // static field; download also casts it to MyApplication.
        this.context = context.getApplicationContext();

        // At most 3 downloads with 2 threads each, 10-second connect and read timeouts, and 2
        // retries.
        Config sConfig = new Config();
        sConfig.setDownloadThread(3);
        sConfig.setEachDownloadThread(2);
        sConfig.setConnectTimeout(10 * 1000);
        sConfig.setReadTimeout(10 * 1000);
        sConfig.setRetryDownloadCount(2);
        downloader = DownloadService.getDownloadManager(this.context, sConfig);

        resourceManager = ResourceManager.getInstance(this.context);
    }

    /**
     * The callback runs on the executor thread used by requestDownload, so the listener, the
     * Executable and the analytics below run off the caller's thread.
     */
    public void download(final Activity activity, final BaseResources resource, MiniWorldEntity miniWorldEntity, final long projectId, final DownloadListener downloadListener,
                         final Executable executable) {

        requestDownload(activity, resource, miniWorldEntity, new CommonUtils.ResultCallback() {
            @Override
            public void onResult(long code, Map<String, String> result) {
                final String url = result.get("address");
                final String name = url.substring(url.lastIndexOf("/"),
                        url.length());

                // A URL not ending in ".zip" logs an extra start event before the general one.
                if (!url.endsWith(".zip")) {
                    AnalyticsUtil.logEvent(context, "resource_download_mini_start", null);
                }

                //资源统计
                AnalyticsUtil.logEvent(context, "resource_download_start", null);

                DownloadInfo downloadInfo = new DownloadInfo.Builder().setUrl(url)
                        .setPath(GameUtils.getDataPath(context) + name)
                        .build();

                downloadInfo.setDownloadListener(downloadListener);
                // code is the resource id, narrowed to int; getDownloadInfo narrows the same way,
                // so lookups by that id find this download.
                downloadInfo.setId(new Long(code).intValue());
                // The Executable gets the DownloadInfo before the download starts.
                executable.execute(downloadInfo);
                downloader.download(downloadInfo);
                //统计计数
                ApiHolder.getUserApi().reportUserEvent(3, 100, resource.getId(), 0L);
                // Download counts are sent only when the application enables reporting; the user
                // event above is sent every time.
                if (((MyApplication) context).isReportEnabled()) {
                    Object[] params = new Object[]{"oids", String.valueOf(resource.getId())};
                    ApiHolder.getUserApi().addDownloads(100, resource.getBaseTypeId(), null, params);
                }
                // A projectId below 1 means the download did not come from a project list, so the
                // map-detail event is logged with the type name, or null when there is no type.
                if (projectId < 1) {
                    McType mcType = resource.getMcType();
                    String param = mcType != null ? mcType.getTypeName() : null;
                    AnalyticsUtil.logEvent(activity, "recource_map_detail_download", param);
                } else {
                    AnalyticsUtil.logEvent(activity, "recource_project_list_download", String.valueOf(projectId));
                }

            }
        });
    }

    /**
     * The checks run in order, and any that fails returns without calling the callback. The link
     * request and its response handling come only after all four pass.
     */
    public void requestDownload(final Activity activity, final BaseResources resource, MiniWorldEntity miniWorldEntity, final CommonUtils.ResultCallback callback) {
        // Counts downloads in progress on the shared manager, so a third concurrent start is
        // refused with a toast.
        if (downloader.findAllDownloading().size() >= 2) {
            ToastUtil.showToast(context, "最多只能同时下载2个");
            return;
        }

        if (!GameUtils.checkGameInstalled(activity, null)) {
            return;
        }

        // The resource manager decides the map limit; the dialog text gives it as 20.
        if (!resourceManager.canAddMap(resource)) {
            DialogHelper.showSwitchGameDialog(activity, null, "由于游戏限制，你下载的地图数量不能超过20个，请删除一些不玩的地图再重新下载", null, null, true, true, null);
            return;
        }

        // The version check runs only when an entity is given.
        if (miniWorldEntity != null && MapManger.isVersionBelow(context, miniWorldEntity.ver)) { //版本过低
            ToastUtil.showToast(context, "请更新迷你世界后并重启盒子");
            return;
        }

        ApiHolder.getResourceApi().getDownloadLinks(resource.getId(), false, new ApiCallback2<ApiResponse<Map<String, String>>>() {
            @Override
            public void onApiSuccess(final ApiResponse<Map<String, String>> response) {
                if (response != null) {
                    if (response.getCode() == 200) {
                        if (callback != null) {
                            // The link probe does network I/O, so it runs on the executor rather
                            // than in the API callback.
                            AppExecutors.getInstance().getExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    Map<String, String> result = response.getResult();
                                    String fileUrl = result.get("address");
                                    String miniFileUrl = result.get("miniAddress");
                                    // prefer the mini address when it is reachable
                                    HttpURLConnection probe = null;
                                    try {
                                        // If miniAddress is missing, unreachable or slow, the
                                        // exception is caught and fileUrl stays the main address.
                                        // Only a 200 response switches to the mini address, and
                                        // the connect timeout caps each attempt at 3 seconds.
                                        probe = (HttpURLConnection) new URL(HttpClientHolder.redirect(miniFileUrl)).openConnection();
                                        probe.setConnectTimeout(3000);
                                        if (probe.getResponseCode() == 200) {
                                            fileUrl = miniFileUrl;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        if (probe != null) {
                                            probe.disconnect();
                                        }
                                    }

                                    try {
                                        //替换编码后的url
                                        int start = fileUrl.lastIndexOf("/") + 1;
                                        String path = fileUrl.substring(start,
                                                fileUrl.length());
                                        fileUrl = fileUrl
                                                .replace(path,
                                                        URLEncoder.encode(
                                                                path,
                                                                "UTF-8"));
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }

                                    // The chosen URL is written back under "address", which is the
                                    // key download reads.
                                    response.getResult().put("address", fileUrl);
                                    callback.onResult(resource.getId(), response.getResult());
                                }
                            });
                        }
                    } else if (response.getCode() == 401) {
                        // A 401 response prompts the user to log in.
                        CommonUtils.gotoLogin(context, "登录后即可下载本资源", "下载资源需要登录");
                    } else if (response.getCode() == 409) { //版本过低
                        // A 409 response shows the server's message with check-update and cancel
                        // buttons.
                        DialogHelper.showSwitchGameDialog(activity, null, response.getMsg(), "检查更新", "取消", false, true, new Executable() {
                            @Override
                            public void execute(Object... parameters) {
                                // A first parameter equal to 1 triggers the upgrade check; any
                                // other value does nothing.
                                if (parameters != null && parameters[0].equals(1)) {
                                    //升级弹窗
                                    Beta.checkUpgrade(true, false);
                                }
                            }
                        });
                    } else if (response.getCode() == 502 && !StringUtil.isEmpty(response.getMsg())) {
                        ToastUtil.showToast(context, response.getMsg());
                    }
                }
            }

            @Override
            public boolean isCanceled() {
                // Requests are never treated as canceled, so the response is always handled.
                return false;
            }

            @Override
            public void onApiFailure(int code, String message) {
                // An empty failure message shows no toast.
                if (!StringUtil.isEmpty(message)) {
                    ToastUtil.showToast(context, message);
                }
            }
        });
    }

    public DownloadInfo getDownloadInfo(Long id) {
        return downloader.getDownloadById(new Long(id).intValue());
    }

    public void pause(DownloadInfo info) {
        // Only a running download is paused and only a paused one is resumed, so repeated calls do
        // nothing.
        if (info != null && !info.isPause()) {
            downloader.pause(info);
        }
    }

    public void resume(DownloadInfo info) {
        if (info != null && info.isPause()) {
            downloader.resume(info);
        }
    }

    /**
     * Removal has no state check; any non-null info is passed to the manager.
     */
    public void remove(DownloadInfo info) {
        if (info != null) {
            downloader.remove(info);
        }
    }

}
