/*
 * Matches transactions against a search text, either in one chosen field or across many fields at
 * once. The constructor trims and uppercases the text once, and every string test is a
 * case-insensitive substring test against it. The constructor also builds an InvestActionTxnSearch
 * when words of the text match investment action descriptions. For the ANY field with a decimal
 * character, it also derives an amount string in '.' form. matches(txn) switches on the field and
 * returns true at the first hit, looking at the transaction itself and, when checkBothSides is
 * set, at the other sides or splits reached through getOtherTxn.
 */
package com.zaltaria.pelnovia.model

import com.zaltaria.util.CustomDateFormat
import com.zaltaria.util.StringUtils
import java.util.Locale

class GenericTxnSearch : TxnSearch {

    /**
     * The two shorter constructors set this to true; when it is false the scans over other sides
     * and splits are skipped, though several single-counterpart checks still run.
     */
    private val checkBothSides: Boolean
    /**
     * Trimmed and uppercased copy of the search text, assigned only in the main constructor; an
     * empty result makes matchesAll() return true.
     */
    private var value: String
    private val field: Field
    private val dateFormat: CustomDateFormat
    /**
     * Stays empty unless the decimal-char constructor is used with Field.ANY, and the ANY branch
     * runs its numeric amount checks only when this is non-empty.
     */
    private var amountStr: String = ""

    /**
     * Specify which field you want to search
     */
    enum class Field {
        CHECKNUM, PAYEE, ACCOUNT, MEMO, ANY_TEXT, ANY
    }

    /**
     * @param field         {@code Field} to search against
     * @param value         {@code String} to search against
     */
    constructor(field: Field, value: String = "", dateFormat: CustomDateFormat) : this(field, value, true, dateFormat)

    /**
     * @param field         {@code Field} to search against
     * @param value         {@code String} to search against
     * @param decimalChar   decimal character for locale currency
     */
    constructor(field: Field, value: String, decimalChar: Char, dateFormat: CustomDateFormat) : this(field, value, true, dateFormat) {
        // Only ANY builds amountStr; the delegated constructor has already run, property
        // initializers included, so this overwrites the empty default.
        if (field === Field.ANY) {
            amountStr = StringUtils.stripNonNumbers(value, decimalChar).trim().toString()
            // Amounts are later formatted with '.' as the decimal character, so if the stripped
            // text reads 12,50 with decimalChar ',' it is rewritten to 12.50 to be comparable.
            if (decimalChar != '.') {
                amountStr = amountStr.replace(decimalChar, '.')
            }
        }
    }

    /**
     * @param field
     * @param value          {@code String} to search against
     * @param checkBothSides check both sides of the transaction
     */
    constructor(field: Field, value: String, checkBothSides: Boolean, dateFormat: CustomDateFormat) {
        // Kotlin runs the property initializers, including investActionSearch = null further down,
        // before this body, so the assignment made below is kept.
        this.dateFormat = dateFormat
        // Uppercasing with the default locale here, and on every tested string in the matches
        // helpers, makes all text checks case-insensitive; trimming means a blank search matches
        // everything.
        this.value = value.trim().uppercase(Locale.getDefault())
        this.field = field
        this.checkBothSides = checkBothSides
        // check if this is a search keyword that would indicate an InvestActionTxnSearch, and if so, add it
        val invSearch = InvestActionTxnSearch.makeSearchWithActionText(StringUtils.splitIntoList(value, ' '))
        if (!invSearch.isEmpty) {
            investActionSearch = invSearch
        }
    }

    /**
     * Case-insensitive substring test on the account's full name path; a null account never
     * matches, and an empty search text matches any non-null account.
     */
    private fun matches(acct: Account?): Boolean {
        if (acct == null) {
            return false
        }
        val acctNamePath = acct.getFullAccountName().uppercase(Locale.getDefault())
        return acctNamePath.contains(value)
    }

    /**
     * Null strings never match; otherwise the string is uppercased and tested for containing the
     * search text.
     */
    private fun matches(toTest: String?): Boolean {
        if (toTest == null) {
            return false
        }
        return toTest.uppercase(Locale.getDefault()).contains(value)
    }

