package com.pelnovia.apps.ofxtest;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.UndoableChange;
import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.online.ErrorMessage;
import com.zaltaria.pelnovia.online.InstitutionInfo;
import com.zaltaria.pelnovia.online.OFXAuthInfo;
import com.zaltaria.pelnovia.online.OnlineBankingUI;
import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StreamVector;
import com.zaltaria.util.StringEncodingException;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.olb.CustomURLStreamHandlerFactory;
import com.pelnovia.apps.md.controller.olb.HttpsHelper2;
import com.pelnovia.apps.md.controller.olb.ofx.OFXConnection;
import com.pelnovia.security.SecretKeyCallback;
import com.pelnovia.security.SecretKeyVerifier;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.rules.TemporaryFolder;

public class FITester implements OnlineBankingUI {
  private ArrayList<StreamTable> toCheck = new ArrayList<StreamTable>();
  private ArrayList<String> resultsList = new ArrayList<String>();
  /**
   * Output goes to stdout unless -o replaces the writer.
   */
  private BufferedWriter outputWriter = new BufferedWriter(new OutputStreamWriter(System.out));
  private boolean onlyTestHosts = false;
  private HashMap<String, String> hostChecks = new HashMap<String, String>(); // keeps track of all the hosts we tested and the outcomes
  private AccountBookWrapper wrapper;
  private static boolean useGUI = true;
  
  public FITester() {
    try {
      // A failure here is printed and construction continues.
      HttpsHelper2.getHelper(true);
    } catch (Exception e) {
      e.printStackTrace();
    }
    CustomURLStreamHandlerFactory.STREAM_LOG.setEnabled(true, false);
    CustomURLStreamHandlerFactory.LOG.setEnabled(true, false);
  }
  
  public void setOutputWriter(BufferedWriter buff) {
    this.outputWriter = buff;
  }
  
  /**
   * Asks the user for FI info from a GUI and returns true, or returns false if they cancel
   *
   * @return true if FI info was entered and queued, false if the dialog was cancelled
   */
  private boolean loadGUITests() {
    // useGUI is static, so this affects every tester instance and where printResults writes.
    useGUI = true;
    JTextArea textArea = new JTextArea(10, 60);
    textArea.setText("{\n  \"fi_name\" = \"\"\n  \"fi_org\" = \"\"\n  \"fi_id\" = \"\"\n  \"bootstrap_url\" = \"\"\n"
        + "  \"broker_id\" = \"\"\n  \"uses_fi_tag\" = \"y\"\n  \"app_id\" = \"QWIN\"\n  \"app_ver\" = \"1800\"\n  \"access_type\" = \"OFX\"\n}\n");
    JScrollPane scrollPane = new JScrollPane(textArea);
    int rc = JOptionPane.showConfirmDialog(null, scrollPane, "FI Information", JOptionPane.OK_CANCEL_OPTION);
    if(rc == JOptionPane.OK_OPTION) {
      loadFIFromString(textArea.getText());
      return true;
    }
    return false;
  }
  
  /**
   * Placeholder for built-in FI tests; currently adds nothing to the toCheck list
   */
  private void loadStaticTests() {
  }

  /**
   * Loads a single FI from a String in StreamTable format.
   * @param infoStr a String in StreamTable format representing a single FI's info
   */
  public void loadFIFromString(String infoStr) {
    StreamTable fiInfo = new StreamTable();
    try {
      fiInfo.readFrom(infoStr);
      // An FI is queued only if the text parses; on a parse error nothing is added.
      toCheck.add(fiInfo);
    } catch (StringEncodingException e) {
      if(useGUI)
        showError("Error parsing FI information", e);
      e.printStackTrace();
    }
  }

  /**
   * Loads the FI information from an InputStream and queues them up to be tested.  The data in the
   * InputStream is expected to contain StreamTable-encoded data.
   * @param is input stream
   * @throws Exception if there is an error reading the input stream
   */
  public void readFIInfo(InputStream is) throws Exception {
    StreamTable info = new StreamTable();
    info.readFrom(is);
    loadFromInfo(info);
  }

