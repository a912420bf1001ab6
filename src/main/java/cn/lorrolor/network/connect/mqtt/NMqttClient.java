/*
 * Wraps one Paho asynchronous MQTT client for one site and passes every connection, message and
 * subscription outcome on to a NIMMqttConnection. initMqttClient must run first, since it builds
 * the options, the temp-directory file persistence, the offline buffer and the client, and then
 * starts the first connect. isMqttConnected is set by connectComplete and cleared by
 * connectionLost or a successful disconnect. publish and subscribe act only while it is true, so
 * they belong after connectComplete. isMqttConnecting keeps a second connect from starting while
 * one is still pending.
 */
package cn.lorrolor.network.connect.mqtt;

import android.text.TextUtils;

import cn.lorrolor.network.imInf.utils.NLogger.NLogger;

import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

/**
 * mqtt 长连接
 */
public class NMqttClient implements MqttCallbackExtended {

    /**
     * Built once in initMqttClient and reused by every later mqttConnect; it is null until then.
     */
    private MqttConnectOptions conOpt;
    /**
     * Receives all outcomes; it can be replaced through setNIMMqttConnection, and only
     * updataMqttStatus checks it for null before use.
     */
    private NIMMqttConnection connection;
    private MqttAsyncClient client;
    private String tcpUrl;
    private String clientId;
    /**
     * When non-empty, it is turned into the socket factory by CAManager.checkCA; when empty,
     * Paho's default factory is used.
     */
    private String ca;//证书


    private String siteid;
    /**
     * Gates publish and subscribe: while false, both return without calling Paho or any listener.
     */
    private boolean isMqttConnected = false; //长连接是否连接成功
    boolean isMqttConnecting = false;//长连接是否在连接中

    public String getSiteid() {
        return siteid;
    }


    /**
     * Only stores the values; no Paho object exists until initMqttClient runs.
     */
    public NMqttClient(String tcpUrl, String clientId, NIMMqttConnection connection, String siteid, String ca) {
        this.connection = connection;
        this.clientId = clientId;
        this.tcpUrl = tcpUrl;
        this.siteid = siteid;
        this.ca = ca;
    }

    public void setNIMMqttConnection(NIMMqttConnection conn) {
        connection = conn;
    }

    /**
     * 初始化长连接
     */
    public int initMqttClient() {
        //长连接采用文件方式存储连接信息, 存储路径为系统临时目录
        try {
            // Returns -1 here and for any exception during setup; 0 means only that a connect was
            // started, and the real outcome arrives later through connectComplete or the connect
            // listener.
            if (TextUtils.isEmpty(tcpUrl) || TextUtils.isEmpty(clientId)) {
                return -1;
            }
            NLogger.t("IMCC-连接-MQTT").i("tcp : " + tcpUrl + "  clientId : " + clientId);

            // Automatic reconnect is switched off below, so after connectionLost a new connection
            // is made only when mqttConnect is called again.
            conOpt = new MqttConnectOptions();

            conOpt.setUserName("<MQTT_USERNAME>");
            conOpt.setPassword("<MQTT_PASSWORD>".toCharArray());

            // 设置是否清空session,这里如果设置为false表示服务器会保留客户端的连接记录，
            //这里设置为true表示每次连接到服务器都以新的身份连接
            conOpt.setCleanSession(true);
            // 设置连接的超时时间 单位为秒
            conOpt.setConnectionTimeout(10);
            // 关闭自动重连
            conOpt.setAutomaticReconnect(false);
            // 设置会话心跳时间 单位为秒
            conOpt.setKeepAliveInterval(60);

            if (!TextUtils.isEmpty(ca)) {
                conOpt.setSocketFactory(CAManager.checkCA(ca));
            }

            // In-flight message state is kept in files under the JVM temp directory rather than in
            // memory.
            String tmpDir = System.getProperty("java.io.tmpdir");
            MqttDefaultFilePersistence dataStore = new MqttDefaultFilePersistence(tmpDir);

            client = new MqttAsyncClient(tcpUrl, clientId, dataStore);

            // 回调
            client.setCallback(this);

            // With the buffer on, Paho holds up to 5000 messages published while its transport is
            // down instead of throwing, which covers the time before connectionLost clears
            // isMqttConnected.
            DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
            disconnectedBufferOptions.setBufferEnabled(true);
            disconnectedBufferOptions.setBufferSize(5000);
            client.setBufferOpts(disconnectedBufferOptions);

            mqttConnect();
            return 0;
        } catch (Exception exception) {
            exception.printStackTrace();
            return -1;
        }
    }


    /**
     * Clears the flag first so publish and subscribe stop at once, then reports the lost state; no
     * reconnect is attempted here.
     */
    @Override
    public void connectionLost(Throwable cause) {
        isMqttConnected = false;
        updataMqttStatus(isMqttConnected);
        NLogger.t("IMCC-连接-MQTT").i("mqtt失去连接");
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        NLogger.t("IMCC-连接-MQTT").i("mqtt 发送完成");
    }

    /**
     * Runs on Paho's callback thread and hands each message to the connection unchanged.
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) {
        connection.messageArrived(topic, message);
        NLogger.t("IMCC-连接-MQTT").i("mqtt接收到消息");
    }

    /**
     * The flag is set before mqttConnectSuccessed so that a subscribe or publish issued from
     * inside that callback passes the isMqttConnected check.
     */
    @Override
    public void connectComplete(boolean reconnect, String serverURI) {

        NLogger.t("IMCC-连接-MQTT").i("mqtt连接完成end end end");
        isMqttConnected = true;
        connection.mqttConnectSuccessed();
        updataMqttStatus(isMqttConnected);
    }

