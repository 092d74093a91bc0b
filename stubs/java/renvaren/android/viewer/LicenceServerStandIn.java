/*
 * Stand-in for the app's licence server (it cannot be had here): an HTTP server on this machine
 * that answers every request with 200 and a body that refuses ("false"). start() points the
 * native URL functions' setting (system property viewer.licence.url) at it.
 */
package renvaren.android.viewer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServerStandIn {
    public static final String URL_PROPERTY = "viewer.licence.url";

    private final HttpServer mServer;

    private LicenceServerStandIn(HttpServer server) {
        mServer = server;
    }

    public static LicenceServerStandIn start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "false".getBytes(StandardCharsets.UTF_8);
            exchange.getRequestBody().readAllBytes();
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.setProperty(URL_PROPERTY, "http://localhost:" + server.getAddress().getPort() + "/");
        return new LicenceServerStandIn(server);
    }

    public void stop() {
        mServer.stop(0);
        System.clearProperty(URL_PROPERTY);
    }
}
