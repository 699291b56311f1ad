// Stand-in for xUtils 2 (not served by a registry): a small replacement on Apache HttpClient 4.5.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Sends a request off the main thread and answers its callback on the main looper: the body of a
 * 2xx answer to onSuccess, any other status or an I/O error to onFailure.
 */
public class HttpUtils {
    private static final ExecutorService pool = Executors.newCachedThreadPool();
    private static final Handler main = new Handler(Looper.getMainLooper());

    public <T> void send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
        send(method, url, null, callBack);
    }

    public <T> void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
            final RequestCallBack<T> callBack) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                HttpRequest request = new HttpRequest(method, url);
                if (params != null) {
                    request.setEntity(params.getBodyEntity());
                    if (params.getContentType() != null) request.setHeader("Content-Type", params.getContentType());
                }
                try (CloseableHttpClient client = HttpClients.createDefault();
                        CloseableHttpResponse response = client.execute(request)) {
                    int status = response.getStatusLine().getStatusCode();
                    String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
                    if (status / 100 == 2) {
                        answer(callBack, body, null);
                    } else {
                        answer(callBack, null, new HttpException(status, body));
                    }
                } catch (Exception e) {
                    answer(callBack, null, new HttpException(0, String.valueOf(e)));
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> void answer(final RequestCallBack<T> callBack, final String body, final HttpException error) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    callBack.onSuccess(new ResponseInfo<T>((T) body));
                } else {
                    callBack.onFailure(error, error.getMessage());
                }
            }
        });
    }
}