  /**
   * Load from the StreamTable info gotten either from an InputStream or the running program
   * @param info information about the FIs to check
   */
  private void loadFromInfo(StreamTable info) {
    // if this is a results file, extract the FIs to check and queue them up for testing
    if(info.containsKey("matches")) {
      StreamVector matches = (StreamVector)info.get("matches");
      // clone the results list, don't load the prior test statuses
      StreamTable resultsTable = info.deepClone();
      resultsTable.put("matches", new StreamVector());
      StreamVector resultsMatches = (StreamVector)resultsTable.get("matches");
      // Generated ids start at md:1000 and the counter advances only when an entry lacks "id".
      // With three matches where only the second has an id, the first gets md:1000 and the third
      // md:1001.
      long currentID = 1000;
      for(int i=0; i<matches.size(); i++) {
        StreamTable fiInfo = (StreamTable)matches.elementAt(i);
        if(!fiInfo.containsKey("id")) {
          fiInfo.put("id", "md:"+(currentID++));
        }
        toCheck.add(fiInfo);
        resultsMatches.add(fiInfo);
      }
      // The rewritten results table is written before any test runs, so the output begins with the
      // list of FIs being checked.
      if(outputWriter != null) {
        try {
          outputWriter.write(resultsTable.toString());
        } catch (IOException e) {
          System.err.println("Error writing results to file: "+e+"; will write results to stdout");
          e.printStackTrace();
        }
      }
    } else { // if this isn't a results list, then it's just a single FI to check
      // A table without "matches" is taken as a single FI's settings.
      toCheck.add(info);
    }
    System.err.println("loaded "+toCheck.size()+" FIs to test");
  }

  @Override
  public String getClientUID(OnlineService service, OFXAuthInfo authInfo) {
    // The same client UID is returned for every service and login.
    return "22576921-8E39-4A82-9E3E-EDDB121BADEE";
  }

  @Override
  public void recordUndoableChange(UndoableChange change) {
    // The tester only requests profiles, so undo records are logged and dropped.
    System.err.println("warning: fitester isn't supposed to make changes, so we'll ignore the request to make an undo-able change of "+change.getChangeCount()+" items");
  }

  @Override
  public void setPlaidItemStatus(InstitutionInfo institutionInfo, OnlineAccountProxy account, String itemID, boolean needsLinking) {
    // The tester only talks OFX; there are no aggregated items to relink.
  }

  @Override
  public String getResourceString(String s) {
    return null;
  }

  @Override
  public DateFormat getShortDateFormat() {
    return null;
  }

