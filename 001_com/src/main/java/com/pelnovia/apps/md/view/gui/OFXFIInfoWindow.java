/*
 * Shows the online banking or bill pay connection of one account and lets the user replace it,
 * disconnect it, reset download sync, change the PIN or refresh the institution's profile. The
 * constructor builds the layout and registers itself on every button, and actionPerformed
 * dispatches on the event source. The mode chosen at construction decides which service
 * getOnlineService returns, and so drives the title, the info panel and what disconnectService
 * clears. fiInfoChanged reloads the panel and the PIN button state after construction, after a
 * refresh, after a new connection and whenever onlineInfoModified is called.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.OnlineAccountMapping;
import com.zaltaria.pelnovia.model.OnlineInfo;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.olb.OnlineConnectionMode;
import com.pelnovia.apps.md.view.gui.ofxsetup.OFXSignupWizard;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Dialog bound to one account and one connection mode for its whole life.
 */
public class OFXFIInfoWindow extends SecondaryDialog implements ActionListener {

  private PelnoviaGUI mdGUI;
  private AccountBook book;
  private Account account;
  private MDAccountProxy acctProxy;
  /**
   * BANKING selects the account's banking service; any other value selects its bill pay service.
   */
  private OnlineConnectionMode mode;

  private JButton doneButton;
  private JButton changeFIButton;
  private JButton disconnectFIButton, changePINButton, refreshFIButton;
  private JButton resetSyncButton;

  private OFXConnectionInfoPanel connInfoPanel;

