/*
 * Checks that the socket factory from CAManager.checkCA completes a TLS handshake with a server
 * whose certificate the given CA signed. It also checks that the handshake fails for a server
 * signed by a different CA. A loopback TLS server runs on its own thread and serves exactly two
 * handshakes.
 */
package cn.lorrolor.network.connect.mqtt;

import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Test;

public class CAManagerTest {
    @Test
    public void trustsAServerThatTheGivenCaSignedAndNoOther() throws Exception {
        // These are two separate root CAs; 0 allows no intermediate CAs below them.
        HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).build();
        HeldCertificate otherCa = new HeldCertificate.Builder().certificateAuthority(0).build();
        HeldCertificate server = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").signedBy(ca).build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(server, ca.certificate()).build();
        try (final ServerSocket listener = serverCertificates.sslContext().getServerSocketFactory()
                .createServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            // Accepts the two client connections in turn. The second handshake fails on the
            // client's side, so its error here is ignored.
            Thread acceptor = new Thread(() -> {
                for (int i = 0; i < 2; i++) {
                    try (SSLSocket socket = (SSLSocket) listener.accept()) {
                        socket.startHandshake();
                    } catch (Exception ignored) {
                    }
                }
            });
            acceptor.start();
            handshake(CAManager.checkCA(ca.certificatePem()).createSocket(listener.getInetAddress(), listener.getLocalPort()));
            try {
                // The factory that trusts only otherCa must reject the server's chain and throw
                // SSLException.
                handshake(CAManager.checkCA(otherCa.certificatePem()).createSocket(listener.getInetAddress(), listener.getLocalPort()));
                fail("a server that another CA signed was trusted");
            } catch (SSLException expected) {
            }
            // A bounded wait keeps a stuck acceptor from hanging the test.
            acceptor.join(5000);
        }
    }

    private static void handshake(Socket socket) throws Exception {
        try (SSLSocket ssl = (SSLSocket) socket) {
            ssl.startHandshake();
        }
    }
}
