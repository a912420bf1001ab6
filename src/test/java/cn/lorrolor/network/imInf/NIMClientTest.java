package cn.lorrolor.network.imInf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import cn.lorrolor.StandIn;
import cn.lorrolor.network.connFactory.NConnFactory;
import cn.lorrolor.network.connect.mqtt.NIMMqttConnection;
import cn.lorrolor.network.imInf.config.NIMClientConfig;
import cn.lorrolor.network.message.NIMMessage;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class NIMClientTest {
    private static final String SITE = "site_im";
    private final StandInServers servers = StandIn.SERVERS;
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final NIMCallback callback = new NIMCallback() {
        @Override
        public void onLoginStatus(String siteid, int status) {
            statuses.add(status);
        }

        @Override
        public void onReceiveMessage(NIMMessage message) {
            if (message.getType() == 6) {
                received.add(message.getContentString());
            }
        }
    };

    @After
    public void tearDown() {
        servers.pullIntervalMillis = 1000;
        NIMClient.getInstance().disconnectAllConnection();
        StandIn.await("the broker has no client", () -> servers.connectedMqttClients() == 0);
    }

    @Test
    public void connectsOverMqttSendsReceivesAndDisconnects() throws Exception {
        String broker = StandIn.SETTINGS.getProperty("im_mqtt_server");
        servers.pullIntervalMillis = 60000; // so that replies can only come by push
        connect("im-u1", broker);
        assertEquals(1, servers.connectedMqttClients());
        assertNotNull((NIMMqttConnection) NConnFactory.getConnectionByConnectkey(NConnFactory.getConnectkeyByUrl(broker)));

        NIMMessage message = new NIMMessage();
        message.setType(6);
        message.setTargetid("im-template");
        message.setContentString("你好");
        NIMClient.getInstance().pulishMessage(SITE, message);
        StandIn.await("the message reaches the server", () -> servers.documents(SITE, "im-template").contains("你好"));
        receivesTwoRepliesInOrder("im-u1");

        NIMClient.getInstance().disconnectAllConnection();
        StandIn.await("status 2 and the session ends", () -> statuses.contains(2) && !servers.hasLiveSession(SITE, "im-u1"));
        assertNull(NConnFactory.getConnectkeyByUrl(broker));
    }

    @Test
    public void withoutBrokerConnectsOverHttpAndPulls() throws Exception {
        connect("im-u2", "");
        assertEquals(0, servers.connectedMqttClients());
        receivesTwoRepliesInOrder("im-u2");
    }

    @Test
    public void anUnreachableBrokerFallsBackToHttp() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        connect("im-u3", StandIn.SETTINGS.getProperty("im_mqtt_server").replaceFirst(":\\d+$", ":" + closedPort));
        assertEquals(0, servers.connectedMqttClients());
    }

    private void connect(String user, String broker) {
        NIMClientConfig config = new NIMClientConfig();
        config.set_appkey(SITE);
        config.set_userId(user);
        config.set_token("token");
        config.set_http_serverUrl(StandIn.SETTINGS.getProperty("im_http_server"));
        config.set_mqtt_brokerUrl(broker);
        config.set_mqtt_clientId(UUID.randomUUID().toString());
        NIMClient.getInstance().init(config, callback);
        StandIn.await("status 10 and a live session", () -> statuses.contains(10) && servers.hasLiveSession(SITE, user));
    }

    private void receivesTwoRepliesInOrder(String user) throws Exception {
        StandIn.reply(SITE, user, "一");
        StandIn.reply(SITE, user, "二");
        StandIn.await("both replies arrive", () -> received.size() >= 2);
        assertEquals(Arrays.asList("一", "二"), received);
    }
}
