/*
 * The relay listens on an ephemeral loopback port and hands each accepted connection to a fresh
 * connection to the target port, with one copying thread per direction. down() stops accepting and
 * closes every open connection, so requests through url fail, and up() binds the same port again,
 * so url keeps working afterwards. close() calls down(), so try-with-resources cuts the relay off
 * at the end.
 */
package uk.pritelor.mickseasyabs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A loopback relay in front of a stand-in that can be cut off and restored on the same port; test helper. */
final class Outage implements AutoCloseable {
    final String url;
    private final int target;
    private final int port;
    private final List<Socket> open = new CopyOnWriteArrayList<>();
    private ServerSocket server;

    Outage(String standIn) throws IOException {
        // Only the port is taken from the given URL, from after its last colon, and upstream
        // connections always go to the loopback address.
        target = Integer.parseInt(standIn.substring(standIn.lastIndexOf(':') + 1));
        // Port 0 lets the system pick a free port, which is then kept so up() can bind the same
        // one again.
        up(0);
        port = server.getLocalPort();
        url = "http://127.0.0.1:" + port;
    }

    void up() throws IOException {
        up(port);
    }

    private void up(int at) throws IOException {
        server = new ServerSocket();
        // Address reuse lets the port be bound again right after down(), while closed connections
        // on it may still linger.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), at));
        // The thread captures this server in a local, so after a later up() replaces the field,
        // the old thread still ends when its own socket closes.
        ServerSocket listening = server;
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = listening.accept();
                    // Each client gets its own upstream connection, opened at accept time, and an
                    // unreachable target ends the accept loop through the catch.
                    Socket upstream = new Socket(InetAddress.getLoopbackAddress(), target);
                    // Both sockets are recorded so down() can cut off connections that are still
                    // open.
                    open.add(client);
                    open.add(upstream);
                    // Two pumps run at once, one per direction, since neither side's stream ends
                    // before the connection closes.
                    pump(client, upstream);
                    pump(upstream, client);
                }
            } catch (IOException closed) {
                // The relay was cut off.
            }
        }).start();
    }

    private void pump(Socket from, Socket to) {
        new Thread(() -> {
            try (InputStream input = from.getInputStream(); OutputStream output = to.getOutputStream()) {
                input.transferTo(output);
            } catch (IOException ignored) {
                // Either side closed.
            } finally {
                // Closing both sockets once one direction ends also ends the opposite pump, whose
                // read then fails.
                try { from.close(); to.close(); } catch (IOException ignored) { }
            }
        }).start();
    }

    void down() throws IOException {
        // Closing the server makes the blocked accept throw, which ends the accept thread.
        server.close();
        // Connections that are already open are closed too, so even a request in flight fails
        // during the outage.
        for (Socket socket : open) socket.close();
        open.clear();
    }

    @Override public void close() throws IOException {
        down();
    }
}
