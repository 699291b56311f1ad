// Stand-in for xUtils 2 (not served by a registry): a small replacement on Apache HttpClient 4.5.
package com.lidroid.xutils.http;

import org.apache.http.HttpEntity;

/** The body of a request and its content type. */
public class RequestParams {
    /**
     * Holds only a body entity; xUtils's addBodyParameter and addHeader are absent.
     */
    private HttpEntity bodyEntity;
    private String contentType;

    public void setBodyEntity(HttpEntity bodyEntity) {
        this.bodyEntity = bodyEntity;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public HttpEntity getBodyEntity() {
        return bodyEntity;
    }

    public String getContentType() {
        return contentType;
    }
}
