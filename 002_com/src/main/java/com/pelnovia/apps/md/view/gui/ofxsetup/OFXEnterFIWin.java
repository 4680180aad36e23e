/*
 * Modal dialog in which the user enters a financial institution's name, org, ID and OFX URL by
 * hand, then turns those entries into an online service for the account book. Pressing OK packs
 * the fields into a StreamTable and hides the dialog, and Cancel only hides it. The caller then
 * uses getNewFI to get an existing matching service or a newly built one, or null after a cancel.
 */
package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.OnlineService;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.util.StreamTable;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class OFXEnterFIWin extends JDialog implements OKButtonListener {

  private final AccountBook book;
  /**
   * Starts true, so a dialog closed without pressing OK makes getNewFI return null.
   */
  private boolean wasCancelled = true;
  private PelnoviaGUI mdGUI;
  private OKButtonPanel okButtonPanel;
  /**
   * Filled only by an OK press; getNewFI reads it after the dialog has been hidden.
   */
  private StreamTable selectedFi = null;
  
  private JTextField ofxURLField;
  private JTextField fiOrgField;
  private JTextField fiIDField;
  private JTextField fiNameField;

  public OFXEnterFIWin(PelnoviaGUI mdGUI, Frame parent, AccountBook book) {
    super(parent, mdGUI.getStr("new_fi"), true);
    this.mdGUI = mdGUI;
    this.book = book;

    ofxURLField = new JTextField("https://", 40);
    fiOrgField = new JTextField("");
    fiIDField = new JTextField("");
    fiNameField = new JTextField("", 35);
    
    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(new EmptyBorder(10, 10, 10, 10));
    getContentPane().add(p);
    p.add(new JLabel(mdGUI.getStr("ofx_manual_setup_html")), AwtUtil.getConstraints(0, 0, 0, 1, 2, 1, true, false, 4, 4, 8, 4));
    
    p.add(new JLabel(mdGUI.getStr("olb_fi_name")+": ",JLabel.RIGHT),
        AwtUtil.getConstraints(0, 1, 0, 0, 1, 1, true, false, 4, 4, 4, 0));
    p.add(fiNameField, AwtUtil.getConstraints(1, 1, 1, 0, 1, 1, true, false, 4, 0, 4, 4));
    
    p.add(new JLabel(mdGUI.getStr("ofx_bank_org")+": ",JLabel.RIGHT),
          AwtUtil.getConstraints(0, 2, 0, 0, 1, 1, true, false, 4, 4, 4, 0));
   p.add(fiOrgField, AwtUtil.getConstraints(1, 2, 1, 0, 1, 1, true, false, 4, 0, 4, 4));
   
   p.add(new JLabel(mdGUI.getStr("ofx_bank_fid")+": ",JLabel.RIGHT),
             AwtUtil.getConstraints(0, 3, 0, 0, 1, 1, true, false, 4, 4, 4, 0));
   p.add(fiIDField, AwtUtil.getConstraints(1, 3, 1, 0, 1, 1, true, false, 4, 0, 4, 4));
   
   p.add(new JLabel(mdGUI.getStr("ofx_bank_url")+": ",JLabel.RIGHT),
             AwtUtil.getConstraints(0, 4, 0, 0, 1, 1, true, false, 4, 4, 4, 0));
   p.add(ofxURLField, AwtUtil.getConstraints(1, 4, 1, 0, 1, 1, true, false, 4, 0, 4, 4));
    
   p.add(okButtonPanel = new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL),
             AwtUtil.getConstraints(0, 5, 1, 0, 2, 1, true, false));

   AwtUtil.setupWindow(this, 490, 400, parent);
  }
  
  public OnlineService getNewFI() {
    if(wasCancelled) {
      return null;
    }

    // A service already in the book that matches the entered details is returned as is, so no
    // duplicate is created.
    for (OnlineService svc: book.getOnlineInfo().getAllServices()) {
      if (svc.isSameAs(selectedFi)) {
        return svc;
      }
    }

    String bootstrapURLStr = selectedFi.getStr("bootstrap_url", null);
    URL bootstrapURL = null;
    // A URL that cannot be parsed, including a blank one, is logged and yields null with no
    // service created.
    try { bootstrapURL = new URL(bootstrapURLStr); }
    catch(Exception e) { System.err.println("bad bootstrap URL: "+bootstrapURLStr); return null; }
    // The new service gets the bootstrap URL as message set 1 and is then synced before it is
    // returned.
    OnlineService svc = new OnlineService(book, selectedFi);
    svc.setMsgSetURL(1, bootstrapURL);
    svc.syncItem();
    return svc;
  }

  public void buttonPressed(int buttonNum) {
    // ANSWER_OK accepts and ANSWER_CANCEL cancels; any other button leaves the dialog open.
    if(buttonNum == OKButtonPanel.ANSWER_OK) {
      selectedFi = new StreamTable();
      selectedFi.put("bootstrap_url", ofxURLField.getText().trim());
      selectedFi.put("access_type", "OFX");
      String org = fiOrgField.getText().trim();
      String id = fiIDField.getText().trim();
      if (id.length() <= 0 && org.length() <= 0) {
        // if both are blank, the FI name serves as the org, the URL as the id, and uses_fi_tag is off
        selectedFi.put("uses_fi_tag", false);
        selectedFi.put("fi_org", fiNameField.getText().trim());
        selectedFi.put("fi_id", ofxURLField.getText().trim());
      } else {
        selectedFi.put("fi_org", fiOrgField.getText().trim());
        selectedFi.put("fi_id", fiIDField.getText().trim());
      }
      // The institution name is stored in both cases, so it can also appear as fi_org when org and
      // ID were left blank.
      selectedFi.put("fi_name", fiNameField.getText().trim());
      wasCancelled = false;
      setVisible(false);
    }
    else if(buttonNum == OKButtonPanel.ANSWER_CANCEL) {
      wasCancelled = true;
      setVisible(false);
    }
  }
}
