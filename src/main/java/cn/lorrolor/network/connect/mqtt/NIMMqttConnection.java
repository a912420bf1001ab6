/*
 * Runs an IM long connection over MQTT by pushing order bytes onto a blocking queue that one
 * worker thread drains, so connect, subscribe, handshake and teardown steps run one at a time.
 * NMqttClient callbacks queue the next order: connect success leads to subscribe, subscribe
 * success leads to the handshake publish, and unsubscribe success or failure leads to disconnect.
 * A static map keyed by broker URL lets instances share one NMqttClient. Incoming protobuf
 * messages on the receive topic go either to NIMLogicManager or, for result type 8, finish the
 * handshake or trigger teardown.
 */
package cn.lorrolor.network.connect.mqtt;

import android.text.TextUtils;

import cn.lorrolor.network.connect.BaseConnection;
import cn.lorrolor.network.imInf.config.NIMClientConfig;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.network.message.NIMMessage;
import cn.lorrolor.network.message.protocal.NetWorkMessageProbuf;
import cn.lorrolor.network.netcore.NConnectionCallback;
import cn.lorrolor.network.netcore.NIMLogicManager;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

public class NIMMqttConnection extends BaseConnection implements Runnable {

    /**
     * Order codes taken by run() and also stored in currentConnectState, so the state field holds
     * the last order taken rather than a confirmed connection state.
     */
    private static final byte ORDER_CONNECT = 0;            // 建立连接
    private static final byte ORDER_CONNECT_SUBSCRIBE = 1;  // 订阅通道
    private static final byte ORDER_CONNECT_PUBLISH = 2;    // 发布握手消息
    public static final byte ORDER_DISCONNECT = 3;         // 关闭连接
    private static final byte ORDER_DISCONNECT_UNSUBSCRIBE = 4;  // 取消订阅通道
    private static final byte ORDER_DISCONNECT_PUBLISH = 5;    // 发布断开连接

    /**
     * Shared by every instance and keyed by broker URL; nimDisconnect and clearSoure clear the
     * whole map, not just this instance's entry.
     */
    private static Map<String, NMqttClient> nMqttClientMap = new ConcurrentHashMap<>();

    private NIMLogicManager imManager;

    private NMqttClient nMqttClient;

    /**
     * Maps the receive topic to the appkey so messageArrived can stamp each incoming message with
     * its siteid.
     */
    private Map<String, String> topic2siteid = new ConcurrentHashMap<>();
    private String tcpUrl;
    private String ca;
    private String clientId;
    private String siteid;
    /**
     * Set only through updataMqttStatus; createMqtt reads it to decide whether a cached client
     * must reconnect.
     */
    private boolean mqttStatus;
    private boolean hasSubscribed; // 是否已经订阅成功
    /**
     * Timestamps used only for duration logging; IMHandStart is taken before the 200 ms sleep in
     * run(), which is why 200 is subtracted when the handshake time is logged.
     */
    private long mqttConnectEnd;
    private long mqttSubEnd;
    private long IMHandEnd;
    private long mqttConnectStart;
    private long mqttSubStart;
    private long IMHandStart;
    /**
     * Unbounded queue of pending orders; receiveOrder skips an order that is already pending, so
     * each code appears at most once at a time.
     */
    private LinkedBlockingQueue<Byte> orderQueue;
    public Thread mqttThread;

    private NConnectionCallback nCallback;

    //区别下行消息和上行消息的topic
    private String receiveMessageTopic;  //c/im/{siteid}/message/{userId}/{sessionId}
    private String publishMessageTopic;  //s/im/{siteid}/message/{userId}/{sessionId}
    private String handshakeTopic;       //s/im/{siteid}/route/{userId}/{sessionId}

    /**
     * Topic without the session id; it is subscribed and unsubscribed together with the receive
     * topic, but messageArrived only handles the exact receive topic.
     */
    public String mqttBaseTopic;
    public byte currentConnectState;

    /**
     * run() holds this lock for its whole loop, so only one thread can execute the order loop at a
     * time.
     */
    private final byte[] runLock = new byte[0];


