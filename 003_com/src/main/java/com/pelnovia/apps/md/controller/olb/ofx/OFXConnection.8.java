/*
 * Applies parsed OFX server responses to the app's online-banking model. Each nested handler walks
 * the subtags of one message-set response. It passes every transaction wrapper (a tag whose name
 * ends in TRNRS) to status checking. It then routes statement, security-list, payee and payment
 * content to methods on the enclosing connection. The handlers share the connection's UI, service,
 * date formatter and account cache. They find their destination account through locateAccount.
 */
package com.pelnovia.apps.md.controller.olb.ofx;

import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlinePayee;
import com.zaltaria.pelnovia.model.OnlinePayeeList;
import com.zaltaria.pelnovia.model.OnlinePayment;
import com.zaltaria.pelnovia.model.OnlinePaymentList;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.online.OnlineBankingUI;
import java.util.Date;
import java.util.HashMap;

public class OFXConnection {
  /**
   * When true, handlers print every response tag they recognize but do not process to standard
   * error.
   */
  public static boolean DEBUG = false;
  private OnlineBankingUI ui;
  private OnlineService service;
  /**
   * Used to parse the DTASOF value of investment statements; any exception while parsing is caught
   * and reported, and the statement keeps its default date.
   */
  private OFXDateFormatter dtFmt = null;

  /**
   * Keyed by the trimmed, lower-cased ACCTID; locateAccount checks it before asking the UI to pick
   * an account.
   */
  private HashMap accountCache = new HashMap();

  /**
   * Chooses the local account for an OFX account tag: a cache hit wins, otherwise the tag name
   * picks the UI selector. For example, ACCTID " 12AB " is looked up as "12ab". A null tag or an
   * unrecognized tag name returns null, and so does a selector that finds nothing.
   */
  private OnlineAccountProxy locateAccount(OFXTag acctTag) {
    if (acctTag == null) {
      return null;
    }
    String name = acctTag.getName().toUpperCase();
    acctTag.getStrSubTag("ACCTTYPE", "BANK");
    String acctID = acctTag.getStrSubTag("ACCTID", "").trim().toLowerCase();
    OnlineAccountProxy acct = (OnlineAccountProxy) this.accountCache.get(acctID);
    if (acct != null) {
      return acct;
    }
    // Credit-card tags pass the ACCTID exactly as received, without the trimming and lower-casing
    // that bank and investment tags get.
    if ((name.equals("CCACCTFROM")) || (name.equals("CCACCTTO"))) {
      return this.ui.selectCreditCardAccount(this.service, acctTag.getStrSubTag("ACCTID", ""));
    }
    if ((name.equals("BANKACCTFROM")) || (name.equals("BANKACCTTO"))) {
      return this.ui.selectBankAccount(this.service, acctID);
    } else if ((name.equals("INVACCTFROM")) || (name.equals("INVACCTTO"))) {
      return this.ui.selectInvestmentAccount(this.service, acctID);
    } else {
      System.err.println("Unrecognized account ID tag: " + acctTag);
    }

    return null;
  }

  /**
   * Handles the bank message set; only statement responses are applied, and the other recognized
   * wrappers are just logged under DEBUG. It always returns true, whatever the statuses were.
   */
  private class BankRSHandler extends OFXResponseHandler {

    public boolean handleResponseTag(OFXTag response) {
      for (int i = 0; i < response.getSubTagCount(); i++) {
        OFXTag rsTag = response.getSubTag(i);
        String name = rsTag.getName().toUpperCase();
        // The status is checked before the content, for every wrapper, including those that are
        // only logged.
        if (name.endsWith("TRNRS")) {
          OFXConnection.this.checkMsgStatus(rsTag, null);
        }
        if (name.equals("STMTTRNRS")) {
          OFXTag stmtRS = rsTag.getSubTag("STMTRS");
          if (stmtRS != null) {
            // The destination comes from BANKACCTFROM inside STMTRS; without a match the statement
            // is skipped rather than applied to a wrong account.
            OnlineAccountProxy acct = OFXConnection.this.locateAccount(stmtRS.getSubTag("BANKACCTFROM"));
            if (acct != null) {
              OFXConnection.this.processStatementResponse(stmtRS, acct);
            } else {
              System.err.println("Skipping statement data because no destination account was found!");
            }
          }
        } else if (name.equals("STMTENDTRNRS")) {
          if (OFXConnection.DEBUG)
            System.err.println("Extra tag: " + rsTag);
        } else if (name.equals("INTRATRNRS")) {
          if (OFXConnection.DEBUG)
            System.err.println("Extra tag: " + rsTag);
        } else if (name.equals("RECINTRATRNRS")) {
          if (OFXConnection.DEBUG)
            System.err.println("Extra tag: " + rsTag);
        } else if (name.equals("STPCHKTRNRS")) {
          if (OFXConnection.DEBUG)
            System.err.println("Extra tag: " + rsTag);
        } else if (name.equals("BANKMAILTRNRS")) {
          if (OFXConnection.DEBUG)
            System.err.println("Extra tag: " + rsTag);
        } else if (name.equals("BANKMAILSYNCRS")) {
          if (OFXConnection.DEBUG)
            System.err.println("Extra tag: " + rsTag);
        } else if (name.equals("STPCHKSYNCRS")) {
          if (OFXConnection.DEBUG)
            System.err.println("Extra tag: " + rsTag);
        } else if (name.equals("INTRASYNCRS")) {
          if (OFXConnection.DEBUG)
            System.err.println("Extra tag: " + rsTag);
        } else if (name.equals("RECINTRASYNCRS")) {
          if (OFXConnection.DEBUG)
            System.err.println("Extra tag: " + rsTag);
        }
      }
      return true;
    }
  }