    /**
     * Non-null only when the constructor found investment actions named in the search text; ANY
     * and ANY_TEXT consult it through matchesInvestActionField, which returns false while it is
     * null.
     */
    private var investActionSearch: InvestActionTxnSearch? = null

    private fun matchesInvestActionField(txn: Txn): Boolean {
        if (investActionSearch == null) {
            return false
        }
        return investActionSearch!!.matches(txn)
    }

    /**
     * Each branch is a plain OR of its checks and returns true at the first hit, so the order of
     * checks changes only how much work is done, not the result.
     */
    override fun matches(txn: Txn): Boolean {
        when (this.field) {
            // A parent is tested on its memo and a split on its description; with checkBothSides,
            // a parent also tests each split's description and a split tests its parent's memo.
            Field.MEMO -> {
                if (txn is ParentTxn) {
                    val parent = txn as ParentTxn?
                    if (matches(parent!!.getMemo())) {
                        return true
                    }
                } else if (txn is SplitTxn) {
                    val split = txn as SplitTxn?
                    if (matches(split!!.description)) {
                        // match against selected split
                        return true
                    }
                }
                // Reached only when the transaction's own memo or description did not match.
                if (checkBothSides) {
                    if (txn is ParentTxn) {
                        val pTxn = txn as ParentTxn?
                        val splitCount = pTxn!!.splitCount
                        for (ii in 0..<splitCount) {
                            val split = pTxn.getSplit(ii)
                            // A null split is skipped by continue rather than ending the loop.
                            if (matches(split?.description ?: continue)) {
                                return true
                            }
                        }
                    } else if (txn is SplitTxn) {
                        if (matches(txn.parentTxn.memo)) {
                            return true
                        }
                    }
                }
                return false
            }

            // Tests the transaction's description, then the first other side's; the full scan over
            // all other sides runs only with checkBothSides and more than one other side, and it
            // tests index 0 again.
            Field.PAYEE -> {
                var nameMatches = matches(txn.description)
                if (!nameMatches) {
                    nameMatches = matches(txn.getOtherTxn(0)?.description)
                }
                if (!nameMatches && checkBothSides && txn.otherTxnCount > 1) {
                    for (ii in 0..<txn.otherTxnCount) {
                        nameMatches = matches(txn.getOtherTxn(ii)?.description)
                        if (nameMatches) break
                    }
                }
                return nameMatches
            }

            Field.ACCOUNT -> {
                // A single other side is matched on its account regardless of checkBothSides; with
                // several, each is scanned from the last down, and only when checkBothSides is
                // set.
                when (txn.otherTxnCount) {
                    0 -> return false
                    1 -> return matches(txn.getOtherTxn(0)?.account)
                    else -> {
                        if (checkBothSides) {
                            // match against any split
                            var ii = txn.otherTxnCount - 1
                            while (ii >= 0) {
                                if (matches(txn.getOtherTxn(ii)?.account)) {
                                    return true
                                }
                                ii--
                            }
                        }
                        return false
                    }
                }
            }

            Field.CHECKNUM -> {
                // Only the first other side's check number is tested; a missing other side gives
                // null and so no match.
                return matches(txn.getOtherTxn(0)?.checkNumber)
            }

            Field.ANY -> {
                // Example: amountStr 12.50 hits a transaction whose '.'-formatted value reads
                // 112.50, because this is a substring test, not an equality test.
                if (amountStr.isNotEmpty()) {
                    // check the numeric amounts
                    if (txn.dateInt.toString().contains(amountStr)) {
                        return true
                    }
                    // The transaction's value is formatted in its own account's currency with '.'
                    // as the decimal character, the same form amountStr was normalised to.
                    if (txn.account.currencyType.format(txn.value, '.').contains(amountStr)) {
                        return true
                    }
                    // Amounts of individual other sides are tested only when there is more than
                    // one; with a single other side only the transaction's own value is tested.
                    val isSplit = txn.otherTxnCount > 1
                    var ii: Int = txn.otherTxnCount - 1
                    while (ii >= 0) {
                        val otherTxn = txn.getOtherTxn(ii)
                        if (otherTxn == null) {
                            ii--
                            continue
                        }
                        // The keyword check here is inside the amount block. For ANY it is also
                        // run after this block on every search, as ANY_TEXT and the final branch do.
                        if (otherTxn.hasKeywordSubstring(value, false)) {
                            return true
                        }
                        if (isSplit) {
                            // Each split's amount is formatted in the currency of that split's own
                            // account.
                            val currType = otherTxn.account.currencyType
                            if (currType.format(otherTxn.value, '.').contains(amountStr)) {
                                return true
                            }
                            if (currType != txn.account.currencyType) {
                                if (currType.format(otherTxn.value, '.').contains(
                                        amountStr
                                    )
                                ) {
                                    return true
                                }
                            }
                        }
                        ii--
                    }
                }
                // Keyword test on each other side with the uppercased text; a null side yields
                // null, which is not equal to true and so does not match.
                for (ii in 0..<txn.otherTxnCount) {
                    if (txn.getOtherTxn(ii)?.hasKeywordSubstring(value, false) == true) {
                        return true
                    }
                }
                // The text produced by dateFormat is compared unchanged against the uppercased
                // search text.
                if (dateFormat.format(txn.dateInt).contains(value)) {
                    return true
                }
                if (txn is ParentTxn && matches(txn.memo)) {
                    return true
                }
                if (matches(txn.description)) {
                    return true
                }
                // Also tests the description of the transaction's parent side.
                if (matches(txn.parentTxn.description)) {
                    return true
                }
                if (matches(txn.account.accountName)) {
                    return true
                }
                if (matches(txn.checkNumber)) {
                    return true
                }
                // In ANY the investment-action check follows the plain text checks; in ANY_TEXT it
                // comes before them.
                if (matchesInvestActionField(txn)) {
                    return true
                }
                when (txn.otherTxnCount) {
                    0 -> return false
                    // With one other side its account is always tested, but its description only
                    // when checkBothSides is set, because the loop below then rechecks index 0 for
                    // both account and description.
                    1 -> {
                        if (matches(txn.getOtherTxn(0)?.account)) {
                            return true
                        } else if (checkBothSides) {
                            // match against any split
                            var ii = txn.otherTxnCount - 1
                            while (ii >= 0) {
                                if (matches(txn.getOtherTxn(ii)?.account)) {
                                    return true
                                }
                                if (matches(txn.getOtherTxn(ii)?.description)) {
                                    return true
                                }
                                ii--
                            }
                        }
                    }

                    else -> {
                        // With several other sides, no account or description is tested here
                        // unless checkBothSides is set.
                        if (checkBothSides) {
                            // match against any split
                            var ii = txn.otherTxnCount - 1
                            while (ii >= 0) {
                                if (matches(txn.getOtherTxn(ii)?.account)) {
                                    return true
                                }
                                if (matches(txn.getOtherTxn(ii)?.description)) {
                                    return true
                                }
                                ii--
                            }
                        }
                    }
                }
                return false
            }

            // Runs the same text checks as ANY without the amount block, with the
            // investment-action check moved ahead of the date test.
            Field.ANY_TEXT -> {
                var ii: Int = txn.otherTxnCount - 1
                while (ii >= 0) {
                    val otherTxn = txn.getOtherTxn(ii)
                    if (otherTxn == null) {
                        ii--
                        continue
                    }
                    if (otherTxn.hasKeywordSubstring(value, false)) {
                        return true
                    }
                    ii--
                }
                if (matchesInvestActionField(txn)) {
                    return true
                }
                if (dateFormat.format(txn.dateInt).contains(value)) {
                    return true
                }
                if (txn is ParentTxn && matches(txn.memo)) {
                    return true
                }
                if (matches(txn.description)) {
                    return true
                }
                if (matches(txn.parentTxn.description)) {
                    return true
                }
                if (matches(txn.account.accountName)) {
                    return true
                }
                if (matches(txn.checkNumber)) {
                    return true
                }
                when (txn.otherTxnCount) {
                    0 -> return false
                    1 -> {
                        if (matches(txn.getOtherTxn(0)?.account)) {
                            return true
                        } else if (checkBothSides) {
                            // match against any split
                            var ii = txn.otherTxnCount - 1
                            while (ii >= 0) {
                                if (matches(txn.getOtherTxn(ii)?.account)) {
                                    return true
                                }
                                if (matches(txn.getOtherTxn(ii)?.description)) {
                                    return true
                                }
                                ii--
                            }
                        }
                    }

                    else -> {
                        if (checkBothSides) {
                            // match against any split
                            var ii = txn.otherTxnCount - 1
                            while (ii >= 0) {
                                val splitTxn = txn.getOtherTxn(ii)
                                if (splitTxn == null) {
                                    ii--
                                    continue
                                }
                                if (matches(splitTxn.account)) {
                                    return true
                                }
                                if (matches(splitTxn.description)) {
                                    return true
                                }
                                ii--
                            }
                        }
                    }
                }
                return false
            }

            else -> {
                // Runs the same checks as ANY_TEXT, except that the investment action search is
                // not consulted.
                var ii: Int = txn.otherTxnCount - 1
                while (ii >= 0) {
                    val otherTxn = txn.getOtherTxn(ii)
                    if (otherTxn == null) {
                        ii--
                        continue
                    }
                    if (otherTxn.hasKeywordSubstring(value, false)) {
                        return true
                    }
                    ii--
                }
                if (dateFormat.format(txn.dateInt).contains(value)) {
                    return true
                }
                if (txn is ParentTxn && matches(txn.memo)) {
                    return true
                }
                if (matches(txn.description)) {
                    return true
                }
                if (matches(txn.parentTxn.description)) {
                    return true
                }
                if (matches(txn.account.accountName)) {
                    return true
                }
                if (matches(txn.checkNumber)) {
                    return true
                }
                when (txn.otherTxnCount) {
                    0 -> return false
                    1 -> {
                        if (matches(txn.getOtherTxn(0)?.account)) {
                            return true
                        } else if (checkBothSides) {
                            // match against any split
                            var ii = txn.otherTxnCount - 1
                            while (ii >= 0) {
                                val splitTxn = txn.getOtherTxn(ii)
                                if (splitTxn == null) {
                                    ii--
                                    continue
                                }
                                if (matches(splitTxn.account)) {
                                    return true
                                }
                                if (matches(splitTxn.description)) {
                                    return true
                                }
                                ii--
                            }
                        }
                    }

                    else -> {
                        if (checkBothSides) {
                            // match against any split
                            var ii = txn.otherTxnCount - 1
                            while (ii >= 0) {
                                val splitTxn = txn.getOtherTxn(ii)
                                if (splitTxn == null) {
                                    ii--
                                    continue
                                }
                                if (matches(splitTxn.account)) {
                                    return true
                                }
                                if (matches(splitTxn.description)) {
                                    return true
                                }
                                ii--
                            }
                        }
                    }
                }
                return false
            }
        }
    }

    /**
     * Because value is trimmed in the constructor, a whitespace-only search also counts as
     * matching everything.
     */
    override fun matchesAll(): Boolean {
        return value.length == 0
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GenericTxnSearch) return false

        // Equality compares the search text, the field, amountStr and checkBothSides.
        return (other.value == this.value && other.field == this.field &&
                other.amountStr == this.amountStr && other.checkBothSides == this.checkBothSides)
    }

    /**
     * Combines the same four fields that equals compares, using the usual 31 multiplier, so equal
     * searches get equal hashes; dateFormat and investActionSearch are left out of both.
     */
    override fun hashCode(): Int {
        var result = value.hashCode()
        result = 31 * result + field.hashCode()
        result = 31 * result + amountStr.hashCode()
        result = 31 * result + checkBothSides.hashCode()
        return result
    }

}
