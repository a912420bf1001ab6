package cn.lorrolor.http;

import cn.lorrolor.network.connect.http.IMHttpUitls;

import java.util.HashMap;
import java.util.Map;

/**
 * 账号中心等 http 请求。与短连接共用 IMHttpUitls 的 okhttp 客户端与结果约定：
 * "10" 为 HTTP 200 的响应体，"20" 为状态码或错误信息。
 */
public class NHttpUitls {
    private static final NHttpUitls instance = new NHttpUitls();

    private NHttpUitls() {
    }

    public static NHttpUitls getInstance() {
        return instance;
    }

    /** With action "json" the value of "param" is sent as the JSON body. */
    public Map<String, String> doPost(String url, Map<String, Object> postData) {
        Map<String, String> queryMap = new HashMap<>();
        for (Map.Entry<String, Object> entry : postData.entrySet()) {
            queryMap.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return IMHttpUitls.getInstance().doPost(url, queryMap, null);
    }

    public Map<String, String> doGet(String url) {
        return IMHttpUitls.getInstance().doGet(url);
    }
}
