package com.zaltaria.pelnovia.model

import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.tiksync.SyncableItem
import com.zaltaria.util.AppDebug
import com.zaltaria.util.DateUtil
import com.zaltaria.util.StreamTable
import com.zaltaria.util.StringUtils
import java.util.Collections
import java.util.Locale
import java.util.Random
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.Lock

/**
 * An account, for example a category (an income or expense account) or bank, credit card, investment, etc.
 */
class Account(book: AccountBook) : PelnoviaSyncableItem(book) {
    enum class AccountType(private val accountTypeCode: Int, private val accountTypeChar: Char) {
        /**
         * special type to mark the book's root node
         */
        ROOT(0, 'r'),

        // bank account
        BANK(1000, 'b'),

        // credit card account
        CREDIT_CARD(2000, 'c'),

        // investment (stock) account
        INVESTMENT(3000, 'v'),

        // security account
        SECURITY(4000, 's'),

        // asset account
        ASSET(4300, 'a'),

        // liability account
        LIABILITY(4600, 'l'),

        // loan account
        LOAN(5000, 'o'),

        // expense category
        EXPENSE(6000, 'e'),

        // income category
        INCOME(7000, 'i');

        /**
         * One filter per type, matching accounts of exactly this type. Null never matches.
         */
        private val filter: AcctFilter = object : AcctFilter {
            override fun matches(acct: Account?): Boolean {
                return acct != null && acct.getAccountType() == this@AccountType
            }

            override fun format(acct: Account): String {
                return acct.getFullAccountName()
            }
        }

        fun syncID(): String {
            return accountTypeChar.toString()
        }

        /**
         * @return the internal code for this account type
         */
        fun code(): Int {
            return accountTypeCode
        }

        fun filter(): AcctFilter {
            return filter
        }

        fun compareCodeTo(otherType: AccountType): Int {
            // The difference of the type codes. For example, BANK against CREDIT_CARD gives 1000 -
            // 2000 = -1000, so banks sort first.
            return code() - otherType.code()
        }

        val isCategory: Boolean
            get() = this == INCOME || this == EXPENSE

        companion object {
            /**
             * Returns an account type for the given type code
             *
             * @param typeCode  account type code
             *
             * @return Account.AccountType for the specified code, or null if there is none
             */
            @JvmStatic
            fun typeForCode(typeCode: Int): AccountType? {
                // A linear scan over all types; null is returned when no type has that code.
                for (type in values()) {
                    if (type.code() == typeCode) {
                        return type
                    }
                }
                return null
            }

            @JvmStatic
            fun typeForSyncID(syncID: String?): AccountType {
                // A null ID means BANK. The ID is compared after lower-casing with the root locale
                // and trimming, so " V " gives INVESTMENT.
                var syncID = syncID ?: return BANK
                syncID = syncID.lowercase(Locale.ROOT).trim()
                if ("b" == syncID) {
                    return BANK
                }
                if ("c" == syncID) {
                    return CREDIT_CARD
                }
                if ("a" == syncID) {
                    return ASSET
                }
                if ("l" == syncID) {
                    return LIABILITY
                }
                if ("i" == syncID) {
                    return INCOME
                }
                if ("e" == syncID) {
                    return EXPENSE
                }
                if ("v" == syncID) {
                    return INVESTMENT
                }
                if ("s" == syncID) {
                    return SECURITY
                }
                if ("o" == syncID) {
                    return LOAN
                }
                if ("r" == syncID) {
                    return ROOT
                }
                // An unknown ID is logged and treated as BANK rather than failing.
                System.err.println("unrecognised account type ID: $syncID")
                return BANK
            }
        }
    }

    enum class BalanceType {
        NORMAL, CURRENT, CLEARED, CONFIRMED, UNCONFIRMED
    }

    enum class DebtPaymentSpec(@get:JvmName("getIDString") val idString: String) {
        FIXED("fixed"),
        CLEARED_BALANCE("cleared_bal"),
        CURRENT_BALANCE("current_bal"),
        BALANCE("bal"),
        PERCENTAGE_OF_CLEARED_BALANCE("cleared_pct"),
        PERCENTAGE_OF_CURRENT_BALANCE("current_pct"),
        PERCENTAGE_OF_BALANCE("pct");

        companion object {
            /**
             * The match is exact and case-sensitive. Null or an unknown ID gives FIXED.
             */
            fun valueForString(specID: String?): DebtPaymentSpec {
                if (specID != null) {
                    for (spec in values()) {
                        if (specID == spec.idString) {
                            return spec
                        }
                    }
                }
                return FIXED
            }
        }
    }

    //==============================================================================================
    // Balances
    private var balances: Balances = Balances()

    //==============================================================================================
    // Relationships with this account
    private var type: AccountType? = null

    // cache of the parent account
    private var _parentAccount: Account? = null

    private var oldParent: Account? = null

    // the sub-accounts of this account
    @get:JvmName("subAccountList")
    val subAccounts = CopyOnWriteArrayList<Account>()

    //==============================================================================================
    // Things that are persisted

    // persistent account fields
    private var _accountName: String? = null
    private var accountID: String? = null
    private var _accountType: AccountType? = null

    /** Kotlin callers read these as properties; Java calls the get-methods. */
    val accountType: AccountType @JvmName("accountTypeValue") get() = getAccountType()
    val parentAccount: Account? @JvmName("parentAccountValue") get() = getParentAccount()
    val accountName: String @JvmName("accountNameValue") get() = getAccountName()
    val currencyType: CurrencyType @JvmName("currencyTypeValue") get() = getCurrencyType()
    val fullAccountName: String @JvmName("fullAccountNameValue") get() = getFullAccountName()
    var usesAverageCost: Boolean
        @JvmName("usesAverageCostValue") get() = getUsesAverageCost()
        @JvmName("usesAverageCostAssign") set(value) = setUsesAverageCost(value)
    private var accountNameUpper: String? = null
    private var storedCurrencyType: CurrencyType? = null

    // fields sometimes used within the above:
    //   sbal, baladj, id, netsync.guid
    var unadjustedStartBalance: Long = 0
        private set
    private var internalBalanceAdjustment: Long = 0

    // The account's start balance is defined as "unadjustedStartBalance + balanceAdjustment"

    // legacy fields
    internal var acctNum: Int = -1

    var balanceHasChanged = false

    //==============================================================================================
    // Transient flags and settings, not persisted
    private var dirty = false

    private val setParamsLock = Any()

    override fun getSyncItemType(): String {
        return SYNCABLE_TYPE_VALUE
    }

    fun markAsGhostAccount() {
        // Sets "ts" to 0 and then clears the dirty flag on this account and every sub-account.
        getInfo().put("ts", 0)
        resetDirtyFlags()
    }

    fun getRootAccount(): Account {
        return getBook().getRootAccount()
    }

    /**
     * Reloads the cached fields from the stored record after it changes.
     */
    override fun itemWasUpdated() {
        // If the STORED currency type changed, we need to reset. Note: don't use getCurrencyType(),
        // as this calculates and sets the value if unset
        storedCurrencyType = null

        // A missing type is read as BANK, and an unknown one also becomes BANK through
        // typeForSyncID.
        _accountType = AccountType.typeForSyncID(getInfo().getString(ACCT_KEY_TYPE, AccountType.BANK.syncID()))
        acctNum = getInfo().getInt(ACCT_KEY_OLD_ID, SPLIT_ACCOUNT_ID)
        _accountName = getInfo().getString("name", "")
        accountNameUpper = _accountName!!.uppercase()
        // Dropped so the next getParentAccount() reads the parent from the updated record.
        _parentAccount = null

        val oldStartBalance = unadjustedStartBalance
        val oldBalanceAdjustment = internalBalanceAdjustment
        unadjustedStartBalance = CurrencyType.parseRaw(getInfo().getString("sbal", "0")!!)
        internalBalanceAdjustment = CurrencyType.parseRaw(getInfo().getString(BALANCE_ADJUSTMENT, "0")!!)
        // ORed in so a change still pending from before is not cleared by this reload. Only the
        // sum matters: moving sbal from 100 to 80 while baladj goes from 0 to 20 leaves the start
        // balance at 100 and flags nothing.
        balanceHasChanged = balanceHasChanged or
                (oldStartBalance + oldBalanceAdjustment != unadjustedStartBalance + internalBalanceAdjustment)

        // use the 'id' field, falling back to 'netsync.guid' and then to the UUID
        accountID = getInfo().getString("id", null)
        // The ID comes from "id", then "netsync.guid", then the item's UUID, so accountID is never
        // left null after an update.
        if (accountID == null) {
            accountID = getInfo().getString("netsync.guid", null)
            if (accountID == null) {
                accountID = uuid
            }
        }
    }

    override fun itemWillSync() {
        // A negative number means no legacy number has been given yet, which is also what
        // itemWasUpdated reads when "old_id" is absent.
        if (acctNum < 0) {
            do {
                // Picks a random number from 0 to 10000000 and draws again until no other account
                // in the book uses it. This happens before super.itemWillSync() so the number is
                // stored in this same sync.
                acctNum = Math.round(Random().nextFloat() * 10000000)
            } while (getBook().getAccountByNum(acctNum) != null)
            getInfo().put(ACCT_KEY_OLD_ID, acctNum)
        }
        super.itemWillSync()
    }

    //==============================================================================================
    // Things that are NOT persisted

    // relationship fields between accounts
    fun isLeafNode(): Boolean {
        return subAccounts.size == 0
    }

    // applies to net worth flag. null indicates no setting in the parameters
    var includeInNetWorth: Boolean
        get() {
        // A missing setting counts as included, because only an explicit false excludes the
        // account. Categories and the root are never included.
        return isAccountNetWorthEligible && getBooleanParameter(PARAM_INCLUDE_IN_NET_WORTH) != false
    }
        set(newValue) {
        setParameter(PARAM_INCLUDE_IN_NET_WORTH, newValue)
    }

    /**
     * @return true if the net worth setting can apply to this type of account, which excludes categories and the root
     */
    val isAccountNetWorthEligible: Boolean
        get() = when (getAccountType()) {
            AccountType.EXPENSE, AccountType.INCOME, AccountType.ROOT -> false
            AccountType.BANK, AccountType.CREDIT_CARD, AccountType.INVESTMENT, AccountType.SECURITY, AccountType.ASSET, AccountType.LIABILITY, AccountType.LOAN -> true
            else -> true
        }

