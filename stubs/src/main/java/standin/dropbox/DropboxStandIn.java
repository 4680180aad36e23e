/*
 * Serves a local HTTPS imitation of Dropbox's v2 file routes over a folder of real files. handle
 * reads the request path, checks the bearer token for the /2/files/ routes and then dispatches.
 * fileFor turns each Dropbox path into a file under DATA/files, and metadata turns files back into
 * JSON. Errors are thrown as ApiError, and handle turns them into a JSON body with error_summary
 * and a tagged error. Requests run on a cached thread pool, so the handlers read and change the
 * shared pending codes and token set only under synchronized (this).
 */
package standin.dropbox;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the Dropbox API (v2) that the served Dropbox SDK talks to, for syncing a book through
 * "Dropbox" on this machine. HTTPS on 127.0.0.1 only (the SDK always uses https), with a self-signed
 * certificate that it makes on first start with the JDK's keytool. It keeps the files in a folder
 * (DATA/files) and answers the routes the sync folder calls:
 * <ul>
 * <li>POST /2/files/list_folder, /2/files/list_folder/continue, /2/files/get_metadata,
 *   /2/files/delete_v2, /2/files/create_folder_v2 (JSON in and out; 409 with the route's error
 *   for a missing path or an existing folder);</li>
 * <li>POST /2/files/upload and /2/files/download (argument in the Dropbox-API-Arg header, file bytes
 *   in the body; download's metadata in the Dropbox-API-Result header);</li>
 * <li>sign-in: GET /oauth2/authorize shows a one-time code; POST /oauth2/token swaps that code for an
 *   access token (kept in DATA/tokens.txt). Every other route wants a token it handed out.</li>
 * </ul>
 * Start: {@code java -cp "target/classes:$(cat target/classpath.txt)" standin.dropbox.DropboxStandIn [port] [datafolder]}
 * (default port 8479, folder target/dropbox-standin), then start the program with
 * {@code -Dpelnovia.dropbox.host=127.0.0.1:PORT -Djavax.net.ssl.trustStore=DATA/trust.p12
 * -Djavax.net.ssl.trustStorePassword=standin}.
 */
public class DropboxStandIn {
    public static final int DEFAULT_PORT = 8479;
    public static final String STORE_PASSWORD = "standin";

    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File dataDir;
    private final File filesDir;
    private final SSLContext sslContext;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> pendingCodes = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();

    public DropboxStandIn(int port, File dataDir) throws Exception {
        this.dataDir = dataDir;
        this.filesDir = new File(dataDir, "files");
        filesDir.mkdirs();
        File tokenFile = new File(dataDir, "tokens.txt");
        if (tokenFile.exists()) {
            for (String line : Files.readAllLines(tokenFile.toPath())) {
                if (!line.isBlank()) tokens.add(line.trim());
            }
        }
        sslContext = makeSSLContext();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        // requests are handled off the dispatcher thread: a TLS body read there can stall every other connection
        server.setExecutor(executor);
    }

    public void start() { server.start(); }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    public int getPort() { return server.getAddress().getPort(); }

    /** host[:port] for the setting pelnovia.dropbox.host */
    public String getHost() { return "127.0.0.1:" + getPort(); }

    /** A TLS context that trusts this server's certificate (for clients in the same JVM). */
    public SSLContext getClientContext() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dataDir, "trust.p12"))) {
            trust.load(in, STORE_PASSWORD.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    /** Makes (once) a key pair with a self-signed certificate for 127.0.0.1 and a trust store holding it. */
    private SSLContext makeSSLContext() throws Exception {
        File keyFile = new File(dataDir, "server.p12");
        File trustFile = new File(dataDir, "trust.p12");
        File certFile = new File(dataDir, "server.cer");
        if (!keyFile.exists() || !trustFile.exists()) {
            keyFile.delete();
            trustFile.delete();
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getAbsolutePath();
            keytool(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                    "-storetype", "PKCS12", "-keystore", keyFile.getPath(), "-storepass", STORE_PASSWORD);
            keytool(keytool, "-exportcert", "-alias", "standin", "-keystore", keyFile.getPath(),
                    "-storepass", STORE_PASSWORD, "-file", certFile.getPath());
            keytool(keytool, "-importcert", "-noprompt", "-alias", "standin", "-file", certFile.getPath(),
                    "-storetype", "PKCS12", "-keystore", trustFile.getPath(), "-storepass", STORE_PASSWORD);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyFile)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void keytool(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    // ------------------------------------------------------------------ requests

    private static class ApiError extends Exception {
        final int status;
        final String summary;
        final JsonObject error;

        ApiError(int status, String summary, JsonObject error) {
            super(summary);
            this.status = status;
            this.summary = summary;
            this.error = error;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/oauth2/authorize")) {
                authorize(ex);
            } else if (path.equals("/oauth2/token")) {
                token(ex);
            } else if (path.startsWith("/2/files/")) {
                checkToken(ex);
                String route = path.substring("/2/files/".length());
                switch (route) {
                    case "upload": upload(ex); break;
                    case "download": download(ex); break;
                    case "list_folder": sendJson(ex, listFolder(readJsonBody(ex))); break;
                    case "list_folder/continue": sendJson(ex, listFolderContinue(readJsonBody(ex))); break;
                    case "get_metadata": sendJson(ex, getMetadata(readJsonBody(ex))); break;
                    case "delete_v2": sendJson(ex, delete(readJsonBody(ex))); break;
                    case "create_folder_v2": sendJson(ex, createFolder(readJsonBody(ex))); break;
                    default: send(ex, 404, "text/plain", ("unknown route " + route).getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (ApiError e) {
            JsonObject body = new JsonObject();
            body.addProperty("error_summary", e.summary);
            if (e.error != null) body.add("error", e.error);
            send(ex, e.status, "application/json", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void authorize(HttpExchange ex) throws IOException {
        Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
        String clientId = q.get("client_id");
        if (clientId == null || !"code".equals(q.get("response_type"))) {
            send(ex, 400, "text/plain", "client_id and response_type=code are needed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String code = randomHex(12);
        synchronized (this) {
            pendingCodes.put(code, clientId);
        }
        String page = "<html><body><p>Dropbox stand-in: access for app " + clientId.replace("<", "&lt;")
                + ". Enter this code in the program:</p><pre id=\"code\">" + code + "</pre></body></html>";
        send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private void token(HttpExchange ex) throws IOException {
        Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String code = form.get("code");
        String clientId;
        synchronized (this) {
            clientId = code == null ? null : pendingCodes.remove(code);
        }
        if (!"authorization_code".equals(form.get("grant_type")) || clientId == null) {
            JsonObject err = new JsonObject();
            err.addProperty("error", "invalid_grant");
            err.addProperty("error_description", "code doesn't exist or has expired");
            send(ex, 400, "application/json", gson.toJson(err).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String token = randomHex(32);
        synchronized (this) {
            tokens.add(token);
            Files.write(new File(dataDir, "tokens.txt").toPath(), (token + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        JsonObject result = new JsonObject();
        result.addProperty("access_token", token);
        result.addProperty("token_type", "bearer");
        result.addProperty("uid", "1");
        result.addProperty("account_id", "dbid:standin-account");
        sendJson(ex, result);
    }

    private void checkToken(HttpExchange ex) throws ApiError {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        synchronized (this) {
            if (token != null && tokens.contains(token)) return;
        }
        throw new ApiError(401, "invalid_access_token/", tagged("invalid_access_token"));
    }

    private void upload(HttpExchange ex) throws Exception {
        JsonObject arg = JsonParser.parseString(ex.getRequestHeaders().getFirst("Dropbox-API-Arg")).getAsJsonObject();
        String path = arg.get("path").getAsString();
        File f = fileFor(path);
        String mode = "add";
        JsonElement modeArg = arg.get("mode");
        if (modeArg != null) mode = modeArg.isJsonObject() ? modeArg.getAsJsonObject().get(".tag").getAsString() : modeArg.getAsString();
        byte[] body = ex.getRequestBody().readAllBytes();
        // Here only the overwrite mode replaces an existing file. In Dropbox, update also replaces
        // it when the given rev matches, but this stub treats update like add and answers with a
        // conflict.
        if (f.isDirectory() || (f.exists() && !"overwrite".equals(mode))) {
            JsonObject reason = new JsonObject();
            reason.add("reason", tagged("conflict", "conflict", tagged(f.isDirectory() ? "folder" : "file")));
            reason.addProperty("upload_session_id", "");
            JsonObject err = tagged("path");
            err.add("path", reason);
            throw new ApiError(409, "path/conflict/", err);
        }
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), body);
        sendJson(ex, metadata(f, false));
    }

    private void download(HttpExchange ex) throws Exception {
        JsonObject arg = JsonParser.parseString(ex.getRequestHeaders().getFirst("Dropbox-API-Arg")).getAsJsonObject();
        File f = fileFor(arg.get("path").getAsString());
        if (!f.isFile()) throw notFound("path", f.exists() ? "not_file" : "not_found");
        ex.getResponseHeaders().add("Dropbox-API-Result", asciiJson(metadata(f, false)));
        send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    private JsonObject listFolder(JsonObject arg) throws Exception {
        File dir = fileFor(arg.get("path").getAsString());
        if (!dir.exists()) throw notFound("path", "not_found");
        if (!dir.isDirectory()) throw notFound("path", "not_folder");
        com.google.gson.JsonArray entries = new com.google.gson.JsonArray();
        File[] kids = dir.listFiles();
        if (kids != null) {
            java.util.Arrays.sort(kids);
            for (File kid : kids) entries.add(metadata(kid, true));
        }
        JsonObject result = new JsonObject();
        result.add("entries", entries);
        result.addProperty("cursor", "c" + randomHex(8));
        result.addProperty("has_more", false);
        return result;
    }

    /**
     * Dropbox's continue returns the entries changed since the cursor; this stub always returns
     * none along with the same cursor, so later changes show only through a new list_folder.
     */
    private JsonObject listFolderContinue(JsonObject arg) {
        // every listing is sent whole, so a cursor never has more to give
        JsonObject result = new JsonObject();
        result.add("entries", new com.google.gson.JsonArray());
        result.addProperty("cursor", arg.get("cursor").getAsString());
        result.addProperty("has_more", false);
        return result;
    }

    private JsonObject getMetadata(JsonObject arg) throws Exception {
        File f = fileFor(arg.get("path").getAsString());
        if (!f.exists()) throw notFound("path", "not_found");
        return metadata(f, true);
    }

    private JsonObject delete(JsonObject arg) throws Exception {
        File f = fileFor(arg.get("path").getAsString());
        if (!f.exists()) throw notFound("path_lookup", "not_found");
        JsonObject result = new JsonObject();
        result.add("metadata", metadata(f, true));
        deleteTree(f);
        return result;
    }

    private JsonObject createFolder(JsonObject arg) throws Exception {
        File f = fileFor(arg.get("path").getAsString());
        if (f.exists()) {
            JsonObject err = tagged("path");
            err.add("path", tagged("conflict", "conflict", tagged(f.isDirectory() ? "folder" : "file")));
            throw new ApiError(409, "path/conflict/folder/", err);
        }
        f.mkdirs();
        JsonObject result = new JsonObject();
        result.add("metadata", metadata(f, false));
        return result;
    }

    // ------------------------------------------------------------------ helpers

    /** The file under the data folder for a Dropbox path ("" is the root); ".." is refused. */
    private File fileFor(String path) throws ApiError {
        if (path == null) path = "";
        // Dropbox also accepts id: and rev: paths, but this stub refuses any non-empty path not
        // starting with / as malformed. Names are matched by the host file system's case rule,
        // while Dropbox paths ignore case.
        if (!path.isEmpty() && !path.startsWith("/")) throw notFound("path", "malformed_path");
        File f = filesDir;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            if (part.equals("..") || part.equals(".")) throw notFound("path", "malformed_path");
            f = new File(f, part);
        }
        return f;
    }

    private String dropboxPath(File f) {
        String rel = filesDir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        return "/" + rel;
    }

    private JsonObject metadata(File f, boolean withTag) {
        JsonObject m = new JsonObject();
        String path = dropboxPath(f);
        if (withTag) m.addProperty(".tag", f.isDirectory() ? "folder" : "file");
        m.addProperty("name", f.getName());
        // The id comes from the lowercased path, so a moved or renamed file gets a new id, unlike
        // Dropbox, whose ids stay with the file.
        m.addProperty("id", "id:" + Integer.toHexString(path.toLowerCase().hashCode()));
        m.addProperty("path_lower", path.toLowerCase());
        m.addProperty("path_display", path);
        if (!f.isDirectory()) {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            String when = fmt.format(new Date(f.lastModified()));
            m.addProperty("client_modified", when);
            m.addProperty("server_modified", when);
            m.addProperty("rev", String.format("%016x", f.lastModified() * 31 + f.length()));
            m.addProperty("size", f.length());
        }
        return m;
    }

    private static JsonObject tagged(String tag) {
        JsonObject o = new JsonObject();
        o.addProperty(".tag", tag);
        return o;
    }

    private static JsonObject tagged(String tag, String field, JsonObject value) {
        JsonObject o = tagged(tag);
        o.add(field, value);
        return o;
    }

    private static ApiError notFound(String errorTag, String lookupTag) {
        JsonObject err = tagged(errorTag);
        err.add(errorTag, tagged(lookupTag));
        return new ApiError(409, errorTag + "/" + lookupTag + "/", err);
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File kid : kids) deleteTree(kid);
        f.delete();
    }

    private JsonObject readJsonBody(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    /** JSON for a header: non-ASCII characters escaped as the API does. */
    private String asciiJson(JsonObject o) {
        StringBuilder sb = new StringBuilder();
        for (char c : gson.toJson(o).toCharArray()) {
            if (c < 0x7f) sb.append(c);
            else sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private void sendJson(HttpExchange ex, JsonObject o) throws IOException {
        send(ex, 200, "application/json", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File data = new File(args.length > 1 ? args[1] : "target/dropbox-standin");
        DropboxStandIn standIn = new DropboxStandIn(port, data);
        standIn.start();
        System.out.println("Dropbox stand-in on https://" + standIn.getHost() + "/, files in "
                + new File(data, "files").getAbsolutePath());
        System.out.println("start the program with -Dpelnovia.dropbox.host=" + standIn.getHost()
                + " -Djavax.net.ssl.trustStore=" + new File(data, "trust.p12").getAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD);
    }
}
