package com.pelnovia.apps.md.controller;

import com.zaltaria.pelnovia.model.AccountBook;

/**
 * Stand-in for the client of the vendor's "Plus" (aggregated connections) sign-up service, which
 * cannot be reached from here. There is no subscription: every licence reports the status NONE
 * (not paid), registration is refused and no link pages are offered.
 */
public class MDPlus {
  /** Where a data file stands in the Plus sign-up. */
  public enum SignupStatus { UNKNOWN, NONE, PENDING, CONFIRMED, SUBSCRIBED, ACTIVATED, EXPIRED }

  /** A status report of the sign-up service. */
  public static class Status {
    private final SignupStatus status;

    public Status(SignupStatus status) {
      this.status = status;
    }

    public SignupStatus getStatus() {
      return status;
    }
  }

  /**
   * One shared instance, created when the class loads.
   */
  private static final MDPlus SINGLETON = new MDPlus();

  public static MDPlus singleton() {
    return SINGLETON;
  }

  /** The Plus licence record of a data file. */
  public MDPlusLicense getLicenseForBook(AccountBook book, boolean createIfMissing) throws Exception {
    // Returns a new licence on every call, whatever the book or flag.
    return new MDPlusLicense();
  }

  /** The Plus licence of one data file; never paid here. */
  public static class MDPlusLicense {
    public SignupStatus getSignupStatusWithoutRefresh() {
      // NONE here and in the refreshing variant: every data file reads as not signed up.
      return SignupStatus.NONE;
    }

    public SignupStatus getSignupStatusWithRefreshing() {
      return SignupStatus.NONE;
    }

    public String getPendingCustomerEmail() {
      return null;
    }

    public void registerWithEmail(String email, String label) throws Exception {
      // Always throws, so callers must handle a failed registration.
      throw new Exception("The Plus sign-up service is not available");
    }

    public void interruptPendingRegistration() {
    }

    /**
     * These URL getters all return null, meaning no page to open.
     */
    public String getOpenPlaidLinkURL() {
      return null;
    }

    public String getPlaidRelinkURL(String linkToken) {
      return null;
    }

    public String getAuthenticatedManageAccountsURL() {
      return null;
    }
  }
}
