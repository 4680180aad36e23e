package com.pelnovia.apps.md.controller.olb.plaid;

import com.pelnovia.apps.md.controller.MDPlus;
import com.pelnovia.apps.md.controller.olb.OLBConnection;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlineMail;
import com.zaltaria.pelnovia.model.OnlinePayee;
import com.zaltaria.pelnovia.model.OnlinePayment;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.online.InstitutionInfo;
import com.zaltaria.pelnovia.online.OFXAuthInfo;
import com.zaltaria.pelnovia.online.OnlineBankingUI;
import com.zaltaria.tiksync.SyncRecord;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the connection to the vendor's "Plus" aggregation service (bank links made through
 * Plaid), which cannot be reached from here. It holds no linked items; every operation that would
 * need the service fails with "not available", and its licence (MDPlus) answers not paid.
 */
public class PlaidConnection extends OLBConnection {
  /** TIK service id of the Plus service in a data file */
  public static final String PLAID_SERVICE_ID = "md:plaid";

  /** What the service knows about one linked bank login ("item"). */
  public static class ItemAccessInfo {
    private final String itemID;
    private final Map<String, String> info = new HashMap<>();

    public ItemAccessInfo(String itemID) {
      this.itemID = itemID;
    }

    public String getItemID() {
      return itemID;
    }

    public String getStr(String key, String defaultValue) {
      return info.getOrDefault(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
      try {
        // A missing key (null), a value that is not a number, or one outside the long range all
        // give defaultValue.
        return Long.parseLong(info.get(key));
      } catch (Exception e) {
        return defaultValue;
      }
    }
  }

  public PlaidConnection(AccountBook book, OnlineBankingUI ui) {
    super(getPlaidService(book), ui);
  }

  /**
   * The data file's Plus service; a file that has none gets an empty one that is not saved (the
   * Plus windows list its accounts: none).
   */
  public static OnlineService getPlaidService(AccountBook book) {
    // A null book gives a null service. getFIID and getMDPlusLicense both allow for a connection
    // with no service.
    if (book == null) {
      return null;
    }
    // The first service whose TIK id is PLAID_SERVICE_ID is used. Any later one with the same id
    // is ignored.
    for (OnlineService svc : book.getOnlineInfo().getAllServices()) {
      if (PLAID_SERVICE_ID.equals(svc.getTIKServiceID())) {
        return svc;
      }
    }
    // Each call on a file without a Plus service builds a new OnlineService, so two calls never
    // return the same object.
    OnlineService svc = new OnlineService(book);
    svc.setParameter(OnlineService.ITEM_KEY_FI_TIK_ID, PLAID_SERVICE_ID);
    return svc;
  }

  public MDPlus.MDPlusLicense getMDPlusLicense() throws Exception {
    // With no service the licence is asked for a null book.
    return MDPlus.singleton().getLicenseForBook(service == null ? null : service.getBook(), false);
  }

  /** Linked items by item id: none. */
  public Map<String, ItemAccessInfo> getAccessTokensByItemID() {
    // The empty map is immutable, so callers must not add to it.
    return Collections.emptyMap();
  }

  /** The service's record of a linked item (its institution under "inst"); null: not linked. */
  public SyncRecord getItemInfo(String itemID) {
    return null;
  }

  public InstitutionInfo getInstitutionInfo(String institutionID) {
    return null;
  }

  /** Re-reads the linked items from the service: there are none to refresh. */
  public void refreshItemInfo(boolean force) {
  }

  /** Unlinks the item at the service; returns whether it was removed. */
  public boolean removeItem(ItemAccessInfo item) throws Exception {
    // This never returns true or false; callers get the exception instead.
    throw notAvailable();
  }

  /** Token for re-linking an item in the browser; null: none. */
  public String getUpdateLinkToken(String itemID) throws Exception {
    return null;
  }

  /**
   * A new exception is made on each call, so its stack trace names the operation that asked for
   * it.
   */
  private static Exception notAvailable() {
    return new Exception("The Plus service is not available");
  }

  @Override
  public String getFIID() {
    // A service found by getPlaidService has the TIK id PLAID_SERVICE_ID, giving "plaid:md:plaid".
    // With no service the id is "plaid:".
    return "plaid:" + (service == null ? "" : service.getTIKServiceID());
  }

  @Override
  public boolean updateAccountList() throws Exception { throw notAvailable(); }

  @Override
  public void refreshServiceInfo() throws Exception { throw notAvailable(); }

  @Override
  public void changePIN(OFXAuthInfo auth, String newPIN) throws Exception { throw notAvailable(); }

  @Override
  public void getTransactions(OnlineAccountProxy account) throws Exception { throw notAvailable(); }

  @Override
  public void syncMail(OnlineAccountProxy account) throws Exception { throw notAvailable(); }

  @Override
  public void createNewMail(OnlineAccountProxy account, OnlineMail msg) throws Exception { throw notAvailable(); }

  @Override
  public void syncPayeeList(OnlineAccountProxy account) throws Exception { throw notAvailable(); }

  @Override
  public void createPayee(OnlineAccountProxy account, OnlinePayee payee) throws Exception { throw notAvailable(); }

  @Override
  public void modifyPayee(OnlineAccountProxy account, OnlinePayee payee) throws Exception { throw notAvailable(); }

  @Override
  public void removePayee(OnlineAccountProxy account, OnlinePayee payee) throws Exception { throw notAvailable(); }

  @Override
  public void syncPaymentList(OnlineAccountProxy account) throws Exception { throw notAvailable(); }

  @Override
  public void refreshPaymentList(OnlineAccountProxy account) throws Exception { throw notAvailable(); }

  @Override
  public OnlinePayment createPayment(OnlineAccountProxy account, OnlinePayment payment,
                                     OnlinePayee payee) throws Exception { throw notAvailable(); }

  @Override
  public OnlinePayment editPayment(OnlineAccountProxy account, OnlinePayment payment) throws Exception { throw notAvailable(); }

  @Override
  public void removePayment(OnlineAccountProxy account, OnlinePayment payment) throws Exception { throw notAvailable(); }
}
