/*
 * Shows a searchable list of financial institutions as a wizard pane and turns the chosen one into
 * an online service. When the pane is activated, a background FIRetriever downloads a signature
 * record and a list dictionary and checks the list's digest and signature. It then hands the
 * result to FIInfoDisplayer on the Swing event thread, which filters entries by a version range
 * and fills both the visible list model and the full list model. Typing in the search box rebuilds
 * the visible model from the full one, and each selection change enables or disables the wizard's
 * Next button. storeValues finds or creates an OnlineService for the selection, sets its bootstrap
 * URL and asks the signup wizard for the next pane.
 */
package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StreamVector;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.QuickSearchField;
import com.pelnovia.security.KeyUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Lets user choose from a list of financial institutions when setting up Online Banking connection
 */
public class OFXNewFIPanel extends JPanel implements WizardPane {
  
  private OFXSignupWizard signupWizard;
  /**
   * Set by activated and null before that, so itemSelected only touches the Next button once the
   * pane has been shown.
   */
  private Wizard wizard = null;
  private JLabel messageField;
  private QuickSearchField searchBox;
  /**
   * Model behind the visible list, holding the entries of fullfiTableModel that match the current
   * search text.
   */
  private DefaultListModel<FIInfo> fiTableModel;
  /**
   * Every retrieved entry that passed the version check; sortTable filters from this model and
   * never changes it.
   */
  private DefaultListModel<FIInfo> fullfiTableModel;
  private JList<FIInfo> fiList;
  private JScrollPane fiTableScroller;
  /**
   * Copy of the list selection kept by itemSelected and read by storeValues.
   */
  private FIInfo selectedFi = null;
  /**
   * Entries currently shown, kept in step with fiTableModel by sortTable and rebuilt from the
   * response by FIInfoDisplayer.
   */
  private ArrayList<FIInfo> matches = new ArrayList<FIInfo>();
  private PelnoviaGUI mdGUI;
  
