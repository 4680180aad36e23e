package standin.license;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the vendor's licence server (the refund/upgrade check that LicenseInfo posts a
 * stored licence key to). It always refuses: every key is answered as refunded (the one answer
 * on which LicenseInfo turns a key down), neither registered nor upgradeable, in the one-line
 * record form LicenseInfo reads ({@code label:key=val&key=val}). Plain HTTP, bound to 127.0.0.1 only; it logs each key check
 * (the key's length only) to standard output.
 * <p>
 * Start: {@code java -cp "target/classes:$(cat target/classpath.txt)" standin.license.LicenseServerStandIn [port]}
 * (default port 8480), then start the program with
 * {@code -Dpelnovia.license_check_url=http://127.0.0.1:PORT/checkupgrade}.
 */
public class LicenseServerStandIn {
  public static final int DEFAULT_PORT = 8480;

  private final HttpServer server;

  public LicenseServerStandIn(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/checkupgrade", this::check);
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  private void check(HttpExchange exchange) throws IOException {
    String form;
    try (InputStream in = exchange.getRequestBody()) {
      form = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    String key = "";
    for (String pair : form.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals("key")) {
        key = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
      }
    }
    System.out.println("licence check for a key of " + key.length() + " characters: refused");
    byte[] body = "license:registered=n&upgradeable=n&refunded=y\n".getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
    LicenseServerStandIn standIn = new LicenseServerStandIn(port);
    standIn.start();
    System.out.println("licence server stand-in on http://127.0.0.1:" + standIn.getPort() + "/checkupgrade");
  }
}
