/*
 * Cordova plugin whose execute method picks a branch by the action string. The branches list
 * installed non-system apps, check for and launch an app by package name (optionally with string
 * extras), open a URL with ACTION_VIEW, report whether a package appears in the running tasks,
 * read the device ID, and test a directory for a matching file name. The check and launch branches
 * share one test: get the package's launch intent, then require at least one activity to resolve
 * it. Results go back through the CallbackContext. Unknown actions return false.
 */
package com.ixlaria;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAppPlugin extends CordovaPlugin {
    public String appName = "";
    public String packageName = "";
    public String versionName = "";
    public int versionCode = 0;
    public Drawable appIcon = null;

    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) throws JSONException {
        if (action.equals("showapp")) {
            Context context = this.cordova.getActivity().getApplicationContext();
            PackageManager pm = context.getPackageManager();
            // Flags 0 request no extra package details; only the label, icon, package name and
            // version name are read below.
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            int length = packages.size();
            List<JSONObject> list = new ArrayList<JSONObject>();
            JSONObject json = new JSONObject();
            for (int i = 0; i < length; i++) {
                JSONObject appInfo = new JSONObject();
                PackageInfo pinfo = packages.get(i);
                appInfo.put("name", pm.getApplicationLabel(pinfo.applicationInfo)
                        .toString());
                appInfo.put("icon",
                        pm.getApplicationIcon(pinfo.applicationInfo));
                appInfo.put("packagename", pinfo.packageName);
                appInfo.put("versionname", pinfo.versionName);
                System.out.println(pinfo.packageName);
                // Keeps only apps whose FLAG_SYSTEM bit is clear. With the bit set, the masked
                // value is positive and the app is skipped. If no app passes, the returned object
                // has no "app" key.
                if ((pinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                    list.add(appInfo);
                    // The same growing list is stored under "app" again on each match, so the key
                    // ends up holding every kept entry.
                    json.put("app", list);
                }
            }
            callbackContext.success(json);
        } else if (action.equals("canOpen")) {
            try {
                // Index 0 is the package name. A missing argument or any failure inside the check
                // reports the same failure text.
                boolean isCanOpen = this.canOpenNativeApp(args.getString(0));
                if (isCanOpen) {
                    callbackContext.success("成功");
                } else {
                    callbackContext.error("失败");
                }
            } catch (Exception e) {
                callbackContext.error("失败");
            }
        } else if (action.equals("open")) {
            Context context = this.cordova.getActivity().getApplicationContext();
            PackageManager pm = context.getPackageManager();
            try {
                // A package with no launch intent gives null here. Querying with it throws, and
                // the catch below reports the not-installed message.
                Intent it = pm.getLaunchIntentForPackage(args.getString(0));
                List<ResolveInfo> resolveInfo = pm.queryIntentActivities(it,
                        PackageManager.MATCH_DEFAULT_ONLY);
                if (resolveInfo.size() > 0) {
                    context.startActivity(it);
                } else {
                    // Index 2 is the app's display name and is used only in this message. If it is
                    // missing, getString throws JSONException out of execute.
                    callbackContext.error(args.getString(2) + "应用未安装，立即下载？");
                }
            } catch (Exception e) {
                callbackContext.error(args.getString(2) + "应用未安装，立即下载？");
            }
            callbackContext.success("成功");
        } else if (action.equals("openWithUrl")) {
            Context context = this.cordova.getActivity().getApplicationContext();
            PackageManager pm = context.getPackageManager();
            try {
                Intent it = pm.getLaunchIntentForPackage(args.getString(0));
                List<ResolveInfo> resolveInfo = pm.queryIntentActivities(it,
                        PackageManager.MATCH_DEFAULT_ONLY);
                if (resolveInfo.size() > 0) {
                    // Indexes 3 to 6 are fixed positions for the four string extras. If one is
                    // missing, the catch sends the not-installed message.
                    String userName = args.getString(3);
                    String flag = args.getString(4);
                    String time = args.getString(5);
                    String key = args.getString(6);

                    it.putExtra("userName",userName);
                    it.putExtra("flag",flag);
                    it.putExtra("time",time);
                    it.putExtra("key",key);

                    context.startActivity(it);
                } else {
                    callbackContext.error(args.getString(2) + "应用未安装，立即下载？");
                }
            } catch (Exception e) {
                callbackContext.error(args.getString(2) + "应用未安装，立即下载？");
            }
            callbackContext.success("成功");
        } else if (action.equals("flexOpenWithUrl")) {
            Context context = this.cordova.getActivity().getApplicationContext();
            PackageManager pm = context.getPackageManager();
            try {
                Intent it = pm.getLaunchIntentForPackage(args.getString(0));
                List<ResolveInfo> resolveInfo = pm.queryIntentActivities(it,
                        PackageManager.MATCH_DEFAULT_ONLY);
                if (resolveInfo.size() > 0) {
                    // Index 3 must be a JSON object string. Each value is passed on through
                    // toString, so {"id":5} arrives as the string extra id="5".
                    JSONObject object = new JSONObject(args.getString(3));
                    Iterator<String> iterator = object.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String v = object.get(key).toString();
                        it.putExtra(key, v);
                        // Logs every extra at verbose level, using the key as the log tag.
                        Log.v(key, v);
                    }
                    context.startActivity(it);
                } else {
                    callbackContext.error(args.getString(2) + "应用未安装，立即下载？");
                }
            } catch (Exception e) {
                callbackContext.error(args.getString(2) + "应用未安装，立即下载？");
            }
            callbackContext.success("成功");
        } else if (action.equals("downloadApp")) {
            Context context = this.cordova.getActivity().getApplicationContext();
            try {
                // Unlike the launch branches, the URL comes from index 1. NEW_TASK is added
                // because the activity is started from the application context.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(args.getString(1)));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                callbackContext.success("成功");
            } catch (Exception e) {
                e.printStackTrace();
                callbackContext.error("失败");
            }
        } else if (action.equals("getNewApp")) {
            Context context = this.cordova.getActivity().getApplicationContext();
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(args.getString(1)));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                callbackContext.success("成功");
            } catch (Exception e) {
                e.printStackTrace();
                callbackContext.error("失败");
            }
        } else if (action.equals("isrunning")) {
            Context context = this.cordova.getActivity().getApplicationContext();
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            // Looks at up to 100 tasks. A package counts as running if it is either the top or the
            // base activity of any task.
            List<ActivityManager.RunningTaskInfo> list=am.getRunningTasks(100);
            boolean isAppRunning = false;
            String pkgName = args.getString(0);

            for(ActivityManager.RunningTaskInfo info : list) {
                if (info.topActivity.getPackageName().equals(pkgName)||info.baseActivity.getPackageName().equals(pkgName)) {
                    isAppRunning = true;
                    //find it, break
                    break;
                }
            }
            if (isAppRunning){
                // Reports the result as the number 1 or 0, not as a boolean or string.
                callbackContext.success(1);
                return true;
            }
            callbackContext.success(0);
            return true;
        } else if (action.equals("getimei")) {
            try {
                callbackContext.success(DeviceImeiNumber());
            } catch (SecurityException e) {
                // 没有读取设备号的权限（Android 10 起普通应用都没有）
                callbackContext.error("失败");
            }
        } else if (action.equals("search")) {
            // Stays empty until a match is found, so that a single "1" or "0" can be sent at the
            // end.
            String result = "";
            String search = args.getString(0);
            String keyword = args.getString(1);
            File rootFile = new File(search);
            File[] list = rootFile.listFiles();
            // listFiles() returns null when the path is not a readable directory
            if (list != null) {
                for (File file :list) {
                    // Checks only the directory's direct children, not subfolders. For keyword
                    // "apk" with children a.apk and b.txt, the result is "1". An empty keyword
                    // matches any name, so it gives "1" for any non-empty directory.
                    if (file.getName().indexOf(keyword) >= 0) {
                        result = "1";
                    }
                }
            }
            if (result.equals("")) {
                result = "0";
            }
            callbackContext.success(result);
        }else {
           return false;
        }
        return true;
    }

    /**
     * Reads the ID through the activity's TelephonyManager. Without permission getDeviceId throws
     * SecurityException, which the getimei branch catches.
     */
    public String DeviceImeiNumber() {
        //实例化TelephonyManager对象
        TelephonyManager tManager = (TelephonyManager)this.cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        //获取IMEI号
        String imeiNumber = tManager.getDeviceId();
        return imeiNumber;
    }

    /**
     * Returns true only when the package has a launch intent that resolves to at least one
     * activity. A null intent or any other exception gives false.
     */
    private boolean canOpenNativeApp(String packageName) {
        Context context = this.cordova.getActivity().getApplicationContext();
        PackageManager pm = context.getPackageManager();
        boolean isCanOpen = false;
        try {
            Intent it = pm.getLaunchIntentForPackage(packageName);
            List<ResolveInfo> resolveInfo = pm.queryIntentActivities(it,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo.size() > 0) {
                isCanOpen = true;
            } else {
                isCanOpen = false;
            }
        } catch (Exception e) {
            isCanOpen = false;
        }
        return isCanOpen;
    }

}