    /**
     * @return an array of possible check numbers for this account
     */
    @Deprecated("this is no longer used when populating check numbers popups")
    fun getCheckNumTags(deflt: String?): Array<String?> {
        // Each tag is encoded, the tags are joined with tabs, and the whole string is encoded
        // again. This reads it back in the reverse order.
        val checkTags = getParameter("checknum_tags", deflt) ?: return arrayOfNulls(0)
        val ttmp = StringUtils.decode(checkTags)
        val tags = arrayOfNulls<String>(StringUtils.countFields(ttmp, '\t'))
        for (i in tags.indices) {
            tags[i] = StringUtils.decode(StringUtils.fieldIndex(ttmp, '\t', i))
        }
        return tags
    }

    /**
     * Sets the possible check numbers for this account
     *
     * @param checkTags  The array of check numbers that this account should show when asking the
     * user for input, or null if this account should not
     */
    @Deprecated("this is no longer used when populating check numbers popups")
    fun setCheckNumTags(checkTags: Array<String?>?) {
        // A null array removes the setting. A null element inside the array throws.
        if (checkTags == null) {
            removeParameter("checknum_tags")
            return
        }
        val sb = StringBuffer()
        for (i in checkTags.indices) {
            if (i != 0) {
                sb.append('\t')
            }
            val checkTag = checkTags[i]
            sb.append(StringUtils.encode(checkTag!!))
        }
        val ttmp = sb.toString()
        setParameter("checknum_tags", StringUtils.encode(ttmp))
    }

    /**
     * Returns a CheckNumSettings object for this account, which you can use to
     * configure how the check number popup appears on this account
     * If there's no setting for this account, it returns the settings from the root
     * account if there are any that are defined, or if none are defined, null
     */
    fun getCheckNumSettings(): CheckNumSettings? {
        return getCheckNumSettings(true)
    }

    fun setCheckNumSettings(checkSettings: CheckNumSettings?) {
        if (checkSettings == null) {
            // A null settings object stores a null map under the key.
            setParameter(CHECKNUM_LIST_SETTINGS_KEY, null as Map<*,*>?)
        } else {
            setParameter(CHECKNUM_LIST_SETTINGS_KEY, checkSettings.info as Map<*, *>?)
        }
    }

    fun getCheckNumSettings(returnDefaultIfNone: Boolean): CheckNumSettings? {
        var checkSettings = getInfo().getSubset(CHECKNUM_LIST_SETTINGS_KEY)
        // Falls back to the root account's settings when this account has none. Returns null only
        // when both are empty.
        if (checkSettings.size <= 0 && returnDefaultIfNone) {
            val root = getRootAccount()
            if (root != null) {
                checkSettings = root.getInfo().getSubset(CHECKNUM_LIST_SETTINGS_KEY)
            }
        }
        return if (checkSettings.size <= 0) null else CheckNumSettings(checkSettings)
    }

    /** @return date the account was created in long format
     */
    @Deprecated("deprecated as of build 1915.  Please use getCreationDateInt() which has been around since 2014")
    fun getCreationDate(): Long {
        return DateUtil.convertIntDateToLong(creationDateInt).time
    }

    /**
     * Set the date of when the account was created.
     *
     * @param date  A date in long format that when this account was created
     */
    @Deprecated("deprecated as of build 1915.  Please consider using setCreationDateInt()")
    fun setCreationDate(date: Long) {
        this.creationDateInt = DateUtil.convertLongDateToInt(date)
    }

    /** Retrieves the stored date for when this account was first created, or 0 if none is stored
     */
    var creationDateInt: Int
        get() {
            // The integer "date_created" is used when positive. Otherwise the long "creation_date"
            // is converted, and 0 means none is stored.
            val creationInt2 = getIntParameter("date_created", -1)
            if (creationInt2 > 0) return creationInt2

            // otherwise we have some history, grab that one
            val creationLong = getLongParameter("creation_date", 0)
            return if (creationLong == 0L) 0 else DateUtil.convertLongDateToInt(creationLong)
        }
        set(date) {
            // Both keys are written so readers of either one see the same date.
            setParameter("date_created", date)
            setParameter("creation_date", DateUtil.convertIntDateToLong(date).time)

        }

    /**
     * @return the account number used by ofx
     */
    var oFXAccountNumber: String
        get() {
            // Credit cards keep the OFX account number in the card number field,
            // "bank_account_number".
            return if (getAccountType() == AccountType.CREDIT_CARD) {
                this.cardNumber
            } else getParameter("ofx_account_number", "")!!
        }
        /**
         * sets the account number used by ofx
         */
        @Deprecated("please use setOnlineIDForServiceID()")
        set(str) {
            if (getAccountType() == AccountType.CREDIT_CARD) {
                this.cardNumber = str
            } else {
                setParameter("ofx_account_number", str)
            }
        }

    /** Getters/setters for the key account  */
    var oFXAccountKey: String?
        get() = getParameter("ofx_account_key", "")
        set(str) {
            setParameter("ofx_account_key", str)
        }

    /** Get/set for the account type, used by Online Banking  */
    var oFXAccountType: String?
        get() = getParameter("ofx_account_type", "")
        set(str) {
            setParameter("ofx_account_type", str)
        }

    /**
     * Returns the OFX message type code used within the account profile and statement requests
     */
    var oFXAccountMsgType: Int
        get() {
            val msgType = getIntParameter("ofx_acct_msg_type", -1)
            // A stored value of 0 or more wins. Otherwise the default is 5 for credit cards, 6 for
            // investment accounts and 4 for everything else.
            return if (msgType >= 0) {
                msgType
            } else when (getAccountType()) {
                AccountType.CREDIT_CARD -> 5
                AccountType.INVESTMENT -> 6
                AccountType.BANK -> 4
                else -> 4
            }
        }
        set(msgType) {
            setParameter("ofx_acct_msg_type", msgType)
        }

    /** Getter/setter for the BillPay bank ID */
    var oFXBillPayBankID: String?
        get() = getParameter("ofx_bpbank_id", this.oFXBankID)
        set(str) {
            setParameter("ofx_bpbank_id", str)
        }

    /** Getter/setter for the BillPay account number  */
    var oFXBillPayAccountNumber: String?
        get() = getParameter("ofx_bpaccount_number", this.oFXAccountNumber)
        set(str) {
            setParameter("ofx_bpaccount_number", str)
        }

    /** Getter/setter for the Bill Pay Account Type  */
    var oFXBillPayAccountType: String?
        get() = getParameter("ofx_bpaccount_type", this.oFXAccountType)
        set(str) {
            setParameter("ofx_bpaccount_type", str)
        }

    /**
     * @return the bank ID used by ofx
     */
    /**
     * sets the bank ID used by ofx
     */
    var oFXBankID: String?
        get() = getParameter("ofx_bank_id", "")
        set(bankId) {
            setParameter("ofx_bank_id", bankId)
        }

    /**
     * @return THE BRANCH ID USED BY ofx
     */
    /**
     * sets the branch ID used by ofx
     */
    var oFXBranchID: String?
        get() = getParameter("ofx_branch_id", "")
        set(branchId) {
            setParameter("ofx_branch_id", branchId)
        }

    /**
     * @return THE BROKER ID USED BY ofx
     */
    /**
     * sets the broker ID used by ofx
     */
    var oFXBrokerID: String?
        get() = getParameter("ofx_broker_id", "")
        set(brokerId) {
            setParameter("ofx_broker_id", brokerId)
        }

    /** @return true if this is a bank account with no online banking services  */
    val isOnlineBankingCandidate: Boolean
        get() = _accountType == AccountType.BANK && getBankingServices().size == 0

    /** @return true if this is a bank account with no BillPay service  */
    val isOnlineBillpayCandidate: Boolean
        get() = _accountType == AccountType.BANK && billPayFI == null

    /** @return true if this account is registered for online use, either downloads or billpay
     */
    val isOnlineEnabled: Boolean
        get() = canDownloadTxns() || billPayFI != null

    /** @return true if this account is setup such that we know we can enable download of transactions  */
    fun canDownloadTxns(): Boolean {
        for (svcLnk in getBankingServices()) {
            val svc = svcLnk.getService() ?: continue
            if (svc.canDownloadTransactionsForAccount(this)) {
                return true
            }
        }
        return false
    }

    /** Get all the banking services (in theory, we could have more than one)  */
    fun getBankingServices(): List<OnlineServiceLink> {
        // ideally there is only one entry in this list
        val links: MutableList<OnlineServiceLink> = ArrayList()

        // first check what might be the legacy location
        val backupServiceID = getParameter("olbfi", null)
        // The legacy "olbfi" entry is used only when both the service ID and the OFX account
        // number are non-blank.
        if (backupServiceID != null) {
            val acctNum = this.oFXAccountNumber
            if (!StringUtils.isBlank(backupServiceID) && !StringUtils.isBlank(acctNum)) {
                OnlineServiceLink(backupServiceID, acctNum, this).addIfUniqueAndFound(links)
            }
        }

        // check the links list to see if there's an entry for us
        val serviceReferences = OnlineAccountMapping.findServiceReferencesToAccount(this)
        if (serviceReferences != null) {
            for (lnk in serviceReferences) {
                lnk.addIfUniqueAndFound(links)
            }
        }

        // add any links stored in the parameters
        val paramPrefix = "olblink."
        // Each "olblink.<serviceID>" parameter becomes one link. For example, "olblink.abc" names
        // service "abc", and the stored value is the account ID.
        for (paramKey in getInfo().keys) {
            if (paramKey.startsWith(paramPrefix)) {
                val serviceID = paramKey.substring(paramPrefix.length)
                val accountID = getParameter(paramKey, "")
                OnlineServiceLink(serviceID, accountID!!, this).addIfUniqueAndFound(links)
            }
        }

        // sort the list by service protocol, with links to missing services last
        links.sortWith { o1, o2 ->
            val c1 = o1.getService()
            val c2 = o2.getService()
            if (c1 === c2) {
                return@sortWith 0
            }
            if (c1 == null) {
                return@sortWith 1
            }
            if (c2 == null) -1 else c2.getProtocol().compareTo(c1.getProtocol())
        }

        return links
    }

