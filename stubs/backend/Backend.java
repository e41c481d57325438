// Stand-in for the app's backend: the HTTP protocol the app speaks under api/v1841/mobile/ (activation,
// data, file, package, database, error, sync, photo, firebase, and the recognition service named in
// CameraTypeInfo), served on 127.0.0.1 from the seed folder (stubs/backend/data) and a working folder
// that receives everything the app sends.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Backend {
    private static final String PREFIX = "/api/v1841/mobile/";
    private static final Set<String> ROUTES = new HashSet<>(Arrays.asList("data", "file", "package", "database", "error", "sync", "photo", "recognition"));

    private final File seedDir, assetsDir, workDir;
    private final int port;
    private HttpServer server;
    private Store store;
    private JsonObject accounts, preferences, tokens;

    /** Seed from stubs/backend/data and scenario scripts from src/main/assets, both under the current folder. */
    public Backend(File workDir, int port) {
        this(new File("stubs/backend/data"), new File("src/main/assets"), workDir, port);
    }

    public Backend(File seedDir, File assetsDir, File workDir, int port) {
        this.seedDir = seedDir;
        this.assetsDir = assetsDir;
        this.workDir = workDir;
        this.port = port;
    }

    public Backend start() throws IOException {
        workDir.mkdirs();
        store = new Store(seedDir, workDir);
        accounts = Store.readJson(new File(seedDir, "accounts.json")).getAsJsonObject();
        preferences = Store.readJson(new File(seedDir, "preferences.json")).getAsJsonObject();
        File tokenFile = new File(workDir, "tokens.json");
        tokens = tokenFile.isFile() ? Store.readJson(tokenFile).getAsJsonObject() : new JsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** http://127.0.0.1:port/ (the account's Server value). */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public Set<String> getActivationCodes() {
        return accounts.keySet();
    }

    public static void main(String[] args) throws IOException {
        Backend backend = new Backend(new File(args.length > 1 ? args[1] : "target/backend"), args.length > 0 ? Integer.parseInt(args[0]) : 8089).start();
        System.out.println("Backend stand-in on " + backend.getBaseUrl() + ", activation codes " + backend.getActivationCodes() + ", working folder " + backend.workDir.getAbsolutePath());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String route = path.startsWith(PREFIX) ? path.substring(PREFIX.length()).replaceAll("/$", "") : "";
            String name = route.contains("/") ? route.substring(0, route.indexOf('/')) : route;
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            boolean get = ex.getRequestMethod().equals("GET");
            if (route.equals("activation") && !get) {
                activation(ex, query);
            } else if (route.equals("firebase") && !get) {
                JsonObject body = json(ex);
                JsonObject saved = jsonFile("firebase.json");
                saved.add(body.get("firebaseId").getAsString(), body.get("tokens"));
                write(new File(workDir, "firebase.json"), saved.toString().getBytes(StandardCharsets.UTF_8));
                send(ex, 200, "application/json", "{\"success\":true}");
            } else if (!ROUTES.contains(name) || get != name.equals("photo") || !route.matches(name.equals("photo") ? "photo/[^/]+/[^/]+" : name)) {
                send(ex, 404, "application/json", message("Not found: " + path));
            } else if (!tokens.has(String.valueOf(ex.getRequestHeaders().getFirst("Token")))) {
                send(ex, 402, "application/json", message("Invalid token"));
            } else {
                String token = ex.getRequestHeaders().getFirst("Token");
                switch (name) {
                    case "data":
                        send(ex, 200, "application/json", store.stream(account(tokens.get(token).getAsString(), token), parseLong(query.get("timestamp")), null, json(ex)));
                        break;
                    case "file": file(ex, json(ex)); break;
                    case "package": upload(ex, "true".equals(query.get("withResult"))); break;
                    case "database": {
                        String fileName = new File(String.valueOf(ex.getRequestHeaders().getFirst("FileName"))).getName();
                        send(ex, 200, "text/plain", record("databases", fileName, ex.getRequestBody().readAllBytes()));
                        break;
                    }
                    case "error": {
                        Map<String, Part> parts = multipart(ex);
                        String n = record("errors", "exception.json", parts.get("exception").data);
                        if (parts.containsKey("screenshot")) write(new File(workDir, "errors/" + n + "-screenshot.mp4"), parts.get("screenshot").data);
                        send(ex, 200, "text/plain", n);
                        break;
                    }
                    case "sync": {
                        Part file = multipart(ex).get("file");
                        String[] id = file.filename.split("/");
                        if (id.length != 2) throw new IllegalArgumentException("File name must be <MobileID>/<name>: " + file.filename);
                        write(safe(new File(workDir, "documents"), file.filename), file.data);
                        send(ex, 200, "text/plain", getBaseUrl() + PREFIX.substring(1) + "photo/" + id[0] + "/" + id[1].replaceAll("\\.[^.]*$", ""));
                        break;
                    }
                    case "photo": photo(ex, route.split("/")[1], route.split("/")[2]); break;
                    case "recognition": recognition(ex); break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json", message(e.toString()));
        } finally {
            ex.close();
        }
    }

    private void activation(HttpExchange ex, Map<String, String> query) throws IOException {
        JsonObject systemInfo = json(ex);
        String code = query.get("key");
        if (code == null || !accounts.has(code)) {
            send(ex, 402, "application/json", message("Unknown activation code"));
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        tokens.addProperty(token, code);
        write(new File(workDir, "tokens.json"), tokens.toString().getBytes(StandardCharsets.UTF_8));
        write(safe(new File(workDir, "devices"), query.getOrDefault("device", "unknown") + ".json"), systemInfo.toString().getBytes(StandardCharsets.UTF_8));
        send(ex, 200, "application/json", account(code, token).toString());
    }

    /** The flat per-instance settings: seed preferences, then the code's account, then what the server knows. */
    private JsonObject account(String code, String token) {
        JsonObject out = new JsonObject();
        for (JsonObject source : new JsonObject[]{preferences, accounts.getAsJsonObject(code)}) {
            for (Map.Entry<String, JsonElement> e : source.entrySet()) {
                JsonElement v = e.getValue();
                if (!v.isJsonPrimitive() || v.getAsJsonPrimitive().isString()) {
                    // Structured settings travel as JSON strings; {Server} and {Token} name this server and account
                    String text = v.isJsonPrimitive() ? v.getAsString() : v.toString();
                    v = new JsonPrimitive(text.replace("{Server}", getBaseUrl()).replace("{Token}", token));
                }
                out.add(e.getKey(), v);
            }
        }
        out.remove("ElapsedRealtime");
        out.addProperty("Token", token);
        out.addProperty("Server", getBaseUrl());
        out.addProperty("Timestamp", store.stamp);
        out.addProperty("ServerTime", System.currentTimeMillis() / 1000);
        return out;
    }

    private void file(HttpExchange ex, JsonObject request) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int entries = 0;
        Set<String> added = new HashSet<>();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            if (request.has("scenarios") && request.get("scenarios").getAsBoolean() && assetsDir.isDirectory()) {
                List<File> files;
                try (Stream<java.nio.file.Path> walk = Files.walk(assetsDir.toPath())) {
                    files = walk.filter(Files::isRegularFile).map(java.nio.file.Path::toFile).sorted().collect(Collectors.toList());
                }
                for (File f : files) {
                    entries += entry(zip, added, "scenario/" + assetsDir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/'), f);
                }
            }
            for (JsonElement d : request.has("drive") ? request.getAsJsonArray("drive") : new JsonArray()) {
                String key = d.getAsJsonObject().get("FileKey").getAsString();
                JsonArray row = store.find("DriveFiles", "FileKey", key);
                if (row == null) continue;
                String name = key + "." + Store.cell(store.tables.get("DriveFiles"), row, "FileExt");
                entries += entry(zip, added, "drive/" + name, new File(seedDir, "drive/" + name));
            }
            for (JsonElement d : request.has("documents") ? request.getAsJsonArray("documents") : new JsonArray()) {
                String id = UUID.fromString(d.isJsonObject() ? d.getAsJsonObject().get("MobileID").getAsString() : d.getAsString()).toString();
                entries += entry(zip, added, "documents/" + id + ".smd", new File(workDir, "documents/" + id + ".smd"));
                File[] files = new File(workDir, "documents/" + id).listFiles((dir, n) -> !n.endsWith(".lnk"));
                for (File f : files == null ? new File[0] : files) entries += entry(zip, added, "documents/" + id + "/" + f.getName(), f);
            }
        }
        if (entries == 0) send(ex, 204, "application/zip", "");
        else send(ex, 200, "application/zip", bytes.toByteArray());
    }

    private static int entry(ZipOutputStream zip, Set<String> added, String name, File file) throws IOException {
        if (!file.isFile() || !added.add(name)) return 0;
        zip.putNextEntry(new ZipEntry(name));
        zip.write(Files.readAllBytes(file.toPath()));
        zip.closeEntry();
        return 1;
    }

    /** Unpacks a document package: <MobileID>.smd, <MobileID>/<file>, <MobileID>/<file>.lnk and the journal. */
    private void upload(HttpExchange ex, boolean withResult) throws IOException {
        Set<String> documents = new HashSet<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()))) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                byte[] data = zip.readAllBytes();
                String name = e.getName();
                if (!name.contains("/") && name.endsWith(".smd")) {
                    JsonObject doc = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
                    if (doc.has("Logs") && doc.get("PocketDocumentTypeID").getAsInt() == 9) {
                        write(safe(new File(workDir, "journal"), name), data);
                        continue;
                    }
                    String id = UUID.fromString(name.substring(0, name.length() - 4)).toString();
                    Map<String, JsonElement> row = new HashMap<>();
                    doc.entrySet().stream().filter(f -> f.getValue().isJsonPrimitive()).forEach(f -> row.put(f.getKey(), f.getValue()));
                    row.put("MobileID", new JsonPrimitive(id));
                    row.put("Status", new JsonPrimitive(20));
                    if (doc.has("metadata") && !doc.get("metadata").isJsonNull()) row.put("Metadata", new JsonPrimitive(doc.get("metadata").toString()));
                    store.upsert("MobileDocuments", row);
                    documents.add(id);
                }
                write(safe(new File(workDir, "documents"), name), data);
            }
        }
        send(ex, 200, "application/json", withResult ? store.stream(null, 0, documents, null) : "{\"success\":true}");
    }

    private void photo(HttpExchange ex, String folder, String image) throws IOException {
        File dir = safe(new File(workDir, "documents"), folder);
        File[] files = dir.listFiles((d, n) -> !n.endsWith(".lnk") && (n.equals(image) || n.replaceAll("\\.[^.]*$", "").equals(image)));
        if (files == null || files.length == 0) {
            send(ex, 404, "application/json", message("No photo " + folder + "/" + image));
            return;
        }
        send(ex, 200, files[0].getName().endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(files[0].toPath()));
    }

    /** The recognition service: each scene's file must arrive with the checksum the scene names. */
    private void recognition(HttpExchange ex) throws IOException {
        Map<String, Part> parts = multipart(ex);
        JsonArray result = new JsonArray();
        for (JsonElement s : JsonParser.parseString(new String(parts.get("scenes").data, StandardCharsets.UTF_8)).getAsJsonArray()) {
            JsonObject scene = s.getAsJsonObject();
            String id = scene.get("sceneID").getAsString();
            Part file = parts.get(id);
            int status = 400;
            if (file != null && Store.md5(file.data).equalsIgnoreCase(scene.get("fileChecksum").getAsString())) {
                write(safe(new File(workDir, "recognition"), scene.get("filePath").getAsString()), file.data);
                status = 201;
            } else if (file != null) {
                status = 422;
            }
            JsonObject r = new JsonObject();
            r.addProperty("sceneID", id);
            r.addProperty("responseStatus", status);
            result.add(r);
        }
        send(ex, 207, "application/json", result.toString());
    }

    /** Stores a received file under <work>/<folder>/<n>-<name> and returns its record number n. */
    private String record(String folder, String name, byte[] data) throws IOException {
        File dir = new File(workDir, folder);
        String[] existing = dir.list();
        String n = String.valueOf(existing == null ? 1 : Arrays.stream(existing).filter(f -> !f.contains("-screenshot")).count() + 1);
        write(safe(dir, n + "-" + name), data);
        return n;
    }

    static final class Part {
        String filename;
        byte[] data;
    }

    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private static Map<String, Part> multipart(HttpExchange ex) throws IOException {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (!b.find()) throw new IllegalArgumentException("Not a multipart body");
        byte[] body = ("\r\n" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "\r\n--" + b.group(1);
        Map<String, Part> parts = new LinkedHashMap<>();
        int at = text.indexOf(delimiter);
        while (at >= 0 && !text.startsWith("--", at + delimiter.length())) {
            int headers = at + delimiter.length() + 2, start = text.indexOf("\r\n\r\n", headers) + 4, end = text.indexOf(delimiter, start);
            String head = new String(body, headers, start - headers, StandardCharsets.UTF_8);
            Matcher name = NAME.matcher(head), filename = FILENAME.matcher(head);
            Part part = new Part();
            part.filename = filename.find() ? filename.group(1) : null;
            part.data = Arrays.copyOfRange(body, start, end);
            if (name.find()) parts.put(name.group(1), part);
            at = end;
        }
        return parts;
    }

    /** A path inside base; absolute names and "." / ".." segments are refused. */
    private static File safe(File base, String relative) {
        if (relative.isEmpty() || relative.startsWith("/") || relative.contains("\\")
                || Arrays.stream(relative.split("/", -1)).anyMatch(s -> s.isEmpty() || s.equals(".") || s.equals("..")))
            throw new IllegalArgumentException("Invalid name: " + relative);
        return new File(base, relative);
    }

    private static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private JsonObject jsonFile(String name) throws IOException {
        File f = new File(workDir, name);
        return f.isFile() ? Store.readJson(f).getAsJsonObject() : new JsonObject();
    }

    private static JsonObject json(HttpExchange ex) throws IOException {
        return JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o.toString();
    }

    private static long parseLong(String value) {
        return value == null || value.isEmpty() ? 0 : Long.parseLong(value);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(p.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void send(HttpExchange ex, int code, String contentType, String body) throws IOException {
        send(ex, code, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
