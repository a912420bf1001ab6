package cn.lorrolor.network.connect;

import android.text.TextUtils;

import cn.lorrolor.network.connFactory.NConnFactory;

/**
 * 连接的基类：短连接 IMHttpConnection 与长连接 NIMMqttConnection。
 * 连接以一个 connectkey 登记在 NConnFactory，按地址可以查回。
 */
public abstract class BaseConnection {
    public String connectkey;
    private String url;

    public void register(String url) {
        this.url = url;
        connectkey = NConnFactory.createConnectkey();
        NConnFactory.connectionMap.put(connectkey, this);
        if (!TextUtils.isEmpty(url)) {
            NConnFactory.connectkeyMap.put(url, connectkey);
        }
    }

    /** The url stays with a newer connection that registered it since. */
    public void unregister() {
        NConnFactory.connectionMap.remove(connectkey);
        if (connectkey != null && connectkey.equals(NConnFactory.getConnectkeyByUrl(url))) {
            NConnFactory.connectkeyMap.remove(url);
        }
    }
}
