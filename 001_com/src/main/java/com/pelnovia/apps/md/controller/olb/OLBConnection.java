package com.pelnovia.apps.md.controller.olb;

import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlineMail;
import com.zaltaria.pelnovia.model.OnlinePayee;
import com.zaltaria.pelnovia.model.OnlinePayment;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.online.OFXAuthInfo;
import com.zaltaria.pelnovia.online.OnlineBankingUI;

import java.io.Writer;

/**
 * A connection to one online banking service (an OFX server or an aggregated "Plus" service):
 * the service and the user-interface callbacks it reports to, and the operations OnlineManager
 * runs on any kind of connection (account list, transaction download, bill payment, payees,
 * mail, PIN change).
 */
public abstract class OLBConnection {
  /** The service this connection talks to (may be null for a bare connection) */
  protected OnlineService service;
  /** Callbacks into the user interface */
  protected OnlineBankingUI ui;
  /** If non-null, the messages sent and received are copied here */
  protected Writer debugOut = null;

  /**
   * Neither argument is checked; service may be null for a bare connection.
   */
  public OLBConnection(OnlineService service, OnlineBankingUI ui) {
    this.service = service;
    this.ui = ui;
  }

  /** Copies the messages sent to and received from the service to the given writer (null: none). */
  public void setDebugWriter(Writer out) {
    // Replaces any earlier writer; null stops the copying.
    this.debugOut = out;
  }

  public OnlineService getService() {
    return service;
  }

  /**
   * Called before each operation to make sure the connection can authenticate. The general
   * connection needs no set-up; subclasses that need more (e.g. an up-to-date FI profile) extend
   * this.
   */
  protected synchronized void initSecureServices() throws Exception {
  }

  /** Identifies the institution; stored with downloaded transactions. */
  public abstract String getFIID();

  /** Refreshes the list of accounts available from the service; true if it was updated. */
  public abstract boolean updateAccountList() throws Exception;

  /** Refreshes the service's profile (the message sets and options it supports). */
  public abstract void refreshServiceInfo() throws Exception;

  /**
   * Sets newPIN for the sign-on described by auth.
   */
  public abstract void changePIN(OFXAuthInfo auth, String newPIN) throws Exception;

  /** Downloads the transactions of the account since its download start date. */
  public abstract void getTransactions(OnlineAccountProxy account) throws Exception;

  /**
   * Exchanges mail for the account with the service.
   */
  public abstract void syncMail(OnlineAccountProxy account) throws Exception;

  public abstract void createNewMail(OnlineAccountProxy account, OnlineMail msg) throws Exception;

  /**
   * Brings the account's payee list in line with the service's.
   */
  public abstract void syncPayeeList(OnlineAccountProxy account) throws Exception;

  public abstract void createPayee(OnlineAccountProxy account, OnlinePayee payee) throws Exception;

  public abstract void modifyPayee(OnlineAccountProxy account, OnlinePayee payee) throws Exception;

  public abstract void removePayee(OnlineAccountProxy account, OnlinePayee payee) throws Exception;

  public abstract void syncPaymentList(OnlineAccountProxy account) throws Exception;

  public abstract void refreshPaymentList(OnlineAccountProxy account) throws Exception;

  /**
   * Sends a new payment to the given payee and returns the payment that results.
   */
  public abstract OnlinePayment createPayment(OnlineAccountProxy account, OnlinePayment payment,
                                              OnlinePayee payee) throws Exception;

  /**
   * Sends the changes of an existing payment and returns the payment that results.
   */
  public abstract OnlinePayment editPayment(OnlineAccountProxy account, OnlinePayment payment) throws Exception;

  public abstract void removePayment(OnlineAccountProxy account, OnlinePayment payment) throws Exception;
}
