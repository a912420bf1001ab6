/*
 * Exercises the plugin's login and logout actions against StandIn.SERVERS. switchUsers logs
 * several users in turn, with and without logout, and checks the ntid kept by XNAccountManager,
 * the server's live sessions, the count of ntid requests and the broker's connected clients. It
 * runs once with the broker reachable and once with the MQTT address pointing at a closed port.
 * Further tests cover argument errors and login while the servers are stopped. Each test starts
 * with XNAccountManager cleared, and tearDown restores the MQTT address and logs out.
 */
package com.quanotra.cordova.QuanotraLorrolorCustomerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cn.lorrolor.StandIn;
import cn.lorrolor.account.XNAccountManager;
import cn.lorrolor.api.Lorrolor;
import cn.lorrolor.manager.SDKCoreManager;
import cn.lorrolor.start.CordovaCalls;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class QuanotraLorrolorCustomerServiceTest {
    private static final String SERVICE = "QuanotraLorrolorCustomerService";
    private static final String SITE = QuanotraLorrolorCustomerService.siteId;
    private final StandInServers servers = StandIn.SERVERS;
    private final Set<String> loginClients = new HashSet<>(); // the broker's clients after each login of switchUsers
    private CordovaCalls calls;

    @Before
    public void setUp() {
        XNAccountManager.getInstance().destroyInstance(); // its ntid cache goes with the stored copies that each test starts without
        calls = CordovaCalls.open();
    }

    @After
    public void tearDown() {
        // Restores the MQTT address that usersSwitchOverHttpWhenTheBrokerIsDead replaces, so later
        // tests reach the broker again.
        SDKCoreManager.getInstance().getServer("test").put("im_mqtt_server", StandIn.SETTINGS.getProperty("im_mqtt_server"));
        Lorrolor.getInstance().logout();
    }

    @Test
    public void loginConnectsOnceAndUsersSwitchAtOnceWithOrWithoutLogout() {
        String ntid2 = switchUsers();
        // Final state: u2's session has ended, exactly one client is connected, and it is none of
        // the clients recorded after earlier logins, so that client belongs to the last login.
        StandIn.await("u2's MQTT session ends and each earlier login's client leaves", () -> !servers.hasLiveSession(SITE, ntid2)
                && servers.connectedMqttClients().size() == 1 && Collections.disjoint(servers.connectedMqttClients(), loginClients));
    }

    @Test
    public void usersSwitchOverHttpWhenTheBrokerIsDead() throws Exception {
        int closedPort;
        // Port 0 lets the system pick a free port. The socket closes at the end of the block, so
        // nothing listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        SDKCoreManager.getInstance().getServer("test").put("im_mqtt_server", "tcp://127.0.0.1:" + closedPort);
        // Passing here means every login and logout in switchUsers succeeds without a reachable
        // broker.
        switchUsers();
    }

    /** u1 logs in, out, then u2 at once; u4 without logout; then u1 again with its stored ntid. Answers u2's ntid. */
    private String switchUsers() {
        assertReply("S", "登录成功", calls.call(SERVICE, "login", user("u1", "Ann")));
        String ntid = XNAccountManager.getInstance().ntid;
        assertTrue(servers.hasLiveSession(SITE, ntid));
        loginClients.addAll(servers.connectedMqttClients());
        int ntidRequests = servers.ntidRequests.size();
        assertReply("S", "登录成功", calls.call(SERVICE, "login", user("u1", "Ann"), 0));
        // A repeated login of the same user must reuse the ntid without asking the account server
        // again.
        assertEquals(ntidRequests, servers.ntidRequests.size());

        assertReply("S", "注销成功", calls.call(SERVICE, "logout", "[]"));
        assertReply("S", "登录成功", calls.call(SERVICE, "login", user("u2", "Bob")));
        String ntid2 = XNAccountManager.getInstance().ntid;
        // A different user must get a different ntid.
        assertNotEquals(ntid, ntid2);
        assertTrue(servers.hasLiveSession(SITE, ntid2));
        loginClients.addAll(servers.connectedMqttClients());

        // Logging u4 in while u2 is still logged in must also succeed and open a live session.
        assertReply("S", "登录成功", calls.call(SERVICE, "login", user("u4", "Dee")));
        assertTrue(servers.hasLiveSession(SITE, XNAccountManager.getInstance().ntid));
        loginClients.addAll(servers.connectedMqttClients());

        ntidRequests = servers.ntidRequests.size();
        assertReply("S", "登录成功", calls.call(SERVICE, "login", user("u1", "Ann")));
        assertEquals(ntid, XNAccountManager.getInstance().ntid);
        // Returning to u1 must give back the first ntid with no new ntid request.
        assertEquals(ntidRequests, servers.ntidRequests.size());
        return ntid2;
    }

    @Test
    public void loginChecksItsArgument() {
        assertReply("F", "userId不能为空", calls.call(SERVICE, "login", user("", "Ann"), 0));
        assertReply("F", "userName不能为空", calls.call(SERVICE, "login", user("u1", ""), 0));
        // Each kind of bad argument fails with its own reply text.
        assertReply("F", "传入参数有误", calls.call(SERVICE, "login", "[\"not json\"]", 0));
    }

    @Test
    public void loginFailsWithTheServersDown() throws Exception {
        servers.stop();
        try {
            assertReply("F", "登录失败", calls.call(SERVICE, "login", user("u3", "Cai")));
        } finally {
            // The servers restart even when the assertion fails, so later tests still find them
            // running.
            servers.start();
        }
    }

    private static String user(String userId, String userName) {
        // Builds a JSON array holding one string that is itself a JSON object; user("u1", "X")
        // gives ["{\"userId\":\"u1\",\"userName\":\"X\"}"].
        return "[\"{\\\"userId\\\":\\\"" + userId + "\\\",\\\"userName\\\":\\\"" + userName + "\\\"}\"]";
    }

    private static void assertReply(String kind, String text, String reply) {
        // A null reply fails the assertion instead of throwing, and its message is then "null".
        assertTrue(reply, reply != null && reply.startsWith(kind) && reply.endsWith(" s" + text));
    }
}
