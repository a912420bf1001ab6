package cn.lorrolor.start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the host's JavaScript side, done over the prompt bridge as cordova.js does it.
 * Run a calls file (one call a line: Service action [json args]) with
 * mvn test -Dtest=CordovaCalls -Dcalls=example/calls.txt -Dsurefire.failIfNoSpecifiedTests=false
 * Tests use it as a helper: CordovaCalls.open(), then call(...).
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaCalls {
    public static final String ORIGIN = "file:///android_asset/www/index.html";
    public static final long LIMIT_MS = 20000;

    private CordovaActivity activity;
    private SystemWebView webView;
    private WebChromeClient chrome;
    private String secret;
    private int callbackId;
    private final Map<String, String> replies = new HashMap<String, String>();

    /** Builds CordovaActivity, loads the page (config.xml, plug-ins) and opens the bridge. */
    public static CordovaCalls open() {
        CordovaCalls calls = new CordovaCalls();
        calls.activity = Robolectric.buildActivity(CordovaActivity.class).setup().get();
        calls.activity.loadUrl(ORIGIN);
        calls.webView = calls.activity.findViewById(100);
        calls.chrome = shadowOf(calls.webView).getWebChromeClient();
        calls.secret = calls.prompt("", "gap_init:0");
        return calls;
    }

    public CordovaActivity getActivity() {
        return activity;
    }

    /** Runs one call; answers its reply message, "<S|F><keep><status> <callbackId> <payload>". */
    public String call(String service, String action, String jsonArgs) {
        return call(service, action, jsonArgs, LIMIT_MS);
    }

    /** As call(service, action, jsonArgs), null when no reply comes within limitMs. */
    public String call(String service, String action, String jsonArgs, long limitMs) {
        String id = service + (++callbackId);
        String gap = new JSONArray().put(Integer.parseInt(secret)).put(service).put(action).put(id).toString();
        take(prompt(jsonArgs, "gap:" + gap));
        long end = System.currentTimeMillis() + limitMs;
        while (!replies.containsKey(id) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            take(prompt("0", "gap_poll:" + secret));
            if (!replies.containsKey(id)) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        return replies.remove(id);
    }

    private String prompt(String message, String defaultValue) {
        JsPromptResult result = new JsPromptResult(r -> { });
        chrome.onJsPrompt(webView, ORIGIN, message, defaultValue, result);
        return result.getStringResult();
    }

    // An answer holds messages, each "<length> <message>", and a '*' when more are queued.
    private void take(String answer) {
        int i = 0;
        while (answer != null && i < answer.length() && answer.charAt(i) != '*' && answer.charAt(i) != '@') {
            int space = answer.indexOf(' ', i);
            int end = space + 1 + Integer.parseInt(answer.substring(i, space));
            String message = answer.substring(space + 1, end);
            String[] parts = message.split(" ", 3);
            if ((message.charAt(0) == 'S' || message.charAt(0) == 'F') && parts.length == 3) {
                replies.put(parts[1], message);
            }
            i = end;
        }
    }

    @Test
    public void runCalls() throws Exception {
        CordovaCalls calls = open();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            System.out.println("> " + line);
            String reply = calls.call(parts[0], parts[1], parts.length > 2 ? parts[2] : "[]");
            System.out.println(reply == null ? "(no reply in " + LIMIT_MS / 1000 + " s)" : reply);
        }
    }
}
