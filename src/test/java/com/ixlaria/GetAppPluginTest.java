/*
 * Drives the GetAppPlugin actions through CordovaCalls under Robolectric. Each test first shapes
 * the shadow package manager, activity manager, telephony service or a temporary folder. It then
 * calls one action with a JSON argument array and compares the reply, with its callback id
 * removed, against an exact string. Where an action starts an activity, the test also inspects the
 * Intent recorded by the shadow application.
 */
package com.ixlaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.Collections;

import cn.lorrolor.start.CordovaCalls;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class GetAppPluginTest {
    static final String APP = "com.example.app";
    /**
     * A package that is never installed, followed by a download URL and a display name. Actions
     * that open an app are expected to answer NOT_INSTALLED for it, and that reply carries the
     * display name from the third element.
     */
    static final String ABSENT = "[\"com.example.absent\", \"http://example.com/app.apk\", \"示例\"]";
    static final String NOT_INSTALLED = "F09 s示例应用未安装，立即下载？";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CordovaCalls calls;
    private Application application;

    @Before
    public void setUp() {
        // A fresh CordovaCalls is opened for each test, so no reply or activity carries over from
        // the previous one.
        calls = CordovaCalls.open();
        application = RuntimeEnvironment.getApplication();
    }

    /**
     * flags lets a package be marked FLAG_SYSTEM. launchable adds an activity named <package>.Main
     * with a MAIN/LAUNCHER filter, which canOpen and open need in these tests.
     */
    private void install(String packageName, int flags, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(application.getPackageManager()).installPackage(info);
        if (launchable) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            // The activity is registered first because the shadow package manager adds an intent
            // filter only to an activity it already knows.
            shadowOf(application.getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(application.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    // the reply without its callbackId: "<S|F><keep><status> <payload>"
    private String call(String action, String args) {
        String reply = calls.call("GetAppPlugin", action, args);
        // For example, a raw reply such as "S01 GetAppPlugin7 s..." becomes "S01 s...". A null
        // reply is passed through unchanged.
        return reply == null ? null : reply.replaceFirst(" GetAppPlugin\\d+", "");
    }

    private Intent started() {
        // Each call removes the Intent it returns from the shadow's queue, so successive calls see
        // successive launches.
        return shadowOf(application).getNextStartedActivity();
    }

    @Test
    public void showappListsNonSystemAppsOnly() {
        install(APP, 0, false);
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM, false);
        String reply = call("showapp", "[]");
        // The reply is the assertion message, so a failure shows what the plugin answered.
        assertTrue(reply, reply.startsWith("S01 ") && reply.contains(APP));
        assertFalse(reply, reply.contains("com.example.system"));
    }

    @Test
    public void canOpenNeedsLaunchableActivity() {
        install(APP, 0, true);
        assertEquals("S01 s成功", call("canOpen", "[\"" + APP + "\"]"));
        // A package without a launchable activity gets the generic failure reply, not the
        // not-installed text.
        assertEquals("F09 s失败", call("canOpen", "[\"com.example.absent\"]"));
    }

    @Test
    public void openStartsLaunchActivity() {
        install(APP, 0, true);
        // Arguments are package, URL and display name; here the URL is empty because the package
        // is installed.
        assertEquals("S01 s成功", call("open", "[\"" + APP + "\", \"\", \"示例\"]"));
        assertEquals(APP + ".Main", started().getComponent().getClassName());
        assertEquals(NOT_INSTALLED, call("open", ABSENT));
    }

    @Test
    public void openWithUrlPassesUserNameFlagTimeKey() {
        install(APP, 0, true);
        // After the package, URL and display name, the next four arguments become the extras
        // userName, flag, time and key, in that order.
        call("openWithUrl", "[\"" + APP + "\", \"\", \"示例\", \"张三\", \"1\", \"20240101\", \"k1\"]");
        Intent intent = started();
        assertEquals(APP, intent.getComponent().getPackageName());
        assertEquals("张三", intent.getStringExtra("userName"));
        assertEquals("1", intent.getStringExtra("flag"));
        assertEquals("20240101", intent.getStringExtra("time"));
        assertEquals("k1", intent.getStringExtra("key"));
        assertEquals(NOT_INSTALLED, call("openWithUrl", ABSENT));
    }

    @Test
    public void flexOpenWithUrlPassesJsonKeys() {
        install(APP, 0, true);
        // The fourth argument is a JSON object in a string, and each of its keys becomes a string
        // extra, so the number 2 arrives as "2".
        call("flexOpenWithUrl", "[\"" + APP + "\", \"\", \"示例\", \"{\\\"token\\\":\\\"t1\\\",\\\"n\\\":2}\"]");
        Intent intent = started();
        assertEquals("t1", intent.getStringExtra("token"));
        assertEquals("2", intent.getStringExtra("n"));
        assertEquals(NOT_INSTALLED, call("flexOpenWithUrl", ABSENT));
    }

    @Test
    public void downloadAppAndGetNewAppViewUrl() {
        // Both actions are expected to behave alike: answer success and start an ACTION_VIEW
        // Intent on the URL given as the second argument.
        for (String action : new String[] {"downloadApp", "getNewApp"}) {
            assertEquals("S01 s成功", call(action, "[\"\", \"http://example.com/" + action + "\"]"));
            Intent intent = started();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse("http://example.com/" + action), intent.getData());
        }
    }

    @Test
    public void isrunningLooksAtRunningTasks() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(APP, APP + ".Main");
        task.baseActivity = task.topActivity;
        // isrunning answers with a number payload: n1 when the package has a running task and n0
        // otherwise.
        shadowOf(application.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        assertEquals("S01 n1", call("isrunning", "[\"" + APP + "\"]"));
        assertEquals("S01 n0", call("isrunning", "[\"com.example.absent\"]"));
    }

    @Test
    public void getimeiAnswersDeviceIdOrFailsWithoutThePermission() {
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The shadow is taken from the activity's TelephonyManager, the same service on which the
        // device id is set.
        ShadowTelephonyManager telephony = shadowOf(calls.getActivity().getSystemService(TelephonyManager.class));
        telephony.setDeviceId("861234567890123");
        assertEquals("S01 s861234567890123", call("getimei", "[]"));
        // With this set to false, Robolectric's shadow throws SecurityException on a device-id
        // read, and the action is expected to answer the generic failure.
        telephony.setReadPhoneStatePermission(false);
        assertEquals("F09 s失败", call("getimei", "[]"));
    }

    @Test
    public void searchLooksForKeywordInFileNames() throws Exception {
        folder.newFile("report-2024.txt");
        String path = folder.getRoot().getPath();
        // Search answers "s1" when a file name under the path contains the keyword, and "s0"
        // otherwise.
        assertEquals("S01 s1", call("search", "[\"" + path + "\", \"report\"]"));
        assertEquals("S01 s0", call("search", "[\"" + path + "\", \"invoice\"]"));
        // A directory that does not exist is expected to give s0, not a failure reply.
        assertEquals("S01 s0", call("search", "[\"" + new File(path, "absent") + "\", \"report\"]"));
    }

    @Test
    public void unknownActionIsInvalid() {
        // An unknown action answers F07 with its text, unlike the F09 that the known actions use
        // for failure.
        assertEquals("F07 sInvalid action", call("noSuchAction", "[]"));
    }
}
