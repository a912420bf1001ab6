/*
 * Starts the test servers once per JVM, on the addresses read from the app's assets settings file,
 * and gives tests two helpers. await polls a condition while running queued main-looper tasks, and
 * reply posts an agent's document message to the chat server's publish URL. Tests read SETTINGS
 * for addresses and share SERVERS, so any test that stops them or changes their fields must
 * restore them.
 */
package cn.lorrolor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import standin.StandInServers;

/** The stand-in servers for the tests, started once on the addresses of the app's settings file. */
public final class StandIn {
    public static final Properties SETTINGS;
    public static final StandInServers SERVERS;

    static {
        try {
            SETTINGS = StandInServers.loadSettings("src/main/assets/lorrolor-server.properties");
            SERVERS = new StandInServers(SETTINGS);
            SERVERS.start();
        } catch (Exception e) {
            // Wrapping the checked exception makes the class fail to initialize, so every test
            // that touches StandIn errors out rather than running without servers.
            throw new IllegalStateException(e);
        }
    }

    private StandIn() {
    }

    /** Waits up to 20 s for the condition, running the main looper's tasks meanwhile. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            // Under Robolectric, tasks posted to the main thread run only when its looper is
            // idled, so callbacks the condition waits on would never arrive without this.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** An agent's reply: a plain HTTP publish of a document message with the visitor as target. */
    public static void reply(String siteid, String visitor, String text) throws Exception {
        JSONObject doc = new JSONObject().put("type", 1).put("targetid", visitor).put("fromid", "agent").put("contentString", text);
        // The document goes inside an envelope of type 6 with a fresh random message id.
        JSONObject body = new JSONObject().put("type", 6).put("messageid", UUID.randomUUID().toString()).put("documentMessage", doc);
        HttpURLConnection http = (HttpURLConnection) new URL(SETTINGS.getProperty("im_http_server") + "/app/" + siteid + "/publish").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (http.getResponseCode() != 200) {
            fail("publish answered " + http.getResponseCode());
        }
        http.disconnect();
    }
}
