/*
 * Checks NMqttClient's connecting flag and its publish failure path against real and hand-made
 * brokers. The connected helper builds a client on a given broker URL with a connection that only
 * counts connect successes. It returns once one success is counted and the connecting flag is
 * cleared. The second test runs a minimal MQTT broker on a loopback socket that accepts the client
 * but never acknowledges a publish.
 */
package cn.lorrolor.network.connect.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cn.lorrolor.StandIn;
import cn.lorrolor.network.imInf.config.NIMClientConfig;
import cn.lorrolor.network.netcore.NIMLogicManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class NMqttClientTest {
    private final StandInServers servers = StandIn.SERVERS;

    /** A client of the broker at url, once connectComplete has reached its connection. */
    private static NMqttClient connected(String url, String clientId) {
        NIMClientConfig config = new NIMClientConfig();
        config.set_appkey("site_mqtt");
        config.set_mqtt_brokerUrl(url);
        config.set_mqtt_clientId(clientId);
        final AtomicInteger connects = new AtomicInteger();
        // Overriding mqttConnectSuccessed turns this connection into a counter of connect
        // successes.
        NIMMqttConnection connection = new NIMMqttConnection(config, new NIMLogicManager()) {
            @Override
            public void mqttConnectSuccessed() {
                connects.incrementAndGet();
            }
        };
        NMqttClient client = new NMqttClient(url, clientId, connection, "site_mqtt", null);
        client.initMqttClient();
        // Waiting for the flag as well as the success means callers start from a client that is
        // not mid-connect.
        StandIn.await("the client is connected", () -> connects.get() == 1 && !client.isMqttConnecting);
        return client;
    }

    @Test
    public void aConnectThatCannotStartLeavesTheClientFreeToConnectAgain() {
        NMqttClient client = connected(StandIn.SETTINGS.getProperty("im_mqtt_server"), "nmqtt-reconnect");
        client.mqttConnect(); // already connected: paho refuses before it starts
        // The refused attempt must not leave the flag set, since the test then expects the
        // reconnect below to start.
        assertFalse(client.isMqttConnecting);
        client.disconnect();
        // Waits until the broker has dropped the client before reconnecting.
        StandIn.await("the client has left", () -> !servers.connectedMqttClients().contains("nmqtt-reconnect"));
        client.mqttConnect();
        StandIn.await("the client is back", () -> servers.connectedMqttClients().contains("nmqtt-reconnect"));
        client.disconnect();
    }

    @Test
    public void aPublishThatCannotStartReportsFailure() throws Exception {
        // A broker that accepts the client and acknowledges none of its messages, as a slow one would.
        final AtomicInteger received = new AtomicInteger();
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread broker = new Thread(() -> {
                try (Socket socket = slow.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    while (true) {
                        // The high nibble of the fixed header's first byte is the MQTT packet
                        // type.
                        int type = in.readUnsignedByte() >> 4;
                        int length = 0;
                        // Remaining length uses MQTT's variable-length encoding: seven bits per
                        // byte, least significant first, continuing while the top bit is set. For
                        // example, bytes 0xC8 0x01 give 72 + 1×128 = 200.
                        for (int shift = 0, b = 0x80; (b & 0x80) != 0; shift += 7) {
                            b = in.readUnsignedByte();
                            length |= (b & 0x7f) << shift;
                        }
                        // The body is skipped whatever the type. Only CONNECT gets an answer and
                        // each PUBLISH is just counted, so no PUBACK is ever sent.
                        in.skipNBytes(length);
                        if (type == 1) {
                            socket.getOutputStream().write(new byte[] {0x20, 2, 0, 0}); // CONNACK, accepted
                        } else if (type == 3) {
                            received.incrementAndGet();
                        }
                    }
                } catch (IOException closed) {
                }
            });
            broker.start();
            NMqttClient client = connected("tcp://127.0.0.1:" + slow.getLocalPort(), "nmqtt-slow");
            final AtomicInteger failed = new AtomicInteger();
            NSendMessageCallback callback = new NSendMessageCallback() {
                @Override
                public void onSuccessed() {
                }

                @Override
                public void onFailed() {
                    failed.incrementAndGet();
                }
            };
            for (int i = 0; i < 10; i++) { // paho keeps at most 10 unacknowledged messages in flight
                client.publish("s/im/site_mqtt/message/visitor/s1", 1, new byte[0], callback);
            }
            // All ten must have reached the broker before the eleventh is tried, so the in-flight
            // window is full.
            StandIn.await("the broker has the ten messages", () -> received.get() == 10);
            assertEquals(0, failed.get());
            client.publish("s/im/site_mqtt/message/visitor/s1", 1, new byte[0], callback);
            // The eleventh publish cannot start and must report onFailed at once, since the count
            // is checked without waiting.
            assertEquals(1, failed.get());
            client.disconnect();
        }
    }
}
