/*
 * Uploads a local file to an Alibaba Cloud OSS bucket and reports progress and the result back on
 * the UI thread. One lazily created instance owns a single OSSClient. Its credentials come from
 * the application's current OSS token each time the SDK asks for them. Each upload call checks its
 * arguments and gets a numeric id, then runs the put request on the shared background executor.
 * Progress, success and failure callbacks are posted to the application's UI handler carrying that
 * id and the caller's tag, so callers can match them to their request.
 */
package com.dallevex.sylavio.oss;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.dallevex.sylavio.MyApplication;
import com.sylavio.base.AppExecutors;

import java.io.File;
import java.util.Locale;

public class OssUploader {
    /**
     * Built once in the constructor and shared by every background upload task.
     */
    private OSSClient ossClient;
    /**
     * Counter for upload ids, pre-incremented so the first id is 1 and 0 stays free as the
     * "rejected" result of upload.
     */
    private int uploadCount;

    public static interface UploadListener {
        void onSuccess(int id, String key, String path, String url, int tag);

        void onProgress(int id, String key, String path, int progress, int tag);

        void onFailure(int id, String key, String path, String msg, int tag);
    }

    private static OssUploader instance;

    /**
     * Synchronized so that concurrent first calls create only one instance, and so only one
     * OSSClient.
     */
    public synchronized static OssUploader getInstance() {
        if (instance == null) {
            instance = new OssUploader();
        }
        return instance;
    }

    private OssUploader() {
        initClient();
    }

    private void initClient() {
        final MyApplication app = MyApplication.getInstance();
        // Reads the token from the application each time the SDK asks, so a token refreshed in the
        // application is picked up without rebuilding the client; with no token available the
        // provider returns null.
        OSSFederationCredentialProvider credentialProvider = new OSSFederationCredentialProvider() {
            @Override
            public OSSFederationToken getFederationToken() {
                OssTokenResult tokenResult = app.getOssToken();
                if (tokenResult != null) {
                    return new OSSFederationToken(tokenResult.accessKeyId, tokenResult.accessKeySecret,
                            tokenResult.securityToken, tokenResult.expiration);
                }
                return null;
            }
        };
        ossClient = new OSSClient(app, app.getOssEndpoint(), credentialProvider);
    }

    /**
     * Requires non-empty bucket, key and path, else throws IllegalArgumentException. Returns 0
     * without any callback for a missing or empty file; otherwise returns the new id right away
     * while the transfer continues in the background.
     */
    public int upload(final String bucket, final String key, final String path, final UploadListener listener,
                      final int tag) {
        if (TextUtils.isEmpty(bucket) || TextUtils.isEmpty(key) || TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException(
                    "invalid params for upload, bucket:" + bucket + ", key:" + key + ", path:"
                            + path);
        }
        File file = new File(path);
        // A missing file also reports length 0, so both checks lead to the same early return of 0.
        if (file.length() <= 0 || !file.exists()) {
            Log.e("OSS", "OssModule upload with un-existed file!");
            return 0;
        }
        Log.d("OSS", "OssModule upload bucket:" + bucket + ", key:" + key);
        final int id = ++uploadCount;
        AppExecutors.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String url = null, msg = null;
                try {
                    PutObjectRequest put = new PutObjectRequest(bucket, key, path);
                    put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                        @Override
                        public void onProgress(PutObjectRequest putObjectRequest, long current, long total) {
                            // Multiplying as longs before the cast keeps large byte counts from
                            // overflowing; e.g. current 512 of total 2048 gives 100 * 512 / 2048 =
                            // 25.
                            int progress = (int) (100 * current / total);
                            Log.d("OSS", "OssModule upload key:" + key + ", progress:" + progress);
                            MyApplication.getInstance().getUiHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onProgress(id, key, path, progress, tag);
                                    }
                                }
                            });
                        }
                    });
                    if (ossClient.putObject(put) != null) {
                        url = String.format(Locale.ENGLISH, "http://%s.%s/%s", bucket,
                                MyApplication.getInstance().getOssEndpoint().substring("http://".length()), key);
                    }
                } catch (ClientException e) {
                    e.printStackTrace();
                    msg = e.getMessage();
                } catch (ServiceException e) {
                    e.printStackTrace();
                    msg = e.getMessage();
                } catch (Throwable t) {
                    t.printStackTrace();
                    msg = t.getMessage();
                }
                Log.d("OSS", "OssModule upload key:" + key + " url:" + url + ", msg:" + msg);
                if (listener != null) {
                    final String urlCopy = url;
                    final String msgCopy = msg;
                    MyApplication.getInstance().getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Outcome is decided by the URL alone: a null putObject result leaves
                            // both url and msg null and is reported as a failure with a null
                            // message.
                            if (TextUtils.isEmpty(urlCopy)) {
                                listener.onFailure(id, key, path, msgCopy, tag);
                            } else {
                                listener.onSuccess(id, key, path, urlCopy, tag);
                            }
                        }
                    });
                }
            }
        });
        return id;
    }

}