    //登录连接
    public void mqttConnect() {
        // Only one connect is in flight at a time. The flag is cleared by the listener's onSuccess
        // or onFailure, or when connect throws before it starts.
        if (isMqttConnecting) {
            return;
        }
        isMqttConnecting = true;
        // onSuccess only clears the pending flag; marking the link as connected is left to
        // connectComplete.
        IMqttActionListener conListener = new IMqttActionListener() {

            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                isMqttConnecting = false;
                NLogger.t("IMCC-连接-MQTT").i("mqtt连接成功");
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                NLogger.t("IMCC-连接-MQTT").i("mqtt连接失败");
                isMqttConnecting = false;
                connection.mqttConnectFailed(exception);
            }
        };
        try {
            client.connect(conOpt, null, conListener);
        } catch (Exception exception) {
            // A connect that fails before it starts is reported as a failed status, and the
            // in-progress flag is cleared so that a later mqttConnect can try again.
            isMqttConnecting = false;
            // This reports the failed status by calling connection directly, not through the
            // null-checked updataMqttStatus.
            connection.updataMqttStatus(false);
            exception.printStackTrace();
        }
    }

    /**
     * 发布消息
     *
     * @param topicName 主题
     * @param qos       消息等级
     * @param message   消息
     */
    public void publish(String topicName, int qos, byte[] message, final NSendMessageCallback callback) {
        NLogger.t("IMCC-连接-MQTT").i("长连接...发送消息 topic: %s", topicName);
        NLogger.t("IMCC-连接-MQTT").i("mqtt连接发送消息");
        MqttMessage mqttMessage = new MqttMessage(message);
        mqttMessage.setQos(qos);
        // Sent without the retained flag, so the broker keeps no copy for later subscribers.
        mqttMessage.setRetained(false);

        IMqttActionListener pubListener = new IMqttActionListener() {

            @Override
            public void onSuccess(IMqttToken asyncActionToken) {

                NLogger.t("IMCC-连接-MQTT").i("mqtt连接发送消息  成功");
                callback.onSuccessed();
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                NLogger.t("IMCC-连接-MQTT").i("mqtt连接发送消息  失败");
                callback.onFailed();

            }
        };
        // When not connected, nothing is sent and neither onSuccessed nor onFailed is called, so
        // the caller gets no reply for that message.
        if (isMqttConnected) {
            try {
                client.publish(topicName, mqttMessage, null, pubListener);
            } catch (MqttException e) {
                NLogger.t("IMCC-连接-MQTT").i("mqtt连接发送消息  失败" + e.getMessage());

                connection.updataMqttStatus(false);
                callback.onFailed();
            }
        }

    }


    /**
     * 订阅
     *
     * @param topics 主题
     */
    public void subscribe(final String[] topics) {

        NLogger.t("IMCC-连接-MQTT").i("mqtt 订阅");
        try {

            IMqttActionListener subListener = new IMqttActionListener() {

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {

                    NLogger.t("IMCC-连接-MQTT").i("mqtt 订阅  成功");
                    NLogger.t("IMCC-连接-MQTT").i("订阅topics: %s",  Arrays.asList(topics).toString());
                    connection.mqttSubscribeSuccessed();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                    NLogger.t("IMCC-连接-MQTT").i("mqtt 订阅  失败");
                    connection.mqttSubscribeFailed(exception);
                }
            };

            try {
                // Like publish, this does nothing while disconnected, and then neither
                // subscription callback fires.
                if (isMqttConnected) {
                    client.subscribe(topics, new int[]{1, 1}, "Subscribe context", subListener);
                }
            } catch (Exception exception) {
                // On a synchronous failure, the connection's sources are cleared before the failed
                // status is reported.
                connection.clearSoure();
                connection.updataMqttStatus(false);
                exception.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 断开连接
     */
    public void disconnect() {
        NLogger.t("IMCC-连接-MQTT").i("mqtt 发送断开");
        // Paho does not call connectionLost for a disconnect the client asked for, so onSuccess
        // must clear isMqttConnected itself; after a failure the flag stays as it was.
        IMqttActionListener discListener = new IMqttActionListener() {

            @Override
            public void onSuccess(IMqttToken asyncActionToken) {

                NLogger.t("IMCC-连接-MQTT").i("mqtt 断开成功");
                isMqttConnected = false;
                connection.mqttDisConnectSuccessed();
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                NLogger.t("IMCC-连接-MQTT").i("mqtt 断开失败");
                connection.mqttDisConnectFailed();
            }
        };
        try {
            // Before initMqttClient the client is null, so the call does nothing and no listener
            // fires.
            if (null != client) {
                client.disconnect("Disconnect context", discListener);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * 取消订阅
     *
     * @param topics 主题
     */
    public void unsubscribe(final String[] topics) {
        NLogger.t("IMCC-连接-MQTT").i("mqtt 反订阅");
        IMqttActionListener subListener = new IMqttActionListener() {

            @Override
            public void onSuccess(IMqttToken asyncActionToken) {

                NLogger.t("IMCC-连接-MQTT").i("mqtt 反订阅 成功");
                connection.mqttUnsubscribeSuccessed();
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                NLogger.t("IMCC-连接-MQTT").i("mqtt 反订阅 失败");
                connection.mqttUnsubscribeFailed();
            }
        };
        // Unlike subscribe, there is no connected check; a synchronous failure, including an unset
        // client, is only printed and no listener fires.
        try {
            client.unsubscribe(topics, "unSubscrib context", subListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //更新mqtt成功或失败
    public void updataMqttStatus(boolean isSuccess) {
        if (null != connection) {
            connection.updataMqttStatus(isSuccess);
        }
    }
}
