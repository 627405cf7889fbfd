package backend;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stands in for the realtime socket server wss://socket.example:8443/ako (config.ServerConfig):
 * TLS on 127.0.0.1:8443. It sends the sync message when the app connects, records every message
 * the app sends, answers the ones that want an answer, and broadcasts the stub's data changes.
 * The WebSocket server itself listens in plain text on a free port; the JDK's TLS server socket on
 * 8443 passes each connection to it (Java-WebSocket 1.5.4's own TLS server can lose the upgrade
 * request that arrives with the end of the TLS handshake, and the app's client then hangs).
 */
final class SocketServer extends WebSocketServer {

    private final BackendStub stub;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;
    /** Every text the app sent, in order. */
    final List<String> received = new CopyOnWriteArrayList<>();
    /** Every text this server sent, in order. */
    final List<String> sent = new CopyOnWriteArrayList<>();

    private final SSLContext ssl;
    private final String ip;
    private final int tlsPort;

    SocketServer(BackendStub stub, SSLContext ssl, int port) {
        super(new InetSocketAddress(System.getProperty("backend.ip", "127.0.0.1"), 0));
        this.stub = stub;
        this.ssl = ssl;
        this.ip = System.getProperty("backend.ip", "127.0.0.1");
        this.tlsPort = port;
        setReuseAddr(true);
        // no ping timer: its thread is not a daemon and would keep the JVM alive
        setConnectionLostTimeout(0);
    }

    /**
     * Starts the server from a daemon thread, so its threads are daemons too, waits until it
     * listens, then opens the TLS port in front of it.
     */
    void startAndWait() throws InterruptedException, IOException {
        Thread starter = new Thread(this::start, "backend-socket-start");
        starter.setDaemon(true);
        starter.start();
        if (!started.await(10, TimeUnit.SECONDS) || failure != null) {
            throw new IllegalStateException("socket server did not start", failure);
        }
        ServerSocket tls = ssl.getServerSocketFactory().createServerSocket();
        tls.setReuseAddress(true);
        tls.bind(new InetSocketAddress(ip, tlsPort));
        daemon("backend-socket-tls", () -> {
            while (true) {
                try {
                    Socket app = tls.accept();
                    Socket plain = new Socket(ip, getPort());
                    daemon("backend-socket-in", () -> pipe(app, plain));
                    daemon("backend-socket-out", () -> pipe(plain, app));
                } catch (IOException e) {
                    // a failed accept or an unreachable plain port drops that one connection
                }
            }
        });
    }

    /** Copies one direction until it ends, then closes both sockets. */
    private static void pipe(Socket from, Socket to) {
        try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // the other side closed
        } finally {
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    void send(WebSocket conn, String text) {
        sent.add(text);
        conn.send(text);
    }

    void sendAll(String text) {
        sent.add(text);
        broadcast(text);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String sync = stub.syncMessage();
        if (sync != null) {
            send(conn, sync);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        received.add(message);
        String answer = stub.answerSocketMessage(message);
        if (answer != null) {
            send(conn, answer);
        }
        String change = stub.changeAfterSocketMessage(message);
        if (change != null) {
            sendAll(change);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            // a server error (not a connection's), e.g. the port is taken
            failure = ex;
            started.countDown();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
