package com.quanotra.cordova.QuanotraLorrolorCustomerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cn.lorrolor.StandIn;
import cn.lorrolor.account.XNAccountManager;
import cn.lorrolor.api.Lorrolor;
import cn.lorrolor.start.CordovaCalls;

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
    private CordovaCalls calls;

    @Before
    public void setUp() {
        calls = CordovaCalls.open();
    }

    @After
    public void tearDown() {
        Lorrolor.getInstance().logout();
        StandIn.await("the broker has no client", () -> servers.connectedMqttClients() == 0);
    }

    @Test
    public void loginConnectsOnceAndLogoutEndsTheSession() {
        assertReply("S", "登录成功", calls.call(SERVICE, "login", user("u1", "Ann")));
        String ntid = XNAccountManager.getInstance().ntid;
        assertTrue(servers.hasLiveSession(SITE, ntid));
        int ntidRequests = servers.ntidRequests.size();
        assertReply("S", "登录成功", calls.call(SERVICE, "login", user("u1", "Ann"), 0));
        assertEquals(ntidRequests, servers.ntidRequests.size());
        assertEquals(1, servers.connectedMqttClients());

        assertReply("S", "注销成功", calls.call(SERVICE, "logout", "[]"));
        StandIn.await("u1's session ends and its client leaves",
                () -> !servers.hasLiveSession(SITE, ntid) && servers.connectedMqttClients() == 0);

        assertReply("S", "登录成功", calls.call(SERVICE, "login", user("u2", "Bob")));
        String ntid2 = XNAccountManager.getInstance().ntid;
        assertNotEquals(ntid, ntid2);
        assertTrue(servers.hasLiveSession(SITE, ntid2));
    }

    @Test
    public void loginChecksItsArgument() {
        assertReply("F", "userId不能为空", calls.call(SERVICE, "login", user("", "Ann"), 0));
        assertReply("F", "userName不能为空", calls.call(SERVICE, "login", user("u1", ""), 0));
        assertReply("F", "传入参数有误", calls.call(SERVICE, "login", "[\"not json\"]", 0));
    }

    @Test
    public void loginFailsWithTheServersDown() throws Exception {
        servers.stop();
        try {
            assertReply("F", "登录失败", calls.call(SERVICE, "login", user("u3", "Cai")));
        } finally {
            servers.start();
        }
    }

    private static String user(String userId, String userName) {
        return "[\"{\\\"userId\\\":\\\"" + userId + "\\\",\\\"userName\\\":\\\"" + userName + "\\\"}\"]";
    }

    private static void assertReply(String kind, String text, String reply) {
        assertTrue(reply, reply != null && reply.startsWith(kind) && reply.endsWith(" s" + text));
    }
}
