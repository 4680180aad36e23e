/*
 * Holds the filtered, sorted currency entries shown in the list, together with the selection flag
 * each entry carries. reload rebuilds the entry list from the book's currencies that pass the
 * search and reuses existing entry objects so that their selections persist. Changing an entry's
 * isSelected fires a property change and a row change, unless internalSelectRange has suppressed
 * these; in that case one range event is sent at the end. The selectionModel reads selection from
 * the entries, and its mutating methods do nothing.
 */
package com.pelnovia.apps.md.view.gui.select

import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.CurrencySearch
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil

import java.beans.PropertyChangeListener

import javax.swing.AbstractListModel
import javax.swing.ListSelectionModel
import javax.swing.event.ListSelectionListener
import javax.swing.event.SwingPropertyChangeSupport

class CurrencySelectListModel(val book: AccountBook, val currencySearch: CurrencySearch): AbstractListModel<CurrencySelectListModel.CurrencySelectListEntry>() {
	fun reload() {
		var initializing = false
		if (entries.size == 0) {
			initializing = true
		}

		// reuse existing entries so their selection state survives the reload
		val entryMap = mutableMapOf<CurrencyType, CurrencySelectListEntry>()
		entries.forEach {
			entryMap[it.currency] = it
		}

		// Currencies that no longer match are dropped, and newly matching ones get fresh entries,
		// which start selected. For example, if the search matches USD and EUR and USD was
		// deselected, USD keeps its deselected entry.
		entries = book.currencies.allCurrencies.filter { currencySearch.matches(it) }.sortedWith(CurrencyUtil.CURRENCY_TYPENAME_CASE_INSENSITIVE_COMPARATOR).map { type -> entryMap[type] ?: CurrencySelectListEntry(type) }

		if (initializing) {
			fireIntervalAdded(this, 0, entries.size - 1)
		} else {
			fireTableDataChanged()
		}

	}


	private val propertyChangeReporter = SwingPropertyChangeSupport(this)

	private var suppressSelectionNotifications = false

	var entries: List<CurrencySelectListEntry> = arrayListOf()
		private set

	/**
	 * This must stay below the entries and propertyChangeReporter initializers, because Kotlin
	 * runs initializers in declaration order and reload reads entries.
	 */
	init {
		reload()
	}

	public override fun fireContentsChanged(source: Any?, index0: Int, index1: Int) {
		super.fireContentsChanged(source, index0, index1)
	}

	fun fireTableDataChanged() {
		super.fireContentsChanged(this, 0, this.size - 1)
	}

	fun notifyAllListeners() {
		// Both values are null, so PropertyChangeSupport does not treat this as "no change" and
		// fires it every time.
		this.propertyChangeReporter.firePropertyChange("UpdateAll", null, null as Any?)
	}

	fun cleanUp() {
		for (pcl in this.propertyChangeReporter.propertyChangeListeners) this.propertyChangeReporter.removePropertyChangeListener(
			pcl
		)
	}

	/**
	 * No entry is changed here; it only fires selectionChange from false to true.
	 */
	fun selectAll() {
		fireSelectAll()
	}

	fun fireSelectAll() {
		this.propertyChangeReporter.firePropertyChange("selectionChange", false, true)
	}

	fun addPropertyChangeListener(listener: PropertyChangeListener?) {
		propertyChangeReporter.addPropertyChangeListener(listener)
	}

	fun removePropertyChangeListener(listener: PropertyChangeListener?) {
		propertyChangeReporter.removePropertyChangeListener(listener)
	}

	/**
	 * Reads come from the entries' flags, while the interval setters, clearSelection and listener
	 * registration are no-ops. As a result, selection gestures made through this model never alter
	 * the entries.
	 */
	val selectionModel = object: ListSelectionModel {
		private var anchorIndex = -1
		private var leadIndex = -1

		override fun setSelectionInterval(index0: Int, index1: Int) {}
		override fun addSelectionInterval(index0: Int, index1: Int) {}

		override fun removeSelectionInterval(index0: Int, index1: Int) {}

		// For flags [false, true, true], the minimum is 1 and the maximum is 2; if nothing is
		// selected, both are -1.
		override fun getMinSelectionIndex(): Int { return entries.indexOfFirst { it.isSelected } }

		override fun getMaxSelectionIndex(): Int { return entries.indexOfLast { it.isSelected } }

		override fun isSelectedIndex(index: Int): Boolean { return entries.getOrNull(index)?.isSelected ?: false	}

		override fun getAnchorSelectionIndex(): Int { return anchorIndex }

		override fun setAnchorSelectionIndex(index: Int) { anchorIndex = index }

		override fun getLeadSelectionIndex(): Int { return leadIndex }

		override fun setLeadSelectionIndex(index: Int) { leadIndex = index }

		override fun clearSelection() {
		}

		override fun isSelectionEmpty(): Boolean {
			return entries.count { it.isSelected } == 0
		}

		override fun insertIndexInterval(index: Int, length: Int, before: Boolean) {
		}

		override fun removeIndexInterval(index0: Int, index1: Int) {
		}

		override fun setValueIsAdjusting(valueIsAdjusting: Boolean) {
		}

		override fun getValueIsAdjusting(): Boolean { return false }

		override fun setSelectionMode(selectionMode: Int) {
		}

		override fun getSelectionMode(): Int { return ListSelectionModel.MULTIPLE_INTERVAL_SELECTION }

		override fun addListSelectionListener(listener: ListSelectionListener) {
		}

		override fun removeListSelectionListener(listener: ListSelectionListener) {
		}

		protected fun notifyPropertyChanged(propertyName: String?, oldValue: Any?, newValue: Any?) {
			propertyChangeReporter.firePropertyChange(propertyName, oldValue, newValue)
		}
	}

	override fun getSize(): Int { return entries.size }

	override fun getElementAt(index: Int): CurrencySelectListEntry { return entries[index] }

	inner class CurrencySelectListEntry(val currency: CurrencyType) {
		/**
		 * New entries start selected.
		 */
		var isSelected: Boolean = true
			set(newValue) {
				// Setting the same value fires nothing.
				if (field == newValue) {
					return
				}
				field = newValue

				if (!suppressSelectionNotifications) {
					// If the entry is not in the current list, indexOf gives -1.
					val thisIndex = entries.indexOf(this)
					propertyChangeReporter.firePropertyChange( CurrencySelectList.SELECTION_CHANGE, !newValue, newValue)
					fireContentsChanged(this, thisIndex, thisIndex)
				}
			}

	}

	/**
	 * The range is inclusive, hence last + 1 for subList, and it must satisfy 0 <= first <= last <
	 * size or subList throws. The finally block resets the flag and sends one range event even if
	 * an error occurs.
	 */
	fun internalSelectRange(first: Int, last: Int, select: Boolean) {
		suppressSelectionNotifications = true
		try {
			entries.subList(first, last + 1).forEach {
				it.isSelected = select
			}
		} finally {
			suppressSelectionNotifications = false
			fireContentsChanged(this, first, last)
			propertyChangeReporter.firePropertyChange( CurrencySelectList.SELECTION_CHANGE, !select, select)
		}
	}
}
