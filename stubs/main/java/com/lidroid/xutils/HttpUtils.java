// Stand-in for xUtils 2 (not served by a registry): a small replacement on Apache HttpClient 4.5.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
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

    /**
     * Unlike xUtils 2, whose send returns an HttpHandler that can cancel the request and reports
     * progress to the callback, this stub returns nothing, cannot be cancelled, and calls only
     * onSuccess or onFailure.
     */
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
                try (CloseableHttpClient client = HttpClients.custom().setSSLSocketFactory(TLS).build();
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

    /**
     * TLS through the platform's sockets: HttpClient's own TLS factory needs org.apache.http classes
     * newer than the ones that Android still carries, which take their place at run time.
     */
    private static final LayeredConnectionSocketFactory TLS = new LayeredConnectionSocketFactory() {
        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
                InetSocketAddress local, HttpContext context) throws IOException {
            Socket s = socket != null ? socket : createSocket(context);
            if (local != null) s.bind(local);
            s.connect(remote, timeout);
            return createLayeredSocket(s, host.getHostName(), remote.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
                throws IOException {
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
            ssl.startHandshake();
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, ssl.getSession())) {
                ssl.close();
                throw new SSLPeerUnverifiedException("host name does not match " + target);
            }
            return ssl;
        }
    };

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
