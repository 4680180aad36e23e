/*
 * Lets the user choose the financial institution to sign up with, picked from the current book's
 * online services, and routes the wizard from that choice. The combo box is filled from the book.
 * Two buttons add a service, either found by search or entered by hand, and that service's profile
 * is then refreshed on a background worker before the list is rebuilt with it selected. The Next
 * button tracks whether anything is selected. storeValues records the service on the wizard, then
 * opens the PIN change pane if any realm must change its PIN first, or goes straight to account
 * selection if none does.
 */
package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.OnlineInfo;
import com.zaltaria.pelnovia.model.OnlineInfoListener;
import com.zaltaria.pelnovia.model.OnlineService;
import com.pelnovia.apps.md.view.gui.MDAccountProxy;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OnlineManager;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

public class OFXChooseFIPanel
  extends JPanel
  implements WizardPane, OnlineInfoListener
{
  private Wizard wizard = null;
  private OFXSignupWizard ofxWizard;
  private JComboBox fiChoice;
  private PelnoviaGUI mdGUI;
  /**
   * Captured at construction; the service list and both the find and entry windows use this book.
   */
  private AccountBook book;

  public OFXChooseFIPanel(PelnoviaGUI mdcGUI, OFXSignupWizard wiz)
  {
    super(new GridBagLayout());
    mdGUI = mdcGUI;
    ofxWizard = wiz;
    book = mdGUI.getCurrentBook();

    fiChoice = new JComboBox();
    JButton newFIButton = new JButton(mdGUI.getStr("new_fi"));
    JButton manualFIButton = new JButton(mdGUI.getStr("new_manual_fi"));

    add(new JLabel(mdGUI.getResources().getString("fi")+": "), GridC.getc(1,1).label());
    add(fiChoice,                          GridC.getc(2,1).field());
    add(newFIButton,                       GridC.getc(2,3).east().insets(10,0,10,0));
    add(manualFIButton,                    GridC.getc(2,4).east());
    add(Box.createVerticalStrut(10),       GridC.getc(2,4));

    newFIButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        addNewFI();
      }
    });

    manualFIButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        addNewManualFI();
      }
    });

    fiChoice.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent evt) {
        itemSelected();
      }
    });
    // Both calls run before activated stores the wizard, so they fill the list but leave the Next
    // button alone.
    rebuildFIChoice();
    itemSelected();
  }

  @Override
  public void goneAway() {}


  /**
   * Next is disabled while the search window is open; cancelling sets it again from the current
   * selection.
   */
  private synchronized void addNewFI() {
    wizard.setNextButtonEnabled(false);
    OFXFindFIWin win = new OFXFindFIWin(mdGUI, AwtUtil.getFrame(this), book);
    win.setVisible(true);
    // The choice is read as soon as setVisible returns; null means the window closed without one.
    final OnlineService newService = win.getSelectedFI();
    if(newService == null) {
      itemSelected();
      return;
    }
    processNewService(newService);
  }

  /**
   * Shows a progress monitor and refreshes the service profile on a SwingWorker thread, then
   * rebuilds the list with newService selected.
   */
  private void processNewService(final OnlineService newService) {
    final ProgressMonitor pm = new ProgressMonitor(
            OFXChooseFIPanel.this,
            mdGUI.getStr("ofx_getting_fi_prof"),
            null, 0, 100);
    // The flag is set on the calling thread before the worker starts.
    newService.setProfileUpdateNeeded();
    // now kick off the refresh in the background
    SwingWorker<Void, Void> transferWorker = new SwingWorker<Void, Void>() {
      // Holds any exception from the background step so that done, which runs on the event
      // dispatch thread, can report it.
      Exception refreshError = null;

      @Override
      protected Void doInBackground() throws Exception {
        try {
          OnlineManager olMgr = mdGUI.getOnlineManager();
          olMgr.updateServiceInfo(newService);
          // The connection-level refresh runs only when the service still asks for a profile check
          // after the update.
          if (newService.needsFIProfileCheck()) {
            olMgr.getConnection(newService).refreshServiceInfo();
          }
          newService.syncItem();
        }
        catch (Exception ex) {
          refreshError = ex;
        }
        return null;
      }
      @Override
      public void done() {
        pm.close();
        // On failure the list is left as it was and the new service is not selected.
        if (refreshError != null) {
          mdGUI.reportError(refreshError);
          return;
        }
        // The list is rebuilt first so the new service is present before it is selected.
        rebuildFIChoice();
        fiChoice.setSelectedItem(newService);
        itemSelected();
      }
    };
    transferWorker.execute();
  }

  private synchronized void addNewManualFI() {
    OFXEnterFIWin win = new OFXEnterFIWin(mdGUI, AwtUtil.getFrame(this), book);
    win.setVisible(true);
    final OnlineService newService = win.getNewFI();
    // Cancelling the entry window leaves the list and the Next button as they are.
    if(newService == null) return;
    processNewService(newService);
  }

  @Override
  public void activated(Wizard wizard) {
    this.wizard = wizard;
    wizard.setNextButtonEnabled(fiChoice.getItemCount() > 0
                                && fiChoice.getSelectedItem() != null);
  }

  /**
   * Does nothing until activated has stored the wizard.
   */
  public void itemSelected() {
    if(wizard!=null) {
      wizard.setNextButtonEnabled(fiChoice.getItemCount() > 0
                                  && fiChoice.getSelectedItem() != null);
    }
  }

  /**
   * Refills the list from the book in the book's order and keeps the previous choice when it is
   * still present. For example, with B selected and the book now holding A, B and C, B stays
   * selected; with no prior choice, A is picked; with no services, Next is disabled.
   */
  private void rebuildFIChoice() {
    Object sel = fiChoice.getSelectedItem();
    if(fiChoice.getItemCount() > 0) fiChoice.removeAllItems();

    for (OnlineService svc : book.getOnlineInfo().getAllServices()) {
      fiChoice.addItem(svc);
    }

    int numServices = fiChoice.getItemCount();
    if(numServices > 0) {
      if (sel == null)
        fiChoice.setSelectedIndex(0);
      else
        fiChoice.setSelectedItem(sel);
      if (wizard!=null) wizard.setNextButtonEnabled(true);
    }
    else {
      if (wizard!=null) wizard.setNextButtonEnabled(false);
    }
  }

  private void selectService(OnlineService svc) {
    for(int i = 0; i < fiChoice.getItemCount(); i++) {
      if(fiChoice.getItemAt(i).equals(svc)) {
        fiChoice.setSelectedIndex(i);
        itemSelected();
        break;
      }
    }
  }
  public JComponent getPanel() { return this; }

  private WizardPane nextPane = null;

  /**
   * Example: for realms a and b where only b must change its PIN first, realmsToChange is [b], and
   * the PIN change pane handles b alone.
   */
  public synchronized WizardPane storeValues() {
    OnlineService service = (OnlineService)fiChoice.getSelectedItem();
    if(service == null) return null;
    ofxWizard.setCurrentService(service);

    // see if the selected bank requires a PIN change first
    List<String> realms = service.getRealms();
    ArrayList<String> realmsToChange = new ArrayList<String>();
    for(String realm : realms) {
      if(service.getMustChngPINFirst(realm)) {
        realmsToChange.add(realm);
      }
    }

    if(realmsToChange.size() > 0) {
      Account acct = ofxWizard.getAccount();
      // The PIN pane gets an account proxy only when the wizard already has an account; otherwise
      // it receives null.
      MDAccountProxy acctProxy = null;
      if(acct != null) acctProxy = new MDAccountProxy(acct);
      return new OFXChangePINPanel(mdGUI, ofxWizard, service,
                                   acctProxy,
                                   realmsToChange);
    }
    else {
      return new OFXChooseAcctPanel(mdGUI, ofxWizard);
    }
  }

  public boolean isLastPane() { return false; }

  // OnlineInfoListener
  @Override
  public void onlineInfoModified(OnlineInfo info) {
    // Rebuilds the list whenever the online info changes, keeping the current choice when it is
    // still listed.
    rebuildFIChoice();
  }
}
