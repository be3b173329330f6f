// Stand-in for the market server (http://market.example), which can't be had here. It serves a data
// folder: GET /yunying/resources?id=N answers resources/N.json, any other path the file at that
// path, with Range support. It reads the absolute URL of a proxy-style request line, so the JVM
// settings -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT point the app's fixed host at it.
// Run: java stubs/market/MarketServer.java stubs/market/data PORT
package market;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;

public class MarketServer {
    private final HttpServer server;

    public MarketServer(File dataDir, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                serve(exchange, dataDir);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void serve(HttpExchange exchange, File dataDir) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        if (path.equals("/yunying/resources") && query != null && query.startsWith("id=")) {
            path = "/resources/" + query.substring(3) + ".json";
        }
        File file = new File(dataDir, path);
        if (path.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        long start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            start = Long.parseLong(range.substring(6, range.indexOf('-')));
            if (start >= length) {
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        exchange.sendResponseHeaders(range != null ? 206 : 200, length - start);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        MarketServer server = new MarketServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("market stand-in on 127.0.0.1:" + server.getPort() + ", serving " + args[0]);
    }
}
