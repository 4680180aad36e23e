/*
 * Shows a modal dialog that downloads a list of financial institutions in the background, checks
 * the download against a published digest and signature, and lets the user filter it by typed
 * words and pick one entry. Showing the dialog starts FIRetriever on a new thread. doLookup
 * fetches and verifies the data off the Swing thread, then hands the parsed table to
 * FIInfoDisplayer on the event thread, which fills both table models. The visible model holds only
 * names, the full model holds each name with its raw entry, and matches holds raw entries in the
 * same order as the visible rows. After the dialog closes, getSelectedFI turns the chosen entry
 * into an OnlineService, reusing one already in the book when it is the same.
 */
package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StreamVector;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.QuickSearchField;
import com.pelnovia.security.KeyUtil;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class OFXFindFIWin extends JDialog implements OKButtonListener {

    private final AccountBook book;
  /**
   * Starts true and becomes false only when OK is pressed with a row selected, so closing the
   * dialog any other way makes getSelectedFI return null.
   */
  private boolean wasCancelled;
  private PelnoviaGUI mdGUI;

  private OKButtonPanel okButtonPanel;
  private JLabel messageField;
  private JTextField searchBox;

  /**
   * Rows actually shown in the table: a single name column, rebuilt on every filter pass.
   */
  private FITableModel fiTableModel;
  /**
   * Every entry accepted from the download, never attached to a table; column 0 is the name and
   * column 1 the raw entry, and sortTable always filters from this model.
   */
  private FITableModel fullfiTableModel;
  private JTable fiTable;
  private JScrollPane fiTableScroller;

  /**
   * Set by okButtonPressed from matches and read by getSelectedFI.
   */
  private StreamTable selectedFi = null;
  /**
   * Raw entries parallel to the fiTableModel rows: index i here is the entry for visible row i,
   * which okButtonPressed relies on when it maps the selected row.
   */
  private StreamVector matches = null;

  public OFXFindFIWin(PelnoviaGUI mdGUI, Frame parent, AccountBook book) {
    super(parent, mdGUI.getStr("dling_fi_list"), true);
    this.wasCancelled = true;
    this.mdGUI = mdGUI;
    this.book = book;
    JPanel panel = new JPanel(new GridBagLayout());
    panel.setBorder(new EmptyBorder( 20, 20, 20, 20 ));

    this.getContentPane().add(panel);

    if (PelnoviaGUI.javaVersion >= 100500000 && PelnoviaGUI.isMac) {
      searchBox = new JTextField("", 30);
      searchBox.putClientProperty("JTextField.variant", "search");
    } else {
      searchBox = new QuickSearchField(getBackground());
    }

    this.messageField = new JLabel(mdGUI.getStr("dling_fi_list"));

    fiTableModel = new FITableModel();
    fiTableModel.addColumn(mdGUI.getStr("olb_fitable_finame"));
    fullfiTableModel = new FITableModel();
    fullfiTableModel.addColumn(mdGUI.getStr("olb_fitable_finame"));
    // This header is never displayed; the column exists so a filtered row can be mapped back to
    // its raw entry.
    fullfiTableModel.addColumn("fi_info");
    fiTable = new JTable(fiTableModel);
    fiTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    // so Enter submits the OK button
    fiTable.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0),
        "okButtonPressed"
    );

    panel.add(messageField, GridC.getc(0, 1).wx(1.0f)
        .fillboth().colspan(3).insets(0, 0, 16, 0));

    panel.add(searchBox, GridC.getc(0, 2).wx(1.0f).fillx().colspan(3));

    fiTableScroller = new JScrollPane(fiTable);
    panel.add(fiTableScroller, GridC.getc(0, 3)
        .wxy(1.0f, 1.0f).colspan(3).fillboth());

    panel.add(okButtonPanel = new OKButtonPanel(mdGUI, this, 3),
        GridC.getc(0, 4).wx(1.0f).colspan(3).fillboth());

    // Keeps the OK button's enabled state in step with the table selection.
    fiTable.getSelectionModel().addListSelectionListener(
      new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
          itemSelected();
        }
      }
    );

    AwtUtil.setupWindow(this,
                        490,
                        450,
                        parent);
                        
   
    // Every edit to the search text, deletions included, reruns the filter over the full model.
    searchBox.getDocument().addDocumentListener(new DocumentListener() {
      public void changedUpdate(DocumentEvent evt) {
        sortTable();
      }

      public void removeUpdate(DocumentEvent evt) {
        sortTable();
      }

      public void insertUpdate(DocumentEvent evt) {
        sortTable();
      }
    });
    // The table is empty at this point, so OK starts disabled.
    itemSelected();

  }

  /**
   * Starts the download only on the hidden-to-shown change. Because the dialog is modal,
   * super.setVisible(true) blocks until the dialog is hidden, so the thread has to be started
   * first to run while the dialog is open.
   */
  public void setVisible(boolean vis) {
    if (vis && !this.isVisible()) {
      // the dialog is being shown: fetch the FI list in the background
      Thread t = new Thread(new FIRetriever());
      t.start();
    }
    super.setVisible(vis);
  }

  /**
   * Runs on its own thread so network reads do not block the dialog; the title change and button
   * update go back to the event thread, because Swing components must be touched there.
   */
  private class FIRetriever implements Runnable {
    public void run() {
      // retrieve the FI information from the bootstrap servers
      doLookup();

      // update the title and selection after we're done
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          setTitle(mdGUI.getStr("olb_new_connection"));
          itemSelected();
        }
      });
    }
  }

  /**
   * getSelectedRow returns -1 when nothing is selected, so OK is enabled exactly when some row is
   * selected.
   */
  private void itemSelected() {
    int selRow = fiTable.getSelectedRow();
    if (selRow >= 0) {
      okButtonPanel.getOKButton().setEnabled(true);
    } else {
      okButtonPanel.getOKButton().setEnabled(false);
    }
  }

  /**
   * Splits the search text on spaces, upper-cases the words and keeps the names that contain every
   * word anywhere, in any case. For "first bank", "First National Bank" is kept and "Bank One" is
   * dropped. Empty or blank text gives no words, so every row is kept.
   */
  private void sortTable() {
    String matchText = searchBox.getText();
    if (matchText == null) {
      matchText = "";
    }
    List<String> tokens = new ArrayList<String>();
    for (String token: StringUtils.splitIntoList(matchText, ' ')) {
      token = token.trim().toUpperCase();
      if (!StringUtils.isBlank(token)) {
        tokens.add(token);
      }
    }

    // matches is rebuilt alongside the visible rows so the two stay index-aligned.
    matches = new StreamVector();
    // clear the FI list from the previous match
    while (fiTableModel.getRowCount() > 0) {
      fiTableModel.removeRow(0);
    }
    // Called after clearing so OK is disabled while no row exists.
    itemSelected();

    for (int i=0; i<fullfiTableModel.getRowCount(); i++) {
      String name = fullfiTableModel.getValueAt(i, 0).toString();
      String upperName = name.toUpperCase();
      boolean allTokensMatch = true;
      for (String token: tokens) {
        if (upperName.indexOf(token) < 0) {
          allTokensMatch = false;
          break;
        }
      }
      if (allTokensMatch) {
        fiTableModel.addRow(new Object[] {
          name
        });
        // Appends the raw entry from column 1 in the same order as the row just added.
        matches.addElement(
            fullfiTableModel.getValueAt(i, 1));
      }
    }

    // Selecting the first hit lets Enter accept it straight away.
    if (fiTableModel.getRowCount() > 0) {
      fiTable.getSelectionModel().setSelectionInterval(0, 0);
    }
    itemSelected();
  }

  /**
   * Reads the signature data first, then the dictionary through a digest stream. It compares the
   * digest with the published one and verifies the signature over that digest with a bundled
   * public key. Any failure goes to the catch block.
   */
  private void doLookup() {
    try {
      // Clearing goes through invokeLater because this method runs off the event thread. The queue
      // runs tasks in order, so this clear runs before the FIInfoDisplayer task queued later adds
      // new rows.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          matches = new StreamVector();

          // clear the FI list from the previous match
          while (fiTableModel.getRowCount() > 0) {
            fiTableModel.removeRow(0);
          }
          itemSelected();
        }
      });

      String urlStr = Main.DEBUG ?
        "http://updates.example/synch/app/debug/fi2004.dict" :
        "http://updates.example/synch/app/fi2004.dict";

      String sigURLStr = Main.DEBUG ?
        "http://updates.example/synch/app/debug/fi2004.sig" :
        "http://updates.example/synch/app/fi2004.sig";

      // open and read in the signature data
      StreamTable sigInfo = new StreamTable();
      URL sigURL;
      URLConnection sigConn;
      InputStream sigInfoIn;
      sigURL = new URL(sigURLStr);
      sigConn = sigURL.openConnection();
      sigInfoIn = sigConn.getInputStream();
      sigInfo.readFrom(sigInfoIn);
      sigInfoIn.close();

      // create the message digest algorithm, if known
      MessageDigest digest = null;
      // The digest type comes from the signature data and defaults to sha1; any other name aborts
      // the lookup.
      String digestType = sigInfo.getStr("digest_alg", "sha1");
      if (digestType.equals("sha1")) {
        digest = MessageDigest.getInstance("SHA-1");
      } else if (digestType.equals("md5")) {
        digest = MessageDigest.getInstance("MD5");
      } else {
        throw new Exception(
            "Security error: Unknown digest type: "
            + digestType);
      }

      // open up the connection for the dictionary
      URL url;
      url = new URL(urlStr);
      URLConnection conn;
      conn = url.openConnection();

      // read in the actual FI dictionary
      DigestInputStream digestIn;
      digestIn = new DigestInputStream(
        conn.getInputStream(), digest);
      digestIn.on(true);

      // read in the actual data
      StreamTable response = new StreamTable();
      // The parse may stop before the end of the stream. The drain loop after it reads the rest so
      // the digest covers every byte sent, as the published digest does.
      response.readFrom(digestIn);
      // read off any remaining input
      while (digestIn.read() >= 0) {}

      // see if the signatures match
      byte[] digestBytes = digest.digest();
      // A mismatch throws, so nothing from this download is displayed.
      if (!MessageDigest.isEqual(
          digestBytes,
          StringUtils.decodeHex(sigInfo.getStr("digest_bytes", ""))
      )) {
        // didn't get what we expected -- abort
        throw new Exception("Security error: content check failed");
      }

      // read in and prepare the public key
      int keyVersion = sigInfo.getInt("key_version", 0);
      // The key_version field in the signature data selects which bundled public key file checks
      // the signature.
      PublicKey pubKey = KeyUtil.getPublicKey(
          "/com/pelnovia/apps/md/etc/pubkeys/"
          +keyVersion+".dict");
      byte[] signatureBytes = StringUtils.decodeHex(
          sigInfo.getStr("signature", ""));

      // The signature is checked over the computed digest bytes, not the raw data, using the
      // algorithm of the loaded key.
      Signature sig = Signature.getInstance(pubKey.getAlgorithm());
      sig.initVerify(pubKey);
      sig.update(digestBytes);
      if (!sig.verify(signatureBytes)) {
        throw new Exception("Security error: invalid signature");
      }

      // OK -- now we trust the OFX info we got back from the server!

      // okay, finally here we have the actual dictionary from the web
      SwingUtilities.invokeLater(new FIInfoDisplayer(response));
      // Reached only after both checks pass; the parsed response is displayed on the event thread.
      return;
    } catch (Exception e) {
      if (Main.DEBUG) {
        e.printStackTrace(System.err);
      }
      // Any network, parse or check failure ends here, and no FIInfoDisplayer task is queued, so
      // the table stays as cleared.
      mdGUI.showErrorMessage(mdGUI.getStr("error")+": "+e);
    }
  }

  /**
   * Displays the response from the bootstrap server
   */
  private class FIInfoDisplayer implements Runnable {
    private StreamTable response;

    FIInfoDisplayer(StreamTable aResponse) {
      response = aResponse;
    }

    public void run() {
      String overrideMessage = response.getStr("override_msg", null);
      String ifNoneAvailableMessage = response.getStr("no_fis_msg", null);
      String infoMessage = response.getStr("extra_msg", null);

      // An override message replaces the table entirely, and no entries are loaded.
      if (overrideMessage != null) {
        // there was some kind of active override from the server
        messageField.setText(overrideMessage);
        messageField.setVisible(true);
        fiTableScroller.setVisible(false);
      } else {
        // else process what they gave us now
        matches = (StreamVector)response.get("matches");

        int matchCount = 0;
        // matches is filtered in place so it stays aligned with the rows added below; i is stepped
        // back after each removal so the entry that shifts into slot i is not skipped.
        for (int i=0; matches!=null && i<matches.size(); i++) {
          StreamTable match = (StreamTable)matches.elementAt(i);

          int minVersion = match.getInt("min_version", 0);
          int maxVersion = match.getInt("max_version", 99999999);
          // The range is inclusive at both ends, and missing bounds default to 0 and 99999999. For
          // example, an entry with min_version 1600 is dropped because 1530 is below it, while an
          // entry with neither bound is always kept.
          int mdVersion = 1530;
          if ( mdVersion < minVersion || mdVersion > maxVersion ) {
            // not a good version range
            matches.removeElementAt(i);
            --i;
            continue;
          }

          // is good: add it to the list of known matches
          ++matchCount;
          // An entry without a name is listed as "?".
          Object tempMatch = match.get("fi_name", "?");
          fiTableModel.addRow(new Object[] {
            tempMatch
          });
          fullfiTableModel.addRow(new Object[] {
            tempMatch,
            match
          });
        }
        if (fiTableModel.getRowCount() > 0) {
          fiTable.getSelectionModel().setSelectionInterval(0, 0);
        }
        itemSelected();

        // The no-FIs message wins over the extra message and hides the table; the extra message is
        // shown above a visible table.
        if (matchCount == 0 && ifNoneAvailableMessage != null) {
          messageField.setText(ifNoneAvailableMessage);
          messageField.setVisible(true);
          fiTableScroller.setVisible(false);
        } else if (infoMessage != null) {
          messageField.setText(infoMessage);
          messageField.setVisible(true);
          fiTableScroller.setVisible(true);
        }
      }
    }
  }


  /**
   * Meant to be called after the dialog closes. It returns null when the dialog was cancelled or
   * when bootstrap_url cannot be parsed as a URL.
   */
  public OnlineService getSelectedFI() {
    if (wasCancelled) {
      return null;
    }

    // if it's already in the existing list, return it
    for (final OnlineService svc : book.getOnlineInfo().getAllServices()) {
      if (svc.isSameAs(selectedFi)) {
        return svc;
      }
    }

    // otherwise, create one
    String bootstrapURLStr = selectedFi.getStr("bootstrap_url", null);
    URL bootstrapURL = null;
    try {
      bootstrapURL = new URL(bootstrapURLStr);
    } catch (Exception e) {
      System.err.println("bad bootstrap URL: "+bootstrapURLStr);
      return null;
    }
    // A new service is built from the entry, given the bootstrap URL as message set 1 and synced
    // before it is returned.
    OnlineService svc = new OnlineService(book, selectedFi);
    svc.setMsgSetURL(1, bootstrapURL);
    svc.syncItem();
    return svc;
  }

  /**
   * Makes every cell read-only, so the table only supports selection.
   */
  private class FITableModel extends DefaultTableModel {
    public boolean isCellEditable(int row, int col) {
      return false;
    }
  }

  /**
   * The selected row indexes matches directly because both are built in the same order; the dialog
   * closes even when no row is selected.
   */
  public void okButtonPressed() {
    if (matches != null) {
      int i = fiTable.getSelectedRow();
      if (i >= 0) {
        selectedFi = (StreamTable)matches.elementAt(i);
        wasCancelled = false;
      }
    }
    setVisible(false);
  }

  /**
   * Button 0 acts as OK and button 2 as cancel; other numbers do nothing.
   */
  public void buttonPressed(int buttonNum) {
    if (buttonNum == 0) {
      okButtonPressed();
    } else if (buttonNum == 2) {
      wasCancelled = true;
      setVisible(false);
    }
  }

}
