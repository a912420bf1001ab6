/*
 * Runs one site's IM session on the shared pool. initManager must come first: it makes a fresh
 * session id, the message creater and both connections, each registered under its server url.
 * connectNIM then tries the mqtt path and falls back to one http handshake, and either way the
 * outcome reaches the NIMCallback as a status, 10 meaning usable. The volatile flags are shared
 * between the connections, the pool tasks and the callers; they decide which route a send takes
 * and whether late results still count. disconnectAll stops everything and reports its code as a
 * status.
 */
package cn.lorrolor.network.netcore;

import android.text.TextUtils;

import cn.lorrolor.http.NtThreadPools;
import cn.lorrolor.network.connect.http.IMHttpConnection;
import cn.lorrolor.network.connect.mqtt.NIMMqttConnection;
import cn.lorrolor.network.imInf.NIMCallback;
import cn.lorrolor.network.imInf.config.NIMClientConfig;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.network.message.NIMMessage;
import cn.lorrolor.network.message.NIMMessageCreater;

import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 一个站点的 IM 连接：先走 mqtt 长连接，长连接不可用时走 http 短连接；
 * 心跳、轮询拉取消息、收发消息与断开都由这里调度。
 */
public class NIMLogicManager {
    private static final long KALIVE_INTERVAL = 30000; // 长连接心跳间隔

    public NIMMessageCreater creater;
    public String sessionId;
    public volatile long lastMsgTime;
    /**
     * The highest version delivered so far. It starts at 0, so the first versioned message always
     * passes, and the repeating pull asks from it.
     */
    public volatile long localMaxVersion;
    /**
     * The interval of the current pull task, as last set by startPullMessageTask.
     */
    public volatile long nextCheckInterval;
    public volatile boolean mqttConnectionSuccess;
    public volatile boolean httpConnectSuccess;

    private NIMClientConfig config;
    private NIMCallback callback;
    private IMHttpConnection httpConnection;
    private NIMMqttConnection mqttConnection;
    private final ScheduledExecutorService pool = NtThreadPools.getInstance().getThread();
    private ScheduledFuture<?> pullTask;
    private ScheduledFuture<?> kaliveTask;
    /**
     * Only disconnectAll writes this, and it writes true, so after it a successful mqtt handshake
     * just disconnects again and shortConnect does nothing.
     */
    private volatile boolean disconnected;
    /**
     * Serialises short handshakes, so two fallbacks can't both run shortConnectIM.
     */
    private final Object shortConnectLock = new Object();

    public void initManager(NIMClientConfig config, NIMCallback callback) {
        this.config = config;
        this.callback = callback;
        // A new 32-hex-character session id for each initManager, shared with the creater for
        // handshakes.
        sessionId = UUID.randomUUID().toString().replace("-", "");
        creater = new NIMMessageCreater(config, sessionId);
        httpConnection = new IMHttpConnection(config, this);
        httpConnection.register(config.get_http_serverUrl());
        mqttConnection = new NIMMqttConnection(config, this);
        // An empty broker url still registers the connection; register only skips the url lookup
        // entry.
        mqttConnection.register(config.get_mqtt_brokerUrl());
    }

    /**
     * 有长连接地址时先建长连接（连接、订阅、握手），任何一步失败都改用短连接。
     */
    public void connectNIM() {
        // Without a broker url the mqtt path is skipped and only the short connection is tried.
        if (TextUtils.isEmpty(config.get_mqtt_brokerUrl())) {
            shortConnect();
            return;
        }
        mqttConnection.start();
        mqttConnection.longHandshakeConnection(new NConnectionCallback() {
            @Override
            public void onSuccessed() {
                if (disconnected) {
                    // disconnectAll came while the handshake was under way: end the session it opened.
                    mqttConnection.initiativeDisconnect();
                    return;
                }
                // The flag is set before the status callback, so a send triggered by that success
                // already goes over mqtt.
                mqttConnectionSuccess = true;
                NLogger.t("IMCC-连接-长").i("长连接握手成功  10");
                callback.onLoginStatus(config.get_appkey(), 10);
                // The first heartbeat runs 30 s after success, and each later one 30 s after the
                // previous one ends.
                kaliveTask = pool.scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        mqttConnection.sendKalive();
                    }
                }, KALIVE_INTERVAL, KALIVE_INTERVAL, TimeUnit.MILLISECONDS);
            }

