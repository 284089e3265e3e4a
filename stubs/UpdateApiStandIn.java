/*
 * Stand-in for the SpigotMC update API: an HTTPS server on 127.0.0.1:443 that answers
 * /legacy/update.php with the version it was started with, as one line. Its key comes from the
 * JDK's own javax.net.ssl.keyStore settings. Usage: UpdateApiStandIn VERSION
 */

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

public class UpdateApiStandIn {

    public static void main(String[] args) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/legacy/update.php", exchange -> {
            byte[] body = args[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
