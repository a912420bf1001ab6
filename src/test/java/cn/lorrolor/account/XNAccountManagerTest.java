/*
 * Exercises how the account manager gets, stores and reuses its ntid and token against the test
 * servers, whose recorded requests and settings the tests read and change. Each test starts from a
 * freshly built manager for its own site. Several tests destroy it mid-test to check that a new
 * instance reads back what the previous one stored instead of asking the server again.
 */
package cn.lorrolor.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cn.lorrolor.StandIn;
import cn.lorrolor.api.Lorrolor;
import cn.lorrolor.manager.SDKCoreManager;
import cn.lorrolor.utils.base.GlobalUtil;
import cn.lorrolor.utils.base.GlobalUtilFactory;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class XNAccountManagerTest {
    private static final String SITE = "site_account";
    private final StandInServers servers = StandIn.SERVERS;
    private XNAccountManager account;
    private GlobalUtil util;

    @Before
    public void setUp() {
        Lorrolor.getInstance().initSDK(RuntimeEnvironment.getApplication(), SITE);
        // destroyInstance drops the manager that earlier tests left, so getInstance builds one
        // after initSDK has set this site; GlobalUtilFactory's util is only set by that initSDK.
        XNAccountManager.getInstance().destroyInstance();
        account = XNAccountManager.getInstance();
        util = GlobalUtilFactory.getGlobalUtil();
    }

    @Test
    public void ntidComesFromTheServerOnceAndIsStored() throws Exception {
        assertTrue(account.initNAcc("u1", "Ann"));
        String ntid = account.getNtid();
        // The machine id is the fallback when no server answer is available, so matching it would
        // mean the ntid did not come from the server.
        assertFalse(ntid.isEmpty() || ntid.equals(util.getMachineId()));
        JSONObject request = last(servers.ntidRequests);
        assertEquals(5, request.getInt("type"));
        assertEquals("Ann", request.getString("username"));
        assertEquals(util.getDefaultUserId(), request.getString("guestid"));
        assertTrue(((String) SDKCoreManager.getInstance().getConfig(SITE, "", "ntid")).contains(ntid));

        // The request count taken before the restart lets the test prove that the second instance
        // reads the stored ntid without a new request.
        int requests = servers.ntidRequests.size();
        account.destroyInstance();
        XNAccountManager again = XNAccountManager.getInstance();
        assertTrue(again.initNAcc("u1", "Ann"));
        assertEquals(ntid, again.getNtid());
        assertEquals(requests, servers.ntidRequests.size());
    }

    @Test
    public void guestAsksWithTypeZeroAndNoName() throws Exception {
        assertTrue(account.initNAcc(null, null));
        account.getNtid();
        JSONObject request = last(servers.ntidRequests);
        assertEquals(0, request.getInt("type"));
        assertEquals(util.getDefaultUserId(), request.getString("loginid"));
        assertFalse(request.has("username"));
    }

    @Test
    public void tokenIsStoredWithItsExpiryAndFetchedAgainOnceExpired() throws Exception {
        // With 300 ms validity, the 400 ms sleep below outlasts the token. The finally block
        // restores the hour-long default because the servers are shared by all tests.
        servers.tokenValidityMillis = 300;
        try {
            account.initNAcc("u1", "Ann");
            String token = account.getToken();
            // The second call must return the cached token, not fetch another.
            assertEquals(token, account.getToken());
            JSONObject stored = new JSONObject((String) SDKCoreManager.getInstance().getConfig(SITE, "", "token"));
            assertEquals(token, stored.getString("token"));
            assertTrue(stored.getLong("expiretime") > System.currentTimeMillis());
            Thread.sleep(400);
            assertNotEquals(token, account.getToken());
        } finally {
            servers.tokenValidityMillis = 3600000;
        }
    }

    @Test
    public void aRestartUsesTheStoredToken() {
        account.initNAcc("u1", "Ann");
        String token = account.getToken();
        account.destroyInstance();
        assertEquals(token, XNAccountManager.getInstance().getToken());
    }

    @Test
    public void withTheServerDownAnExpiredNtidIsReusedElseTheMachineId() throws Exception {
        // The stored ntid config is a JSON array of objects keyed by user id, and timeout 0 makes
        // u1's entry already expired.
        String stored = new JSONObject().put("u1",
                new JSONObject().put("ntid", "old-ntid").put("type", 1).put("username", "Ann").put("timeout", 0)).toString();
        SDKCoreManager.getInstance().saveConfig(SITE, "[" + stored + "]", "ntid");
        // With the servers down, u1 falls back to its expired stored ntid, while u2, who has no
        // entry, falls back to the machine id.
        servers.stop();
        try {
            account.initNAcc("u1", "Ann");
            assertEquals("old-ntid", account.getNtid());
            account.initNAcc("u2", "Bob");
            assertEquals(util.getMachineId(), account.getNtid());
        } finally {
            servers.start();
        }
    }

    @Test
    public void appAccountsReadTheStoredAppAccountInfo() throws Exception {
        // clientType 1 makes a new manager take ntid, token and user name from the saved
        // app-account info.
        util.clientType = 1;
        account.saveAPPAccountInfo(new JSONObject().put("ntid", "app-ntid").put("token", "app-token").put("uname", "Ann").put("siteId", SITE));
        account.destroyInstance();
        XNAccountManager again = XNAccountManager.getInstance();
        assertEquals("app-ntid", again.getNtid());
        assertEquals("app-token", again.getToken());
        assertEquals("Ann", again.getUserName());
    }

    @Test
    public void userSourceAsksTheTrailServer() {
        account.getUsersource();
        // The user-source request is sent in the background, so the test waits until the trail
        // server has recorded the site.
        StandIn.await("the trail server is asked", () -> servers.sourceRequests.contains(SITE));
    }

    private static JSONObject last(List<JSONObject> requests) {
        return requests.get(requests.size() - 1);
    }
}
