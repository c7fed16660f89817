package standins;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the stats server of server/ServerStats (dbFunctions.php?call=...), kept in memory:
 * add_stat and add_stat_and_cancel record a stat of the iOS ad and answer its id_stat; add_cancel
 * and add_click count a cancel or a click on a recorded stat. Every call is a POST of a JSON object
 * and answers {"success", "id_stat" or "message"}.
 * The app reaches it through the setting "url_server_stats" = getUrl().
 */
public class StatsServer {

    private final HttpServer http;
    private final Map<String, JsonObject> stats = new LinkedHashMap<>();   // id_stat -> stat

    private StatsServer(HttpServer http) {
        this.http = http;
    }

    /** Starts it on 127.0.0.1 (port 0 = a free one). */
    public static StatsServer start(int port) throws IOException {
        StatsServer server = new StatsServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        server.http.createContext("/api-stats/dbFunctions.php", server::handle);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("url_server_stats = " + start(Integer.parseInt(args[0])).getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api-stats/dbFunctions.php?call=";
    }

    public void stop() {
        http.stop(0);
    }

    /** A copy of the recorded stat, with its "clicks" and "cancels"; null if there is none. */
    public synchronized JsonObject getStat(String idStat) {
        return stats.containsKey(idStat) ? stats.get(idStat).deepCopy() : null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(),
                StandardCharsets.UTF_8)).getAsJsonObject();
        String call = exchange.getRequestURI().getQuery().replaceFirst("^call=", "");
        JsonObject response = new JsonObject();
        JsonObject stat = request.has("id_stat") ? stats.get(request.get("id_stat").getAsString()) : null;
        boolean success = true;
        switch (call) {
            case "add_stat":
            case "add_stat_and_cancel":
                success = request.has("month") && request.has("year");
                if (success) {
                    String id = String.valueOf(stats.size() + 1);
                    request.addProperty("clicks", 0);
                    request.addProperty("cancels", call.equals("add_stat") ? 0 : 1);
                    stats.put(id, request);
                    response.addProperty("id_stat", id);
                } else {
                    response.addProperty("message", "month and year are required");
                }
                break;
            case "add_cancel":
            case "add_click":
                String counter = call.equals("add_click") ? "clicks" : "cancels";
                success = stat != null;
                if (success) stat.addProperty(counter, stat.get(counter).getAsInt() + 1);
                response.addProperty("message", success ? counter + ": " + stat.get(counter) : "Stat not found");
                break;
            default:
                success = false;
                response.addProperty("message", "Unknown call: " + call);
        }
        response.addProperty("success", success);
        byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
