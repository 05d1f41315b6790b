// Stand-in catalog/update server for local runs and tests: serves the files of a folder over HTTP on 127.0.0.1,
// with optional Basic authentication. Run: java stubs/opds/StaticServer.java <folder> <port> [user:password]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

public class StaticServer {
    /**
     * The entry point takes a folder, a port and an optional user:password; with fewer than two
     * arguments it prints the usage and exits with 2.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java StaticServer.java <folder> <port> [user:password]");
            System.exit(2);
        }
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]), args.length > 2 ? args[2] : null);
        // It prints the port actually bound, which is a system-chosen one when 0 is passed.
        System.out.println("Serving " + new File(args[0]).getAbsolutePath() + " at http://127.0.0.1:"
                + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(File root, int port, String credentials) throws IOException {
        // The base is canonical, so the prefix check in handle compares resolved paths on both
        // sides.
        File base = root.getCanonicalFile();
        // The whole expected Authorization value is built once here; null credentials turn
        // authentication off.
        String expected = credentials == null ? null
                : "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        // The server listens on the loopback address only; backlog 0 leaves the queue length to
        // the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, base, expected);
            } finally {
                // The exchange is closed even when handle throws, so the client is not left
                // waiting.
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File base, String expected) throws IOException {
        // A missing header gives null, which never equals the expected value, so that request gets
        // a 401 with a Basic challenge.
        if (expected != null && !expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"catalog\"");
            send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The raw path is decoded once, so %20 in a request becomes a space in the file name.
        String path = URI.create(exchange.getRequestURI().getRawPath()).getPath();
        File file = new File(base, path).getCanonicalFile();
        // After canonicalisation, a path that climbs out of the base with .. or names a folder
        // gets a 404, like a missing file.
        if (!file.toPath().startsWith(base.toPath()) || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // HttpServer takes a length of 0 as chunked encoding, so an empty file goes out chunked
        // with no bytes.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        // The type is matched on the lower-cased name and the first matching suffix wins, so
        // release.json gets application/opds+json. Names with no listed suffix get octet-stream.
        String n = name.toLowerCase();
        if (n.endsWith(".xml") || n.endsWith(".atom")) return "application/atom+xml;profile=opds-catalog;charset=utf-8";
        if (n.endsWith(".json")) return "application/opds+json";
        if (n.endsWith(".epub")) return "application/epub+zip";
        if (n.endsWith(".fb2")) return "application/x-fictionbook+xml";
        if (n.endsWith(".zip")) return "application/zip";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".html")) return "text/html;charset=utf-8";
        if (n.endsWith(".txt")) return "text/plain;charset=utf-8";
        return "application/octet-stream";
    }
}
