/*
 * Lets the IM core report connection statuses and hand each received message to the SDK layer.
 */
package cn.lorrolor.network.imInf;

import cn.lorrolor.network.message.NIMMessage;

/**
 * IM 连接回调：连接状态（10 连接可用）与收到的消息。
 */
public interface NIMCallback {
    void onLoginStatus(String siteid, int status);

    void onReceiveMessage(NIMMessage message);
}
