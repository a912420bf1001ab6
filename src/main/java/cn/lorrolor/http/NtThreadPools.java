/*
 * Holds one scheduled pool with four core threads, created with the class and shared by every
 * caller through getThread; one-off work uses execute, and repeating work such as heartbeats and
 * pulls uses scheduleWithFixedDelay on the same pool.
 */
package cn.lorrolor.http;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * SDK 共用的线程池：网络请求与定时任务（拉取消息、心跳）都在这里执行。
 */
public class NtThreadPools {
    private static final NtThreadPools instance = new NtThreadPools();
    private final ScheduledExecutorService thread = new ScheduledThreadPoolExecutor(4);

    private NtThreadPools() {
    }

    public static NtThreadPools getInstance() {
        return instance;
    }

    public ScheduledExecutorService getThread() {
        return thread;
    }
}