  /**
   * SECLISTTRNRS only carries status here; the securities themselves arrive in a sibling SECLIST
   * tag.
   */
  private class SecListRSHandler extends OFXResponseHandler {

    public boolean handleResponseTag(OFXTag response) {
      for (int i = 0; i < response.getSubTagCount(); i++) {
        OFXTag rsTag = response.getSubTag(i);
        String name = rsTag.getName().toUpperCase();
        if (name.endsWith("TRNRS")) {
          OFXConnection.this.checkMsgStatus(rsTag, null);
        }
        if (name.equals("SECLISTTRNRS")) {
          continue;
        } else if (name.equals("SECLIST")) {
          OFXConnection.this.processSecurityList(rsTag);
        } else if (OFXConnection.DEBUG)
          System.err.println("Extra tag: " + rsTag);

      }

      return true;
    }
  }

  /**
   * After its own pass over the subtags, it hands the same response to the bank handler, which
   * walks the subtags again and processes any bank statements found there. The bank handler's
   * result is returned.
   */
  private class InvestRSHandler extends OFXConnection.BankRSHandler {
    private InvestRSHandler() {
      super();
    }

    public boolean handleResponseTag(OFXTag response) {
      for (int i = 0; i < response.getSubTagCount(); i++) {
        OFXTag rsTag = response.getSubTag(i);
        String name = rsTag.getName().toUpperCase();
        if (name.endsWith("TRNRS")) {
          OFXConnection.this.checkMsgStatus(rsTag, null);
        }
        if (name.equals("INVSTMTTRNRS")) {
          OFXTag stmtRS = rsTag.getSubTag("INVSTMTRS");
          if (stmtRS != null) {
            OnlineAccountProxy acct = OFXConnection.this.locateAccount(stmtRS.getSubTag("INVACCTFROM"));
            if (acct != null) {
              processInvestmentStatement(stmtRS, acct);
            } else {
              System.err.println("Skipping statement data because no destination account was found!");
            }
          }
        } else if (name.equals("INVMAILTRNRS")) {
          if (OFXConnection.DEBUG)
            System.err.println("Extra tag: " + rsTag);
        } else if (name.equals("INVMAILSYNCRS")) {
          if (OFXConnection.DEBUG)
            System.err.println("Extra tag: " + rsTag);
        }
      }
      return super.handleResponseTag(response);
    }

    /**
     * Of the statement's parts, only INVTRANLIST is applied; positions, balances, open orders and
     * marketing info are skipped without logging. CURDEF and INVACCTFROM are expected and are
     * never logged. The UI is notified after the loop, even when no transaction list was present.
     */
    private void processInvestmentStatement(OFXTag stmtRS, OnlineAccountProxy account) {
      if (account == null) {
        if (OFXConnection.DEBUG)
          System.err.println("No account selected for statement");
        return;
      }

      // Defaults to the current time; it is replaced when a DTASOF tag parses.
      Date asofDate = new Date();
      for (int i = 0; i < stmtRS.getSubTagCount(); i++) {
        OFXTag subtag = stmtRS.getSubTag(i);
        if (subtag.hasName("DTASOF")) {
          try {
            asofDate = OFXConnection.this.dtFmt.parseDate(subtag.getStrValue().trim());
          } catch (Exception e) {
            System.err.println("Invalid date tag: " + subtag.getStrValue());
          }
        } else if (subtag.hasName("INVTRANLIST")) {
          OFXConnection.this.processTransactionList(subtag, account);
        } else if (subtag.hasName("INVPOSLIST")) {
        } else if (subtag.hasName("INVBAL")) {
        } else if (subtag.hasName("INVOOLIST")) {
        } else if (subtag.hasName("MKTGINFO")) {
        } else if ((OFXConnection.DEBUG) && (!subtag.hasName("CURDEF")) && (!subtag.hasName("INVACCTFROM"))) {
          System.err.println("Extra tag: " + subtag);
        }
      }
      OFXConnection.this.ui.receivedStatement(account);
    }
  }