            @Override
            public void onFailed() {
                // Ignored once mqtt has succeeded, so a later failure report doesn't start a short
                // connection next to it.
                if (!mqttConnectionSuccess) {
                    NLogger.t("IMCC-连接-长").e("长连接失败，改用短连接");
                    shortConnect();
                }
            }
        });
    }

    /** 短连接握手，在线程池里执行；2 为成功，其余为失败，以该值作为状态回调。 */
    private void shortConnect() {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (shortConnectLock) {
                    // A second fallback, or one queued before disconnectAll, returns here without
                    // a handshake or a status.
                    if (httpConnectSuccess || disconnected) {
                        return;
                    }
                    int result = httpConnection.shortConnectIM();
                    NLogger.t("IMCC-连接-短").i("短连接握手结果: %s", result);
                    // Result 2 is reported as status 10; any other result, say 5, is reported as 5
                    // and leaves the flag false.
                    httpConnectSuccess = result == 2;
                    callback.onLoginStatus(config.get_appkey(), httpConnectSuccess ? 10 : result);
                }
            }
        });
    }

    /** 长连接可用时走长连接，否则在线程池里走短连接。 */
    public void sendMessage(NIMMessage message) {
        // Only the mqtt flag is checked; otherwise the message takes the http route on the pool
        // even if no short handshake has succeeded.
        if (mqttConnectionSuccess) {
            mqttConnection.publish(message);
        } else {
            onLongConnectionSendMsgFailed(message);
        }
    }

    /**
     * The http send runs on the pool, so the caller's thread doesn't wait for the request.
     */
    public void onLongConnectionSendMsgFailed(final NIMMessage message) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                httpConnection.sendMessage(message.getType(), message);
            }
        });
    }

    /**
     * 推送与拉取可能带来同一条消息：带版本号的消息只在版本号大于本地最大版本号时交给上层。
     */
    public synchronized void receiveMessage(NIMMessage message) {
        long version = message.getVersionid();
        if (version != 0) {
            if (version <= localMaxVersion) {
                return;
            }
            localMaxVersion = version;
        }
        lastMsgTime = System.currentTimeMillis();
        callback.onReceiveMessage(message);
    }

    /**
     * A one-off pull from the given version, unlike the repeating task, which reads
     * localMaxVersion at each run.
     */
    public void pullMessage(final long version) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                httpConnection.pullMessage(version);
            }
        });
    }

    /** 每隔 interval 毫秒从本地最大版本号拉取消息，替换之前的拉取任务。 */
    public synchronized void startPullMessageTask(long interval) {
        stopPullMsgTask();
        nextCheckInterval = interval;
        pullTask = pool.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // localMaxVersion is read at each run, so every pull starts from what was last
                // delivered.
                httpConnection.pullMessage(localMaxVersion);
            }
        }, interval, interval, TimeUnit.MILLISECONDS);
    }

    public synchronized void stopPullMsgTask() {
        if (pullTask != null) {
            // cancel(false) lets a pull that is already running finish.
            pullTask.cancel(false);
            pullTask = null;
        }
    }

    public void stopKalive() {
        ScheduledFuture<?> task = kaliveTask;
        if (task != null) {
            task.cancel(false);
        }
    }

    /**
     * Only the flag is cleared; because of that, the early return in shortConnect no longer
     * applies and the next fallback does a new handshake.
     */
    public void setShortConnectionException() {
        NLogger.t("IMCC-连接-短").e("短连接异常");
        httpConnectSuccess = false;
    }

    /** mqtt 断开后长连接不再可用：停止心跳，消息改走短连接。 */
    public void updataMqttStatus(boolean status) {
        // true changes nothing; only a drop is acted on.
        if (!status) {
            mqttConnectionSuccess = false;
            stopKalive();
        }
    }

    /** 断开长连接，停止所有任务，并以 code 回调连接状态。 */
    public void disconnectAll(int code) {
        // Set first, so handshake and short-connect results that arrive afterwards are dropped.
        disconnected = true;
        // The session is ended explicitly only when the mqtt handshake had succeeded.
        if (mqttConnectionSuccess) {
            mqttConnection.initiativeDisconnect();
        }
        mqttConnection.clearSoure(); // the old session ends on its own client; the next connection builds its own
        mqttConnectionSuccess = false;
        httpConnectSuccess = false;
        stopKalive();
        stopPullMsgTask();
        // Unregistering after the tasks stop leaves a url's lookup entry in place if a newer
        // connection has registered the same url since.
        httpConnection.unregister();
        mqttConnection.unregister();
        NLogger.t("IMCC-连接-断开").i("断开连接  %s", code);
        // Reported even when nothing was connected; Lorrolor then sets imLive to false unless the
        // code is 10.
        callback.onLoginStatus(config.get_appkey(), code);
    }
}
