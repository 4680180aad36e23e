/*
 * Builds a dialog for one account's online bill payments, with an outbox tab and a payees tab.
 * Both tab panels receive the same service, account proxy and online manager, and they receive
 * this dialog as their window.
 */
package com.pelnovia.apps.md.view.gui.ofxbills;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.OnlineService;
import com.pelnovia.apps.md.view.gui.MDAccountProxy;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OnlineManager;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.AwtUtil;

import java.awt.Frame;

import javax.swing.JTabbedPane;

/**
 * The primary Bill Pay window for payments and payees in a given account
 */
public class BillPaymentWindow extends SecondaryDialog {
  private MDAccountProxy account;
  private JTabbedPane tabbedPane;
  private OnlineService svc;
  private PelnoviaGUI mdGUI;
  private OnlineManager om;

  public BillPaymentWindow(PelnoviaGUI mdGUI, Frame parent, OnlineService svc, Account acct, OnlineManager om) {
    super(mdGUI, parent, mdGUI.getStr("online_bills_title"), true);
    this.svc = svc;
    // The account is wrapped once, so both tab panels below work on the same proxy object.
    this.account = new MDAccountProxy(acct, true);
    this.mdGUI = mdGUI;
    this.om = om;
        
    tabbedPane = new JTabbedPane();
    tabbedPane.add(new ShowPaymentsPanel(mdGUI, svc, account, om, this), mdGUI.getStr("outbox"));
    tabbedPane.add(new ShowPayeesPanel(mdGUI, svc, account, om, this), mdGUI.getStr("payees"));
    getContentPane().add(tabbedPane);

    // Sizing to 630 by 500 relative to the parent runs only after the tabs are added to the
    // content pane.
    AwtUtil.setupWindow(this, 630, 500, parent);
  }
} // class BillPaymentWindow