  /**
   * Same shape as the bank handler, but a statement without a matching account is dropped
   * silently.
   */
  private class CCRSHandler extends OFXResponseHandler {

    public boolean handleResponseTag(OFXTag response) {
      for (int i = 0; i < response.getSubTagCount(); i++) {
        OFXTag rsTag = response.getSubTag(i);
        String name = rsTag.getName().toUpperCase();
        if (name.endsWith("TRNRS")) {
          OFXConnection.this.checkMsgStatus(rsTag, null);
        }
        if (name.equals("CCSTMTTRNRS")) {
          OFXTag stmtRS = rsTag.getSubTag("CCSTMTRS");
          if (stmtRS != null) {
            OnlineAccountProxy acct = OFXConnection.this.locateAccount(stmtRS.getSubTag("CCACCTFROM"));
            if (acct != null) {
              OFXConnection.this.processStatementResponse(stmtRS, acct);
            }
          }
        } else if ((name.equals("CCSTMTENDTRNRS")) &&
          (OFXConnection.DEBUG)) {
          System.err.println("Extra tag: " + rsTag);
        }
      }

      return true;
    }
  }

  // TOKEN2 takes precedence over TOKEN; a token of "-1" counts as no token
  private String getToken(OFXTag rsTag)
  {
    // Null is also returned when neither token subtag is present; callers store that as the list's
    // sync token.
    String token = null;

    if (rsTag.hasSubTag("TOKEN2"))
      token = rsTag.getStrSubTag("TOKEN2", null);
    else if (rsTag.hasSubTag("TOKEN")) {
      token = rsTag.getStrSubTag("TOKEN", null);
    }
    if ((token != null) && (token.equals("-1"))) {
      token = null;
    }
    return token;
  }

  /**
   * Handles bill-pay responses for the handler's context account. Sync responses (PAYEESYNCRS,
   * PMTSYNCRS) contain nested PAYEETRNRS/PMTTRNRS entries, and this method calls itself on them to
   * apply each one. Unknown tags are only logged under DEBUG, and it always returns true.
   */
  private class BillRSHandler extends OFXResponseHandler {

