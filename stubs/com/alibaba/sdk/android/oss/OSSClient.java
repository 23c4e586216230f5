// A stand-in for the Aliyun OSS Android SDK, written from the app's callers (com/hm/aliyun/oss/OSSController.kt).
// A small working client of the replacement server's storage endpoint (stubs/stubserver/StubServer.java),
// plain HTTP with java.net.HttpURLConnection, path style: {endpoint}/{bucket}/{key}.
//   PUT stores the body (200, ETag = upper-case MD5); GET returns the bytes or 404; DELETE answers 204;
//   GET {endpoint}/{bucket}/?prefix=P answers every full key under P, one per line, sorted.
// The endpoint is the one the app passes (the server hands out http://localhost:<port> at login).
// Asynchronous calls run on this client's worker threads and call back there.
package com.alibaba.sdk.android.oss;

import android.content.Context;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.*;
import java.io.*;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests go out as plain path-style HTTP with no request signature and no retry, since
 * maxErrorRetry is never read, unlike the SDK, which signs each request with the credentials and
 * retries failed ones.
 */
public class OSSClient {
    private final String endpoint;
    private final OSSCredentialProvider credentials;
    private final ClientConfiguration conf;
    private final ExecutorService pool;

    public OSSClient(Context context, String endpoint, OSSCredentialProvider credentialProvider, ClientConfiguration conf) {
        if (endpoint == null || endpoint.trim().isEmpty()) throw new IllegalArgumentException("endpoint is empty");
        String e = endpoint.trim();
        while (e.endsWith("/")) e = e.substring(0, e.length() - 1);
        this.endpoint = e.contains("://") ? e : "http://" + e;
        this.credentials = credentialProvider;
        this.conf = conf != null ? conf : new ClientConfiguration();
        this.pool = Executors.newFixedThreadPool(Math.max(1, this.conf.getMaxConcurrentRequest()), r -> {
            Thread t = new Thread(r, "oss-client");
            t.setDaemon(true);
            return t;
        });
    }

    public OSSAsyncTask<PutObjectResult> asyncPutObject(PutObjectRequest request,
            OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
        return run(request, callback, () -> putObject(request));
    }

    public OSSAsyncTask<GetObjectResult> asyncGetObject(GetObjectRequest request,
            OSSCompletedCallback<GetObjectRequest, GetObjectResult> callback) {
        return run(request, callback, () -> getObject(request));
    }

    public OSSAsyncTask<ListObjectsResult> asyncListObjects(ListObjectsRequest request,
            OSSCompletedCallback<ListObjectsRequest, ListObjectsResult> callback) {
        return run(request, callback, () -> listObjects(request));
    }

    public OSSAsyncTask<DeleteObjectResult> asyncDeleteObject(DeleteObjectRequest request,
            OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult> callback) {
        return run(request, callback, () -> deleteObject(request));
    }

    public ListObjectsResult listObjects(ListObjectsRequest request) throws ClientException, ServiceException {
        String prefix = request.getPrefix() == null ? "" : request.getPrefix();
        String delimiter = request.getDelimiter();
        int max = request.getMaxKeys() == null ? 100 : request.getMaxKeys();
        HttpURLConnection c = open("GET", request.getBucketName(), "", "prefix=" + enc(prefix));
        String text = new String(answer(c, null, null, null), StandardCharsets.UTF_8);
        ListObjectsResult result = new ListObjectsResult();
        for (String key : text.split("\n")) {
            if (result.getObjectSummaries().size() >= max) break;
            if (key.isEmpty() || !key.startsWith(prefix)) continue;
            // a key with the delimiter after the prefix lies in a "sub-folder": not listed
            if (delimiter != null && !delimiter.isEmpty() && key.indexOf(delimiter, prefix.length()) >= 0) continue;
            result.getObjectSummaries().add(new OSSObjectSummary(key));
        }
        return result;
    }

    /** A URL the app can read the object from; the replacement endpoint needs no signature. */
    public String presignConstrainedObjectURL(String bucketName, String objectKey, long expiredTimeInSeconds) {
        // expiredTimeInSeconds is ignored and the URL carries no signature or expiry, unlike the
        // SDK, whose presigned URL stops working after that time.
        return url(bucketName, objectKey, null);
    }

    public String presignPublicObjectURL(String bucketName, String objectKey) {
        return url(bucketName, objectKey, null);
    }

    // ------------------------------------------------------------------ requests

