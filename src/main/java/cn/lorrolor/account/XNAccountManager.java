/*
 * Keeps one shared account state (user id, user name, login type, ntid and token) and resolves
 * ntid and token through layered sources: the field itself, a per-platform in-memory map, config
 * persisted through SDKCoreManager, then an HTTP call to the account server. When a source fails,
 * the code falls back to a stale stored value or the machine id. initNAcc should run first,
 * because the ntid request and the ntid cache lookup both key on the userId and logintype it sets.
 * getNtid and getToken are the synchronized entry points. When clientType is 2 they use the cache
 * and network path; when it is 1 they read the app account info stored by saveAPPAccountInfo.
 */
package cn.lorrolor.account;

import android.os.Build;
import android.text.TextUtils;

import cn.lorrolor.http.NHttpUitls;
import cn.lorrolor.http.NtThreadPools;
import cn.lorrolor.manager.SDKCoreManager;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.utils.base.GlobalUtilFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XNAccountManager {
    /**
     * Lazily created by getInstance without synchronization, so the first calls should come from
     * one thread.
     */
    private static XNAccountManager account=null;
    private XNAccountManager(){
    }
    public static XNAccountManager getInstance(){
        if(account==null)
            account=new XNAccountManager();
        return account;
    }
    /**
     * Drops only the static reference; the next getInstance builds a new object with empty caches,
     * while callers holding the old instance keep its state.
     */
    public void destroyInstance(){
        if(account!=null)
            account=null;
    }

    private String userId=null;
    private String userName=null;
    /**
     * Current cached values. clearDisSiteidInfo and an identity change in initNAcc reset them to
     * null, which makes getNtid and getToken resolve them again.
     */
    public String ntid=null;
    public String token=null;

    //账号类型：0 guestid; 1 loginid
    private int logintype=0;

    /**
     * 3600*1000*24*7 = 604,800,000 ms, which still fits in int arithmetic before widening to long.
     * The token period is used only when the stored expiretime is 0.
     */
    private static long TOKEN_VALIDITY_PERIOD =3600*1000*24*7;//token默认有效期一周
    private static final long NTID_VALIDITY_PERIOD = 3600*1000*24*7;//ntid默认有效期一周
    /**
     * Absolute time in milliseconds, taken from the token response or from the stored token
     * record; 0 means none, and getToken then never treats the token as expired.
     */
    private long expiretime;

    /**
     * tokenMap and ntidMap mirror the persisted "token" and "ntid" config per platform id, so
     * config is read only when the map has no entry; appInfo holds the single "app" entry.
     */
    private Map<String,JSONObject> tokenMap=new HashMap<>();
    private Map<String,JSONArray> ntidMap=new HashMap<>();
    private Map<String,JSONObject> appInfo=new HashMap<>();

    /**
     * userId, userName and expiretime are kept, so the next getNtid and getToken resolve again for
     * the same user.
     */
    public void clearDisSiteidInfo(){
        ntid=null;
        token=null;
    }

    /**
     * 自定义账号系统：保存临时用户ID
     * @param uid 用户id，为空或者是guest时为临时用户
     * @param uname 用户名，为空时使用uid
     * @return 是否初始化成功
     */
    public boolean initNAcc(String uid , String uname){
        // Returns false without touching any state when the global util is absent.
        boolean	isInitSuccess=false;
        if(GlobalUtilFactory.getGlobalUtil()!=null){
            //如果uid为空，或者是guest，则是临时用户
            if(TextUtils.isEmpty(uid)|| uid.equals(GlobalUtilFactory.getGlobalUtil().getDefaultUserId()))
            {
                // An empty uid and the default id are treated alike: both become the guest id with
                // logintype 0.
                logintype=0;
                uid=GlobalUtilFactory.getGlobalUtil().getDefaultUserId();
            }else
                logintype=1;

            if(TextUtils.isEmpty(uname))
                uname=uid;
            //如果这次初始化的uid或uname和前一次不同
            if(!TextUtils.equals(userId, uid)||!TextUtils.equals(userName, uname)){
                // All four fields are cleared before the new id is mapped. If getUserId returns
                // empty, userId stays null and false is returned. Repeating a call with the same
                // uid and name skips this block and returns true.
                ntid=null;
                userId=null;
                userName=null;
                token=null;
                String out_userid=GlobalUtilFactory.getGlobalUtil().getUserId(uid);
                if(!TextUtils.isEmpty(out_userid)){
                    userId=out_userid;
                    userName=uname;
                    NLogger.t("账号中心").i("初始化之后，userid = " + out_userid+ "userName = " + uname);
                    isInitSuccess=true;
                }
            }else
                isInitSuccess=true;
        }
        return isInitSuccess;
    }

    public String getUserId(){
        return userId;
    }

    public String getUserName(){
        return userName;
    }
    /**
     * 从账号中心拉取ntid
     */
    public String getNtidFromAccountCloud(){
        // The string "machineId" is the failure marker for every exit; getNtidGet compares against
        // it and substitutes a stale ntid or the real machine id.
        String _ntid="machineId";
        String ntidUrl;
        try{
            //从云端获取参数
            Map<String,String> configMap= SDKCoreManager.getInstance().getServer("获取ntid");
            // A missing server config (for example a null map) throws here and returns the marker
            // without any request.
            ntidUrl=configMap.get("httpServer_acount")+"/guest/ntid";
        }catch(Exception e){
            return _ntid;
        }
        Map<String, Object> postData=new HashMap<String,Object>();
        JSONObject json=new JSONObject();
        try{
            json.put("siteid", GlobalUtilFactory.platformId);
            json.put("loginid", userId);
            // The stored encryption setting must parse as an integer; the default "0" gives 0.
            json.put("encryption", Integer.parseInt((String) SDKCoreManager.getInstance().getConfig(GlobalUtilFactory.platformId+"encryption", "0", "sdkParamData")));
            // Logged-in users also send their name, type 5 and the guest id. Guests send only type
            // 0.
            if(logintype==1){
                json.put("username", userName);
                json.put("type", 5);
                if(GlobalUtilFactory.getGlobalUtil()!=null)
                    json.put("guestid", GlobalUtilFactory.getGlobalUtil().getDefaultUserId());
                else
                    return "machineId";
            }else
                json.put("type", 0);
        }catch(JSONException e){
            e.printStackTrace();
        }

        JSONObject visitorInfo=new JSONObject();
        try{
            // Device description sent with every ntid request; osversion is the platform SDK level
            // string.
            visitorInfo.putOpt("version", "V3.2.0");
            visitorInfo.putOpt("devicetype", "android");
            visitorInfo.putOpt("osversion", Build.VERSION.SDK);
            json.put("visitorInfo",visitorInfo);
        }catch(JSONException e){
            e.printStackTrace();
        }
        postData.put("action", "json");
        postData.put("param",json );
        long start=System.currentTimeMillis();
        Map<String, String> resultMap =NHttpUitls.getInstance().doPost(ntidUrl, postData);
        NLogger.t("账号中心").i("网络获取ntid的地址：%s \uff1b参数：%s  ; 结果: %s", ntidUrl,postData.toString(),resultMap.toString());
        // The response body is read from the "10" entry of the result map. Only success=true with
        // a non-empty data.ntid yields a real ntid.
        if(!TextUtils.isEmpty(resultMap.get("10"))){
            try{
                long end=System.currentTimeMillis();
                NLogger.t("请求时间").i("网络获取到ntid的时间："+(end-start));
                JSONObject jsonObject=new JSONObject(resultMap.get("10"));

                if(jsonObject.optBoolean("success")){
                    JSONObject jsonData=jsonObject.getJSONObject("data");
                    _ntid =jsonData.optString("ntid");
                    // userName is replaced by the server value even when the ntid then turns out
                    // empty; optString gives "" when the key is missing.
                    userName= jsonData.optString("username");
                    if(TextUtils.isEmpty( _ntid))
                        _ntid="machineId";
                }else
                    _ntid="machineId";
            }catch(Exception e){
                _ntid="machineId";
            }
        }else
            _ntid="machineId";
        return _ntid;
    }
    /**
     * 从账号中心拉取token
     */
    private String getTokenFromAccountCloud(){
        // Unlike the ntid request, this one does not check a success flag: any non-empty
        // data.token is accepted.
        String _token;
        String tokenUrl=null;
        try{
            //从云端获取参数
            SDKCoreManager.getInstance().getServer("获取token");
            long start=System.currentTimeMillis();
            tokenUrl=SDKCoreManager.getInstance().getServer("获取ntid").get("httpServer_acount")+"/guest/token";
            Map<String, String> resultMap =NHttpUitls.getInstance().doGet(tokenUrl);
            long end=System.currentTimeMillis();
            NLogger.t("账号中心").i("网络获取token的地址：%s", tokenUrl);
            if(!TextUtils.isEmpty(resultMap.get("10"))){
                try
                {
                    NLogger.t("请求时间").i("网络获取到token的时间："+(end-start));
                    JSONObject  jsonObject=new JSONObject(resultMap.get("10"));
                    JSONObject jsonData=jsonObject.getJSONObject("data");
                    _token=jsonData.optString("token", "");
                    // Side effect: sets the field that saveToken later persists and that getToken
                    // checks. A missing key gives 0, meaning no expiry.
                    expiretime=jsonData.optLong("expiretime");

                    if(TextUtils.isEmpty(_token))
                        _token="machineId";
                }catch(Exception e){
                    _token="machineId";
                }
            }else
                _token="machineId";
        }catch(Exception e){
            e.printStackTrace();
            // Any failure, including a null server map, yields the marker.
            _token="machineId";
        }
        return _token;
    }

    /**
     * 获取token
     * 拉取失败时，过期的旧token也继续使用
     */
    public synchronized String getToken(){
        //判断是否过期
        if(TextUtils.isEmpty(token)|| ((expiretime!=0)&&(expiretime<System.currentTimeMillis())))
            token=getTokenGet();
        // At this point the token has been refreshed if it was empty or its nonzero expiretime had
        // passed. The log shows the value only when it is empty and masks it otherwise.
        NLogger.t("账号中心").i("token=%s", TextUtils.isEmpty(token) ? token : "***");
        return token;
    }

    public String getTokenGet(){
        // Requires the global util to be set. clientType 2 uses the stored record and the network;
        // clientType 1 reads the app account info.
        if(GlobalUtilFactory.getGlobalUtil().clientType==2){
            JSONObject tokenTemp=null;
            String platformID=GlobalUtilFactory.platformId;

            if(tokenMap!=null&&tokenMap.get(platformID)!=null)
                tokenTemp=tokenMap.get(platformID);
            else{
                try{
                    // An empty stored string fails to parse, leaving tokenTemp null, which forces
                    // the network path.
                    tokenTemp=new JSONObject((String) SDKCoreManager.getInstance().getConfig(platformID, "","token"));
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }

            String tokenOut=null;

            if(tokenTemp!=null){
                // timeout is the time the record was saved. With expiretime 0 and a save time T,
                // the token is valid until T plus 7 days; after that it is kept only as a stale
                // fallback in tokenOut.
                long timeout=tokenTemp.optLong("timeout");
                expiretime=tokenTemp.optLong("expiretime");
                long time=System.currentTimeMillis();
                if(expiretime==0){
                    //默认有效期之内
                    if(time-timeout< TOKEN_VALIDITY_PERIOD)
                        token =tokenTemp.optString("token");
                    else
                        tokenOut=tokenTemp.optString("token");
                }else{
                    if(time<expiretime)
                        token =tokenTemp.optString("token");
                    else{
                        // Clearing the field ensures the network fetch below runs.
                        token =null;
                        tokenOut=tokenTemp.optString("token");
                    }
                }
            }

            // On a failed fetch, the stale token or the machine id is returned but never saved. A
            // successful token is saved together with the expiretime the fetch just set.
            if(TextUtils.isEmpty(token)){
                token =getTokenFromAccountCloud();
                if(token.equals("machineId")){
                    if(TextUtils.isEmpty(tokenOut))
                        token =GlobalUtilFactory.getGlobalUtil().getMachineId();
                    else
                        token =tokenOut;
                }else{
                    saveToken(token);
                }
            }
        }else if(GlobalUtilFactory.getGlobalUtil().clientType==1){
            if(TextUtils.isEmpty(token))
                getAPPAccountInfo();
        }
        return token;
    }

    /**
     * Writes the same record to memory and to config under the platform id. Exceptions are
     * swallowed, so the in-memory copy may exist without a persisted one.
     */
    private void saveToken(String token){
        String platformID=GlobalUtilFactory.platformId;
        if(!TextUtils.isEmpty(token)){
            NLogger.t("账号中心").i("保存token=%s","***");
            try {
                JSONObject jsonObject=new JSONObject();
                jsonObject.put("token", token );
                jsonObject.put("platformId", platformID);
                jsonObject.put("timeout", System.currentTimeMillis());
                jsonObject.put("expiretime", expiretime);
                tokenMap.put(platformID, jsonObject);
                SDKCoreManager.getInstance().saveConfig(platformID, jsonObject.toString(),"token");
            } catch (Exception e) {

            }
        }
    }

    /**
     * Empty input saves nothing. The record is keyed by userId inside a one-key object.
     */
    private void saveNtid(String userId,String ntid){
        if(TextUtils.isEmpty(userId)||TextUtils.isEmpty(ntid))
            return;
        NLogger.t("账号中心").i("保存ntid：%s \uff1buserid：%s",ntid,userId);
        String platformID=GlobalUtilFactory.platformId;
        try {
            JSONObject jsonObject=new JSONObject();
            JSONObject json=new JSONObject();
            json.put("ntid", ntid);

            json.put("type", logintype);
            json.put("username",userName);
            json.put("timeout", System.currentTimeMillis());
            jsonObject.put(userId, json);

            JSONArray jaout=new JSONArray();
            jaout.put(jsonObject);
            // The map holds the very array that receives the older entries below, so memory and
            // config end up with the same content.
            ntidMap.put(platformID, jaout);

            String jsonstr=(String) SDKCoreManager.getInstance().getConfig(platformID, "", "ntid");
            if(!TextUtils.isEmpty(jsonstr)){
                JSONArray array=new JSONArray(jsonstr);
                // The new entry comes first and old entries for the same user are dropped. For
                // example, a persisted [{A},{B}] becomes [{B new},{A}] when B is saved.
                for(int i=0;i<array.length();i++){
                    JSONObject js=array.getJSONObject(i);
                    if(!js.has(userId)){
                        jaout.put(js);
                    }
                }
            }
            SDKCoreManager.getInstance().saveConfig(platformID,jaout.toString(), "ntid");
        } catch (Exception e) {

        }
    }
    //获取ntid的方式
    //从缓存里面获取ntid，如果没有或者已经过期，从服务器获取
    public synchronized String getNtid(){
        // Unlike getToken, a cached ntid is never checked for age here; only an empty field
        // triggers resolution.
        if(TextUtils.isEmpty(ntid)){
            NLogger.t("账号中心").i("ntid= null get new ntid %s  userid: %s", ntid,userId);
            ntid =getNtidGet();
        }
        NLogger.t("账号中心").i("ntid=%s", ntid);
        return ntid;
    }
    public  String getNtidGet(){
        // Returns null without a global util. If reading clientType throws, the cache and network
        // path is used.
        if (GlobalUtilFactory.getGlobalUtil() == null) {
            return null;
        }
        int clientType=2;

        try{
            clientType = GlobalUtilFactory.getGlobalUtil().clientType;
        }catch (Exception e){}

        if(clientType==2){
            JSONArray ntidTemps=null;
            JSONObject ntidResult=null;
            String platformID=GlobalUtilFactory.platformId;

            // Without initNAcc, the lookup and the request use the guest id.
            if(TextUtils.isEmpty(userId))
                userId=GlobalUtilFactory.getGlobalUtil().getDefaultUserId();

            String ntidOut=null;
            if(ntidMap!=null&&ntidMap.get(platformID)!=null)
                ntidTemps=ntidMap.get(platformID);
            else{
                // A missing or unparsable config leaves ntidTemps null and goes straight to the
                // network step.
                String jsonstr=(String) SDKCoreManager.getInstance().getConfig(platformID, "", "ntid");
                NLogger.t("账号中心").i("ntid = jsonstr: %s", jsonstr);
                try{
                    ntidTemps=new JSONArray(jsonstr);
                }catch(Exception e){}
            }

            if(ntidTemps!=null){
                try{
                    // The last matching entry wins; saveNtid keeps one entry per user, so normally
                    // only one matches.
                    for(int i=0;i<ntidTemps.length();i++){
                        JSONObject ntidtemp=ntidTemps.getJSONObject(i);
                        if(ntidtemp.has(userId))
                            ntidResult=ntidtemp;
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }

            if(ntidResult!=null){
                if(ntidResult.has(userId)){
                    try {
                        JSONObject json=ntidResult.getJSONObject(userId) ;
                        //ntid 在使用日期内，直接返回
                        long ntidTime=json.optLong("timeout", 0);
                        long time=System.currentTimeMillis();
                        // For example, an entry saved at T is used until T plus 7 days. A guest
                        // gets it back together with the stored name. A logged-in user gets it
                        // only if the current name equals the stored one; otherwise it is fetched
                        // again with no stale fallback.
                        if((time-ntidTime)<NTID_VALIDITY_PERIOD){
                            ntid =json.optString("ntid");
                            String mapUserName=json.optString("username");
                            /**
                             * 如果传入的userid是游客，则直接返回ntid,并赋值到成员变量
                             */
                            if(userId.equals(GlobalUtilFactory.getGlobalUtil().getDefaultUserId())){
                                userName=mapUserName;
                                return ntid;
                            }else{
                                //如果名字不为空并且相等，直接返回
                                if(!TextUtils.isEmpty(userName)&&userName.equals(mapUserName))
                                    return ntid;
                            }
                        }else{
                            // An expired entry becomes the fallback, and its name and login type
                            // are restored into the fields.
                            ntidOut=json.optString("ntid");
                            if(TextUtils.isEmpty(userName))
                                userName=json.optString("username");
                            logintype=json.optInt("type");
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }

            //如果网络正常，从账号中心拉取
            if(GlobalUtilFactory.getGlobalUtil().checkNetState()){
                // Online, a failed fetch falls back to the stale ntid or the machine id, and only
                // a real server ntid is saved. Offline, the stale ntid or the machine id is used
                // without saving.
                ntid =getNtidFromAccountCloud();
                if(ntid.equals("machineId"))
                {
                    if(!TextUtils.isEmpty(ntidOut))
                        ntid =ntidOut;
                    else
                        ntid =GlobalUtilFactory.getGlobalUtil().getMachineId();
                }else
                    saveNtid(userId, ntid);
            }else if(!TextUtils.isEmpty(ntidOut))
                //网络不正常，返回以前的
                ntid= ntidOut;
            else
                ntid =GlobalUtilFactory.getGlobalUtil().getMachineId();
        }else if(GlobalUtilFactory.getGlobalUtil().clientType==1){
            // Fills ntid, token and name from the stored app info.
            if(TextUtils.isEmpty(ntid))
                getAPPAccountInfo();
        }
        return ntid;
    }

    /**
     * Null input is ignored. The same object feeds getAPPAccountInfo through memory and through
     * config.
     */
    public void saveAPPAccountInfo(JSONObject json){
        if(json!=null){
            appInfo.put("app", json);
            SDKCoreManager.getInstance().saveConfig("app", json.toString(), "app");
        }
    }

    public void saveLoginStatu(boolean flag){
        SDKCoreManager.getInstance().saveConfig("isLogin", flag, "app");
    }

    public boolean getLoginStatu(){
        // Reads the flag written by saveLoginStatu, defaulting to false.
        return (Boolean) SDKCoreManager.getInstance().getConfig("isLogin", false, "app");
    }

    public void getAPPAccountInfo(){
        try{
            JSONObject json=null;
            // Memory is preferred. Empty stored config fails to parse, and the fields are left
            // unchanged.
            if(appInfo!=null&&appInfo.size()!=0)
                json=appInfo.get("app");
            else{
                String jsonstr=(String) SDKCoreManager.getInstance().getConfig("app", "", "app");
                json= new JSONObject(jsonstr);
            }
            if(json!=null){
                // optString turns missing keys into empty strings rather than null; it also
                // overwrites the global siteId.
                ntid=json.optString("ntid");
                token=json.optString("token");
                userName=json.optString("uname");
                GlobalUtilFactory.siteId=json.optString("siteId");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void getUsersource(){
        // Runs on a pool thread and returns immediately; nothing happens when getServer returns
        // null.
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> server = SDKCoreManager.getInstance().getServer("");
                if(server!=null){
                    String url = server.get("trail_server")+"/enterprises/configs/source?source_type_id=-1&siteid="+GlobalUtilFactory.siteId;
                    Map<String, String> resultMap = NHttpUitls.getInstance().doGet(url);
                    NLogger.t("账号中心").i("获取用户信息的url：%s; 结果：%s",url,resultMap.toString());
                    String s = resultMap.get("10");
                    if(!TextUtils.isEmpty(s)){
                        try {
                            new JSONObject(s).optJSONArray("data");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    public int getLogintype() {
        // Besides initNAcc, getNtidGet can overwrite this from an expired stored ntid record.
        return logintype;
    }
}