  private void showError(String errorMessage, Throwable t) {
    String stackTraceStr = "";
    if(t != null) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      t.printStackTrace(pw);
      stackTraceStr = pw.toString();
    }
  }

  /**
   * Test all the FIs in the toCheck vector, reporting the result of each test to the outputWriter
   */
  public void runTests() {
    // Only the host outcomes are reset per run. toCheck and resultsList keep growing, so each GUI
    // round re-tests earlier FIs and reports all earlier results too.
    hostChecks.clear();
    CustomURLStreamHandlerFactory.STREAM_LOG.setEnabled(true, false);
    CustomURLStreamHandlerFactory.LOG.setEnabled(true, false);
    System.err.println("running "+toCheck.size()+" tests: "+toCheck);
    for(int i=0; i<toCheck.size(); i++) {
      StreamTable info = toCheck.get(i);
      String fiName = info.getStr("fi_name", "<no name>");
      String hostName = null;
      try {
        String urlStr = info.getStr("bootstrap_url", null);
        if(urlStr != null) {
          hostName = new URL(urlStr).getHost();
          // check if we've seen this host before
          if(!onlyTestHosts || !hostChecks.containsKey(hostName)) {
            System.err.print("Testing: "+fiName+" ("+urlStr+"): ");
            // Naming the thread after the FI marks which test is running in thread dumps and logs.
            Thread.currentThread().setName("Testing "+fiName);
            if(outputWriter != null) {
              outputWriter.write(fiName+" ("+urlStr+"): ");
              // Flushed before the request so the FI name is visible while a slow connection is
              // pending.
              outputWriter.flush();
            }
            // wrapper must already hold a loaded book; main calls initDataFile before any run.
            OnlineService svc = new OnlineService(wrapper.getBook(), info);
            OFXConnection conn = new OFXConnection(svc, this);
            // send a profile update request
            if(svc.getUseProfileRequest()) {
              conn.updateFIProfile();
              if(outputWriter != null) {
                outputWriter.write("SUCCESS\n");
              }
              System.err.println("SUCCESS");
              hostChecks.put(hostName, "success!");
              // Only successes and errors reach the results list; an FI without profile support is
              // reported to the output only.
              resultsList.add(hostName+": success");
            } else {
              if(outputWriter != null) {
                outputWriter.write("NO PROFILE SUPPORT!\n");
              }
              System.err.println("NO PROFILE SUPPORT");
            }
            if(outputWriter != null) {
              outputWriter.flush();
            }
          }
        } else {
          System.err.println("Missing bootstrap_url for FI "+fiName);
        }
      } catch (Exception e) {
        // hostName is still null if the bootstrap URL could not be parsed; HashMap accepts the
        // null key, so such failures share one entry.
        hostChecks.put(hostName, "error: "+e);
        resultsList.add(hostName+": error: "+e);
        System.err.println("ERROR: "+e);
        e.printStackTrace();
        if(outputWriter != null) {
          try {
            // The full FI table is written after the error so the failing settings can be re-run.
            outputWriter.write("ERROR: "+e+" \n"+info.toString()+"\n");
            outputWriter.newLine();
            outputWriter.flush();
          } catch (IOException e1) {
            e1.printStackTrace();
          }
        }
      }
    }
    System.err.println("hosts report: "+hostChecks);
  }

  @Override
  public OFXAuthInfo authenticateUser(OnlineService service, String message, OnlineAccountProxy account) {
    return null;
  }

  @Override
  public OnlineAccountProxy selectBankAccount(OnlineService service, String message) {
    return null;
  }

  @Override
  public OnlineAccountProxy selectCreditCardAccount(OnlineService service, String message) {
    return null;
  }

  @Override
  public OnlineAccountProxy selectInvestmentAccount(OnlineService service, String message) {
    return null;
  }

  @Override
  public CurrencyType matchSecurity(OnlineService service, String securityID, String uniqueIDType, String name) {
    return null;
  }

  @Override
  public void receivedStatement(OnlineAccountProxy account) {
    System.err.println("Received downloaded transactions: "+account.getDownloadedTxns());
  }

  @Override
  public void showOFXError(ErrorMessage errorMessage) {
    showError("There was an OFX callback error: "+errorMessage, null);
  }

  public AccountBookWrapper loadTestData(String filePath) throws Exception {
    TemporaryFolder tf = new TemporaryFolder();
    tf.create(); // JUnit's TemporaryFolder makes its root only when asked
    File tmpFolder = tf.newFolder();
    tmpFolder.mkdirs();
    String bookName = StringUtils.stripPath(filePath);
    if(bookName.endsWith(".zip")) {
      // Removes the 4-character ".zip" so the book folder name matches the archive, e.g.
      // "basic_accounts.pelnovia.zip" becomes "basic_accounts.pelnovia".
      bookName = bookName.substring(0, bookName.length()-4);
    }
    IOUtils.unzip(getClass().getResourceAsStream(filePath), tmpFolder);
    AccountBookWrapper wrapper = AccountBookWrapper.wrapperForFolder(new File(tmpFolder, bookName));
    // The test book is opened with the fixed passphrase from passwordCallback.
    wrapper.loadDataModel(passwordCallback);
    return wrapper;
  }

  public void printResults() {
    StringBuilder resultsBuilder = new StringBuilder("Test Results: (").append(resultsList.size()).append(")");
    resultsBuilder.append("\n");
    for(String result : resultsList) {
      resultsBuilder.append(result).append("\n");
    }
    if(useGUI) {
      JOptionPane.showMessageDialog(null, resultsBuilder.toString(), "FI Testing Results", JOptionPane.PLAIN_MESSAGE);
    } else {
      try {
        // This write is not flushed here; close() flushes it when the writer is closed.
        this.outputWriter.write(resultsBuilder.toString());
      } catch (Exception e) {
        System.err.println("Error writing results: "+e);
      }
    }
  }

  public void close() {
    if(outputWriter != null) {
      try {
        // Closing also closes the stream it wraps, which is System.out when no -o file was given.
        outputWriter.close();
      } catch (IOException e) {
        System.err.println("Error closing test results file: "+e);
        e.printStackTrace();
      }
    }
  }

  /**
   * Create the data file that we'll use with some basic income and expense
   * accounts in it, since we need a working data file with a real account.
   * @throws Exception if the data file can't be loaded
   */
  private void initDataFile() throws Exception {
    this.wrapper = loadTestData("/com/pelnovia/apps/md/etc/basic_accounts.pelnovia.zip");
  }

  private SecretKeyCallback passwordCallback = new SecretKeyCallback() {
    
    @Override
    public void setVerifier(SecretKeyVerifier verifier) {
      // the fixed passphrase below needs no checking as it is typed
    }

    @Override
    public String getPassphrase(String prompt) {
      return "test";
    }
    
    @Override
    public String getPassphrase(String type, String account) {
      return "test";
    }
    
  };
  
  public static void main(String argv[]) throws Exception {
    FITester tester = new FITester();
    tester.loadStaticTests();
    useGUI = true;
    for(int i=0; i<argv.length; i++) {
      if(!argv[i].startsWith("-")) {
        tester.readFIInfo(new FileInputStream(argv[i]));
      } else {
        String paramName = argv[i].substring(1);
        // some of the params can be -<param> or --<param>, the later to match the GNU option style
        if(paramName.startsWith("-")) {
          paramName = paramName.substring(1);
        }
        // -o and -i need a following argument; as the last argument they fall through to the usage
        // message and exit with status 1.
        if(paramName.equals("o") && i+1<argv.length) {
          tester.setOutputWriter(new BufferedWriter(new FileWriter(argv[++i])));
        } else if (paramName.equals("i") && i+1<argv.length) {
          i++;
          String inputArg = argv[i].trim();
          if(inputArg.equals("-")) {
            tester.readFIInfo(System.in);
          } else {
            tester.readFIInfo(new FileInputStream(inputArg));
          }
          // Any -i switches to a single non-interactive run and sends results to the output writer
          // instead of a dialog.
          useGUI = false;
        } else if (paramName.equalsIgnoreCase("hostsonly")) {
          tester.onlyTestHosts = true;
        } else {
          printUsage();
          System.exit(1);
        }
      }
    }
    tester.initDataFile();
    // if an input was given with -i, we do a one-time run, otherwise we'll prompt for FIs in a dialog
    if(useGUI) {
      // Prompts again after each run until the dialog is cancelled.
      while(tester.loadGUITests()) {
        tester.runTests();
        tester.printResults();
      }
    } else {
      tester.runTests();
      tester.printResults();
    }
    tester.close();
    // Exits explicitly so the process ends even after Swing dialogs have been shown.
    System.exit(0);
  }
  
  private static void printUsage() {
    StringBuilder usage = new StringBuilder();
    usage.append("java com.pelnovia.apps.ofxtest.FITester <options> [<filename1> [<filename2>...]]\n");
    usage.append("where options include:\n");
    usage.append(" -i <inputfile>   read the FI info from the given file (use - for stdin, or -gui- for a GUI prompt)\n");
    usage.append(" -o <outputfile>  direct all output to the given file\n");
    usage.append(" -hostsonly       check if we can connect to the hosts, but don't send any OFX messages\n");
    System.err.print(usage.toString());
  }

}
