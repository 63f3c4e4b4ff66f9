/*
 * Stand-in for the outside servers this SDK talks to: Baidu's account, real-name, pay-centre and config
 * endpoints, the channel SDK's server, the game-publishing server and the security report server.
 * One in-memory HTTP server on 127.0.0.1 with a free port; it keeps what it is told so that tests may read it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer {
    /** One request as the endpoints see it: the query and a form body merged into params, and the raw body. */
    public static class Request {
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, List<String>> headers;
        public final String body;

        Request(String path, String query, String body, Map<String, List<String>> headers) {
            this.path = path;
            this.body = body;
            this.headers = headers;
            parseForm(query);
            if (!body.startsWith("{") && !body.startsWith("[")) {
                parseForm(body);
            }
        }

        private void parseForm(String form) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        public String param(String key) {
            String value = params.get(key);
            return value == null ? "" : value;
        }
    }

    public interface Endpoint {
        String handle(Request request) throws Exception;
    }

    private final HttpServer server;
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();

    // ---- security report server ----
    /** Every record the report server has received, in order. */
    public final List<String> reports = new CopyOnWriteArrayList<>();

    public StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        registerReport();
        // [account endpoints]
        // [real-name endpoints]
        // [config and pay-centre endpoints]
        // [channel SDK endpoints]
        // [game-publishing endpoints]
    }

    /** Adds an endpoint at a path, such as /account/login. */
    public void on(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    private void registerReport() {
        on("/xsecurity/report", request -> {
            JSONArray records = new JSONArray(request.body);
            for (int i = 0; i < records.length(); i++) {
                reports.add(records.get(i).toString());
            }
            return "{\"error_code\":0}";
        });
    }

    // ==== Baidu account server ====

    // ==== Baidu real-name server ====

    // ==== Baidu config and pay centre ====

    // ==== channel SDK server ====

    // ==== game-publishing server ====

    public StandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The address to put in the server settings, such as http://127.0.0.1:40123. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            Request request = new Request(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
                    body.toString(StandardCharsets.UTF_8), exchange.getRequestHeaders());
            Endpoint endpoint = endpoints.get(request.path);
            if (endpoint == null) {
                status = 404;
                answer = "{}".getBytes(StandardCharsets.UTF_8);
            } else {
                answer = endpoint.handle(request).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