    fun getOnlineIDForServiceID(serviceID: String): String? {
        // Only "md:plaid" looks up a per-service ID from the links. Every other service ID gets
        // the OFX account number.
        return if ("md:plaid" == serviceID) {
            for (link in getBankingServices()) {
                if (link.onlineServiceID == serviceID) {
                    return link.accountID
                }
            }
            null
        } else {
            oFXAccountNumber
        }
    }

    fun setOnlineIDForServiceID(serviceID: String, accountID: String?) {
        // Written under the same "olblink." prefix that getBankingServices reads back.
        setParameter("olblink.$serviceID", accountID)
    }

    var bankingFI: OnlineService?
        get() {
            // Returns the first linked service that can download transactions for this account.
            // Links whose service is missing are skipped.
            for (lnk in getBankingServices()) {
                // just return the first one that should work
                val svc = lnk.getService()
                if (svc != null && svc.canDownloadTransactionsForAccount(this)) {
                    return svc
                }
            }
            return null
        }
        @Deprecated("please use set setOnlineAccountNumber(onlineService, accountNumber) \n    ")
        set(service) {
            // A null service stores an empty string rather than removing the entry, and
            // getBankingServices ignores a blank "olbfi".
            if (service != null) {
                setParameter("olbfi", service.getServiceId())
            } else {
                setParameter("olbfi", "")
            }
        }


    /**
     * @return the online service for billPay
     */
    /**
     * sets the online service for billpay
     */
    var billPayFI: OnlineService?
        get() {
            // The stored service ID is matched against every service in the book's online info. An
            // ID with no match gives null.
            val fiServiceID = getParameter("bpfi", null) ?: return null
            val onlineInfo = getBook().onlineInfo
            for (svc in onlineInfo.getAllServices()) {
                if (svc.getServiceId() == fiServiceID) {
                    return svc
                }
            }
            return null
        }
        set(service) {
            if (service != null) {
                setParameter("bpfi", service.getServiceId())
            } else {
                setParameter("bpfi", "")
            }
        }

    var hideOnHomePage: Boolean
        get() = getBooleanParameter(
            "hide",
            getBooleanParameter("hide_on_hp", getAccountType() === AccountType.SECURITY)
        )
        set(hide) {
            setParameter("hide", if (hide) "yes" else "no")
        }

    var accountIsInactive: Boolean
        get() = getBooleanParameter("is_inactive", getBooleanParameter("inact", false))
        set(isInactive) {
            setParameter("is_inactive", isInactive)
        }

    fun getAccountOrParentIsInactive(): Boolean {
        // defend against infinite loops in self-referencing parent accounts
        var i = 20
        var p: Account? = this
        // Walks at most 20 levels upward. The root stops the walk and never counts as inactive.
        while (i-- > 0) {
            if (p == null) {
                break
            }
            if (p.getAccountType() == AccountType.ROOT) {
                // the root account never counts as inactive
                return false
            }
            if (p.accountIsInactive) {
                return true
            }
            p = p.getParentAccount()
            // Stops when the parent chain leads back to this account.
            if (p == null || p === this || p == this) {
                break
            }
        }
        return false
    }

    // migrate from the legacy way of storing downloaded txns (now that we're syncing them)
    @Synchronized
    fun migrateFromOldDownloadedTxns(): OnlineTxnList? {
        System.err.println("updating txns list for account " + this.getFullAccountName())
        var txns: OnlineTxnList? = null
        val txnListStr = getParameter("dl_txn_info", null)
        // Without "dl_txn_info" there is nothing to migrate, and null is returned.
        if (txnListStr != null) {
            // we have old, un-synced transactions embedded here de-serialize them
            val txnListInfo = StreamTable()
            try {
                txnListInfo.readFrom(txnListStr)
            } catch (e: Exception) {
                System.err.println("Warning: error decoding transaction list: $e")
                e.printStackTrace(System.err)
                System.err.println("-------txn list encoding-------")
                System.err.print(txnListStr)
                System.err.println("-------------------------------")
            }

            // create an object to store the messages, set the parameters, and we should be set
            txns = OnlineTxnList(getBook(), txnListInfo)
            // These transactions are recorded as coming from "ofx".
            txns.setOFXLastTxnUpdate(getLongParameter("ofx_last_txn_update", 0)) // they would have all come from OFX
            txns.setOnlineAvailBalance(
                getLongParameter("ol.availbal", 0),
                getLongParameter("ol.availbalasof", 0)
            )
            txns.setOnlineLedgerBalance(
                getLongParameter("ol.ledgerbal", 0),
                getLongParameter("ol.ledgerbalasof", 0)
            )

            // remove the old entry
            removeParameter("dl_txn_info")
        }
        return txns
    }

    @Synchronized
    fun getDownloadedTxns(): OnlineTxnList? {
        // first look for the list stored under the default ID
        val myID = getInfo().getString("id", null)
        val defaultTxnsListID = myID + TXNS_LIST_ID_EXTENSION
        if (!StringUtils.isBlank(myID)) {
            val defaultTxnList = getBook().getItemForID(defaultTxnsListID) as SyncableItem?
            if (defaultTxnList != null && defaultTxnList is OnlineTxnList) {
                return defaultTxnList
            }
        }

        // didn't have the default ID, so check more closely
        var txnsListID = getInfo().getString(TXNS_LIST_ID_KEY, null)
        // An explicitly stored list ID wins. When it is blank, the default ID is tried again.
        if (StringUtils.isBlank(txnsListID) && !StringUtils.isBlank(myID)) {
            txnsListID = defaultTxnsListID
        }
        if (!StringUtils.isBlank(txnsListID)) {
            val txnsObj = getBook().getItemForID(txnsListID) as SyncableItem?
            if (txnsObj != null && txnsObj is OnlineTxnList) {
                return txnsObj
            }
        }

        // if we have an ID, create one
        if (!StringUtils.isBlank(myID)) {
            val txns = OnlineTxnList(getBook())
            txns.setParameter("id", defaultTxnsListID)
            txns.syncItem()
            return txns
        }
        return null
    }

    // notify that downloads have been updated
    fun downloadedTxnsUpdated() {
        // just notify that the account has been updated
        getBook().notifyAccountModified(this)
    }

    fun notifyAccountModified() {
        // No notifications are sent while the account is in editing mode.
        if (isInEditingMode) {
            return
        }
        val parent = this.parentAccount
        // The parent is re-sorted because a changed name or type can move this account among its
        // siblings.
        parent?.sortSubAccounts()
        getBook().notifyAccountModified(this)
    }

    @Synchronized
    fun getOnlinePayees(): OnlinePayeeList {
        val payeesListID = getInfo().getString(
            PAYEES_LIST_ID_KEY,
            null
        )
        // A missing entry, or one pointing at an item that isn't a payee list, leads to a new list
        // being created and recorded. Synchronized so concurrent callers don't each create one.
        if (payeesListID != null) {
            val payeesObj = getBook().getItemForID(payeesListID) as SyncableItem?
            if (payeesObj != null && payeesObj is OnlinePayeeList) {
                return payeesObj
            }
        }
        val payees = OnlinePayeeList(getBook())
        payees.syncItem()
        setOnlinePayees(payees)
        return payees
    }

    fun setOnlinePayees(payees: OnlinePayeeList) {
        setParameter(PAYEES_LIST_ID_KEY, payees.getUUID())
    }

    @Synchronized
    fun getOnlinePayments(): OnlinePaymentList {
        val paymentsListID = getInfo().getString(
            PAYMENTS_LIST_ID_KEY,
            null
        )
        // A missing entry, or one pointing at an item that isn't a payment list, leads to a new
        // list being created and its UUID stored.
        if (paymentsListID != null) {
            val po = getBook().getItemForID(paymentsListID)
            val payments = if (po is OnlinePaymentList) po else null
            if (payments != null) {
                return payments
            }
        }
        val newPayments = OnlinePaymentList(getBook())
        newPayments.syncItem()
        setParameter(PAYMENTS_LIST_ID_KEY, newPayments.getUUID())
        return newPayments
    }

    fun setOnlinePayments(payments: OnlinePaymentList) {
        setParameter(PAYMENTS_LIST_ID_KEY, payments.getUUID())
    }

    fun getComment(): String? {
        return getParameter("comment", "")
    }

    fun setComment(comment: String?) {
        setParameter("comment", comment)
    }

    // the full list of parent account names (root account not included)
    fun getAllAccountNames(): Array<String?> {
        // One slot per level below the root, filled from the end. For Bills:Phone the depth is 2,
        // so the result is ["Bills", "Phone"].
        val names = arrayOfNulls<String>(this.getDepth())
        var acct: Account? = this
        for (i in names.indices.reversed()) {
            names[i] = acct!!.getAccountName()
            acct = acct.getParentAccount()
        }
        return names
    }

    fun getFullAccountName(): String {
        // FIXME: create a cache structure that stores each account's full name. That way, lookups
        // that depend on the full name (such as during a search or hashing) will be speeded up
        var acctName = this.getAccountName()
        if (acctName == null) {
            acctName = "?"
        }
        val sb = StringBuilder(acctName)
        // Prepends at most 20 ancestor names joined with ':', stopping at the root or when the
        // chain leads back here. For example, the result is "Bills:Phone".
        var parent = 20
        var p: Account? = this.getParentAccount()
        while (parent-- > 0 && p != null && p !== this && !p.equals(this)) {
            if (p.getAccountType() == AccountType.ROOT) {
                break
            }
            sb.insert(0, ':')
            sb.insert(0, p.getAccountName())
            p = p.getParentAccount()
        }
        return sb.toString()
    }

    fun adjustStartBalance(adjustAmount: Long) {
        // Subtracts from the in-memory value only. No parameter is written and balanceHasChanged
        // is left as it is.
        unadjustedStartBalance -= adjustAmount
    }

    // income accounts show their balances negated
    fun balanceIsNegated(): Boolean {
        // Income balances are stored with the opposite sign. The user-facing values flip them, so
        // a stored -5000 shows as 5000.
        return getAccountType() == AccountType.INCOME
    }

    /**
     * @return the starting balance for this account, taking into consideration any income/expense
     */
    val userStartBalance: Long
        get() {
            var startBalance = this.startBalance
            if (balanceIsNegated()) {
                startBalance = -startBalance
            }
            return startBalance
        }

    /**
     * @return the unadjusted (not taking into account any earlier sold shares) starting balance for this account, taking into consideration any income/expense
     */
    val userUnadjustedStartBalance: Long
        get() {
            var startBalance = unadjustedStartBalance
            if (balanceIsNegated()) {
                startBalance = -startBalance
            }
            return startBalance
        }

