package com.pelnovia.apps.md.view.gui.moneyforesight.ui;

import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.KeyStroke;

/**
 * Static helpers for Swing component setup.
 */
public final class UiComponentUtils {

   /**
     * This method binds a {@link KeyStroke} for the escape (ESC) key to a
     * {@link Action}.  This typically causes a pane, typically some kind of
     * modal dialog, to be closed
     *
     * @param closeAction the action to notify to perform the close
     * @param layeredPane the pane to monitor for an escape key being pressed
     */
    public static void bindCloseActionToEscForPane(Action closeAction,
                                                   JLayeredPane layeredPane) {
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT fires ESC only while focus is inside the pane.
        bindCloseActionToEscForPane(
                closeAction,
                layeredPane,
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * This method binds a {@link KeyStroke} for the escape (ESC) key to a
     * {@link Action}.  This typically causes a pane, typically some kind of
     * modal dialog, to be closed
     *
     * @param closeAction the action to notify to perform the close
     * @param layeredPane the pane to monitor for an escape key being pressed
     * @param conditionForInputMap the condition to use to decide if an event
     *                             should result in an action being executed
     */
    public static void bindCloseActionToEscForPane(
            Action closeAction,
            JLayeredPane layeredPane,
            int conditionForInputMap) {

        InputMap inputMap = layeredPane.getInputMap(conditionForInputMap);
        ActionMap actionMap = layeredPane.getActionMap();

        // Bind the action to the escape key
        KeyStroke escapeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
        // A fixed action key: a second binding on the same pane replaces the first action, and any
        // existing "close" entry is overwritten.
        String escKey = "close";
        inputMap.put(escapeKeyStroke, escKey);
        actionMap.put(escKey, closeAction);
    }

}
