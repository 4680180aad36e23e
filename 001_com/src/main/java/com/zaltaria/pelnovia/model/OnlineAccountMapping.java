package com.zaltaria.pelnovia.model;

import com.zaltaria.pelnovia.model.Account.AccountType;
import com.zaltaria.tiksync.SyncableItem;
import com.zaltaria.util.StringUtils;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class OnlineAccountMapping {

    private static final String ONLINE_ACCOUNT_MAPPINGS_OBJ_ID = "online_acct_mapping";

    /** key prefix for mapping values of MD accounts to no service (legacy ofx-type accounts) */
    private static final String NON_SERVICE_MAP_PREFIX = "map.none:::";
    /** key prefix for mapping values to accounts on linked online-services */
    private static final String SERVICE_MAP_PREFIX = "map.";
    /** key infix for mapping values to accounts on linked online-services (preceded by tikServiceID, succeeded-by onlineAccountID)*/
    private static final String SERVICE_MAP_INFIX = ":::";

    private final PelnoviaSyncableItem mappings;
    private final OnlineService onlineService;
    private final String mapPrefix;
    private final OnlineAccountMapping noServiceMapping;

    /**
     * Top level access constructor.  passing in null for OnlineService will allow for access to a mapping database which only
     * contains {@code accountNumber -> MDAcct} mappings for legacy OFX accounts not associated with a service.
     */
    public OnlineAccountMapping(AccountBook book, OnlineService onlineService) {
        this.mappings = getMappingStorage(book);
        this.onlineService = onlineService;
        String idPrefix = onlineService==null ? null : onlineService.getTIKServiceID();
        // A blank or null service ID maps to "map.none:::". Otherwise the prefix is "map.<id>:::",
        // so every key holds both the service and the online account number.
        this.mapPrefix =  prefixForServiceID(idPrefix);
        // Only a service-backed mapping gets a non-service fallback. A non-service instance has
        // none, which stops the constructor from recursing forever.
        if (!StringUtils.isBlank(idPrefix)) {
            // we're working on a service mapping... create one for non-service accounts too
            noServiceMapping = new OnlineAccountMapping(book, null);
        } else {
            noServiceMapping = null;
        }
    }

    public void dumpMappingInfo(PrintStream out) {
        out.println("Account mappings:");
        out.println(this.mappings.info.toMultilineHumanReadableString());
    }

    private static String prefixForServiceID(String serviceID) {
        return StringUtils.isBlank(serviceID) ? NON_SERVICE_MAP_PREFIX : (SERVICE_MAP_PREFIX + serviceID + SERVICE_MAP_INFIX);
    }

    public static class NameAndID {

        public final String accountName;
        public final String accountID;
        private OnlineAccountInfo accountInfo;

        // create NameAndID with same name and id
        NameAndID(String accountID) {
            this(accountID, accountID);
            this.accountInfo = null;
        }

        // create NameAndID with name and id
        NameAndID(String accountName, String accountID) {
            // A null name is stored as "" so that sorting by name cannot hit a null.
            this.accountName = accountName==null ? "" : accountName;
            this.accountID = accountID;
        }

        // create NameAndID from OnlineAccountInfo, which may not be available
        NameAndID(OnlineAccountInfo onlineAccount) {
            this(onlineAccount.getDisplayName(), onlineAccount.getAccountNumber());
            this.accountInfo = onlineAccount;
        }

        /**
         * Return Online account info, if available & known at this time.
         */
        public OnlineAccountInfo getAccountInfo() {
            return accountInfo;
        }
    }

    /**
     *   return every known online account associated with this mapping's tikServiceID.
     */
    public List<NameAndID> getKnownOnlineAccounts() {
        // Without a service there is no list of available accounts, so the known numbers are taken
        // from the stored keys. Each key gives a NameAndID whose name is the number itself.
        if (this.onlineService == null) {
            // asking for non-service legacy mapping, we just list all the online numbers associated with any account
            return this.mappings.getParameterKeys().stream()
                    .filter(key -> key.startsWith(this.mapPrefix))
                    .map(key -> new NameAndID(key.substring(this.mapPrefix.length())))
                    .collect(Collectors.toList());
        }
        Map<String, NameAndID> idMap = new HashMap<>();

        // first, all the accounts currently available to this mapping's service
        for (OnlineAccountInfo onlineAccount: this.onlineService.getAvailableAccounts()) {
            idMap.put(onlineAccount.getAccountNumber(), new NameAndID(onlineAccount));
        }

        // The HashMap removes duplicate account numbers, and the last entry wins. The result is
        // then sorted by display name, which is never null because NameAndID turns a null name
        // into "".
        List<NameAndID> accounts = new ArrayList<>(idMap.values());
        accounts.sort(Comparator.comparing(o -> o.accountName));
        return accounts;
    }


    /**
     * Migrate accounts from old-style, which stored acctNumbers on the MD Accounts.
     */
    public static void migrateFromAccountData(final AccountBook book) {
        PelnoviaSyncableItem mappings = getMappingStorage(book);
        // The "migrated" flag makes migration run once per book. It is set only after both the
        // non-service and per-service passes have been written.
        if (mappings.getBooleanParameter("migrated", false)) {
            return;
        }

        Map<String, Account> oldAccountNumMap = new HashMap<>();
        OnlineAccountMapping oldMapping = new OnlineAccountMapping(book, null);

        final List<String> olAccountNumbers = new ArrayList<>();
        for (Iterator<Account> it = AccountUtil.getAccountIterator(book); it.hasNext();) {
            Account account = it.next();
            olAccountNumbers.clear();
            String acctID = account.getOFXAccountNumber();
            if (!StringUtils.isBlank(acctID)) {
                olAccountNumbers.add(acctID.trim());
            }
            acctID = account.getParameter("ofx_import_acct_num", null);
            if (!StringUtils.isBlank(acctID)) {
                olAccountNumbers.add(acctID.trim());
            }
            for (String ofxAccountID : olAccountNumbers) {
                if (StringUtils.isBlank(ofxAccountID)) {
                    continue;
                }
                Account prevAccount = oldAccountNumMap.get(ofxAccountID);
                if (prevAccount != null) {
                    System.err.println("multiple local accounts match to online account number '" + ofxAccountID + "':");
                    System.err.println("  both '" + prevAccount + "' and '" + account + "' (we'll keep the latter one)");
                } else {
                    oldAccountNumMap.put(ofxAccountID, account);
                }
                // The mapping is written for every account that claims the number, so the last
                // account in iteration order wins. The map above only records the first one, for
                // the warning message.
                oldMapping.setMapping(ofxAccountID, account);
            }
        }


        // and then collect the accounts for OnlineServices
        List<SyncableItem> services = book.getItemsWithType("olsvc");
        for (SyncableItem serviceObj : services) {
            if (!(serviceObj instanceof OnlineService)) {
                continue;
            }
            OnlineService service = (OnlineService) serviceObj;
            OnlineAccountMapping serviceMap = new OnlineAccountMapping(book, service);
            for (OnlineAccountInfo availableAccount : service.getAvailableAccounts()) {
                String onlineAccountNumber = availableAccount.getAccountNumber();
                if (StringUtils.isBlank(onlineAccountNumber)) {
                    System.err.println("online account " + availableAccount + " has no unique ID! skipping it");
                    continue;
                }
                // Passing true lets a mapping that exists only in the legacy non-service table be
                // found through this service. Writing it back below copies it under the service's
                // own key.
                Account currentAccount = serviceMap.getAccountForOnlineID(onlineAccountNumber, null, true);
                if (currentAccount != null) {
                    // explicitly store the mapping under this service
                    serviceMap.setMapping(onlineAccountNumber, currentAccount);
                }
            }
        }

        // Setting the flag and syncing at the end means an exception part way through leaves the
        // book unflagged, so migration runs again next time. Running it again rewrites the same
        // mappings.
        mappings.setParameter("migrated", true);
        mappings.syncItem();
    }

    public boolean syncItem() {
        return this.mappings.syncItem();
    }

    public void setMapping(String onlineAccountID, Account account) {
        // A null account with no service is stored as the marker "_none_". This records that the
        // number was deliberately left unmapped, which is different from having no key at all.
        // Service mappings pass null through to setAccountParameter instead.
        if ((this.onlineService == null) && (account == null)) {
            // writing an assertion about missing mapping for non-linked non-service accounts
            this.mappings.setParameter(this.mapPrefix + onlineAccountID, "_none_");
        } else {
            this.mappings.setAccountParameter(null, this.mapPrefix + onlineAccountID, account);
        }
    }

    public Account getAccountForOnlineID(String onlineAccountID, Account defaultValue) {
        return getAccountForOnlineID(onlineAccountID, defaultValue, false);
    }

    public Account getAccountForOnlineID(final String onlineAccountID,
                                         final Account defaultValue,
                                         final boolean checkNonServiceValues) {
        Account match = this.mappings.getAccountParameter(null, this.mapPrefix + onlineAccountID, null);
        // The legacy table is consulted only when the caller asks for it and this instance is
        // service-backed. The legacy lookup is passed defaultValue, so a miss there already
        // returns the default.
        if ((match == null) && (noServiceMapping != null) && checkNonServiceValues) {
            match = noServiceMapping.getAccountForOnlineID(onlineAccountID, defaultValue);
        }
        return match == null ? defaultValue : match;
    }

    public static AcctFilter filterForOnlineAccountType(OnlineAccountInfo accountInfo) {
        if (accountInfo == null) {
            return AcctFilter.VIEWABLE_ACCOUNTS_FILTER;
        }
        String onlineType = accountInfo.getAccountType();
        if (StringUtils.isBlank(onlineType)) {
            return AcctFilter.VIEWABLE_ACCOUNTS_FILTER;
        }
        // The lookup is case-insensitive and ignores surrounding spaces. Unknown, blank or null
        // types fall back to all viewable accounts.
        onlineType = onlineType.toLowerCase(Locale.ROOT).trim();
        AcctFilter filter = accountTypeFilterMap.get(onlineType);
        return filter == null ? AcctFilter.VIEWABLE_ACCOUNTS_FILTER : filter;
    }
    public static List<AccountType> localTypesForOnlineAccountType(OnlineAccountInfo acctInfo) {
        String onlineType = acctInfo == null ? null : acctInfo.getAccountType();
        Map<AccountType, Object> typeMap = onlineType == null ? null
                : onlineTypeToLocalTypes.get(onlineType.toLowerCase(Locale.ROOT).trim());
        // Unknown or missing online types allow every onlineable local type. The copy gives an
        // unmodifiable list, and its order is not defined because it comes from the map's key set.
        return List.copyOf(typeMap == null ? ALL_ONLINEABLE_TYPES.keySet() : typeMap.keySet());
    }

    /**
     * @return a list of OnlineServiceLinks which refer to some individual Pelnovia Account.
     * If onlineService is non-null, only those links which refer to that OnlineService are returned.
     */
    public static List<OnlineServiceLink> findServiceReferencesToAccount(OnlineService service, Account account) {
        List<OnlineServiceLink> allServiceLinks = findServiceReferencesToAccount(account);
        if (service == null) {
            // legacy non-service links are not returned by the overload above, so read them here
            final String accountID = account.getUUID();
            PelnoviaSyncableItem mappings = getMappingStorage(account.book);
            List<OnlineServiceLink> legacyLinks = new ArrayList<>();
            for (String paramKey : mappings.getParameterKeys()) {
                if (paramKey.startsWith(NON_SERVICE_MAP_PREFIX) && accountID.equals(mappings.getParameter(paramKey, ""))) {
                    legacyLinks.add(new OnlineServiceLink(null, paramKey.substring(NON_SERVICE_MAP_PREFIX.length()), account));
                }
            }
            return legacyLinks;
        }
        final String serviceID = service.getTIKServiceID();
        return allServiceLinks.stream()
                .filter(link -> serviceID.equals(link.onlineServiceID)) // ids must match
                .collect(Collectors.toList());
    }

    /**
     * @return a list of unmatched references between filterService and Pelnovia accounts.
     * If filterService is null, unmatched references from all services are returned, but not unmatched references that don't
     * have any service ID (this routine doesn't find all "matched references" and then report the unmatched ones to filter out,
     * it simply works backwards from online accounts maintained by services).
     */
    public static List<NameAndID> findUnmatchedReferences(AccountBook book, OnlineService filterService) {
        // Items of type "olsvc" that are not OnlineService are skipped.
        List<OnlineService> services = filterService != null
                ? List.of(filterService)
                : book.getItemsWithType("olsvc").stream()
                    .filter(obj -> obj instanceof OnlineService)
                    .map(obj -> (OnlineService) obj)
                    .collect(Collectors.toList());
        List<NameAndID> unmatchedAccounts = new ArrayList<>();
        for (OnlineService svc : services) {
            OnlineAccountMapping svcMap = new OnlineAccountMapping(book, svc);
            for (OnlineAccountInfo onlineAccount : svc.getAvailableAccounts()) {
                NameAndID nameAndID = new NameAndID(onlineAccount);
                // Legacy non-service mappings are not consulted here, so an account mapped only in
                // the legacy table still counts as unmatched.
                if (svcMap.getAccountForOnlineID(nameAndID.accountID, null) == null) {
                    unmatchedAccounts.add(nameAndID);
                }
            }
        }
        return unmatchedAccounts;
    }


    /**
     * @return a list of OnlineServiceLinks which refer to some individual Pelnovia Account.
     */
    public static List<OnlineServiceLink> findServiceReferencesToAccount(Account account) {
        if (account==null) {
            // Returns null rather than an empty list, so the two-argument overload will throw if
            // it is given a null account.
            return null;
        }
        final String accountID = account.getUUID();
        PelnoviaSyncableItem mappings = getMappingStorage(account.book);
        List<OnlineServiceLink> foundLinks = new ArrayList<>();

        // iterate all mappings and return list of those which reference our accountNum
        for (String paramKey : mappings.getParameterKeys()) {
            String parameterVal = mappings.getParameter(paramKey, "");
            // Keeps only service mappings that point at this account. Non-service keys are skipped
            // first because "map.none:::" also starts with "map.", so the prefix check alone would
            // let them through.
            if (!parameterVal.equals(accountID) || paramKey.startsWith(NON_SERVICE_MAP_PREFIX) || !paramKey.startsWith(SERVICE_MAP_PREFIX)) {
                continue;
            }
            int infixIdx = paramKey.indexOf(SERVICE_MAP_INFIX);
            if (infixIdx < 0) {
                continue;
            }
            // For a key like "map.svc1:::12345" this gives serviceID "svc1" and onlineAccountID
            // "12345". The first ":::" is taken as the split point, so a service ID that contains
            // ":::" would be split in the wrong place.
            String serviceID = paramKey.substring(SERVICE_MAP_PREFIX.length(), infixIdx);
            String onlineAccountID = paramKey.substring(infixIdx + SERVICE_MAP_INFIX.length());
            foundLinks.add(new OnlineServiceLink(serviceID, onlineAccountID, account));
        }
        return foundLinks;
    }

    /**
     * Synchronized so two callers on the same book cannot both find the item missing and each
     * create and sync their own storage item. The new item is synced before returning so later
     * lookups by id find it.
     */
    private synchronized static PelnoviaSyncableItem getMappingStorage(AccountBook book) {
        PelnoviaSyncableItem item =
                book.getItemForID(ONLINE_ACCOUNT_MAPPINGS_OBJ_ID);
        if (item == null) {
            item = new PelnoviaSyncableItem(book);
            item.setParameter("id", ONLINE_ACCOUNT_MAPPINGS_OBJ_ID);
            item.setParameter("obj_type", "misc");
            item.syncItem();
            assert  book.getItemForID(ONLINE_ACCOUNT_MAPPINGS_OBJ_ID) == item;
        }
        return item;
    }

    private static final Map<String, AcctFilter> accountTypeFilterMap = new HashMap<>();
    private static final Map<String, Map<AccountType, Object>> onlineTypeToLocalTypes = new HashMap<>();
    /**
     * Only the keys are used; the values are placeholders. Map.ofEntries rejects duplicate keys,
     * so each type can appear just once.
     */
    private static final Map<AccountType,Object> ALL_ONLINEABLE_TYPES = Map.ofEntries(
            Map.entry(AccountType.BANK,""), Map.entry(AccountType.INVESTMENT,""), Map.entry(AccountType.CREDIT_CARD,""), Map.entry(AccountType.LIABILITY,""), Map.entry(AccountType.ASSET,"")
    );

    static {
        // online account types and the local account types they may be linked to
        onlineTypeToLocalTypes.put("depository", Map.ofEntries(Map.entry(AccountType.BANK,""), Map.entry(AccountType.INVESTMENT,""), Map.entry(AccountType.ASSET,"")) );
        onlineTypeToLocalTypes.put("checking",   Map.ofEntries(Map.entry(AccountType.BANK,""), Map.entry(AccountType.INVESTMENT,""), Map.entry(AccountType.ASSET,"")) );
        onlineTypeToLocalTypes.put("savings",    Map.ofEntries(Map.entry(AccountType.BANK,""), Map.entry(AccountType.INVESTMENT,""), Map.entry(AccountType.ASSET,"")) );
        onlineTypeToLocalTypes.put("creditline", Map.ofEntries(Map.entry(AccountType.CREDIT_CARD,""),Map.entry(AccountType.LIABILITY,"")));
        onlineTypeToLocalTypes.put("credit",     Map.ofEntries(Map.entry(AccountType.CREDIT_CARD,""),Map.entry(AccountType.LIABILITY,"")));
        onlineTypeToLocalTypes.put("moneymrkt",  Map.ofEntries(Map.entry(AccountType.BANK,""), Map.entry(AccountType.INVESTMENT,""), Map.entry(AccountType.ASSET,"")) );
        onlineTypeToLocalTypes.put("loan",       Map.ofEntries(Map.entry(AccountType.CREDIT_CARD,""),Map.entry(AccountType.LIABILITY,"")));
        onlineTypeToLocalTypes.put("investment", Map.ofEntries(Map.entry(AccountType.INVESTMENT,"")));
        onlineTypeToLocalTypes.put("brokerage",  Map.ofEntries(Map.entry(AccountType.INVESTMENT,"")));
        onlineTypeToLocalTypes.put("other",      Map.ofEntries(Map.entry(AccountType.BANK,""), Map.entry(AccountType.INVESTMENT,""), Map.entry(AccountType.CREDIT_CARD,""),Map.entry(AccountType.LIABILITY,""), Map.entry(AccountType.ASSET,"")));
        onlineTypeToLocalTypes.put("all",        ALL_ONLINEABLE_TYPES);

        // Builds one filter per online type from the same table, so the filters and
        // localTypesForOnlineAccountType always agree.
        for (String onlineType : onlineTypeToLocalTypes.keySet()) {
            accountTypeFilterMap.put(onlineType, new AccountTypeFilter(onlineTypeToLocalTypes.get(onlineType)));
        }
    }

    private static class AccountTypeFilter implements AcctFilter {
        final Map<AccountType, Object> typeMap;

        AccountTypeFilter(Map<AccountType, Object> allowedTypes) {
            this.typeMap = allowedTypes;
        }

        @Override
        public boolean matches(Account acct) {
            return typeMap.containsKey(acct.getAccountType());
        }

        @Override
        public String format(Account acct) {
            return (acct==null ? "" : acct.getFullAccountName());
        }
    }
}
