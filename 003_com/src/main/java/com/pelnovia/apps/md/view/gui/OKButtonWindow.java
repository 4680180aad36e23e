/*
 * Modal dialog that places a caller's component above an OKButtonPanel and reports which button
 * closed it. showDialog resets the result to cancel, installs the component, shows the dialog and
 * returns the answer code that buttonPressed stored. Each press is also passed to the optional
 * listener before the dialog closes, so closing without a button yields ANSWER_CANCEL.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A dialog window that contains a specified JComponent plus OK/Cancel buttons.
 */
public class OKButtonWindow extends SecondaryDialog implements OKButtonListener {

    private JComponent inputComponent;
    /**
     * Stays at cancel unless a button press overwrites it.
     */
    private int result = OKButtonPanel.ANSWER_CANCEL;
    private OKButtonPanel okPanel;
    private OKButtonListener listener;
    private JPanel windowPanel = null;
    private Component parentComp = null;
    private Dimension maxWindowSize = null;

    public OKButtonWindow(
            PelnoviaGUI mdGUI,
            Component parent,
            String title,
            OKButtonListener listener,
            int buttonSet) {
        this(mdGUI, parent, title, listener, buttonSet, OKButtonPanel.DEFAULT_DEFAULT_ANSWER);
    }

    public OKButtonWindow(
            PelnoviaGUI mdGUI,
            Component parent,
            String title,
            OKButtonListener listener,
            int buttonSet,
            int defaultButton) {
        super(mdGUI, AwtUtil.getFrame(parent), title, true);
        this.listener = listener;
        this.parentComp = parent;

        okPanel = new OKButtonPanel(mdGUI, this, buttonSet, defaultButton);
        windowPanel = new JPanel(new GridBagLayout());
        windowPanel.add(okPanel, GridC.getc(0, 1).wx(1).fillx()
                .insets(12, 12, 12, 12));
        getContentPane().add(windowPanel);
    }

    /**
     * Any earlier component is removed from row 0 first, so repeated calls swap rather than stack.
     * The window is then packed and sized by adjustWindow, with the current maximum size, if one
     * is set.
     */
    public void setInputPanel(JComponent component) {
        if(inputComponent != null) {
            windowPanel.remove(inputComponent);
        }
        this.inputComponent = component;
        windowPanel.add(component, GridC.getc(0, 0).wxy(1,1).fillboth());
        pack();
        mdGUI.adjustWindow(this, parentComp, new Dimension(500, 500), null, maxWindowSize);
    }

    public OKButtonPanel getButtonPanel() {
        return okPanel;
    }

    /**
     * Takes effect at the next setInputPanel or showDialog call.
     */
    public void setMaxWindowSize(Dimension maxWindowSize) {
        this.maxWindowSize = maxWindowSize;
    }

    /**
     * The answer is stored before the listener runs, so showDialog returns it even if the listener
     * closes the dialog some other way.
     */
    public void buttonPressed(int answerCode) {
        this.result = answerCode;
        if (listener != null) {
            listener.buttonPressed(answerCode);
        }
        goAway();
    }

    /**
     * Gives keyboard focus to the caller's component rather than the buttons.
     */
    public void isNowVisible() {
        if (inputComponent != null) {
            inputComponent.requestFocusInWindow();
        }
    }

    /**
     * Returns OKButtonPanel.ANSWER_OK, etc, as selected by the user.
     */
    public int showDialog(JComponent component) {
        // Reset on every call so an earlier answer cannot leak into this one.
        result = OKButtonPanel.ANSWER_CANCEL;
        setInputPanel(component);
        setVisible(true);
        return result;
    }
}
