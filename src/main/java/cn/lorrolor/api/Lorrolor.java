/*
 * Acts as the SDK's front door: initSDK must run first, because it hands the application to the
 * config store, utilities, language manager and account manager that every later call reads. login
 * and openChat both go through connect, which on a pool thread prepares the account, reads the
 * server addresses and starts the IM client. The first connection status answers the caller once,
 * while every status keeps imLive current. Messages received on the connection are forwarded to
 * whichever chat window last registered through openChat, and closeChat drops that window only if
 * it is still the same one.
 */
package cn.lorrolor.api;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;

import cn.lorrolor.account.XNAccountManager;
import cn.lorrolor.chat.NChatActivity;
import cn.lorrolor.http.NtThreadPools;
import cn.lorrolor.manager.SDKCoreManager;
import cn.lorrolor.manager.bean.ChatParamsBody;
import cn.lorrolor.manager.inf.outer.LorrolorCoreCallback;
import cn.lorrolor.multilingual.NTMultilingualManger;
import cn.lorrolor.network.imInf.NIMCallback;
import cn.lorrolor.network.imInf.NIMClient;
import cn.lorrolor.network.imInf.config.NIMClientConfig;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.network.message.NIMMessage;
import cn.lorrolor.utils.base.GlobalUtilFactory;

import java.util.Map;
import java.util.UUID;

/**
 * SDK 入口：初始化、登录与注销（账号与 IM 连接）、打开聊天窗口。
 */
public class Lorrolor {
    private static Lorrolor instance;
    private NChatActivity chatWindow;
    private volatile boolean imLive; // the IM connection of the current user is up (status 10)

    private Lorrolor() {
    }

    public static synchronized Lorrolor getInstance() {
        if (instance == null) {
            instance = new Lorrolor();
        }
        return instance;
    }

    public void initSDK(Application application, String siteId) {
        // Both ids get the site id; connect later sends GlobalUtilFactory.siteId as the IM appkey.
        GlobalUtilFactory.siteId = siteId;
        GlobalUtilFactory.platformId = siteId;
        SDKCoreManager.getInstance().init(application);
        GlobalUtilFactory.init(application);
        NTMultilingualManger.init(application);
        // initNAcc is called with nulls here and in logout, while connect calls it with the user's
        // id and name and treats a false return as failure.
        XNAccountManager.getInstance().initNAcc(null, null);
        NLogger.t("SDK").i("初始化 siteId：%s", siteId);
    }

    /** 在线程池里登录，登录状态只在连接成功后保存。 */
    public void login(String userId, String userName, final LorrolorCoreCallback callback) {
        connect(userId, userName, new LorrolorCoreCallback() {
            @Override
            public void successed() {
                // The status is saved only inside the callback, so a failed or unfinished connect
                // leaves hasLogin answering false.
                XNAccountManager.getInstance().saveLoginStatu(true);
                callback.successed();
            }

            @Override
            public void failed(int error) {
                XNAccountManager.getInstance().saveLoginStatu(false);
                callback.failed(error);
            }
        });
    }

    /**
     * True only when the saved status is on and both id and name match; getUserId turns an empty
     * or null userId into "", so hasLogin(null, "a") compares "" with the stored id.
     */
    public boolean hasLogin(String userId, String userName) {
        XNAccountManager account = XNAccountManager.getInstance();
        return account.getLoginStatu()
                && TextUtils.equals(GlobalUtilFactory.getGlobalUtil().getUserId(userId), account.getUserId())
                && TextUtils.equals(userName, account.getUserName());
    }

    public void logout() {
        // Connections are dropped before the saved status is cleared and the account is reset.
        NIMClient.getInstance().disconnectAllConnection();
        XNAccountManager.getInstance().saveLoginStatu(false);
        XNAccountManager.getInstance().initNAcc(null, null);
    }

    /**
     * Only the template id travels in the intent; the activity connects on its own through
     * openChat in onCreate.
     */
    public void startChat(Activity activity, ChatParamsBody chatParams) {
        Intent intent = new Intent(activity, NChatActivity.class);
        intent.putExtra(NChatActivity.TEMPLATE_ID, chatParams.templateId);
        activity.startActivity(intent);
    }

    /** 聊天窗口接收此后收到的消息；当前用户（已登录的用户，否则游客）没有可用连接时先连接。 */
    public void openChat(NChatActivity window) {
        // The window is stored before the check, so messages that arrive while a connect is still
        // under way already reach it.
        chatWindow = window;
        // With a live connection the window is answered at once and no new connect starts.
        if (imLive) {
            window.successed();
            return;
        }
        XNAccountManager account = XNAccountManager.getInstance();
        boolean loggedIn = account.getLoginStatu();
        // Unlike login, this path never saves a login status; when no one is logged in, connect
        // gets null id and name.
        connect(loggedIn ? account.getUserId() : null, loggedIn ? account.getUserName() : null, window);
    }

    public void closeChat(NChatActivity window) {
        // The identity check keeps an older window that is destroyed after a newer one opened from
        // clearing the newer registration.
        if (chatWindow == window) {
            chatWindow = null;
        }
    }

    /**
     * 账号（ntid、token）与 IM 连接。该用户已有可用连接时 NIMClient 直接回调成功，不重新连接。
     */
    private void connect(final String userId, final String userName, final LorrolorCoreCallback callback) {
        // Runs off the caller's thread, which may be the UI thread, because reading the asset file
        // and preparing the account happen here.
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                XNAccountManager account = XNAccountManager.getInstance();
                Map<String, String> server = SDKCoreManager.getInstance().getServer("IM 连接");
                // A missing settings file or a failed account step fails with -1 and never starts
                // the IM client.
                if (server == null || !account.initNAcc(userId, userName)) {
                    callback.failed(-1);
                    return;
                }
                NIMClientConfig config = new NIMClientConfig();
                config.set_appkey(GlobalUtilFactory.siteId);
                config.set_userId(account.getNtid());
                config.set_token(account.getToken());
                config.set_http_serverUrl(server.get("im_http_server"));
                config.set_mqtt_brokerUrl(server.get("im_mqtt_server"));
                // A new random client id per connect, 32 hex characters once the dashes are
                // removed.
                config.set_mqtt_clientId(UUID.randomUUID().toString().replace("-", ""));
                config.setCa(server.get("im_ca"));
                NIMClient.getInstance().init(config, new NIMCallback() {
                    // Only the first status answers this connect; later ones (a disconnect) don't.
                    private boolean answered;

                    @Override
                    public void onLoginStatus(String siteid, int status) {
                        NLogger.t("SDK").i("IM 连接状态：%s", status);
                        // This runs for every status, including later ones such as a disconnect
                        // code, so openChat stops taking its shortcut once the connection goes
                        // down.
                        imLive = status == 10;
                        if (answered) {
                            return;
                        }
                        answered = true;
                        // Any status other than 10 goes back as the error code itself, for example
                        // a short-connect result or the code given to a disconnect.
                        if (status == 10) {
                            callback.successed();
                        } else {
                            callback.failed(status);
                        }
                    }

                    @Override
                    public void onReceiveMessage(NIMMessage message) {
                        // The field is read once into a local, so a closeChat between the check
                        // and the call can't turn it null.
                        NChatActivity window = chatWindow;
                        if (window != null) {
                            window.onReceiveMessage(message);
                        }
                    }
                });
            }
        });
    }
}
