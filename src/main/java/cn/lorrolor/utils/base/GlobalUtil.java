package cn.lorrolor.utils.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.lorrolor.manager.SDKCoreManager;

import java.util.UUID;

/**
 * 设备与用户 id 工具，由 GlobalUtilFactory.getGlobalUtil() 提供。
 */
public class GlobalUtil {
    /** 2: the SDK keeps its own accounts (ntid and token from the account server); 1: the app's. */
    public int clientType = 2;
    private final Context context;

    GlobalUtil(Context context) {
        this.context = context;
    }

    /**
     * The SDK's user id for uid: uid as it is given (the site goes to the servers as siteid of its
     * own); empty when there is no uid.
     */
    public String getUserId(String uid) {
        return TextUtils.isEmpty(uid) ? "" : uid;
    }

    /** 本设备的游客 id */
    public String getDefaultUserId() {
        return getUserId("guest" + getMachineId());
    }

    /** 设备 id：第一次生成后保存 */
    public synchronized String getMachineId() {
        SDKCoreManager core = SDKCoreManager.getInstance();
        String machineId = (String) core.getConfig("machineId", "", "sdkParamData");
        if (TextUtils.isEmpty(machineId)) {
            machineId = UUID.randomUUID().toString().replace("-", "");
            core.saveConfig("machineId", machineId, "sdkParamData");
        }
        return machineId;
    }

    public boolean checkNetState() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
