// Stand-in for the game's payment server: the real one can't be reached from here, so the start and the
// tests run this one on 127.0.0.1. It checks the signed request and hands out order strings for Alipay.
package payment;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class PaymentServer {
    private final HttpServer server;
    private final AtomicInteger orderCounter = new AtomicInteger();

    private PaymentServer(HttpServer server) {
        this.server = server;
    }

    public static PaymentServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        PaymentServer ps = new PaymentServer(http);
        http.createContext("/qkds/alipay/preq.php", exchange -> {
            byte[] body = ps.answer(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        return ps;
    }

    public void stop() {
        server.stop(0);
    }

    // p = productId-channel-time-sha1hex(productId-channel-time); answers "<order>,0,<order string>" or "0,<code>,<reason>".
    String answer(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String[] parts = query.getOrDefault("p", "").split("-");
        if (parts.length != 4) {
            return "0,1,malformed p";
        }
        if (!sha1Hex(parts[0] + "-" + parts[1] + "-" + parts[2]).equals(parts[3])) {
            return "0,2,bad signature";
        }
        String order = System.currentTimeMillis() + String.format("%04d", orderCounter.incrementAndGet() % 10000);
        String info = "out_trade_no=\"" + order + "\"&product=\"" + parts[0] + "\"&channel=\"" + parts[1] + "\"";
        if (query.containsKey("ext")) {
            // The ext holds a comma (user id, name); it stays URL-encoded so the order string holds none.
            info += "&ext=\"" + URLEncoder.encode(query.get("ext"), "UTF-8") + "\"";
        }
        return order + ",0," + info;
    }

    private static String sha1Hex(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
