/*
 * Turns a hand-entered FI name, org, ID and bootstrap URL into an OnlineService and passes it to
 * the signup wizard to choose the next pane. storeValues puts the trimmed fields into a
 * StreamTable and rejects a URL that fails to parse by coloring its label with the error color and
 * beeping. It then reuses any service in the book that isSameAs the table, updating that service's
 * URLs, or creates a new one, and syncs the result.
 */
package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.OnlineService;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StreamTable;

import java.awt.GridBagLayout;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/** 
 * Wizard pane in which the user enters the name, FI tag information and
 * bootstrap URL of a financial institution by hand.
 */
public class OFXManualFIPanel 
	extends JPanel 
	implements WizardPane 
{
	private OFXSignupWizard 	ofxSignupWizard;
	private AccountBook 		book;
	private JLabel				urlLabel;
	
	/** bootstrap URL */
	private JTextField 			ofxURLField;
	
	/** FI tag information */
	private JTextField			fiOrgField;
	private JTextField			fiIDField;
	private JTextField			fiNameField;
	
	/** Creates the panel */
	public OFXManualFIPanel(OFXSignupWizard wiz) 
	{
		super(new GridBagLayout());
		
		ofxSignupWizard 	= wiz;
		this.book 			= book;
		
		// Prefilled with the scheme, so the user types only the rest of the address.
		ofxURLField = new JTextField("https://", 40);
		fiOrgField = new JTextField("");
		fiIDField = new JTextField("");
		fiNameField = new JTextField("", 35);
		
		PelnoviaGUI mdGUI = wiz.mdGUI;
		
		add(new JLabel(mdGUI.getStr("ofx_manual_setup_html")), 
				GridC.getc(0, 0).wxy(1,0).fillboth().colspan(2).insets(4, 4, 16, 4));

		add(new JLabel(mdGUI.getStr("olb_fi_name") + ": ", SwingConstants.RIGHT), GridC.getc(0, 1).label());
		add(fiNameField, GridC.getc(1,1).field());

		add(new JLabel(mdGUI.getStr("ofx_bank_org") + ": ", SwingConstants.RIGHT), GridC.getc(0, 2).label());
		add(fiOrgField, GridC.getc(1, 2).field());

		add(new JLabel(mdGUI.getStr("ofx_bank_fid") + ": ", SwingConstants.RIGHT), GridC.getc(0, 3).label());
		add(fiIDField, GridC.getc(1, 3).field());

		add(urlLabel = new JLabel(mdGUI.getStr("ofx_bank_url") + ": ", SwingConstants.RIGHT), GridC.getc(0, 4).label());
		add(ofxURLField, GridC.getc(1, 4).field());
		
	}
	public boolean isLastPane() {
		return false;
	}

	public void goneAway() { }
		
	public JComponent getPanel() {
		return this;
	}
	
	/**
	 * Next is always enabled here; the input is checked only in storeValues.
	 */
	public void activated(Wizard wizard) {	
		if (wizard != null)
			wizard.setNextButtonEnabled(true);
	}
	public synchronized WizardPane storeValues() 
	{
		// The book is fetched from the wizard each time this runs.
		AccountBook book = ofxSignupWizard.getBook();
		StreamTable manualFIInfo = new StreamTable();
		manualFIInfo.put("bootstrap_url", ofxURLField.getText().trim());
		manualFIInfo.put("access_type", "OFX");
		
		String org = fiOrgField.getText().trim();
		String id = fiIDField.getText().trim();
				
		// If both org and ID are blank, the FI is keyed by name and URL instead. For example, name
		// "My Bank" with empty org and ID stores fi_org "My Bank" and fi_id set to the URL text.
		if(id.length() <= 0 && org.length() <= 0)
		{
			// no ID or org, use the bootstrap URL instead
			manualFIInfo.put("uses_fi_tag", false);
			manualFIInfo.put("fi_org", fiNameField.getText().trim());
			manualFIInfo.put("fi_id", ofxURLField.getText().trim());
		}
		else 
		{
			// otherwise, store the FI ID/Org information
			manualFIInfo.put("fi_org", fiOrgField.getText().trim());
			manualFIInfo.put("fi_id", fiIDField.getText().trim());
		}
		manualFIInfo.put("fi_name", fiNameField.getText().trim());
		
		// Read back from the table so that the trimmed text is parsed.
		String bootstrapURLStr = manualFIInfo.getStr("bootstrap_url", null);
		URL bootstrapURL = null;
		
		try {
			// Empty or malformed text throws MalformedURLException; the label is marked and null
			// is returned.
			bootstrapURL = new URL(bootstrapURLStr);
		} catch (Exception e) {
			urlLabel.setForeground(ofxSignupWizard.mdGUI.getColors().errorMessageForeground);
			System.err.println("bad bootstrap URL: " + bootstrapURLStr);
			e.printStackTrace(System.err);
			ofxSignupWizard.mdGUI.beep();
			return null;
		}
		// Resets the color so an earlier error mark clears once the URL parses.
		urlLabel.setForeground(ofxSignupWizard.mdGUI.getColors().defaultTextForeground);

		OnlineService service = null;
			
		for (OnlineService svc : book.getOnlineInfo().getAllServices())
		{
			// If several services match, each one gets its URLs updated and the last one is used.
			if(svc.isSameAs(manualFIInfo))
			{
				service = svc;
				// Message set 1 and the bootstrap URL both take the entered address.
				service.setMsgSetURL(1, bootstrapURL);
				service.setBootstrapURL(bootstrapURL);
			}
		}

		// A new service is built from the table only when no existing one matched.
		if (service == null)
			service = new OnlineService(book, manualFIInfo);
		
		// Synced before it is handed on, for both reused and new services.
		service.syncItem();
		return ofxSignupWizard.initialPaneForService(service);
	}
}
