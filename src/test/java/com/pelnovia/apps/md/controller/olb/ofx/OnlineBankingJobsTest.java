package com.pelnovia.apps.md.controller.olb.ofx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovia.apps.md.controller.LocalStorageCipher;
import com.pelnovia.apps.md.view.gui.MDAccountProxy;
import com.zaltaria.internal.AccountBookFileStorage;
import com.zaltaria.internal.AccountBookStorage;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlineMail;
import com.zaltaria.pelnovia.model.OnlinePayee;
import com.zaltaria.pelnovia.model.OnlinePayment;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.model.OnlineTxn;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.zaltaria.pelnovia.model.UndoableChange;
import com.zaltaria.pelnovia.online.ErrorMessage;
import com.zaltaria.pelnovia.online.InstitutionInfo;
import com.zaltaria.pelnovia.online.OFXAuthInfo;
import com.zaltaria.pelnovia.online.OnlineBankingUI;
import com.zaltaria.pelnovia.online.OnlineTxnMerger;
import java.io.File;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ofxbank.StandInBank;

/** Online banking jobs through OFXConnection against the stand-in bank on this machine. */
class OnlineBankingJobsTest {

  @TempDir Path tmp;
  StandInBank bank;
  AccountBook book;
  OnlineService svc;
  Account checking;
  UI ui = new UI();

  /** The user's side of a session: the PIN typed in, errors shown, statements received. */
  class UI implements OnlineBankingUI {
    String pin = "1234";
    List<ErrorMessage> errors = new ArrayList<>();

    public OFXAuthInfo authenticateUser(OnlineService s, String realm, OnlineAccountProxy a) { return new OFXAuthInfo("demo", pin); }
    public OnlineAccountProxy selectBankAccount(OnlineService s, String id) { return null; }
    public OnlineAccountProxy selectCreditCardAccount(OnlineService s, String id) { return null; }
    public OnlineAccountProxy selectInvestmentAccount(OnlineService s, String id) { return null; }
    public CurrencyType matchSecurity(OnlineService s, String id, String type, String name) { return null; }
    public void setPlaidItemStatus(InstitutionInfo i, OnlineAccountProxy a, String item, boolean relink) {}
    public void showOFXError(ErrorMessage msg) { errors.add(msg); }
    public String getClientUID(OnlineService s, OFXAuthInfo auth) { return "test-client"; }
    public void recordUndoableChange(UndoableChange change) { change.redo(); } // as the undo manager records it
    public String getResourceString(String key) { return key; }
    public DateFormat getShortDateFormat() { return DateFormat.getDateInstance(DateFormat.SHORT); }

    /** As the program's online UI does on a statement: drop what the register holds, add the rest. */
    public void receivedStatement(OnlineAccountProxy proxy) {
      Account acct = proxy.getAccount();
      OnlineTxnList list = acct.getDownloadedTxns();
      List<OnlineTxn> fresh = new ArrayList<>();
      for (int i = 0; i < list.getTxnCount(); i++) {
        if (OnlineTxnMerger.findMatchedTxn(list.getTxn(i), acct) == null) fresh.add(list.getTxn(i));
      }
      for (OnlineTxn t : new OnlineTxnMerger(this, acct).mergeTransactionsIntoRegister(fresh)) list.removeTxn(t);
      while (list.getTxnCount() > 0) list.removeTxn(0);
    }
  }

  @BeforeEach
  void setUp() throws Exception {
    bank = new StandInBank(0);
    bank.start();
    File folder = new File(tmp.toFile(), "Home.pelnovia");
    book = AccountBook.accountBookForFolder(folder);
    book.getRootFolder().mkdirs();
    AccountBookStorage storage = new AccountBookStorage(book, new AccountBookFileStorage(book, "", false,
        new LocalStorageCipher(LocalStorageCipher.generateNewMainKey(LocalStorageCipher.MDCipherLevel.GOOD))));
    storage.reload();
    book.setLocalStorage(storage);
    book.initializeNewEmptyAccounts("USD");

    svc = new OnlineService(book);
    svc.setFIName("Stand-in Bank");
    svc.setBootstrapURL(new java.net.URL(bank.getURL()));
    svc.setFIId(StandInBank.FI_ID);
    svc.setFIOrg(StandInBank.FI_ORG);
    svc.syncItem();

    checking = Account.makeAccount(book, Account.AccountType.BANK, book.getRootAccount());
    checking.setAccountName("Checking");
    checking.setOFXAccountNumber("1001");
    checking.setOFXBankID(StandInBank.ROUTING);
    checking.setOFXAccountType("CHECKING");
    checking.syncItem();
  }

