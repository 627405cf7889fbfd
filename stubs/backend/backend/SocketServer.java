package backend;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

/**
 * Stands in for the realtime socket server wss://socket.example:8443/ako (config.ServerConfig):
 * TLS on 127.0.0.1:8443. It sends the sync message when the app connects, records every message
 * the app sends, answers the ones that want an answer, and broadcasts the stub's data changes.
 */
final class SocketServer extends WebSocketServer {

    private final BackendStub stub;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;
    /** Every text the app sent, in order. */
    final List<String> received = new CopyOnWriteArrayList<>();
    /** Every text this server sent, in order. */
    final List<String> sent = new CopyOnWriteArrayList<>();

    SocketServer(BackendStub stub, SSLContext ssl, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.stub = stub;
        setReuseAddr(true);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
    }

    /** Starts the server from a daemon thread, so its threads are daemons too, and waits until it listens. */
    void startAndWait() throws InterruptedException {
        Thread starter = new Thread(this::start, "backend-socket-start");
        starter.setDaemon(true);
        starter.start();
        if (!started.await(10, TimeUnit.SECONDS) || failure != null) {
            throw new IllegalStateException("socket server did not start on " + getAddress(), failure);
        }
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
