// Stand-in for the sync server the app talks to (the maker's server can't be had here): the
// store behind GeaServer. Lists are read from <name>.json files of a data folder; uploads are kept
// in memory and every answer is computed from what is held.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServerStore {

    /** Lists served by a plain GET of the same name (each from <name>.json, empty if absent). */
    public static final String[] LISTS = {"alert", "appalti", "carichi_terminali", "cataloghi",
            "categorie_cataloghi", "configurazioni", "configurazioni_censimento_prese", "contatori",
            "diagnostiche", "enti", "fascette", "form", "lavorazioni", "letturisti", "locazioni",
            "magazzino", "magazzino_consumabili", "messaggi", "operazioni", "segnalazioni",
            "sotto_segnalazioni", "system", "tipi_rilevazione"};

    private final Map<String, JsonArray> lists = new LinkedHashMap<>();
    /** Letture assigned to the terminal (letture.json). */
    private final JsonArray letture;
    private final Set<Integer> acknowledged = new HashSet<>();
    /** Registered letture by lettura_id, as uploaded. */
    private final Map<Integer, JsonObject> registered = new LinkedHashMap<>();
    /** Punti presa (punti_presa.json plus the uploaded ones) by punto_presa_id. */
    private final Map<String, JsonObject> puntiPresa = new LinkedHashMap<>();
    /** Aborted letture (annullate.json: {"api_abilitata": bool, "ids": [..]}). */
    private final boolean abortedEnabled;
    private final List<Integer> abortedIds = new ArrayList<>();
    private final Set<Integer> abortedDelivered = new HashSet<>();
    /** Other uploads kept by name ("letture_extra", "attivita", "radio_dati", "posizioni", "log"). */
    private final Map<String, JsonArray> kept = new LinkedHashMap<>();
    private int nextExtraId = 1;

    public ServerStore(File dataFolder) throws IOException {
        for (String name : LISTS) lists.put(name, read(dataFolder, name).getAsJsonArray());
        letture = read(dataFolder, "letture").getAsJsonArray();
        for (JsonElement p : read(dataFolder, "punti_presa").getAsJsonArray())
            puntiPresa.put(str(p.getAsJsonObject(), "punto_presa_id"), p.getAsJsonObject());
        File aborted = new File(dataFolder, "annullate.json");
        JsonObject conf = aborted.exists() ? parse(aborted).getAsJsonObject() : new JsonObject();
        abortedEnabled = !conf.has("api_abilitata") || conf.get("api_abilitata").getAsBoolean();
        if (conf.has("ids")) for (JsonElement id : conf.getAsJsonArray("ids")) abortedIds.add(id.getAsInt());
        for (String name : new String[]{"letture_extra", "attivita", "radio_dati", "posizioni", "log"})
            kept.put(name, new JsonArray());
    }

    private static JsonElement read(File folder, String name) throws IOException {
        File file = new File(folder, name + ".json");
        return file.exists() ? parse(file) : new JsonArray();
    }

    private static JsonElement parse(File file) throws IOException {
        return new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static Integer num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : null;
    }

    private static JsonObject find(JsonArray rows, String key, String value) {
        for (JsonElement row : rows)
            if (value.equals(str(row.getAsJsonObject(), key))) return row.getAsJsonObject();
        return null;
    }

    private static JsonArray page(List<JsonObject> rows, int limit, int offset) {
        JsonArray out = new JsonArray();
        for (int i = Math.max(0, offset); i < rows.size() && i < offset + limit; i++) out.add(rows.get(i));
        return out;
    }

    public synchronized JsonArray list(String name) {
        return lists.get(name).deepCopy();
    }

    /** Uploads kept under that name. */
    public synchronized JsonArray kept(String name) {
        return kept.get(name).deepCopy();
    }

    public synchronized Map<Integer, JsonObject> registered() {
        return new LinkedHashMap<>(registered);
    }

    private boolean knownEnte(String enteId) {
        return enteId != null && find(lists.get("enti"), "ente_id", enteId) != null;
    }

    private boolean holds(Integer letturaId) {
        return letturaId != null && find(letture, "lettura_id", String.valueOf(letturaId)) != null;
    }

    // ---- Letture

    /** Letture still to read; without refresh only those not yet acknowledged. */
    private List<JsonObject> lettureToSend(boolean refresh) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : letture) {
            int id = e.getAsJsonObject().get("lettura_id").getAsInt();
            if (!registered.containsKey(id) && (refresh || !acknowledged.contains(id))) out.add(e.getAsJsonObject());
        }
        return out;
    }

    public synchronized int lettureCount(boolean refresh) {
        return lettureToSend(refresh).size();
    }

    public synchronized JsonArray letture(boolean refresh, int limit, int offset) {
        return page(lettureToSend(refresh), limit, offset).deepCopy();
    }

    /** Acknowledges the ids it holds that are not aborted, and remembers them. */
    public synchronized JsonArray acknowledge(JsonArray ids) {
        JsonArray out = new JsonArray();
        for (JsonElement e : ids) {
            int id = e.getAsInt();
            if (holds(id) && !abortedIds.contains(id)) {
                acknowledged.add(id);
                out.add(id);
            }
        }
        return out;
    }

    /**
     * Receives the uploaded letture: the ones it holds are received (successful) and registered
     * when complete (an executed reading needs a value in every rilevazione); already registered
     * ones are counted as invalid, unknown or aborted ones as errors.
     */
    public synchronized JsonObject register(JsonArray upload) {
        JsonArray successful = new JsonArray();
        int invalid = 0, errors = 0;
        for (JsonElement e : upload) {
            Integer id = num(e.getAsJsonObject(), "lettura_id");
            if (id != null && registered.containsKey(id)) invalid++;
            else if (holds(id) && !abortedIds.contains(id)) {
                if (complete(e.getAsJsonObject())) registered.put(id, e.getAsJsonObject());
                successful.add(id);
            } else errors++;
        }
        JsonObject out = new JsonObject();
        out.add("successful", successful);
        out.addProperty("invalid", invalid);
        out.addProperty("errors", errors);
        return out;
    }

    private static boolean complete(JsonObject lettura) {
        if (!"E".equals(str(lettura, "lettura_eseguita"))) return true;
        if (!lettura.has("Rilevazioni")) return false;
        for (JsonElement r : lettura.getAsJsonArray("Rilevazioni")) {
            String value = str(r.getAsJsonObject(), "lettura");
            if (value == null || value.isEmpty()) return false;
        }
        return true;
    }

    /** Reports the letture it has not registered (to send again); those without id are invalid. */
    public synchronized JsonObject checkRegister(JsonArray upload) {
        JsonArray errors = new JsonArray();
        int invalid = 0;
        for (JsonElement e : upload) {
            Integer id = num(e.getAsJsonObject(), "lettura_id");
            if (id == null) invalid++;
            else if (!registered.containsKey(id)) errors.add(id);
        }
        JsonObject out = new JsonObject();
        out.addProperty("invalid", invalid);
        out.add("errors", errors);
        return out;
    }

    public synchronized boolean abortedEnabled() {
        return abortedEnabled;
    }

    /** Aborted ids not yet delivered; reset delivers them all again. */
    public synchronized JsonObject aborted(boolean reset) {
        if (reset) abortedDelivered.clear();
        JsonArray ids = new JsonArray();
        for (int id : abortedIds) if (abortedDelivered.add(id)) ids.add(id);
        JsonObject out = new JsonObject();
        out.add("ids", ids);
        return out;
    }

    // ---- Punti presa

    public synchronized int puntiPresaCount() {
        return puntiPresa.size();
    }

    public synchronized JsonArray puntiPresa(int limit, int offset) {
        return page(new ArrayList<>(puntiPresa.values()), limit, offset).deepCopy();
    }

    /** Keeps the punti presa of a known ente; returns their punto_presa_id. */
    public synchronized JsonArray uploadPuntiPresa(JsonArray upload) {
        JsonArray out = new JsonArray();
        for (JsonElement e : upload) {
            JsonObject p = e.getAsJsonObject();
            String id = str(p, "punto_presa_id");
            if (id != null && knownEnte(str(p, "ente_id"))) {
                puntiPresa.put(id, p);
                out.add(id);
            }
        }
        return out;
    }

    // ---- Other uploads

    /** One entry per upload: the id given to an extra reading with a matricola of a known ente, else null. */
    public synchronized JsonArray uploadLettureExtra(JsonArray upload) {
        JsonArray out = new JsonArray();
        for (JsonElement e : upload) {
            JsonObject row = e.getAsJsonObject();
            if (str(row, "matricola") != null && knownEnte(str(row, "ente_id"))) {
                kept.get("letture_extra").add(e);
                out.add(nextExtraId++);
            } else out.add(JsonNull.INSTANCE);
        }
        return out;
    }

    /** Keeps the rows with a uuid (and, when a row names a lettura, a held one); returns their uuids. */
    public synchronized JsonArray uploadByUuid(String name, JsonArray upload) {
        JsonArray out = new JsonArray();
        for (JsonElement e : upload) {
            JsonObject row = e.getAsJsonObject();
            String uuid = str(row, "uuid");
            if (uuid == null || (row.has("lettura_id") && !holds(num(row, "lettura_id")))) continue;
            JsonObject old = find(kept.get(name), "uuid", uuid);
            if (old != null) kept.get(name).remove(old);
            kept.get(name).add(row);
            out.add(uuid);
        }
        return out;
    }

    /** Keeps the positions that carry a time; returns them. */
    public synchronized JsonArray uploadPosizioni(JsonArray upload) {
        JsonArray out = new JsonArray();
        for (JsonElement e : upload) {
            if (str(e.getAsJsonObject(), "dataoraposizione") != null) {
                kept.get("posizioni").add(e);
                out.add(e);
            }
        }
        return out;
    }

    /** Updates the magazzino rows it holds; returns their magazzino_id. */
    public synchronized JsonArray uploadMagazzino(JsonArray upload) {
        JsonArray out = new JsonArray();
        for (JsonElement e : upload) {
            JsonObject row = e.getAsJsonObject();
            String id = str(row, "magazzino_id");
            JsonObject held = id == null ? null : find(lists.get("magazzino"), "magazzino_id", id);
            if (held != null) {
                for (Map.Entry<String, JsonElement> f : row.entrySet()) held.add(f.getKey(), f.getValue());
                out.add(held.get("magazzino_id"));
            }
        }
        return out;
    }

    /** Updates a message; null if it does not hold it. */
    public synchronized JsonObject updateMessaggio(String id, JsonObject body) {
        JsonObject held = find(lists.get("messaggi"), "id", id);
        if (held == null) return null;
        for (Map.Entry<String, JsonElement> f : body.entrySet())
            if (!f.getKey().equals("id")) held.add(f.getKey(), f.getValue());
        return held.deepCopy();
    }

    public synchronized JsonObject letturista(String id) {
        return find(lists.get("letturisti"), "letturista_id", id);
    }

    /** Sets a letturista's field; the terminal number must not belong to another letturista. */
    public synchronized JsonObject updateLetturista(String id, String field, JsonObject body) {
        JsonObject held = letturista(id);
        if (held == null) return null;
        if (field.equals("letturista_numero") && str(body, field) != null) {
            JsonObject owner = find(lists.get("letturisti"), field, str(body, field));
            if (owner != null && owner != held) throw new Conflict("Numero terminale già assegnato.");
        }
        held.add(field, body.get(field));
        return held.deepCopy();
    }

    public synchronized void log(JsonObject entry) {
        kept.get("log").add(entry);
    }

    /** A request that clashes with what the store holds (answered 409). */
    public static class Conflict extends RuntimeException {
        Conflict(String message) {
            super(message);
        }
    }
}
