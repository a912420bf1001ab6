/*
 * Reports whether the mqtt connect, subscribe and handshake went through.
 */
package cn.lorrolor.network.netcore;

/**
 * 长连接握手结果
 */
public interface NConnectionCallback {
    void onSuccessed();

    void onFailed();
}
