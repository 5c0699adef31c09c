// Stand-in for the web hosts the project reaches (update host, Spiget, CurseForge, GitHub, Jenkins),
// none of which can be reached here: serves a folder on loopback. A request for /HOST/PATH?QUERY is
// answered with the file <folder>/HOST/PATH?QUERY, a folder's document is its file "index", and
// anything missing is 404.
package standin;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public final class WebStandIn {
    private WebStandIn() {
    }

    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            File file = new File(folder, uri.getPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
            if (file.isDirectory()) {
                file = new File(file, "index");
            }
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Arguments: the folder to serve, and the port (0, or none, for any free one). */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Serving " + args[0] + " at 127.0.0.1:" + server.getAddress().getPort());
    }
}
