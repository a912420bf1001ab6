/*
 * Wraps one shared OkHttpClient for synchronous POST and GET calls, and reports results as a
 * string map. Key "10" holds the body on HTTP 200, and key "20" holds either a status-code message
 * or an exception's text. xnPost adds the caller's headers, sends "param" as a JSON body when
 * "action" is "json", and handles a 3xx reply itself by posting the same data to its Location. The
 * single instance comes from a lazy holder class, and the client is built on its first use.
 */
package cn.lorrolor.network.connect.http;

import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 专门用于http的处理，目前只适用于短连接。
 * 使用okhttp
 */
public class IMHttpUitls {
    /**
     * create() installs these only when both are non-null; otherwise the client keeps OkHttp's
     * default TLS setup. They are read only when the shared client is first built.
     */
    X509TrustManager trustManager;
    SSLSocketFactory sSLSocketFactory ;
    /**
     * Static, so every request shares one client and its connection pool.
     */
    private static OkHttpClient sClient;

    public Map<String, String> doPost(String contentUrl, Map<String, String> queryMap,
                                      Map<String, String> headerMap) {
        return xnPost(contentUrl, queryMap, headerMap);
    }

    /**
     * The same result map as doPost: "10" holds the body on HTTP 200, "20" the status or error text.
     */
    public Map<String, String> doGet(String contentUrl) {
        Map<String, String> resultMap = new HashMap<String, String>();
        // The try-with-resources closes the response on every path.
        try (Response response = client().newCall(new Request.Builder().url(checkUrl(contentUrl)).build()).execute()) {
            if (response.code() == 200) {
                resultMap.put("10", response.body().string());
            } else {
                resultMap.put("20", "状态码　：" + response.code());
            }
        } catch (Exception e) {
            resultMap.put("20", e.getLocalizedMessage());
        }
        return resultMap;
    }

    private IMHttpUitls() {
    }

    public static IMHttpUitls getInstance() {
        return XNHttpUitlsFactory.instance;
    }

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * creates the instance exactly once.
     */
    private static class XNHttpUitlsFactory {
        private static IMHttpUitls instance = new IMHttpUitls();
    }

    public Object readResolve() {
        return getInstance();
    }


    private String checkUrl(String contentUrl) {
        return contentUrl;
    }

    private Map<String, String> xnPost(String contentUrl, Map<String, String> queryMap,
                                       Map<String, String> headerMap) {
        contentUrl = checkUrl(contentUrl);
        Request.Builder request = new Request.Builder();
        RequestBody formBody = null;
        // This header is added even when no body is built.
        request.addHeader("Content-Type", "application/json");
        Map<String, String> resultMap = new HashMap<String, String>();
        try {
            if (headerMap != null && headerMap.size() != 0) {
                for (Map.Entry<String,String> header : headerMap.entrySet()) {
                    request.addHeader(header.getKey(), header.getValue());
                }
            }
            if (queryMap != null) {
                // A null queryMap, or any action other than "json", leaves the body null; OkHttp
                // then rejects post(null) with an exception whose text ends up in "20".
                if ("json".equals(queryMap.get("action"))) {
                    formBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                            queryMap.get("param"));
                }
            }
            request.post(formBody).url(contentUrl);
            Response response = client().newCall(request.build()).execute();
            int responseCode = response.code();
            if (responseCode == 200) {
                // string() reads the whole body and closes it, which releases this response.
                String responseContent = response.body().string();
                Log.i("拉取历史消息响应", responseContent);
                resultMap.put("10", responseContent);
            } else if (responseCode / 100 == 3) {
                String url = response.headers().get("Location");
                response.close();
                resultMap = xnPost(url, queryMap, headerMap);
            } else {
                response.close();
                resultMap.put("20", "状态码　：" + responseCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            resultMap.put("20", e.getLocalizedMessage());
        }
        return resultMap;
    }

    private OkHttpClient client() {
        // Built on first use and then reused by every later request.
        if (sClient == null) {
            synchronized (OkHttpClient.class) {
                if (sClient == null) {
                    sClient = create();
                }
            }
        }
        return sClient;
    }

    private OkHttpClient create() {
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        List<Protocol> protocols = new ArrayList<>();
        // Limits the client to HTTP/1.1.
        protocols.add(Protocol.HTTP_1_1);
        builder.protocols(protocols);
        // Connecting may take up to 30 s and each read up to 10 s before the call fails into "20".
        builder.connectTimeout(30L,TimeUnit.SECONDS)
               .readTimeout(10L,TimeUnit.SECONDS)
               .followRedirects(true);
        if (sSLSocketFactory != null && trustManager != null){
            builder.sslSocketFactory(sSLSocketFactory,trustManager);
        }
        OkHttpClient c = builder.build();
        // The dispatcher limit applies to asynchronous calls; the execute() calls in this class
        // run on the caller's thread.
        c.dispatcher().setMaxRequestsPerHost(10);
        return c;
    }
}