    private val negatedBalanceMultiplier: Int
        get() = if (balanceIsNegated()) -1 else 1

    /**
     * @return the balance as of today for the account, taking into consideration any income/expense
     */
    val userCurrentBalance: Long
        get() = balances!!.getCurrentBalance() * negatedBalanceMultiplier

    /**
     * @return the cleared balance for the account, taking into consideration any income/expense
     */
    val userClearedBalance: Long
        get() = balances!!.getClearedBalance() * negatedBalanceMultiplier

    /**
     * @return Value the reconciling balance for the account, taking into consideration any income/expense
     */
    val userReconcilingBalance: Long
        get() = balances!!.getReconcilingBalance() * negatedBalanceMultiplier

    /**
     * @return the current balance for the account, taking into consideration any income/expense
     */
    val userBalance: Long
        get() = balances!!.getBalance() * negatedBalanceMultiplier

    /**
     * @return the confirmed balance for the account, taking into consideration any income/expense
     */
    val userConfirmedBalance: Long
        get() = balances!!.getConfirmedBalance() * negatedBalanceMultiplier

    val startBalance: Long
        get() {
            // For example, an unadjusted 10000 with an adjustment of -250 gives a start balance of
            // 9750.
            return unadjustedStartBalance + internalBalanceAdjustment
        }

    val balanceAdjustment: Long
        get() {
            return internalBalanceAdjustment
        }

    fun setBalanceAdjustment(newBalanceAdjustment: Long) {
        val oldBalanceAdjustment = internalBalanceAdjustment
        internalBalanceAdjustment = newBalanceAdjustment
        setParameter(BALANCE_ADJUSTMENT, newBalanceAdjustment)
        // The change flag is raised only when the value actually differs.
        if (oldBalanceAdjustment != internalBalanceAdjustment) {
            balanceHasChanged = true
        }
    }

    fun getRecursiveStartBalance(): Long {
        // the return value
        var bal: Long = 0

        // FIXME: add caching for this value
        bal = this.startBalance

        // sum all child balances
        for (i in getSubAccountCount() - 1 downTo 0) {
            val subAccount = getSubAccount(i)
            if (subAccount != null) {
                val acct = subAccount
                bal += CurrencyUtil.convertValue(
                    acct.getRecursiveStartBalance(), acct.getCurrencyType(),
                    this.getCurrencyType()
                )
            }
        }
        return bal
    }

    fun getRecursiveUserStartBalance(): Long {
        return if (balanceIsNegated()) -getRecursiveStartBalance() else getRecursiveStartBalance()
    }


    fun getCurrentBalance(): Long {
        return balances!!.getCurrentBalance()
    }

    fun getRecursiveCurrentBalance(): Long {
        // the return value
        var bal = balances!!.getCurrentBalance()

        // sum all child balances
        for (subacct in subAccounts) {
            // Each child's subtree total is converted into this account's currency before it is
            // added.
            bal += CurrencyUtil.convertValue(
                subacct.getRecursiveCurrentBalance(), subacct.getCurrencyType(),
                this.getCurrencyType()
            )
        }
        return bal
    }

    fun getRecursiveUserCurrentBalance(): Long {
        return if (balanceIsNegated()) -getRecursiveCurrentBalance() else getRecursiveCurrentBalance()
    }


    fun getClearedBalance(): Long {
        return balances!!.getClearedBalance()
    }

    fun getConfirmedBalance(): Long {
        return balances!!.getConfirmedBalance()
    }

    fun getRecursiveClearedBalance(): Long {
        // the return value
        var bal: Long = 0

        // FIXME: add caching for this value
        bal = balances!!.getClearedBalance()

        // sum all child balances
        for (i in getSubAccountCount() - 1 downTo 0) {
            val subAccount = getSubAccount(i)
            if (subAccount != null) {
                val acct = subAccount
                bal += CurrencyUtil.convertValue(
                    acct.getRecursiveClearedBalance(), acct.getCurrencyType(),
                    this.getCurrencyType()
                )
            }
        }
        return bal
    }

    fun getRecursiveUserClearedBalance(): Long {
        return if (balanceIsNegated()) -getRecursiveClearedBalance() else getRecursiveClearedBalance()
    }

    fun getReconcilingBalance(): Long {
        return balances!!.getReconcilingBalance()
    }

    fun getRecursiveReconcilingBalance(): Long {
        // the return value
        var bal: Long = 0

        // FIXME: add caching for this value
        bal = balances!!.getReconcilingBalance()

        // sum all child balances
        for (i in getSubAccountCount() - 1 downTo 0) {
            val subAccount = getSubAccount(i)
            if (subAccount != null) {
                val acct = subAccount
                bal += CurrencyUtil.convertValue(
                    acct.getRecursiveReconcilingBalance(), acct.getCurrencyType(),
                    this.getCurrencyType()
                )
            }
        }
        return bal
    }

    val recursiveUserReconcilingBalance: Long
        get() = if (balanceIsNegated()) -getRecursiveReconcilingBalance() else getRecursiveReconcilingBalance()

    fun getBalance(balanceType: BalanceType?): Long {
        return when (balanceType) {
            BalanceType.NORMAL -> this.balance
            BalanceType.CURRENT -> getCurrentBalance()
            BalanceType.CLEARED -> getClearedBalance()
            BalanceType.CONFIRMED -> getConfirmedBalance()
            // Unconfirmed is the full balance minus the confirmed part. A null type gives the
            // normal balance.
            BalanceType.UNCONFIRMED -> this.balance - getConfirmedBalance()
            else -> this.balance
        }
    }

    val balance: Long
        get() = balances!!.getBalance()

    fun getRecursiveBalance(): Long {
        // the return value
        var bal = balances!!.getBalance()

        // sum all child balances
        for (i in getSubAccountCount() - 1 downTo 0) {
            val subAccount = getSubAccount(i)
            if (subAccount != null) {
                val acct = subAccount
                bal += CurrencyUtil.convertValue(
                    acct.getRecursiveBalance(), acct.getCurrencyType(),
                    this.getCurrencyType()
                )
            }
        }
        return bal
    }

    val recursiveUserBalance: Long
        get() = if (balanceIsNegated()) -getRecursiveBalance() else getRecursiveBalance()

    /**
     * @return the number of unconfirmed transactions for this account
     */
    val unconfirmedTxnCount: Int
        get() = balances!!.getNewTxnCount()

    /**
     * @return the number of transactions belonging to this account
     */
    val txnCount: Long
        get() = balances!!.getTxnCount()

    /**
     * sets the starting balance for this account
     */
    fun setStartBalance(newStartBalance: Long) {
        val oldStartBalance = unadjustedStartBalance
        unadjustedStartBalance = newStartBalance
        setParameter("sbal", newStartBalance)
        // The change flag is raised only when the value actually differs.
        if (oldStartBalance != unadjustedStartBalance) {
            balanceHasChanged = true
        }
    }

    /**
     * @return the currency for this account
     */
    fun getCurrencyType(): CurrencyType {
        // Checked once without the lock for speed, then again under the lock, so two threads don't
        // both compute and store the currency.
        val storedCurrencyType = this.storedCurrencyType
        if (storedCurrencyType != null) {
            return storedCurrencyType
        }
        synchronized(this) {
            val storedCurrencyType1 = this.storedCurrencyType
            if (storedCurrencyType1 == null) {
                if (getAccountType() == AccountType.ROOT) {
                    val baseCurr = getBook().currencies.baseType
                    this.storedCurrencyType = baseCurr
                    return baseCurr
                } else {
                    // Reads "curr" with "currid" as the other key, defaulting to the book's base
                    // currency. The fallback currency is used only when that lookup still yields
                    // null.
                    var accountCurr = getCurrencyParameter("curr", "currid", getBook().currencies.baseType)
                    // if there is no account currency, use the book's fallback currency
                    if (accountCurr == null) {
                        accountCurr = getBook().currencies.fallbackCurrency
                    }
                    this.storedCurrencyType = accountCurr
                    return accountCurr
                }
            }
            return storedCurrencyType1
        }
    }

    /**
     * sets the currency for this account
     */
    fun setCurrencyType(newCurrencyType: CurrencyType) {
        // Returns early when the currency is unchanged, so no parameter is written.
        if (newCurrencyType == storedCurrencyType) {
            return
        }
        storedCurrencyType = newCurrencyType
        setCurrencyParameter("curr", "currid", newCurrencyType)
    }

    /**
     * @return the account name
     */
    fun getAccountName(): String {
        // modification - if this is a SECURITY account, show the name of the stock *******
        if (getAccountType() == AccountType.SECURITY) {
            // Security accounts always show their currency's name, and the stored name is ignored
            // here. Name lookups below still compare against the stored name in accountNameUpper.
            return getCurrencyType().name
        }
        val strname = _accountName
        return strname ?: ""
    }

    /**
     * sets the account name
     */
    fun setAccountName(newAccountName: String) {
        _accountName = newAccountName
        accountNameUpper = newAccountName.uppercase()
        setParameter("name", newAccountName)
    }

    /**
     * @return the account type of this account
     */
    fun getAccountType(): AccountType {
        if (_accountType == null) {
            // Read lazily from "type", defaulting to BANK, and cached.
            _accountType = AccountType.typeForSyncID(getParameter("type", AccountType.BANK.syncID()))
        }
        return _accountType!!
    }

    /**
     * sets the account type of this account
     */
    fun setAccountType(newAccountType: AccountType?) {
        if (newAccountType == null) {
            // Null is rejected so the cached type is always set once assigned.
            throw NullPointerException("tried to set account type to null")
        }
        _accountType = newAccountType
        setParameter(ACCT_KEY_TYPE, newAccountType.syncID())
    }

    /**
     * Returns whether this account prefers the two-line register layout, or the passed default value if
     * nothing has been set
     *
     */
    fun getPreferredTwoLines(defaultVal: Boolean): Boolean {
        return getBooleanParameter("ui_two_lines", defaultVal)
    }

    /**
     * Fetches the last sort order used for this account, or a passed default value.  The default value will typically be
     * the sort order set for the account's type in the controlling UI
     *
     */
    fun getPreferredSortOrder(defaultOrder: Int): Int {
        return getIntParameter("ui_sort_order", defaultOrder)
    }

