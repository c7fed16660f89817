/*
 * Answers every call from two in-memory maps that a restart empties, numbering users and backups
 * from one shared counter so that no user and backup share an id; a backup is listed by
 * get_backups_from_user and returned by get_all_tables only once save_all_tables has given it
 * tables, and handle is synchronized so calls run one at a time.
 */
package standins;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the backup server of server/ServerApi (dbAPI.php?apicall=...), kept in memory: it
 * stores users, their backups and each backup's tables, lists, returns and deletes them; the
 * password mail it is asked to send is only printed. Every call is a POST of a JSON object and
 * answers a JSON object with "success" (false with a "message" when the call cannot be done).
 * The app reaches it through the setting "url_server_api" = getUrl().
 */
public class BackupServer {

    private static final List<String> TABLES = Arrays.asList("backup_preferences", "backup_accounts",
            "backup_budgets", "backup_cardviews", "backup_categories", "backup_currencies", "backup_extras",
            "backup_automatics", "backup_movements");

    private final HttpServer http;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();    // e-mail -> usuario
    private final Map<String, JsonObject> backups = new LinkedHashMap<>();  // id_backup -> copia
    private int lastId;

    private BackupServer(HttpServer http) {
        this.http = http;
    }

    /** Starts it on 127.0.0.1 (port 0 = a free one). */
    public static BackupServer start(int port) throws IOException {
        BackupServer server = new BackupServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        server.http.createContext("/api-db/dbAPI.php", server::handle);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("url_server_api = " + start(Integer.parseInt(args[0])).getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api-db/dbAPI.php?apicall=";
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(),
                StandardCharsets.UTF_8)).getAsJsonObject();
        String call = exchange.getRequestURI().getQuery().replaceFirst("^apicall=", "");
        byte[] body = answer(call, request).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject answer(String call, JsonObject request) {
        JsonObject response = new JsonObject();
        JsonObject user = users.get(get(request, "email"));
        JsonObject backup = backups.get(get(request, "id_backup"));
        switch (call) {
            case "search_user":
                if (user == null) return failure("User not found");
                user.add("content", request.get("content"));
                response.add("id_user", user.get("id_user"));
                break;
            case "create_user":
                if (user != null || !get(request, "email").contains("@")) return failure("Invalid or existing e-mail");
                request.addProperty("id_user", String.valueOf(++lastId));
                users.put(get(request, "email"), request);
                response.add("id_user", request.get("id_user"));
                break;
            case "create_backup":
                String idUser = get(request, "id_user");
                if (users.values().stream().noneMatch(u -> get(u, "id_user").equals(idUser))) return failure("User not found");
                request.addProperty("id_backup", String.valueOf(++lastId));
                request.addProperty("date_creation", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                backups.put(get(request, "id_backup"), request);
                response.add("id_backup", request.get("id_backup"));
                break;
            case "save_all_tables":
                JsonArray errors = new JsonArray();
                if (backup == null) errors.add("Backup not found");
                for (JsonElement table : request.getAsJsonArray("content")) {
                    String name = get(table.getAsJsonObject(), "table");
                    if (!TABLES.contains(name) || !table.getAsJsonObject().has("records")) errors.add("Wrong table: " + name);
                }
                if (errors.size() > 0) {
                    response.add("message", errors);
                    response.addProperty("success", false);
                    return response;
                }
                backup.add("tables", request.get("content"));
                break;
            case "get_backups_from_user":
                if (user == null) return failure("User not found");
                JsonArray list = new JsonArray();
                for (JsonObject b : backups.values()) {
                    if (b.has("tables") && get(b, "id_user").equals(get(user, "id_user"))) {
                        JsonObject item = new JsonObject();
                        for (String key : new String[]{"id_backup", "date_creation", "created_in"}) item.add(key, b.get(key));
                        list.add(item);
                    }
                }
                response.add("content", list);
                break;
            case "get_all_tables":
                if (backup == null || !backup.has("tables")) return failure("Backup not found");
                response.add("content", backup.get("tables"));
                break;
            case "delete_backups":
                int deleted = 0;
                for (JsonElement id : request.getAsJsonArray("content")) {
                    if (backups.remove(id.getAsString()) != null) deleted++;
                }
                response.addProperty("message", deleted + " backups deleted");
                break;
            case "forgot_password":
                if (!get(request, "email").contains("@")) return failure("Invalid e-mail");
                System.out.println("Mail to " + get(request, "email") + ": " + get(request, "subject"));
                response.addProperty("message", "Mail sent");
                break;
            default:
                return failure("Unknown apicall: " + call);
        }
        response.addProperty("success", true);
        return response;
    }

    private static String get(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsString() : "";
    }

    private static JsonObject failure(String message) {
        JsonObject response = new JsonObject();
        response.addProperty("success", false);
        response.addProperty("message", message);
        return response;
    }
}
