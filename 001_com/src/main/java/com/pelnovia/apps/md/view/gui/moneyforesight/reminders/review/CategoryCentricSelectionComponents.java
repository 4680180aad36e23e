package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Components for toggling between the various {@link CategoryCentric} options.
 */
public final class CategoryCentricSelectionComponents {

    /**
     * Holds the label and both radio buttons; callers place it via getPanel.
     */
    private final JPanel panel;

    private final JRadioButton incomeCentricRadioButton;
    private final JRadioButton expenseCentricRadioButton;

    public CategoryCentricSelectionComponents() {
        panel = new JPanel();
        incomeCentricRadioButton = new JRadioButton("Income");
        expenseCentricRadioButton = new JRadioButton("Expense");

        // Add the radio buttons to a group.
        ButtonGroup group = new ButtonGroup();
        // The group makes the two buttons mutually exclusive, so at most one is ever selected.
        group.add(incomeCentricRadioButton);
        group.add(expenseCentricRadioButton);

        // Add the "perspective" label to the panel.
        panel.add(new JLabel("Perspective: "));

        // Add the radio buttons to the panel.
        panel.add(incomeCentricRadioButton);
        panel.add(expenseCentricRadioButton);

        // By default, the income option is selected.
        incomeCentricRadioButton.setSelected(true);
    }

    /**
     * Selecting one button in the group deselects the other. A null argument throws
     * NullPointerException from the switch.
     */
    public void setCategoryCentric(CategoryCentric categoryCentric) {
        // Select the given value.
        switch (categoryCentric) {
            case INCOME: {
                incomeCentricRadioButton.setSelected(true);
                break;
            }
            case EXPENSE: {
                expenseCentricRadioButton.setSelected(true);
                break;
            }
            default: {
                break;
            }
        }
    }

    public JPanel getPanel() {
        return panel;
    }

    /**
     * Since the constructor selects income and the group keeps one selected, the exception is not
     * reached through the shown code.
     */
    public CategoryCentric getSelectedCategoryCentric() {
        if (incomeCentricRadioButton.isSelected()) {
            // Income is selected.
            return CategoryCentric.INCOME;
        }

        if (expenseCentricRadioButton.isSelected()) {
            // Expense is selected.
            return CategoryCentric.EXPENSE;
        }

        // Neither option is selected? This is invalid.
        throw new IllegalStateException("Neither category is selected");
    }

}
