/*
 * Holds the shared state of the OFX signup wizard and opens it with OFXChooseFIPanel as the first
 * page. Later pages read and write the chosen service, account, mode and numbers through the
 * package-private accessors, and OFXSignupMessagePanel applies them to the account at the end. The
 * signup mode chooses the title and stays available for pages to query, while the OFX mode string
 * starts as "both".
 */
package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.OnlineService;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OnlineManager;
import com.pelnovia.apps.md.view.gui.Wizard;

import java.awt.Frame;

public class OFXSignupWizard {

    private PelnoviaGUI mdGUI;
    private AccountBook book;

    private OnlineService service = null;
    private Account account = null;
    private String routingNum = null;
    private String accountNum = null;
    private String accountType = null;
    private String bpRoutingNum = null;
    private String bpAccountNum = null;
    private String bpAccountType = null;
    private String brokerID = null;
    private String customerId = null;
    /**
     * A negative value means no explicit choice, so getOFXDownloadMsgSet derives one from the
     * current account.
     */
    private int ofxDownloadMsgSet = -1;

    private Wizard wizard;
    private int signupMode;
    private String mode;

    /**
     * Mode 0 uses the olb_signup_wizard title and any other value uses olbp_signup_wizard. The
     * download message set is seeded from the default account.
     */
    public OFXSignupWizard(Frame parentFrame, PelnoviaGUI mdGUI, AccountBook book, Account defaultAccount, int mode) {
        this.signupMode = mode;
        this.mode = "both";

        this.account = defaultAccount;
        
        this.ofxDownloadMsgSet = OnlineManager.defaultMessageSetForAccount(defaultAccount);
        this.mdGUI = mdGUI;
        this.book = book;
        String title = mode == 0 ?
                mdGUI.getStr("olb_signup_wizard") : mdGUI.getStr("olbp_signup_wizard");
        wizard = new Wizard(parentFrame, mdGUI, title, new OFXChooseFIPanel(mdGUI, this), true);
    }

    int getSignupMode() {
        return signupMode;
    }

    OnlineService getCurrentService() {
        return service;
    }

    void setOFXMode(String mode) {
        this.mode = mode;
    }

    String getOFXMode() {
        return mode;
    }

    void setCurrentService(OnlineService newService) {
        this.service = newService;
    }

    Account getAccount() {
        return account;
    }

    void setAccount(Account newAccount) {
        this.account = newAccount;
    }

    String getBrokerID() {
        return brokerID;
    }

    void setBrokerID(String brokerID) {
        this.brokerID = brokerID;
    }

    String getRoutingNum() {
        return routingNum;
    }

    void setRoutingNum(String newRoutingNum) {
        this.routingNum = newRoutingNum;
    }

    String getAccountNum() {
        return accountNum;
    }

    void setAccountNum(String newAccountNum) {
        this.accountNum = newAccountNum;
    }

    String getAccountType() {
        return accountType;
    }

    void setAccountType(String newAcctType) {
        this.accountType = newAcctType;
    }

    /**
     * Each bill-pay getter returns the banking value while its own field is null, so setting only
     * the banking numbers fills both.
     */
    String getBillpayRoutingNum() {
        return this.bpRoutingNum == null ? routingNum : bpRoutingNum;
    }

    void setBillpayRoutingNum(String newRoutingNum) {
        this.bpRoutingNum = newRoutingNum;
    }

    String getBillpayAccountNum() {
        return this.bpAccountNum == null ? accountNum : bpAccountNum;
    }

    void setBillpayAccountNum(String newAccountNum) {
        this.bpAccountNum = newAccountNum;
    }

    String getBillpayAccountType() {
        return this.bpAccountType == null ? this.accountType : bpAccountType;
    }

    void setBillpayAccountType(String newAcctType) {
        this.bpAccountType = newAcctType;
    }

    String getCustomerId() {
        return customerId;
    }

    void setCustomerId(String newCustId) {
        this.customerId = newCustId;
    }

    /**
     * Shows the wizard built in the constructor.
     */
    public void doIt() {
        wizard.setVisible(true);
    }

    public void setOFXDownloadMsgSet(int msgset){
        this.ofxDownloadMsgSet = msgset;
    }

    /**
     * A negative value, for example one set through setOFXDownloadMsgSet(-1), makes the result
     * follow whichever account is current at call time rather than the one given at construction.
     */
    public int getOFXDownloadMsgSet(){
        if (ofxDownloadMsgSet < 0) {
            return OnlineManager.defaultMessageSetForAccount(getAccount());
        } else {
            return ofxDownloadMsgSet;
        }
    }

}
