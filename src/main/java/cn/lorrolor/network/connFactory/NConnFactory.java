/*
 * Keeps process-wide static lookups from a URL to a connection key and from that key to a
 * BaseConnection, and makes new keys as random UUID strings. Both lookups return null for an empty
 * argument or an unknown entry.
 */
package cn.lorrolor.network.connFactory;

import android.text.TextUtils;

import cn.lorrolor.network.connect.BaseConnection;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class NConnFactory {
    public static Map<String, String> connectkeyMap = new HashMap<>();
    public static Map<String, BaseConnection> connectionMap = new HashMap<>();
    public static int availableonnectType = 0;


    public static BaseConnection getConnectionByConnectkey(String connectkey){
        BaseConnection connection = null;
        if (!TextUtils.isEmpty(connectkey) && connectionMap.containsKey(connectkey)){
            // Also yields null when the key is present but mapped to null.
            connection = connectionMap.get(connectkey);
        }
        return connection;
    }
    public static String createConnectkey(){
        return UUID.randomUUID().toString();
    }
    public static String getConnectkeyByUrl(String url){
        String connectkey = null;
        if (!TextUtils.isEmpty(url) && connectkeyMap.containsKey(url)){
            connectkey = connectkeyMap.get(url);
        }
        return connectkey;
    }
}
