package com.pelnovia.apps.md.view.gui.select;

import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.awt.GridC;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * View class for the <code>AccountSelectCombo</code>.
 */
class AccountSelectComboView extends JPanel implements PropertyChangeListener {

    private final AccountSelectComboController _controller;
    private final MDResourceProvider _resources;

    private JLabel _categoryList;

    /**
     * Create a new instance of the <code>AccountSelectComboView</code>.
     *
     * @param   controller      The controller for the native Java GUI element.
     * @param   resources       Resource provider.
     */
    AccountSelectComboView(final AccountSelectComboController controller, final MDResourceProvider resources) {
        _controller = controller;
        _resources = resources;
    }

    void layoutUI() {
        setLayout(new GridBagLayout());

        _categoryList = new JLabel();
        Dimension minLabelSize = _categoryList.getMinimumSize();
        // try to make the label a bit wider
        minLabelSize = new Dimension(60, Math.max(16, minLabelSize.height)); 
        // The minimum width is fixed at 60 pixels and the height is at least 16. A label whose own
        // minimum is taller keeps that height, so a 20-pixel label gives 60x20.
        _categoryList.setMinimumSize(minLabelSize);
        JButton categorySelect = createButton("select", "findCategoriesSelect.mnemonic");
        add(categorySelect, GridC.getc(0, 0).rightInset(8));
        add(_categoryList, GridC.getc(1, 0).wx(1.0f).fillx().rightInset(6));
        // Inside the anonymous listener, "this" would mean the listener, so the panel is captured
        // here and passed to the controller as the owner.
        final JPanel parent = this;
        categorySelect.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                _controller.selectCategories(parent);
            }
        });
    }

    /**
     * Called by the controller to notify the view that the underlying model
     * data has changed. If the model is a particular property, we can handle
     * the event more gracefully.
     *
     * @param   event   The <code>PropertyChangeEvent</code> instance.
     */
    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        String eventName = event.getPropertyName();

        // Only the list property updates the label; any other property name is ignored.
        if ("acctSelectComboList".equals(eventName)) {
            String displayText = _controller.getCategoryListDisplay();
            _categoryList.setText(displayText);
            _categoryList.setToolTipText(getDisplayToolTipText(displayText));
        }
    }

    // ************************************************************************
    // ***  Private Methods                                                 ***
    // ************************************************************************

    private String getDisplayToolTipText(String displayText) {
        // Counts the comma-separated entries in the display text, and the split below uses the
        // same fields.
        int numSections = StringUtils.countFields(displayText, ',');

        // if we have 5 or less entries, don't bother breaking up into lines
        if (numSections <= 5) {
            return String.format("<html><p>%s</p></html>", displayText);
        } else {
            // we'll split up the entries into lines of no more than 5 entries with each line
            // break tag inserted between each line
            StringBuilder sb = new StringBuilder("<html><p>");
            // break up the entries 5 at a time
            for (int section = 0; section < numSections; section++) {
                // A break goes before entries 5, 10 and so on. Twelve entries give lines of 5, 5
                // and 2, with two break tags.
                if (section != 0 && (section % 5) == 0) {
                    sb.append("<br/>");
                }
                sb.append(StringUtils.fieldIndex(displayText, ',', section));
                // append a comma and space after each section except for the last one
                if (section + 1 < numSections) {
                    sb.append(", ");
                }
            }
            sb.append("</p></html>");
            return sb.toString();
        }
    }

    private JButton createButton(String buttonTextKey, String buttonMnemonicKey) {
        JButton button = new JButton(_resources.getStr(buttonTextKey));
        if (buttonMnemonicKey != null) {
            setButtonMnemonic(button, buttonMnemonicKey);
        }
        return button;
    }

    private void setButtonMnemonic(AbstractButton button, String buttonMnemonicKey) {
        String mnemonic = _resources.getStr(buttonMnemonicKey);
        // A missing or empty resource leaves the button without a mnemonic. Only the first
        // character is used.
        if (mnemonic != null && mnemonic.length() > 0) {
            button.setMnemonic(mnemonic.charAt(0));
        }
    }

}