    /**
     * Returns the ascending or descending sort indicator for this account.
     *
     */
    fun getPreferredSortAscending(defaultVal: Boolean): Boolean {
        return getBooleanParameter("ui_sort_ascending", defaultVal)
    }

    fun setPreferredSortOrder(newSortOrder: Int) {
        setPreference("ui_sort_order", newSortOrder)
    }

    fun setPreferredSortAscending(ascending: Boolean) {
        setPreference("ui_sort_ascending", ascending)
    }

    /**
     * Set the indicator for this account to set this to a two-line layout, as opposed to a one-line invest layout
     *
     */
    fun setPreferredTwoLines(twoLines: Boolean) {
        setPreference("ui_two_lines", twoLines)
    }

    fun getParentAtDepth(i: Int): Account? {
        if (i < 0) {
            return null
        }
        // Depth 0 gives the root and depth j gives this account. For example, on an account at
        // depth 3, i = 1 returns its top-level ancestor, while i below 0 or above 3 returns null.
        var j = this.getDepth()
        if (i > j) {
            return null
        }
        var acct: Account? = this
        while (acct != null && i != j) {
            acct = acct.getParentAccount()
            j--
        }
        return acct
    }

    fun getDepth(): Int {
        // the root account is a special case
        if (getAccountType() == AccountType.ROOT) {
            return 0
        }
        var depth = 0

        // defend against infinite loops in self-referencing parent accounts
        var parent = 20
        var p: Account? = this.getParentAccount()
        while (parent-- > 0 && p != null && p !== this && !p.equals(this)) {
            // add one to the depth for each element upward on the chain
            depth++

            // check if we've hit the root
            if (p.getAccountType() === AccountType.ROOT) {
                break
            }

            // iterate upwards
            p = p.getParentAccount()
        }
        return depth
    }

    fun getPath(): List<Account> {
        val path: MutableList<Account> = ArrayList()

        // insert this account and parents into the list until we reach the root
        var acct: Account? = this
        // The root is left out, and the top-level account ends up first. For Bills:Phone the path
        // is [Bills, Phone].
        while (acct != null && acct.getAccountType() !== AccountType.ROOT) {
            path.add(0, acct)
            acct = acct.getParentAccount()
        }
        return path
    }

    fun getSubAccountCount(): Int {
        return subAccounts.size
    }

    fun getSubAccounts(search: AcctFilter): List<Account> {
        val accounts: MutableList<Account> = ArrayList()
        val it = AccountUtil.getAccountIterator(this)
        while (it.hasNext()) {
            val subacct = it.next() as Account
            if (search.matches(subacct)) {
                accounts.add(subacct)
            }
        }
        return accounts
    }

    fun getSubAccount(i: Int): Account? {
        // A bad index throws IndexOutOfBoundsException rather than returning null.
        return subAccounts[i]
    }

    fun indexOf(acct: Account): Int {
        return subAccounts.indexOf(acct)
    }

    fun getSubAccounts(): List<Account> {
        // A read-only view over the live list, so callers see later changes but can't make them.
        return Collections.unmodifiableList(subAccounts)
    }

    @Deprecated("Please don't use this to identify accounts. It is old and stupid. ")
    fun getAccountNum(): Int {
        if (acctNum < 0) {
            AppDebug.ALL.log("getAccountNum() called on an account with no legacy ID number. Should use getUUID()")
        }
        return acctNum
    }

    /**
     * Upper-cased here because the lookup compares against accountNameUpper.
     */
    fun getAccountByName(name: String): Account? {
        val testName = name.uppercase()
        return _getAccountByName(testName)
    }

    /**
     * The name must already be upper case. The root only passes the name to its children; other
     * accounts match their own name as a prefix and then pass the part after ':' down.
     */
    protected fun _getAccountByName(name: String): Account? {
        val acctNameLen: Int
        val matchAcctNameLen: Int
        var matchedName: String?
        if (getAccountType() == AccountType.ROOT) {
            // scan through sub-accounts for a match
            var subMatch: Account? = null
            for (subacct in subAccounts) {
                subMatch = subacct._getAccountByName(name)
                if (subMatch != null) {
                    return subMatch
                }
            }
            return subMatch
        } else {
            acctNameLen = accountNameUpper!!.length
            matchAcctNameLen = name.length
            if (matchAcctNameLen < acctNameLen) {
                return null
            }
            // A prefix match alone isn't enough: for an account named BILLS, "BILLSX" is rejected
            // because the next character must be ':'. For example, "BILLS:PHONE" matches BILLS
            // here and then looks for "PHONE" among its children.
            if (name.startsWith(accountNameUpper!!)) {
                if (matchAcctNameLen == acctNameLen) {
                    return this
                }
                if (name[acctNameLen] == ':') {
                    var subMatch: Account? = null
                    matchedName = name.substring(acctNameLen + 1)
                    for (subacct in subAccounts) {
                        subMatch = subacct._getAccountByName(matchedName!!)
                        if (subMatch != null) {
                            return subMatch
                        }
                    }
                }
            }
        }
        return null
    }

    fun getAccountByName(name: String, acctType: AccountType): Account? {
        val testName = name.uppercase()
        return _getAccountByName(testName, acctType)
    }

    /**
     * Looks up a name that must also match acctType. The root never matches by name alone.
     */
    protected fun _getAccountByName(name: String?, acctType: AccountType): Account? {
        var thisName: String? = null
        var restOfName: String? = null
        var i: Int
        i = -1
        val myAccountType = getAccountType()
        if (accountNameUpper == name &&
                myAccountType !== AccountType.ROOT &&
                acctType === myAccountType
        ) {
            return this
        }


        // setup the name being matched, and the name to pass along if this is not a match
        if (myAccountType === AccountType.ROOT) {
            // match on everyone, but remove the leading ':' if any
            thisName = ""
            // At the root, a leading ':' is dropped and the whole name goes to the children.
            restOfName = if (name!!.startsWith(":")) {
                name.substring(1)
            } else {
                name
            }
        } else {
            i = name!!.indexOf(':')
            if (i >= 0) {
                thisName = name.substring(0, i)
                restOfName = name.substring(i + 1)
            } else {
                thisName = name
                restOfName = ""
            }
        }
        if (restOfName.length > 0) {
            // can't match, pass along the stripped-down name
            for (ac in subAccounts) {
                val theAccount = ac._getAccountByName(restOfName, acctType)
                if (theAccount != null) {
                    return theAccount
                }
            }
        } else {
            // must match. Check if my name is the same, and the same type
            if (accountNameUpper == thisName && myAccountType == acctType) {
                return this
            }
            // With no name left, a non-root account that didn't match is a dead end. The root
            // matches itself only for an empty name with the ROOT type.
            if (myAccountType !== AccountType.ROOT) {
                // can't look down any further, so return null
                return null
            } else if (thisName.length != 0 || acctType !== AccountType.ROOT) {
                return null
            } else {
                return this
            }
        }
        return null
    }

    fun getParentAccount(): Account? {
        // A parent cached as this account itself is reported as null, so callers never walk a
        // one-step cycle.
        if (_parentAccount === this) {
            // if the parent and this account are the same, just return null
            return null
        }
        if (_parentAccount == null) {
            // Read once from "pid" or "parentid" and cached, with the root account as the default
            // (a root account has none: another root as its parent would make a cycle).
            // itemWasUpdated clears the cache.
            _parentAccount = this
                .getAccountParameter("pid", "parentid", if (accountType == AccountType.ROOT) null else getBook().rootAccount)
        }
        return _parentAccount
    }

    fun setParentAccount(newParentAccount: Account) {
        var newParentAccount: Account? = newParentAccount
        if (_parentAccount === newParentAccount) {
            return
        }
        // A descendant can't become the parent, because that would close a cycle. The account is
        // moved under the root instead.
        if (newParentAccount!!.isDescendantOf(this)) {
            System.err.println(
                "attempted to set descendent ("
                        + newParentAccount + ") as a parent of " + this + "! "
                        + "Re-assigning to the root account"
            )
            newParentAccount = getBook().getRootAccount()
        }
        _parentAccount = newParentAccount
        // Only the "parentid" key is written. The subAccounts lists are not touched here.
        this.setAccountParameter(null, "parentid", newParentAccount)
    }

    fun getDefaultCategory(): Account? {
        return getAccountParameter("default_category", "defcat", null)
    }

    fun setDefaultCategory(acct: Account?) {
        setAccountParameter("default_category", "defcat", acct)
    }

    fun getDefaultFeeCategory(): Account? {
        return getAccountParameter(null, "feecat", null)
    }

    fun setDefaultFeeCategory(acct: Account?) {
        setAccountParameter(null, "feecat", acct)
    }

    fun getDefaultTransferAccount(): Account? {
        return getAccountParameter(null, "default_xfr_acct", null)
    }

    fun setDefaultTransferAccount(acct: Account?) {
        setAccountParameter(null, "default_xfr_acct", acct)
    }

    val nextCheckNumber: Int
        get() {
            val biggest = this.nextCheckNumberLong
            // Narrowing to Int keeps only the low 32 bits of the long value.
            return biggest.toInt()
        }

