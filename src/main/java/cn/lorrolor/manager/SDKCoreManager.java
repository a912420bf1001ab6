package cn.lorrolor.manager;

import android.content.Context;
import android.content.SharedPreferences;

import cn.lorrolor.network.imInf.utils.NLogger.NLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * SDK 的配置（SharedPreferences，每个 file 名一个文件）与服务器地址。
 */
public class SDKCoreManager {
    /** The settings file shipped in the app's assets with the server addresses. */
    private static final String SERVER_SETTINGS = "lorrolor-server.properties";
    private static final SDKCoreManager instance = new SDKCoreManager();

    private Context context;
    private Map<String, String> server;

    private SDKCoreManager() {
    }

    public static SDKCoreManager getInstance() {
        return instance;
    }

    /** Lorrolor.initSDK hands over the application context. */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Answers a value of the default's type: Boolean for a Boolean default, else String. */
    public Object getConfig(String key, Object defaultValue, String file) {
        SharedPreferences sp = context.getSharedPreferences(file, Context.MODE_PRIVATE);
        if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        }
        return sp.getString(key, String.valueOf(defaultValue));
    }

    public void saveConfig(String key, Object value, String file) {
        SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    /**
     * 服务器地址：httpServer_acount, trail_server, im_http_server, im_mqtt_server, im_ca。
     * Null when the settings file can't be read.
     */
    public synchronized Map<String, String> getServer(String reason) {
        if (server == null) {
            Properties properties = new Properties();
            try (InputStream in = context.getAssets().open(SERVER_SETTINGS)) {
                properties.load(in);
            } catch (IOException e) {
                NLogger.t("配置中心").e("读取服务器地址失败（%s）：%s", reason, e.getMessage());
                return null;
            }
            server = new HashMap<>();
            for (String name : properties.stringPropertyNames()) {
                server.put(name, properties.getProperty(name));
            }
        }
        NLogger.t("配置中心").i("读取服务器地址（%s）", reason);
        return server;
    }
}
