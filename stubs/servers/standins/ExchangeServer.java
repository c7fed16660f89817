package standins;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the exchange-rate service of utils/RequestExchange (GET
 * query?function=CURRENCY_EXCHANGE_RATE&from_currency=..&to_currency=..&apikey=..): it computes the
 * pair's rate from the units per US dollar it holds and answers {"Realtime Currency Exchange Rate":
 * {.., "5. Exchange Rate": ..}}; another function, no key or a currency it lacks gets
 * {"Error Message": ..}, as the real service answers.
 * The app reaches it through the setting "url_exchange" = getUrl().
 */
public class ExchangeServer {

    private static final Map<String, Double> PER_DOLLAR = new HashMap<>();

    static {
        PER_DOLLAR.put("USD", 1.0);
        PER_DOLLAR.put("EUR", 0.92);
        PER_DOLLAR.put("GBP", 0.79);
        PER_DOLLAR.put("MXN", 17.0);
        PER_DOLLAR.put("JPY", 150.0);
    }

    private final HttpServer http;

    private ExchangeServer(HttpServer http) {
        this.http = http;
    }

    /** Starts it on 127.0.0.1 (port 0 = a free one). */
    public static ExchangeServer start(int port) throws IOException {
        ExchangeServer server = new ExchangeServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        server.http.createContext("/query", ExchangeServer::handle);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("url_exchange = " + start(Integer.parseInt(args[0])).getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/query?";
    }

    public void stop() {
        http.stop(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getQuery().split("&")) {
            query.put(pair.split("=", 2)[0], pair.contains("=") ? pair.split("=", 2)[1] : "");
        }
        String from = query.getOrDefault("from_currency", "");
        String to = query.getOrDefault("to_currency", "");
        JsonObject response = new JsonObject();
        if (!"CURRENCY_EXCHANGE_RATE".equals(query.get("function")) || query.getOrDefault("apikey", "").isEmpty()
                || !PER_DOLLAR.containsKey(from) || !PER_DOLLAR.containsKey(to)) {
            response.addProperty("Error Message", "Invalid API call. Please retry or visit the documentation for CURRENCY_EXCHANGE_RATE.");
        } else {
            JsonObject rate = new JsonObject();
            rate.addProperty("1. From_Currency Code", from);
            rate.addProperty("3. To_Currency Code", to);
            rate.addProperty("5. Exchange Rate", String.format(Locale.US, "%.8f", PER_DOLLAR.get(to) / PER_DOLLAR.get(from)));
            response.add("Realtime Currency Exchange Rate", rate);
        }
        byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