    /**
     * @return the next check number to use for this account
     */
    val nextCheckNumberLong: Long
        get() {
            val cutoffDate: Int
            var i: Int
            val txnSet = getBook().transactionSet
            val txnList = TxnSet()

            // get the value for the interval in which to look for relevant check numbers
            var txnCutoffDays = 180
            try {
                // The look-back window comes from the system property
                // "pelnovia.checknum_series_threshold". A value that won't parse leaves the
                // default of 180 days.
                txnCutoffDays = System.getProperty("pelnovia.checknum_series_threshold", "180").toInt()
            } catch (e: Exception) {
            }

            // we will only consider txns from within the cutoff interval, else we just want the biggest number
            cutoffDate = DateUtil.incrementDate(DateUtil.strippedDateInt, 0, 0, -txnCutoffDays)

            // loop through all txns looking for ones in the series, and also looking for the largest check number as well
            synchronized(txnSet!!) {
                // Only this account's transactions with a whole-number check number dated after
                // the cutoff are kept as candidates.
                for (t in txnSet.iterableTxns()) {
                    if (t.account === this) {
                        val chn = t.checkNumber.trim()
                        if (StringUtils.isInteger(chn)) {
                            if (t.dateInt <= cutoffDate) {
                                continue
                            }
                            txnList.addTxn(t)
                        }
                    }
                }

                // if we have no series in-range, we have to grind through the big ones to find the biggest number
                if (txnList.size <= 0) {
                    var maxCheckNumber: Long = 0
                    for (txn in txnSet.iterableTxns()) {
                        if (txn.account === this) {
                            val chn = txn.checkNumber.trim()
                            if (StringUtils.isInteger(chn)) {
                                val thisCheckNum = txn.getCheckNumAsLong()
                                if (thisCheckNum > maxCheckNumber) {
                                    maxCheckNumber = thisCheckNum
                                }
                            }
                        }
                    }
                    return maxCheckNumber + 1
                }
            }

            // sort the candidate transactions
            AccountUtil.sortTransactions(txnList, 8)

            // walk down and pull out the last five (or whatever) items
            val subList = TxnSet()
            i = 0
            // Takes up to NEXT_CHECK_NUM_LAST_N_CHECKS candidates from the end of the sorted list.
            var j = txnList.size - 1
            while (j >= 0) {
                subList.addTxn(txnList.getTxnAt(j))
                if (++i >= NEXT_CHECK_NUM_LAST_N_CHECKS) {
                    break
                }
                j--
            }

            // re-sort the selected transactions
            AccountUtil.sortTransactions(subList, 9)

            // now walk backwards, finding the first one we can properly parse. If we can
            // parse any, then return the incremented value.
            j = subList.size - 1
            // Takes the first check number from the end that parses as a long and returns it plus
            // one. Entries that don't parse are skipped.
            while (j > -1) {
                try {
                    val startCheckNum_str = subList.getTxnAt(j).checkNumber.trim()
                    val checkNum = startCheckNum_str.toLong()
                    return checkNum + 1
                } catch (e: Exception) {
                    // get the next one down
                }
                j--
            }
            // we got nothing. Probably all the items we are returning are non-numeric
            return 1
        }

    val taxCategory: String?
        get() = getParameter("tax_category", null)

    /**
     * Sets a value indicating this account's tax category.
     *
     */
    fun setTaxCategory(taxCategory: String?) {
        setParameter("tax_category", taxCategory)
    }

    val indentedName: String
        get() {
            val depth = getDepth()
            val sb = StringBuffer()
            var i = 1
            // Three spaces for each level below the first, so a top-level name has none and an
            // account at depth 3 gets six.
            while (i < depth) {
                sb.append("   ")
                i++
            }
            sb.append(this.getAccountName())
            return sb.toString()
        }

    override fun toString(): String {
        return getFullAccountName()
    }

    //==============================================================================================
    // tests for account types
    val isRegisterAccount: Boolean
        get() {
            return when (getAccountType()) {
                AccountType.EXPENSE, AccountType.INCOME, AccountType.ROOT -> false
                AccountType.BANK, AccountType.CREDIT_CARD, AccountType.INVESTMENT, AccountType.SECURITY, AccountType.ASSET, AccountType.LIABILITY, AccountType.LOAN -> true
                else -> true
            }
        }

    //==============================================================================================
    // Dirty

    /**
     * this method is used to recursively reset the modified status of this account and its subaccounts.
     */
    internal fun resetDirtyFlags() {
        // Clears this account and its whole subtree.
        dirty = false
        for (acct in getSubAccounts()) {
            acct.resetDirtyFlags()
        }
    }

    /**
     * simple accessor to record the fact that this account is dirty
     */
    fun setDirtyFlag() {
        dirty = true
    }

    override var isDirty: Boolean
        get() {
            // Also true when any descendant reports itself dirty.
            if (super.isDirty) {
                return true
            }
            for (subacct in subAccounts) {
                if (subacct.isDirty) {
                    return true
                }
            }
            return false
        }
        set(value) {
            super.isDirty = value
        }

    //==============================================================================================
    // hierarchy maintenance. the following methods may be invoked from multiple threads. use a lock
    // to prevent setting the account to an invalid state

    @Synchronized
    fun removeSubAccount(acct: Account?, recursive: Boolean) {
        // remove the account and record if an account was removed
        var removed = false
        // The list iterator works on a snapshot, so removing an element inside this loop does not
        // throw ConcurrentModificationException.
        for (subacct in subAccounts) {
            // Matches by equals, not identity. Only the first match is removed.
            if (!subacct.equals(acct)) {
                // loop on
                continue
            }

            // found a match
            if (recursive) {
                // With recursive set, grandchildren are removed first, depth-first.
                subacct.removeAllSubAccounts()
            }
            subAccounts.remove(subacct)
            removed = true
            break
        }

        // if an account was removed, notify the book
        if (removed) {
            // The book is notified only when something was actually removed.
            getBook().notifyAccountModified(this)
        }
    }

    /**
     * remove all subaccounts from this account. use with care. removes each recursively
     */
    fun removeAllSubAccounts() {
        // Each pass removes the current first child with its whole subtree, so the loop ends once
        // the list is empty.
        while (subAccounts.isNotEmpty()) {
            removeSubAccount(subAccounts[0], true)
        }
    }

    // add a subaccount
    @Synchronized
    fun addSubAccount(acct: Account) {
        // Returns early if the account is already listed. Otherwise the list is not changed here:
        // only the parent link is set and the book is told.
        if (indexOf(acct) >= 0) {
            // already a sub-account
            return
        }

        // new account, so set its parent and notify the book
        acct.setParentAccount(this)
        getBook().notifyAccountAdded(this, acct)
        dirty = true
    }

    // ensures that I am properly located in the book's hierarchy
    fun ensureAccountStructure() {
        val parentAccount = getParentAccount()
        parentAccount?.ensureHasSubAccount(this)
    }

    // this method is used to maintain the correctness of the account structure during the load - in some cases
    // a child account may appear in the objects list before its parent. this is expensive, but should occur infrequently
    // TODO: Use Set for subaccounts to improve performance during large loads
    fun ensureHasSubAccount(acct: Account) {
        // Adding an account to itself would make a one-step cycle, so it is ignored.
        if (acct == this) {
            return
        }

        // if the subaccounts already contains this one, short-circuit to avoid lock collisions
        if (subAccounts.firstOrNull { it == acct } != null) {
            return
        }

        // if the root account isn't registered, clearly the account hierarchy isn't set up yet
        if (getBook().getRootAccountNullable() == null) {
            return
        }

        // can't lock on the account, as that might result in lock collisions
        val lock: Lock = getBook().accountHierarchyLock
        lock.lock()
        try {
            if (subAccounts.firstOrNull { it == acct } != null) {
                return
            }
            // An account may sit in only one parent's list, so it is taken out of any other
            // account that still lists it before it is added here.
            for (otherAccount in getBook().getItemsWithType(SYNCABLE_TYPE_VALUE)) {
                if (otherAccount == this) {
                    continue
                }
                if (otherAccount is Account) {
                    if (otherAccount.subAccounts.contains(acct)) {
                        AppDebug.DEBUG.log {"removing $acct from old parent: $otherAccount" }
                        otherAccount.removeSubAccount(acct, false /*don't recurse for sub-accounts*/)
                    }
                }
            }
            subAccounts.add(acct)
            // Kept sorted on every insert so children always appear in type-and-name order.
            sortSubAccounts()
        } finally {
            lock.unlock()
        }
        if (getBook().isFinishedInitialLoad) {
            // This must be called after the hierarchy is unlocked, otherwise there's a good chance
            // of deadlock if the event listeners do things with the account hierarchy themselves
            getBook().notifyAccountAdded(this, acct)
        }
    }

    // recursively sort all sub-accounts. we guard against the case of self-parented accounts
    fun sortSubAccounts() {
        // Sorts with the type-then-name comparator, ignoring case.
        Collections.sort(subAccounts, AccountUtil.ACCOUNT_TYPE_NAME_CASE_INSENSITIVE_COMPARATOR)
        // recursively fix sub accounts
        for (subacct in subAccounts) {
            // When a child and this account are each other's descendants the structure has a
            // cycle. Recursing into that child would never end, so it is skipped.
            if (subacct.isDescendantOf(this)) {
                if (this.isDescendantOf(subacct)) {
                    // have a self reference
                    continue
                }
            }
            subacct.sortSubAccounts()
        }
    }

    /** Convenience method to sort accounts and then fire an event that they have been modified  */
    fun sortAccounts() {
        this.sortAccounts(true)
    }

    /**
     * Convenience method to sort accounts and then, if requested, fire an event that they've been modified
     */
    @Synchronized
    fun sortAccounts(sendNotification: Boolean) {
        // sort the current account, then fire a "modified" event
        sortSubAccounts()
        if (sendNotification) {
            notifyAccountModified()
        }
    }

    fun isAncestorOf(acct: Account?): Boolean {
        if (acct == null) {
            return false
        }
        // An account counts as its own ancestor, matching isDescendantOf.
        if (acct === this) {
            return true
        }
        return acct.isDescendantOf(this)
    }

    val ancestors: Sequence<Account>
        get() = sequence {
            // walk up the parent chain, including the root account
            var parent = 40
            var p: Account? = this@Account.getParentAccount()
            while (p != null) {
                if (parent-- > 0) {
                    yield(p) // don't finish computing until asked

                    // check if we've hit the root
                    if (p.getAccountType() === AccountType.ROOT) {
                        break
                    }

                    // iterate upwards
                    p = p.getParentAccount()
                } else {
                    // usually happens if the file has a cycle in the account structure
                    AppDebug.ALL.log("Account hierarchy error for account" + this@Account.getAccountName() + "; parent: " + this@Account.getParentAccount())
                    break
                }
            }
        }

    /**
     * @param acct  account to compare against
     *
     * @return true if the specified account is an ancestor of this account
     */
    fun isDescendantOf(acct: Account): Boolean {
        // objects are the same
        if (acct == this) {
            // Every account counts as its own descendant, so isAncestorOf(this) is also true.
            return true
        }

        // walk up the parent chain
        var parent = 40
        var p: Account? = this.getParentAccount()
        // The walk is capped at 40 levels so a cycle among parents can't loop forever. Reaching
        // this account again also counts as not found.
        while (parent-- > 0) {
            if (p == null) {
                // no parent, so this is not a child of acct
                return false
            }

            // check if we've looped back to this account
            if (p === this || p!!.equals(this)) {
                return false
            }

            // check if we've hit the mark
            if (p === acct || p!!.equals(acct)) {
                return true
            }
            // iterate upwards
            p = p.getParentAccount()
        }

        // must be an error? usually happens if the file has a cycle in the account structure
        if (parent >= 0) {
            System.err.println(
                "Account hierarchy error for account" +
                        getAccountName() + "; parent: " + getParentAccount()
            )
        }
        return false
    }

