package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.ParentTxn
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnSearch
import java.util.Locale

class TxnDescriptionSearch(text: String,
                           private val searchTarget: SearchTarget,
                           private val caseSensitive: Boolean = false) : TxnSearch {

    /**
     * Lowercased once here so each comparison only lowercases the candidate text.
     */
    private val filterText = if(caseSensitive) text else text.lowercase(Locale.getDefault())

    private fun stringMatches(string: String?): Boolean {
        string ?: return false
        if(caseSensitive) {
            return string.contains(filterText)
        } else {
            return string.lowercase(Locale.getDefault()).contains(filterText)
        }
    }

    override fun matches(txn: Txn): Boolean {
        // Always searches the parent, so any split of a transaction matches or fails alike.
        val parent = txn.parentTxn
        // Avoids scanning the split descriptions twice when both description and memo are
        // searched.
        var checkedSplitDescriptions = false
        if(searchTarget.searchesDescription) {
            if(stringMatches(parent.description)) return true
            // also check the split descriptions
            checkedSplitDescriptions = true
            for(split in parent.getAllSplits()) {
                if(stringMatches(split.description)) return true
            }
        }
        if(searchTarget.searchesMemo) {
            if(stringMatches(parent.memo)) return true
            // if the split descriptions were not already checked, check them too
            if(!checkedSplitDescriptions) {
                for(split in parent.getAllSplits()) {
                    if(stringMatches(split.description)) return true
                }
            }
        }
        return false
    }

    override fun matchesAll(): Boolean {
        return false
    }

    /**
     * Describes what method to use to match the text to the transaction properties
     * searching description and memo means the filter text will be passed if it is found either in the description or memo
     * searching description means only the description will be searched
     * searching memo means only the memo will be searched
     */
    enum class SearchTarget {
            description, memo, descriptionAndMemo;

            val searchesMemo get() = this == descriptionAndMemo || this == memo
            val searchesDescription get() = this == descriptionAndMemo || this == description
    }
}
