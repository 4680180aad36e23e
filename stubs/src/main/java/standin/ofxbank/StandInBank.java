/*
 * Serves an OFX bank from data held in memory, over loopback HTTP. handleOFX parses each POSTed
 * SGML or XML request into a Node tree, and answer builds the reply tree while holding one lock.
 * The reply is written back in the same format as the request. handleFIDirectory serves the FI
 * directory and the FI information files, signed when a private key file was found at
 * construction. The data is rebuilt by seed at every start, so changes made through OFX requests
 * last only as long as the process.
 */
package standin.ofxbank;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.pelnovia.security.KeyUtil;
import com.zaltaria.util.StreamTable;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for a bank's OFX server (and its FI directory files), for running and testing online
 * banking on this machine. Plain HTTP, bound to 127.0.0.1 only.
 *
 * It holds its own data: one user (user id "demo", PIN "1234"), a checking, a savings, a credit
 * card and an investment account with their transactions, bill-pay payees and payments, and mail.
 * It answers the OFX 1.x (SGML) and 2.x (XML) requests the program sends to POST /ofx: sign-on
 * (a wrong user id or PIN is refused with status 15500), PIN change, profile, account list,
 * bank / credit card / investment statement download since a date, payee add / modify / delete
 * and payee list sync, payment add / modify / cancel and payment list sync, mail send and mail
 * sync. GET /fi/fi2004.dict and /fi/fi2004.sig give the FI directory entry for this bank, and
 * /fi/fi2004dir/NAME.dct|.sig and /fi/fis/ID.dct|.sig its FI information, signed
 * with this project's stand-in vendor key (stubs/vendor-data/keys/N.private.dict, the key the
 * vendor stand-in signs with; the program checks it with the public half it ships as pubkeys/N.dict).
 * Without that file the directory goes unsigned, the program refuses it, and the bank is set up by
 * entering its OFX URL.
 *
 * Start (from the project folder, where it finds the key): {@code java -cp target/classes
 * standin.ofxbank.StandInBank [port]} (default 8477), then
 * point the program at it (see README: the bank's OFX URL http://127.0.0.1:PORT/ofx, and the
 * system property debug_fi_dir=http://127.0.0.1:PORT/fi/).
 */
public class StandInBank {
  public static final String FI_ORG = "StandInBank";
  public static final String FI_ID = "9999";
  public static final String ROUTING = "999999999";

  private final HttpServer server;
  private final Object lock = new Object();
  private PrivateKey key;      // signs the FI directory (null: unsigned)
  private String keyVersion;

  // --- the bank's own data ---
  private final Map<String, String> pins = new LinkedHashMap<>();
  private final List<Acct> accounts = new ArrayList<>();
  private final List<Node> payees = new ArrayList<>();
  private final List<Payment> payments = new ArrayList<>();
  private final List<Node> mail = new ArrayList<>();
  private int nextID = 1000;
  private int syncToken = 1;

  /** An account and its statement lines. */
  public static class Acct {
    final String id;
    final String type;     // CHECKING, SAVINGS, CREDITCARD, INVESTMENT
    final String desc;
    final List<Txn> txns = new ArrayList<>();
    long balanceCents;

    Acct(String id, String type, String desc, long balanceCents) {
      this.id = id;
      this.type = type;
      this.desc = desc;
      this.balanceCents = balanceCents;
    }

    boolean isCC() { return type.equals("CREDITCARD"); }
    boolean isInvestment() { return type.equals("INVESTMENT"); }
  }

  /** One statement line. */
  public static class Txn {
    final String fitid;
    final Date posted;
    final long amountCents;
    final String name;
    final String memo;
    final String checkNum;

    Txn(String fitid, Date posted, long amountCents, String name, String memo, String checkNum) {
      this.fitid = fitid;
      this.posted = posted;
      this.amountCents = amountCents;
      this.name = name;
      this.memo = memo;
      this.checkNum = checkNum;
    }
  }

  /** A bill payment as the bank holds it. */
  static class Payment {
    final String id;
    Node info;            // the PMTINFO as last sent by the client
    /**
     * A payment's status never advances. No code changes it after creation, so it keeps reporting
     * WILLPROCESSON. An OFX bank would move it to a processed status once its due date passes.
     */
    String status = "WILLPROCESSON";
    Payment(String id, Node info) { this.id = id; this.info = info; }
  }

  public StandInBank(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/ofx", this::handleOFX);
    server.createContext("/fi/", this::handleFIDirectory);
    File[] keys = new File("stubs/vendor-data/keys").listFiles((d, n) -> n.endsWith(".private.dict"));
    if (keys != null && keys.length > 0) {
      StreamTable keyInfo = new StreamTable();
      try {
        keyInfo.readFromFile(keys[0]);
        key = KeyUtil.decodePrivateKey(keyInfo, null);
        keyVersion = keys[0].getName().substring(0, keys[0].getName().indexOf('.'));
      } catch (Exception e) {
        throw new IOException(e);
      }
    }
    seed();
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

  /** The OFX URL of this bank. */
  public String getURL() {
    return "http://127.0.0.1:" + getPort() + "/ofx";
  }

  /** The FI directory URL (value for the debug_fi_dir system property). */
  public String getDirectoryURL() {
    return "http://127.0.0.1:" + getPort() + "/fi/";
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8477;
    StandInBank bank = new StandInBank(port);
    bank.start();
    System.out.println("Stand-in OFX bank at " + bank.getURL() + " (FI org " + FI_ORG + ", FI id " + FI_ID
                       + ", user demo, PIN 1234); FI directory at " + bank.getDirectoryURL());
  }

  // ---------------------------------------------------------------------------------------------
  // data

  private void seed() {
    pins.put("demo", "1234");
    long day = 24L * 60 * 60 * 1000;
    long now = System.currentTimeMillis();
    Acct chk = new Acct("1001", "CHECKING", "Everyday Checking", 254310);
    chk.txns.add(new Txn("C1", new Date(now - 40 * day), 250000, "Payroll", "Salary", null));
    chk.txns.add(new Txn("C2", new Date(now - 20 * day), -8523, "Grocery Market", "Food", null));
    chk.txns.add(new Txn("C3", new Date(now - 10 * day), -120000, "Check", "Rent", "1041"));
    chk.txns.add(new Txn("C4", new Date(now - 2 * day), -4567, "Power Company", "Electricity", null));
    Acct sav = new Acct("1002", "SAVINGS", "Savings", 1000000);
    sav.txns.add(new Txn("S1", new Date(now - 15 * day), 1234, "Interest", null, null));
    Acct cc = new Acct("4111000011112222", "CREDITCARD", "Card", -34012);
    cc.txns.add(new Txn("K1", new Date(now - 12 * day), -2999, "Book Shop", null, null));
    cc.txns.add(new Txn("K2", new Date(now - 3 * day), -31013, "Airline", "Ticket", null));
    Acct inv = new Acct("7001", "INVESTMENT", "Brokerage", 500000);
    inv.txns.add(new Txn("I1", new Date(now - 8 * day), 1575, "Dividend", "Cash dividend", null));
    accounts.add(chk);
    accounts.add(sav);
    accounts.add(cc);
    accounts.add(inv);

    Node payee = new Node("PAYEE", null);
    payee.add("NAME", "City Water");
    payee.add("ADDR1", "1 Main St");
    payee.add("CITY", "Springfield");
    payee.add("STATE", "IL");
    payee.add("POSTALCODE", "62701");
    payee.add("PHONE", "5550100");
    Node payeeRec = new Node("PAYEEREC", null);
    payeeRec.add("PAYEELSTID", "P" + (nextID++));
    payeeRec.children.add(payee);
    payeeRec.add("PAYACCT", "W-778");
    payees.add(payeeRec);

    Node msg = new Node("MAIL", null);
    msg.add("USERID", "demo");
    msg.add("DTCREATED", ofxDate(new Date(now - 5 * day)));
    msg.add("FROM", "Stand-in Bank");
    msg.add("TO", "demo");
    msg.add("SUBJECT", "Welcome");
    msg.add("MSGBODY", "Welcome to online banking.");
    msg.add("INCIMAGES", "N");
    msg.add("USEHTML", "N");
    mail.add(msg);
  }

  /** Adds a statement line to an account (for tests: a new transaction on the next download). */
  public void addTransaction(String acctID, Date posted, long amountCents, String name) {
    synchronized (lock) {
      Acct a = findAccount(acctID);
      a.txns.add(new Txn("N" + (nextID++), posted, amountCents, name, null, null));
      a.balanceCents += amountCents;
    }
  }

  public int getPaymentCount() {
    synchronized (lock) {
      return payments.size();
    }
  }

  public List<String> getPayeeNames() {
    synchronized (lock) {
      List<String> names = new ArrayList<>();
      for (Node p : payees) {
        names.add(p.child("PAYEE").str("NAME", ""));
      }
      return names;
    }
  }

  public List<String> getMailSubjects() {
    synchronized (lock) {
      List<String> subjects = new ArrayList<>();
      for (Node m : mail) {
        subjects.add(m.str("SUBJECT", ""));
      }
      return subjects;
    }
  }

  public String getPIN(String user) {
    synchronized (lock) {
      return pins.get(user);
    }
  }

  private Acct findAccount(String id) {
    for (Acct a : accounts) {
      if (a.id.equals(id == null ? null : id.trim())) {
        return a;
      }
    }
    return null;
  }

  // ---------------------------------------------------------------------------------------------
  // HTTP

  private void handleFIDirectory(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    String dict = "{\n  \"matches\" = [\n    {\n      \"fi_name\" = \"Stand-in Bank\"\n"
                  + "      \"fi_org\" = \"" + FI_ORG + "\"\n      \"fi_id\" = \"" + FI_ID + "\"\n"
                  + "      \"bootstrap_url\" = \"http://127.0.0.1:" + getPort() + "/ofx\"\n    }\n  ]\n}\n";
    byte[] body;
    if (path.endsWith("/fi2004.dict")) {
      body = dict.getBytes(StandardCharsets.UTF_8);
    } else if (path.endsWith("/fi2004.sig")) {
      String digest;
      String signature = "";
      try {
        byte[] digestBytes = MessageDigest.getInstance("SHA-1").digest(dict.getBytes(StandardCharsets.UTF_8));
        digest = hex(digestBytes);
        if (key != null) { // the program verifies the signature over the digest bytes
          Signature sig = KeyUtil.getSignatureForKey(key);
          sig.initSign(key);
          sig.update(digestBytes);
          signature = "  \"key_version\" = \"" + keyVersion + "\"\n  \"signature\" = \"" + hex(sig.sign()) + "\"\n";
        }
      } catch (Exception e) {
        throw new IOException(e);
      }
      body = ("{\n  \"digest_alg\" = \"sha1\"\n  \"digest_bytes\" = \"" + digest + "\"\n" + signature + "}\n")
          .getBytes(StandardCharsets.UTF_8);
    } else if (key != null && (path.contains("/fi2004dir/") || path.contains("/fis/"))) {
      // this bank's FI information, looked up by FI org and id or by service id before a profile
      // refresh; the program verifies the signature over the file's bytes
      byte[] info = ("{\n  \"fi_name\" = \"Stand-in Bank\"\n  \"fi_org\" = \"" + FI_ORG + "\"\n  \"fi_id\" = \""
                     + FI_ID + "\"\n  \"bootstrap_url\" = \"" + getURL() + "\"\n}\n").getBytes(StandardCharsets.UTF_8);
      if (path.endsWith(".dct")) {
        body = info;
      } else {
        try {
          Signature sig = Signature.getInstance("SHA256with" + key.getAlgorithm());
          sig.initSign(key);
          sig.update(info);
          body = ("{\n  \"digest_alg\" = \"sha256\"\n  \"key_version\" = \"" + keyVersion + "\"\n  \"signature\" = \""
                  + hex(sig.sign()) + "\"\n}\n").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    } else {
      send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
      return;
    }
    send(ex, 200, "text/plain", body);
  }

  private void handleOFX(HttpExchange ex) throws IOException {
    if (!ex.getRequestMethod().equalsIgnoreCase("POST")) {
      send(ex, 405, "text/plain", "POST an OFX request".getBytes(StandardCharsets.UTF_8));
      return;
    }
    byte[] req = readAll(ex.getRequestBody());
    String text = new String(req, StandardCharsets.ISO_8859_1);
    String response;
    try {
      boolean xml = text.trim().startsWith("<?xml") || text.contains("<?OFX");
      Node ofx = parse(text);
      if (ofx == null || !ofx.name.equals("OFX")) {
        send(ex, 400, "text/plain", "no OFX body".getBytes(StandardCharsets.UTF_8));
        return;
      }
      Node rsOFX;
      synchronized (lock) {
        rsOFX = answer(ofx);
      }
      response = xml ? xmlHeader() + rsOFX.toXML() : sgmlHeader() + rsOFX.toSGML();
    } catch (Exception e) {
      send(ex, 400, "text/plain", ("bad request: " + e).getBytes(StandardCharsets.UTF_8));
      return;
    }
    send(ex, 200, "application/x-ofx", response.getBytes(StandardCharsets.ISO_8859_1));
  }

  private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int n;
    while ((n = in.read(buf)) >= 0) {
      bout.write(buf, 0, n);
    }
    return bout.toByteArray();
  }

  private static String sgmlHeader() {
    return "OFXHEADER:100\r\nDATA:OFXSGML\r\nVERSION:102\r\nSECURITY:NONE\r\nENCODING:USASCII\r\n"
           + "CHARSET:1252\r\nCOMPRESSION:NONE\r\nOLDFILEUID:NONE\r\nNEWFILEUID:NONE\r\n\r\n";
  }

  private static String xmlHeader() {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\r\n"
           + "<?OFX OFXHEADER=\"200\" VERSION=\"211\" SECURITY=\"NONE\" OLDFILEUID=\"NONE\" NEWFILEUID=\"NONE\"?>\r\n";
  }

  // ---------------------------------------------------------------------------------------------
  // OFX answers

  private Node answer(Node rq) {
    Node rs = new Node("OFX", null);
    Node signonRq = rq.childStartingWith("SIGNONMSGSRQV");
    Node sonrq = signonRq == null ? null : signonRq.child("SONRQ");
    String user = sonrq == null ? null : sonrq.str("USERID", null);
    String pass = sonrq == null ? null : sonrq.str("USERPASS", null);
    boolean anonymous = user != null && user.toLowerCase().startsWith("anonymous");
    boolean onlyProfile = true;
    for (Node set : rq.children) {
      if (!set.name.startsWith("SIGNONMSGSRQ") && !set.name.startsWith("PROFMSGSRQ")) {
        onlyProfile = false;
      }
    }
    boolean signedOn = user != null && pass != null && pass.equals(pins.get(user));
    boolean ok = signedOn || (anonymous && onlyProfile);

    Node signonRs = rs.add(new Node(signonRq == null ? "SIGNONMSGSRSV1" : signonRq.name.replace("RQ", "RS"), null));
    Node sonrs = signonRs.add(new Node("SONRS", null));
    sonrs.children.add(status(ok ? 0 : 15500, ok ? null : "Signon invalid"));
    sonrs.add("DTSERVER", ofxDate(new Date()));
    sonrs.add("LANGUAGE", "ENG");
    sonrs.add(fiNode());
    if (!ok) {
      return rs;
    }
    Node pinch = signonRq.child("PINCHTRNRQ");
    if (pinch != null && signedOn) {
      Node pinchrs = trnrs(signonRs, pinch, "PINCHTRNRS", 0);
      String newPIN = pinch.child("PINCHRQ").str("NEWUSERPASS", "");
      // The new PIN is stored without checking it against the rules the profile advertises (4 to
      // 32 alphanumeric characters, no spaces). Here an empty or over-long NEWUSERPASS is
      // accepted, where an OFX server keeping those rules would refuse it.
      pins.put(user, newPIN);
      Node r = pinchrs.add(new Node("PINCHRS", null));
      r.add("USERID", user);
      r.add("DTCHANGED", ofxDate(new Date()));
    }

    for (Node set : rq.children) {
      String rsName = set.name.replace("RQ", "RS");
      if (set.name.startsWith("PROFMSGSRQ")) {
        Node setRs = rs.add(new Node(rsName, null));
        for (Node t : set.childrenNamed("PROFTRNRQ")) {
          trnrs(setRs, t, "PROFTRNRS", 0).add(profile());
        }
      } else if (set.name.startsWith("SIGNUPMSGSRQ")) {
        Node setRs = rs.add(new Node(rsName, null));
        for (Node t : set.childrenNamed("ACCTINFOTRNRQ")) {
          trnrs(setRs, t, "ACCTINFOTRNRS", 0).add(accountList());
        }
      } else if (set.name.startsWith("BANKMSGSRQ") || set.name.startsWith("CREDITCARDMSGSRQ")) {
        Node setRs = rs.add(new Node(rsName, null));
        boolean cc = set.name.startsWith("CREDITCARD");
        for (Node t : set.children) {
          if (t.name.equals("STMTTRNRQ") || t.name.equals("CCSTMTTRNRQ")) {
            Node stmtRq = t.child(cc ? "CCSTMTRQ" : "STMTRQ");
            Node from = stmtRq == null ? null : stmtRq.child(cc ? "CCACCTFROM" : "BANKACCTFROM");
            Acct a = from == null ? null : findAccount(from.str("ACCTID", null));
            Node tr = trnrs(setRs, t, t.name.replace("RQ", "RS"), a == null ? 2003 : 0);
            if (a != null) {
              tr.add(statement(a, from, stmtRq.child("INCTRAN"), cc));
            }
          }
        }
      } else if (set.name.startsWith("INVSTMTMSGSRQ")) {
        Node setRs = rs.add(new Node(rsName, null));
        for (Node t : set.childrenNamed("INVSTMTTRNRQ")) {
          Node stmtRq = t.child("INVSTMTRQ");
          Node from = stmtRq == null ? null : stmtRq.child("INVACCTFROM");
          Acct a = from == null ? null : findAccount(from.str("ACCTID", null));
          Node tr = trnrs(setRs, t, "INVSTMTTRNRS", a == null ? 2003 : 0);
          if (a != null) {
            tr.add(investmentStatement(a, from, stmtRq.child("INCTRAN")));
          }
        }
      } else if (set.name.startsWith("BILLPAYMSGSRQ")) {
        rs.add(billPay(set, rsName));
      } else if (set.name.startsWith("EMAILMSGSRQ")) {
        rs.add(email(set, rsName, user));
      }
    }
    return rs;
  }

  private static Node status(int code, String message) {
    Node st = new Node("STATUS", null);
    st.add("CODE", String.valueOf(code));
    st.add("SEVERITY", code == 0 ? "INFO" : "ERROR");
    if (message != null) {
      st.add("MESSAGE", message);
    }
    return st;
  }

  private static Node fiNode() {
    Node fi = new Node("FI", null);
    fi.add("ORG", FI_ORG);
    fi.add("FID", FI_ID);
    return fi;
  }

  /** Adds a transaction response (TRNUID echoed, status) for the request to the parent. */
  private static Node trnrs(Node parent, Node trnrq, String name, int code) {
    Node tr = parent.add(new Node(name, null));
    tr.add("TRNUID", trnrq.str("TRNUID", "0"));
    tr.children.add(status(code, code == 0 ? null : code == 2003 ? "Account not found" : "Error"));
    return tr;
  }

  private Node profile() {
    Node prof = new Node("PROFRS", null);
    Node list = prof.add(new Node("MSGSETLIST", null));
    String[][] sets = {{"SIGNONMSGSET", "SIGNONMSGSETV1"}, {"SIGNUPMSGSET", "SIGNUPMSGSETV1"},
                       {"BANKMSGSET", "BANKMSGSETV1"}, {"CREDITCARDMSGSET", "CREDITCARDMSGSETV1"},
                       {"INVSTMTMSGSET", "INVSTMTMSGSETV1"}, {"BILLPAYMSGSET", "BILLPAYMSGSETV1"},
                       {"EMAILMSGSET", "EMAILMSGSETV1"}, {"PROFMSGSET", "PROFMSGSETV1"}};
    for (String[] s : sets) {
      Node v1 = list.add(new Node(s[0], null)).add(new Node(s[1], null));
      Node core = v1.add(new Node("MSGSETCORE", null));
      core.add("VER", "1");
      core.add("URL", getURL());
      core.add("OFXSEC", "NONE");
      core.add("TRANSPSEC", "N");
      core.add("SIGNONREALM", "DEFAULT");
      core.add("LANGUAGE", "ENG");
      core.add("SYNCMODE", "LITE");
      core.add("RESPFILEER", "N");
      if (s[0].equals("SIGNUPMSGSET")) {
        v1.add(new Node("WEBENROLL", null)).add("URL", "http://127.0.0.1:" + getPort() + "/enroll");
        v1.add("CHGUSERINFO", "N");
        v1.add("AVAILACCTS", "Y");
        v1.add("CLIENTACTREQ", "N");
      } else if (s[0].equals("BANKMSGSET")) {
        v1.add("CLOSINGAVAIL", "N");
      } else if (s[0].equals("CREDITCARDMSGSET")) {
        v1.add("CLOSINGAVAIL", "N");
      } else if (s[0].equals("INVSTMTMSGSET")) {
        v1.add("TRANDNLD", "Y");
        v1.add("OODNLD", "N");
        v1.add("POSDNLD", "Y");
        v1.add("BALDNLD", "Y");
        v1.add("CANEMAIL", "N");
      } else if (s[0].equals("BILLPAYMSGSET")) {
        v1.add("DAYSWITH", "0");
        v1.add("DFLTDAYSTOPAY", "3");
        v1.add("XFERDAYSWITH", "0");
        v1.add("XFERDFLTDAYSTOPAY", "3");
        v1.add("PROCDAYSOFF", "SATURDAY");
        v1.add("PROCENDTM", "170000.000[-5:EST]");
        v1.add("MODELWND", "0");
        v1.add("POSTPROCWND", "3");
        v1.add("STSVIAMODS", "N");
        v1.add("PMTBYADDR", "Y");
        v1.add("PMTBYXFER", "N");
        v1.add("PMTBYPAYEEID", "N");
        v1.add("CANADDPAYEE", "Y");
        v1.add("HASEXTDPMT", "N");
        v1.add("CANMODPMTS", "Y");
        v1.add("CANMODMDLS", "N");
        v1.add("DIFFFIRSTPMT", "N");
        v1.add("DIFFLASTPMT", "N");
      } else if (s[0].equals("EMAILMSGSET")) {
        v1.add("MAILSUP", "Y");
        v1.add("GETMIMESUP", "N");
      }
    }
    Node soList = prof.add(new Node("SIGNONINFOLIST", null));
    Node so = soList.add(new Node("SIGNONINFO", null));
    so.add("SIGNONREALM", "DEFAULT");
    so.add("MIN", "4");
    so.add("MAX", "32");
    so.add("CHARTYPE", "ALPHAORNUMERIC");
    so.add("CASESEN", "Y");
    so.add("SPECIAL", "N");
    so.add("SPACES", "N");
    so.add("PINCH", "Y");
    so.add("CHGPINFIRST", "N");
    // DTPROFUP is a fixed date, so the profile never reports itself as changed. A client that
    // compares it with its stored profile date never sees an update, even though the URLs in it
    // follow the current port.
    prof.add("DTPROFUP", "20240101000000");
    prof.add("FINAME", "Stand-in Bank");
    prof.add("ADDR1", "1 Loopback Way");
    prof.add("CITY", "Localhost");
    prof.add("STATE", "CA");
    prof.add("POSTALCODE", "00000");
    prof.add("COUNTRY", "USA");
    prof.add("CSPHONE", "555-0100");
    prof.add("URL", "http://127.0.0.1:" + getPort() + "/");
    prof.add("EMAIL", "help@localhost");
    return prof;
  }

  private Node accountList() {
    Node ai = new Node("ACCTINFORS", null);
    ai.add("DTACCTUP", "20240101000000");
    for (Acct a : accounts) {
      Node info = ai.add(new Node("ACCTINFO", null));
      info.add("DESC", a.desc);
      if (a.isCC()) {
        Node cc = info.add(new Node("CCACCTINFO", null));
        cc.add(new Node("CCACCTFROM", null)).add("ACCTID", a.id);
        cc.add("SUPTXDL", "Y");
        cc.add("XFERSRC", "N");
        cc.add("XFERDEST", "N");
        cc.add("SVCSTATUS", "ACTIVE");
      } else if (a.isInvestment()) {
        Node inv = info.add(new Node("INVACCTINFO", null));
        Node from = inv.add(new Node("INVACCTFROM", null));
        from.add("BROKERID", "standin.example");
        from.add("ACCTID", a.id);
        inv.add("USPRODUCTTYPE", "NORMAL");
        inv.add("CHECKING", "N");
        inv.add("SVCSTATUS", "ACTIVE");
        inv.add("INVACCTTYPE", "INDIVIDUAL");
      } else {
        Node bank = info.add(new Node("BANKACCTINFO", null));
        bank.add(bankAcctFrom(a));
        bank.add("SUPTXDL", "Y");
        bank.add("XFERSRC", "Y");
        bank.add("XFERDEST", "Y");
        bank.add("SVCSTATUS", "ACTIVE");
        if (a.type.equals("CHECKING")) {
          Node bp = info.add(new Node("BPACCTINFO", null));
          bp.add(bankAcctFrom(a));
          bp.add("SVCSTATUS", "ACTIVE");
        }
      }
    }
    return ai;
  }

  private static Node bankAcctFrom(Acct a) {
    Node from = new Node("BANKACCTFROM", null);
    from.add("BANKID", ROUTING);
    from.add("ACCTID", a.id);
    from.add("ACCTTYPE", a.type);
    return from;
  }

  private static Date startDate(Node incTran) {
    String start = incTran == null ? null : incTran.str("DTSTART", null);
    if (start == null) {
      return new Date(0);
    }
    try {
      // Only the first 14 digits are read, as GMT. Any time-zone bracket in DTSTART is ignored,
      // for example "20240301120000[-5:EST]" is taken as 12:00 GMT. An OFX server would apply the
      // offset.
      String digits = start.length() >= 14 ? start.substring(0, 14) : (start + "00000000000000").substring(0, 14);
      SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
      f.setTimeZone(TimeZone.getTimeZone("GMT"));
      return f.parse(digits);
    } catch (Exception e) {
      return new Date(0);
    }
  }

  private Node statement(Acct a, Node from, Node incTran, boolean cc) {
    Node st = new Node(cc ? "CCSTMTRS" : "STMTRS", null);
    st.add("CURDEF", "USD");
    st.add(from);
    Date start = startDate(incTran);
    Node list = st.add(new Node("BANKTRANLIST", null));
    list.add("DTSTART", ofxDate(start));
    list.add("DTEND", ofxDate(new Date()));
    for (Txn t : a.txns) {
      // Only DTSTART limits the list. INCTRAN's DTEND and its INCLUDE flag are never read, so the
      // list always runs up to now, and transactions are sent even when the client asked for none.
      if (!t.posted.before(start)) {
        Node tr = list.add(new Node("STMTTRN", null));
        tr.add("TRNTYPE", t.checkNum != null ? "CHECK" : t.amountCents >= 0 ? "CREDIT" : "DEBIT");
        tr.add("DTPOSTED", ofxDate(t.posted));
        tr.add("TRNAMT", amount(t.amountCents));
        tr.add("FITID", t.fitid);
        if (t.checkNum != null) {
          tr.add("CHECKNUM", t.checkNum);
        }
        tr.add("NAME", t.name);
        if (t.memo != null) {
          tr.add("MEMO", t.memo);
        }
      }
    }
    Node bal = st.add(new Node("LEDGERBAL", null));
    bal.add("BALAMT", amount(a.balanceCents));
    bal.add("DTASOF", ofxDate(new Date()));
    return st;
  }

  /**
   * Only cash lines are returned, as INVBANKTRAN, and there are no positions or security list. The
   * profile nevertheless advertises position download (POSDNLD Y), so a client asking for
   * positions gets none back.
   */
  private Node investmentStatement(Acct a, Node from, Node incTran) {
    Node st = new Node("INVSTMTRS", null);
    st.add("DTASOF", ofxDate(new Date()));
    st.add("CURDEF", "USD");
    st.add(from);
    Date start = startDate(incTran);
    Node list = st.add(new Node("INVTRANLIST", null));
    list.add("DTSTART", ofxDate(start));
    list.add("DTEND", ofxDate(new Date()));
    for (Txn t : a.txns) {
      if (!t.posted.before(start)) {
        Node bt = list.add(new Node("INVBANKTRAN", null));
        Node tr = bt.add(new Node("STMTTRN", null));
        tr.add("TRNTYPE", t.amountCents >= 0 ? "CREDIT" : "DEBIT");
        tr.add("DTPOSTED", ofxDate(t.posted));
        tr.add("TRNAMT", amount(t.amountCents));
        tr.add("FITID", t.fitid);
        tr.add("NAME", t.name);
        if (t.memo != null) {
          tr.add("MEMO", t.memo);
        }
        bt.add("SUBACCTFUND", "CASH");
      }
    }
    Node bal = st.add(new Node("INVBAL", null));
    bal.add("AVAILCASH", amount(a.balanceCents));
    bal.add("MARGINBALANCE", "0.00");
    bal.add("SHORTBALANCE", "0.00");
    return st;
  }

  private Node billPay(Node set, String rsName) {
    Node setRs = new Node(rsName, null);
    for (Node t : set.children) {
      if (t.name.equals("PAYEESYNCRQ")) {
        Node sync = setRs.add(new Node("PAYEESYNCRS", null));
        String token = t.str("TOKEN", t.str("TOKEN2", "0"));
        // The sync token's value is ignored except for the check against "0". A non-refresh sync
        // therefore returns only the answers to the requests it carries, not every change since
        // that token as an OFX server would. LOSTSYNC is always N, and each sync simply increments
        // the shared syncToken counter. The payment and mail syncs below behave the same way.
        boolean full = t.bool("REFRESH") || "0".equals(token);
        // a full list answers the requests carried in this sync (with their TRNUIDs), then the
        // items held before it
        int held = payees.size();
        List<Node> changed = new ArrayList<>();
        for (Node tr : t.childrenNamed("PAYEETRNRQ")) {
          changed.add(payeeTransaction(tr));
        }
        sync.add("TOKEN", String.valueOf(++syncToken));
        sync.add("LOSTSYNC", "N");
        if (full) {
          sync.children.addAll(changed);
          // A full list re-sends the payees held before this sync with TRNUID 0. Payees deleted
          // earlier are simply absent, with no deletion record for the client.
          for (Node p : payees.subList(0, Math.min(held, payees.size()))) {
            Node tr = sync.add(new Node("PAYEETRNRS", null));
            tr.add("TRNUID", "0");
            tr.children.add(status(0, null));
            tr.add(payeeRS("PAYEERS", p));
          }
        } else {
          sync.children.addAll(changed);
        }
      } else if (t.name.equals("PAYEETRNRQ")) {
        setRs.add(payeeTransaction(t));
      } else if (t.name.equals("PMTSYNCRQ")) {
        Node sync = setRs.add(new Node("PMTSYNCRS", null));
        String token = t.str("TOKEN", t.str("TOKEN2", "0"));
        boolean full = t.bool("REFRESH") || "0".equals(token);
        // a full list answers the requests carried in this sync (with their TRNUIDs), then the
        // items held before it
        int held = payments.size();
        List<Node> changed = new ArrayList<>();
        for (Node tr : t.childrenNamed("PMTTRNRQ")) {
          changed.add(paymentTransaction(tr));
        }
        sync.add("TOKEN", String.valueOf(++syncToken));
        sync.add("LOSTSYNC", "N");
        Node from = t.child("BANKACCTFROM");
        if (from != null) {
          sync.add(from);
        }
        if (full) {
          sync.children.addAll(changed);
          for (Payment p : payments.subList(0, Math.min(held, payments.size()))) {
            Node tr = sync.add(new Node("PMTTRNRS", null));
            tr.add("TRNUID", "0");
            tr.children.add(status(0, null));
            tr.add(paymentRS("PMTRS", p));
          }
        } else {
          sync.children.addAll(changed);
        }
      } else if (t.name.equals("PMTTRNRQ")) {
        setRs.add(paymentTransaction(t));
      }
    }
    return setRs;
  }

  private Node payeeTransaction(Node trnrq) {
    Node tr = new Node("PAYEETRNRS", null);
    tr.add("TRNUID", trnrq.str("TRNUID", "0"));
    Node add = trnrq.child("PAYEERQ");
    Node mod = trnrq.child("PAYEEMODRQ");
    Node del = trnrq.child("PAYEEDELRQ");
    if (add != null) {
      Node rec = new Node("PAYEEREC", null);
      rec.add("PAYEELSTID", "P" + (nextID++));
      Node payee = add.child("PAYEE") != null ? add.child("PAYEE") : add.child("PAYEE2");
      rec.children.add(payee == null ? new Node("PAYEE", null) : payee.renamed("PAYEE"));
      rec.add("PAYACCT", add.str("PAYACCT", ""));
      payees.add(rec);
      tr.children.add(status(0, null));
      tr.add(payeeRS("PAYEERS", rec));
    } else if (mod != null || del != null) {
      Node rq = mod != null ? mod : del;
      Node rec = findPayee(rq.str("PAYEELSTID", rq.str("PAYEELSTID2", null)));
      if (rec == null) {
        tr.children.add(status(10519, "Invalid payee list ID"));
      } else if (mod != null) {
        Node payee = mod.child("PAYEE") != null ? mod.child("PAYEE") : mod.child("PAYEE2");
        if (payee != null) {
          // The record's children are replaced by position: 1 for PAYEE and 2 for PAYACCT. This
          // relies on every record having the PAYEELSTID, PAYEE, PAYACCT order built in seed and
          // in the add branch above. An OFX server keeps nothing like this, but the replies here
          // depend on it.
          rec.children.set(1, payee.renamed("PAYEE"));
        }
        if (mod.str("PAYACCT", null) != null) {
          rec.children.set(2, new Node("PAYACCT", mod.str("PAYACCT", "")));
        }
        tr.children.add(status(0, null));
        tr.add(payeeRS("PAYEEMODRS", rec));
      } else {
        payees.remove(rec);
        tr.children.add(status(0, null));
        tr.add(new Node("PAYEEDELRS", null)).add("PAYEELSTID", rec.str("PAYEELSTID", ""));
      }
    } else {
      tr.children.add(status(2000, "General error"));
    }
    return tr;
  }

  private Node findPayee(String listID) {
    for (Node p : payees) {
      if (p.str("PAYEELSTID", "").equals(listID)) {
        return p;
      }
    }
    return null;
  }

  private static Node payeeRS(String name, Node rec) {
    Node rs = new Node(name, null);
    rs.add("PAYEELSTID", rec.str("PAYEELSTID", ""));
    rs.add(rec.child("PAYEE"));
    rs.add("PAYACCT", rec.str("PAYACCT", ""));
    return rs;
  }

  private Node paymentTransaction(Node trnrq) {
    Node tr = new Node("PMTTRNRS", null);
    tr.add("TRNUID", trnrq.str("TRNUID", "0"));
    Node add = trnrq.child("PMTRQ");
    Node mod = trnrq.child("PMTMODRQ");
    Node canc = trnrq.child("PMTCANCRQ");
    if (add != null) {
      Node info = add.child("PMTINFO") != null ? add.child("PMTINFO") : add.child("PMTINFO2");
      if (info == null) {
        tr.children.add(status(2000, "General error"));
        return tr;
      }
      Payment p = new Payment("T" + (nextID++), info.renamed("PMTINFO"));
      payments.add(p);
      tr.children.add(status(0, null));
      tr.add(paymentRS("PMTRS", p));
    } else if (mod != null || canc != null) {
      Node rq = mod != null ? mod : canc;
      Payment p = findPayment(rq.str("SRVRTID", rq.str("SRVRTID2", null)));
      if (p == null) {
        tr.children.add(status(2018, "Unknown server ID"));
      } else if (mod != null) {
        Node info = mod.child("PMTINFO") != null ? mod.child("PMTINFO") : mod.child("PMTINFO2");
        if (info != null) {
          p.info = info.renamed("PMTINFO");
        }
        tr.children.add(status(0, null));
        Node rs = tr.add(new Node("PMTMODRS", null));
        rs.add("SRVRTID", p.id);
        rs.add(p.info);
        rs.add(processingStatus(p));
      } else {
        // A cancelled payment is removed outright rather than kept with a cancelled status. A
        // later full payment sync does not list it at all.
        payments.remove(p);
        tr.children.add(status(0, null));
        tr.add(new Node("PMTCANCRS", null)).add("SRVRTID", p.id);
      }
    } else {
      tr.children.add(status(2000, "General error"));
    }
    return tr;
  }

  private Payment findPayment(String id) {
    for (Payment p : payments) {
      if (p.id.equals(id)) {
        return p;
      }
    }
    return null;
  }

  private static Node paymentRS(String name, Payment p) {
    Node rs = new Node(name, null);
    rs.add("SRVRTID", p.id);
    String listID = p.info.str("PAYEELSTID", null);
    if (listID != null) {
      rs.add("PAYEELSTID", listID);
    }
    rs.add("CURDEF", "USD");
    rs.add(p.info);
    rs.add(processingStatus(p));
    return rs;
  }

  private static Node processingStatus(Payment p) {
    Node sts = new Node("PMTPRCSTS", null);
    sts.add("PMTPRCCODE", p.status);
    sts.add("DTPMTPRC", p.info.str("DTDUE", ofxDate(new Date())));
    return sts;
  }

  private Node email(Node set, String rsName, String user) {
    Node setRs = new Node(rsName, null);
    for (Node t : set.children) {
      if (t.name.equals("MAILSYNCRQ")) {
        Node sync = setRs.add(new Node("MAILSYNCRS", null));
        String token = t.str("TOKEN", t.str("TOKEN2", "0"));
        boolean full = t.bool("REFRESH") || "0".equals(token);
        // a full list answers the requests carried in this sync (with their TRNUIDs), then the
        // items held before it
        int held = mail.size();
        List<Node> changed = new ArrayList<>();
        for (Node tr : t.childrenNamed("MAILTRNRQ")) {
          changed.add(mailTransaction(tr, user));
        }
        sync.add("TOKEN", String.valueOf(++syncToken));
        sync.add("LOSTSYNC", "N");
        Node from = t.child("BANKACCTFROM");
        if (from != null) {
          sync.add(from);
        }
        if (full) {
          sync.children.addAll(changed);
          for (Node m : mail.subList(0, Math.min(held, mail.size()))) {
            Node tr = sync.add(new Node("MAILTRNRS", null));
            tr.add("TRNUID", "0");
            tr.children.add(status(0, null));
            tr.add(new Node("MAILRS", null)).add(m);
          }
        } else {
          sync.children.addAll(changed);
        }
      } else if (t.name.equals("MAILTRNRQ")) {
        setRs.add(mailTransaction(t, user));
      }
    }
    return setRs;
  }

  private Node mailTransaction(Node trnrq, String user) {
    Node tr = new Node("MAILTRNRS", null);
    tr.add("TRNUID", trnrq.str("TRNUID", "0"));
    Node rq = trnrq.child("MAILRQ");
    Node m = rq == null ? null : rq.child("MAIL");
    if (m == null) {
      tr.children.add(status(2000, "General error"));
      return tr;
    }
    // Sent mail is stored exactly as the client wrote it, including its FROM, TO and USERID. No
    // reply or acknowledgement message is generated, and the user argument is not used to fill in
    // any field.
    mail.add(m);
    tr.children.add(status(0, null));
    tr.add(new Node("MAILRS", null)).add(m);
    return tr;
  }

  // ---------------------------------------------------------------------------------------------
  // formats

  static String ofxDate(Date d) {
    SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss.SSS");
    f.setTimeZone(TimeZone.getTimeZone("GMT"));
    return f.format(d) + "[0:GMT]";
  }

  static String amount(long cents) {
    long abs = Math.abs(cents);
    return (cents < 0 ? "-" : "") + (abs / 100) + "." + String.format("%02d", abs % 100);
  }

  private static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      sb.append(String.format("%02x", b & 0xff));
    }
    return sb.toString();
  }

  /** A tag of an OFX message: a value tag (value != null) or an aggregate of child tags. */
  static class Node {
    final String name;
    final String value;
    final List<Node> children = new ArrayList<>();

    Node(String name, String value) {
      this.name = name;
      this.value = value;
    }

    Node add(Node child) {
      children.add(child);
      return child;
    }

    Node add(String childName, String childValue) {
      return add(new Node(childName, childValue));
    }

    Node child(String childName) {
      for (Node c : children) {
        if (c.name.equals(childName)) {
          return c;
        }
      }
      return null;
    }

    Node childStartingWith(String prefix) {
      for (Node c : children) {
        if (c.name.startsWith(prefix)) {
          return c;
        }
      }
      return null;
    }

    List<Node> childrenNamed(String childName) {
      List<Node> l = new ArrayList<>();
      for (Node c : children) {
        if (c.name.equals(childName)) {
          l.add(c);
        }
      }
      return l;
    }

    String str(String childName, String dflt) {
      Node c = child(childName);
      return c == null || c.value == null ? dflt : c.value;
    }

    boolean bool(String childName) {
      return str(childName, "N").toUpperCase().startsWith("Y");
    }

    Node renamed(String newName) {
      Node n = new Node(newName, value);
      n.children.addAll(children);
      return n;
    }

    String toSGML() {
      StringBuilder sb = new StringBuilder();
      write(sb, false);
      return sb.toString();
    }

    String toXML() {
      StringBuilder sb = new StringBuilder();
      write(sb, true);
      return sb.toString();
    }

    private void write(StringBuilder sb, boolean xml) {
      sb.append('<').append(name).append('>');
      if (value != null) {
        sb.append(escape(value));
        if (xml) {
          sb.append("</").append(name).append('>');
        }
        sb.append("\r\n");
      } else {
        sb.append("\r\n");
        for (Node c : children) {
          c.write(sb, xml);
        }
        sb.append("</").append(name).append(">\r\n");
      }
    }

    private static String escape(String s) {
      return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
  }

  /** Reads an OFX request (headers skipped; SGML or XML body) into Nodes; returns the OFX tag. */
  static Node parse(String text) {
    int start = text.indexOf("<OFX>");
    if (start < 0) {
      return null;
    }
    List<Node> stack = new ArrayList<>();
    Node root = null;
    int pos = start;
    while (pos < text.length()) {
      int lt = text.indexOf('<', pos);
      if (lt < 0) {
        break;
      }
      int gt = text.indexOf('>', lt);
      if (gt < 0) {
        break;
      }
      String tag = text.substring(lt + 1, gt).trim();
      int next = text.indexOf('<', gt + 1);
      String between = text.substring(gt + 1, next < 0 ? text.length() : next).trim();
      pos = gt + 1;
      if (tag.startsWith("?") || tag.startsWith("!")) {
        continue;
      }
      if (tag.startsWith("/")) {
        String n = tag.substring(1).trim();
        for (int i = stack.size() - 1; i >= 0; i--) {
          if (stack.get(i).name.equals(n)) {
            while (stack.size() > i) {
              stack.remove(stack.size() - 1);
            }
            break;
          }
        }
        continue;
      }
      boolean selfClose = tag.endsWith("/");
      String n = selfClose ? tag.substring(0, tag.length() - 1).trim() : tag;
      Node node;
      // A tag with text after it becomes a value tag, and one without becomes an aggregate. In
      // SGML, an empty value tag such as "<MEMO>" followed directly by another tag is therefore
      // read as an aggregate, and the tags after it become its children until a closing tag pops
      // it. A full SGML parser would use the OFX element definitions to tell the two apart.
      if (!between.isEmpty() || selfClose) {
        node = new Node(n, unescape(between));
      } else {
        node = new Node(n, null);
      }
      if (stack.isEmpty()) {
        root = node;
      } else {
        stack.get(stack.size() - 1).children.add(node);
      }
      if (node.value == null) {
        stack.add(node);
      } else {
        // an XML value tag closes with </NAME>; skip it
        String close = "</" + n + ">";
        if (next >= 0 && text.startsWith(close, next)) {
          pos = next + close.length();
        }
      }
    }
    return root;
  }

  private static String unescape(String s) {
    return s.replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ").replace("&amp;", "&");
  }
}