    internal fun recordStartingBalances(zeroedBalances: MutableMap<Account, Balances>) {
        // Every account in this subtree gets an entry keyed by itself, built from its own start
        // state by Balances(this).
        zeroedBalances[this] = Balances(this)
        for (subacct in subAccounts) {
            subacct.recordStartingBalances(zeroedBalances)
        }
    }

    internal fun saveBalances(newBalances: Balances): Boolean {
        val oldBalances = balances
        balances = newBalances
        // Returns true only when the new balances differ from the ones replaced, so the caller can
        // tell whether anything moved.
        return !newBalances!!.hasEqualBalances(oldBalances!!)
    }

    fun dumpAccounts() {
        System.err.println(
            "\"" + getFullAccountName() + "\" (" + this
                .getAccountType() + ")"
        )
        for (subacct in subAccounts) {
            subacct.dumpAccounts()
        }
    }

    fun getDefaultAccount(filter: AcctFilter, accountIDKey: String): Account? {
        // The stored value under "default_acct_<key>" is a UUID. It is used only when it still
        // names an account other than this one that passes the filter; otherwise the first match
        // under the root is returned.
        val defaultCatID = getParameter("default_acct_$accountIDKey", null)
        val thisAccount: Account? = this
        val root = getRootAccount()

        // ensure it exists
        if (defaultCatID != null) {
            val cat = AccountUtil.firstMatchForSearch(
                getRootAccount(),
                object : AcctFilter {
                    override fun matches(acct: Account?): Boolean {
                        return acct != null && acct !== thisAccount && acct.getUUID() == defaultCatID && filter.matches(acct)
                    }

                    override fun format(acct: Account): String {
                        return filter.format(acct)
                    }
                }
            )
            if (cat != null) {
                return cat
            }
        }

        // fallback to the first match in the hierarchy
        return AccountUtil.firstMatchForSearch(root, filter)
    }

    fun setDefaultAccount(accountIDKey: String, acct: Account?) {
        // A null account is ignored, so an existing default is not cleared.
        if (acct == null) return
        setParameter("default_acct_$accountIDKey", acct.getUUID())
    }

    //==============================================================================================
    // Old parameters
    // - bank ofx parameters
    fun getBankName(): String? {
        return getParameter("bank_name", "")
    }

    fun setBankName(str: String) {
        setParameter("bank_name", str)
    }

    fun getBankAccountNumber(): String? {
        return getParameter("bank_account_number", "")
    }

    fun setBankAccountNumber(str: String) {
        setParameter("bank_account_number", str)
    }

    // - tax related fields
    fun isDeductible(): Boolean {
        return getBooleanParameter("deductible", false)
    }

    fun setDeductible(deductible: Boolean) {
        setParameter("deductible", deductible)
    }

    fun isTaxable(): Boolean {
        // Only the stored value "y" counts as taxable.
        return getParameter("taxable", "n") == "y"
    }

    fun setTaxable(taxable: Boolean) {
        setParameter("taxable", if (taxable) "y" else "n")
    }

    fun isTaxRelated(): Boolean {
        return getBooleanParameter(
            PARAM_TAX_RELATED,
            false
        )
    }

    fun setTaxRelated(taxRelated: Boolean) {
        setParameter(PARAM_TAX_RELATED, taxRelated)
    }

    //===============================================
    // ofx fields
    fun getInstitutionName(): String? {
        return getParameter("inst_name", "")
    }

    fun setInstitutionName(str: String) {
        setParameter("inst_name", str)
    }

    fun getInvestAccountNumber(): String? {
        return getParameter("invst_account_number", "")
    }

    fun setInvestAccountNumber(str: String) {
        setParameter("invst_account_number", str)
    }

    fun getAccountDescription(): String? {
        return getParameter("acct_desc", "")
    }

    fun setAccountDescription(description: String) {
        setParameter("acct_desc", description)
    }

    var cardNumber: String
        get() = getParameter("bank_account_number", "")!!
        set(str) {
            setParameter("bank_account_number", str)
        }

    fun getCardExpirationMonth(): Int {
        return getIntParameter("exp_month", 1)
    }

    fun setCardExpirationMonth(expMonth: Int) {
        setParameter("exp_month", expMonth)
    }

    fun getCardExpirationYear(): Int {
        return getIntParameter("exp_year", 2000)
    }

    fun setCardExpirationYear(expYear: Int) {
        setParameter("exp_year", expYear)
    }

    fun getAPRPercent(): Double {
        val apr = getParameter("apr", "0.0")
        return StringUtils.parseRate(apr!!, '.')
    }

    fun setAPRPercent(apr: Double) {
        setParameter("apr", StringUtils.formatRate(apr, '.'))
    }

    fun getAnnualFee(): Long {
        val curr = getCurrencyType()
        val annFee = getParameter("ann_fee", "0")
        return curr.parse(annFee!!, '.')
    }

    fun setAnnualFee(annualFee: Long) {
        val curr = getCurrencyType()
        setParameter("ann_fee", curr!!.format(annualFee, '.'))
    }

    fun getCreditLimit(): Long {
        val curr = getCurrencyType()
        val creditLimit = getParameter("credit_limit", "0")
        return curr.parse(creditLimit!!, '.')
    }

    fun setCreditLimit(limit: Long) {
        val curr = getCurrencyType()
        setParameter("credit_limit", curr!!.format(limit, '.'))
    }

    fun getPoints(): Double {
        return getDoubleParameter("points", 0.0)
    }

    fun setPoints(points: Double) {
        setParameter("points", points)
    }

    //================================================
    // loan fields
    fun getInitialPrincipal(): Long {
        val v = getParameter("init_principal", null)
        return if (v != null) {
            getLongParameter("init_principal", 0)
        } else {
            val initXfr = getInitialTransfer()
            val initXfrAmt = initXfr?.value ?: 0L
            // The total is the negated sum of the initial transfer and the start balance; with no
            // initial transfer only the start balance counts.
            val totalAmt = -(initXfrAmt + this.startBalance)
            var ptsRate = getPoints() / 100f
            // A points value of -100 would make 1 + ptsRate zero below, so the rate is nudged just
            // past -1 to keep the division finite.
            if (ptsRate == -1.0) {
                ptsRate = -1.000001
            }
            // Takes the points share out of the total. For example, 2 points gives ptsRate 0.02,
            // and a total of 10200 gives round(10200 / 1.02) = 10000, so ptsAmt is 200 and the
            // principal returned is 10000.
            val ptsAmt = totalAmt - Math.round(totalAmt / (1 + ptsRate))
            totalAmt - ptsAmt
        }
    }

    fun setInitialPrincipal(principalAmt: Long) {
        setParameter("init_principal", principalAmt)
    }

    fun getInterestRate(): Double {
        return getDoubleParameter("int_rate", 0.0)
    }

    fun setInterestRate(rate: Double) {
        setParameter("int_rate", StringUtils.formatRate(rate, '.'))
    }

    fun getPaymentsPerYear(): Int {
        return getIntParameter("pmts_per_year", 12)
    }

    fun setPaymentsPerYear(pmtsPerYear: Int) {
        setParameter("pmts_per_year", pmtsPerYear)
    }

    fun getNumPayments(): Int {
        // Falls back to "num_years" times 12; with neither set that is 15 * 12 = 180 payments.
        return getIntParameter("num_payments", getIntParameter("num_years", 15) * 12)
    }

    fun setNumPayments(numPayments: Int) {
        setParameter("num_payments", numPayments)
    }

    fun getReminder(): Boolean {
        return getBooleanParameter("reminder", false)
    }

    fun setReminder(reminder: Boolean) {
        setParameter("reminder", reminder)
    }

    fun checkedInitialTransfer(): Boolean {
        return getBooleanParameter("initial_trn", false)
    }

    fun setCheckedInitialTransfer() {
        setParameter("initial_trn", true)
    }

    fun getInitialTransfer(): AbstractTxn? {
        val txnSet = getBook().transactionSet
        for (txn in txnSet.getTransactionsForAccount(this)) {
            // Returns the first transaction in this account that carries the initial-transfer
            // marker.
            if (txn.getParameter("loan.is_initial_xfr") != null) {
                return txn
            }
        }
        return null
    }

    fun setInitialTransfer(txn: AbstractTxn?) {
        val existingTxn = getInitialTransfer()
        // A different existing initial transfer always throws, including when txn is null, so null
        // only returns quietly when no initial transfer exists yet.
        if (existingTxn != null && !existingTxn.equals(txn)) {
            throw RuntimeException("An initial transfer already exists for this account.")
        } else if (txn == null) {
            return
        }
        if (!txn.account.equals(this)) {
            throw RuntimeException("Account for initial transfer transaction is not connected to this account")
        }
        // The marker goes on this split, and getInitialTransfer finds the first transaction
        // carrying it; the parent transaction is synced so the marker is stored.
        txn.setParameter(
            "loan.is_initial_xfr",
            "y"
        )
        txn.parentTxn.syncItem()
    }

    fun getEscrow(): Boolean {
        return getBooleanParameter("escrow_check", false)
    }

    fun setEscrow(check: Boolean) {
        setParameter("escrow_check", check)
    }

    fun getEscrowPayment(): Long {
        val curr = getCurrencyType()
        val escrowPayment = getParameter("escrow_payment", "0")
        return curr.parse(escrowPayment!!, '.')
    }

    fun setEscrowPayment(escrowPmt: Long) {
        val curr = getCurrencyType()
        setParameter("escrow_payment", curr!!.format(escrowPmt, '.'))
    }

    fun getCalcPmt(): Boolean {
        return getBooleanParameter("calc_pmt", true)
    }

    fun setCalcPmt(calc: Boolean) {
        setParameter("calc_pmt", calc)
    }

    val paymentSchedule: PaymentSchedule
        get() = PaymentSchedule(this)

    fun getInterestAccount(): Account? {
        return getAccountParameter("interest_account", "interest_account_id", null)
    }

    fun setInterestAccount(acct: Account?) {
        setAccountParameter("interest_account", "interest_account_id", acct)
    }

