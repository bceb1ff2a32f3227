// Stand-in for the game's payment server: the real one can't be reached from here, so the start and the
// tests run this one on 127.0.0.1. It checks the signed request and hands out order strings for Alipay.
package payment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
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

    // Listens on 127.0.0.1:port; a port that can't be bound gives an UncheckedIOException.
    public static PaymentServer start(int port) {
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        final PaymentServer ps = new PaymentServer(http);
        http.createContext("/qkds/alipay/preq.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = ps.answer(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
        });
        http.start();
        return ps;
    }

    public void stop() {
        server.stop(0);
    }

    // p = productId-channel-time-sha1hex(productId-channel-time); answers "<order>,0,<order string>" or "0,<code>,<reason>".
    String answer(String rawQuery) {
        Map<String, String> query = parseQuery(rawQuery);
        String p = query.get("p");
        if (p == null || p.length() == 0) {
            return "0,1,missing p";
        }
        String[] parts = p.split("-");
        if (parts.length != 4 || !isNumber(parts[0]) || !isNumber(parts[1]) || !isNumber(parts[2])) {
            return "0,2,malformed p";
        }
        String signed = parts[0] + "-" + parts[1] + "-" + parts[2];
        if (!sha1Hex(signed).equals(parts[3])) {
            return "0,3,bad signature";
        }
        if (Long.parseLong(parts[0]) == 0) {
            return "0,4,unknown product";
        }
        String order = System.currentTimeMillis() + String.format("%04d", orderCounter.incrementAndGet() % 10000);
        StringBuilder info = new StringBuilder();
        info.append("out_trade_no=\"").append(order).append('"');
        info.append("&product=\"").append(parts[0]).append('"');
        info.append("&channel=\"").append(parts[1]).append('"');
        String ext = query.get("ext");
        if (ext != null && ext.length() > 0) {
            // The ext holds a comma (user id, name); it stays URL-encoded so the order string holds none.
            info.append("&ext=\"").append(encode(ext)).append('"');
        }
        return order + ",0," + info;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> map = new HashMap<String, String>();
        if (rawQuery == null) {
            return map;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // A pair that can't be decoded is left out.
            }
        }
        return map;
    }

    private static boolean isNumber(String s) {
        if (s.length() == 0 || s.length() > 18) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha1Hex(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
