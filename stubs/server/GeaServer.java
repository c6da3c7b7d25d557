// Stand-in for the sync server the app talks to (the maker's server can't be had here): a small
// HTTP server on 127.0.0.1 answering every SyncDownService call from a ServerStore loaded from a
// data folder. Standalone: java server.GeaServer <port> <dataFolder>; in tests: new GeaServer(0, folder).
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GeaServer {

    private static final Gson GSON = new Gson();

    private final HttpServer http;
    private final ServerStore store;

    public GeaServer(int port, File dataFolder) throws IOException {
        store = new ServerStore(dataFolder);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Uso: GeaServer <porta> <cartella dati>");
            System.exit(2);
        }
        GeaServer server = new GeaServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("Server in ascolto su " + server.url() + " (dati da " + args[1] + ")");
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** Base address to put in the app's settings, e.g. http://127.0.0.1:8080/ */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public ServerStore getStore() {
        return store;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (ServerStore.Conflict e) {
            reply(ex, 409, null, e.getMessage());
        } catch (RuntimeException e) {
            reply(ex, 400, null, "Richiesta non valida: " + e.getMessage());
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String[] parts = path.split("/");
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());

        if (method.equals("GET")) {
            if (Arrays.asList(ServerStore.LISTS).contains(path)) {
                JsonArray rows = store.list(path);
                reply(ex, 200, rows, rows.size() + " elementi scaricati.");
            } else if (path.equals("letture/count")) {
                reply(ex, 200, GSON.toJsonTree(store.lettureCount(bool(q, "refresh"))), null);
            } else if (path.equals("letture")) {
                reply(ex, 200, store.letture(bool(q, "refresh"), Integer.parseInt(q.get("limit")), Integer.parseInt(q.get("offset"))), null);
            } else if (path.equals("letture/aborted") || path.equals("letture/aborted/reset")) {
                if (!store.abortedEnabled()) reply(ex, 404, null, "API non abilitata");
                else reply(ex, 200, store.aborted(path.endsWith("reset")), null);
            } else if (path.equals("punti_presa/count")) {
                reply(ex, 200, GSON.toJsonTree(store.puntiPresaCount()), null);
            } else if (path.equals("punti_presa")) {
                JsonArray rows = store.puntiPresa(Integer.parseInt(q.get("limit")), Integer.parseInt(q.get("offset")));
                reply(ex, 200, rows, rows.size() + " punti presa scaricati.");
            } else notFound(ex);
        } else if (method.equals("POST")) {
            JsonElement body = body(ex);
            switch (path) {
                case "letture/acknowledge": reply(ex, 200, store.acknowledge(body.getAsJsonArray()), "Sincronizzazione confermata."); break;
                case "register": reply(ex, 200, store.register(body.getAsJsonArray()), null); break;
                case "check_register": reply(ex, 200, store.checkRegister(body.getAsJsonArray()), null); break;
                case "letture_extra": reply(ex, 200, store.uploadLettureExtra(body.getAsJsonArray()), null); break;
                case "attivita":
                case "radio_dati": accepted(ex, store.uploadByUuid(path, body.getAsJsonArray())); break;
                case "punti_presa": accepted(ex, store.uploadPuntiPresa(body.getAsJsonArray())); break;
                case "posizioni": accepted(ex, store.uploadPosizioni(body.getAsJsonArray())); break;
                case "magazzino": accepted(ex, store.uploadMagazzino(body.getAsJsonArray())); break;
                case "log/version_app":
                    store.log(body.getAsJsonObject());
                    reply(ex, 200, null, "Registrato.");
                    break;
                default: notFound(ex);
            }
        } else if (method.equals("PUT") && parts.length >= 2) {
            JsonObject body = body(ex).getAsJsonObject();
            JsonObject row = null;
            if (parts.length == 2 && parts[0].equals("messaggi"))
                row = store.updateMessaggio(parts[1], body);
            else if (parts.length == 3 && parts[0].equals("letturisti") && parts[2].equals("numero_terminale"))
                row = store.updateLetturista(parts[1], "letturista_numero", body);
            else if (parts.length == 3 && parts[0].equals("letturisti") && parts[2].equals("fcm_token"))
                row = store.updateLetturista(parts[1], "fcm_token", body);
            if (row == null) notFound(ex);
            else reply(ex, 200, row, "Aggiornamento eseguito.");
        } else notFound(ex);
    }

    private void accepted(HttpExchange ex, JsonArray rows) throws IOException {
        reply(ex, 200, rows, rows.size() + " elementi ricevuti.");
    }

    private void notFound(HttpExchange ex) throws IOException {
        reply(ex, 404, null, "Risorsa non trovata: " + ex.getRequestURI().getPath());
    }

    private static boolean bool(Map<String, String> q, String key) {
        return Boolean.parseBoolean(q.get(key));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static JsonElement body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange ex, int code, JsonElement data, String message) throws IOException {
        JsonObject out = new JsonObject();
        if (data != null) out.add("data", data);
        out.addProperty("message", message);
        byte[] bytes = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
        ex.close();
    }
}
