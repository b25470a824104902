/*
 * Stand-in for the Qualeno registry (https://registry.example, a server that can't be had here):
 * a small HTTPS server on JDK classes that answers GET /api/resolve?name=NAME from names.tsv
 * beside it (name, target, enabled; one name a line). Its certificate for registry.example is made
 * by keytool at build time (target/registry); the JVM finds registry.example on this machine
 * through -Djdk.net.hosts.file=stubs/registry/hosts and trusts the certificate through
 * -Djavax.net.ssl.trustStore, both set in surefire's argLine.
 * Run alone: java stubs/registry/RegistryServer.java [port], from the project folder.
 */
package registry;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RegistryServer {
    private RegistryServer() { }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
        System.out.println("Registry stand-in answering https://registry.example/api/resolve");
    }

    /** Starts the server on 127.0.0.1; the caller stops it with stop(0). */
    public static HttpsServer start(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("target/registry/registry.p12")) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        // Sets up the JDK's TLS tables now: once Robolectric puts Conscrypt first, they fail to load.
        tls.createSSLEngine();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/resolve", RegistryServer::resolve);
        server.start();
        return server;
    }

    private static void resolve(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery(), name = null;
        if (query != null) for (String pair : query.split("&"))
            if (pair.startsWith("name=")) name = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
        if (!"GET".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "{\"error\":\"Only GET is answered here.\"}"); return;
        }
        if (name == null || !name.matches("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?")) {
            reply(exchange, 400, "{\"error\":\"Ask for a name such as ?name=example.\"}"); return;
        }
        for (String line : Files.readAllLines(Paths.get("stubs/registry/names.tsv"))) {
            String[] fields = line.split("\t");
            if (fields.length < 3 || !fields[0].equals(name)) continue;
            if (!Boolean.parseBoolean(fields[2])) {
                reply(exchange, 410, "{\"error\":\"" + name + ".qualeno is switched off by its owner.\"}"); return;
            }
            reply(exchange, 200, "{\"version\":1,\"name\":\"" + name + ".qualeno\",\"enabled\":true,\"target\":\""
                    + fields[1].replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
            return;
        }
        reply(exchange, 404, "{\"error\":\"" + name + ".qualeno is not registered.\"}");
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }
}
