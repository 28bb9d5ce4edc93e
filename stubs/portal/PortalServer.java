package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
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

/**
 * Stand-in for the portal's server, of which the app calls two addresses over HTTP: a plain HTTP server on
 * 127.0.0.1, on a free port, that records the payments sent to it.
 * GET androidapi/GPAY_v1_2 (k_ulke, android_id, sku, order_id, token) records a payment and answers "1",
 * or "0" when it lacks a token or a sku ("-" counts as none); GET androidapi/check_pay?token=T answers T when
 * a payment with token T is recorded, else "0".
 */
public class PortalServer {
    private final HttpServer server;
    /** The payments recorded, by token: the parameters they were sent with. */
    public final Map<String, Map<String, String>> payments = new ConcurrentHashMap<>();
    /** Every request's address, in the order they came. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public PortalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/androidapi/GPAY_v1_2", exchange -> {
            Map<String, String> payment = query(exchange);
            String token = payment.getOrDefault("token", "-");
            String sku = payment.getOrDefault("sku", "-");
            if (token.isEmpty() || token.equals("-") || sku.isEmpty() || sku.equals("-")) {
                answer(exchange, "0");
                return;
            }
            payments.put(token, payment);
            answer(exchange, "1");
        });
        server.createContext("/androidapi/check_pay", exchange -> {
            String token = query(exchange).getOrDefault("token", "");
            answer(exchange, payments.containsKey(token) ? token : "0");
        });
        server.start();
    }

    /** The address to point the app's portal_url setting at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private Map<String, String> query(HttpExchange exchange) {
        requests.add(exchange.getRequestURI().toString());
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
