/*
 * Runs an IM session over short HTTP posts to the server's handshake, publish and pullmessage
 * paths, each built as host + "/app/" + appkey + path. shortConnectIM posts a handshake,
 * reconciles the server's version id with the manager and starts polling. sendMessage publishes
 * messages or keep-alives, and when a reply's code is not 200 it re-handshakes and resends, with
 * at most three handshakes per failing send. pullMessage posts the pull parameters and turns each
 * returned JSON entry into an NIMMessage handed to imManager.receiveMessage. Every request goes
 * through IMHttpUitls.doPost with the token header and reads the body from the result map's "10"
 * entry, while localMaxVersion, lastMsgTime and nextCheckInterval live on the shared
 * NIMLogicManager and are updated by both the handshake and the pull parser.
 */
package cn.lorrolor.network.connect.http;

import android.text.TextUtils;
import android.util.Log;

import cn.lorrolor.network.connect.BaseConnection;
import cn.lorrolor.network.imInf.config.NIMClientConfig;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.network.message.NIMMessage;
import cn.lorrolor.network.message.protocal.NetWorkMessageProbuf;
import cn.lorrolor.network.netcore.NIMLogicManager;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 短连接
 */
public class IMHttpConnection extends BaseConnection {

    /**
     * Stays null with the no-argument constructor, in which case shortConnectIM returns 0.
     */
    private NIMClientConfig config;
    /**
     * The token is read once in the constructor, so a later change in config is not seen by
     * requests made through this instance.
     */
    private Map<String,String> header = new HashMap<>();
    private NIMLogicManager imManager;
    /**
     * No code in this class assigns pullType, so pulls always take the JSON path.
     */
    private int pullType = 0; // 1：代表是pb的格式0表示的是json的格式.
    private boolean isLogining = false;
    /**
     * Attempt counter shared by nested sendMessage calls; every exit from the retry loop and every
     * successful send reset it to 0.
     */
    private int count = 0;
    public IMHttpConnection() {
    }
    public IMHttpConnection(NIMClientConfig config, NIMLogicManager manager) {
        this.config = config;
        imManager = manager;
        // The config must be non-null here, because the token is read at once.
        header.put("token", config.get_token());
        Log.i("IM参数", "传入userid: " + config.get_userId());
    }
    private long shortIMHandStart, shortIMHandEnd;
    /**0失败,1正在登录,2成功,3服务器返回错误**/
    public int shortConnectIM(){
        if (isLogining){
            return 1;
        }
        if (config == null){
            return 0;
        }
        shortIMHandStart = System.currentTimeMillis();
        String content, result = null;
        try {
            String host = config.get_http_serverUrl();
            String siteId = config.get_appkey();
            final String pigeonUrl = host + "/app/" + siteId + "/handshake";
            // Type 0 builds the handshake; sendKeepLive uses type 1 through sendMessage.
            JSONObject handshakeMsg = imManager.creater.messageToJson(0, null);
            NLogger.t("IMCC-连接-短").e("短连接 参数: %s", handshakeMsg.toString());
            Map<String, String> map = new HashMap<>();
            map.put("action", "json");
            map.put("param", handshakeMsg.toString());
            try {
                // "10" is only filled on HTTP 200, so any other status or a thrown exception
                // leaves result null, and the method then returns 0.
                result = IMHttpUitls.getInstance().doPost(pigeonUrl, map, header).get("10");
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
            shortIMHandEnd = System.currentTimeMillis();
            NLogger.t("请求时间").i("短连接握手耗时: " + (shortIMHandEnd - shortIMHandStart));

            if (result != null) {
                NLogger.t("IMCC-连接-短").i("短连接 url: %s, result: %s", pigeonUrl, result);
                JSONObject jso = new JSONObject(result);
                // A 200 reply returns 2 even when content is empty, but then no version check is
                // made and no polling is started.
                if (jso.optInt("code") == 200) {
                    content = jso.getString("data");
                    JSONObject jObj = new JSONObject(content);
                    JSONObject msgJsonAll = jObj.optJSONObject("resultMessage");
                    content = msgJsonAll.optString("content", "");
                    if (!TextUtils.isEmpty(content)){
                        JSONObject msgJson = new JSONObject(content);
                        // Falls back to 7000 ms when the server sends no interval.
                        long nextCheckInterval = msgJson.optLong("nextCheckInterval", 7000L);
                        imManager.lastMsgTime = System.currentTimeMillis();
                        long vid = msgJson.optLong("versionid",0);
                // With a known local version at or below the server's, the gap is pulled from the
                // local version: local 100 and server 120 pull from 100. Local 0, or a local value
                // above the server's, is replaced by the server value: local 0 and server 120 set
                // it to 120.
                if (imManager.localMaxVersion != 0 && imManager.localMaxVersion <= vid) {
                    imManager.pullMessage(imManager.localMaxVersion); // 握手时拉取丢失消息
                } else {
                    imManager.localMaxVersion = vid;
                }
                        // 短连接心跳轮询
                        imManager.startPullMessageTask(nextCheckInterval);
                    }
                    return 2;
                } else {
                    // Returning 3 tells the retry loop in sendMessage to give up without sleeping.
                    imManager.setShortConnectionException();
                    return 3;
                }
            }
        } catch (Exception e) {
            // Covers malformed JSON, a missing "data" field and a null resultMessage, and then
            // returns 0.
            imManager.setShortConnectionException();
        }
        return 0;
    }

    public void sendKeepLive() {
        // Keep-alives carry a null message, and sendMessage logs their reply but does not check
        // it.
        sendMessage(1, null);
    }

    /**
     * Synchronized, so sends on one instance run one at a time; the recursive resend re-enters the
     * same lock.
     */
    public synchronized void sendMessage(int type, NIMMessage nimMsg) {
        String result = null;
        try {
            String host = config.get_http_serverUrl();
            String siteId = config.get_appkey();
            String pigeonUrl = host + "/app/" + siteId + "/publish";
            JSONObject pigeonMsg = imManager.creater.messageToJson(type, nimMsg);
            Map<String, String> map = new HashMap<>();
            map.put("action", "json");
            map.put("param", pigeonMsg.toString());
            Map<String, String> resultmap = IMHttpUitls.getInstance().doPost(pigeonUrl, map, header);
            result = resultmap.get("10");

            NLogger.t("IMCC-连接-消息-短").i("短连接发送消息 result ：%s ；参数: %s ；URL：%s",
                    resultmap.toString(), pigeonMsg.toString(), pigeonUrl);
            if (1 != type) {
                // An empty reply, or a null message for a non-keep-alive type, is reported as a
                // connection failure with no retry.
                if (TextUtils.isEmpty(result) || nimMsg == null) {
                    imManager.setShortConnectionException();
                    return;
                }
                try {
                    JSONObject jso = new JSONObject(result);
                    int code = jso.optInt("code", 0);

                    if (200 != code) {//重发机制
                        imManager.stopKalive();
                        // 最多重发三次
                        while (count < 3) {
                            int connectResult = shortConnectIM();
                            count++;

                            NLogger.t("IMCC-连接-消息-短").e("短连接发送消息 发送失败, 5秒后重发, 重发次数: %s", count);
                            if (2 == connectResult) {//如果等于2立刻发送消息
                                // The resend uses the message's own type, not the type argument,
                                // and it sees the current count, so a resend that fails again
                                // continues the same three-handshake budget instead of starting a
                                // new one.
                                sendMessage(nimMsg.getType(), nimMsg);
                                break;
                            } else {//等于3直接返回，否则5秒后重连
                                if (3 == connectResult) {
                                    count = 0;
                                    return;
                                } else {
                                    Thread.sleep(5000);
                                }
                            }

                        }
                        // Reset so the next failing send gets three fresh attempts.
                        count = 0;
                        return;
                    }

                    // 发送顺序成功消息
                    NIMMessage orderMsg = new NIMMessage();
                    // The synthetic type 5, subtype 41 message carries the sent message's id as
                    // its target id.
                    orderMsg.setTargetid(nimMsg.getMessageid());
                    orderMsg.setType(5);
                    orderMsg.setSubType(41);
                    imManager.receiveMessage(orderMsg);
                    count = 0;
                    try {
                        // Only a reply that carries nextCheckInterval replaces the poll interval
                        // and restarts polling. Errors here are printed and do not mark the
                        // connection failed.
                        if (jso.has("nextCheckInterval")) {
                            imManager.nextCheckInterval = jso.optLong("nextCheckInterval");
                            imManager.startPullMessageTask(imManager.nextCheckInterval);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } catch (Exception e) {
                    imManager.setShortConnectionException();
                }
            }
        } catch (Exception e) {
            imManager.setShortConnectionException();
        }
    }

    /**
     * 获取拉取消息
     *
     * @param mapParams map 存放请求参数
     * @return json的content
     */
    public String excutePullTask(Map<String, Object> mapParams) {
        String content = null;
        try {
            JSONObject jso = new JSONObject();
            // Entries with a null or empty key are skipped, and the values are put unchanged.
            for (Map.Entry<String, Object> set : mapParams.entrySet()) {
                if (!TextUtils.isEmpty(set.getKey())) {
                    jso.put(set.getKey(), set.getValue());
                }
            }
            content = jso.toString();
            String url = config.get_http_serverUrl() + "/app/" + config.get_appkey() + "/pullmessage";
            Map<String, String> map = new HashMap<>();
            map.put("action", "json");
            map.put("param", content);
            Map<String, String> resultmap = IMHttpUitls.getInstance().doPost(url, map, header);
            // Null unless the status was 200; the "20" entry with the status or error text is only
            // logged.
            content = resultmap.get("10");

            NLogger.t("IMCC-连接-拉取消息").i("拉取历史消息的URL：%s ", url);
            NLogger.t("IMCC-连接-拉取消息").i("拉取历史消息的content ：%s ", content);
            NLogger.t("IMCC-连接-拉取消息").i("拉取历史消息的content2 ：%s ", resultmap.get("20"));
        } catch (Exception e) {
            // Any exception, such as a null config, is reported and gives a null result.
            imManager.setShortConnectionException();
            content = null;
        }
        return content;
    }

    /**
     * @param version 从某个versionid的开始拉取消息
     *                versionid
     *                fromate 0代表json 1代表pb
     *                from ard，
     *                sessionid 服务器下发的
     */
    public void pullMessage(long version) {
        Map<String, Object> params = new HashMap<>();
        params.put("userid", config.get_userId());
        params.put("versionid", version);
        params.put("fromate", pullType);
        params.put("from", "ard");
        params.put("sessionid", imManager.sessionId);
        try {
            NLogger.t("IMCC-连接-拉取消息").i("拉取历史消息的params：%s ", params.toString());
            String result = excutePullTask(params);
            if (pullType == 0) {
                parseMsgFromJson(result);
            } else if (1 == pullType) {
                parseMsgFromPB(result);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //pb返回的是二进制流，还要转化
    private void parseMsgFromPB(String result) {
        try {
            // The parsed fields are only logged and nothing is passed to the manager; a null
            // result throws here and is caught in pullMessage.
            NetWorkMessageProbuf.NetworkMessage network = NetWorkMessageProbuf.NetworkMessage.parseFrom(result.getBytes());
            NLogger.t("IMCC-连接-拉取消息").i("拉取pb消息: "+network.getAllFields());
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
    }

    private void parseMsgFromJson(String msg) {
        try {
            // A null or empty body, or one without "code", takes the else branch, which marks the
            // HTTP connection unsuccessful and refreshes lastMsgTime.
            if (!TextUtils.isEmpty(msg) && msg.contains("code")) {
                JSONObject jsonObject = new JSONObject(msg);
                int code = jsonObject.optInt("code");
                NIMMessage orderMsg = null;
                // Code 2001 is reported as a connection failure, and any other code except 200
                // stops the pull task.
                if (2001 == code) {// 2001 用户被挤掉
                    imManager.setShortConnectionException();
                } else if (200 != code) {
                    imManager.stopPullMsgTask();
                } else {
                    JSONArray msgArray = jsonObject.optJSONArray("data");
                    // A missing "data" array throws here, and the empty catch below ends parsing
                    // with no further change.
                    int size = msgArray.length();
                    for(int i = 0;i<size;i++){
                        JSONObject streamMsg = msgArray.getJSONObject(i);
                        int messageType = streamMsg.optInt("type");
                // For type 5 the fields come from the nested orderMessage, and its "type" becomes
                // the subtype while the message type is fixed at 5.
                if (5 == messageType) {
                    JSONObject orderJson = streamMsg.optJSONObject("orderMessage");
                    orderMsg = new NIMMessage();
                    orderMsg.setContent(orderJson.optString("content", ""));
                    orderMsg.setTargetid(orderJson.optString("targetid", ""));
                    orderMsg.setType(5);
                    orderMsg.setSubType(orderJson.optInt("type", 0));
                    orderMsg.setVersionid(orderJson.optLong("versionid", 0));
                    imManager.receiveMessage(orderMsg);
                            NLogger.t("IMCC-连接-拉取消息").i("拉取的order历史消息版本号versionid: %s", orderJson.optLong("versionid", 0));

                } else if (6 == messageType) {
                    // For type 6 the message id comes from the outer entry, while the content,
                    // subtype and version come from documentMessage; the site id is the configured
                    // appkey.
                    JSONObject docJson = streamMsg.optJSONObject("documentMessage");
                    NIMMessage docMsg = new NIMMessage();
                    docMsg.setType(6);
                    docMsg.setContentString(docJson.optString("contentString", ""));
                    docMsg.setMessageid(streamMsg.optString("messageid", ""));
                    docMsg.setSubType(docJson.optInt("type"));
                    docMsg.setVersionid(docJson.optLong("versionid", 0));
                    docMsg.setSiteid(config.get_appkey());
                    imManager.receiveMessage(docMsg);
                    NLogger.t("IMCC-连接-拉取消息").i("拉取的document历史消息版本号versionid: %s", docJson.optLong("versionid", 0));

                } else if (8 == messageType) {
                    JSONObject resJson = streamMsg.optJSONObject("resultMessage");
                    int type = resJson.optInt("type");
                            // For a result of type 67, localMaxVersion only ever rises, unlike
                            // during the handshake: local 120 and maxVersion 110 stay 120. The
                            // poll interval falls back to 5000 ms.
                            if(67 == type){
                        JSONObject contentJson = new JSONObject(resJson.optString("content"));
                        long maxVersion = contentJson.optLong("maxVersion", 0);
                        if (imManager.localMaxVersion < maxVersion) {
                            imManager.localMaxVersion = maxVersion;
                        }
                                imManager.lastMsgTime = System.currentTimeMillis();
                        imManager.nextCheckInterval = contentJson.optLong("nextCheckInterval", 5000);
                        NLogger.t("IMCC-连接-拉取消息").i("拉取的内容: %s ", resJson.toString());
                                NLogger.t("IMCC-连接-拉取消息").i("重置当前最大本地版本号 %s", maxVersion);

                    }
                }
                    }
                // Reached only after a 200 reply, once all entries are handled, and it blocks the
                // calling thread for 100 ms.
                Thread.sleep(100);
                }
            } else {
                imManager.httpConnectSuccess = false;
                imManager.lastMsgTime = System.currentTimeMillis();
            }
        } catch (Exception ex) {
        }

    }

}