    public boolean handleResponseTag(OFXTag response) {
      OnlineAccountProxy account = getContextAccount();
      for (int i = 0; i < response.getSubTagCount(); i++) {
        OFXTag rsTag = response.getSubTag(i);
        String name = rsTag.getName().toUpperCase();
        OFXTransaction ofxTransaction = null;
        if (name.endsWith("TRNRS")) {
          // Keeps the transaction record from the status check so that a payment produced further
          // down can be attached to it.
          ofxTransaction = OFXConnection.this.checkMsgStatusAndGetTxn(rsTag, account);
        }
        if (name.equalsIgnoreCase("PAYEESYNCRS")) {
          OnlinePayeeList payees = this.service.getPayees(account);
          // A missing stored token means this is a full refresh, so existing payees are cleared
          // before the entries are applied.
          if (this.service.getPayeeListSyncToken(account) == null) {
            payees.clearAllPayees();
          }
          this.service.setPayeeListSyncToken(account, OFXConnection.this.getToken(rsTag));
          // LOSTSYNC drops the token just stored; the next payee sync then arrives with no token
          // and clears the list again.
          if (rsTag.getBoolSubTag("LOSTSYNC", false)) {
            this.service.setPayeeListSyncToken(account, null);
          }

          // The new token is stored before the nested entries are processed.
          handleResponseTag(rsTag);

          payees.syncItem();
        } else if (name.equals("PAYEETRNRS")) {
          // Exactly one of add, modify or delete is applied, checked in that order. A delete whose
          // PAYEELSTID matches no payee changes nothing.
          OnlinePayeeList payeeList = this.service.getPayees(account);
          if (rsTag.hasSubTag("PAYEERS")) {
            OFXConnection.this.updatePayeeFromResponse(account, rsTag.getSubTag("PAYEERS"), true);
          } else if (rsTag.hasSubTag("PAYEEMODRS")) {
            OFXConnection.this.updatePayeeFromResponse(account, rsTag.getSubTag("PAYEEMODRS"), true);
          } else if (rsTag.hasSubTag("PAYEEDELRS")) {
            OFXTag delRS = rsTag.getSubTag("PAYEEDELRS");
            String payeeListID = delRS.getStrSubTag("PAYEELSTID", null);
            if (payeeListID != null) {
              OnlinePayee oPayee = payeeList.getPayeeByListID(payeeListID);
              if (oPayee != null) {
                payeeList.removePayee(oPayee);
              }
            }
          }
          payeeList.syncItem();
        } else if (name.equals("PMTSYNCRS")) {
          // With no context account, the account is taken from BANKACCTFROM and made the context.
          // The nested call and later sibling tags then use it too.
          if (account == null) {
            account = OFXConnection.this.locateAccount(rsTag.getSubTag("BANKACCTFROM"));
            setContext(account, this.service, this.authInfo);
          }
          if (account == null) {
            if (OFXConnection.DEBUG) {
              System.err.println("Unable to determine which account the payment list belongs to!");
            }
            // Reported with status -1 and the key "fi_acct_assoc_error"; the payment entries are
            // then not applied.
            OFXConnection.this.addMessage(-1, "Unable to determine account for payment list", "fi_acct_assoc_error", null);
          }
          else {
            // Unlike the payee sync, the list is cleared and the nested entries are applied before
            // the new token is stored.
            if (this.service.getPaymentListSyncToken(account) == null) {
              this.service.getPayments(account).clearAllPayments();
            }
            handleResponseTag(rsTag);

            this.service.setPaymentListSyncToken(account, OFXConnection.this.getToken(rsTag));
            if (rsTag.getBoolSubTag("LOSTSYNC", false))
              this.service.setPaymentListSyncToken(account, null);
          }
        }
        else if (name.equals("PMTTRNRS")) {
          // Each handler returns the payment it affected. When the status check also produced a
          // transaction record, the payment is linked to it.
          OnlinePaymentList paymentList = this.service.getPayments(account);
          OnlinePayment payment = null;
          if (rsTag.hasSubTag("PMTRS")) {
            payment = OFXConnection.this.handleNewPayment(account, rsTag.getSubTag("PMTRS"), paymentList);
          } else if (rsTag.hasSubTag("PMTMODRS")) {
            payment = OFXConnection.this.handleModifyPayment(account, rsTag.getSubTag("PMTMODRS"), paymentList);
          } else if (rsTag.hasSubTag("PMTCANCRS")) {
            payment = OFXConnection.this.handleCancelPayment(rsTag.getSubTag("PMTCANCRS"), paymentList);
          }
          if ((payment != null) && (ofxTransaction != null))
            ofxTransaction.payment = payment;
        }
        else if (name.equals("RECPMTTRNRS")) {
          if (OFXConnection.DEBUG)
            System.err.println("Extra tag: " + rsTag);
        } else if (name.equals("PMTINQTRNRS")) {
          if (OFXConnection.DEBUG)
            System.err.println("Extra tag: " + rsTag);
        } else if (name.equals("PMTMAILTRNRS")) {
          if (OFXConnection.DEBUG)
            System.err.println("Extra tag: " + rsTag);
        } else if (name.equals("RECPMTSYNCRS")) {
          if (OFXConnection.DEBUG)
            System.err.println("Extra tag: " + rsTag);
        } else if (name.equals("PMTMAILSYNCRS")) {
          if (OFXConnection.DEBUG)
            System.err.println("Extra tag: " + rsTag);
        } else if (OFXConnection.DEBUG)
          System.err.println("Extra tag: " + rsTag);
      }
      return true;
    }
  }

  /**
   * Pairs an OFX request with its response. The handlers fill in the status, payment and payee
   * fields, and setResponse lets the response be attached after the request was built. msgStatus
   * starts at 0.
   */
  public class OFXTransaction {
    private OFXTag request;
    private OFXTag response;
    int msgStatus = 0;
    OnlinePayment payment = null;
    OnlinePayee payee = null;

    public OFXTransaction(OFXTag request, OFXTag response) {
      this.request = request;
      this.response = response;
    }

    public void setResponse(OFXTag response) {
      this.response = response;
    }

    public OFXTag getResponse() {
      return this.response;
    }
  }
}
