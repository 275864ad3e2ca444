/*
 * Stand-in for xUtils 2.x (not served by any registry we reach): a small replacement, written
 * from this app's calls, of the members the app uses.
 */
package com.lidroid.xutils.http.client;

public class HttpRequest {

    public enum HttpMethod {
        GET, POST, PUT, DELETE
    }
}
