package com.pelnovia.apps.md.view.gui.select

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencySearch
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.util.StringUtils
import com.pelnovia.apps.md.view.gui.PelnoviaGUI

import javax.swing.JPanel
import javax.swing.ListSelectionModel

/**
 * The abstraction which presents a list of currencies, with checkboxes, allowing the user to
 * select any or all or no currencies.
 *
 * Internally a ListModel and a ListView
 */
class CurrencySelectList(
	val mdGUI: PelnoviaGUI,
	val book: AccountBook,
	val currencySearch: CurrencySearch
) {
	companion object {
		const val SELECTION_CHANGE = "selectionChange"
		const val FILTER_CHANGE = "filterChange"

		const val EMPTY = ""
		const val INDENT = "    "
		const val SPACE = " "
		const val COMMA = ", "
	}

	val listModel = CurrencySelectListModel(book, currencySearch)

	// listModel internals on which we'd prefer to isolate the View
	val selectionModel
		get() = listModel.selectionModel

	private val presentation = CurrencySelectListView(this)
	val view
		get() = presentation as JPanel

	/**
	 *  Encode the selected currencies into a comma-delimited list of their UUIDs.
	 *  this reverses the operation of restoreSelection()
	 *
	 *  restoreSelection() also accepts these codes:
	 *      c				All currencies of type CURRENCY are selected
	 *      s      			All security currencies are selected
	 *  	-1      	 	Currencies of accounts with this type code are selected
	 *  	UUID 	  		The specified currency, or the currency of the specified account, is selected
	 */
	fun encodeSelection(): String {
		return selectedCurrencyIDs.joinToString(",")
	}

	    var selectedCurrencyIDs: List<String>
	        /**
	         * The UUIDs of the selected currencies; setting it selects exactly the currencies
	         * whose UUIDs are in the given list.
	         */
	        get() {
	            return selectedCurrencies.map { it.uuid }

	        }
	        set(newValue: List<String>) {
	            // Each entry fires its own selection and row-change events here, since the setter
	            // runs with notifications enabled.
	            for (entry in listModel.entries) {
		            val selected = newValue.contains(entry.currency.uuid)
		            entry.isSelected = selected
	            }

	        }

	val selectedCurrencies: List<CurrencyType>
		get() {
			return listModel.entries.filter{it.isSelected==true}.map { it.currency }
		}


	/**
	 * Restore a prior selection of currencies in this list.
	 * @param currStr  representing the selection.  this must be '' or a delimited list of items, the items can be:
	 *    c, s, -<account type code>, <currency UUID> or <account UUID>
	 * @param reset flag to clear the current selection before restoring
	 */
	@JvmOverloads
	fun restoreSelection(currStr: String?, reset: Boolean = true) {
		// Null or blank input leaves the current selection untouched, even when reset is true.
		if (currStr == null) {
			return
		}

		if (StringUtils.isBlank(currStr)) {
			return
		}

		// Every entry is also reassigned below from updateTheseCurrencies; entries not named in
		// currStr keep their prior selection only when reset is false.
		if (reset) {
			selectNone()
		}

		val updateTheseCurrencies = HashSet<CurrencyType>()

		// Items are matched exactly, so "c" and "s" are case-sensitive and any other unrecognised
		// item falls through to the UUID lookup.
		for (currencyID in StringUtils.splitIntoList(currStr, ',')) {
			if (currencyID == "s") {
				updateTheseCurrencies.addAll(book.currencies.filter { currencyType -> currencyType.currencyType == CurrencyType.Type.SECURITY })
				continue
			}
			if (currencyID == "c") {
				// c selects all currencies of type CURRENCY
				updateTheseCurrencies.addAll(book.currencies.filter { it.currencyType == CurrencyType.Type.CURRENCY })
				continue
			}

			// A leading minus marks an account type code, e.g. "-3000" selects the currencies of
			// accounts of type 3000; text that does not parse as an integer, or an unknown code,
			// is skipped.
			if (currencyID.startsWith("-")) {
				// this should be a negated account type code
				val code = currencyID.toIntOrNull()
				if (code != null) {
					val acctCode: Int = code * -1
					val acctType = Account.AccountType.typeForCode(acctCode)
					if (acctType != null) {
						class AccountsOfTypeFilter : AcctFilter {
							override fun matches(acct: Account?): Boolean {
								return acct != null && acct.accountType == acctType
							}

							override fun format(acct: Account): String {
								// Only matches() matters for this search, so the formatted text is
								// never needed.
								return EMPTY
							}
						}

						val accts = AccountUtil.allMatchesForSearch(book, AccountsOfTypeFilter())
						updateTheseCurrencies.addAll(accts.map{ it.currencyType })
					}
				}
				continue
			}

			// an individual currency, or an account whose currency is used
			val curr = book.getCurrencyByUUID(currencyID) ?: book.getAccountByUUID(currencyID)?.currencyType
			if (curr != null) {
				updateTheseCurrencies.add(curr)
			}
		}

		// Entries are compared to the collected set, so a currency hidden by currencySearch is
		// silently ignored.
		listModel.entries.forEach { entry ->
			entry.isSelected = updateTheseCurrencies.contains(entry.currency) || (!reset && entry.isSelected == true)
		}

		listModel.fireTableDataChanged()
		listModel.notifyAllListeners()
	}

	fun selectAll() {
		// An empty list is skipped because the range 0..size-1 would be 0..-1.
		if (listModel.size > 0) {
			selectRowRange(0, listModel.size - 1, true)
		}
	}

	fun selectNone() {
		if (listModel.size > 0) {
			selectRowRange(0, listModel.size - 1, false)
		}
	}

	fun selectRowRange(index0: Int, index1: Int, select: Boolean) {
		// Bounds are ordered, so selectRowRange(5, 2, ...) covers rows 2 to 5.
		val start = minOf(index0, index1)
		val end = maxOf(index0, index1)
		listModel.internalSelectRange(start, end, select)
	}

	private fun internalSelectRow(rowIndex: Int, select: Boolean) {
		// Out-of-range indexes are ignored rather than thrown.
		val entry = listModel.entries.getOrNull(rowIndex) ?: return
		entry.isSelected = select

		val table = selectionModel // table is our ListModel passing through for selection purposes only

		if (select) {
			table.addSelectionInterval(rowIndex, rowIndex)
		} else {
			table.removeSelectionInterval(rowIndex, rowIndex)
		}
	}

	fun cleanUp() {
		listModel.cleanUp()
	}

	fun layoutComponentUI() {
		presentation.layoutViewUI()
	}

}
