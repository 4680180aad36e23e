/*
 * Shows a modal Swing prompt for naming a saved forecast, and the caller supplies the OK action.
 * show() clears the field and then blocks on the modal dialog until something disposes it: Cancel,
 * Escape, the window close button or close(). After that, the caller reads the entered name with
 * getFavouriteName(). If the name clashes, overwriteIfNameExists() asks for confirmation in a
 * prompt parented on this dialog.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.favourites

import com.pelnovia.awt.GridC
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.GridBagLayout
import java.awt.event.ActionEvent
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.KeyEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.WindowConstants

class SaveFavouriteDialog(owner: JFrame, okAction: Action) {
    private val textField = JTextField(30)
    private val dialog: JDialog = JDialog(owner, true)

    init {
        dialog.setTitle("Save Favourite")
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE)
        dialog.setResizable(false)
        dialog.setLocationRelativeTo(owner)
        dialog.add(createCentrePanel(), BorderLayout.CENTER)
        dialog.add(createButtonPanel(okAction), BorderLayout.PAGE_END)
        // Focus is requested each time the window is actually shown, so typing goes straight into
        // the name field whenever the dialog appears.
        dialog.addComponentListener(object : ComponentAdapter() {
            override fun componentShown(e: ComponentEvent) {
                textField.requestFocusInWindow()
            }
        })
        dialog.pack()
    }

    private fun createCentrePanel(): JPanel {
        val label = JLabel("Please choose a name to identify this saved forecast.")
        val panel = JPanel(GridBagLayout())
        panel.add(label, GridC.getc(1, 1).insets(10, 10, 10, 10))
        panel.add(textField, GridC.getc(1, 2).insets(10, 10, 10, 10))
        return panel
    }

    private fun createButtonPanel(okAction: Action): JPanel {
        val cancelAction: Action = object : AbstractAction("Cancel") {
            private val serialVersionUID = -6770626138642349381L
            override fun actionPerformed(e: ActionEvent) = dialog.dispose()
        }
        val okButton = JButton(okAction)
        // Makes Enter trigger the caller's OK action from anywhere in the dialog, including while
        // the text field has focus.
        dialog.getRootPane().setDefaultButton(okButton)
        val cancelButton = JButton(cancelAction)

        // make ESC key close dialog
        val escapeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false)
        // Binding on the layered pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets Escape fire
        // whether the text field or a button has focus; it reuses the Cancel action, so both paths
        // simply dispose the dialog.
        val inputMap = dialog.getLayeredPane()
            .getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
        inputMap.put(escapeKeyStroke, "cancel")
        dialog.getLayeredPane().getActionMap().put("cancel", cancelAction)
        val panel = JPanel(FlowLayout(FlowLayout.RIGHT))
        panel.add(okButton)
        panel.add(cancelButton)
        return panel
    }

    fun show() {
        // Clears any name left from a previous use, because the same dialog instance can be shown
        // again after it was disposed.
        textField.setText(null)
        textField.requestFocusInWindow()
        dialog.setVisible(true)
    }

    /**
     * Leading and trailing spaces are dropped, so "  Rent " comes back as "Rent".
     */
    fun getFavouriteName(): String = textField.getText().trim()

    fun overwriteIfNameExists(): Boolean {
        val response = JOptionPane.showOptionDialog(
            dialog,
            "The name you have chosen is already in use. Do you want to replace the existing saved favourite?",
            "Name in use",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            null, null
        )
        // Choosing Yes returns 0, the same value as OK_OPTION, so only Yes gives true; No, or
        // closing the prompt (CLOSED_OPTION), gives false.
        return response == JOptionPane.OK_OPTION
    }

    fun close() {
        dialog.dispose()
    }
}
