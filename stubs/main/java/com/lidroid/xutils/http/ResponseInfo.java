/*
 * Stand-in for xUtils 2.x (not served by any registry we reach): a small replacement, written
 * from this app's calls, of the members the app uses.
 */
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {

    public final T result;
    public final int statusCode;

    public ResponseInfo(T result, int statusCode) {
        this.result = result;
        this.statusCode = statusCode;
    }
}
