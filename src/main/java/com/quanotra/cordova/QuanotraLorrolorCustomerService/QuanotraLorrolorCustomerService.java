/*
 * Cordova plugin that passes JavaScript calls to the Lorrolor customer-service SDK. initialize
 * starts the SDK with the static siteId when the plugin loads, and execute sends login, logout and
 * startChat to private methods. login checks the JSON user argument and skips the SDK login when
 * hasLogin reports that same user is already signed in. Each action stores its callback in
 * currentCallbackContext before replying.
 */
package com.quanotra.cordova.QuanotraLorrolorCustomerService;

import android.text.TextUtils;

import cn.lorrolor.api.Lorrolor;
import cn.lorrolor.manager.bean.ChatParamsBody;
import cn.lorrolor.manager.inf.outer.LorrolorCoreCallback;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuanotraLorrolorCustomerService extends CordovaPlugin {
    /**
     * Read only once, in initialize, so it must be set before the plugin loads; later changes have
     * no effect on the SDK.
     */
    public static String siteId = "YOUR_SITE_ID";
    /**
     * Read on each startChat call, so a change applies to the next chat window.
     */
    public static String templateId = "YOUR_TEMPLATE_ID";
    /**
     * Overwritten by every action. It holds only the most recent action's callback.
     */
    private CallbackContext currentCallbackContext;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        //siteId是指网站接入在小能后台的一个标识ID，建议对用户不可见
        Lorrolor.getInstance().initSDK(cordova.getActivity().getApplication(), siteId);
        LOG.d("小能客服初始化成功：", siteId);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean result = true;
        if (action.equals("login")) {
            this.login(args, callbackContext);
        } else if (action.equals("logout")) {
            this.logout(callbackContext);
        } else if (action.equals("startChat")) {
            this.startChat(callbackContext);
        } else {
            // Unsupported action
            result = false;
        }
        return result;
    }

    private void login(JSONArray args, CallbackContext callbackContext) {
        currentCallbackContext = callbackContext;
        String userId = "";
        String userName = "";
        try {
            String jsonMsg = args.getString(0);
            JSONObject userInfo = new JSONObject(jsonMsg);
            // getString throws when either key is absent, so a missing field takes the
            // parameter-error path rather than the empty-value checks.
            userId = userInfo.getString("userId");
            userName = userInfo.getString("userName");
        } catch (JSONException e) {
            currentCallbackContext.error("传入参数有误");
            e.printStackTrace();
            return;
        }

        if (TextUtils.isEmpty(userId)) {
            currentCallbackContext.error("userId不能为空");
        } else if (TextUtils.isEmpty(userName)) {
            currentCallbackContext.error("userName不能为空");
        } else if (this.hasLogin(args)) {
            currentCallbackContext.success("登录成功");
        } else {
            // The SDK callbacks reply through the callbackContext parameter captured here, not the
            // field. A later action that reassigns the field does not redirect this reply.
            Lorrolor.getInstance().login(userId, userName, new LorrolorCoreCallback() {
                @Override
                public void successed() {
                    //成功
                    callbackContext.success("登录成功");
                }

                @Override
                public void failed(int error) {
                    //登录失败时调用
                    callbackContext.error("登录失败");
                }
            });
        }
    }

    private void logout(CallbackContext callbackContext) {
        currentCallbackContext = callbackContext;
        Lorrolor.getInstance().logout();
        // Success is sent right after the logout call, without waiting for any SDK confirmation.
        currentCallbackContext.success("注销成功");
    }

    private boolean hasLogin(JSONArray args) {
        String userId = "";
        String userName = "";
        try {
            String jsonMsg = args.getString(0);
            JSONObject userInfo = new JSONObject(jsonMsg);
            userId = userInfo.getString("userId");
            userName = userInfo.getString("userName");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        // An empty ID or name returns false without asking the SDK.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(userName)) {
            return false;
        } else {
            return Lorrolor.getInstance().hasLogin(userId, userName);
        }
    }

    private void startChat(CallbackContext callbackContext) {
        currentCallbackContext = callbackContext;
        ChatParamsBody chatParams = new ChatParamsBody();
        chatParams.templateId = templateId;
        Lorrolor.getInstance().startChat(this.cordova.getActivity(), chatParams);
        LOG.d("打开客服聊天框：", templateId);
        // Reports success once the chat is requested. It does not confirm that the window actually
        // opened.
        currentCallbackContext.success("打开客服聊天框");
    }
}
