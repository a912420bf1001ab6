package cn.lorrolor.utils.base;

import android.content.Context;

/**
 * 当前站点与设备工具。getGlobalUtil() 在 SDK 初始化之前为 null。
 */
public class GlobalUtilFactory {
    public static String siteId;
    public static String platformId;
    private static GlobalUtil globalUtil;

    public static GlobalUtil getGlobalUtil() {
        return globalUtil;
    }

    /** Called by Lorrolor.initSDK once the site is known. */
    public static void init(Context context) {
        globalUtil = new GlobalUtil(context.getApplicationContext());
    }
}
