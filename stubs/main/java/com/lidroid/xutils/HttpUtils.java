/*
 * Stand-in for xUtils 2.x (not served by any registry we reach): a small replacement, written
 * from this app's calls, of the members the app uses.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends an HTTP request off the main thread and calls back on the main thread with the body.
 */
public class HttpUtils {

    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Unlike xUtils, where send returns an HttpHandler through which the request can be cancelled,
     * this returns nothing, so a request can't be stopped and onCancelled is never called.
     */
    @SuppressWarnings("unchecked")
    public <T> void send(final HttpRequest.HttpMethod method, final String url, final RequestCallBack<T> callBack) {
        final Handler handler = new Handler(Looper.getMainLooper());
        callBack.onStart();
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method.name());
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    int status = connection.getResponseCode();
                    if (status >= 300) {
                        throw new HttpException(status, connection.getResponseMessage());
                    }
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                    in.close();
                    connection.disconnect();
                    final ResponseInfo<T> info = new ResponseInfo<T>((T) body.toString("UTF-8"), status);
                    handler.post(new Runnable() {
                        public void run() {
                            callBack.onSuccess(info);
                        }
                    });
                } catch (final Exception e) {
                    final HttpException error = e instanceof HttpException ? (HttpException) e : new HttpException(e);
                    handler.post(new Runnable() {
                        public void run() {
                            callBack.onFailure(error, error.getMessage());
                        }
                    });
                }
            }
        }).start();
    }
}
