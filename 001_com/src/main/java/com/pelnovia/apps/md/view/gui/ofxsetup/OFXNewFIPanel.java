/*
 * Lets the user pick a financial institution from a list downloaded from a server, narrow it by
 * typed words, and turn the choice into an online service for the signup wizard. Each time the
 * pane is activated, a background FIRetriever fetches a signature table and an institution
 * dictionary. It checks the dictionary's digest and a signature over that digest, then hands the
 * result to FIInfoDisplayer on the Swing event thread. The displayer fills both the full model and
 * the visible model, and sortTable rebuilds the visible model from the full one on every edit of
 * the search box. itemSelected keeps selectedFi and the wizard's Next button in step with the list
 * selection, and storeValues turns selectedFi into the next pane.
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
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;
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
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class OFXNewFIPanel extends JPanel implements WizardPane {
  private OFXSignupWizard signupWizard;
  private Wizard wizard = null;
  private JLabel messageField;
  private JTextField searchBox;
  /**
   * Holds only the entries matching the current search text; this is the model the list displays.
   */
  private DefaultListModel<FIInfo> fiTableModel;
  /**
   * Holds every entry that passed the version check in FIInfoDisplayer; sortTable filters from
   * here, so searching finds nothing until a download has been displayed.
   */
  private DefaultListModel<FIInfo> fullfiTableModel;
  private JList<FIInfo> fiList;
  private JScrollPane fiTableScroller;
  /**
   * Copy of the list's current selection, written only by itemSelected; storeValues reads this
   * rather than the list.
   */
  private FIInfo selectedFi = null;
  /**
   * Entries currently shown; FIInfoDisplayer replaces the list object, while sortTable and
   * FIRetriever clear and refill it in place.
   */
  private ArrayList<FIInfo> matches = new ArrayList<FIInfo>();
  private PelnoviaGUI mdGUI;

  OFXNewFIPanel(OFXSignupWizard ofxSignupWizard) {
    super(new GridBagLayout());
    this.signupWizard = ofxSignupWizard;
    mdGUI = ofxSignupWizard.mdGUI;
    searchBox = PelnoviaLAF.makeSearchField(this.mdGUI, null);
    // Lets the user bypass the downloaded list and enter an institution by hand; it uses the
    // wizard field, which is only set once activated has run.
    JLinkLabel manualLink = new JLinkLabel(new MDAction(mdGUI, "new_manual_fi") {
      public void actionPerformed(ActionEvent evt) {
        wizard.showPane(new OFXManualFIPanel(signupWizard));
      }
    });
    messageField = new JLabel(mdGUI.getStr("dling_fi_list"));
    fiTableModel = new DefaultListModel<FIInfo>();
    fullfiTableModel = new DefaultListModel<FIInfo>();
    fiList = new JList<FIInfo>(fiTableModel);
    
    fiList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Maps Enter, pressed anywhere inside the list's ancestor chain, to the action key
    // okButtonPressed; what runs is decided by whichever action map defines that key.
    fiList.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "okButtonPressed");

    fiList.setBackground(mdGUI.getColors().defaultBackground);
    fiList.setForeground(mdGUI.getColors().defaultTextForeground);
    fiList.setCellRenderer(new FIInfoRenderer());
    fiList.setOpaque(true);
    add(messageField, GridC.getc(0, 1).wx(1).fillboth().bottomInset(16));
    add(searchBox, GridC.getc(0, 2).wx(1).fillx().bottomInset(10));
    // The scroller is kept in a field so FIInfoDisplayer can hide the whole list when a server
    // message replaces it.
    add(fiTableScroller = new JScrollPane(fiList), GridC.getc(0, 3).wxy(1, 1).fillboth().sideInsets(2));
    add(manualLink, GridC.getc(0, 4).west().insets(4, 0, 10, 0));
    
    fiList.addListSelectionListener(e -> itemSelected());
    
    // Every kind of document change re-filters the list, so typing, deleting and attribute changes
    // all go through sortTable.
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
    // At this point wizard is still null, so this call only clears selectedFi without touching any
    // button.
    itemSelected();
  }
  
  public boolean isLastPane() {
    return false;
  }
  
  public void goneAway() {
    // nothing to do here
  }
  
  public JComponent getPanel() {
    return this;
  }

  public void activated(Wizard wiz) {
    // The wizard is stored before itemSelected so the Next button state can be set; a fresh
    // download thread starts on every activation.
    wizard = wiz;
    itemSelected();
    Thread t = new Thread(new FIRetriever());
    t.start();
  }

  /**
   * Returns null when nothing is selected, the entry has no bootstrap_url, or the URL text cannot
   * be parsed (for example, text with no protocol makes the URL constructor throw).
   */
  public synchronized WizardPane storeValues() {
    FIInfo fi = selectedFi;
    if(fi == null) {
      return null;
    }
    String bootstrapURLStr = fi.info.getStr("bootstrap_url", null);
    if(StringUtils.isBlank(bootstrapURLStr)) {
      System.err.println("missing bootstrap URL in FI info: " + fi.info);
      return null;
    }
    URL bootstrapURL = null;
    try {
      bootstrapURL = new URL(bootstrapURLStr);
    } catch(Exception e) {
      System.err.println("invalid bootstrap URL: " + bootstrapURLStr + " in info: " + fi.info);
      return null;
    }
    AccountBook book = signupWizard.getBook();
    OnlineService service = null;
    List<OnlineService> allServices = book.getOnlineInfo().getAllServices();
    // Reuses an existing service that isSameAs the entry; the loop does not stop at the first hit,
    // so with several matches the last one in the list wins.
    for(OnlineService nextService: allServices) {
      if(nextService.isSameAs(fi.info)) {
        service = nextService;
      }
    }
    if(service == null) {
      service = new OnlineService(book, selectedFi.info);
    }
    // Message set 1 gets the bootstrap URL and the profile is flagged for update before
    // initialPaneForService stores the service and starts its refresh.
    service.setMsgSetURL(1, bootstrapURL);
    service.setProfileUpdateNeeded();
    return signupWizard.initialPaneForService(service);
  }
  
  private void itemSelected() {
    selectedFi = fiList.getSelectedValue();
    if(wizard != null) {
      wizard.setNextButtonEnabled(selectedFi != null);
    }
  }  

  /**
   * Splits the search text on spaces, lowercases each word and drops blank ones; an entry stays
   * only if its lowercased name contains every word, so an empty search keeps all entries.
   * Example: "first bank" keeps "First National Bank", since both "first" and "bank" occur in
   * "first national bank".
   */
  private void sortTable() {
    String matchText = searchBox.getText();
    if(matchText == null) {
      matchText = "";
    }
    ArrayList<String> tokens = new ArrayList<String>();
    Iterator<String> it = StringUtils.splitIntoList(matchText, ' ').iterator();
    while(it.hasNext()) {
      String token = it.next();
      token = token.trim().toLowerCase();
      if(StringUtils.isBlank(token)) {
        continue;
      }
      tokens.add(token);
    }
    matches.clear();
    fiTableModel.clear();
    // Clearing the model drops the selection, so itemSelected runs here to disable Next while the
    // list is rebuilt.
    itemSelected();
    for(int i=0; i<fullfiTableModel.size(); i++) {
      FIInfo fiInfo = fullfiTableModel.get(i);
      String lowerName = fiInfo.lowerName;
      boolean allTokensMatch = true;
      it = tokens.iterator();
      while(it.hasNext()) {
        String token = it.next();
        if(lowerName.contains(token)) {
          // matches, do nothing
        } else {
          // doesn't match, skip
          allTokensMatch = false;
          break;
        }
      }
      if(allTokensMatch) {
        fiTableModel.addElement(fiInfo);
        matches.add(fullfiTableModel.get(i));
      } else {
        // doesn't match, skip
      }
    }
    // The first match is selected automatically, so Next is enabled whenever at least one entry
    // matches.
    if(fiTableModel.size() > 0) {
      fiList.getSelectionModel().setSelectionInterval(0, 0);
    }
    itemSelected();
  }


  /**
   * Runs on its own thread; response starts as an empty table and is replaced only when both
   * checks pass, so on any failure the displayer gets an empty table and error holds the cause.
   */
  private class FIRetriever implements Runnable {
    StreamTable response = new StreamTable();
    private Exception error = null;

    public void run() {
      matches.clear();
      fiTableModel.clear();
      itemSelected();
      doLookup();

      // Display work is queued onto the event thread after doLookup has returned, so response and
      // error no longer change by the time it runs.
      SwingUtilities.invokeLater(() -> {
          new FIInfoDisplayer(response).run();
          itemSelected();
          if(error != null) {
            mdGUI.showErrorMessage(error);
          }
      });
    }

    private void doLookup() {
      try {
        String baseURL = 
            Main.DEBUG ? "https://zaltaria.com/app/md.debug/"
                : "https://zaltaria.com/app/md/";

        // A non-blank debug_fi_dir system property replaces the base location; file names are
        // appended to it directly, so it must end with a separator.
        String debugURL = System.getProperty("debug_fi_dir", null);
        if(!StringUtils.isBlank(debugURL)) {
          baseURL = debugURL;
        }

        StreamTable sigInfo = new StreamTable();
        URLConnection conn = new URL(baseURL+"fi2004.sig").openConnection();
        InputStream sigInfoIn = conn.getInputStream();
        sigInfo.readFrom(sigInfoIn);
        sigInfoIn.close();

        MessageDigest digest;
        // A missing digest_alg means sha1; any value other than sha1 or md5 aborts the lookup with
        // an error.
        String digestType = sigInfo.getStr("digest_alg", "sha1");
        if(digestType.equals("sha1")) {
          digest = MessageDigest.getInstance("SHA-1");
        } else if(digestType.equals("md5")) {
          digest = MessageDigest.getInstance("MD5");
        } else {
          throw new Exception("Security error: Unknown digest type: "+digestType);
        }
        URL url = new URL(baseURL+"fi2004.dict");
        conn = url.openConnection();
        // Every byte read through this stream, whether by readFrom or by the drain loop below, is
        // fed into the digest.
        DigestInputStream digestIn = new DigestInputStream(conn.getInputStream(), digest);
        digestIn.on(true);
        StreamTable tmpResponse = new StreamTable();
        tmpResponse.readFrom(digestIn);

        while(digestIn.read() >= 0);
        byte digestBytes[] = digest.digest();

        byte oldBytes[] = StringUtils.decodeHex(sigInfo.getStr("digest_bytes", ""));
        if(!MessageDigest.isEqual(digestBytes, oldBytes)) {
          throw new Exception("Security error: content check failed");
        }

        // key_version picks which bundled public key resource to load; the signature is checked
        // over the digest bytes, using the key's own algorithm.
        int keyVersion = sigInfo.getInt("key_version", 0);
        PublicKey pubKey = KeyUtil.getPublicKey("/com/pelnovia/apps/md/etc/pubkeys/"+keyVersion+".dict");
        byte signatureBytes[] = StringUtils.decodeHex(sigInfo.getStr("signature", ""));

        Signature sig = Signature.getInstance(pubKey.getAlgorithm());
        sig.initVerify(pubKey);
        sig.update(digestBytes);
        boolean verified = sig.verify(signatureBytes);
        if(!verified) {
          throw new Exception("Security error: invalid signature");
        }

        response = tmpResponse;
      } catch(Exception e) {
        // The stack trace is printed only in debug mode, but error is always kept so the user sees
        // the message.
        if(Main.DEBUG) {
          e.printStackTrace(System.err);
        }
        error = e;
      }
    }
  }
  
  private class FIInfoDisplayer implements Runnable {
    private StreamTable response;
    
    FIInfoDisplayer(StreamTable aResponse) {
      this.response = aResponse;
    }
    public void run() {
      // When override_msg is present, the message replaces the list entirely and no entries are
      // loaded.
      String overrideMessage = response.getStr("override_msg", null);
      String ifNoneAvailableMessage = response.getStr("no_fis_msg", null);
      String infoMessage = response.getStr("extra_msg", null);
      if(overrideMessage != null) {
        messageField.setText(overrideMessage);
        messageField.setVisible(true);
        fiTableScroller.setVisible(false);
      } else {
        // A missing or non-vector matches value gives an empty list, and elements that are not
        // tables are skipped.
        Object matchesObj = response.get("matches");
        matches = new ArrayList<FIInfo>();
        if(matchesObj instanceof StreamVector) {
          StreamVector matchesVector = (StreamVector)matchesObj;
          for(Object matchObj : matchesVector) {
            if(matchObj instanceof StreamTable) {
              matches.add(new FIInfo((StreamTable)matchObj));
            }
          }
        }
        fiTableModel.clear();
        fullfiTableModel.clear();
        int matchCount = 0;
        // Keeps entries whose min_version..max_version range (defaults 0 and 99999999) contains
        // 5253; a rejected entry is removed from matches in place and i steps back so the element
        // shifted into slot i is still checked. Example: min_version 6000 fails 5253 >= 6000, so
        // that entry is dropped.
        for(int i=0; (matches != null) && (i<matches.size()); i++) {
          FIInfo match = matches.get(i);
          int minVersion = match.info.getInt("min_version", 0);
          int maxVersion = match.info.getInt("max_version", 99999999);
          if(5253 >= minVersion
              && 5253 <= maxVersion) {
            matchCount++;
            fiTableModel.addElement(match);
            fullfiTableModel.addElement(match);
          } else {
            matches.remove(i);
            i--;
          }
        }
        if(fiTableModel.size() > 0) {
          // Selecting index 0 fires the selection listener, and itemSelected then runs again
          // explicitly.
          fiList.setSelectedIndex(0);
        }
        itemSelected();
        // no_fis_msg hides the list only when nothing passed the version check; otherwise
        // extra_msg, if present, is shown above a visible list.
        if(matchCount == 0 && ifNoneAvailableMessage != null) {
          messageField.setText(ifNoneAvailableMessage);
          messageField.setVisible(true);
          fiTableScroller.setVisible(false);
        } else if(infoMessage != null) {
          messageField.setText(infoMessage);
          messageField.setVisible(true);
          fiTableScroller.setVisible(true);
        }
      }
    }
  }
  
  /**
   * Wraps one institution table; lowerName is computed once so filtering does not lowercase every
   * name on every keystroke, and a missing fi_name gives an empty name that matches only an empty
   * search.
   */
  static class FIInfo {
    StreamTable info;
    String name;
    String lowerName;
    FIInfo(StreamTable info) {
      this.info = info;
      this.name = info.getStr("fi_name", "");
      this.lowerName = name.toLowerCase();
    }
  }
  
  static class FIInfoRenderer extends DefaultListCellRenderer {
    public FIInfoRenderer() {
    }

    public Dimension getPreferredSize() { 
      Dimension prefSz = super.getPreferredSize();
      // Rows are at least 30 pixels tall even when the font would give a shorter row.
      prefSz.height = Math.max(prefSz.height, 30);
      return prefSz;
    }
    
    public Component getListCellRendererComponent(
        JList list,
        Object value,
        int index,
        boolean isSelected,
        boolean cellHasFocus)
    {
      // FIInfo values display their name instead of toString; anything else falls back to the
      // default rendering.
      if(value instanceof FIInfo) {
        FIInfo info = (FIInfo)value;
        Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        setText(info.name);
        return comp;
      }
      return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
  }
}