    /**
     * Topics are built from the appkey, userId and imManager.sessionId, so the session id must
     * already be set. An empty URL or client id only prints a stack trace and construction
     * continues. Any exception is swallowed, but the queue and thread are still created, so
     * start() can still run.
     */
    public NIMMqttConnection(NIMClientConfig clientConfig, NIMLogicManager imManager) {
        this.imManager = imManager;
        try {
            String url = clientConfig.get_mqtt_brokerUrl();
            String clientid = clientConfig.get_mqtt_clientId();

            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(clientid)) {
                new Exception("params are null").printStackTrace();
            }
            tcpUrl = url;
            clientId = clientid;

            siteid = clientConfig.get_appkey();
            handshakeTopic = "s/im/" + siteid + "/route/" + clientConfig.get_userId() + "/" + imManager.sessionId;
            publishMessageTopic = "s/im/" + siteid + "/message/" + clientConfig.get_userId() + "/" + imManager.sessionId;
            receiveMessageTopic = "c/im/" + siteid + "/message/" + clientConfig.get_userId() + "/" + imManager.sessionId;
            mqttBaseTopic = "c/im/" + siteid + "/message/" + clientConfig.get_userId();

            // A fresh instance reports the disconnect state until the first order is taken.
            currentConnectState = ORDER_DISCONNECT;

            topic2siteid.put(receiveMessageTopic, clientConfig.get_appkey());
            NLogger.t("IMCC-连接-长").i("初始化, url: %s,  clientID: %s", tcpUrl, clientId);

            ca = clientConfig.getCa();
        } catch (Exception e) {
            e.printStackTrace();
        }

