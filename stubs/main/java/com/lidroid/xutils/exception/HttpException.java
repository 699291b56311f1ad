// Stand-in for xUtils 2 (not served by a registry): a small replacement on Apache HttpClient 4.5.
package com.lidroid.xutils.exception;

/** A failed request: the HTTP status, or 0 when no answer came. */
public class HttpException extends Exception {
    /**
     * Has no getter, unlike xUtils's getExceptionCode().
     */
    private final int exceptionCode;

    public HttpException(int exceptionCode, String detailMessage) {
        super(detailMessage);
        this.exceptionCode = exceptionCode;
    }

    @Override
    public String toString() {
        return "HttpException(" + exceptionCode + "): " + getMessage();
    }
}
