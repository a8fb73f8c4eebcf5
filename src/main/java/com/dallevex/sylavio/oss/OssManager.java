/*
 * Uploads local files to Alibaba Cloud OSS through one shared client and reports progress and
 * outcome on the UI thread. The lazily created singleton builds its OSSClient once, with a
 * credential provider that asks MyApplication for a token each time the client requests
 * credentials. Each upload call checks its arguments, takes a numeric id and queues the put on the
 * AppExecutors executor. Callbacks are posted through the application's UI handler and carry that
 * id and the object key.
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
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.dallevex.sylavio.MyApplication;
import com.sylavio.base.AppExecutors;

import java.io.File;
import java.util.Locale;

public class OssManager {

    /**
     * Built once in the constructor and shared by every upload.
     */
    private OSSClient ossClient;
    /**
     * Source of upload ids; it is pre-incremented, so the first id is 1 and a returned 0 marks a
     * rejected call.
     */
    private int uploadCount;

    private static OssManager instance;

    /**
     * Synchronized so concurrent first calls create only one instance and one client.
     */
    public static synchronized OssManager getInstance() {
        if (instance == null) {
            instance = new OssManager();
        }
        return instance;
    }

    private OssManager() {
        initClient();
    }

    /**
     * Each method gets the id returned by upload plus the object key, so one callback can serve
     * several uploads.
     */
    public interface UploadCallback {
        void onSuccess(final int id, final String objectKey, final String url);

        void onProgress(final int id, final String objectKey, final int progress);

        void onFailure(final int id, final String objectKey, final String msg);
    }

    private void initClient() {
        final MyApplication app = MyApplication.getInstance();
        // Builds the token from the application's OssTokenResult, or returns null when the
        // application has none.
        OSSFederationCredentialProvider credentialProvider = new OSSFederationCredentialProvider() {
            @Override
            public OSSFederationToken getFederationToken() {
                OssTokenResult sts = app.getOssToken();
                if (sts != null) {
                    return new OSSFederationToken(sts.accessKeyId, sts.accessKeySecret, sts.securityToken,
                            sts.expiration);
                }
                return null;
            }
        };
        // The endpoint is read once here; the success URL reads it again as each upload finishes.
        String endPoint = app.getOssEndpoint();

        ossClient = new OSSClient(app, endPoint, credentialProvider);
    }

    public int upload(final String bucket, final String key, final String path, final UploadCallback callback) {
        // A blank bucket, key or path throws instead of returning 0.
        if (TextUtils.isEmpty(bucket) || TextUtils.isEmpty(key) || TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("invalid params for upload, bucket:" + bucket + ", key:" + key + ", path:" + path);
        }
        File file = new File(path);
        // A missing or zero-length file returns 0 and no callback is ever called.
        if (file.length() > 0 && file.exists()) {
            Log.d("OSS", "OssModule upload bucket:" + bucket + ", key:" + key);
            // Taken before queuing, so the caller gets the id at once and can match later
            // callbacks to it.
            final int id = ++uploadCount;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    String url = null;
                    String msg = null;
                    try {
                        PutObjectRequest put = new PutObjectRequest(bucket, key, path);
                        put.setProgressCallback(new OSSProgressCallback() {
                            @Override
                            public void onProgress(Object o, long cur, long total) {
                                reportProgress((PutObjectRequest) o, cur, total);
                            }

                            public void reportProgress(PutObjectRequest r, long cur, long total) {
                                // Computed in long, then cut to a whole percent; for example 512
                                // of 2048 bytes gives 25.
                                final int progress = (int) (cur * 100 / total);
                                Log.d("OSS", "OssModule upload key:" + key + ", progress:" + progress);
                                // Progress arrives off the UI thread, so it is posted to the UI
                                // handler first.
                                MyApplication.getInstance().getUiHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            callback.onProgress(id, key, progress);
                                        }
                                    }
                                });
                            }
                        });
                        // Blocks this executor thread until the put completes or throws.
                        PutObjectResult result = ossClient.putObject(put);
                        // The URL puts the bucket in front of the endpoint host and adds the key
                        // as the path, so bucket b, host E and key k give b.E/k after the scheme.
                        if (result != null) {
                            // the endpoint without its leading "http://"
                            url = String.format(Locale.ENGLISH, "http://%s.%s/%s", bucket, MyApplication.getInstance().getOssEndpoint().substring(7), key);
                        }
                    } catch (ClientException e) {
                        e.printStackTrace();
                        msg = e.getMessage();
                    } catch (ServiceException e) {
                        e.printStackTrace();
                        msg = e.getMessage();
                    } catch (Throwable e) {
                        e.printStackTrace();
                        msg = e.getMessage();
                    }
                    Log.d("OSS", "OssModule upload key:" + key + " url:" + url + ", msg:" + msg);
                    // With no callback the upload still runs and only the log records the result.
                    if (callback != null) {
                        final String finalUrl = url;
                        final String finalError = msg;
                        MyApplication.getInstance().getUiHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // An empty URL means failure: an exception set msg, or putObject
                                // returned null and msg is still null.
                                if (TextUtils.isEmpty(finalUrl)) {
                                    callback.onFailure(id, key, finalError);
                                } else {
                                    callback.onSuccess(id, key, finalUrl);
                                }
                            }
                        });
                    }
                }
            };
            // upload returns without waiting for the put.
            AppExecutors.getInstance().getExecutor().execute(runnable);
            return id;
        } else {
            Log.e("OSS", "OssModule upload with un-existed file!");
            return 0;
        }
    }
}