    private PutObjectResult putObject(PutObjectRequest request) throws ClientException, ServiceException {
        File file = new File(request.getUploadFilePath());
        HttpURLConnection c = open("PUT", request.getBucketName(), request.getObjectKey(), null);
        long total = file.length();
        c.setDoOutput(true);
        c.setFixedLengthStreamingMode(total);
        OSSProgressCallback<PutObjectRequest> progress = request.getProgressCallback();
        try (InputStream in = new FileInputStream(file); OutputStream out = c.getOutputStream()) {
            byte[] buf = new byte[64 * 1024];
            long done = 0;
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                done += n;
                if (progress != null) progress.onProgress(request, done, total);
            }
        } catch (IOException e) {
            throw new ClientException("upload of " + request.getObjectKey() + " failed: " + e, e);
        }
        String eTag = c.getHeaderField("ETag");
        answer(c, request.getObjectKey(), null, null);
        return new PutObjectResult(eTag == null ? null : eTag.replace("\"", ""));
    }

    private GetObjectResult getObject(GetObjectRequest request) throws ClientException, ServiceException {
        HttpURLConnection c = open("GET", request.getBucketName(), request.getObjectKey(), null);
        byte[] body = answer(c, request.getObjectKey(), request, request.getProgressListener());
        // The whole body is read into memory before the result is returned, whereas the SDK hands
        // back a stream that still reads from the connection.
        return new GetObjectResult(body.length, new ByteArrayInputStream(body));
    }

    private DeleteObjectResult deleteObject(DeleteObjectRequest request) throws ClientException, ServiceException {
        answer(open("DELETE", request.getBucketName(), request.getObjectKey(), null), request.getObjectKey(), null, null);
        return new DeleteObjectResult();
    }

    // ------------------------------------------------------------------ plumbing

    private interface Call<R> {
        R call() throws ClientException, ServiceException;
    }

    private <Q, R> OSSAsyncTask<R> run(Q request, OSSCompletedCallback<Q, R> callback, Call<R> call) {
        return new OSSAsyncTask<>(pool.submit(() -> {
            R result;
            try {
                result = call.call();
            } catch (ClientException e) {
                OSSLog.logInfo(e.toString());
                if (callback != null) callback.onFailure(request, e, null);
                return;
            } catch (ServiceException e) {
                OSSLog.logInfo(e.toString());
                if (callback != null) callback.onFailure(request, null, e);
                return;
            } catch (RuntimeException e) {
                if (callback != null) callback.onFailure(request, new ClientException(e.toString(), e), null);
                return;
            }
            if (callback != null) callback.onSuccess(request, result);
        }));
    }

    private String url(String bucket, String key, String query) {
        StringBuilder s = new StringBuilder(endpoint).append('/').append(enc(bucket)).append('/');
        String[] parts = key.split("/", -1);
        for (int i = 0; i < parts.length; i++) s.append(i == 0 ? "" : "/").append(enc(parts[i]));
        return query == null ? s.toString() : s + "?" + query;
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private HttpURLConnection open(String method, String bucket, String key, String query) throws ClientException {
        String u = url(bucket, key, query);
        OSSLog.logInfo(method + " " + u);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection(Proxy.NO_PROXY);
            c.setRequestMethod(method);
            c.setConnectTimeout(conf.getConnectionTimeout());
            c.setReadTimeout(conf.getSocketTimeout());
            c.setUseCaches(false);
            if (credentials instanceof OSSStsTokenCredentialProvider)
                c.setRequestProperty("x-oss-security-token", ((OSSStsTokenCredentialProvider) credentials).getSecurityToken());
            return c;
        } catch (IOException e) {
            throw new ClientException("cannot reach " + u + ": " + e, e);
        }
    }

    /** Reads the answer: the body on 2xx (reporting progress when asked), else a ServiceException. */
    private <Q> byte[] answer(HttpURLConnection c, String key, Q request, OSSProgressCallback<Q> progress)
            throws ClientException, ServiceException {
        try {
            int status = c.getResponseCode();
            boolean ok = status / 100 == 2;
            InputStream in = ok ? c.getInputStream() : c.getErrorStream();
            long total = c.getContentLengthLong();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream i = in) {
                    byte[] buf = new byte[64 * 1024];
                    for (int n; (n = i.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        if (ok && progress != null) progress.onProgress(request, out.size(), Math.max(total, out.size()));
                    }
                }
            }
            if (!ok) {
                // The error code comes from the status alone, where the SDK reads it from the XML
                // error body the service returns.
                String code = status == 404 ? (key == null || key.isEmpty() ? "NoSuchBucket" : "NoSuchKey") : String.valueOf(status);
                throw new ServiceException(status, "HTTP " + status + " for " + c.getURL(), code,
                        new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new ClientException("request to " + c.getURL() + " failed: " + e, e);
        } finally {
            c.disconnect();
        }
    }
}
