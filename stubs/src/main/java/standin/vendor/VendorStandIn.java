package standin.vendor;

import com.pelnovia.security.KeyUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StreamVector;
import com.zaltaria.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the vendor's extension catalogue and update server, for running and testing the
 * extension manager and the update check on this machine. Plain HTTP, bound to 127.0.0.1 only.
 * It serves from a data folder (default stubs/vendor-data):
 * <ul>
 * <li>GET /extensions.dct: the catalogue, made on each request from the folder "extensions": each
 *   .mxt file there, and each sub-folder packed into a signed .mxt (its meta_info.dict with the
 *   digests of its other files, signed like the vendor's signing tool does). Each entry holds the
 *   module's meta_info.dict plus id, module_url and module_size.</li>
 * <li>GET /mxt/NAME.mxt: that extension file.</li>
 * <li>GET /updater/NAME.dct: the version list file "updater/NAME.dct" as it is;
 *   GET /updater/NAME.sig: its signature table (key_version, signature) over the file's bytes;
 *   GET /download: a page saying that it holds no installers (the lists' fallback_url).</li>
 * </ul>
 * It signs with keys/N.private.dict (N = key_version); the program checks with the public key it
 * ships as /com/pelnovia/apps/md/etc/pubkeys/N.dict. This key signs nothing else.
 * <p>
 * Start: {@code java -cp "target/classes:$(cat target/classpath.txt)" standin.vendor.VendorStandIn [port] [datafolder]}
 * (default port 8478), then start the program with
 * {@code -Dpelnovia.extension_list_url=http://127.0.0.1:PORT/extensions.dct -Dpelnovia.updater_url=http://127.0.0.1:PORT/updater/}.
 */
public class VendorStandIn {
  public static final int DEFAULT_PORT = 8478;

  private final HttpServer server;
  private final File dataDir;
  private final String keyVersion;
  private final PrivateKey key;

  public VendorStandIn(int port, File dataDir) throws Exception {
    this.dataDir = dataDir;
    File[] keys = new File(dataDir, "keys").listFiles((d, n) -> n.endsWith(".private.dict"));
    if (keys == null || keys.length == 0) throw new IOException("no signing key in " + new File(dataDir, "keys"));
    keyVersion = keys[0].getName().substring(0, keys[0].getName().indexOf('.'));
    StreamTable keyInfo = new StreamTable();
    keyInfo.readFromFile(keys[0]);
    key = KeyUtil.decodePrivateKey(keyInfo, null);

    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
  }

  public void start() { server.start(); }

  public void stop() { server.stop(0); }

  public int getPort() { return server.getAddress().getPort(); }

  private void handle(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getPath();
      byte[] body = null;
      if (!ex.getRequestMethod().equals("GET") || path.contains("..")) {
        body = null;
      } else if (path.equals("/extensions.dct")) {
        body = catalogue().getBytes(StandardCharsets.UTF_8);
      } else if (path.startsWith("/mxt/")) {
        body = modules().get(path.substring(5));
      } else if (path.equals("/download")) {
        body = "<html><body>The stand-in update server holds no installers.</body></html>".getBytes(StandardCharsets.UTF_8);
      } else if (path.startsWith("/updater/") && path.endsWith(".dct")) {
        File f = new File(dataDir, path.substring(1));
        body = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
      } else if (path.startsWith("/updater/") && path.endsWith(".sig")) {
        File f = new File(dataDir, path.substring(1, path.length() - 4) + ".dct");
        body = f.isFile() ? sign(Files.readAllBytes(f.toPath())).writeToString().getBytes(StandardCharsets.UTF_8) : null;
      }
      if (body == null) {
        ex.sendResponseHeaders(404, -1);
      } else {
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
      }
    } catch (Exception e) {
      e.printStackTrace();
      ex.sendResponseHeaders(500, -1);
    } finally {
      ex.close();
    }
  }

  /** The signature table of the bytes: what the program checks a version list against. */
  StreamTable sign(byte[] data) throws Exception {
    Signature sig = KeyUtil.getSignatureForKey(key);
    sig.initSign(key);
    sig.update(data);
    StreamTable t = new StreamTable();
    t.put("key_version", keyVersion);
    t.put("signature", StringUtils.encodeHex(sig.sign(), false));
    return t;
  }

  /** The extension files by name: the .mxt files of the folder, and its sub-folders packed and signed. */
  private Map<String, byte[]> modules() throws Exception {
    Map<String, byte[]> mods = new LinkedHashMap<>();
    File[] files = new File(dataDir, "extensions").listFiles();
    if (files == null) return mods;
    Arrays.sort(files);
    for (File f : files) {
      if (f.isDirectory()) mods.put(f.getName() + ".mxt", pack(f.getName(), f));
      else if (f.getName().endsWith(".mxt")) mods.put(f.getName(), Files.readAllBytes(f.toPath()));
    }
    return mods;
  }

  private String catalogue() throws Exception {
    StreamVector list = new StreamVector();
    String base = "http://127.0.0.1:" + getPort() + "/mxt/";
    for (Map.Entry<String, byte[]> mod : modules().entrySet()) {
      String name = mod.getKey();
      StreamTable meta = readMetaInfo(mod.getValue());
      if (meta == null) continue;
      meta.remove("digests");
      meta.remove("digest_alg");
      if (meta.getStr("id", null) == null) meta.put("id", name.substring(0, name.length() - 4));
      meta.put("module_url", base + name);
      meta.put("module_size", mod.getValue().length);
      list.add(meta);
    }
    StreamTable cat = new StreamTable();
    cat.put("feature_modules", list);
    return cat.writeToString();
  }

  private static StreamTable readMetaInfo(byte[] mxt) throws Exception {
    try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(mxt))) {
      for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
        if (e.getName().endsWith("meta_info.dict")) {
          StreamTable meta = new StreamTable();
          meta.readFrom(new String(zin.readAllBytes(), StandardCharsets.UTF_8));
          return meta;
        }
      }
    }
    return null;
  }

  /**
   * Packs the folder into an extension file: every file but meta_info.dict at its path in the folder,
   * then com/pelnovia/modules/features/ID/meta_info.dict (the folder's, plus the SHA-1 digests of
   * the files) and beside it signature.dict, the signature over those metadata bytes.
   */
  byte[] pack(String id, File folder) throws Exception {
    StreamTable meta = new StreamTable();
    File metaFile = new File(folder, "meta_info.dict");
    if (metaFile.isFile()) meta.readFromFile(metaFile);
    meta.put("id", id);
    StreamTable digests = new StreamTable();
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    try (ZipOutputStream zout = new ZipOutputStream(bout)) {
      for (File f : Files.walk(folder.toPath()).map(java.nio.file.Path::toFile).sorted().toArray(File[]::new)) {
        if (!f.isFile() || f.equals(metaFile)) continue;
        String name = folder.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        byte[] data = Files.readAllBytes(f.toPath());
        zout.putNextEntry(new ZipEntry(name));
        zout.write(data);
        zout.closeEntry();
        digests.put(name, StringUtils.encodeHex(MessageDigest.getInstance("SHA-1").digest(data), false));
      }
      meta.put("digests", digests);
      meta.put("digest_alg", "sha1");
      byte[] metaBytes = meta.writeToString().getBytes(StandardCharsets.UTF_8);
      String dir = "com/pelnovia/modules/features/" + id + "/";
      zout.putNextEntry(new ZipEntry(dir + "meta_info.dict"));
      zout.write(metaBytes);
      zout.closeEntry();
      zout.putNextEntry(new ZipEntry(dir + "signature.dict"));
      zout.write(sign(metaBytes).writeToString().getBytes(StandardCharsets.UTF_8));
      zout.closeEntry();
    }
    return bout.toByteArray();
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
    File data = new File(args.length > 1 ? args[1] : "stubs/vendor-data");
    VendorStandIn s = new VendorStandIn(port, data);
    s.start();
    System.err.println("vendor stand-in: catalogue http://127.0.0.1:" + s.getPort() + "/extensions.dct, updates http://127.0.0.1:"
                       + s.getPort() + "/updater/ (data " + data.getAbsolutePath() + ")");
  }
}
