package com.zaltaria.pelnovia.model;

import java.util.List;
import java.util.Objects;

/**
 * A reference from an account to an online service and the account's ID at that service.
 */
public class OnlineServiceLink {
  public final String onlineServiceID;
  public final String accountID;
  public final Account account;

  public OnlineServiceLink(String onlineServiceID, String accountID, Account account) {
    this.onlineServiceID = onlineServiceID;
    this.accountID = accountID;
    this.account = account;
  }

  /** @return the book's online service with this link's ID (TIK ID or type:org:id), or null */
  public OnlineService getService() {
    if (onlineServiceID == null || account == null) return null;
    for (OnlineService svc : account.getBook().getOnlineInfo().getAllServices()) {
      // Either the TIK service ID or the service ID can match; the first matching service in the
      // book's list wins.
      if (onlineServiceID.equals(svc.getTIKServiceID()) || onlineServiceID.equals(svc.getServiceId())) {
        return svc;
      }
    }
    return null;
  }

  /** Adds this link to the list if its service is found and the list has no link to that service and account ID. */
  public void addIfUniqueAndFound(List<OnlineServiceLink> links) {
    OnlineService service = getService();
    if (service == null) return;
    for (OnlineServiceLink link : links) {
      // The same service object with equal account IDs, including two nulls, counts as a
      // duplicate.
      if (link.getService() == service && Objects.equals(link.accountID, accountID)) {
        return;
      }
    }
    links.add(this);
  }
}
