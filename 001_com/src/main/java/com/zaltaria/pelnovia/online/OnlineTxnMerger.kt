package com.zaltaria.pelnovia.online

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.Account.AccountType
import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.InvestFields
import com.zaltaria.pelnovia.model.InvestTxnType
import com.zaltaria.pelnovia.model.Legacy
import com.zaltaria.pelnovia.model.OnlineTxn
import com.zaltaria.pelnovia.model.ParentTxn
import com.zaltaria.pelnovia.model.SplitTxn
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnUtil
import com.zaltaria.pelnovia.model.UndoableChange
import com.zaltaria.util.DateUtil
import com.zaltaria.util.StringUtils

import java.util.Collections
import java.util.Locale
import java.util.TreeSet
import java.util.regex.Pattern

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class OnlineTxnMerger(private val uiProxy: OnlineBankingUI, private val account: Account) {
  private val book: AccountBook = account.getBook()

  var isPreferBankProvidedDates: Boolean = false

  /**
   * Whether or not transactions that are confirmed on import should be marked as cleared
   */
  var isMarkConfirmedTxnsAsCleared: Boolean = false

  /**
   * When merging bank transactions with existing transactions, this is the threshold in days
   * specifying how far to look into the past and future for merging.  Negative values use the defaults.
   */
  var onlineDateThreshold: Int = -1

  /**
   * Whether or not similar transactions should be merged to one another
   * when their check number and dates are similar
   */
  var shouldMergeTransactions: Boolean = false

  /**
   * Whether or not new categories should be created automatically when imported
   * transactions have autoset categories that do not already exist
   */
  var shouldAutocreateCategories: Boolean = false

  /**
   * Whether or not recorded transactions should be marked as confirmed
   */
  var shouldConfirmTransactions: Boolean = false

  abstract inner class DownloadedTxnAction : Comparable<Any?> {
    /// the score of this transaction matching
    var score: Float = 0.toFloat()

    /// the key used to uniquely identify this transaction match
    var matchKey: String? = null

    /// whether this is the default selection for this transaction
    var isDefault: Boolean = false

    /**
     * Higher scores sort first. Ties are broken by matchKey, or by hash code when either key is
     * null. Elements of the TreeSet that share both score and matchKey compare as equal, so only
     * one of them is kept.
     */
    override fun compareTo(o: Any?): Int {
      var oScore = 0f
      var oMatchKey: String? = null
      if (o is DownloadedTxnAction) {
        oScore = o.score
        oMatchKey = o.matchKey
      }
      val diff = score - oScore
      if (diff < 0) {
        return 1
      } else if (diff > 0) {
        return -1
      }

      if (matchKey != null && oMatchKey != null) {
        return matchKey!!.compareTo(oMatchKey)
      } else {
        // Subtracting hash codes can overflow Int and flip the sign of the result, so the
        // tie-break order is not guaranteed to be consistent.
        return hashCode() - (o?.hashCode() ?: 0)
      }
    }

    /**
     * The type of match
     */
    abstract val matchType: OnlineTxnMerger.TxnMatchType

    /**
     * Records this match, if the user has approved it.
     */
    abstract fun record(markAsRead: Boolean, change: UndoableChange)

    /**
     * Returns the transaction that matches
     */
    abstract val matchingTxn: AbstractTxn?

    /**
     * Returns a description of this match, suitable for presentation to the user
     */
    abstract fun describeMatchOption(uiProxydGUI: OnlineBankingUI): String

    /**
     * Returns a detailed description of this match, for debugging
     */
    abstract fun toDetailedString(): String


    open val isMergeAction: Boolean
      get() = false
  }

  inner class TxnCleanup(txn: AbstractTxn, suggestedSimilarTxn: AbstractTxn, score: Float) : OnlineTxnMerger.DownloadedTxnAction() {
    var txn: AbstractTxn? = null
    override var matchingTxn: AbstractTxn? = null

    init {
      // The action works on duplicates: the cleaned-up txn is a plain duplicate and the suggestion
      // is duplicated as new. This keeps building the suggestion from touching stored data until
      // record() runs.
      this.txn = TxnUtil.getCorrespondingDuplicate(txn.parentTxn.duplicate(), txn)
      this.matchingTxn = TxnUtil.getCorrespondingDuplicate(suggestedSimilarTxn.parentTxn.duplicateAsNew(), suggestedSimilarTxn)
      this.score = score
      this.matchKey = getReferenceIDForTxn(suggestedSimilarTxn)
    }

    override val matchType: OnlineTxnMerger.TxnMatchType
      get() = OnlineTxnMerger.TxnMatchType.SIMILAR_MATCH

    override fun record(markAsRead: Boolean, change: UndoableChange) {
      change.beginModification(txn!!)
      txn!!.isNew = !markAsRead
      txn!!.description = matchingTxn!!.description
      // The category's description is only synced when the suggestion has exactly one other side;
      // split suggestions keep their individual split descriptions.
      if (matchingTxn!!.otherTxnCount == 1) {
        val otherTxn = txn!!.getOtherTxn(0)!!
        otherTxn.description = matchingTxn!!.description
      }
      if (markAsRead && this@OnlineTxnMerger.isMarkConfirmedTxnsAsCleared) {
        // STATUS_CLEARED is the raw status byte this action writes for a confirmed txn when marking
        // as cleared.
        txn!!.status = AbstractTxn.STATUS_CLEARED
      }

      // merge accounts, if necessary
      if (txn!!.otherTxnCount == 1) {
        if (matchingTxn!!.otherTxnCount >= 1) {
          val otherTxn = txn!!.getOtherTxn(0)!!
          val matchingOtherTxn = matchingTxn!!.getOtherTxn(0)!!
          otherTxn.account = matchingOtherTxn.account
        }
      }

      // merge splits
      if (matchingTxn!!.otherTxnCount > 1 && matchingTxn is ParentTxn && txn is ParentTxn) {
        OnlineTxnMerger.SplitTxnCopier.copySplits(matchingTxn as ParentTxn, (txn as ParentTxn))
      }

      TxnUtil.setRatesInTxn(txn!!)

      change.finishModification(txn!!)
    }

    override fun describeMatchOption(uiProxy: OnlineBankingUI): String {
      var actionStr = uiProxy.getResourceString("olb_similar_option")
      val dateFmt = uiProxy.shortDateFormat!!
      val dateStr = dateFmt.format(DateUtil.convertIntDateToLong(matchingTxn!!.dateInt))
      actionStr = StringUtils.replaceAll(actionStr!!, "{orig_desc}", txn!!.description)
      actionStr = StringUtils.replaceAll(actionStr, "{matched_desc}", matchingTxn!!.description)
      actionStr = StringUtils.replaceAll(actionStr, "{matched_cat}", getCategoryString(uiProxy, matchingTxn))
      actionStr = StringUtils.replaceAll(actionStr, "{matched_date}", dateStr)
      if (DEBUG) {
        actionStr = "(score=" + score + "; default=" + isDefault + "): " + actionStr
      }
      return actionStr
    }

    override fun toString(): String {
      return toAbbreviatedString()
    }

    fun toAbbreviatedString(): String {
      val match = matchingTxn
      val olTxn = match!!.originalOnlineTxn
      val date = match!!.dateInt
      val payee: String
      if (olTxn == null) {
        payee = txn!!.description
      } else {
        payee = olTxn.getName()
      }
      val acct = match!!.getOtherTxn(0)!!.account.getFullAccountName()
      return "[" + score + "]" + '\t' + matchType + " " + date + " " + payee + " " + acct + " " + txn!!.value
    }

    override fun toDetailedString(): String {
      val buf = StringBuffer()
      buf.append("[ ")
      buf.append(score)
      buf.append(" ] ")
      buf.append("similar txn: ")
      buf.append(matchingTxn)
      buf.append(" to clean up txn: ")
      buf.append(txn)
      return buf.toString()
    }
  }

  open inner class TxnMatch(var onlineTxn: OnlineTxn?, matchType: OnlineTxnMerger.TxnMatchType, override var matchingTxn: AbstractTxn, var registerTxn: AbstractTxn?, matchScore: Float) : OnlineTxnMerger.DownloadedTxnAction() {
    override var matchType: OnlineTxnMerger.TxnMatchType = OnlineTxnMerger.TxnMatchType.NO_MATCH

    constructor(olTxn: OnlineTxn?, matchType: OnlineTxnMerger.TxnMatchType, matchingTxn: AbstractTxn, matchScore: Float) : this(olTxn, matchType, matchingTxn, null, matchScore)

    init {
      this.matchType = matchType
      score = matchScore
      if (matchType == OnlineTxnMerger.TxnMatchType.CORRECTION) {
        isDefault = true
      }
    }

    override fun toString(): String {
      return ("TxnMatch: online:" + onlineTxn + " -> match(type=" + stringForMatchType(matchType) + "):"
          + matchingTxn + ";  register:" + registerTxn)
    }

    fun shouldRecordUponImport(): Boolean {
      return isDefault
    }

    override val isMergeAction: Boolean
      get() = registerTxn != null && matchingTxn != null && !registerTxn!!.equals(matchingTxn)

    fun shouldMarkAsRead(): Boolean {
      var shouldMark = false
      // if this is a correction, then we should use our original view of this
      // transaction if it is available
      if (matchType == OnlineTxnMerger.TxnMatchType.CORRECTION) {
        val txn = matchingTxn
        var origTxn: OnlineTxn? = null
        if (!txn.isNew) {
          origTxn = txn.originalOnlineTxn
        }
        shouldMark = (origTxn != null && origTxn.containsSameFields(onlineTxn))
      }

      return shouldMark
    }

    fun record(change: UndoableChange) {
      record(this@OnlineTxnMerger.shouldConfirmTransactions, change)
    }

    override fun record(markAsRead: Boolean, change: UndoableChange) {
      var markAsRead = markAsRead
      change.beginModification(matchingTxn)
      // When the match is not the register txn itself, the register txn is either unmerged and
      // re-recorded, or deleted and replaced by matchingTxn.
      if (!(registerTxn == null || registerTxn === matchingTxn)) {
        change.beginModification(registerTxn!!)
        // check for a merge that needs to be de-cleaned up
        val registerAction = OnlineTxnMerger.TxnMatchType.valueForString(registerTxn!!.getParameter(OnlineTxnMerger.MATCH_TYPE_TAG, "")!!)
        if (registerAction == OnlineTxnMerger.TxnMatchType.POSSIBLE_MERGE || registerAction == OnlineTxnMerger.TxnMatchType.EXACT_MERGE) {
          val unmergeTxn = registerTxn
          // registerTxn is cleared before unmergeTxn so that this action, passed on as the
          // follow-up, records without entering this branch again.
          registerTxn = null
          val cleanup = this@OnlineTxnMerger.unmergeTxn(unmergeTxn, this, change)
          // A REVERT turns into a plain new, unread txn after the unmerge, as if it had never been
          // merged.
          if (matchType == OnlineTxnMerger.TxnMatchType.REVERT) {
            registerTxn = null
            matchType = OnlineTxnMerger.TxnMatchType.NO_MATCH
            markAsRead = false
          }

          // The follow-up action does the recording, so the rest of this method is skipped for the
          // merged case.
          cleanup.record(markAsRead, change)
          return
        } else {
          change.finishDeletion(registerTxn!!)
        }
      }
      if (matchType == OnlineTxnMerger.TxnMatchType.DELETION) {
        change.finishDeletion(matchingTxn)
        return
      }

      matchingTxn.isNew = !markAsRead
      if (markAsRead && this@OnlineTxnMerger.isMarkConfirmedTxnsAsCleared) {
        matchingTxn.clearedStatus = AbstractTxn.ClearedStatus.CLEARED
      }
      matchingTxn.setParameter(MATCH_TYPE_TAG, matchType.matchTypeCode())
      if (onlineTxn != null) {
        var id: String? = onlineTxn!!.getFITxnId()
        // Corrections store the corrected FI txn ID so that later corrections and deletions find
        // the txn through findTxnByFIID.
        if (matchType == OnlineTxnMerger.TxnMatchType.CORRECTION) {
          id = onlineTxn!!.getCorrectedFITxnID()
        }
        if (id != null && id.trim { it <= ' ' }.length > 0) {
          matchingTxn.setFiTxnId(onlineTxn!!.getProtocolType(), id)
        }
        matchingTxn.originalOnlineTxn = onlineTxn
        matchingTxn.setParameter(ORIG_PAYEE_TAG, onlineTxn!!.getName())
        matchingTxn.setParameter(ORIG_MEMO_TAG, onlineTxn!!.getMemo())
        matchingTxn.FIID = onlineTxn!!.getFIID()
        // take any datapoints that we are missing
        if (matchingTxn is ParentTxn && matchingTxn.checkNumber.trim { it <= ' ' }.length <= 0) {
          (matchingTxn as ParentTxn).setCheckNumber(getNiceCheckNum(onlineTxn!!.getCheckNum()))
        }
        if (matchingTxn.description.trim { it <= ' ' }.length <= 0) {
          matchingTxn.description = onlineTxn!!.getName()
        }
        if (matchingTxn is ParentTxn && matchingTxn.parentTxn.getMemo().trim { it <= ' ' }.length <= 0) {
          (matchingTxn as ParentTxn).setMemo(onlineTxn!!.getMemo())
        }
        if (this@OnlineTxnMerger.isPreferBankProvidedDates) {
          matchingTxn.parentTxn.setDateInt(onlineTxn!!.getDate())
          matchingTxn.parentTxn.setTaxDateInt(onlineTxn!!.getDate())
        }
      }

      change.finishModification(matchingTxn)

      // for investment accounts, update the security price
      val ptxn = matchingTxn.parentTxn
      if (ptxn.account.getAccountType() == AccountType.INVESTMENT) {
        val fields = InvestFields()
        fields.setFieldStatus(matchingTxn as Txn)
        ptxn.account.getCurrencyType()
        if (fields.hasPrice && fields.hasSecurity && fields.security != null) {
          val dateInMillis = DateUtil.convertIntDateToLong(ptxn.dateInt).getTime()
          val currency = fields.curr!!
          val securityCurrency = fields.secCurr!!
          val convRate = CurrencyUtil.getUserRate(currency, securityCurrency, fields.price)
          if (convRate > 0) {
            // The security's current rate only moves forward. The "price_date" parameter keeps
            // older imports from overwriting a newer price.
            if (fields.secCurr!!.getLongParameter("price_date", 0L) < dateInMillis) {
              fields.secCurr!!.setRate(convRate, fields.curr)
              fields.secCurr!!.setParameter("price_date", dateInMillis)
            }
            var needSnapshot = true
            val olTxn = onlineTxn
            // The snapshot date falls back from the initiated date to the posted date to the txn
            // date. A snapshot is only added when none exists for that day. onlineTxn must be
            // non-null here for investment txns.
            var apiDate = olTxn!!.getDateInitiatedInt()
            if (apiDate == 0) {
              apiDate = olTxn.getDatePostedInt()
            }
            if (apiDate == 0) {
              apiDate = ptxn.dateInt
            }
            for (snap in fields.secCurr!!.getSnapshots()) {
              if (apiDate == snap.getDateInt()) {
                needSnapshot = false
                break
              }
            }
            if (needSnapshot) {
              val snapshot = fields.secCurr!!.setSnapshotInt(apiDate, convRate, fields.curr)
              snapshot.syncItem()
            }
          }
        }
      }
    }

    override fun describeMatchOption(uiProxy: OnlineBankingUI): String {
      var actionStr: String? = "?"
      when (matchType) {
        OnlineTxnMerger.TxnMatchType.NO_MATCH -> actionStr = uiProxy.getResourceString("olb_accept_suggestion")
        OnlineTxnMerger.TxnMatchType.SIMILAR_MATCH -> actionStr = uiProxy.getResourceString("olb_similar_option")
        OnlineTxnMerger.TxnMatchType.POSSIBLE_MERGE -> actionStr = uiProxy.getResourceString("olb_match_option")
        OnlineTxnMerger.TxnMatchType.EXACT_MERGE -> actionStr = uiProxy.getResourceString("olb_matched_option")
        OnlineTxnMerger.TxnMatchType.CORRECTION -> actionStr = uiProxy.getResourceString("olb_match_correction")
        OnlineTxnMerger.TxnMatchType.DELETION -> actionStr = uiProxy.getResourceString("olb_match_deletion")
        OnlineTxnMerger.TxnMatchType.REVERT -> actionStr = uiProxy.getResourceString("olb_reject_suggestion")
        else -> {
          System.err.println("Unrecognized match type: " + matchType)
          actionStr = uiProxy.getResourceString("olb_accept_suggestion")
        }
      }
      actionStr = StringUtils.replaceAll(actionStr!!, "{orig_desc}", onlineTxn!!.getName())
      actionStr = StringUtils.replaceAll(actionStr, "{matched_desc}", matchingTxn.description)
      actionStr = StringUtils.replaceAll(actionStr, "{matched_cat}", getCategoryString(uiProxy, matchingTxn))
      if (matchingTxn != null) {
        val dateFmt = uiProxy.shortDateFormat!!
        val dateStr = dateFmt.format(DateUtil.convertIntDateToLong(matchingTxn!!.dateInt))
        actionStr = StringUtils.replaceAll(actionStr, "{matched_date}", dateStr)
      } else {
        val dateFmt = uiProxy.shortDateFormat!!
        val dateStr = dateFmt.format(DateUtil.convertIntDateToLong(onlineTxn!!.getDate()))
        actionStr = StringUtils.replaceAll(actionStr, "{matched_date}", dateStr)
      }

      if (DEBUG) {
        actionStr = "(matchtype=" + matchType + "; score=" + score + "; default=" + isDefault + "): " + actionStr
      }

      return actionStr
    }

    override fun toDetailedString(): String {
      val buf = StringBuffer()
      buf.append("[ ")
      buf.append(score)
      buf.append(" ] ")
      when (matchType) {
        OnlineTxnMerger.TxnMatchType.NO_MATCH -> buf.append("no_match")
        OnlineTxnMerger.TxnMatchType.SIMILAR_MATCH -> buf.append("similar_to")
        OnlineTxnMerger.TxnMatchType.POSSIBLE_MERGE -> buf.append("match")
        OnlineTxnMerger.TxnMatchType.EXACT_MERGE -> buf.append("exact_match")
        OnlineTxnMerger.TxnMatchType.CORRECTION -> buf.append("correction")
        OnlineTxnMerger.TxnMatchType.DELETION -> buf.append("delete_txn")
        else -> buf.append("???")
      }
      buf.append("  ")
      if (isDefault) {
        buf.append("[default]").append("  ")
      }
      buf.append(onlineTxn)
      buf.append(" ")
      buf.append(matchingTxn)
      return buf.toString()
    }
  }

  object SplitTxnCopier {
    fun copySplits(source: ParentTxn, target: ParentTxn) {
      var sourcePos: Long = 0
      var sourceNeg: Long = 0

      var i = 0
      val splitCount = source.getSplitCount()
      while (i < splitCount) {
        val sTxn = source.getSplit(i)!!
        if (sTxn.getAmount() <= 0) {
          sourceNeg += sTxn.getAmount()
        } else {
          sourcePos += sTxn.getAmount()
        }
        ++i
      }

      val sourceTotal = sourcePos + sourceNeg

      // calculate the ratio of the target total to the source total
      val c = source.account.getCurrencyType() // currency type
      val targetTotal = c.getDoubleValue(target.value)
      // TTS scales the source's total onto the target's total and is 1 when the source nets to
      // zero. Positive splits scale by TTS; negative splits scale by ANR so that their sum makes
      // up the rest. Example: a source of +80/-20 (total 60) and a target of 120 gives TTS 2, a
      // positive part of 160, a negative part of -40, and ANR 2.
      val TTS = if (sourceTotal != 0L) targetTotal / c.getDoubleValue(sourceTotal) else 1.0
      val targetPos = TTS * c.getDoubleValue(sourcePos)
      val targetNeg = targetTotal - targetPos
      // calculate the ratios of the source
      var ANR = targetNeg / c.getDoubleValue(sourceNeg)
      // make sure the sign is correct
      ANR = if (TTS < 0 && ANR > 0) -1 * ANR else ANR
      ANR = if (TTS > 0 && ANR < 0) -1 * ANR else ANR
      // now remove all of the existing splits
      while (target.getSplitCount() > 0) {
        target.removeSplit(0)
      }
      // Loop through the source splits and copy over
      i = 0
      val splitCount1 = source.getSplitCount()
      while (i < splitCount1) {
        val split = source.getSplit(i)!!
        val newSplit = SplitTxn.makeSplitTxn(target, 0, 0, 1.0, split.account, split.description, -1, 0x28.toByte())
        val splitValue = c.getDoubleValue(split.getAmount())
        val newSplitValue = c.getLongValue(if (splitValue < 0) (splitValue * ANR) else (splitValue * TTS))
        val splitCurrency = split.account.getCurrencyType()
        val newSplitAmount = CurrencyUtil.convertValue(newSplitValue, c, splitCurrency)
        // Split amounts are stored negated relative to the parent's value, and are converted into
        // each split account's currency.
        newSplit.setAmount(-newSplitAmount, -newSplitValue)
        TxnUtil.copyVATInfo(split, newSplit)
        target.addSplit(newSplit)
        ++i
      }
      // Rounding each split can leave the total a few units off. The difference goes onto the last
      // split whose sign matches the difference.
      if (target.value != c.getLongValue(targetTotal)) {
        // Nudge the value one way or the other to make sure they're roughly equal
        val diff = c.getLongValue(targetTotal) - target.value
        addAmount(target, diff)
      }
    }

    private fun addAmount(target: ParentTxn, amount: Long) {
      val neg = amount < 0
      var split: SplitTxn? = null
      if (target.getSplitCount() == 1) {
        split = target.getSplit(0)!!
        split.setAmount(split.getAmount() + amount)
        return
      } else {
        var i = target.getSplitCount() - 1
        while (i >= 0) {
          split = target.getSplit(i)
          if (neg && split!!.getAmount() < 0) {
            split.setAmount(split.getAmount() + amount)
            return
          }
          if (!neg && split!!.getAmount() >= 0) {
            split.setAmount(split.getAmount() + amount)
            return
          }
          --i
        }
      }
    }

    @JvmStatic
    fun adjustValue(target: ParentTxn, targetValue: Long) {
      // The duplicate keeps the old split proportions. The target collapses to its first split
      // with the new amount and is then re-split in the same proportions.
      val source = target.duplicate()
      while (target.getSplitCount() > 1) {
        target.removeSplit(1)
      }
      val split = target.getSplit(0)!!
      split.setAmount(targetValue)
      copySplits(source, target)
    }
  }


  private fun accountForName(book: AccountBook, parentAcct: Account?,
                             accountName: String?, fromAccount: Account?, description: String,
                             defaultType: AccountType): Account {
    var parentAcct = parentAcct
    if (parentAcct == null) {
      parentAcct = book.getRootAccount()
    }
    var a = parentAcct.getAccountByName(accountName!!, defaultType)
    if (a != null) {
      return a
    }

    // create a new account
    var newSubAcctName = accountName
    // A colon-separated name is resolved recursively, creating each missing parent first. Example:
    // "Auto:Fuel" ensures "Auto" exists, then creates "Fuel" under it.
    val colIdx = accountName.lastIndexOf(':')
    if (colIdx >= 0) {
      // we must create the parent account first
      val parentName = accountName.substring(0, colIdx)
      parentAcct = this.accountForName(book, parentAcct, parentName, fromAccount, description, defaultType)
      newSubAcctName = accountName.substring(colIdx + 1)
    }

    a = Account.makeAccount(book, defaultType, parentAcct)
    a!!.setEditingMode()
    a!!.getUUID()

    a!!.setAccountName(newSubAcctName)
    // The new category takes the currency of fromAccount, or of its parent when fromAccount is
    // null.
    a!!.setCurrencyType((if (fromAccount == null) parentAcct else fromAccount)!!.getCurrencyType())
    if (!StringUtils.isBlank(description)) {
      a!!.setBankName(description)
    }

    if (DEBUG) {
      System.err.println("Created account '" + a!!.getFullAccountName() + "' (" + a!!.getAccountType() + ")")
    }
    // save the new account
    a!!.syncItem()
    return a
  }

  private fun findSecurityByID(securityID: String?, securityIDType: String?): Account? {
    var securityID = securityID
    var securityIDType = securityIDType
    if (securityID == null) {
      securityID = ""
    }
    securityID = securityID.trim { it <= ' ' }
    if (securityIDType == null) {
      securityIDType = ""
    }
    securityIDType = securityIDType.trim { it <= ' ' }
    // A blank security ID never matches or creates a security account.
    if (securityID.length <= 0) {
      return null
    }
    val secCurr = uiProxy.matchSecurity(null, securityID, securityIDType, securityID)
    if (secCurr == null) {
      return null
    }
    // found the matching security currency type
    // now we must find or create a sub account of the investment account that holds this currency type
    for (subacct in account.getSubAccounts()) {
      if (secCurr === subacct.getCurrencyType()) {
        // found the sub account
        return subacct
      }
    }
    // A security account is created under this investment account the first time the security
    // appears in it.
    val secAcct = Legacy.makeAccount(book, secCurr.getName(), -1, AccountType.SECURITY, secCurr, null, null, account)
    secAcct.syncItem()
    account.sortAccounts()
    return secAcct
  }

  private fun getTransactionType(olTxn: OnlineTxn): InvestTxnType? {
    return olTxn.resolveInvestmentTxnType()
  }

  fun createDefaultNewTxn(olTxn: OnlineTxn): ParentTxn {
    val txn: ParentTxn
    if (account.getAccountType() == AccountType.INVESTMENT) {
      txn = createInvestTxn(olTxn)
    } else {
      txn = createNormalTxn(olTxn, null)
    }
    return txn
  }

  /**
   * Creates a transaction that is suitable for use in an investment account.
   * The investment fields are only filled in if the transaction type can be resolved.
   */
  private fun createInvestTxn(olTxn: OnlineTxn): ParentTxn {
    if (DEBUG) System.err.println("online invest txn: " + olTxn)
    // The posted date is preferred, with the initiated date as the fallback.
    var datePosted = 0
    datePosted = olTxn.getDatePostedInt()
    if (datePosted == 0) {
      datePosted = olTxn.getDateInitiatedInt()
    }

    val niceCheckNum = getNiceCheckNum(olTxn.getCheckNum())

    val txn = ParentTxn(book)
    txn.setEditingMode()
    txn.setDateInt(datePosted)
    txn.setTaxDateInt(datePosted)
    val now = DateUtil.getUniqueCurrentTimeMillis()
    txn.setDateEntered(now)
    txn.setCheckNumber(niceCheckNum)
    txn.account = account
    txn.description = olTxn.getName()
    txn.setMemo(olTxn.getMemo())
    txn.clearedStatus = AbstractTxn.ClearedStatus.UNRECONCILED
    // When the investment type cannot be resolved, the txn is returned with only its basic fields
    // set.
    val transactionType = getTransactionType(olTxn) ?: return txn

    val fields = InvestFields()
    fields.setFieldStatus(transactionType, txn as Txn)
    fields.date = datePosted
    fields.taxDate = datePosted
    fields.checkNum = niceCheckNum
    fields.payee = olTxn.getName()
    fields.memo = olTxn.getMemo()
    fields.amount = olTxn.getTotalAmount()
    if (fields.amount == 0L) {
      fields.amount = olTxn.getAmount(account)
    }

    // set the account assignments for transfer (to) account
    fields.xfrAcct = AccountUtil.getDefaultTransferAcct(account)
    // the fee is the total of the commission, taxes, fees and load
    val fees = olTxn.getCommission() + olTxn.getTaxes() + olTxn.getFees() + olTxn.getLoad()
    // Commission, taxes, fees and load are summed before taking the absolute value, so fees of
    // opposite signs offset each other.
    fields.fee = Math.abs(fees.toDouble()).toLong()
    fields.feeAcct = AccountUtil.getDefaultCategoryForAcct(account)

    // set the income (category) account
    fields.category = AccountUtil.getDefaultCategoryForAcct(account)

    // get the security
    fields.security = findSecurityByID(olTxn.getSecurityID(), olTxn.getSecurityIDType())
    if (fields.security != null) {
      val secCurr = fields.security!!.getCurrencyType()
      // set the number of shares -> always positive
      val secNumShares = olTxn.getNumShares()!!

      val shares = secCurr.parse(secNumShares, '.')

      fields.shares = Math.abs(shares.toDouble()).toLong()
      // adjust txn amount if shares > 0
      if (fields.amount < 0 && fields.shares != 0L) {
        fields.amount = -fields.amount
      }
      // set the rate
      val secSharePrice = olTxn.getSharePrice()!!

      var sharePrice = StringUtils.parseRate(secSharePrice, '.')

      // add the markUp and subtract the markDown
      val markUp = olTxn.getMarkUp()!!
      if (markUp.trim { it <= ' ' }.length > 0) {
        sharePrice += StringUtils.parseRate(markUp, '.')
      }
      val markDown = olTxn.getMarkDown()!!
      if (markDown.trim { it <= ' ' }.length > 0) {
        sharePrice -= StringUtils.parseRate(markDown, '.')
      }

      // The parsed price, adjusted by markup and markdown, is converted into a rate between the
      // security's currency and the account's currency.
      sharePrice = CurrencyUtil.getRawRate(fields.security!!.getCurrencyType(), account.getCurrencyType(), sharePrice)
      fields.price = sharePrice
    }

    // write out the information
    fields.storeFields(txn)
    if (DEBUG) {
      System.err.println("stored fields " + fields + " as txn " + txn)
    }

    val fiTxnID = olTxn.getFITxnId()
    if (fiTxnID != null && fiTxnID.trim { it <= ' ' }.length > 0) {
      txn.setFiTxnId(olTxn.getProtocolType(), olTxn.getFITxnId()!!.trim { it <= ' ' })
    }

    return txn
  }

  private fun findSimilarTxns(olTxn: OnlineTxn, registerTxn: AbstractTxn?,
                              matches: ArrayList<OnlineTxnMerger.DownloadedTxnAction>) {
    val newMatches = TreeSet<OnlineTxnMerger.TxnMatch>()
    var score = 0
    var lastLowScore = 0f
    var lastHighScore = 0f

    val payee = olTxn.getName()?.trim { it <= ' ' } ?: ""
    val memo = olTxn.getMemo()?.trim { it <= ' ' } ?: ""
    var lastDefault: AbstractTxn? = null

    if (DEBUG) System.err.println("finding potential similar txns to " + olTxn)
    val tset = book.transactionSet
    val acctTxns = tset.getTransactionsForAccount(account)
    for (txn in acctTxns) {
      // check the register txn and import txn to make sure they aren't the same
      if (txn.isNew || txn === registerTxn) {
        continue
      }

      val txnOLPayee = txn.getParameter(ORIG_PAYEE_TAG, "")!!.trim { it <= ' ' }
      val txnOLMemo = txn.getParameter(ORIG_MEMO_TAG, "")!!.trim { it <= ' ' }

      // compare the payees and memos
      score = Math.round(100 * getMatchScore(payee, txnOLPayee))
      score += Math.round(70 * getMatchScore(memo, txnOLMemo))

      if (score < 85) {
        continue
      }

      if (DEBUG) {
        System.err.println("  potential match with score " + score + ": desc=" + txnOLPayee + "; memo=" + txnOLMemo + "; txn=" + txn)
      }

      // The TreeSet keeps matches sorted with the best score first, so first() is the highest and
      // last() the lowest. The set can grow beyond MAX_SIMILAR_TXNS once it is full, because a
      // better score adds an entry without removing one.
      if (newMatches.size < MAX_SIMILAR_TXNS) {
        newMatches.add(TxnMatch(olTxn, TxnMatchType.SIMILAR_MATCH, this.createNormalTxn(olTxn, txn), registerTxn, score.toFloat()))
        lastLowScore = newMatches.first().score
        lastHighScore = newMatches.last().score
        lastDefault = newMatches.last().matchingTxn
      } else if (score > lastLowScore) {
        newMatches.add(TxnMatch(olTxn, TxnMatchType.SIMILAR_MATCH, this.createNormalTxn(olTxn, txn), registerTxn, score.toFloat()))
        lastLowScore = newMatches.first().score
        lastHighScore = newMatches.last().score
        lastDefault = newMatches.last().matchingTxn
      }
    }

    matches.addAll(newMatches)
  }

  private fun createNormalTxn(olTxn: OnlineTxn, similarTxn: AbstractTxn?): ParentTxn {
    // create payee and cat account
    val date = olTxn.getDatePostedInt()
    val memo = olTxn.getMemo()

    var payee: String? = olTxn.getName()
    var similarCat: Account? = null

    if (similarTxn != null) {
      // use the information from the similar txn
      val otherTxn = similarTxn.getOtherTxn(0)!!
      similarCat = otherTxn.account

      payee = similarTxn.description
    } else {
      val autoCatName = olTxn.getCategoryName()
      // An automatically created category is an expense for outflows (amount <= 0) and income
      // otherwise.
      if (shouldAutocreateCategories && !StringUtils.isBlank(autoCatName)) {
        similarCat = accountForName(this.book, null, autoCatName, account, "",
            if (olTxn.getAmount(account) <= 0) AccountType.EXPENSE else AccountType.INCOME)
      }
      if (similarCat == null) {
        similarCat = AccountUtil.getDefaultCategoryForAcct(account)
      }
    }
    val txn = ParentTxn.makeParentTxn(book,
        date, date, DateUtil.getUniqueCurrentTimeMillis(),
        "", account, payee!!, memo!!, -1L, 0x28.toByte())
    val amt = olTxn.getAmount(account)
    val newSplit = SplitTxn.makeSplitTxn(txn,
        amt,
        CurrencyUtil.getRawRate(account.getCurrencyType(),
            similarCat.getCurrencyType(), date),
        similarCat, payee, -1L, 0x28.toByte())
    txn.addSplit(newSplit)

    // Only fresh txns go looking for a better category. Otherwise createNormalTxn and
    // findSimilarTxns would call each other in turn.
    if (similarTxn == null) {
      // see if we can do a better job of mapping the category by choosing one that we think is the best match
      val bestMatch = getBestMatchCleanUpFor(txn)
      if (bestMatch != null) {
        val splitTxn = txn.getOtherTxn(0)
        val bestAcct = bestMatch.matchingTxn!!.getOtherTxn(0)!!
        splitTxn!!.account = bestAcct.account
      }
    }

    TxnUtil.setRatesInTxn(txn)
    return txn
  }

  private fun getMatchScore(olStr: String, matchStr: String): Float {
    val score = _getMatchScore(olStr, matchStr)
    if (DEBUG && score > 0.6 && matchStr.length > 0) {
      System.err.println("   score: " + score + " '" + olStr + "' >>>> '" + matchStr + "'")
    }
    return score
  }

  /**
   * Scores the similarity of two strings from 0 to 1 based on their common prefix and suffix,
   * falling back to a lower score if one contains the other.
   */
  private fun _getMatchScore(olStr: String, matchStr: String): Float {
    // Two empty strings are not treated as equal, so blank payees or memos never score a full
    // match.
    if (olStr.length > 0 && matchStr == olStr) {
      return 1f
    }
    val maxScore = 0f
    val totLen = Math.min(olStr.length, matchStr.length)
    val maxLen = Math.max(olStr.length, matchStr.length)
    var score = 0f
    // Strings whose shorter side has 3 characters or fewer only score through the exact-equality
    // check or the containment fallback below.
    if (totLen > 3) {
      var prefixMatch = 0f
      var suffixMatch = 0f
      for (i in 0 until totLen) {
        if (Character.toUpperCase(olStr[i]) == Character.toUpperCase(matchStr[i])) {
          prefixMatch += 1f
        } else if (Character.isDigit(olStr[i]) && Character.isDigit(matchStr[i])) {
          // differing digits count as half a match
          prefixMatch += 0.5f
        } else {
          break
        }
      }
      val olStrIdx = olStr.length - 1
      val matchStrIdx = matchStr.length - 1
      for (i in 0 until totLen) {
        if (Character.toUpperCase(olStr[olStrIdx - i]) == Character.toUpperCase(matchStr[matchStrIdx - i])) {
          suffixMatch += 1f
        } else if (Character.isDigit(olStr[olStrIdx - i]) && Character.isDigit(matchStr[matchStrIdx - i])) {
          suffixMatch += 0.5f
        } else {
          break
        }
      }
      // The score is the fraction of the longer string covered by the matching prefix and suffix,
      // capped at 1. Example: "ACME 123" vs "ACME 456" gives a prefix of 5 + 3*0.5 = 6.5 and a
      // suffix of 3*0.5 = 1.5, so 8/8 = 1.
      score += Math.min(1f, prefixMatch / maxLen + suffixMatch / maxLen)
    }
    // Containment only counts when the prefix and suffix give nothing. The online string inside
    // the stored one is worth 0.3; the reverse is worth 0.2.
    if (score <= 0f) {
      if (olStr.length > 3 && matchStr.indexOf(olStr) >= 0) {
        score += 0.3f
      }
      if (matchStr.length > 3 && olStr.indexOf(matchStr) >= 0) {
        score += 0.2f
      }
    }
    return Math.min(1f, score)
  }

  private fun getBestMatchCleanUpFor(txn: AbstractTxn): TxnCleanup? {
    val matches = ArrayList<OnlineTxnMerger.DownloadedTxnAction>()
    findSimilarPreviousTxns(txn, matches)
    Collections.sort(matches)
    var bestMatch: TxnCleanup? = null
    var i = 0
    while (i < matches.size) {
      val action = matches[i] as TxnCleanup
      val suggestion = action.matchingTxn
      if (suggestion == null || suggestion.otherTxnCount != 1) {
        ++i
        continue
      }
      // A transfer suggestion needs a score of at least XFR_MATCH_THRESHHOLD (105), which is well
      // above the similarity cut-off of 60.
      if (isTransfer(suggestion)) {
        // reject the suggestion if it isn't a good match for a transfer
        if (action.score < XFR_MATCH_THRESHHOLD) {
          ++i
          continue
        }
      }
      if (bestMatch == null) {
        bestMatch = action
      } else if (action.score > bestMatch.score) {
        bestMatch = action
      }
      ++i
    }
    return bestMatch
  }

  private fun isTransfer(txn: AbstractTxn?): Boolean {
    val otherSplit = txn!!.getOtherTxn(0)!!
    val otherSide = otherSplit.account
    return (otherSide.getAccountType() != AccountType.INCOME
        && otherSide.getAccountType() != AccountType.EXPENSE)
  }


  /**
   * We merge a new OnlineTxn with all of the existing user's data.
   * This might result in a merge into an existing transaction, the creation of a new txn,
   * or even deleting an existing transaction and the creation of a new one.
   */
  fun mergeOnlineTxn(txn: OnlineTxn?, change: UndoableChange) {
    if (txn == null) {
      return
    }

    if (DEBUG) {
      System.err.println("merging online txn:" + txn)
    }

    val matches = ArrayList<OnlineTxnMerger.DownloadedTxnAction>()
    gatherMyOptions(txn, null, matches)
    // After sorting, the first default match is recorded; if none is a default, the best-scored
    // match is used.
    Collections.sort(matches)

    var match: OnlineTxnMerger.TxnMatch? = null

    if (DEBUG) {
      System.err.println("matches for " + txn)
    }
    for (action in matches) {
      val item = action as OnlineTxnMerger.TxnMatch
      if (DEBUG) {
        System.err.println(" --> " + item.toDetailedString())
      }
      if (item.shouldRecordUponImport()) {
        match = item
        break
      }
      if (match == null) {
        match = item
      }
    }
    if (DEBUG) {
      System.err.println("using match: " + match)
    }
    if (match != null) {
      match.record(match.shouldMarkAsRead(), change)
    }
  }

  /**
   * This method removes any data that we have associated with the transaction and
   * returns the action to use for re-merging the transaction.
   */
  fun unmergeTxn(txn: AbstractTxn?, followupAction: OnlineTxnMerger.DownloadedTxnAction?, change: UndoableChange): OnlineTxnMerger.DownloadedTxnAction {
    var cleanupAction = followupAction
    val importTxn = txn!!.originalOnlineTxn
    val originalAction = OnlineTxnMerger.TxnMatchType.valueForString(txn.getParameter(OnlineTxnMerger.MATCH_TYPE_TAG, "")!!)
    // Only merged txns have their import data removed. Other imported txns are left as they are
    // and only get a follow-up action.
    val unmergeable = originalAction == OnlineTxnMerger.TxnMatchType.POSSIBLE_MERGE || originalAction == OnlineTxnMerger.TxnMatchType.EXACT_MERGE
    if (unmergeable && importTxn != null) {
      // clear out the original FI ID
      txn.setFiTxnId(importTxn.getProtocolType(), null)
      txn.isNew = false
      txn.removeParameter(OnlineTxnMerger.MATCH_TYPE_TAG)
      txn.originalOnlineTxn = null
      txn.removeParameter(OnlineTxnMerger.ORIG_PAYEE_TAG)
      txn.removeParameter(OnlineTxnMerger.ORIG_MEMO_TAG)
      txn.FIID = null
      // if the value of the check number and txn check number are the same, undo it
      if (txn is ParentTxn) {
        val importCheckNum = importTxn.getCheckNum()!!
        val chkNumTrimmed = txn.checkNumber.trim { it <= ' ' }
        // The check number is cleared only when it is numeric and equals the one that came from
        // the import, so one the user typed is kept.
        if (StringUtils.isNumeric(importCheckNum) && chkNumTrimmed == importTxn.getCheckNum()) {
          txn.parentTxn.setCheckNumber("")
        }
      }
      if (txn is ParentTxn && txn.parentTxn.getMemo() == importTxn.getMemo()) {
        txn.setMemo("")
      }
      change.finishModification(txn)
      if (cleanupAction == null) {
        // if we weren't given a match, then we will have to create one
        cleanupAction = TxnMatch(importTxn, TxnMatchType.NO_MATCH, createDefaultNewTxn(importTxn), -100f)
      }
    } else if (importTxn != null) {
      if (cleanupAction == null) {
        // if we weren't given a match, then we will have to create one
        cleanupAction = TxnMatch(importTxn, TxnMatchType.NO_MATCH, createDefaultNewTxn(importTxn), -100f)
      }
    } else {
      // this isn't something that was imported via online banking
      System.err.println("warning: attempting to de-cleanup incorrectly imported txn: " + txn)
      // restore the original description and memo
      txn.description = txn.getParameter(ORIG_PAYEE_TAG, txn.description)!! // method returns original value if not set by an import
      if (txn is ParentTxn) {
        val ptxn = txn.parentTxn
        ptxn.setMemo(txn.getParameter(ORIG_MEMO_TAG, ptxn.getMemo())!!)
      }
      txn.isNew = false
      book.transactionSet.txnModified(txn)
      if (cleanupAction == null) {
        // if we weren't given a match, then we will have to create one
        cleanupAction = object : TxnMatch(null, TxnMatchType.NO_MATCH, txn, -100f) {
          fun record() {
            // nothing to record
          }

          fun record(markAsNew: Boolean) {
            // nothing to record
          }
        }
      }
    }

    return cleanupAction
  }

  fun findSimilarPreviousTxns(txn: AbstractTxn, matches: ArrayList<OnlineTxnMerger.DownloadedTxnAction>) {
    val currentCategory = if (txn.otherTxnCount == 1) {
      val otherTxn = txn.getOtherTxn(0)!!
      otherTxn.account
    } else {
      null
    }
    val currentAccount = txn.account
    val currentDescription = txn.description

    if (currentAccount.getAccountType() == AccountType.INVESTMENT
        || currentAccount.getAccountType() == AccountType.SECURITY) {
      // we don't support cleanups that would modify investments or securities
      return
    }

    var origPayee = txn.getParameter(ORIG_PAYEE_TAG, txn.description)!!
    origPayee = OnlineTxnMerger.Companion.stripGenericDescription(origPayee)
    val origMemo = txn.getParameter(ORIG_MEMO_TAG, OnlineTxnMerger.Companion.getMemo(txn))!!
    if (DEBUG) {
      System.err.println("looking for match to desc=" + origPayee + ";   memo=" + origMemo)
    }
    val newMatches = TreeSet<OnlineTxnMerger.TxnCleanup>()
    var score = 0
    var payeeScore: Int
    var memoScore: Int
    var lastLowScore = 0f
    // Generic payees such as "Check #123" contribute much less to the payee weight. Example: a
    // non-generic payee against a non-generic one scores up to 80 + 20 = 100; a generic one
    // against a generic one scores up to 4 + 3 = 7.
    val newPayeeMatchMultiplier = if (OnlineTxnMerger.Companion.isPayeeGeneric(origPayee)) 4f else 80f

    if (DEBUG) {
      System.err.println("finding potential similar txns to " + txn)
    }

    for (matchTxn in book.transactionSet.getTransactionsForAccount(currentAccount)) {
      // check the register txn and import txn to make sure they aren't the same
      if (matchTxn === txn || matchTxn.isNew) {
        continue
      }

      // get the imported transactions side
      var manualEntry = false
      var txnOLPayee = matchTxn.getParameter(ORIG_PAYEE_TAG, "")!!.trim { it <= ' ' }
      var txnOLMemo = matchTxn.getParameter(ORIG_MEMO_TAG, OnlineTxnMerger.Companion.getMemo(matchTxn))!!.trim { it <= ' ' }
      if (StringUtils.isBlank(txnOLPayee)) {
        manualEntry = true
        txnOLPayee = matchTxn.description
        txnOLMemo = OnlineTxnMerger.Companion.getMemo(matchTxn)
      }
      txnOLPayee = OnlineTxnMerger.Companion.stripGenericDescription(txnOLPayee)

      // do we have a txns with only one other split?
      if (matchTxn.otherTxnCount == 1) {
        // and if so, is the other account the same?
        val otherTxn = matchTxn.getOtherTxn(0)!!
        val catFrom = otherTxn.account
        // just make sure we aren't looking at the best option with ourselves
        if (catFrom === currentCategory && matchTxn.description == currentDescription) {
          continue
        }
      }

      // adjust our scoring based on how generic the payee is
      val existingPayeeMatchMultiplier = if (OnlineTxnMerger.Companion.isPayeeGeneric(txnOLPayee)) 3f else 20f

      // compare the payees and memos
      payeeScore = Math.round((newPayeeMatchMultiplier + existingPayeeMatchMultiplier) * getMatchScore(origPayee, txnOLPayee))
      memoScore = Math.round(10 * getMatchScore(origMemo, txnOLMemo))
      score = payeeScore + memoScore

      if (!manualEntry && matchTxn.description == txnOLPayee) {
        // apply a small penalty if the description is still the original imported payee
        score = (score * 0.9).toInt()
        if (currentCategory != null && matchTxn.isTransferTo(currentCategory)) {
          // and a further penalty if it is a transfer to the current category
          score = (score * 0.95).toInt()
        }
      }

      var daysDiff = Math.abs(DateUtil.calculateDaysBetween(txn.dateInt, matchTxn.dateInt).toDouble()).toInt()
      if (daysDiff > 90) {
        daysDiff -= 90
        // reduce the score by up to 25% depending on how far beyond 90 days the txns are apart
        val daysDiffPenaltyRatio = Math.min(1.0, daysDiff.toDouble() / 730.0) * 0.25
        val agePenaltyMultiplier = 1.0 - daysDiffPenaltyRatio
        score = (score * agePenaltyMultiplier).toInt()
      }

      // penalize txns whose other side is missing or in an inactive account
      var i = matchTxn.otherTxnCount - 1
      while (i >= 0) {
        val otherTxn = matchTxn.getOtherTxn(i)
        if (otherTxn == null || otherTxn.account.getAccountOrParentIsInactive()) {
          // Each missing or inactive other side multiplies the score by 0.3 again, so two such
          // splits leave 9%.
          score = (score * 0.3).toInt()
        }
        --i
      }

      if (score < SIMILARITY_SUGGESTION_THRESHOLD) {
        continue
      }

      var newMatch: TxnCleanup? = TxnCleanup(txn, matchTxn, score.toFloat())
      if (DEBUG) {
        System.err.println("  similar: " + newMatch)
      }

      // check for duplicates and screen out if necessary
      val floor = if (newMatches.floor(newMatch) == null) null else newMatches.floor(newMatch)
      val duplicate = if (floor != null && floor.matchKey == newMatch!!.matchKey) floor else null
      if (duplicate != null) {
        if (newMatch!!.score > duplicate.score) {
          // delete that one and continue
          if (DEBUG) {
            System.err.println("    replacing duplicate: " + duplicate)
          }
          newMatches.remove(duplicate)
        } else {
          newMatch = null // we have discarded the new one
        }
      }

      if (newMatch != null) {
        if (newMatches.size < MAX_SIMILAR_TXNS) {
          newMatches.add(newMatch)
          lastLowScore = newMatches.first().score
        } else if (score > lastLowScore) {
          newMatches.add(newMatch)
          lastLowScore = newMatches.first().score
        }
        // isDefault is set even when a full set rejected the new match, which has no effect
        // because that object is discarded.
        if (score >= SIMILARITY_DEFAULT_THRESHOLD) {
          newMatch!!.isDefault = true
        }
      }
    }

    matches.addAll(newMatches)
  }

  fun getRevertAction(olTxn: OnlineTxn, txn: AbstractTxn?): OnlineTxnMerger.DownloadedTxnAction {
    val newTxn = createDefaultNewTxn(olTxn)
    newTxn.isNew = true
    return TxnMatch(olTxn, TxnMatchType.REVERT, newTxn, txn, 0f)
  }

  /**
   * Gathers the possible actions for an imported txn into the given list
   */
  fun gatherMyOptions(txn: OnlineTxn, registerTxn: AbstractTxn?,
                      matches: ArrayList<OnlineTxnMerger.DownloadedTxnAction>) {
    var foundTheMatch = false
    // CORRECTION_NONE is a normal txn, CORRECTION_REPLACE a correction and CORRECTION_DELETE a
    // deletion; any other value adds nothing.
    if (txn.getCorrectionAction() == OnlineTxn.CORRECTION_NONE) {
      // if this is not a correction, then we should check to see if the txn search matches an existing transaction
      val matchTxn = OnlineTxnMerger.Companion.findMatchedTxn(txn, account)
      if (DEBUG) {
        System.err.println("exact FI match: " + matchTxn)
      }
      if (matchTxn != null) {
        // An FI-ID match scores 1000, which makes it sort first and end the search for similar
        // txns.
        val match = TxnMatch(txn, TxnMatchType.EXACT_MERGE, matchTxn, 1000f)
        matches.add(match)
        foundTheMatch = true
      } else {
        // if the registerTxn was changed from its imported values, offer to revert it
        if (registerTxn != null) {
          val origPayee = registerTxn.getParameter(ORIG_PAYEE_TAG, "")!!
          val origMemo = registerTxn.getParameter(ORIG_MEMO_TAG, "")!!
          if (registerTxn.description != origPayee || registerTxn.parentTxn.getMemo() != origMemo) {
            val txnToRevert = registerTxn.originalOnlineTxn
            if (txnToRevert != null) {
              matches.add(TxnMatch(txnToRevert, TxnMatchType.REVERT, registerTxn, 0f))
            }
          }
        }
        // look for possible merges with existing txns
        findMatches(txn, registerTxn, matches)
      }
    } else if (txn.getCorrectionAction() == OnlineTxn.CORRECTION_REPLACE) {
      var t = OnlineTxnMerger.Companion.findTxnByFIID(txn.getCorrectedFITxnID(), txn.getProtocolType(), account)
      if (t == null) {
        t = OnlineTxnMerger.Companion.findTxnByFIID(txn.getFITxnId(), txn.getProtocolType(), account)
      }
      if (t != null) {
        val match = TxnMatch(txn, TxnMatchType.CORRECTION, t, 1000f)
        foundTheMatch = true
        matches.add(match)
      } else {
        // the txn to correct wasn't found, so look for possible merges instead
        findMatches(txn, registerTxn, matches)
      }
    } else if (txn.getCorrectionAction() == OnlineTxn.CORRECTION_DELETE) {
      // For a deletion, the register txn takes priority over any lookup by ID.
      var t: AbstractTxn? = if (registerTxn != null) registerTxn else OnlineTxnMerger.Companion.findTxnByFIID(txn.getCorrectedFITxnID(), txn.getProtocolType(), account)
      if (t == null) {
        t = OnlineTxnMerger.Companion.findTxnByFIID(txn.getFITxnId(), txn.getProtocolType(), account)
      }
      if (t != null) {
        val match = TxnMatch(txn, TxnMatchType.DELETION, t, 1000f)
        foundTheMatch = true
        matches.add(match)
      } else {
        System.err.println("Error: cannot find txn to delete; ignoring " + txn)
        return
      }
    } else {
      System.err.println("Warning: unknown correction type in online transaction: " + txn.getCorrectionAction())
      return
    }
    // if we haven't found the right match then we may still have to search for similar txns
    if (!foundTheMatch && account.getAccountType() != AccountType.INVESTMENT) {
      findSimilarTxns(txn, registerTxn, matches)
    }
  }

  fun getMatchingAction(registerTxn: AbstractTxn): OnlineTxnMerger.DownloadedTxnAction {
    val aOnlineMatch = registerTxn.originalOnlineTxn
    var txnMatchType = TxnMatchType.NO_MATCH
    try {
      val matchTxnString = registerTxn.getParameter(MATCH_TYPE_TAG, "")!!
      // Unparsable codes become NO_MATCH. Any match type stored on the txn makes this action the
      // default.
      txnMatchType = OnlineTxnMerger.TxnMatchType.Companion.valueForString(matchTxnString)
    } catch (t: Throwable) {
      System.err.println("invalid match type: '" + registerTxn.getParameter(MATCH_TYPE_TAG, "") + "'")
    }

    val match = TxnMatch(aOnlineMatch, txnMatchType,
        registerTxn, registerTxn, 100.toFloat())
    match.isDefault = (txnMatchType != TxnMatchType.NO_MATCH)
    return match
  }

  /**
   * Adds an option to create a new txn (if there is no register txn) and possible merges
   * with existing txns of the same amount, scored by check number, date, FI IDs, memo and payee.
   */
  fun findMatches(txn: OnlineTxn, registerTxn: AbstractTxn?,
                  matches: ArrayList<OnlineTxnMerger.DownloadedTxnAction>) {
    val acct = account
    if (registerTxn == null) {
      val newTxn = createDefaultNewTxn(txn)
      val match = TxnMatch(txn, TxnMatchType.NO_MATCH, newTxn, registerTxn, -100.toFloat())
      matches.add(match)
    }
    if (acct.getAccountType() == AccountType.INVESTMENT) {
      // no merging is attempted for investment transactions
      return
    }

    var stdTxnID: String? = txn.getFITxnId()
    if (DEBUG) {
      System.err.println(" finding matches for ID: " + stdTxnID)
    }
    // A blank FI txn ID is treated as absent, so no ID-based scoring is done.
    if (stdTxnID != null && stdTxnID.trim { it <= ' ' }.length <= 0) {
      stdTxnID = null
    }

    val date = txn.getDatePostedInt()
    val amount = txn.getAmount(acct)
    val regAmount = if (registerTxn != null) registerTxn.value else amount
    // When the register txn's amount has the same magnitude as the online amount, its signed value
    // is used. This lets a register txn whose sign was flipped still be matched against old txns
    // of that value.
    val value = if (Math.abs(amount) == Math.abs(regAmount)) regAmount else amount
    val id = txn.getFIID()
    val payee = txn.getName().trim { it <= ' ' }.uppercase(Locale.getDefault())
    val memo = txn.getMemo().trim { it <= ' ' }.uppercase(Locale.getDefault())
    var cn = -1

    val checkNumStr = txn.getCheckNum().trim { it <= ' ' }
    if (StringUtils.isInteger(checkNumStr)) {
      try {
        cn = checkNumStr.toInt()
      } catch (e: Exception) {
      }
    }
    var txnFITxnID: String? = null
    var match: TxnMatch
    var days: Int

    // determine how far we should look into the past or future for possible
    // matches
    if (onlineDateThreshold < 0) {
      NEWER_ONLINE_TXN_DATE_THRESHOLD = 90
      OLDER_ONLINE_TXN_DATE_THRESHOLD = 14
    } else {
      NEWER_ONLINE_TXN_DATE_THRESHOLD = onlineDateThreshold
      OLDER_ONLINE_TXN_DATE_THRESHOLD = onlineDateThreshold
    }
    val txnSet = book.transactionSet
    val txns = txnSet.getTransactionsForAccount(acct)
    for (oldTxn in txns) {

      // only consider existing txns with the same amount
      if (oldTxn.value != value || oldTxn.isNew || oldTxn === registerTxn) {
        continue
      }
      var score = 0
      var dateMultiplier = 1

      // score based on the check numbers
      if (cn != -1) {
        if (StringUtils.isInteger(oldTxn.checkNumber)) {
          var oldTxnCheckNum = -1
          try {
            oldTxnCheckNum = oldTxn.checkNumber.toInt()
          } catch (e: Exception) {
          }
          if (oldTxnCheckNum == cn) {
            // matching check numbers allow a wider date range
            score += 100
            dateMultiplier = 3

          } else if (oldTxnCheckNum > 0) {
            score -= 100
          }
        } else { // old txn check number is not an int
          // A non-numeric check number on the old txn costs 20 when the online check number is
          // numeric.
          score -= 20
        }
      } else { // txn check num was not an int
        if (StringUtils.isInteger(oldTxn.checkNumber)) {
          score -= 20
        } else if (checkNumStr.length > 0) {
          if (checkNumStr.equals(oldTxn.checkNumber, ignoreCase = true)) {
            score += 4
          }
        }
      }
      days = DateUtil.calculateDaysBetween(oldTxn.dateInt, date)
      // A positive day count means the existing txn is older than the online date. That side may
      // reach NEWER_ONLINE_TXN_DATE_THRESHOLD times the multiplier; the other side only reaches
      // OLDER_ONLINE_TXN_DATE_THRESHOLD. With the defaults and a matching check number, the window
      // runs from 270 days back to 14 days forward.
      if (days > NEWER_ONLINE_TXN_DATE_THRESHOLD * dateMultiplier || days < -OLDER_ONLINE_TXN_DATE_THRESHOLD) {
        continue // outside of the date range
      }
      val ddays = Math.abs(days.toDouble()).toLong()
      // Dates before the online date score from 55 and later ones from 80, minus the day gap; a
      // matching check number divides the later gap by 3. Example: an existing txn 9 days earlier
      // with a matching check scores 100 + (80 - 9/3) = 177 before other adjustments.
      score += if (days < 0) (55 - ddays).toInt() else (80 - ddays / dateMultiplier).toInt()
      if (oldTxn.clearedStatus == AbstractTxn.ClearedStatus.CLEARED) {
        score -= 15
      }
      // score based on the FIID on the txn
      if (stdTxnID != null) {
        val oldTxnFIID = oldTxn.FIID
        txnFITxnID = oldTxn.getFiTxnId(txn.getProtocolType())
        val fiidsmatch = (oldTxnFIID != null && id != null
            && oldTxnFIID == id)
        val fiidsdiff = (oldTxnFIID != null && id != null
            && oldTxnFIID != id)
        val txnIDmatch = (txnFITxnID != null && !StringUtils.isEmpty(stdTxnID)
            && txnFITxnID == stdTxnID)
        val txnIDdiff = (txnFITxnID != null && !StringUtils.isEmpty(stdTxnID)
            && txnFITxnID != stdTxnID)

        // same FI but different txn IDs: only the QIF protocol type still allows a (lower scored) match
        if (fiidsmatch && txnIDdiff) {
          if (txn.getProtocolType() == OnlineTxn.PROTO_TYPE_QIF) {
            score -= 150
          } else {
            continue
          }
        } else if (!txnIDdiff && fiidsmatch && txnIDmatch) {
          // highest probability of a match is if the FIDs and txnFITxnIDS are the same
          score += 100
        }
      }

      // the originally imported payee, or the description if there is none
      val origAccountTxn = (oldTxn.getParameter(ORIG_PAYEE_TAG, null) ?: oldTxn.description).uppercase(Locale.getDefault())
      val origAccountMemo = if (oldTxn is ParentTxn) oldTxn.getMemo().trim { it <= ' ' }.uppercase(Locale.getDefault()) else ""

      // check for same memo field
      if (memo.length > 2 && origAccountMemo.length > 2 &&
          (memo.indexOf(origAccountMemo) >= 0 ||
              origAccountMemo.indexOf(memo) >= 0)) {
        score += 5
      }

      // check for same payee
      if (payee.length > 2 && origAccountTxn.length > 2 &&
          (payee.indexOf(origAccountTxn) >= 0 ||
              origAccountTxn.indexOf(payee) >= 0)) {
        score += 5
      }

      // add this option, as the default if the score is high enough
      match = TxnMatch(txn, TxnMatchType.POSSIBLE_MERGE, oldTxn, registerTxn, score + 400.toFloat())
      if (score >= AUTO_MATCH_THRESHOLD) {
        match.isDefault = true
      }
      matches.add(match)
    } // end old txns loop
  }

  fun addOnlineTxnWithoutMerging(onlineTxn: OnlineTxn, markAsRead: Boolean, change: UndoableChange) {
    val newTxn = createDefaultNewTxn(onlineTxn)
    val importedTxn = TxnMatch(onlineTxn, TxnMatchType.NO_MATCH, newTxn, -100.toFloat())
    importedTxn.record(markAsRead, change)
  }

  fun mergeTransactionsIntoRegister(onlineTxns: List<OnlineTxn>): List<OnlineTxn> {
    val mergedTxns = ArrayList<OnlineTxn>()

    // Balance recalculation stays off during the batch and is restored even if a merge throws. All
    // merges share one undoable change.
    book.setRecalcBalances(false)
    val change = UndoableChange()
    try {
      for (txn in onlineTxns) {
        // deletions are always merged, so they remove the txn instead of adding one
        if (shouldMergeTransactions || txn.getCorrectionAction() == OnlineTxn.CORRECTION_DELETE) {
          this.mergeOnlineTxn(txn, change)
        } else {
          this.addOnlineTxnWithoutMerging(txn, false, change)
        }
        mergedTxns.add(txn)
      }

      uiProxy.recordUndoableChange(change)
      account.downloadedTxnsUpdated()
    } finally {
      book.setRecalcBalances(true)
    }
    return mergedTxns
  }

  /**
   * Returns the trimmed check number, without leading zeros if it is an integer
   */
  private fun getNiceCheckNum(chkNum: String?): String {
    var chkNum = chkNum
    if (chkNum == null) {
      return ""
    }
    chkNum = chkNum.trim { it <= ' ' }
    // Only numeric check numbers with a leading zero are rewritten. Example: "00123" becomes
    // "123"; a value too large for Int is left unchanged.
    if (chkNum.startsWith("0") && StringUtils.isInteger(chkNum)) {
      try {
        chkNum = chkNum.toInt().toString()
      } catch (e: Exception) {
        System.err.println("Warning: incorrectly formatted number: " + chkNum)
      }
    }

    return chkNum
  }


  enum class TxnMatchType(private val matchTypeCode: Int) {
    NO_MATCH(0),
    SIMILAR_MATCH(1),
    POSSIBLE_MERGE(2),
    EXACT_MERGE(3),
    CORRECTION(4),
    DELETION(5),
    REVERT(6);

    fun matchTypeCode(): Int {
      return matchTypeCode
    }

    companion object {
      @JvmStatic
      fun valueForString(matchTypeStr: String): OnlineTxnMerger.TxnMatchType {
        // Non-numeric or unknown codes map to NO_MATCH, and so does an empty parameter.
        if (StringUtils.isInteger(matchTypeStr)) {
          val matchTypeInt = matchTypeStr.toInt()
          for (matchType in entries) {
            if (matchType.matchTypeCode == matchTypeInt) {
              return matchType
            }
          }
        }
        return NO_MATCH
      }
    }
  }

  companion object {
    @JvmField
    var DEBUG: Boolean = false

    private val skipMatchingPatterns = ArrayList<Pattern>()

    init {
      // These patterns match the whole payee, such as "Check #123" or "CHEQUE 45",
      // case-insensitively.
      skipMatchingPatterns.add(Pattern.compile("(C|c)(H|h)(E|e)(C|c)(K|k) *#? *\\d*"))
      skipMatchingPatterns.add(Pattern.compile("(C|c)(H|h)(E|e)(Q|q)(U|u)(E|e) *#? *\\d*"))
    }

    private fun stripGenericDescription(desc: String): String {
      var desc = desc
      if (StringUtils.isBlank(desc)) {
        return desc
      }
      // Each prefix is matched case-insensitively and removed once, keeping the original case of
      // the rest of the description.
      val genericPrefixes = arrayOf("electronic payment to ")
      var lcDesc = desc.lowercase(Locale.getDefault())
      for (gp in genericPrefixes) {
        if (lcDesc.startsWith(gp)) {
          desc = desc.substring(gp.length)
          lcDesc = desc.lowercase(Locale.getDefault())
        }
      }
      return desc
    }

    private fun isPayeeGeneric(payee: String): Boolean {
      for (p in skipMatchingPatterns) {
        if (p.matcher(payee).matches()) return true
      }
      return false
    }


    /// the string that encodes the match type of an imported txn
    const val MATCH_TYPE_TAG: String = "ol.match-type"

    /// the string that encodes the original OnlineTxn payee
    const val ORIG_PAYEE_TAG: String = "ol.orig-payee"

    /// the string that encode the original OnlineTxn memo (if any)
    const val ORIG_MEMO_TAG: String = "ol.orig-memo"

    /// threshold at which things aren't even considered to be similar txns
    const val SIMILARITY_SUGGESTION_THRESHOLD: Int = 60

    /// threshold at which a similar txn becomes the default suggestion
    const val SIMILARITY_DEFAULT_THRESHOLD: Int = 90

    /// for transfers, this threshhold is used
    const val XFR_MATCH_THRESHHOLD: Int = 105

    /**
     * When merging bank transactions with existing transactions, this is the threshold in days
     * specifying how far into the past to look before deciding if it is a match or not
     */
    var OLDER_ONLINE_TXN_DATE_THRESHOLD: Int = 14

    /**
     * When merging bank transactions with existing transactions, this is the threshold in days
     * specifying how far into the future to look before deciding if it is a match or not
     */
    var NEWER_ONLINE_TXN_DATE_THRESHOLD: Int = 100

    private const val AUTO_MATCH_THRESHOLD = 40
    private const val PERFECT_MATCH_SCORE = 1000f
    private const val MAX_SIMILAR_TXNS = 10

    private fun getMemo(txn: AbstractTxn): String {
      return if (txn is ParentTxn) txn.getMemo() else ""
    }


    @JvmStatic
    fun findTxnByFIID(fiTxnId: String?, protocolType: Int, account: Account): AbstractTxn? {
      if (StringUtils.isBlank(fiTxnId)) {
        return null
      }
      val tset = account.getBook().transactionSet
      val foundTxn = tset.getFirstMatch(false,
          OnlineTxnMergerCompanionFindTxnByFIIDClosure(protocolType, fiTxnId!!))
      return foundTxn
    }

    @JvmStatic
    fun findMatchedTxn(otxn: OnlineTxn?, account: Account): AbstractTxn? {
      if (otxn == null) return null
      val fiTxnID = otxn.getFITxnId()
      val protocolType = otxn.getProtocolType()
      val fiID = otxn.getFIID()
      val otxnValue = otxn.getAmount(account)
      val otxnDate = otxn.getDate()
      if (StringUtils.isBlank(fiTxnID)) {
        return null
      }
      val tset = account.getBook().transactionSet
      var bestMatch: AbstractTxn? = null
      var bestScore = 0f
      // The whole scan holds the transaction set's monitor, so the set is not changed by another
      // thread that also locks it while this method is iterating.
      synchronized(tset) {
        for (txn in tset.iterableTxns()) {
          if (txn.account.equals(account)) {
            // getIDLevel returns 1 when both the FI ID and the FI txn ID match, 0.7 when only the
            // txn ID matches and no FI IDs are present to compare, and 0 otherwise. A 1 ends the
            // search at once; otherwise the highest-scoring txn in the account wins.
            val score = getIDLevel(protocolType, otxnValue, fiID, fiTxnID, otxnDate, txn)
            if (score <= 0) continue // no match for this txn
            if (score >= 1) {
              // if we have a 1.0 return value, then we
              // have found as good as we can find, so abort immediately
              return txn
            }
            if (score > bestScore) {
              bestScore = score
              bestMatch = txn
            }
          }
        }
      }
      return bestMatch
    }

    private fun getIDLevel(protocol: Int, amount: Long, fiID: String?, txnID: String?, date: Int,
                           txn: AbstractTxn): Float {
      // Outside investment accounts the amount must match exactly. Investment txns skip the amount
      // check and rely on the date window and the IDs.
      if (txn.account.getAccountType() != AccountType.INVESTMENT && amount != txn.value) {
        return 0f
      }
      val daysBetween = DateUtil.calculateDaysBetween(txn.dateInt, date)
      if (Math.abs(daysBetween.toDouble()) > 30) {
        return 0f // if it isn't even close, forget about it
      }
      val testFIID = txn.FIID
      // A txn without an FI txn ID for this protocol can never be an exact match.
      val testTxnID = txn.getFiTxnId(protocol) ?: return 0f
      var fiMatches = false
      if (testFIID != null && fiID != null) { // if we have fi id's they must match
        if (testFIID != fiID) {
          return 0f
        } else {
          fiMatches = true
        }
      }
      if (txnID != null) { // if we have txn ID's they also must match
        if (txnID == testTxnID) {
          return if (fiMatches) 1f else 0.7f
        }
        return 0f
      }
      // Reaching here means the online txn has no FI txn ID. findMatchedTxn already returns early
      // for a blank ID, so no match is claimed here either.
      return 0f
    }

    fun stringForMatchType(matchType: TxnMatchType?): String {
      when (matchType) {
        OnlineTxnMerger.TxnMatchType.NO_MATCH -> return "no match"
        OnlineTxnMerger.TxnMatchType.SIMILAR_MATCH -> return "similar"
        OnlineTxnMerger.TxnMatchType.POSSIBLE_MERGE -> return "possible merge"
        OnlineTxnMerger.TxnMatchType.EXACT_MERGE -> return "exact match"
        OnlineTxnMerger.TxnMatchType.CORRECTION -> return "correction"
        OnlineTxnMerger.TxnMatchType.DELETION -> return "delete"
        OnlineTxnMerger.TxnMatchType.REVERT -> return "revert"
        else -> return "invalid match type"
      }
    }

    /**
     * A unique ID so we don't get matches twice
     */
    fun getReferenceIDForTxn(txn: AbstractTxn): String {
      val buf = StringBuilder()
      buf.append(txn.description.lowercase(Locale.getDefault()))
      buf.append("^^^")
      val i = 0
      // Only the first other side goes into the key. Example: "Acme" with one category gives
      // "acme^^^^" followed by that account's UUID.
      if (i < txn.otherTxnCount) {
        buf.append('^')
        val split = txn.getOtherTxn(i)!!
        buf.append(split.account.getUUID())
      }
      return buf.toString()
    }

    private fun getCategoryString(uiProxy: OnlineBankingUI, txn: AbstractTxn?): String? {
      // Txns with more than one other side are shown with the split label instead of a category
      // name.
      if (txn!!.otherTxnCount == 1) {
        val splitTxn = txn.getOtherTxn(0)!!
        return splitTxn.account.getFullAccountName()
      }
      return uiProxy.getResourceString("split_label")
    }
  }
}