  @AfterEach
  void tearDown() {
    bank.stop();
  }

  OFXConnection connect() throws Exception {
    return new OFXConnection(svc, ui);
  }

  int registerCount(Account acct) {
    return book.getTransactionSet().getTransactionsForAccount(acct).getSize();
  }

  @Test
  void downloadAddsNewTransactionsAndMatchesDuplicatesNextTime() throws Exception {
    OnlineAccountProxy proxy = new MDAccountProxy(checking);
    connect().getTransactions(proxy);
    assertEquals(List.of(), ui.errors);
    assertEquals(4, registerCount(checking));

    // the next statement overlaps the last one by 30 days: the old lines come again
    svc.setParameter("txn_download_overlap", 30);
    bank.addTransaction("1001", new Date(), -1500, "Coffee Shop");
    connect().getTransactions(proxy);
    assertEquals(5, registerCount(checking));
  }

  @Test
  void billIsPaidToAPayeeAndPayeeAdded() throws Exception {
    OnlineAccountProxy proxy = new MDAccountProxy(checking, true);
    OFXConnection con = connect();
    OnlinePayee payee = svc.getPayees(proxy).newPayee();
    payee.setPayeeName("Gas Works");
    payee.setAddr1("2 Pipe Rd");
    payee.setCity("Springfield");
    payee.setState("IL");
    payee.setPostalCode("62701");
    payee.setPhone("5550199");
    payee.setAccountNums(new String[] {"G-12"});
    con.createPayee(proxy, payee);
    assertTrue(bank.getPayeeNames().contains("Gas Works"), bank.getPayeeNames().toString());

    con.syncPayeeList(proxy);
    OnlinePayee listed = svc.getPayees(proxy).getPayeesByName("City Water").get(0);
    OnlinePayment pmt = svc.getPayments(proxy).newPayment(listed);
    pmt.setAmount("42.50");
    pmt.setDateDue(System.currentTimeMillis() + 3 * 24L * 3600 * 1000);
    pmt.setCustomerAcct("W-778");
    con.createPayment(proxy, pmt, listed);
    assertEquals(List.of(), ui.errors);
    assertEquals(1, bank.getPaymentCount());
  }

  @Test
  void mailIsSent() throws Exception {
    OnlineMail mail = svc.getMail().newMail();
    mail.setDateCreated(System.currentTimeMillis());
    mail.setFrom("demo");
    mail.setTo("Stand-in Bank");
    mail.setSubject("Card lost");
    mail.setMessage("Please block my card.");
    connect().createNewMail(new MDAccountProxy(checking), mail);
    assertEquals(List.of(), ui.errors);
    assertTrue(bank.getMailSubjects().contains("Card lost"), bank.getMailSubjects().toString());
  }

  @Test
  void pinIsChanged() throws Exception {
    connect().changePIN(new OFXAuthInfo("demo", "1234"), "5678");
    assertEquals(List.of(), ui.errors);
    assertEquals("5678", bank.getPIN("demo"));
  }

  @Test
  void wrongPinIsRefusedWithItsMessage() throws Exception {
    ui.pin = "0000";
    connect().getTransactions(new MDAccountProxy(checking));
    assertEquals(0, registerCount(checking));
    assertEquals(1, ui.errors.size(), ui.errors.toString());
    assertEquals(ErrorMessage.Codes.OFX_INVALID_SIGNON_ERRCODE, ui.errors.get(0).getErrorCode());
    assertEquals("Signon invalid", ui.errors.get(0).getErrorMessage());
    assertEquals("1234", bank.getPIN("demo"));
  }
}
