/*
 * Serves every route from one TreeMap of stored files keyed by lower-cased path, with folders only
 * derived from key prefixes, behind a synchronized handler that checks the token before it reads
 * the request's path.
 */
package standins;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the Dropbox API v2 that the Dropbox SDK calls from dropbox/: files/list_folder,
 * files/get_metadata and files/delete (API host), files/upload and files/download (content host,
 * with the "Dropbox-API-Arg" header), all on one HTTPS host. Files are kept in memory under their
 * lower-cased path; folders are the paths above them, as Dropbox makes them on upload.
 * Calls need "Authorization: Bearer" with a token from issueToken() (what the sign-in page gives the
 * app). Like Dropbox, a token not shaped like its tokens is refused as malformed (400, text) and an
 * unknown one with invalid_access_token (401).
 * The SDK only trusts the certificates of its resource com/dropbox/core/trusted-certs.raw: the one in
 * src/test/resources holds this server's (standins/dropbox-standin.p12, password "standin").
 * The app reaches it through the setting "url_dropbox" = getHost().
 */
public class DropboxServer {

    private static final char[] PASSWORD = "standin".toCharArray();

    private final HttpsServer https;
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, StoredFile> files = new TreeMap<>(); // path_lower -> archivo
    private int lastRev;

    private static class StoredFile {
        String path;
        byte[] content;
        String rev;
        Date modified;
    }

    private DropboxServer(HttpsServer https) {
        this.https = https;
    }

    /**
     * Starts it on ::1 (port 0 = a free one): the SDK makes its https URLs from a bare host, which
     * can carry a port only in IPv6 form, "[::1]:port".
     */
    public static DropboxServer start(int port) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = DropboxServer.class.getResourceAsStream("/standins/dropbox-standin.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        DropboxServer server = new DropboxServer(HttpsServer.create(new InetSocketAddress("::1", port), 0));
        server.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.https.createContext("/2/", server::handle);
        server.https.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        DropboxServer server = start(Integer.parseInt(args[0]));
        System.out.println("url_dropbox = " + server.getHost() + "\nACCESS_KEY = " + server.issueToken());
    }

    public String getHost() {
        return "[::1]:" + https.getAddress().getPort();
    }

    /** A new access token, as Dropbox hands one to the app once the user allows it. */
    public synchronized String issueToken() {
        String token = "sl." + UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return token;
    }

    public void stop() {
        https.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestURI().getPath().substring(3);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        byte[] body = exchange.getRequestBody().readAllBytes();
        String call = "Error in call to API function \"" + route + "\": ";
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            send(exchange, 400, "text/plain", call + "Invalid authorization value in HTTP header \"Authorization\": \""
                    + authorization + "\".  Expecting \"Bearer <oauth2-access-token>\".");
        } else if (!token.matches("sl\\.[0-9a-f]+")) {
            send(exchange, 400, "text/plain", call + "The given OAuth 2 access token is malformed.");
        } else if (!tokens.contains(token)) {
            JsonObject tag = new JsonObject();
            tag.addProperty(".tag", "invalid_access_token");
            send(exchange, 401, "application/json", error("invalid_access_token/", tag).toString());
        } else {
            String arg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
            JsonObject request = JsonParser.parseString(arg != null ? arg : new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            answer(exchange, route, request.get("path").getAsString().replaceFirst("/$", ""), body);
        }
    }

    private void answer(HttpExchange exchange, String route, String path, byte[] body) throws IOException {
        String lower = path.toLowerCase();
        boolean file = files.containsKey(lower);
        boolean folder = lower.isEmpty() || files.keySet().stream().anyMatch(p -> p.startsWith(lower + "/"));
        // Every upload overwrites, even over a folder path, whatever mode, autorename or
        // client_modified it asks for; with Dropbox's default mode, add, a taken path gives 409
        // path/conflict instead.
        if (route.equals("files/upload")) {
            StoredFile stored = new StoredFile();
            stored.path = path;
            stored.content = body;
            stored.rev = String.format("%012x", ++lastRev);
            stored.modified = new Date();
            files.put(lower, stored);
            send(exchange, 200, "application/json", metadata(lower, false).toString());
        } else if (route.equals("files/list_folder") ? !folder : route.equals("files/download") ? !file : !file && (!folder || lower.isEmpty())) {
            String tag = route.equals("files/delete") ? "path_lookup" : "path";
            JsonObject notFound = new JsonObject();
            notFound.addProperty(".tag", "not_found");
            JsonObject reason = new JsonObject();
            reason.addProperty(".tag", tag);
            reason.add(tag, notFound);
            send(exchange, 409, "application/json", error(tag + "/not_found/", reason).toString());
        } else if (route.equals("files/list_folder")) {
            JsonArray entries = new JsonArray();
            Set<String> listed = new HashSet<>();
            // Recursive and limit are ignored and has_more is always false; no route reads the
            // cursor back.
            for (String child : files.keySet()) {
                if (!child.startsWith(lower + "/")) continue;
                int end = child.indexOf('/', lower.length() + 1);
                String entry = end < 0 ? child : child.substring(0, end);
                if (listed.add(entry)) entries.add(metadata(entry, true));
            }
            JsonObject result = new JsonObject();
            result.add("entries", entries);
            result.addProperty("cursor", "cursor-" + lastRev);
            result.addProperty("has_more", false);
            send(exchange, 200, "application/json", result.toString());
        } else if (route.equals("files/get_metadata")) {
            send(exchange, 200, "application/json", metadata(lower, true).toString());
        } else if (route.equals("files/delete")) {
            JsonObject deleted = metadata(lower, true);
            // Removing the last file under a folder makes the folder vanish too, since folders
            // exist only as prefixes; Dropbox keeps empty folders.
            files.keySet().removeIf(p -> p.equals(lower) || p.startsWith(lower + "/"));
            send(exchange, 200, "application/json", deleted.toString());
        } else if (route.equals("files/download")) {
            exchange.getResponseHeaders().set("Dropbox-API-Result", metadata(lower, false).toString());
            send(exchange, 200, "application/octet-stream", files.get(lower).content);
        } else {
            send(exchange, 404, "text/plain", "Unknown API function: \"" + route + "\"");
        }
    }

    // Metadatos de un archivo guardado o de una carpeta (una ruta sobre archivos guardados)
    private JsonObject metadata(String lower, boolean tagged) {
        StoredFile file = files.get(lower);
        String path = file != null ? file.path : files.entrySet().stream().filter(e -> e.getKey().startsWith(lower + "/"))
                .findFirst().get().getValue().path.substring(0, lower.length());
        JsonObject metadata = new JsonObject();
        if (tagged) metadata.addProperty(".tag", file != null ? "file" : "folder");
        metadata.addProperty("name", path.substring(path.lastIndexOf('/') + 1));
        metadata.addProperty("id", "id:" + Integer.toHexString(lower.hashCode()));
        metadata.addProperty("path_lower", lower);
        metadata.addProperty("path_display", path);
        // File metadata here carries no content_hash, which Dropbox sends for files.
        if (file != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            metadata.addProperty("client_modified", format.format(file.modified));
            metadata.addProperty("server_modified", format.format(file.modified));
            metadata.addProperty("rev", file.rev);
            metadata.addProperty("size", file.content.length);
        }
        return metadata;
    }

    private static JsonObject error(String summary, JsonObject error) {
        JsonObject response = new JsonObject();
        response.addProperty("error_summary", summary);
        response.add("error", error);
        return response;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