  /** Creates a new instance of OFXNewFIPanel */
  OFXNewFIPanel(OFXSignupWizard ofxSignupWizard) { 
    super(new GridBagLayout());
    this.signupWizard = ofxSignupWizard;
    this.mdGUI = ofxSignupWizard.mdGUI;
    // Search Box
    searchBox = new QuickSearchField();
    searchBox.setOuterBackground(getBackground());
    // Link that leaves the list and opens a pane for entering institution details by hand; it
    // relies on wizard having been set by activated.
    JLinkLabel manualLink = new JLinkLabel(new MDAction(mdGUI, "new_manual_fi") {
      @Override
      public void actionPerformed(ActionEvent evt) {
        wizard.showPane(new OFXManualFIPanel(signupWizard));
      }
    });
    messageField = new JLabel(mdGUI.getStr("dling_fi_list"));
    // Lists and tables
    fiTableModel = new DefaultListModel<FIInfo>();
    fullfiTableModel = new DefaultListModel<FIInfo>();
    fiList = new JList<FIInfo>(fiTableModel);
    fiList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Binds Enter, while focus is inside the list, to the action key okButtonPressed; what runs
    // depends on the action map that resolves that key.
    fiList.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "okButtonPressed");
    fiList.setBackground(mdGUI.getColors().defaultBackground);
    fiList.setForeground(mdGUI.getColors().defaultTextForeground);
    fiList.setCellRenderer(new FIInfoRenderer());
    fiList.setOpaque(true);
    // Grid rows 1 to 4 stack the message, search box, list and manual link, and only the list
    // takes extra vertical space.
    add(messageField, GridC.getc(0, 1).wx(1).fillboth().insets(0, 0, 16, 0));
    // Add comps into UI
    add(searchBox, GridC.getc(0, 2).wx(1).fillx().insets(0, 0, 10, 0));
    add(fiTableScroller = new JScrollPane(fiList),
        GridC.getc(0,3).wxy(1,1).fillboth().insets(0,2,0,2));
    add(manualLink, GridC.getc(0,4).west().insets(4,0,10,0));
    // Add listeners
    fiList.addListSelectionListener(e -> OFXNewFIPanel.this.itemSelected());
    // Every edit of the search text, including each keystroke, refilters the list.
    searchBox.getDocument().addDocumentListener(new DocumentListener() {
      public void changedUpdate(DocumentEvent evt) {OFXNewFIPanel.this.sortTable();}
      public void removeUpdate(DocumentEvent evt)  {OFXNewFIPanel.this.sortTable();}
      public void insertUpdate(DocumentEvent evt)  {OFXNewFIPanel.this.sortTable();}
    });
    // initialize to reasonable state
    itemSelected();
  }
  
  /**
   * Part of WizardPane interface.
   */
  public boolean isLastPane() {
    return false;
  }
  
  /**
   * Part of WizardPane interface.
   */
  public void goneAway() {
  }
  
  public JComponent getPanel() {
    return this;
  }
  
  /**
   * Called when the pane is shown: records the wizard, syncs the Next button and starts the
   * download on a new thread on each call.
   */
  public void activated(Wizard wizard) {
    this.wizard = wizard;
    itemSelected();
    new Thread(new FIRetriever()).start();
  }
  
  /**
   * Returns the pane to move to, or null to stay here when nothing is selected or the entry lacks
   * a parseable bootstrap URL; those failures are only logged to standard error.
   */
  public synchronized WizardPane storeValues() {
    FIInfo fi = selectedFi;
    if (fi==null) return null;
    String bootstrapURLStr = fi.info.getStr("bootstrap_url", null);
    if (StringUtils.isBlank(bootstrapURLStr)) {
      System.err.println("missing bootstrap URL in FI info: "+fi.info);
      return null;
    }
    URL bootstrapURL;
    try {
      bootstrapURL = new URL(bootstrapURLStr);
    } catch (Exception e) {
      System.err.println("invalid bootstrap URL: "+bootstrapURLStr+" in info: "+fi.info);
      return null;
    }
    AccountBook book = signupWizard.getBook();
    OnlineService service = null;
    // Looks for an existing service that isSameAs the entry; if several match, the last one wins.
    for (OnlineService svc : book.getOnlineInfo().getAllServices()) {
      if (svc.isSameAs(fi.info)) {
        service = svc;
      }
    }
    if (service==null) {
      // No matching service exists, so a new one is built for the book from the entry's record.
      service = new OnlineService(book, selectedFi.info);
    }
    // Message set 1 gets the bootstrap URL, and the service is marked as needing a profile update
    // before initialPaneForService takes over.
    service.setMsgSetURL(1, bootstrapURL);
    service.setProfileUpdateNeeded();
    return signupWizard.initialPaneForService(service);
  }
  
  /**
   * Copies the list selection into selectedFi and, once a wizard is attached, enables Next only
   * when something is selected.
   */
  private void itemSelected() {
    selectedFi = fiList.getSelectedValue();
    if (wizard!=null) {
      wizard.setNextButtonEnabled(selectedFi != null);
    }
  }
  
  /**
   * Sort the FI table based on searchBox contents.
   */
  private void sortTable() {
    // Splits on spaces, lowercases and drops blank tokens; an entry matches when its lowercased
    // name contains every token in any order. For example, "First  bank" gives tokens first and
    // bank, so First National Bank matches but Bank One does not, and empty text matches every
    // entry.
    String matchText = searchBox.getText();
    if (matchText == null) matchText = "";
    ArrayList<String> tokens = new ArrayList<String>();
    for (String token : StringUtils.splitIntoList(matchText, ' ')) {
      token = token.trim().toLowerCase();
      if (StringUtils.isBlank(token)) continue;
      tokens.add(token);
    }
    matches.clear();
    fiTableModel.clear();
    // Called right after clearing so that selectedFi and the Next button drop the old selection
    // while the model is empty.
    itemSelected();
    for (int i=0; i<fullfiTableModel.size(); i++) {
      FIInfo fiInfo = fullfiTableModel.get(i);
      String lowerName = fiInfo.lowerName;
      boolean allTokensMatch = true;
      for (String token : tokens) {
        if (!lowerName.contains(token)) {
          allTokensMatch = false;
          break;
        }
      }
      if (allTokensMatch) {
        fiTableModel.addElement(fiInfo);
        matches.add(fullfiTableModel.get(i));
      }
    }
    // Selects the first match so that Next is enabled whenever anything matches.
    if (fiTableModel.size()>0) {
      fiList.getSelectionModel().setSelectionInterval(0,0);
    }
    itemSelected();
  }
  
  /**
   * a runnable that will retrieve the list of FIs from the server
   */
  private class FIRetriever implements Runnable {
    /**
     * Starts as an empty table and is replaced only after both the digest check and the signature
     * check pass, so after any failure the displayer gets an empty table.
     */
    StreamTable response = new StreamTable();
    /**
     * Failure captured by doLookup and reported later on the event thread.
     */
    private Exception error = null;
    
    public FIRetriever() { }
    
    public void run() {
      OFXNewFIPanel.this.matches.clear();
      OFXNewFIPanel.this.fiTableModel.clear();
      OFXNewFIPanel.this.itemSelected();
      // do the retrieval
      doLookup();
      // we're done! present it to the user
      SwingUtilities.invokeLater(() -> {
        new FIInfoDisplayer(response).run();
        OFXNewFIPanel.this.itemSelected();
        // if there was an error, show a message
        if (error != null) OFXNewFIPanel.this.mdGUI.showErrorMessage(error);
      });
    }
    
    private void doLookup() {
      try {
        String baseURL = Main.DEBUG ? "https://fi-list.example/app/md.debug/" : "https://fi-list.example/app/md/";
        // The debug_fi_dir system property, when not blank, replaces the base address for both
        // downloads.
        String debugURL = System.getProperty("debug_fi_dir", null);
        if (!StringUtils.isBlank(debugURL)) {
          baseURL = debugURL;
        }
        // The .sig record supplies the digest algorithm, the expected digest in hex, a key version
        // and a hex signature.
        StreamTable sigInfo = new StreamTable();
        URLConnection sigConn = new URL(baseURL+"fi2004.sig").openConnection();
        InputStream sigInfoIn = sigConn.getInputStream();
        sigInfo.readFrom(sigInfoIn);
        sigInfoIn.close();
        // Only sha1, which is also the default when the key is absent, and md5 are accepted; any
        // other name aborts the lookup.
        String digestType = sigInfo.getStr("digest_alg", "sha1");
        MessageDigest digest;
        if (digestType.equals("sha1")) {
          digest = MessageDigest.getInstance("SHA-1");
        } else if (digestType.equals("md5")) {
          digest = MessageDigest.getInstance("MD5");
        } else {
          throw new Exception("Security error: Unknown digest type: "+digestType);
        }
        // retrieve the data and perform the content check
        URL url = new URL(baseURL+"fi2004.dict");
        URLConnection conn = url.openConnection();
        // The digest is updated with the raw bytes as StreamTable reads them.
        DigestInputStream digestIn = new DigestInputStream(conn.getInputStream(), digest);
        digestIn.on(true);
        StreamTable tmpResponse = new StreamTable();
        tmpResponse.readFrom(digestIn);
        while (digestIn.read() >= 0);
        byte[] digestBytes = digest.digest();
        if (!MessageDigest.isEqual(digestBytes, StringUtils.decodeHex(sigInfo.getStr("digest_bytes", "")))) {
          throw new Exception("Security error: content check failed");
        }
        // content check succeeded. check the signature.
        int keyVersion = sigInfo.getInt("key_version", 0);
        PublicKey pubKey = KeyUtil.getPublicKey("/com/pelnovia/apps/md/etc/pubkeys/" + keyVersion + ".dict");
        byte[] signatureBytes = StringUtils.decodeHex(sigInfo.getStr("signature", ""));
        Signature sig = Signature.getInstance(pubKey.getAlgorithm());
        sig.initVerify(pubKey);
        sig.update(digestBytes);
        if (!sig.verify(signatureBytes)) {
          throw new Exception("Security error: invalid signature");
        }
        // signature verification suceeded. we got a good result.
        this.response = tmpResponse;
      } catch (Exception e) {
        // Any failure, including network errors, is stored for the event-thread callback instead
        // of being thrown.
        if (Main.DEBUG) e.printStackTrace(System.err);
        this.error = e;
      }
    }    
    
  }
  
  /**
   * Applies a downloaded response to the panel; it changes components and list models, so it is
   * run on the Swing event thread.
   */
  private class FIInfoDisplayer implements Runnable {
    
    private StreamTable response;
    
    FIInfoDisplayer(StreamTable aResponse) {
      this.response = aResponse;
    }
    
    public void run() {
      // check for override message
      String overrideMessage = response.getStr("override_msg", null);
      String ifNoneAvailableMessage = response.getStr("no_fis_msg", null);
      String infoMessage = response.getStr("extra_msg", null);
      // An override message replaces the list entirely, and no matches are read.
      if (overrideMessage != null) {
        messageField.setText(overrideMessage);
        messageField.setVisible(true);
        fiTableScroller.setVisible(false);
      } else {
        Object matchesObj = response.get("matches");
        matches = new ArrayList<FIInfo>();
        // A matches value that is not a vector is ignored, and so is any item in it that is not a
        // table.
        if (matchesObj instanceof StreamVector) {
          StreamVector matchesVector = (StreamVector)matchesObj;
          for (Object matchObj : matchesVector) {
            if (matchObj instanceof StreamTable) {
              matches.add(new FIInfo((StreamTable) matchObj));
            }
          }
        }
        int matchCount = 0;
        // Keeps only entries whose inclusive min_version to max_version range, with defaults 0 and
        // 99999999, contains 1929; others are removed from matches and i steps back so the next
        // entry is not skipped. For example, min 2000 drops an entry, while min 1900 with no max
        // keeps it.
        for (int i = 0; matches != null && i < matches.size(); i++) {
          FIInfo match = (FIInfo) matches.get(i);
          int minVersion = match.info.getInt("min_version", 0);
          int maxVersion = match.info.getInt("max_version", 99999999);
          if (1929>=minVersion && 1929<=maxVersion) {
            matchCount++;
            fiTableModel.addElement(match);
            fullfiTableModel.addElement(match);
          } else {
            matches.remove(i);
            i--;
          }
        }
        if (fiTableModel.size() > 0) {
          fiList.setSelectedIndex(0);
        }
        itemSelected();
        // With no usable entries, no_fis_msg takes the list's place; otherwise extra_msg, if
        // present, is shown above the visible list.
        if (matchCount == 0 && ifNoneAvailableMessage != null) {
          messageField.setText(ifNoneAvailableMessage);
          messageField.setVisible(true);
          fiTableScroller.setVisible(false);
        } else {
          // check for additional message to display
          if (infoMessage != null) {
            messageField.setText(infoMessage);
            messageField.setVisible(true);
            fiTableScroller.setVisible(true);
          }
        }
      }
    }
    
  }
  
  /**
   * Wraps one institution's record; lowerName is computed once for case-insensitive searching.
   */
  static class FIInfo {
    StreamTable info;
    String name;
    String lowerName;
    FIInfo(StreamTable info) {
      this.info = info;
      name = info.getStr("fi_name", "");
      lowerName = name.toLowerCase();
    }
  }
  
  static class FIInfoRenderer extends DefaultListCellRenderer {
    
    public FIInfoRenderer() {
      super();
    }
    
    /**
     * Rows are at least 30 pixels high.
     */
    public Dimension getPreferredSize() {
      Dimension prefSz = super.getPreferredSize();
      prefSz.height = Math.max(prefSz.height, 30);
      return prefSz;
    }
    
    /**
     * Uses the default rendering for colours and selection, then replaces the text with the
     * institution name.
     */
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      if (value instanceof FIInfo) {
        FIInfo info = (FIInfo) value;
        Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        setText(info.name);
        return comp;
      }
      return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
    
  }
  
}
