/*
 * Builds a two-column form of labels and fields for editing a currency or security, and writes the
 * edited values back when saveCurrency is called. The constructor fills every field from the
 * CurrencyType passed in. An ID of -1 marks a new record: that unlocks the decimal-places field
 * and, for a new security, adds a price field. saveCurrency copies the field values onto that same
 * CurrencyType object and calls syncItem on it last, so callers invoke it only after the user
 * confirms the edit.
 */
package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.util.getLabelify
import com.pelnovia.apps.md.controller.Main
import com.pelnovia.apps.md.controller.Util
import com.pelnovia.awt.GridC
import com.pelnovia.awt.JRateField
import java.awt.GridBagLayout
import javax.swing.Box
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.border.EmptyBorder

/** The panel that shows details of a currency. */
class CurrInfoPanel(main: Main, private val currencyType: CurrencyType) : JPanel() {

    private val strings = MDStrings.getSingleton()
    /**
     * An ID of -1 marks a record that has not been stored yet; it decides whether the decimal
     * places can be edited and whether a price row exists.
     */
    private val isNewCurrency: Boolean = currencyType.getID() == -1
    private val isSecurity = currencyType.currencyType == CurrencyType.Type.SECURITY

    private val idField = JTextField(currencyType.idString)
    private val nameField: JTextField = JTextField(currencyType.name, 20)
    /**
     * Stays null except for a new security; the layout and saveCurrency both test it for null to
     * decide whether a price row exists.
     */
    private var rateField: JRateField? = null
    private var tickerSymbolField: JTextField = JTextField(currencyType.getTickerSymbol())
    private val prefixField: JTextField = JTextField(currencyType.prefix)
    private val suffixField: JTextField = JTextField(currencyType.suffix)
    private val numDecimalField: JTextField = JTextField(currencyType.decimalPlaces.toString())
    private val showInUIBox: JCheckBox = JCheckBox(strings.show_on_hp, !currencyType.hideInUI)
    /**
     * Assigned in init; saveCurrency dereferences it with !!, so it must be set before any save.
     */
    private var displayDecimalsChoice: JComboBox<IntDisplayChoice>? = null

    init {
        this.layout = GridBagLayout()
        border = EmptyBorder(10, 10, 10, 10)
        val dec = main.preferences.decimalChar

        // A new security's price starts at 1.0, which saveCurrency turns into a relative rate of 1
        // / 1.0 = 1.
        if (this.isNewCurrency && this.currencyType.currencyType == CurrencyType.Type.SECURITY) {
            this.rateField = JRateField(dec)
            this.rateField!!.value = 1.0
        }

        // Decimal places are fixed once a currency exists; only a new record may set them, and
        // saveCurrency reads this field only in that case.
        this.numDecimalField.isEditable = this.isNewCurrency
        this.numDecimalField.isEnabled = this.isNewCurrency

        // row is the grid row. Each label goes in column 1 and its field in column 2, and row
        // advances after each pair, so the optional ticker and price rows push later rows down
        // without leaving gaps.
        var row = 0
        this.add(Box.createVerticalStrut(20), GridC.getc(2, row).fillx())
        row++
        val s1 = if (this.isSecurity) strings.security_id else strings.currency_id
        this.add(JLabel(getLabelify(s1!!)), GridC.getc(1, row).label())
        this.add(this.idField, GridC.getc(2, row).field())
        row++
        val s2 = if (this.isSecurity) strings.sec_name else strings.currency_name
        this.add(JLabel(getLabelify(s2!!)), GridC.getc(1, row).label())
        this.add(this.nameField, GridC.getc(2, row).field())
        row++
        if (this.isSecurity) {
            this.add(JLabel(getLabelify(strings.currency_ticker!!)), GridC.getc(1, row).label())
            this.add(this.tickerSymbolField, GridC.getc(2, row).field())
            row++
        }

        if (this.rateField != null) {
            val rateLabel = if (this.isSecurity) strings.sec_price else strings.currency_rate
            this.add(JLabel(getLabelify(rateLabel!!)), GridC.getc(1, row).label())
            this.add(this.rateField, GridC.getc(2, row).field())
            row++
        }

        this.add(JLabel(getLabelify(strings.currency_prefix!!)), GridC.getc(1, row).label())
        this.add(this.prefixField, GridC.getc(2, row).field())
        row++
        this.add(JLabel(getLabelify(strings.currency_suffix!!)), GridC.getc(1, row).label())
        this.add(this.suffixField, GridC.getc(2, row).field())
        row++
        this.add(JLabel(getLabelify(strings.currency_num_decimal_points!!)), GridC.getc(1, row).label())
        this.add(this.numDecimalField, GridC.getc(2, row).field())
        row++

        displayDecimalsChoice = getDecimalsPlacesChoice(
            initialSelection = currencyType.priceDisplayDecimalPlaces,
            defaultLabel = strings.automatic!!,
        )

        this.add(JLabel(getLabelify(strings.price_display_decimals!!)), GridC.getc(1, row).label())
        this.add(displayDecimalsChoice, GridC.getc(2, row).field().insets(2, 0, 2, 2))
        row++


        this.add(this.showInUIBox, GridC.getc(2, row).field())
        row++
        this.add(Box.createVerticalStrut(20), GridC.getc(2, row))
    }

