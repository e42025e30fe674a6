// Stands in for the vendor's server: serves the manifest, the bundle's files and a font from stubs/vendor, and takes analytics POSTs.
package vendorserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class VendorServer {

    public static final class Request {
        public final String method;
        public final String path;
        public final String body;
        private final Headers headers;

        Request(String method, String path, String body, Headers headers) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.headers = headers;
        }

        // Header names are case-insensitive.
        public String header(String name) {
            return headers.getFirst(name);
        }
    }

    private final HttpServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

    private VendorServer(HttpServer server) {
        this.server = server;
    }

    public static VendorServer start() throws IOException {
        return start(0);
    }

    // Port 0 takes any free port.
    public static VendorServer start(int port) throws IOException {
        final HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        final VendorServer vendor = new VendorServer(http);
        http.createContext("/", vendor::handle);
        http.start();
        return vendor;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public List<Request> getRequests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String method = exchange.getRequestMethod();
        final String path = exchange.getRequestURI().toString();
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("SERVER <- " + method + " " + path + (body.isEmpty() ? "" : " " + body));
        requests.add(new Request(method, path, body, exchange.getRequestHeaders()));

        byte[] answer = null;
        final File file = new File("stubs/vendor", exchange.getRequestURI().getPath());
        if (method.equals("POST")) {
            answer = new byte[0];
        } else if (method.equals("GET") && file.isFile()) {
            answer = Files.readAllBytes(file.toPath());
            if (file.getName().endsWith(".json")) {
                answer = new String(answer, StandardCharsets.UTF_8).replace("{{port}}", String.valueOf(getPort()))
                        .getBytes(StandardCharsets.UTF_8);
            }
        }

        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        }
        exchange.close();
    }
}
