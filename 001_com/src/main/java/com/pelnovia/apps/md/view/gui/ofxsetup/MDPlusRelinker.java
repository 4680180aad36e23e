package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.pelnovia.apps.md.controller.olb.plaid.PlaidConnection;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDPlusController;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog that starts a Plaid relink for one item and keeps polling the license status until
 * the web flow reports back.
 */
public class MDPlusRelinker extends SecondaryDialog
{
  private final PelnoviaGUI mdGUI;
  private final MDStrings strings = MDStrings.getSingleton();
  private final PlaidConnection plaidConnection;
  private final PlaidConnection.ItemAccessInfo itemInfo;
  
  private final JProgressBar progressBar;
  
  public MDPlusRelinker(PelnoviaGUI mdGUI, PlaidConnection plaidConnection, PlaidConnection.ItemAccessInfo itemInfo) {
    // A null owner frame leaves the dialog unparented; the final true makes it modal.
    super(mdGUI, (Frame) null, "please wait", true);
    this.mdGUI = mdGUI;
    this.plaidConnection = plaidConnection;
    this.itemInfo = itemInfo;
    
    // A range of 0 to 1000 is set, but the bar is only ever used in indeterminate mode.
    this.progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 1000);
    this.progressBar.setOpaque(false);
    this.progressBar.setBorder(new EmptyBorder(0, 0, 0, 0));

    MDAction closeAction = MDAction.make(mdGUI.strings().close).callback((e) -> goAwayNow());
    
    JPanel p = new JPanel(new GridBagLayout());
    p.add(new JTextPanel(strings.mdplus_item_is_relinking_desc), GridC.getc(0,0).wxy(1.0f, 1.0f).fillboth());
    p.add(new JButton(closeAction), GridC.getc(0,10).wx(1.0f).insets(22,12,10,10).west());
    
    setContentPane(p);
  }
  
  /**
   * Returns at once; the server call and opening the browser run later as a one-off task of the
   * plus controller.
   */
  public void relink(MDPlusController.StatusListener statusListener) {
    // the relinker uses a web-based flow, so the user is sent to the web.
    progressBar.setIndeterminate(true);
    progressBar.setVisible(true);

    // now, query server to get the relinker info
    mdGUI.getPlusController().addOneOffTask((plusLicense,status)->{
      try {
        // pull the relinker info from Plaid for this item
        String linkToken = plaidConnection.getUpdateLinkToken(itemInfo.getItemID());
        // Without a link token there is nothing to relink, so the error is shown and no browser
        // page opens.
        if(linkToken == null) { // no link token?
          mdGUI.showErrorMessage(strings.mdplus_error_refreshing, null);
          return;
        }
        // With no license there is no relink URL, so the task ends quietly; the finally block
        // still hides the bar.
        if(plusLicense == null)
          return;
        String relinkURL = plusLicense.getPlaidRelinkURL(linkToken);
        if(relinkURL != null) {
          // open the relink web page in the browser
          mdGUI.showInternetURL(relinkURL);

          // now, create a new status checker, and use that to set up a task to
          // update the status when the link process is complete.
          MDPlusStatusCheckerTask statusChecker = new MDPlusStatusCheckerTask(mdGUI.getPlusController(), statusListener);
          // Fast mode polls every 2000 ms instead of 15000 ms, so the listener hears soon after
          // the user finishes in the browser.
          statusChecker.updateTask(true);
        }
      } catch (Exception e1) {
        mdGUI.reportError(strings.mdplus_error_refreshing, e1);
        e1.printStackTrace(); 
      } finally {
        // Runs on every path, including the early returns; the bar is reset on the Swing event
        // thread.
        SwingUtilities.invokeLater(()->{
          progressBar.setIndeterminate(false);
          progressBar.setVisible(false);
        });
      }
    }, false);
  }
}
