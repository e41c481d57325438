/*
 * Binds a listener to the loopback address only, so only clients on the same device can reach it.
 * start opens the socket and hands it to a single daemon thread running accept, which handles one
 * connection at a time. stop closes the socket, and that close is what ends the accept loop.
 */
package com.galdetro.ffm.server;

import com.galdetro.ffm.App;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The app's local HTTP server on the loopback address. It serves no routes: every request is
 * answered 404 Not Found.
 */
public class Server {
    private final App app;
    private final int port;
    private ServerSocket serverSocket;

    public Server(App app, int port) {
        this.app = app;
        this.port = port;
    }

    public void start() throws IOException {
        // The backlog of 50 is the number of pending connections the system queues while the one
        // worker handles a request.
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::accept, "Server " + port);
        // A daemon thread does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        try {
            // serverSocket is null if start never ran or its bind threw, so stop then does
            // nothing.
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void accept() {
        // After stop, the blocked accept throws; the catch below stays silent because the socket
        // is closed, and this check ends the loop.
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                // Reads the request line and headers up to the blank line.
                String line;
                // The empty body drains the request line and headers. It stops at the blank line
                // or at end of stream, and any request body is left unread.
                while ((line = reader.readLine()) != null && !line.isEmpty()) {
                }
                OutputStream out = socket.getOutputStream();
                // Content-Length 0 and Connection: close mark the reply as complete. The
                // try-with-resources then closes the socket.
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (IOException e) {
                if (!serverSocket.isClosed())
                    e.printStackTrace();
            }
        }
    }
}
