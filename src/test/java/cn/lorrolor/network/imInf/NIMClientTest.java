/*
 * Tests that NIMClient sends a published document over the connection of the site it names. Two
 * sites are initialised against the HTTP IM server whose address comes from StandIn.SETTINGS. A
 * document for site_one is published, and the test waits until StandIn.SERVERS holds it for
 * site_one and target "agent". Every test ends by disconnecting all connections, so the singleton
 * client carries none into the next test.
 */
package cn.lorrolor.network.imInf;

import cn.lorrolor.StandIn;
import cn.lorrolor.network.imInf.config.NIMClientConfig;
import cn.lorrolor.network.message.NIMMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class NIMClientTest {
    private final StandInServers servers = StandIn.SERVERS;
    /**
     * getInstance() is shared by every test in the class, which is why tearDown disconnects
     * everything rather than relying on a fresh client.
     */
    private final NIMClient client = NIMClient.getInstance();
    /**
     * Status changes and incoming messages are ignored; the test checks only what reaches the
     * server.
     */
    private final NIMCallback callback = new NIMCallback() {
        @Override
        public void onLoginStatus(String siteid, int status) {
        }

        @Override
        public void onReceiveMessage(NIMMessage message) {
        }
    };

    @After
    public void tearDown() {
        client.disconnectAllConnection();
    }

    /** A visitor of the site over the HTTP short connection (no broker address). */
    private void init(String siteid) {
        NIMClientConfig config = new NIMClientConfig();
        config.set_appkey(siteid);
        config.set_userId("visitor");
        config.set_token("token");
        config.set_http_serverUrl(StandIn.SETTINGS.getProperty("im_http_server"));
        client.init(config, callback);
    }

    private static NIMMessage document(String text) {
        NIMMessage message = new NIMMessage();
        // StandInServers.httpPublish stores a message as a document only when its type is 6.
        message.setType(6);
        // The text doubles as the message id, so each document gets its own id.
        message.setMessageid(text);
        message.setTargetid("agent");
        message.setContentString(text);
        return message;
    }

    @Test
    public void aMessageGoesOverTheConnectionOfItsSite() {
        init("site_one");
        init("site_two");
        client.pulishMessage("site_one", document("for site one"));
        // The condition is polled through StandIn.await over the server's documents for
        // site_one/agent, so the test does not depend on the send having finished when
        // pulishMessage returns.
        StandIn.await("site one has the message", () -> servers.documents("site_one", "agent").contains("for site one"));
        client.disconnectAllConnection();
        // The test only requires that this call returns without throwing once the connections are
        // gone.
        client.pulishMessage("site_one", document("after the connections closed")); // no connection: nothing is sent
    }
}
