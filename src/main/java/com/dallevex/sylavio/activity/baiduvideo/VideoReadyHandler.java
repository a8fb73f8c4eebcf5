/*
 * Fetches and installs the native player libraries on demand. A dialog asks the user first, and
 * its confirm button starts two chained VersionManager requests: one for the CPU type, then one
 * for a download URL. The resulting zip is downloaded, checked against a Content-MD5 header if the
 * server sent one, unpacked into the private filesDir and registered with BVideoView. Progress and
 * outcomes reach the caller only as Handler what-codes: multiples of 5 from 0 to 90 for progress,
 * the DownloadResultType codes for results, and -1 when the confirm dialog is cancelled. The
 * dialog and its tip text live in shared fields, so a later show call updates the existing dialog
 * instead of building a new one. The constructor must run first, because it sets the static
 * filesDir that the install check and the unzip step read.
 */
package com.dallevex.sylavio.activity.baiduvideo;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.cyberplayer.core.BVideoView;
import com.baidu.cyberplayer.utils.VersionManager;
import com.dallevex.sylavio.R;
import com.sylavio.apiutil.MD5;
import com.sylavio.util.FileUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;
import com.sylavio.util.network.HttpClientHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VideoReadyHandler {
    /**
     * Both this name and coreSoFileName must exist in filesDir after unpacking for
     * areLibsInstalled to report the libraries present.
     */
    private final String soFileName = "libcyberplayer.so";
    private final String coreSoFileName = "libcyberplayer-core.so";
    /**
     * Name of the temporary archive in the app cache dir; downloadFile deletes it after unpacking,
     * whether the unzip succeeds or not.
     */
    private final String zipFileName = "videoso.zip";
    private Context context;
    private Handler handler;
    public Dialog loadingDialog;
    private String externalDir;
    /**
     * Static, so it holds the directory set by the most recently constructed instance;
     * areLibsInstalled and downloadFile both read it.
     */
    public static String filesDir;
    public TextView tipText;
    /**
     * Used as the timeout for both VersionManager requests in startDownload.
     */
    private int timeoutMs = 60000; //超时时间
    /**
     * Set to true only after a download once areLibsInstalled passes; nothing in this class resets
     * it.
     */
    public static boolean libsLoaded = false;
    /**
     * Sent together with secretKey on both VersionManager requests.
     */
    public static String apiKey = "YOUR_API_KEY";
    public static String secretKey = "YOUR_SECRET_KEY";

    //下载结果状态重定义
    public enum DownloadResultType {
        //重试
        reTry(500, "reTry"),
        //成功
        sucess(200, "sucess"),
        //失败
        faild(201, "faild"),
        //版本不适配
        noSupport(202, "noSupport");
        private String name;
        private int code;

        private DownloadResultType(int code, String name) {
            this.name = name;
            this.code = code;
        }

        /**
         * Scans the constants in order, so getName(202) returns "noSupport", while a code no
         * constant carries, such as a progress value of 40, returns "error".
         */
        public static String getName(int code) {
            for (DownloadResultType c : DownloadResultType.values()) {
                if (c.getCode() == code) {
                    return c.name;
                }
            }
            return "error";
        }

        public String getName() {
            return name;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Creates both directories if they are missing. The "mctools/files" folder sits under public
     * external storage, while getDir places the private one in the app's data directory with an
     * "app_" prefix on its name.
     */
    public VideoReadyHandler(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;

        // 外部存储到文件夹
        externalDir = Environment.getExternalStoragePublicDirectory("mctools/files").getAbsolutePath();
        File file = new File(externalDir);
        if (!file.exists()) {
            file.mkdirs();
        }

        // 内部存储到文件夹
        filesDir = this.context.getDir("files", Context.MODE_PRIVATE).getAbsolutePath();
        File dir = new File(filesDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * 判断so文件是否存在
     */
    public boolean areLibsInstalled() {
        // Both files are required; if either is missing the result is false, so a partial unzip
        // counts as not installed.
        File soFile = new File(filesDir + File.separator + soFileName);
        File coreSoFile = new File(filesDir + File.separator + coreSoFileName);
        if (soFile.exists() && coreSoFile.exists()) {
            return true;
        }
        return false;
    }

    public void dismissDialog() {
        // Clearing the field lets the next show call build a fresh dialog rather than reshow a
        // dismissed one.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * 显示进度监听界面
     */
    public void showDownloadDialog(final Context context, int downloadProgress) {
        // Builds the dialog only when none is held. Later calls with progress >= 0 just rewrite
        // the tip text with the percentage and reshow it, so one dialog serves from prompt to
        // completion. Its cancel button only closes the dialog and sends nothing to the handler.
        try {
            if (loadingDialog == null) {
                loadingDialog = new Dialog(context, R.style.loading_dialog);//创建Dialog并设置样式主题
                loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                loadingDialog.setCanceledOnTouchOutside(false);
                loadingDialog.show();
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                // The width is the display width less 40 pixels, so 1080 becomes 1040; the height
                // follows the content.
                int width = wm.getDefaultDisplay().getWidth() - 40;
                loadingDialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                View v = LayoutInflater.from(context).inflate(R.layout.check_box_dialog, null);//得到加载view
                loadingDialog.setContentView(v);
                v.findViewById(R.id.tip).setVisibility(View.GONE);
                tipText = (TextView) v.findViewById(R.id.tip_txt);//提示文字
                tipText.setText(context.getResources().getString(R.string.videoso_download_tip));
                tipText.setTextSize(18);

                final Button confirmButton = (Button) v.findViewById(R.id.confirm);
                final Button cancelButton = (Button) v.findViewById(R.id.cancle);
                cancelButton.setVisibility(View.VISIBLE);
                confirmButton.setText(context.getResources().getString(R.string.confirm));
                cancelButton.setText(context.getResources().getString(R.string.dialog_check_cancel));

                // A value of -2 tells the dialog that an earlier attempt failed, so the prompt
                // shows the retry text while the buttons stay the same.
                if (downloadProgress == -2) {
                    tipText.setText(context.getResources().getString(R.string.videso_download_retry));
                }

                // Confirm switches the dialog to a 0% progress view and hides both buttons, so the
                // download cannot be started twice from this dialog.
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tipText.setText(String.format(context.getResources().getString(R.string.videoso_downloading_tip), "0%"));
                        confirmButton.setVisibility(View.GONE);
                        cancelButton.setVisibility(View.GONE);
                        startDownload();
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 取消按钮
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                });
            } else {
                // Negative progress, such as -2 on an existing dialog, leaves the text unchanged
                // and only reshows the dialog.
                if (tipText != null && downloadProgress >= 0) {
                    //更新下载进度
                    tipText.setText(String.format(context.getResources().getString(R.string.videoso_downloading_tip), downloadProgress + "%"));
                }
                loadingDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示进度监听界面
     */
    public void showConfirmDialog(final Context context, int downloadProgress) {
        // Follows the same construction and update path as showDownloadDialog, but with its own
        // prompt and button labels.
        try {
            if (loadingDialog == null) {
                loadingDialog = new Dialog(context, R.style.loading_dialog);//创建Dialog并设置样式主题
                loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                loadingDialog.setCanceledOnTouchOutside(false);
                loadingDialog.show();
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                int width = wm.getDefaultDisplay().getWidth() - 40;
                loadingDialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                View v = LayoutInflater.from(context).inflate(R.layout.check_box_dialog, null);//得到加载view
                loadingDialog.setContentView(v);
                v.findViewById(R.id.tip).setVisibility(View.GONE);
                tipText = (TextView) v.findViewById(R.id.tip_txt);//提示文字
                tipText.setText(context.getResources().getString(R.string.videoso_download_tip2));
                tipText.setTextSize(18);

                final Button confirmButton = (Button) v.findViewById(R.id.confirm);
                final Button cancelButton = (Button) v.findViewById(R.id.cancle);
                cancelButton.setVisibility(View.VISIBLE);
                confirmButton.setText(context.getResources().getString(R.string.videoso_download_confirm));
                cancelButton.setText(context.getResources().getString(R.string.videoso_download_cancel));

                if (downloadProgress == -2) {
                    tipText.setText(context.getResources().getString(R.string.videso_download_retry));
                }

                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tipText.setText(String.format(context.getResources().getString(R.string.videoso_downloading_tip), "0%"));
                        confirmButton.setVisibility(View.GONE);
                        cancelButton.setVisibility(View.GONE);
                        startDownload();
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 取消按钮
                        loadingDialog.dismiss();
                        loadingDialog = null;
                        // Sends -1 so the caller learns the user declined; no progress value or
                        // result code uses -1.
                        handler.sendEmptyMessage(-1);
                    }
                });
            } else {
                if (tipText != null && downloadProgress >= 0) {
                    //更新下载进度
                    tipText.setText(String.format(context.getResources().getString(R.string.videoso_downloading_tip), downloadProgress + "%"));
                }
                loadingDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载文件
     *
     * @param uri      远程资源
     * @param destFile 文件
     */
    public int downloadFile(String uri, File destFile) {
        // Returns one of the DownloadResultType codes. The status starts as faild and becomes
        // sucess only when the unzip completes, so every early return and caught exception reports
        // 201.
        HttpClient client = new DefaultHttpClient();
        // The URL passes through HttpClientHolder.redirect before the request is built.
        HttpGet get = new HttpGet(HttpClientHolder.redirect(uri));
        int downLoadStatus = DownloadResultType.faild.getCode();
        FileOutputStream fos = null;
        InputStream inputStream = null;
        try {
            HttpResponse response = client.execute(get);
            int retCode = response.getStatusLine().getStatusCode();
            // Any status other than 200 ends the download with faild before anything is written.
            if (retCode != 200) {
                downLoadStatus = DownloadResultType.faild.getCode();
                return downLoadStatus;
            }
            // The headers are read before streaming so the checksum can be compared once the whole
            // file is on disk.
            Header[] md5Headers = response.getHeaders("Content-MD5");
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                downLoadStatus = DownloadResultType.faild.getCode();
                return downLoadStatus;
            }

            int progressStep = 5;
            long totalSize = entity.getContentLength();
            int downloadedSize = 0;
            //下载进度，动态获取信息
            inputStream = entity.getContent();
            fos = new FileOutputStream(destFile.getAbsoluteFile());
            int readCount;
            byte[] buffer = new byte[1024];
            while ((readCount = inputStream.read(buffer)) != -1) {
                downloadedSize += readCount;
                fos.write(buffer, 0, readCount);
                // The percentage is bytes read divided by the declared length, truncated. With
                // 200000 bytes declared, 10240 bytes read gives 5.12, and 5 is sent. Reads that
                // land on the same percentage send it again. If no length is declared (-1), every
                // value is negative and no progress is sent.
                int progress = (int) (((float) downloadedSize / (float) totalSize) * 100);
                // Only multiples of 5 from 0 to 90 are posted, so they never coincide with the
                // result codes 200 to 500 or with -1.
                if (progress >= 0 && (progress % progressStep) == 0 && progress < 95 && handler != null) {
                    handler.sendEmptyMessage(progress);
                }
            }

            // 校验文件MD5
            if (md5Headers != null && md5Headers.length > 0) {
                try {
                    // Takes the text after the first colon of the header's string form, that is,
                    // the value part of "Content-MD5: value". A mismatch, or any parsing or
                    // hashing exception, deletes the file and returns faild.
                    String remoteFileMd5 = md5Headers[0].toString().split(":")[1].trim();
                    String localFileMd5 = new MD5().getMD5(destFile);
                    if (!remoteFileMd5.equals(localFileMd5)) {
                        destFile.delete();
                        downLoadStatus = DownloadResultType.faild.getCode();
                        return downLoadStatus;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    destFile.delete();
                    downLoadStatus = DownloadResultType.faild.getCode();
                    return downLoadStatus;
                }
            }
            // 解压缩文件
            try {
                // Unpacks into filesDir, where areLibsInstalled looks; a failed unzip leaves the
                // status at faild.
                FileUtil.unzip(destFile, filesDir);
                downLoadStatus = DownloadResultType.sucess.getCode();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // 删除zip文件
                FileUtil.deleteRecursively(destFile);

                // This finally block runs on success and failure alike. The archive is removed
                // first, and then, if both libraries are present, even from an earlier install,
                // the player is pointed at filesDir and libsLoaded is set.
                if (areLibsInstalled()) {
                    //设置so文件下载目录
                    BVideoView.setNativeLibsDirectory(filesDir);
                    libsLoaded = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            downLoadStatus = DownloadResultType.faild.getCode();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                }
            }

            //very important! 释放链接数
            client.getConnectionManager().shutdown();
        }

        return downLoadStatus;
    }

    /**
     * 开始下载
     */
    public void startDownload() {
        try {
            // Without Wi-Fi it shows a toast and returns without sending anything to the handler,
            // so a caller waiting for a result code gets none.
            if (!NetToolUtil.isWifi(context)) {
                ToastUtil.showSingleToastResId(context.getApplicationContext(), R.string.no_wifi);
                return;
            }

            // The CPU type reported by the first request selects the URL returned by the second. A
            // nonzero error from either request, or an empty URL, is reported as noSupport.
            VersionManager.getInstance().getCurrentSystemCpuTypeAndFeature(timeoutMs, apiKey, secretKey, new VersionManager.RequestCpuTypeAndFeatureCallback() {
                @Override
                public void onComplete(VersionManager.CPU_TYPE cpu, int errCode) {
                    if (errCode == 0) {
                        VersionManager.getInstance().getDownloadUrlForCurrentVersion(timeoutMs, cpu, apiKey, secretKey, new VersionManager.RequestDownloadUrlForCurrentVersionCallback() {
                            @Override
                            public void onComplete(String url, int errCode) {
                                if (errCode == 0 && !StringUtil.isEmpty(url)) {
                                    //下载文件
                                    File destFile = new File(context.getCacheDir(), zipFileName);
                                    int downloadStatus = downloadFile(url, destFile);
                                    if (handler != null) {
                                        handler.sendEmptyMessage(downloadStatus);
                                    }
                                } else if (handler != null) {
                                    handler.sendEmptyMessage(VideoReadyHandler.DownloadResultType.noSupport.getCode());
                                }
                            }
                        });
                    } else {
                        if (handler != null) {
                            handler.sendEmptyMessage(VideoReadyHandler.DownloadResultType.noSupport.getCode());
                        }
                    }
                }
            });
        } catch (Exception e) {
            // An exception while starting the requests is reported as noSupport, the same code
            // used for an unsupported device.
            e.printStackTrace();
            if (handler != null) {
                handler.sendEmptyMessage(VideoReadyHandler.DownloadResultType.noSupport.getCode());
            }
        }
    }

}
