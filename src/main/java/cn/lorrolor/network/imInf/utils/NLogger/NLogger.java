package cn.lorrolor.network.imInf.utils.NLogger;

import android.util.Log;

/**
 * SDK 日志：NLogger.t(tag).i("...%s...", args) 写到 android.util.Log 的 tag 下。
 */
public class NLogger {
    private final String tag;

    private NLogger(String tag) {
        this.tag = tag;
    }

    public static NLogger t(String tag) {
        return new NLogger(tag);
    }

    public void i(String message, Object... args) {
        Log.i(tag, format(message, args));
    }

    public void e(String message, Object... args) {
        Log.e(tag, format(message, args));
    }

    // Without arguments the message is written as it is, so a '%' in it needs no escaping.
    private static String format(String message, Object... args) {
        return args.length == 0 ? message : String.format(message, args);
    }
}