        orderQueue = new LinkedBlockingQueue<>();
        // The thread is only created here; start() launches it.
        mqttThread = new Thread(this);
    }

    /**
     * 开启连接 线程
     */
    public void start() {
        // Drops stale orders before the worker begins.
        orderQueue.clear();
        try {
            // Thread.start throws if called twice; the exception is swallowed, so later calls on
            // the same instance do nothing.
            mqttThread.start();
        } catch (Exception e) {
        }
    }

    /**
     * Reuses the cached client for this URL when there is one. If that client is not connected, it
     * reconnects and queues subscribe. If it is connected, this instance has already subscribed
     * and the client's siteid differs from this one, it goes straight to the handshake. Otherwise
     * it queues subscribe. A new client queues nothing here; the next step waits for
     * mqttConnectSuccessed.
     */
    private void createMqtt() {
        nMqttClient = nMqttClientMap.get(tcpUrl);
        if (nMqttClient != null) {
            boolean isReSub = nMqttClient.getSiteid().equals(siteid);
            nMqttClient.setNIMMqttConnection(this);
            if (!mqttStatus) {
                nMqttClient.mqttConnect();
                receiveOrder(ORDER_CONNECT_SUBSCRIBE);
            } else if (hasSubscribed && !isReSub) {
                receiveOrder(ORDER_CONNECT_PUBLISH);
            } else {
                receiveOrder(ORDER_CONNECT_SUBSCRIBE);
            }
            NLogger.t("IMCC-连接-长").i("mqtt 已存在");
        } else {
            NLogger.t("IMCC-连接-长").i("创建mqtt");
            nMqttClient = new NMqttClient(tcpUrl, clientId, this, siteid, ca);
            nMqttClient.initMqttClient();
            // Cached so that a later instance with the same URL takes the reuse branch above.
            nMqttClientMap.put(tcpUrl, nMqttClient);
        }
    }

    @Override
    public void run() {
        synchronized (runLock) {
            while (orderQueue != null) {
                try {
                    // Blocks until an order arrives; an interrupt is ignored and the loop waits
                    // again.
                    byte order = orderQueue.take();
                    NLogger.t("IMCC-连接-长").i("长连接当前状态: %s", order);
                    currentConnectState = order;
                    switch (order) {
                        case ORDER_CONNECT:
                            mqttConnectStart = System.currentTimeMillis();
                            createMqtt();
                            break;
                        case ORDER_CONNECT_SUBSCRIBE:
                            // For a reused, already connected client, the logged connect time
                            // covers only the time from ORDER_CONNECT to here.
                            mqttSubStart = mqttConnectEnd = System.currentTimeMillis();
                            NLogger.t("请求时间").i("mqtt 连接耗时: " + (mqttConnectEnd - mqttConnectStart));
                            nimSubscribe();
                            break;

                        case ORDER_CONNECT_PUBLISH:
                            IMHandStart = mqttSubEnd = System.currentTimeMillis();
                            NLogger.t("请求时间").i("mqtt 订阅耗时: " + (mqttSubEnd - mqttSubStart));
                            // Waits 200 ms after subscribing before sending the handshake; the
                            // same 200 ms is subtracted from the logged handshake time.
                            Thread.sleep(200);
                            nimConnectPublish();
                            break;

                        case ORDER_DISCONNECT:
                            nimDisconnect();
                            break;
                        case ORDER_DISCONNECT_UNSUBSCRIBE:
                            nimDisconnectUnsubscribe();
                            break;

                        case ORDER_DISCONNECT_PUBLISH:
                            nimDisconnectPublish();
                            break;
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public void receiveOrder(byte order) {
        if (orderQueue != null) {
            try {
                NLogger.t("IMCC-连接-长").i("待执行的消息池: " + orderQueue.size());
                // Example: createMqtt queues subscribe, then mqttConnectSuccessed fires before the
                // worker takes it; the second subscribe is dropped and only one runs.
                if (!orderQueue.contains(order)) {
                    orderQueue.put(order);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 发送握手消息
     */
    public void longHandshakeConnection(NConnectionCallback nCallback) {
        // Must be set before any connect step runs, because the failure callbacks and the
        // handshake result call nCallback directly.
        this.nCallback = nCallback;
        receiveOrder(ORDER_CONNECT);
    }

    /**
     * 订阅接收消息通道
     */
    private void nimSubscribe() {
        // Subscribes to both the session-specific receive topic and the base topic in one call.
        nMqttClient.subscribe(new String[]{receiveMessageTopic, mqttBaseTopic});
    }


    /**
     * Publishes a type-0 handshake to the route topic. Publish success only means delivery. The
     * handshake outcome arrives later as result type 61 in messageArrived. A publish failure or
     * thrown exception reports failure at once.
     */
    private void nimConnectPublish() {
        NIMMessage message = new NIMMessage();
        message.setType(0);
        NetWorkMessageProbuf.NetworkMessage messageProbuf = imManager.creater.messageToProbuf(message);
        NLogger.t("IMCC-连接-长-握手").i("长连接...握手消息: %s", messageProbuf.toString());
        NLogger.t("IMCC-连接-长-握手").i("长连接...握手消息 topic: %s", handshakeTopic);
        try {
            nMqttClient.publish(
                    handshakeTopic,
                    1,
                    messageProbuf.toByteArray(),
                    new NSendMessageCallback() {
                        @Override
                        public void onSuccessed() {
                            NLogger.t("IMCC-连接-长-握手").i("长连接...握手消息: mqtt 发送成功");
                        }

                        @Override
                        public void onFailed() {
                            nCallback.onFailed();
                        }
                    }
            );
        } catch (Exception e) {
            nCallback.onFailed();
        }
    }

    /**
     * Sends a type-1 keepalive whose message id is the current time in milliseconds; the server's
     * type-63 result is only logged. This calls nMqttClient directly, so unlike
     * publish(NIMMessage) it creates no client if none exists.
     */
    public void sendKalive() {
        final NIMMessage msg = new NIMMessage();
        msg.setType(1);
        msg.setMessageid(String.valueOf(System.currentTimeMillis()));
        NetWorkMessageProbuf.NetworkMessage messageProbuf = imManager.creater.messageToProbuf(msg);

        try {
            nMqttClient.publish(
                    publishMessageTopic,
                    1,
                    messageProbuf.toByteArray(),
                    new NSendMessageCallback() {
                        @Override
                        public void onSuccessed() {

                        }

                        @Override
                        public void onFailed() {
                            imManager.onLongConnectionSendMsgFailed(msg);
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void publish(final NIMMessage nimMessage) {
        NetWorkMessageProbuf.NetworkMessage messageProbuf = imManager.creater.messageToProbuf(nimMessage);
        // Goes through the private overload, which creates the client if needed; a send failure
        // hands the original message back to the manager.
        publish(publishMessageTopic, 1, messageProbuf.toByteArray(), new NSendMessageCallback() {

            @Override
            public void onSuccessed() {
                NLogger.t("IMCC-连接-消息").i("长连接...发送消息成功!");
            }

            @Override
            public void onFailed() {
                NLogger.t("IMCC-连接-消息").i("长连接...mqtt发送消息失败!");
                imManager.onLongConnectionSendMsgFailed(nimMessage);
            }
        });
    }


    /**
     * 发布
     */
    private void publish(String topicName, final int qos, byte[] payload, final NSendMessageCallback callback) {
        // When no client exists yet, createMqtt runs on the caller's thread, not on the worker
        // thread.
        if (nMqttClient == null) {
            createMqtt();
        }
        nMqttClient.publish(topicName, qos, payload, callback);
    }

    /**
     * 订阅成功回调
     */
    public void mqttSubscribeSuccessed() {
        // Recorded so a later createMqtt on a connected shared client can skip straight to the
        // handshake.
        hasSubscribed = true;
        receiveOrder(ORDER_CONNECT_PUBLISH);
    }

    /**
     * 订阅失败回调
     */
    public void mqttSubscribeFailed(Throwable exception) {
        // Clearing the flag keeps createMqtt from skipping the subscribe step next time.
        hasSubscribed = false;
        nCallback.onFailed();
    }

    /**
     * 连接成功回调
     */
    public void mqttConnectSuccessed() {
        // The duplicate check in receiveOrder keeps this from doubling a subscribe that createMqtt
        // already queued.
        receiveOrder(ORDER_CONNECT_SUBSCRIBE);

    }

    /**
     * 连接失败回调
     */
    public void mqttConnectFailed(Throwable exception) {
        nCallback.onFailed();
    }

    /**
     * 断开连接成功
     */
    public void mqttDisConnectSuccessed() {
    }

    /**
     * 断开连接失败
     */
    public void mqttDisConnectFailed() {
        nCallback.onFailed();
    }

    /**
     * 取消订阅成功
     */
    public void mqttUnsubscribeSuccessed() {
        // Success and failure of unsubscribe both continue to disconnect, so teardown always
        // finishes.
        receiveOrder(ORDER_DISCONNECT);
    }

    /**
     * 取消订阅失败
     */
    public void mqttUnsubscribeFailed() {
        receiveOrder(ORDER_DISCONNECT);
    }

    /**
     * 主动关闭通道
     */
    public void initiativeDisconnect() {
        // Only publishes a type-2 notice; the server's type-62 result then drives unsubscribe and
        // disconnect.
        receiveOrder(ORDER_DISCONNECT_PUBLISH);
    }


    /**
     * 断开连接 通知 发布
     */
    private void nimDisconnectPublish() {
        try {
            final NIMMessage msg = new NIMMessage();
            msg.setType(2);
            NetWorkMessageProbuf.NetworkMessage messageProbuf = imManager.creater.messageToProbuf(msg);
            nMqttClient.publish(publishMessageTopic, 1, messageProbuf.toByteArray(), new NSendMessageCallback() {

                @Override
                public void onSuccessed() {

                }

                @Override
                public void onFailed() {
                    imManager.onLongConnectionSendMsgFailed(msg);
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消 订阅通道
     */
    private void nimDisconnectUnsubscribe() {
        // Reset before unsubscribing so a later reuse of the shared client resubscribes.
        hasSubscribed = false;
        nMqttClient.unsubscribe(new String[]{receiveMessageTopic, mqttBaseTopic});
    }

    /**
     * 结束连接
     */
    private void nimDisconnect() {
        nMqttClient.disconnect();
        // Empties the whole shared cache, so the next createMqtt for any URL builds a new client.
        nMqttClientMap.clear();
    }


    /**
     * 从服务器收到消息
     */
    public void messageArrived(String topic, MqttMessage message) {
        // Messages on the base topic or any other topic are ignored here.
        if (!TextUtils.isEmpty(topic) && topic.equals(receiveMessageTopic)) {
            try {
                NetWorkMessageProbuf.NetworkMessage messageProbuf = NetWorkMessageProbuf.NetworkMessage.parseFrom(message.getPayload());
                // Types 5 and 6 are converted and delivered the same way; all other types except 8
                // are dropped.
                switch (messageProbuf.getType()) {
                    case 5:
                        NIMMessage messageInfo = imManager.creater.probufToMessage(messageProbuf);
                        messageInfo.setSiteid(topic2siteid.get(topic));
                        imManager.receiveMessage(messageInfo);
                        break;
                    case 6:
                        NIMMessage messageDoc = imManager.creater.probufToMessage(messageProbuf);
                        messageDoc.setSiteid(topic2siteid.get(topic));
                        imManager.receiveMessage(messageDoc);
                        break;
                    case 8:
                        // 61 is the handshake result, 62 confirms the server-side disconnect and
                        // 63 acknowledges a keepalive.
                        switch (messageProbuf.getResultMessage().getType()) {
                            case 61:
                                if (messageProbuf.getResultMessage().getResult()) {
                                    IMHandEnd = System.currentTimeMillis();
                                    NLogger.t("请求时间").i("IM 握手消息耗时: " + (IMHandEnd - IMHandStart - 200));
                                    // Success is reported before the result content is parsed, so
                                    // a JSON error below does not undo it.
                                    nCallback.onSuccessed();
                                    try {
                                        String handleResultContent = messageProbuf.getResultMessage().getContent();
                                        NLogger.t("IMCC-连接-长-握手").i("长连接发送 握手消息成功, result: %s", handleResultContent);
                                        if (!TextUtils.isEmpty(handleResultContent)) {
                                            JSONObject json = new JSONObject(handleResultContent);
                                            // The pull interval defaults to 6000 when the server
                                            // omits nextCheckInterval.
                                            long time = json.optLong("nextCheckInterval", 6000);
                                            imManager.lastMsgTime = System.currentTimeMillis();
                                            long versionid = json.optLong("versionid", 0);
                                            // Example: local 0 and server 8 sets local to 8; local
                                            // 10 and server 8 sets local to 8; local 10 and server
                                            // 15, or an equal value, pulls from 10 instead.
                                            if (imManager.localMaxVersion == 0 || imManager.localMaxVersion > versionid) {
                                                imManager.localMaxVersion = versionid;
                                            } else {
                                                imManager.pullMessage(imManager.localMaxVersion);
                                            }
                                            // The pull task starts only when the result content is
                                            // non-empty and parsed without error.
                                            imManager.startPullMessageTask(time);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // Returns instead of breaking, so a malformed result ends
                                        // handling after the stack trace.
                                        return;
                                    }
                                } else {
                                    nCallback.onFailed();
                                    NLogger.t("IMCC-连接-长-握手").e("长连接发送 握手消息失败");
                                    // A rejected handshake reports failure and starts teardown
                                    // through unsubscribe.
                                    receiveOrder(ORDER_DISCONNECT_UNSUBSCRIBE);
                                }
                                break;
                            case 62:
                                receiveOrder(ORDER_DISCONNECT_UNSUBSCRIBE);
                                NLogger.t("IMCC-连接-长-断开").e("长连接回调 断开成功");
                                break;
                            case 63:
                                NLogger.t("IMCC-连接-kalive").i("长连接发送 kalive成功");
                                break;
                        }
                        break;
                }

            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 更新mqtt 连接状态，true 已连接，false 断开连接
     */
    public void updataMqttStatus(boolean status) {
        mqttStatus = status;
        // Forwards the status so the manager sees the same connection state.
        imManager.updataMqttStatus(status);
    }

    /**
     * 清空Mqtt连接
     */
    public void clearSoure() {
        // Drops every cached client without disconnecting them, so the next createMqtt builds a
        // new client.
        if (nMqttClientMap.size() != 0) {
            nMqttClientMap.clear();
        }
    }
}
