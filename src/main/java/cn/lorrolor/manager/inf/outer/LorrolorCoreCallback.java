/*
 * The single answer to a connect: success, or failure with a code.
 */
package cn.lorrolor.manager.inf.outer;

/**
 * 登录（IM 连接）结果
 */
public interface LorrolorCoreCallback {
    void successed();

    void failed(int error);
}
