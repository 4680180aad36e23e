/*
 * Shows the current account choice as a label, followed by a button that opens the controller's
 * selection dialog. The label's text and tooltip are refreshed only when the model fires
 * "acctSelectComboList". The button's text and mnemonic come from the resource provider.
 */
package com.pelnovia.apps.md.view.gui.select;

import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StringUtils;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("serial")
class AccountSelectComboView extends JPanel implements PropertyChangeListener {

    private final AccountSelectComboController _controller;
    private final MDResourceProvider _resources;

    /**
     * Null until layoutUI runs, so propertyChange must not be reached before then.
     */
    private JLabel _categoryList;

    AccountSelectComboView(AccountSelectComboController controller, MDResourceProvider resources) {
        _controller = controller;
        _resources = resources;
    }

    void layoutUI() {
        setLayout(new GridBagLayout());

        _categoryList = new JLabel();
        add(_categoryList, GridC.getc(0,0).insets(0,0,0,6).fillx());

        final JButton categorySelect = createButton("select", "findCategoriesSelect.mnemonic");
        add(categorySelect, GridC.getc(0,1).insets(0,0,0,6));
        // Kept because inside the anonymous listener "this" would name the listener, not the panel
        // the dialog is placed against.
        final JPanel parent = this;
        categorySelect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _controller.selectCategories(parent);
            }
        });
    }

    public void propertyChange(PropertyChangeEvent event) {
        String eventName = event.getPropertyName();
        if ("acctSelectComboList".equals(eventName)) {
            String displayText = _controller.getCategoryListDisplay();
            _categoryList.setText(displayText);
            _categoryList.setToolTipText(getDisplayToolTipText(displayText));
        }
    }

    /**
     * Splits the text at commas. Five or fewer parts go on one line, while longer lists get a line
     * break before every fifth part. For seven names, parts 0 to 4 make the first line and parts 5
     * and 6 the second, each followed by a comma except the last.
     */
    private String getDisplayToolTipText(String displayText) {
        int numSections = StringUtils.countFields(displayText, ',');
        if ( numSections<= 5) {
            return String.format("<html><p>%s</p></html>", displayText);
        } else {
            // break the list into lines of five entries each
            StringBuilder sb = new StringBuilder("<html><p>");
            for(int section=0; section < numSections; section++) {
                if(section!=0&&section%5==0){sb.append("<br/>");}
                sb.append(StringUtils.fieldIndex(displayText, ',', section));
                if(section+1 < numSections) { sb.append(", ");}
            }
            sb.append("</p></html>");
            return sb.toString();
        }
    }

    private JButton createButton(String buttonTextKey, String buttonMnemonicKey) {
        JButton button = new JButton(_resources.getStr(buttonTextKey));
        if (buttonMnemonicKey != null) setButtonMnemonic(button, buttonMnemonicKey);
        return button;
    }

    private void setButtonMnemonic(AbstractButton button, String buttonMnemonicKey) {
        String mnemonic = _resources.getStr(buttonMnemonicKey);
        // Only the first character of the resource is used; a null or empty value leaves the
        // button without a mnemonic.
        if (mnemonic != null && mnemonic.length() > 0) button.setMnemonic(mnemonic.charAt(0));
    }

}
