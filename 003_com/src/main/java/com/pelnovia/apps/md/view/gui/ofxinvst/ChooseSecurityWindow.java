/*
 * Modal dialog that asks the user to match a named security to one of the caller's choices or to
 * "none of the above". The constructor appends that entry to the caller's vector and preselects
 * it. When a button is pressed, buttonPressed records the choice and the cancel state, then hides
 * the dialog. Afterwards the caller reads wasCanceled and getSelectedSecurity.
 */
package com.pelnovia.apps.md.view.gui.ofxinvst;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class ChooseSecurityWindow extends SecondaryDialog implements OKButtonListener {
    private JComboBox secChoice;
    private OKButtonPanel btnPanel;
    /**
     * Starts true, so the dialog reads as cancelled until buttonPressed runs.
     */
    private boolean canceled = true;
    private CurrencyType selectedCurr = null;

    public ChooseSecurityWindow(PelnoviaGUI gui, Component parent, String secName, Vector choices) {
        super(gui, AwtUtil.getFrame(parent), gui.getStr("question"), true);
        // This changes the caller's vector, which ends up one element longer.
        choices.addElement(gui.getStr("none_of_the_above"));
        this.secChoice = new JComboBox(choices);
        this.secChoice.setSelectedIndex(choices.size() - 1);
        JPanel p = new JPanel(new GridBagLayout());
        p.add(new JTextPanel(gui.getStr("choose_security")), GridC.getc(0, 0).wx(1.0F).fillboth().colspan(2).bottomInset(10));
        // Alignment 4 is SwingConstants.RIGHT, which right-aligns the label text.
        p.add(new JLabel(gui.getStr("sec_name") + ": ", 4), GridC.getc(0, 1).fillx());
        p.add(new JLabel(secName), GridC.getc(1, 1).wx(1.0F).west());
        p.add(this.secChoice, GridC.getc(0, 2).wxy(1.0F, 1.0F).colspan(2).topInset(10));
        p.add(new OKButtonPanel(gui, this, 0), GridC.getc(0, 10).wx(1.0F).colspan(2).fillx().topInset(12));
        p.setBorder(new EmptyBorder(14, 14, 14, 14));
        this.getContentPane().add(p, "Center");
        AwtUtil.setupWindow(this, parent);
    }

    public CurrencyType getSelectedSecurity() {
        return this.selectedCurr;
    }

    public boolean wasCanceled() {
        return this.canceled;
    }

    public void buttonPressed(int buttonID) {
        Object selObj = this.secChoice.getSelectedItem();
        // The "none of the above" string is not a CurrencyType, so choosing it leaves the
        // selection null even when the dialog was not cancelled.
        if (selObj instanceof CurrencyType) {
            this.selectedCurr = (CurrencyType)selObj;
        } else {
            this.selectedCurr = null;
        }

        // Only button ID 2 counts as cancel; any other ID sets canceled to false.
        this.canceled = buttonID == 2;
        this.setVisible(false);
    }
}
