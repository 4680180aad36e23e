/*
 * Lists the book's online services in a combo box and hands the chosen one to the signup wizard,
 * which decides the next pane for it. itemSelected enables Next only while a service is selected,
 * and runs on each selection change and on activation. rebuildFIChoice reloads the list when
 * online info changes. A button replaces this pane with the new-FI pane.
 */
package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.OnlineInfo;
import com.zaltaria.pelnovia.model.OnlineInfoListener;
import com.zaltaria.pelnovia.model.OnlineService;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** 
 * A panel from which the user chooses the financial institution to use. 
 * Users can also add to the list of financial institutions. 
 */
public class OFXChooseFIPanel 
	extends JPanel
	implements WizardPane, OnlineInfoListener 
{
	private AccountBook				book;
	private Wizard					wizard;
	private OFXSignupWizard			ofxWizard;
	
	private JComboBox<OnlineService>	fiChoice;
	
	/** Creates the panel */
	public OFXChooseFIPanel(OFXSignupWizard wiz) {
		super(new GridBagLayout());
		
		ofxWizard 		= wiz;
		book 			= wiz.mdGUI.getCurrentBook();
		fiChoice		= new JComboBox<OnlineService>();
		
		JButton	addFIButton	= new JButton(new MDAction(wiz.mdGUI, "new_fi") { 
			@Override
			public void actionPerformed(ActionEvent evt) {
				ofxWizard.showWizardPane(new OFXNewFIPanel(ofxWizard));
			} 
		});

		this.add(new JLabel(wiz.mdGUI.getStr("fi") + ": "), GridC.getc(0, 0).label());
		this.add(fiChoice, GridC.getc(1, 0).field());
		this.add(addFIButton, GridC.getc(1,1).west().insets(10, 0, 0, 0));

		ActionListener list = new ActionListener() { 
			public void actionPerformed(ActionEvent evt) {
				itemSelected();
			}
		};
		
		fiChoice.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent itemEvent) {
				itemSelected();
			}
		});
		// Runs before any wizard is attached, so the Next button state is only set later, in
		// activated.
		rebuildFIChoice();
		itemSelected();
	}
	public void goneAway() { }

	public void activated(Wizard pWizard) {
		wizard = pWizard;	
		itemSelected();
	}

	public void itemSelected() {
		// Before activated there is no wizard to update, so calls from the constructor do nothing.
		if (wizard != null)
			wizard.setNextButtonEnabled(fiChoice.getSelectedItem() != null
										&& fiChoice.getItemCount() > 0);
	}

	/**
	 * Saves the current selection, refills the list from every service in the book and restores
	 * the saved choice; with no earlier selection, index 0 is chosen. Setting the selection fires
	 * the item listener.
	 */
	private void rebuildFIChoice()
	{
		OnlineService sel = (OnlineService) fiChoice.getSelectedItem();
		
		if (fiChoice.getItemCount() > 0)
			fiChoice.removeAllItems();
		
		for (OnlineService svc : book.getOnlineInfo().getAllServices())
			fiChoice.addItem(svc);

		int numServices = fiChoice.getItemCount();
		
		if (numServices > 0) {
			if (sel == null) {
				fiChoice.setSelectedIndex(0);
			} else 
				fiChoice.setSelectedItem(sel);
			if (wizard != null)
				wizard.setNextButtonEnabled(true);
		} else
			if (wizard != null)
				wizard.setNextButtonEnabled(false);

	}
	/**
	 * Compares with equals and selects the first match; does nothing when svc is not listed.
	 */
	private void selectService(OnlineService svc) {		
		for (int i=0; i<fiChoice.getItemCount(); i++) {
			if (fiChoice.getItemAt(i).equals(svc)) {
				fiChoice.setSelectedIndex(i);
				itemSelected();
				return;
			}
		}
	}
	public JComponent getPanel() {
		return this;
	}


	private WizardPane nextPane = null;
	
	public synchronized WizardPane storeValues() 
	{
		// The wizard chooses which pane follows for the selected service.
		return ofxWizard.initialPaneForService((OnlineService)fiChoice.getSelectedItem());
	}

	public boolean isLastPane() {
		return false;
	}

	public void onlineInfoModified(OnlineInfo info) {
		rebuildFIChoice();
	}
}
