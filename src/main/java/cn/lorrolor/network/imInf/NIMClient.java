/*
 * A process-wide singleton that keeps one NIMLogicManager per siteid (the config's appkey) and
 * records the userId each manager was created for. That record is keyed by the manager's hashCode
 * as a string. init either does nothing for a repeat call, reports an existing live manager as
 * connected, or tears the old manager down and creates and connects a new one. pulishMessage
 * routes a message to the manager for a siteid, and disconnectAllConnection tears all managers
 * down.
 */
package cn.lorrolor.network.imInf;

import android.text.TextUtils;
import android.util.Log;

import cn.lorrolor.network.imInf.config.NIMClientConfig;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.network.message.NIMMessage;
import cn.lorrolor.network.netcore.NIMLogicManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 网络层与用户交互时对象
 */
public class NIMClient {

    /**
     * volatile is needed for the double-checked locking in getInstance, so that no thread sees a
     * partly built instance.
     */
    private static volatile NIMClient nimClient;
    private Map<String, NIMLogicManager> siteid2ConnectionMap = new ConcurrentHashMap<>();//网络层执行层管理器映射
    /**
     * Maps a manager's hashCode string to the userId from its config; init compares this value
     * with the incoming userId.
     */
    private Map<String, String> connectionGetuserMap = new ConcurrentHashMap<>();
    private NIMCallback nimCallback;
    private String siteid;
    private boolean isConnecting;

    /**
     * Measured in milliseconds; lastConnectTime is one field shared by all siteids and is updated
     * only when a new connection is created.
     */
    private long reConnectInterval = 10000;//用户前后两次连接的间隔
    private long lastConnectTime;//用户最后的连接时间

    /**
     * Set at the start of every init call, even one that returns early; connect measures elapsed
     * time from it when it reuses a manager.
     */
    private long connInitStart;
    private long connInitEnd;


    private NIMClient() {

    }

    public static NIMClient getInstance() {
        if (nimClient == null) {
            synchronized (NIMClient.class) {
                if (nimClient == null) {
                    nimClient = new NIMClient();
                }
            }
        }
        return nimClient;
    }

    public void init(NIMClientConfig nimClientConfig, NIMCallback nimCallback) {
        connInitStart = System.currentTimeMillis();
        if (null == nimClientConfig || null == nimCallback) {
            return;
        }
        this.nimCallback = nimCallback;
        this.siteid = nimClientConfig.get_appkey();
        if (TextUtils.isEmpty(siteid)) {
            return;
        }

        NLogger.t("IMCC-连接").i("创建新连接，当前siteid：%s", siteid);
        NIMLogicManager imManager = siteid2ConnectionMap.get(siteid);

        String userid_input = nimClientConfig.get_userId();
        isConnecting = false;
        long now = System.currentTimeMillis();

        // Example: init for the same user 3000 ms after a new connection gives 3000 < 10000, so
        // isConnecting becomes true and the call does nothing, with no callback; at 12000 ms the
        // checks below run instead.
        if (null != imManager) {
            String userid = connectionGetuserMap.get(String.valueOf(imManager.hashCode()));
            // 同一用户在重连间隔内再次初始化时，不重复连接
            if (now - lastConnectTime < reConnectInterval && userid_input.equals(userid)) {
                isConnecting = true;
            }
        }

        if (!isConnecting) {
            NLogger.t("IMCC-连接").i("初始化 ，配置信息：%s", nimClientConfig.toString());
            if (null != imManager) {
                String userid = connectionGetuserMap.get(String.valueOf(imManager.hashCode()));
                // Same user with either transport up: the manager is kept and success is reported
                // at once; otherwise it is torn down and replaced.
                if (userid_input.equals(userid) && (imManager.mqttConnectionSuccess || imManager.httpConnectSuccess)) {
                    connect(siteid, true);
                    return;
                }
                clearConnection(siteid, imManager);
            }
            isConnecting = true;
            // Only this path updates the timestamp, so reused or skipped calls do not extend the
            // interval.
            lastConnectTime = now;
            createConnection(nimClientConfig, nimCallback, siteid);
            connect(siteid, false);
        }
    }

    /**
     * 创建连接
     *
     * @param nimClientConfig
     * @param nimCallback
     * @param userid
     */
    public void createConnection(NIMClientConfig nimClientConfig, NIMCallback nimCallback, String userid) {
        NLogger.t("IMCC-连接").i("创建新连接，userid：%s", userid);
        NIMLogicManager imManager = new NIMLogicManager();
        imManager.initManager(nimClientConfig, nimCallback);
        // The key is the third argument, which init passes as siteid.
        siteid2ConnectionMap.put(userid, imManager);
        connectionGetuserMap.put(String.valueOf(imManager.hashCode()), nimClientConfig.get_userId());
    }

    /**
     * 把上一个连接清理掉
     */
    private void clearConnection(String siteid, NIMLogicManager manager) {
        NLogger.t("IMCC-连接").i("断开上一个连接, 缓存中的连接数量: " + siteid2ConnectionMap.size());
        // The old manager is disconnected first and then dropped from both maps, so no lookup can
        // return it afterwards.
        manager.disconnectAll(-1);
        siteid2ConnectionMap.remove(siteid);
        connectionGetuserMap.remove(String.valueOf(manager.hashCode()));
    }

    /**
     * 执行连接
     */
    private void connect(String siteid, boolean hasConnected) {
        // Reuse path: no network work happens; the elapsed time is logged and status 10 goes
        // straight to the callback.
        if (hasConnected) {
            connInitEnd = System.currentTimeMillis();
            NLogger.t("请求时间").i("IM 连接总耗时: " + (connInitEnd - connInitStart));
            nimCallback.onLoginStatus(siteid, 10);
            NLogger.t("IMCC-连接").i("存在可用连接 ，直接返回成功状态 10");
        } else {
            NLogger.t("IMCC-连接").i("发起新连接");
            // A manager always exists here because init calls createConnection right before this
            // call.
            siteid2ConnectionMap.get(siteid).connectNIM();
        }
    }

    /**
     * 发送消息
     *
     * @param siteid
     * @param message
     */
    public void pulishMessage(String siteid, NIMMessage message) {
        Log.i("imtest", "22222");
        NLogger.t("IMCC-连接-消息").i("用户调用 发送消息");
        NIMLogicManager imManager = siteid2ConnectionMap.get(siteid);
        // An unknown siteid drops the message without any callback.
        if (imManager != null) {
            imManager.sendMessage(message);
        }
    }

    /**
     * 关闭连接
     */
    public void disconnectAllConnection() {
        NLogger.t("IMCC-连接-断开").e("用户主动断开连接  20");
        for (Map.Entry<String, NIMLogicManager> entry : siteid2ConnectionMap.entrySet()) {
            // Every manager is told to disconnect with code 2, and then both maps are emptied, so
            // the next init creates a new connection.
            entry.getValue().disconnectAll(2);
        }
        siteid2ConnectionMap.clear();
        connectionGetuserMap.clear();
    }
}
