// Stand-in: the one local HTTP server that stands in for the outside servers the app calls (machine
// translation, language detection, LLM chat completions, ...). Own code written from the app's
// calls; each answer is computed from the request. Binds to 127.0.0.1 only.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves every path through one context, turning each exchange into a Request whose header names
 * are lowercased and keep only their first value, then picks a handler: an exact path match first,
 * else the first route in insertion order that ends in "/" and prefixes the path. An unmatched
 * path gets a JSON 404, and a RuntimeException or IOException from parsing or a handler gets a
 * JSON 400 carrying its message. An empty body is sent with length -1, so no body follows.
 * Requests run on a cached thread pool, which stop shuts down after stopping the server.
 */
public final class StandInServer {
    /** One endpoint: computes the reply from the request. */
    public interface Handler {
        Response handle(Request request) throws IOException;
    }

    /** The routes, path to handler (a path ending in "/" serves everything under it); a new stand-in endpoint is one more line here. */
    static Map<String, Handler> routes() {
        Map<String, Handler> routes = new LinkedHashMap<>();
        routes.put("/mt/chat/completions", LanguageStandIns::translate);
        routes.put("/alimt", LanguageStandIns::detectLanguage);
        routes.put("/llm/chat/completions", ChatCompletionsStandIn::complete);
        routes.put("/tts/speech", SpeechStandIn::gateway);
        routes.put("/api/v3/tts/unidirectional", SpeechStandIn::primary);
        routes.put(DictionaryStandIn.PREFIX, DictionaryStandIn::entry);
        routes.put("/ota/manifest.json", UpgradeStandIns::manifest);
        routes.put("/ota/firmware.bin", UpgradeStandIns::firmware);
        routes.put("/app/software-config.json", UpgradeStandIns::softwareConfig);
        routes.put("/app/download", UpgradeStandIns::legalPage);
        routes.put("/legal/user-agreement.html", UpgradeStandIns::legalPage);
        routes.put("/legal/privacy-policy.html", UpgradeStandIns::legalPage);
        routes.put("/legal/about-us.html", UpgradeStandIns::legalPage);
        routes.put("/legal/contact-us.html", UpgradeStandIns::legalPage);
        routes.put("/scenario-practice/config.json", ScenarioPracticeContentStandIn::config);
        return routes;
    }

    public record Request(String method, String path, String query, Map<String, String> headers, byte[] body) {
        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as JSON (objects are maps, arrays lists). */
        public Object json() {
            return Json.parse(text());
        }

        /** The body as form-urlencoded parameters. */
        public Map<String, String> form() {
            Map<String, String> values = new LinkedHashMap<>();
            for (String pair : text().split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
            return values;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }
    }

    public record Response(int status, String contentType, byte[] body) {
        public static Response json(int status, Object value) {
            return new Response(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;

    private StandInServer(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /** Starts on 127.0.0.1 at the given port (0 = any free port). */
    public static StandInServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Map<String, Handler> routes = routes();
        server.createContext("/", exchange -> serve(exchange, routes));
        ExecutorService executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return new StandInServer(server, executor);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Base URL without a trailing slash, e.g. http://127.0.0.1:8080. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    private static void serve(HttpExchange exchange, Map<String, Handler> routes) throws IOException {
        Response response;
        try {
            Map<String, String> headers = new LinkedHashMap<>();
            exchange.getRequestHeaders().forEach((key, values) -> headers.put(key.toLowerCase(), values.get(0)));
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), headers, exchange.getRequestBody().readAllBytes());
            Handler handler = routes.get(request.path());
            // A route ending in "/" serves every path under it.
            for (Map.Entry<String, Handler> route : routes.entrySet()) {
                if (handler == null && route.getKey().endsWith("/") && request.path().startsWith(route.getKey())) handler = route.getValue();
            }
            response = handler == null
                    ? Response.json(404, Map.of("error", Map.of("message", "no stand-in at " + request.path())))
                    : handler.handle(request);
        } catch (RuntimeException | IOException error) {
            response = Response.json(400, Map.of("error", Map.of("message", "bad request: " + error.getMessage())));
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType());
        exchange.sendResponseHeaders(response.status(), response.body().length == 0 ? -1 : response.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body());
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.url());
    }
}
