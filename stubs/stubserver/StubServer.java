/*
 * Stand-in for the app's server, which cannot be had here: a plain JDK HttpServer that keeps to the protocol in
 * the README. It answers home/index and user/get_info (by the request's token) from a UTF-8 properties data file:
 * key "home" for home/index, key "user.<token>" for each borrower. Run: StubServer [port] [data file].
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class StubServer {

    public static Properties load(String file) throws IOException {
        Properties data = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        return data;
    }

    public static HttpServer start(int port, Properties data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String token = null;
            String query = exchange.getRequestURI().getQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("token=")) {
                    token = pair.substring("token=".length());
                }
            }
            String answer;
            if (path.equals("/home/index")) {
                answer = "{\"code\":0,\"msg\":\"\",\"data\":" + data.getProperty("home") + "}";
            } else if (path.equals("/user/get_info") && data.getProperty("user." + token) != null) {
                answer = "{\"code\":0,\"msg\":\"\",\"data\":" + data.getProperty("user." + token) + "}";
            } else if (path.equals("/user/get_info")) {
                answer = "{\"code\":1,\"msg\":\"登录已失效，请重新登录\",\"data\":{}}";
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port, load(args.length > 1 ? args[1] : "stubs/stubserver/server.properties"));
        System.out.println("stub server on http://localhost:" + port + "/");
    }
}
