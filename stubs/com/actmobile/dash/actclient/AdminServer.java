// Stand-in for the vendor SDK's admin port: a small HTTP/1.0 server on localhost (port from the settings) for diagnose and registration.
package com.actmobile.dash.actclient;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

class AdminServer {
    private static final String TAG = "AdminServer";
    private static boolean started;

    /** Binds once per process; a taken port is logged and the engine goes on without it. */
    static synchronized void startOnce(int port) {
        if (started || port <= 0) return;
        started = true;
        try {
            final ServerSocket server = new ServerSocket(port, 16, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(() -> {
                while (true) {
                    try {
                        final Socket s = server.accept();
                        Thread t = new Thread(() -> handle(s), "admin-port-request");
                        t.setDaemon(true);
                        t.start();
                    } catch (Exception e) {
                        Log.e(TAG, "accept failed: " + e);
                        return;
                    }
                }
            }, "admin-port");
            accept.setDaemon(true);
            accept.start();
            Log.i(TAG, "listening on localhost:" + port);
        } catch (Exception e) {
            Log.e(TAG, "cannot listen on " + port + ": " + e);
        }
    }

    private static void handle(Socket s) {
        try (Socket socket = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String request = in.readLine();
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                // headers are not needed
            }
            String[] parts = request == null ? new String[0] : request.split(" ");
            String target = parts.length > 1 ? parts[1] : "";
            String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
            String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
            int status = 200;
            String type = "application/json";
            String body;
            if (parts.length == 0 || !parts[0].equals("GET")) {
                status = 405;
                body = "{\"status\":\"fail\"}";
            } else if (path.equals("/html/accel_mgr_test") && query.contains("diagnose")) {
                type = "text/html";
                body = ActAPI.diagnose();
            } else if (path.equals("/api/register") && !param(query, "user").isEmpty()) {
                ActAPI.register(param(query, "user"));
                body = "{\"status\":\"ok\"}";
            } else {
                status = 404;
                body = "{\"status\":\"fail\",\"reason\":\"not found\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            String head = "HTTP/1.0 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                    + "; charset=utf-8\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
            OutputStream out = socket.getOutputStream();
            out.write(head.getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            Log.e(TAG, "request failed: " + e);
        }
    }

    private static String param(String query, String name) throws Exception {
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return "";
    }
}