    /**
     * Builds 22 items: null, labelled with defaultLabel, followed by 0 through 20. If comboChoice
     * is passed, it is reused as it is and no items are added. The first item whose value equals
     * initialSelection is then selected; for example, 4 selects index 5. A null value, or one
     * outside 0..20, leaves the automatic entry selected.
     */
    private fun getDecimalsPlacesChoice(initialSelection: Int?, defaultLabel: String, comboChoice: JComboBox<IntDisplayChoice>? = null): JComboBox<IntDisplayChoice> {
        // first entry (null) stands for the automatic choice, followed by 0 to 20 places
        val decimalChoice = comboChoice ?: JComboBox<IntDisplayChoice>().also { combo ->
            val possibleValues = listOf(null) + (0..20).toList()
            for (value in possibleValues) {
                val label = value?.toString() ?: defaultLabel
                combo.addItem(IntDisplayChoice(value, label))
            }
        }

        // Resets to the automatic entry first, so an initialSelection with no match never keeps an
        // earlier selection.
        decimalChoice.selectedIndex = 0
        if (initialSelection != null) {
            for (i in 0 until decimalChoice.itemCount) {
                if (decimalChoice.getItemAt(i).value == initialSelection) {
                    decimalChoice.selectedIndex = i
                    break
                }
            }
        }

        return decimalChoice
    }

    fun saveCurrency() {
        // Only the ID is trimmed; the name, prefix and suffix are stored exactly as typed.
        this.currencyType.idString = this.idField.text.trim()
        this.currencyType.setName(this.nameField.text)
        this.currencyType.setPrefix(this.prefixField.text)
        this.currencyType.setSuffix(this.suffixField.text)
        // The checkbox means "show", but the stored flag means "hide", so the value is negated.
        this.currencyType.hideInUI = !this.showInUIBox.isSelected
        (this.displayDecimalsChoice!!.selectedItem as? IntDisplayChoice)?.let { intSelection ->
            this.currencyType.setPriceDisplayDecimalPlaces(intSelection.value)
        }
        if (this.currencyType.currencyType == CurrencyType.Type.SECURITY) {
            this.currencyType.setTickerSymbol(this.tickerSymbolField.text)
        }

        if (this.isNewCurrency) {
            try {
                // Text that is blank or not an integer, such as "two", throws; the exception is
                // ignored and the previous decimal places stay as they were.
                this.currencyType.setDecimalPlaces(this.numDecimalField.text.trim().toInt())
            } catch (ignored: Exception) {
            }
        }

        if (this.rateField != null) {
            // The field holds a price, but the stored value is its reciprocal after Util.safeRate.
            // For example, a price of 4.0 gives a relative rate of 1 / 4.0 = 0.25.
            this.currencyType.setRelativeRate(1 / Util.safeRate(this.rateField!!.value))
        }

        // Runs after every setter so that all changes made above are synced together.
        this.currencyType.syncItem()
    }

    /**
     * toString returns the label, so JComboBox shows stringValue. As a data class, equality
     * compares both value and label.
     */
    private data class IntDisplayChoice(val value: Int?, val stringValue: String) {
        override fun toString(): String {
            return this.stringValue
        }
    }
}
