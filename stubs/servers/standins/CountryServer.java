package standins;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the IP lookup of utils/RequestCountry: GET json/ answers like freegeoip.app
 * ({"ip", "city", "country_name", "country_code"}), GET json like ip-api.com ({"query", "city",
 * "country", "countryCode"}). It looks the caller's IPv4 address up in the ranges it holds
 * (loopback included); an address out of them gets 404.
 * The app reaches it through the setting "url_country" = getUrl() (Android 9 and later read json/).
 */
public class CountryServer {

    // Primera y última dirección, código, país, ciudad
    private static final String[][] RANGES = {
            {"127.0.0.0", "127.255.255.255", "MX", "Mexico", "Guadalajara"},
            {"10.0.0.0", "10.255.255.255", "ES", "Spain", "Madrid"},
            {"192.168.0.0", "192.168.255.255", "AR", "Argentina", "Cordoba"}};

    private final HttpServer http;

    private CountryServer(HttpServer http) {
        this.http = http;
    }

    /** Starts it on 127.0.0.1 (port 0 = a free one). */
    public static CountryServer start(int port) throws IOException {
        CountryServer server = new CountryServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        server.http.createContext("/json", CountryServer::handle);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("url_country = " + start(Integer.parseInt(args[0])).getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/json/";
    }

    public void stop() {
        http.stop(0);
    }

    private static long toNumber(InetAddress address) {
        long number = 0;
        for (byte b : address.getAddress()) number = number * 256 + (b & 0xff);
        return number;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        InetAddress caller = exchange.getRemoteAddress().getAddress();
        boolean freegeoip = exchange.getRequestURI().getPath().endsWith("/");
        String[] found = null;
        for (String[] range : RANGES) {
            if (caller.getAddress().length == 4 && toNumber(caller) >= toNumber(InetAddress.getByName(range[0]))
                    && toNumber(caller) <= toNumber(InetAddress.getByName(range[1]))) found = range;
        }
        JsonObject response = new JsonObject();
        if (found == null) {
            response.addProperty("message", "Address not found: " + caller.getHostAddress());
        } else {
            response.addProperty(freegeoip ? "ip" : "query", caller.getHostAddress());
            response.addProperty("city", found[4]);
            response.addProperty(freegeoip ? "country_name" : "country", found[3]);
            response.addProperty(freegeoip ? "country_code" : "countryCode", found[2]);
        }
        byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(found == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
