/*
 * Base renderer for Swing lists that keeps DefaultListCellRenderer's handling of selection and
 * focus, while subclasses supply each item's text, tooltip and optional icon.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.ui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;

public abstract class AbstractListCellRenderer<LIST_ITEM> extends DefaultListCellRenderer {

    private static final long serialVersionUID = 2421210123371002398L;

    @SuppressWarnings("unchecked")
    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // The cast to the type variable is not checked at runtime, so an item of the wrong type
        // only fails when a subclass method uses it.
        LIST_ITEM listItem = (LIST_ITEM)value;

        JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // With the label not opaque, it does not paint the background colour that the superclass
        // picks for selected cells.
        label.setOpaque(false);
        label.setText(getLabelText(listItem));
        label.setToolTipText(getLabelTooltipText(listItem));
        label.setIcon(getLabelIcon(listItem));

        return label;
    }

    protected abstract String getLabelText(LIST_ITEM listItem);

    protected abstract String getLabelTooltipText(LIST_ITEM listItem);

    /**
     * Null means no icon; subclasses override this to show one.
     */
    protected Icon getLabelIcon(LIST_ITEM listItem) {
        return null;
    }

}
