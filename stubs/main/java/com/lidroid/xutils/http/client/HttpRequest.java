// Stand-in for xUtils 2 (not served by a registry): a small replacement on Apache HttpClient 4.5.
package com.lidroid.xutils.http.client;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/** A request of the given method. */
public class HttpRequest extends HttpEntityEnclosingRequestBase {
    public enum HttpMethod {
        /**
         * Only GET and POST; xUtils also lists PUT, DELETE, HEAD and others.
         */
        GET, POST
    }

    private final HttpMethod method;

    public HttpRequest(HttpMethod method, String url) {
        this.method = method;
        setURI(java.net.URI.create(url));
    }

    @Override
    public String getMethod() {
        return method.name();
    }
}
