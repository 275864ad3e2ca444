/*
 * Stand-in for xUtils 2.x (not served by any registry we reach): a small replacement, written
 * from this app's calls, of the members the app uses.
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

    public HttpException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public HttpException(int exceptionCode, String message) {
        // Unlike xUtils, the code is not kept.
        super(message);
    }
}