    fun getEscrowAccount(): Account? {
        return getAccountParameter("escrow_account", "escrow_account_id", null)
    }

    fun setEscrowAccount(acct: Account?) {
        setAccountParameter("escrow_account", "escrow_account_id", acct)
    }

    fun getFixedMonthlyPaymentAmount(): Long {
        val curr = getCurrencyType()
        val monthlyPaymentAmount = getParameter("monthly_pmt", "0")
        return curr.parse(monthlyPaymentAmount!!, '.')
    }

    fun setFixedMonthlyPaymentAmount(mthPmt: Long) {
        val curr = getCurrencyType()
        setParameter("monthly_pmt", curr!!.format(mthPmt, '.'))
    }

    fun getInvstCommissionAcct(): Account? {
        return getAccountParameter(null, "commision_acct_id", null)
    }

    //================================================
    // investment fields

    fun getSecurityType(): SecurityType {
        var type: SecurityType
        type = try {
            val paramValue = getParameter("sec_type", SecurityType.DEFAULT.ordinal.toString())
            SecurityType.fromInt(paramValue!!.toInt())
        } catch (ex: Exception) {
            System.err.println("Invalid security type: " + getParameter("sec_type", ""))
            SecurityType.DEFAULT
        }
        return type
    }

    fun setSecurityType(newSecType: SecurityType) {
        setParameter("sec_type", newSecType.ordinal.toString())
    }

    fun getSecuritySubType(): String? {
        return getParameter("sec_subtype", "")
    }

    fun setSecuritySubType(subType: String?) {
        setParameter("sec_subtype", subType)
    }

    fun getCurrencyChoice(): String? {
        return getParameter("currency_choice", "")
    }

    fun setCurrencyChoice(curr: String?) {
        setParameter("currency_choice", curr)
    }

    var dividend: Long
        get() {
            val curr = getCurrencyType()
            val divAmt = getParameter("sec_dividend", "0")
            return curr.parse(divAmt!!, '.')
        }
        set(dividend) {
            val curr = getCurrencyType()
            setParameter("sec_dividend", curr!!.format(dividend, '.'))
        }

    fun getExchange(): String? {
        return getParameter("sec_exchange", "")
    }

    fun setExchange(exchange: String?) {
        setParameter("sec_exchange", exchange)
    }

    /**
     * Gets a value indicating if we use the average costing method associated with this account
     */
    fun getUsesAverageCost(): Boolean {
        return getBooleanParameter("cost_basis", true)
    }

    /**
     * Sets a value indicating if we use the average costing method associated with this account
     */
    fun setUsesAverageCost(method: Boolean) {
        setParameter("cost_basis", method)
    }

    fun getBroker(): String? {
        return getParameter("broker", "")
    }

    fun setBroker(str: String) {
        setParameter("broker", str)
    }

    fun getBrokerPhone(): String? {
        return getParameter("broker_ph", "")
    }

    fun setBrokerPhone(brokerPhone: String?) {
        setParameter("broker_ph", brokerPhone)
    }

    //================================================
    // credit card fields
    fun getAPR(): Double {
        return getDoubleParameter("apr", 0.0)
    }

    fun setAPR(rate: Double) {
        setParameter("apr", rate)
    }

    fun hasExpiringRate(): Boolean {
        return getBooleanParameter("apr_expires", false)
    }

    fun setHasExpiringRate(rateExpires: Boolean) {
        setParameter("apr_expires", rateExpires)
    }

    fun getRateChangeDate(): Int {
        return getIntParameter("apr_change_dt", 0)
    }

    fun setRateChangeDate(newDateInt: Int) {
        setParameter("apr_change_dt", newDateInt)
    }

    fun getPermanentAPR(): Double {
        return getDoubleParameter("apr_perm_rt", 0.0)
    }

    fun setPermanentAPR(newPermanentRate: Double) {
        setParameter("apr_perm_rt", newPermanentRate)
    }

    fun getDebtPaymentProportion(): Double {
        return getDoubleParameter("pmt_amt_pct", 0.0)
    }

    fun setDebtPaymentProportion(newValue: Double) {
        setParameter("pmt_amt_pct", newValue)
    }

    fun getDebtPaymentAmount(): Long {
        return getLongParameter("pmt_amt", 0)
    }

    fun setDebtPaymentAmount(newValue: Long) {
        setParameter("pmt_amt", newValue)
    }

    fun getDebtPaymentSpec(): DebtPaymentSpec {
        return DebtPaymentSpec.valueForString(getParameter("pmt_spec", null))
    }

    fun setDebtPaymentSpec(newSpec: DebtPaymentSpec) {
        setParameter("pmt_spec", newSpec.idString)
    }

    //=======================================
    // bond fields
    fun getNumYears(): Int {
        return getIntParameter("num_years", 0)
    }

    fun setNumYears(yrs: Int) {
        setParameter("num_years", yrs)
    }

    fun getCompounding(): CompoundingType {
        return CompoundingType.fromInt(getIntParameter("compounding", CompoundingType.DEFAULT.ordinal))
    }

    fun setCompounding(cmp: CompoundingType) {
        setParameter("compounding", cmp.ordinal.toString())
    }

    fun getFaceValue(): Long {
        val curr = getCurrencyType()
        val fvStr = getParameter("face_value", "0")
        return curr.parse(fvStr!!, '.')
    }

    fun setFaceValue(value: Long) {
        val curr: CurrencyType = getCurrencyType()
        setParameter("face_value", curr.format(value, '.'))
    }

    fun getMaturity(): Long {
        return getLongParameter("maturity", 0)
    }

    fun setMaturity(date: Long) {
        setParameter("maturity", date)
    }

    fun getBondType(): Int {
        return getIntParameter("bond_type", 0)
    }

    fun setBondType(type: Int) {
        setParameter("bond_type", type)
    }

    fun getPut(): Boolean {
        return getBooleanParameter("option", true)
    }

    fun setPut(put: Boolean) {
        setParameter("option", put)
    }

    fun getOptionPrice(): Double {
        return getDoubleParameter("option_price", 0.0)
    }

    fun setOptionPrice(price: Double) {
        setParameter("option_price", price)
    }

    fun getStrikePrice(): Long {
        val curr = getCurrencyType()
        val strikeString = getParameter("strike", "0.0")
        return curr.parse(strikeString!!, '.')
    }

    fun setStrikePrice(strike: Long) {
        val curr = getCurrencyType()
        setParameter("strike", curr!!.format(strike, '.'))
    }

    fun getMonth(): Int {
        return getIntParameter("month", 0)
    }

    fun setMonth(month: Int) {
        setParameter("month", month)
    }

    fun compareFullPathToAccount(account: Account): Int {
        if (account === this) {
            return 0
        }

        // get the paths to each account
        val myPath = getPath()
        val otherPath = account.getPath()

        // loop through and walk down the paths
        val minPathLen = Math.min(myPath.size, otherPath.size)
        // Compares level by level from the top. When one path is a prefix of the other, the
        // shorter one sorts first, so Bills comes before Bills:Phone.
        for (i in 0 until minPathLen) {
            var cmp = myPath[i].compareToAccount(otherPath[i])
            if (cmp != 0) {
                return cmp
            }
        }
        var cmp = myPath.size - otherPath.size
        return if (cmp != 0) cmp else compareToAccount(account)
    }

    fun compareToAccount(acct: Account?): Int {
        var cmp = 0
        // Null returns -1, so a non-null account sorts ahead of null.
        if (acct == null) {
            return -1
        }
        if (acct === this) {
            return 0
        }

        // FIRST COMPARE TYPE
        cmp = getAccountType().code() - acct.getAccountType().code()
        if (cmp != 0) {
            return cmp
        }

        // NEXT COMPARE ACCOUNT NAME
        cmp = getAccountName().compareTo(acct.getAccountName(), ignoreCase = true)
        if (cmp != 0) {
            return cmp
        }

        // THEN COMPARE UUID
        cmp = uuid!!.compareTo(acct.getUUID()!!)
        return if (cmp != 0) cmp else this.hashCode() - acct.hashCode()
    }



    companion object {
        /**
         * @param accountBook book to make account for
         * @param accountType account type
         * @param parent parent account (can be null)
         *
         * @return a new account of the specified type
         */
        @JvmStatic
        fun makeAccount(accountBook: AccountBook, accountType: AccountType, parent: Account?): Account {
            val acctInfo = SyncRecord()
            acctInfo[ACCT_KEY_TYPE] = accountType.syncID()
            return Account(accountBook).apply {
                // Editing mode is set first so the notifications in notifyAccountModified are
                // skipped while the record is applied and the parent is set.
                setEditingMode()
                itemWasUpdated(acctInfo)
                if (parent != null) {
                    setParentAccount(parent)
                }
            }
        }

        const val SYNCABLE_TYPE_VALUE: String = "acct"

        // fields used in SyncRecords
        private const val BALANCE_ADJUSTMENT = "baladj"
        private const val PAYEES_LIST_ID_KEY = "ol_payees_list_id"
        private const val PAYMENTS_LIST_ID_KEY = "ol_payments_list_id"
        private const val TXNS_LIST_ID_KEY = "ol_txns_list_id"
        private const val TXNS_LIST_ID_EXTENSION = ".oltxns"
        private const val CHECKNUM_LIST_SETTINGS_KEY = "checknum_settings"

        // how many of the most recent checks are examined when finding the next check number
        private const val NEXT_CHECK_NUM_LAST_N_CHECKS = 5

        const val MONEYBOT_ID_KEY = "moneybot_id"

        /**
         * The value acctNum holds until a legacy number is given in itemWillSync.
         */
        const val SPLIT_ACCOUNT_ID = -1

        const val ACCT_KEY_OLD_ID = "old_id"
        private const val ACCT_KEY_OLD_CURRID = "curr"
        private const val ACCT_KEY_CURRENCY_ID = "currid"
        const val ACCT_KEY_TYPE = "type"

        const val PARAM_VAT_PCT = "vat_pct"
        const val PARAM_VAT_ACCT = "vat_acct"
        const val PARAM_VAT_ACCTID = "vat_acct_id"
        const val PARAM_VAT_APPLIES = "vat_applies"

        const val PARAM_TAX_RELATED = "tax_related"

        const val PARAM_QIF_TXNID = "qif.txn.lastid"

        const val PARAM_INCLUDE_IN_NET_WORTH = "applies_to_net_worth"
    }
}
