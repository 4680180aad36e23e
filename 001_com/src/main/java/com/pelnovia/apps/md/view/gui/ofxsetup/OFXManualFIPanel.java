package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.util.StreamTable;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class OFXManualFIPanel extends JPanel implements WizardPane {

  private OFXSignupWizard ofxSignupWizard;
  private AccountBook book;

  private JLabel urlLabel;
  private JTextField ofxURLField;
  private JTextField fiOrgField;
  private JTextField fiIDField;
  private JTextField fiNameField;

  /** Constructor for OFXManualFIPanel. */
  public OFXManualFIPanel(OFXSignupWizard ofxSignupWizard) {
    super(new GridBagLayout());

    this.ofxSignupWizard = ofxSignupWizard;
    this.book = book;

    ofxURLField = new JTextField("https://", 40);
    fiOrgField = new JTextField("");
    fiIDField = new JTextField("");
    fiNameField = new JTextField("",35);

    PelnoviaGUI mdGUI = ofxSignupWizard.mdGUI;
    add(new JLabel(mdGUI.getStr("ofx_manual_setup_html")),
            GridC.getc(0, 0).wxy(1.0f, 0.0f).fillboth().colspan(2).insets(4, 4, 16, 4));
    add(new JLabel(mdGUI.getStr("olb_fi_name")+": ", SwingConstants.RIGHT),
            GridC.getc(0, 1).label());
    add(fiNameField, GridC.getc(1, 1).field());
    add(new JLabel(mdGUI.getStr("ofx_bank_org")+": ", SwingConstants.RIGHT),
            GridC.getc(0, 2).label());
    add(fiOrgField, GridC.getc(1, 2).field());
    add(new JLabel(mdGUI.getStr("ofx_bank_fid")+": ", SwingConstants.RIGHT),
            GridC.getc(0, 3).label());
    add(fiIDField, GridC.getc(1, 3).field());
    add(urlLabel = new JLabel(mdGUI.getStr("ofx_bank_url") + ": ", SwingConstants.RIGHT),
            GridC.getc(0, 4).label());
    add(ofxURLField, GridC.getc(1, 4).field());
  }

  /** Called to see if this is the last pane.  For OFXManualFIPanel, that's always false. */
  public boolean isLastPane() {
    return false;
  }

  /** Called when the pane is deactivated.  For OFXManualFIPanel, it's a no-op. */
  public void goneAway() {
  }

  /** Called to fetch the JPanel for the wizard. */
  public JComponent getPanel() {
    return this;
  }

  /**
   * Called when the pane is activated.  For OFXManualFIPanel,
   * this enables the next button.
   */
  public void activated(Wizard wizard) {
    if (wizard != null) {
      wizard.setNextButtonEnabled(true);
    }
  }

  /**
   * Called before advancing to the next wizard pane.  For
   * OFXManualFIPanel, this stores the URL from the user, and
   * checks to see that it's valid.  If it's not, then it won't
   * advance to the next pane.  If it is, it checks to see if
   * a matching service already exists, else it creates one.
   * <P>
   * It returns the initial pane for that service, or null if the
   * URL is not valid.
   */
  public synchronized WizardPane storeValues() {
    AccountBook book = ofxSignupWizard.getBook();

    // get the manually-entered FI info
    StreamTable manualFIInfo = new StreamTable();
    // Text fields are trimmed so that surrounding whitespace does not change matching against
    // existing services or URL parsing.
    manualFIInfo.put("bootstrap_url", ofxURLField.getText().trim());
    manualFIInfo.put("access_type", "OFX");

    String org = fiOrgField.getText().trim();
    String id = fiIDField.getText().trim();
    // With both org and ID blank, the FI name becomes the org and the bootstrap URL becomes the
    // ID, and uses_fi_tag is cleared, so the service is identified by its URL.
    if(id.length() <= 0 && org.length() <= 0) {
      // if neither the FI org nor FI ID were specified, assume that the
      // user is trying to manually setup an online service by taking
      // the OFX Bootstrap URL and fake an FI org / ID based on that.
      manualFIInfo.put("uses_fi_tag", false);
      manualFIInfo.put("fi_org", fiNameField.getText().trim());
      manualFIInfo.put("fi_id", ofxURLField.getText().trim());
    } else {
      manualFIInfo.put("fi_org", fiOrgField.getText().trim());
      manualFIInfo.put("fi_id", fiIDField.getText().trim());
    }

    manualFIInfo.put("fi_name", fiNameField.getText().trim());

    // check and see if it's a valid URL
    String bootstrapURLStr = manualFIInfo.getStr("bootstrap_url",null);
    URL bootstrapURL;
    try {
      bootstrapURL = new URL(bootstrapURLStr);
    } catch (Exception e) {
      // An unparseable URL turns the URL label to the error colour, beeps, and returns null so the
      // wizard stays on this pane.
      urlLabel.setForeground(ofxSignupWizard.mdGUI.getColors().errorMessageForeground);
      System.err.println("bad bootstrap URL: " + bootstrapURLStr);
      e.printStackTrace(System.err);
      ofxSignupWizard.mdGUI.beep();
      return null;
    }

    // the URL is valid so let's check if we already have a service configured that
    // matches this
    urlLabel.setForeground(ofxSignupWizard.mdGUI.getColors().defaultTextForeground);
    OnlineService service = null;
    for(OnlineService svc : book.getOnlineInfo().getAllServices()) {
      // Every matching service gets the new URLs; if several match, the last one becomes the
      // service used below.
      if(svc.isSameAs(manualFIInfo)) {
        service = svc;
        // update the msg set URL and bootstrap URL
        service.setMsgSetURL(1, bootstrapURL);
        service.setBootstrapURL(bootstrapURL);
      }
    }
    if(service == null) {
      // need to create it
      service = new OnlineService(book, manualFIInfo);
    }
    // Saves both an updated existing service and a newly created one before control passes to the
    // service's own panes.
    service.syncItem();

    return ofxSignupWizard.initialPaneForService(service);
  }
}
