// Stand-in for the app's backend: its table store. Seed tables come from <seed>/tables/*.json; rows the
// app's uploads produce are kept in <work>/tables/*.json. Every row carries a change stamp (unix
// seconds, strictly increasing for new changes), so `data?timestamp=T` can send only what changed.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {
    static final class Row {
        final JsonArray values;
        final long stamp;
        final boolean uploaded;

        Row(JsonArray values, long stamp, boolean uploaded) {
            this.values = values;
            this.stamp = stamp;
            this.uploaded = uploaded;
        }
    }

    static final class Table {
        String name, metadata, mode, key;
        List<String> columns = new ArrayList<>();
        long stamp;
        final Map<String, Row> rows = new LinkedHashMap<>();

        int col(String column) {
            return columns.indexOf(column);
        }
    }

    // "$today", "$today+3600": start of the local day in unix seconds (+/- seconds);
    // "$date", "$date-7": the local date as yyyy-MM-dd (+/- days);
    // "$day", "$day+1": the local date as the app keeps days (Routes.VisitDate): its midnight counted as
    // UTC seconds, strftime('%s', date) (+/- days). Rows using them change daily.
    private static final Pattern DAY = Pattern.compile("\\$(today|date|day)([+-]\\d+)?");

    final Map<String, Table> tables = new LinkedHashMap<>();
    private final File workTables;
    long stamp;

    Store(File seedDir, File workDir) throws IOException {
        workTables = new File(workDir, "tables");
        File[] files = new File(seedDir, "tables").listFiles((d, n) -> n.endsWith(".json"));
        if (files == null) throw new IOException("No seed tables in " + seedDir);
        Arrays.sort(files);
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        for (File f : files) {
            JsonObject o = readJson(f).getAsJsonObject();
            Table t = new Table();
            t.name = f.getName().substring(0, f.getName().length() - 5);
            t.metadata = o.has("metadata") ? o.get("metadata").getAsString() : "";
            t.mode = o.has("mode") ? o.get("mode").getAsString() : "INSERT OR REPLACE";
            t.key = o.has("key") ? o.get("key").getAsString() : null;
            for (JsonElement c : o.getAsJsonArray("columns")) t.columns.add(c.getAsString());
            t.stamp = f.lastModified() / 1000;
            List<JsonArray> rows = new ArrayList<>();
            for (JsonElement r : o.getAsJsonArray("rows")) {
                JsonArray row = new JsonArray();
                for (JsonElement v : r.getAsJsonArray()) {
                    Matcher m = v.isJsonPrimitive() ? DAY.matcher(v.getAsString()) : null;
                    if (m != null && m.matches()) {
                        long n = m.group(2) == null ? 0 : Long.parseLong(m.group(2));
                        v = m.group(1).equals("today") ? new JsonPrimitive(today + n)
                                : m.group(1).equals("day") ? new JsonPrimitive(LocalDate.now().plusDays(n).atStartOfDay(ZoneOffset.UTC).toEpochSecond())
                                : new JsonPrimitive(LocalDate.now().plusDays(n).toString());
                        t.stamp = Math.max(t.stamp, today);
                    }
                    row.add(v);
                }
                rows.add(row);
            }
            for (JsonArray row : rows) put(t, row, t.stamp, false);
            tables.put(t.name, t);
            stamp = Math.max(stamp, t.stamp);
        }
        fillDriveChecksums(new File(seedDir, "drive"));
        File[] uploaded = workTables.listFiles((d, n) -> n.endsWith(".json"));
        for (File f : uploaded == null ? new File[0] : uploaded) {
            Table t = tables.get(f.getName().substring(0, f.getName().length() - 5));
            if (t == null) continue;
            for (JsonElement r : readJson(f).getAsJsonArray()) {
                long s = r.getAsJsonObject().get("stamp").getAsLong();
                put(t, r.getAsJsonObject().getAsJsonArray("values"), s, true);
                stamp = Math.max(stamp, s);
            }
        }
    }

    /** DriveFiles rows carry the size and MD5 of the file the server holds for them. */
    private void fillDriveChecksums(File driveDir) throws IOException {
        Table t = tables.get("DriveFiles");
        if (t == null) return;
        for (Row r : t.rows.values()) {
            File f = new File(driveDir, cell(t, r.values, "FileKey") + "." + cell(t, r.values, "FileExt"));
            if (!f.isFile()) continue;
            if (t.col("FileSize") >= 0) r.values.set(t.col("FileSize"), new JsonPrimitive(f.length()));
            if (t.col("FileChecksum") >= 0) r.values.set(t.col("FileChecksum"), new JsonPrimitive(md5(Files.readAllBytes(f.toPath()))));
        }
    }

    private void put(Table t, JsonArray row, long stamp, boolean uploaded) {
        String key = t.key != null ? row.get(t.col(t.key)).getAsString() : String.valueOf(t.rows.size());
        t.rows.put(key, new Row(row, stamp, uploaded));
    }

    long nextStamp() {
        stamp = Math.max(System.currentTimeMillis() / 1000, stamp + 1);
        return stamp;
    }

    /** Stores a row built by column name from the given values and keeps it in the working folder. */
    void upsert(String table, Map<String, JsonElement> values) throws IOException {
        Table t = tables.get(table);
        JsonArray row = new JsonArray();
        for (String c : t.columns) row.add(values.getOrDefault(c, JsonNull.INSTANCE));
        put(t, row, nextStamp(), true);
        JsonArray saved = new JsonArray();
        for (Row r : t.rows.values()) {
            if (!r.uploaded) continue;
            JsonObject o = new JsonObject();
            o.addProperty("stamp", r.stamp);
            o.add("values", r.values);
            saved.add(o);
        }
        workTables.mkdirs();
        Files.write(new File(workTables, table + ".json").toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
    }

    JsonArray find(String table, String column, String value) {
        Table t = tables.get(table);
        if (t == null || t.col(column) < 0) return null;
        for (Row r : t.rows.values()) if (value.equals(cell(t, r.values, column))) return r.values;
        return null;
    }

    static String cell(Table t, JsonArray row, String column) {
        JsonElement e = row.get(t.col(column));
        return e.isJsonNull() ? null : e.getAsString();
    }

    /**
     * The table stream the app reads: preferences (if given), count, tables, success. A table changed
     * after `since` as a whole goes with its DDL and all rows; otherwise only rows stamped after `since`.
     * A table holding rows the data request asks for goes whole too, whatever `since`: the rows of its
     * `loadEmployees` (by EmployeeID, marked EmployeeLoaded) and its `loadCustomers` (marked CustomerLoaded).
     * With `onlyKeys`, only the MobileDocuments rows with those keys are sent.
     */
    String stream(JsonObject preferences, long since, Set<String> onlyKeys, JsonObject request) {
        JsonObject out = new JsonObject();
        if (preferences != null) out.add("preferences", preferences);
        JsonObject specs = new JsonObject();
        for (Table t : tables.values()) {
            boolean whole = onlyKeys == null && (t.stamp > since || t.rows.values().stream().anyMatch(r -> asked(t, r.values, request)));
            int loaded = t.col(t.name.equals("Customers") ? "CustomerLoaded" : "EmployeeLoaded");
            JsonArray data = new JsonArray();
            for (Map.Entry<String, Row> e : t.rows.entrySet()) {
                boolean send = onlyKeys == null ? whole || e.getValue().stamp > since
                        : t.name.equals("MobileDocuments") && onlyKeys.contains(e.getKey());
                JsonArray row = e.getValue().values;
                if (send && loaded >= 0 && asked(t, row, request)) {
                    row = row.deepCopy();
                    row.set(loaded, new JsonPrimitive(1));
                }
                if (send) data.add(row);
            }
            String metadata = whole ? t.metadata : "";
            if (data.size() == 0 && metadata.isEmpty()) continue;
            JsonObject spec = new JsonObject();
            spec.addProperty("metadata", metadata);
            spec.addProperty("mode", t.mode);
            JsonArray columns = new JsonArray();
            t.columns.forEach(columns::add);
            spec.add("columns", columns);
            spec.add("data", data);
            specs.add(t.name, spec);
        }
        out.addProperty("count", specs.size());
        out.add("tables", specs);
        out.addProperty("success", true);
        return out.toString();
    }

    /** Customers by CustomerID in the request's loadCustomers; rows of other tables by EmployeeID in its loadEmployees. */
    private static boolean asked(Table t, JsonArray row, JsonObject request) {
        boolean customers = t.name.equals("Customers");
        int col = t.col(customers ? "CustomerID" : "EmployeeID");
        String list = customers ? "loadCustomers" : "loadEmployees";
        return request != null && col >= 0 && request.has(list) && request.getAsJsonArray(list).contains(row.get(col));
    }

    static JsonElement readJson(File f) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02X", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
