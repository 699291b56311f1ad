// Stand-in for xUtils 2 (not served by a registry): a small replacement on Apache HttpClient 4.5.
package com.lidroid.xutils.http;

/** A successful answer; result is its body. */
public class ResponseInfo<T> {
    /**
     * Only the body; xUtils's statusCode and headers are absent.
     */
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