  public OFXFIInfoWindow(PelnoviaGUI mdGUI, Frame parent, AccountBook book, Account account,
                         OnlineConnectionMode mode) {
    super(mdGUI, parent,
            mdGUI.getStr(mode == OnlineConnectionMode.BANKING ? "olb_service" : "olbp_service"),
            true);

    this.account = account;
    // The proxy is flagged for bill pay only in BILLPAY mode and is passed on to PIN changes and
    // user ID lookups.
    acctProxy = new MDAccountProxy(account, mode == OnlineConnectionMode.BILLPAY);
    this.mode = mode;
    this.mdGUI = mdGUI;
    this.book = book;

    // cmds
    doneButton = new JButton(mdGUI.getStr("done"));
    changeFIButton = new JButton(mdGUI.getStr("olb_chg_conn"));
    disconnectFIButton = new JButton(mdGUI.getStr("olb_disconnect"));
    resetSyncButton =  new JButton(mdGUI.getStr("olb_reset_sync"));

    connInfoPanel = new OFXConnectionInfoPanel(mdGUI);
    changePINButton = new JButton(mdGUI.getStr("olb_change_pin"));
    // Stays disabled until fiInfoChanged finds a realm that allows PIN changes.
    changePINButton.setEnabled(false);
    refreshFIButton = new JButton(mdGUI.getStr("olb_refresh_fi"));

    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(new EmptyBorder(15, 15, 15, 15));

    // Explanation text spans both columns of row 1, the info panel sits in row 2 and the button
    // row fills row 3.
    p.add(new JTextPanel(mdGUI.getStr("olb_new_conn_expl")), GridC.getc(1, 1).colspan(2).fillboth());

    JPanel bp = new JPanel(new GridBagLayout());
    p.add(connInfoPanel, GridC.getc(1, 2).wy(1.0f).west());
    bp.add(changeFIButton, GridC.getc(0, 0).insets(0, 0, 0, 10));
    bp.add(disconnectFIButton, GridC.getc(1, 0).insets(0, 0, 0, 10));
    bp.add(resetSyncButton, GridC.getc(2, 0).insets(0, 0, 0, 10));
    bp.add(changePINButton, GridC.getc(3, 0).insets(0, 0, 0, 10));
    bp.add(refreshFIButton, GridC.getc(4, 0).insets(0, 0, 0, 30));
    // Only the Done button gets horizontal weight and east anchoring, so it sits at the right,
    // apart from the others.
    bp.add(doneButton, GridC.getc(5, 0).wx(1.0f).east());
    p.add(bp, GridC.getc(1, 3).colspan(2).wx(1.0f).fillx());

    getContentPane().add(p);

    changeFIButton.addActionListener(this);
    disconnectFIButton.addActionListener(this);
    changePINButton.addActionListener(this);
    refreshFIButton.addActionListener(this);
    doneButton.addActionListener(this);
    resetSyncButton.addActionListener(this);

    // Filled before window setup so the panel holds the service details and the PIN button is set
    // before the dialog is shown.
    fiInfoChanged();
    AwtUtil.setupWindow(this, parent);
  }

  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    if (src == changeFIButton) {
      getNewConnection();
    } else if (src == disconnectFIButton) {
      disconnectService();
    } else if (src == changePINButton) {
      changePIN();
    } else if (src == refreshFIButton) {
      refreshFI();
    } else if (src == doneButton) {
      goAwayNow();
    } else if (src == resetSyncButton) {
      resetSynchronization();
    }
  }
  
  /**
   * Clears the last-update dates of the account's downloaded transaction list and syncs that list,
   * so later downloads are not limited by the old dates, then tells the user.
   */
  private void resetSynchronization() {
    OnlineTxnList txns = account.getDownloadedTxns();
    txns.resetLastUpdateDates();
    txns.syncItem();
    
    mdGUI.showInfoMessage(this, mdGUI.getStr("download_sync_reset_msg"));
  }

  private OnlineService getOnlineService() {
    if (mode == OnlineConnectionMode.BANKING) {
      return account.getBankingFI();
    } else {
      return account.getBillPayFI();
    }
  }

  /**
   * Marks the profile as needing an update before asking the connection to refresh, so the refresh
   * fetches it again. Any exception becomes an error message, with a stack trace when Main.DEBUG
   * is set, and the finally block reloads the panel whether the refresh worked or not.
   */
  private void refreshFI() {
    boolean success = false;
    try {
      OnlineService srv = getOnlineService();
      srv.setProfileUpdateNeeded();
      mdGUI.getOnlineManager().getConnection(srv).refreshServiceInfo();
    } catch (Exception e) {
      if (Main.DEBUG) {
        System.err.println("Got exception: " + e);
        e.printStackTrace(System.err);
      }
      mdGUI.showErrorMessage(mdGUI.getStr("error") + ": " + e);
    } finally {
      fiInfoChanged();
    }
  }

  /**
   * Loads the current service into the info panel and enables the PIN button if any realm allows
   * PIN changes; the loop stops at the first such realm. For realms A (no) and B (yes) the button
   * is enabled; with no realms it stays disabled. The refresh button is re-enabled every time.
   */
  private void fiInfoChanged() {
    OnlineService fi = getOnlineService();
    connInfoPanel.setFI(fi);

    // if even 1 realm allows PIN changes, enable.
    boolean canChangePin = false;
    for (String realm : fi.getRealms()) {
      if (fi.getUserCanChangePIN(realm)) {
        canChangePin = true; // enable button
        break;
      }
    }

    changePINButton.setEnabled(canChangePin);
    refreshFIButton.setEnabled(true);
  }

  /**
   * Attempts to change the PIN
   */
  private void changePIN() {
    // One window is reused for every realm. Each realm gets its user ID stored back and is set on
    // the window, but the window is only shown for realms that allow PIN changes, and a cancel
    // ends the loop so later realms are skipped.
    OnlineService fi = getOnlineService();
    if (fi == null) {
      // there is no appropriate service - cannot change PIN
      return;
    }
    // display the window
    OFXChangePINWindow chgPinWin = new OFXChangePINWindow(mdGUI, AwtUtil.getFrame(this), fi, acctProxy);
    // for each realm, see if we are permitted to change PINs
    for (String realm : fi.getRealms()) {
      // remember to get the old UserId for *every* realm
      // because we're going to hand off fi to OFXChangePINWindow
      fi.setUserId(realm, acctProxy, fi.getUserId(realm, acctProxy));
      chgPinWin.setRealm(realm);
      if (fi.getUserCanChangePIN(realm)) {
        chgPinWin.setVisible(true); // waits for change or cancel.
        if (chgPinWin.wasCancelled()) {
          return;   // don't bother with next realm
        }
        // otherwise try for next realm
      }
    }
  }

  /**
   * Returns the account number as text when it is positive, otherwise the UUID; 1234 gives "1234",
   * while 0 or -1 give the UUID.
   */
  private String getAccountKey() {
    int acctNum = account.getAccountNum();
    if (acctNum <= 0) { // no account number assigned, fall back to the UUID
      return account.getUUID();
    }
    return String.valueOf(acctNum);
  }

  /**
   * Disconnects after the user confirms, then closes the dialog. Banking clears cached logins, the
   * online ID, the banking service and the account mapping; bill pay only clears the bill pay
   * service. Either way the service is deleted when no account uses it anymore.
   */
  private void disconnectService() {
    if (mode == OnlineConnectionMode.BANKING) {     // only do this if in banking mode, not bill pay.
      boolean disconnect = mdGUI.askQuestion(mdGUI.getStr("olb_disconnect_q"));
      if (disconnect) {
        OnlineService theServ = account.getBankingFI();
        String realm = theServ.getMsgSetSignonRealm(account.getOFXAccountMsgType());
        // Cached logins are cleared under both key forms; with realm R and account number 42 the
        // first key is "ofx:R::42", and the second uses the OFX account key instead.
        String authKey = "ofx:" + realm + "::" + getAccountKey();
        String authKey2 = "ofx:" + realm + "::" + account.getOFXAccountKey();
        theServ.cacheAuthentication(authKey, null);
        theServ.cacheAuthentication(authKey2, null);
        // remove the service id for banking
        account.setOnlineIDForServiceID(theServ.getTIKServiceID(), null);
        // Must happen before isRemovableFi, which scans every account including this one; while
        // this account still points at the service, the service would count as in use and never be
        // deleted.
        account.setBankingFI(null);
        OnlineAccountMapping mapping = new OnlineAccountMapping(book, theServ);
        // Clears the link from the account's OFX number to a local account, then syncs the
        // mapping.
        mapping.setMapping(account.getOFXAccountNumber(), null);
        mapping.syncItem();
        if (isRemovableFi(theServ)) {
          removeFi(theServ);
        }
        goAway();
      }
    } else if (mode == OnlineConnectionMode.BILLPAY) {
      boolean disconnect = mdGUI.askQuestion(mdGUI.getStr("olbp_disconnect_q"));
      if (disconnect) {
        OnlineService theServ = account.getBillPayFI();
        // remove the service id for bill pay
        account.setBillPayFI(null);
        if (isRemovableFi(theServ)) {
          removeFi(theServ);
        }
        goAway();
      }
    }

  }

  /**
   * Walks every account under the book root and returns false at the first banking or bill pay
   * service that isSameAs the given one; true means no account uses it.
   */
  private boolean isRemovableFi(OnlineService theServ) {
    Account root = account.getRootAccount();
    String fiid = theServ.getFIId();
    String fiOrg = theServ.getFIOrg();

    for (Account a : AccountUtil.allMatchesForSearch(book.getRootAccount(), AcctFilter.ALL_ACCOUNTS_FILTER)) {
      OnlineService serv = a.getBankingFI();
      if (serv != null) {
        if (serv.isSameAs(theServ)) {
          return false;
        }
      }

      serv = a.getBillPayFI();
      if (serv != null) {
        if (serv.isSameAs(theServ)) {
          return false;
        }
      }
    }
    return true; // no other accounts reference this serv.

  }

  private void removeFi(OnlineService theServ) {
    theServ.deleteItem();
  }

  /**
   * Runs the signup wizard for this account and mode, then reloads the panel from whatever service
   * the account holds afterwards.
   */
  private void getNewConnection() {
    OFXSignupWizard wiz = new OFXSignupWizard(AwtUtil.getFrame(this), mdGUI,
            mdGUI.getCurrentBook(), account, mode);
    wiz.doIt();
    fiInfoChanged();
  }

  /**
   * The argument is ignored; any change triggers a reload.
   */
  public void onlineInfoModified(OnlineInfo info) {
    // update the info here regardless of which account it belongs to
    fiInfoChanged();
  }

}
