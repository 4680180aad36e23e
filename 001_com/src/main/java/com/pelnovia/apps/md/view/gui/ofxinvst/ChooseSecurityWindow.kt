/*
 * Dialog that asks the user to match a named security, with an optional ID type and ID, to one of
 * the given CurrencyType entries or to a trailing none_of_the_above entry. init builds the combo
 * box from the list plus that entry, preselects it, and lays out the prompt, name, optional ID
 * row, combo and OK panel in a grid. When the button panel reports a press, buttonPressed records
 * the chosen CurrencyType or null and whether it was a cancel, then hides the dialog; callers read
 * selectedSecurity and wasCanceled afterwards.
 */
package com.pelnovia.apps.md.view.gui.ofxinvst

import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.util.labelify
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.OKButtonListener
import com.pelnovia.apps.md.view.gui.OKButtonPanel
import com.pelnovia.apps.md.view.gui.SecondaryDialog
import com.pelnovia.awt.AwtUtil
import com.pelnovia.awt.GridC
import com.pelnovia.awt.JTextPanel

import java.awt.BorderLayout
import java.awt.Component
import java.awt.GridBagLayout
import java.util.ArrayList

import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.border.EmptyBorder

class ChooseSecurityWindow(mdGUI: PelnoviaGUI, parent: Component?, val securityName: String,
                           val securityIDType: String?, val securityID: String?,
                           securities: MutableList<CurrencyType>): SecondaryDialog(mdGUI, AwtUtil.getFrame(parent), mdGUI.strings.question, true), OKButtonListener {
    /**
     * Securities followed by the none_of_the_above entry; the Any element type lets both kinds sit
     * in one list.
     */
    private val choices: ArrayList<Any>
    private val secChoice: JComboBox<Any>
    private var btnPanel: OKButtonPanel? = null
    private var canceled = false
    var selectedSecurity: CurrencyType? = null
       private set

    init {
        // Copying keeps the appended entry out of the caller's securities list.
        choices = ArrayList(securities)
        choices.add(mdGUI.strings.none_of_the_above)
        secChoice = JComboBox(choices.toTypedArray<Any>())
        // Preselects the appended last entry, e.g. index 3 when three securities are passed.
        secChoice.selectedIndex = choices.size - 1
        // Stays true until buttonPressed runs, so a dialog closed without a button press reads as
        // canceled.
        canceled = true
        val p = JPanel(GridBagLayout())
        var y = 0
        p.add(JTextPanel(mdGUI.strings().choose_security),
                GridC.getc(0, y++).wx(1f).fillboth().colspan(2).bottomInset(10))
        val sec_name = mdGUI.strings().sec_name
        p.add(JLabel(sec_name.labelify), GridC.getc(0, y).label().wx(1f))
        p.add(JLabel(securityName), GridC.getc(1, y++).field())
        // The ID row appears only when both values are non-null; otherwise y is not advanced and
        // the combo moves up one row.
        if (securityIDType != null && securityID != null) {
            val label = JLabel(securityIDType.labelify, SwingConstants.RIGHT)
            label.foreground = mdGUI.colors.secondaryTextFG
            p.add(label, GridC.getc(0, y).label().wx(1f))
            val securityIDLabel = JLabel(securityID)
            securityIDLabel.foreground = mdGUI.colors.secondaryTextFG
            p.add(securityIDLabel, GridC.getc(1, y++).field())
        }
        p.add(secChoice, GridC.getc(0, y++).center().colspan(2).topInset(10))
        p.add(OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK),
                GridC.getc(0, y).wx(1f).colspan(2).fillx().topInset(12))
        p.border = EmptyBorder(14, 14, 14, 14)
        this.contentPane.add(p, BorderLayout.CENTER)
        AwtUtil.setupWindow(this, parent)
    }

    fun wasCanceled(): Boolean {
        return this.canceled
    }

    override fun buttonPressed(answerCode: Int) {
        // Any selected item that is not a CurrencyType, such as the appended entry, leaves
        // selectedSecurity null.
        val selObj = secChoice.selectedItem
        if (selObj is CurrencyType) {
            selectedSecurity = selObj
        } else {
            selectedSecurity = null
        }
        // ANSWER_CANCEL counts as cancel; every other code clears the canceled flag.
        canceled = answerCode == OKButtonPanel.ANSWER_CANCEL
        // The selection and canceled flag are set before hiding, so code that reads them once the
        // dialog is hidden sees the final values.
        isVisible = false
    }
}
