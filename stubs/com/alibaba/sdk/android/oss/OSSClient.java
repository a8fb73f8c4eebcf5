package com.alibaba.sdk.android.oss;

import android.content.Context;

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.sylavio.util.network.HttpClientHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

/**
 * Small working replacement for the Aliyun OSS SDK's client (the SDK is not served): putObject
 * stores the file's bytes with an HTTP PUT to http(s)://{bucket}.{endpoint host}/{objectKey}, the
 * address the object is then read from, carrying the STS token in x-oss-security-token and, as
 * a signed OSS URL does, in the security-token query parameter. It goes
 * through the app's HTTP client, so with a stand-in backend set the bytes land there under the
 * path /{objectKey}. Blocking: call it off the main thread.
 */
public class OSSClient {
    private final HttpUrl endpoint;
    private final OSSCredentialProvider credentialProvider;

    public OSSClient(Context context, String endpoint, OSSCredentialProvider credentialProvider) {
        this.endpoint = endpoint == null ? null : HttpUrl.parse(endpoint.contains("://") ? endpoint : "http://" + endpoint);
        this.credentialProvider = credentialProvider;
    }

    public PutObjectResult putObject(final PutObjectRequest request) throws ClientException, ServiceException {
        if (endpoint == null) {
            throw new ClientException("endpoint is not set");
        }
        OSSFederationToken token = credentialProvider instanceof OSSFederationCredentialProvider
                ? ((OSSFederationCredentialProvider) credentialProvider).getFederationToken() : null;
        if (token == null) {
            throw new ClientException("Can't get a federation token");
        }
        final File file = new File(request.getUploadFilePath());
        if (!file.isFile()) {
            throw new ClientException("file does not exist: " + request.getUploadFilePath());
        }
        HttpUrl url = endpoint.newBuilder().host(request.getBucketName() + "." + endpoint.host())
                .encodedPath("/").addPathSegments(request.getObjectKey())
                .addQueryParameter("security-token", token.getSecurityToken() == null ? "" : token.getSecurityToken()).build();
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("application/octet-stream");
            }

            @Override
            public long contentLength() {
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                OSSProgressCallback<PutObjectRequest> progress = request.getProgressCallback();
                long total = file.length();
                long written = 0;
                byte[] buffer = new byte[8192];
                InputStream in = new FileInputStream(file);
                try {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        sink.write(buffer, 0, n);
                        written += n;
                        if (progress != null) {
                            progress.onProgress(request, written, total);
                        }
                    }
                } finally {
                    in.close();
                }
            }
        };
        // The Authorization header holds only the temporary key id, with no signature, and the
        // temporary secret key is never used. The OSS SDK instead sends "OSS id:signature",
        // signing each request with that secret.
        Request put = new Request.Builder().url(url).put(body)
                .header("x-oss-security-token", token.getSecurityToken() == null ? "" : token.getSecurityToken())
                .header("Authorization", "OSS " + token.getTempAK())
                .build();
        try {
            Response response = HttpClientHolder.client.newCall(put).execute();
            try {
                if (!response.isSuccessful()) {
                    throw new ServiceException(response.code(), "upload failed: HTTP " + response.code());
                }
                return new PutObjectResult(response.code(), response.header("ETag"));
            } finally {
                response.close();
            }
        } catch (IOException e) {
            throw new ClientException(e.getMessage(), e);
        }
    }
}
