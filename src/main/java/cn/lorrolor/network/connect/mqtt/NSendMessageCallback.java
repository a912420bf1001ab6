/*
 * Reports whether a single mqtt publish succeeded or failed.
 */
package cn.lorrolor.network.connect.mqtt;

/**
 * mqtt 发布结果
 */
public interface NSendMessageCallback {
    void onSuccessed();

    void onFailed();
}
