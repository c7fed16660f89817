/*
 * Keeps files, contents, open upload sessions and issued tokens in memory for the life of the
 * process, and one synchronized handler routes each request by path, by method (or
 * X-HTTP-Method-Override) and by query.
 */
package standins;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the Google Drive API v3 that google/DriveService calls through the Drive client:
 * files.list with its q filters (mimeType='…' and '<id>' in parents, joined by "and"),
 * files.create of a folder and of a file with its content, files.update of a file's name and
 * content (both uploads resumable, as the client sends them: the metadata, then the content to the
 * session's Location), files.delete and files.get with alt=media. Files are kept in memory.
 * Calls need "Authorization: Bearer" with a token from issueToken() (what Google's token service
 * gives the signed-in account; GoogleAccountCredential.setToken hands it to the app), or get
 * Google's 401.
 * The app reaches it through the setting "url_drive" = getUrl().
 */
public class DriveServer {

    private static final Pattern MIME_TYPE = Pattern.compile("mimeType\\s*=\\s*'([^']*)'");
    private static final Pattern IN_PARENTS = Pattern.compile("'([^']*)'\\s+in\\s+parents");

    private final HttpServer http;
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, JsonObject> files = new LinkedHashMap<>(); // id -> metadatos con "parents"
    private final Map<String, byte[]> contents = new HashMap<>();        // id -> contenido
    private final Map<String, JsonObject> uploads = new HashMap<>();     // upload_id -> metadatos pendientes

    private DriveServer(HttpServer http) {
        this.http = http;
    }

    /** Starts it on 127.0.0.1 (port 0 = a free one). */
    public static DriveServer start(int port) throws IOException {
        DriveServer server = new DriveServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        DriveServer server = start(Integer.parseInt(args[0]));
        System.out.println("url_drive = " + server.getUrl() + "\ntoken = " + server.issueToken());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** A new OAuth access token for the drive.file scope. */
    public synchronized String issueToken() {
        String token = "ya29." + UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return token;
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        String method = override != null ? override : exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", StandardCharsets.UTF_8));
        }
        String id = path.matches(".*/files/[^/]+") ? path.substring(path.lastIndexOf('/') + 1) : null;
        InputStream in = exchange.getRequestBody();
        byte[] body = ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in).readAllBytes();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");

        if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            error(exchange, 401, "Request had invalid authentication credentials.", "authError", "Authorization");
        } else if (path.startsWith("/upload/drive/v3/files") && query.containsKey("upload_id")) {
            // The session ends on the first request that names its upload_id, whatever its method,
            // so the whole content must come in that one request; Drive also takes chunks with
            // Content-Range, answering 308 until the last.
            JsonObject pending = uploads.remove(query.get("upload_id"));
            if (pending == null) {
                error(exchange, 404, "Upload session not found.", "notFound", "upload_id");
            } else {
                send(exchange, 200, save(id, pending, body));
            }
        } else if (path.startsWith("/upload/drive/v3/files") && (id == null ? method.equals("POST") : method.equals("PATCH"))) {
            if (id != null && !files.containsKey(id)) {
                error(exchange, 404, "File not found: " + id + ".", "notFound", "fileId");
                return;
            }
            String uploadId = UUID.randomUUID().toString().replace("-", "");
            uploads.put(uploadId, body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
            exchange.getResponseHeaders().set("Location", getUrl() + path.substring(1) + "?uploadType=resumable&upload_id=" + uploadId);
            send(exchange, 200, new byte[0], "text/plain");
        } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
            JsonArray list = new JsonArray();
            try {
                for (JsonObject file : files.values()) {
                    if (matches(file, query.getOrDefault("q", ""))) list.add(shown(file));
                }
            } catch (IllegalArgumentException e) {
                error(exchange, 400, "Invalid Value", "invalid", "q");
                return;
            }
            JsonObject result = new JsonObject();
            result.addProperty("kind", "drive#fileList");
            result.addProperty("incompleteSearch", false);
            result.add("files", list);
            send(exchange, 200, result);
        } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
            send(exchange, 200, save(null, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject(), null));
        } else if (id == null || !files.containsKey(id)) {
            error(exchange, 404, "File not found: " + id + ".", "notFound", "fileId");
        } else if (method.equals("GET") && "media".equals(query.get("alt")) && contents.containsKey(id)) {
            send(exchange, 200, contents.get(id), files.get(id).get("mimeType").getAsString());
        } else if (method.equals("DELETE")) {
            // Only this entry goes, and files naming it as parent still match its id in parents,
            // whereas Drive also deletes a folder's descendants owned by the user.
            files.remove(id);
            contents.remove(id);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        } else {
            error(exchange, 400, "Unsupported request: " + method + " " + path, "badRequest", "");
        }
    }

    // Crea (id nulo) o actualiza un archivo con sus metadatos y, si lo trae, su contenido
    private JsonObject save(String id, JsonObject metadata, byte[] content) {
        JsonObject file = id == null ? new JsonObject() : files.get(id);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            file.addProperty("kind", "drive#file");
            file.addProperty("id", id);
            file.addProperty("mimeType", "application/octet-stream");
            file.add("parents", new JsonArray());
            ((JsonArray) file.get("parents")).add("root");
            files.put(id, file);
        }
        for (String key : metadata.keySet()) file.add(key, metadata.get(key));
        if (content != null) contents.put(id, content);
        return shown(file);
    }

    // Solo los campos que Drive devuelve sin "fields": kind, id, name y mimeType
    private static JsonObject shown(JsonObject file) {
        JsonObject shown = file.deepCopy();
        shown.remove("parents");
        return shown;
    }

    private static boolean matches(JsonObject file, String q) {
        for (String term : q.isEmpty() ? new String[0] : q.split("(?i)\\s+and\\s+")) {
            Matcher mimeType = MIME_TYPE.matcher(term.trim());
            Matcher inParents = IN_PARENTS.matcher(term.trim());
            if (mimeType.matches()) {
                if (!mimeType.group(1).equals(file.get("mimeType").getAsString())) return false;
            } else if (inParents.matches()) {
                if (!file.getAsJsonArray("parents").contains(new JsonPrimitive(inParents.group(1)))) return false;
            } else {
                throw new IllegalArgumentException(term);
            }
        }
        return true;
    }

    private static void error(HttpExchange exchange, int code, String message, String reason, String location) throws IOException {
        JsonObject item = new JsonObject();
        item.addProperty("domain", "global");
        item.addProperty("reason", reason);
        item.addProperty("message", message);
        item.addProperty("location", location);
        JsonArray errors = new JsonArray();
        errors.add(item);
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.add("errors", errors);
        JsonObject response = new JsonObject();
        response.add("error", error);
        send(exchange, code, response);
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        send(exchange, status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
