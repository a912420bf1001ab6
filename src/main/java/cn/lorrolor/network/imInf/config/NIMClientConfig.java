/*
 * Carries everything one IM connection needs. Lorrolor.connect fills it from the site id, the
 * account's ntid and token and the server settings, and NIMLogicManager and NIMMessageCreater read
 * it back through the getters. The setters do no checks, so empty or null values reach those
 * readers unchanged.
 */
package cn.lorrolor.network.imInf.config;

/**
 * IM 连接配置
 */
public class NIMClientConfig {
    private String appkey;          // siteid
    private String userId;          // ntid
    /**
     * Goes out in the handshake message and is kept out of toString.
     */
    private String token;
    private String httpServerUrl;   // 短连接地址
    private String mqttBrokerUrl;   // 长连接地址，为空时只用短连接
    /**
     * Lorrolor.connect sets a new 32-character id for each connect.
     */
    private String mqttClientId;
    private String ca;              // 长连接 ssl 的 CA 证书（PEM）

    public String get_appkey() {
        return appkey;
    }

    public void set_appkey(String appkey) {
        this.appkey = appkey;
    }

    public String get_userId() {
        return userId;
    }

    public void set_userId(String userId) {
        this.userId = userId;
    }

    public String get_token() {
        return token;
    }

    public void set_token(String token) {
        this.token = token;
    }

    public String get_http_serverUrl() {
        return httpServerUrl;
    }

    public void set_http_serverUrl(String httpServerUrl) {
        this.httpServerUrl = httpServerUrl;
    }

    public String get_mqtt_brokerUrl() {
        return mqttBrokerUrl;
    }

    public void set_mqtt_brokerUrl(String mqttBrokerUrl) {
        this.mqttBrokerUrl = mqttBrokerUrl;
    }

    public String get_mqtt_clientId() {
        return mqttClientId;
    }

    public void set_mqtt_clientId(String mqttClientId) {
        this.mqttClientId = mqttClientId;
    }

    public String getCa() {
        return ca;
    }

    public void setCa(String ca) {
        this.ca = ca;
    }

    /** The token is left out, as the SDK's logs do elsewhere. */
    @Override
    public String toString() {
        // ca is reduced to none or set, so the certificate text never fills a log line; an empty
        // string counts as none.
        return "NIMClientConfig{appkey=" + appkey + ", userId=" + userId + ", httpServerUrl=" + httpServerUrl
                + ", mqttBrokerUrl=" + mqttBrokerUrl + ", mqttClientId=" + mqttClientId
                + ", ca=" + (ca == null || ca.isEmpty() ? "none" : "set") + "}";
    }
}
