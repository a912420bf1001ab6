/*
 * Checks that a POST the server refuses with 404 still returns its connection to the shared OkHttp
 * pool.
 */
package cn.lorrolor.network.connect.http;

import static org.junit.Assert.assertEquals;

import cn.lorrolor.StandIn;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IMHttpUitlsTest {
    @Test
    public void aRefusedPostGivesItsConnectionBack() throws Exception {
        Map<String, String> query = new HashMap<>();
        query.put("action", "json");
        query.put("param", "{}");
        String url = StandIn.SETTINGS.getProperty("im_http_server") + "/app/site_http/nosuchpath";
        // doPost answers with a map; on a refused request, key 20 holds the status text with the
        // code.
        assertEquals("状态码　：404", IMHttpUitls.getInstance().doPost(url, query, null).get("20"));
        Field shared = IMHttpUitls.class.getDeclaredField("sClient");
        shared.setAccessible(true);
        ConnectionPool pool = ((OkHttpClient) shared.get(null)).connectionPool();
        // If every pooled connection is idle, the refused response was closed rather than left
        // holding its connection.
        assertEquals(pool.connectionCount(), pool.idleConnectionCount());
    }
}
