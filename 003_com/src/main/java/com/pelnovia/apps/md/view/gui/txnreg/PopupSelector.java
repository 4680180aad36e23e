/*
 * A Swing selector made of a text field and a button that opens a scrolling popup list of the
 * selectable objects, with type-ahead completion in the field. Typing runs the inner document
 * listener, which finds the first selectable whose string form starts with the typed prefix,
 * ignoring case, makes it the selection and schedules a text update on the event thread that
 * highlights the completed suffix. Picking from the popup either runs an MDAction or sets the
 * selection. The selected object is the state shared by all paths, and each identity change of it
 * is reported to the registered ItemListeners. The popup list is built on the first button press
 * and dropped when the items change, so the next press rebuilds it.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.view.gui.AccountTreeCellRenderer;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class PopupSelector
    extends JPanel
    implements ItemSelectable, ActionListener
{

    private PelnoviaGUI mdGUI;
    /**
     * Raw list of ItemListeners; null is ignored on add, but duplicates are kept, so a listener
     * added twice is called twice per change.
     */
    private ArrayList listeners = new ArrayList();
    /**
     * Never null or empty once set through the constructor or setSelectableItems, because a null
     * or empty array is replaced by a single "" entry.
     */
    private Object[] selectables;
    /**
     * Change detection compares this by identity (!=), while getSelectedIndex and
     * setSelectableItems compare it with equals.
     */
    private Object selectedObject = null;
    private boolean typeable = true;

    private ListCellRenderer renderer;

    private JTextField textField;
    private JLabel label;
    private JButton selectorButton;
    private boolean editing = false;


    public PopupSelector(PelnoviaGUI gui, Object[] selectables) {
        super(new GridBagLayout());
        mdGUI = gui;
        // with nothing to select, fall back to a single empty entry
        this.selectables = (selectables==null || selectables.length < 1)
                ? new String[] {""} : selectables;
        // This tests the parameter, not the field, so a null or empty argument leaves the
        // selection null even though the field holds the "" entry.
        selectedObject = selectables==null||selectables.length<=0
                ?null:selectables[0];
        // The subclass draws nullEntryLabel as a light gray placeholder when the field is empty
        // and unfocused.
        textField = new JTextField() {
            protected void processFocusEvent(FocusEvent evt)
            {
                // Repaint on every focus change, because whether the placeholder shows depends on
                // focus.
                if (nullEntryLabel != null) {
                    switch (evt.getID()) {
                    case FocusEvent.FOCUS_LOST:
                    case FocusEvent.FOCUS_GAINED:
                        repaint();
                        break;
                    default:
                    }
                }
                super.processFocusEvent(evt);
            } // processFocusEvent


            public void paintComponent(Graphics g)
            {
                super.paintComponent(g);
                if (nullEntryLabel == null) {
                    return;
                }
                if (hasFocus()) {
                    return;
                }
                // Text that is only whitespace counts as empty. The placeholder is drawn at x 0
                // with its baseline at the field height minus the font descent.
                String t = getText().trim();
                if (t.length() > 0) {
                    return;
                }
                g.setColor(Color.lightGray);
                g.drawString(nullEntryLabel
                             , 0, getHeight() - g.getFontMetrics().getDescent());
            }


        };

        selectorButton = new JButton(
                mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector.png",
                                                   mdGUI.getColors().defaultTextForeground));
        // Look-and-feel hint that asks for toolbar-style button painting.
        selectorButton.putClientProperty("JButton.buttonType", "toolbar");
        selectorButton.setOpaque(false);
        selectorButton.setBorder(new EmptyBorder(2, 4, 2, 4));
        selectorButton.setBorderPainted(false);


        renderer = new AccountTreeCellRenderer(mdGUI);
        label = new JLabel(" ", JLabel.LEFT);
        label.setOpaque(false);
        setOpaque(false);
        // Button in column 0 and field in column 1; the field's horizontal weight of 1 gives it
        // all extra width.
        add(selectorButton, GridC.getc(0, 0).fillboth());
        add(textField, GridC.getc(1, 0).wx(1.0f).fillboth());
        setBorder(BorderFactory.createEmptyBorder());
        // The popup window is created once, but its list is filled lazily in
        // selectorButtonPressed.
        popup = new ScrollingPopup();
        // The PopupCompleter constructor registers itself as a focus listener on textField, so the
        // field must exist before this line.
        textField.getDocument().addDocumentListener(
                new PopupCompleter());
        textField.addKeyListener(
                new KeyAdapter()
                {
                    public void keyPressed(KeyEvent evt)
                    {
                        int keyCode = evt.getKeyCode();
                        // Up or Down with no modifier opens the popup. Consuming the event keeps
                        // the field from handling the key itself.
                        if ((keyCode == KeyEvent.VK_UP)
                                && (evt.getModifiers() == 0)) {
                             evt.consume();
                             // we are not a menu button, but still...
                             selectorButtonPressed();
                             return;
                        }
                        if ((keyCode == KeyEvent.VK_DOWN)
                                && (evt.getModifiers() == 0)) {
                             evt.consume();
                             selectorButtonPressed();
                             return;
                        }
                    }

                }); // listens for UP and DOWN

        // The label stands in for the field when the selector is not typeable, so a mouse press on
        // it opens the popup.
        label.addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent evt) {}

            public void mouseEntered(MouseEvent evt) {}

            public void mouseExited(MouseEvent evt) {}

            public void mousePressed(MouseEvent evt) {
                selectorButtonPressed();
            }

            public void mouseReleased(MouseEvent evt) {}});


        selectorButton.addActionListener(this);
    }


    /**
     * The enabled state is passed on to the field and the button, because disabling the panel
     * alone does not affect its children.
     */
    public void setEnabled(boolean b)
    {
        super.setEnabled(b);
        textField.setEnabled(b);
        selectorButton.setEnabled(b);
    } // setEnabled


    /**
     * An already built list gets a non-null renderer at once. Otherwise the renderer is used when
     * the list is next built.
     */
    public void setRenderer(ListCellRenderer renderer)
    {
        this.renderer = renderer;
        if (renderer != null && popupList != null) {
            popupList.setCellRenderer(renderer);
        }
    } // setRenderer


    /**
     * Placeholder text for an empty field; null turns the placeholder off.
     */
    private String nullEntryLabel = null;


    public void setNullEntryLabel(String nlabel)
    {
        nullEntryLabel = nlabel;
        repaint();
    } // setNullEntryLabel


    /**
     * True when the field, the button or the panel itself holds focus; the label is not checked.
     */
    public boolean hasEditFocus()
    {
        if ((textField != null) && textField.hasFocus()) {
            return true;
        }
        if ((selectorButton != null) && selectorButton.hasFocus()) {
            return true;
        }
        if (hasFocus()) {
            return true;
        }
        return false;
    }


    /**
     * Swaps the field and the label in grid column 1, so only one of them is shown at a time.
     */
    public synchronized void setTypeable(boolean typeable)
    {
        this.typeable = typeable;
        if (typeable) {
            remove(label);
            add(textField, AwtUtil.getConstraints(1, 0, 1, 0, 1, 1,
                    true, true));
        } else {
            remove(textField);
            add(label, AwtUtil.getConstraints(1, 0, 1, 0, 1, 1,
                    true, true));
        }
    } // setTypeable


    public void setForeground(Color c)
    {
        super.setForeground(c);
        if (textField != null) {
            textField.setForeground(c);
        }
        if (label != null) {
            label.setForeground(c);
        }
    }


    /**
     * Does nothing when the selector is not typeable, since the label then replaces the field.
     */
    public void requestFocus()
    {
        if (typeable) {
            textField.requestFocus();
        }
    } // requestFocus


    /**
     * Moves the button to column 2, after the field, and restyles both in register colors.
     */
    public void setRegisterMode(RegTxnEditor editor)
    {
        remove(selectorButton);
        MDColors colors = mdGUI.getColors();
        add(selectorButton, AwtUtil.getConstraints(2, 0, 0, 0, 1, 1,
                true, true));
        // Captured before applyEditorUI and the register colors change the field, so the panel
        // keeps the field's earlier background.
        Color bg = textField.getBackground();
        if (PelnoviaGUI.javaVersion > 100400000) {
            selectorButton.setFocusable(false);
        }
        editor.applyEditorUI(textField);
        label.setOpaque(false);
        selectorButton.setIcon(mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png",
                                                                  mdGUI.getColors().registerTextFG));
        selectorButton.setBorder(new EmptyBorder(2, 4, 2, 4));
        selectorButton.setContentAreaFilled(false);
        selectorButton.setBackground(null);
        selectorButton.setOpaque(false);
        selectorButton.setFocusable(false);
        textField.setBackground(colors.registerBG1);
        textField.setForeground(colors.registerTextFG);
        textField.setCaretColor(colors.registerTextFG);
        textField.setBorder(BorderFactory.createEmptyBorder());
        setBorder(BorderFactory.createEmptyBorder());
        setBackground(bg);
    } // setRegisterMode


    /**
     * The loop reads the argument, not the field. With no current selection it picks the first
     * item. Otherwise it reselects only an item equal to the current one, so a selection missing
     * from the new items is kept. An equal but distinct object counts as a change and notifies
     * listeners.
     */
    public void setSelectableItems(Object[] selectables)
    {
        // with nothing to select, fall back to a single empty entry
        this.selectables = (selectables==null || selectables.length < 1)
                ? new String[] {""} : selectables;

        for (int i = 0; selectables != null && i < selectables.length; ++i) {
            if (selectedObject == null || selectedObject.equals(selectables[i])) {
                setSelectedItem(selectables[i]);
                break;
            }
        }
        // Drops the built list so the next button press builds one from the new items.
        resetPopup();
    } // setSelectableItems


    private void resetPopup()
    {
        popupList = null;
    }


    /**
     * Builds the list on first use: a click accepts the row, mouse movement moves the highlight
     * and Enter accepts. It then shows the popup, highlights and scrolls to the current selection,
     * and gives the list focus so Enter reaches its key listener.
     */
    public void selectorButtonPressed()
    {
        if (popupList == null) {
            popup.removeAll();
            popup.setLayout(new BorderLayout());
            popupList = new JList(selectables);
            popupList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            popupList.setCellRenderer(renderer);
            popup.add(popupList, BorderLayout.CENTER);
            popupList.addMouseListener(
                    new MouseAdapter() {
                        public void mouseClicked(MouseEvent e) {
                            e.consume();
                            acceptPopupSelection();
                        }
                    });
            popupList.addMouseMotionListener(
                    new MouseMotionAdapter() {
                        public void mouseMoved(MouseEvent e) {
                            // locationToIndex gives -1 for an empty list, so the highlight moves
                            // only when a row exists.
                            int idx = popupList.locationToIndex(e.getPoint());
                            if (idx >= 0) {
                                popupList.setSelectedIndex(idx);
                            }
                        }
                    });
            popupList.addKeyListener(
                    new KeyAdapter() {
                        public void keyPressed(KeyEvent e) {
                            switch (e.getKeyCode()) {
                            case KeyEvent.VK_ENTER:
                                e.consume();
                                acceptPopupSelection();
                                break;
                            default:
                            }
                        }
                    });
        }
        popup.showPopup(this, 0, 0, getHeight());
        Object selObj = getSelectedItem();
        if (selObj != null) {
            popupList.setSelectedValue(selObj, true);
        }
        popupList.requestFocus();
    } // selectorButtonPressed


    /* Applies the item chosen in the popup list: actions are run,
     * anything else becomes the selected item.
     */
    private void acceptPopupSelection()
    {
        // An MDAction runs with this selector as the event source and its own command, and the
        // selection stays as it was. Anything else becomes the selection; if no row is highlighted
        // the value is null and setSelectedItem beeps. The popup is hidden in both cases.
        JList list = popupList;
        if(list == null || popup==null) return;
        Object selectedObj = list.getSelectedValue();
        if (selectedObj instanceof MDAction) {
            MDAction mda = (MDAction) selectedObj;
            mda.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                                                mda.getCommand()));
        } else {
            setSelectedItem(selectedObj);
        }
        popup.hidePopup();
    }


    /**
     * newText and caretPos hold a pending text update that run applies. They are guarded by this
     * object's monitor, through the synchronized methods and the block in run.
     */
    private class PopupCompleter
        implements DocumentListener, FocusListener, Runnable
    {

        private Object newObject; // cleared in run
        private String newText = null;
        /**
         * -1 means no update is pending, and run then returns at once.
         */
        private int caretPos = -1;
        private boolean notify;


        PopupCompleter()
        {
            textField.addFocusListener(this);
        }


        /**
         * Highlighting the whole text on focus means the first typed character replaces it.
         */
        public void focusGained(FocusEvent evt)
        {
            // select all text when you get the focus!
            textField.select(0, textField.getText().length());
        }


        public void focusLost(FocusEvent evt)
        {
            // Puts back the selected object's full text with the caret at the end and nothing
            // highlighted. The object is unchanged, so no item event fires.
            selectObject(selectedObject, 0);
        }


        /**
         * The text is set only when it differs, and an insert caused by that setText stops at the
         * equality check in insertUpdate. select then highlights from caretPos to the end, i.e.
         * the completed suffix. The pending values are not cleared, so a later run applies the
         * same update again.
         */
        public void run()
        {
            // update text etc. on the event thread.
            synchronized (PopupCompleter.this) {
                if (newText == null || caretPos < 0) {
                    return;
                }
                boolean isDifferent = !textField.getText().equals(newText);
                if (isDifferent) {
                    textField.setText(newText);
                }
                textField.select(caretPos, newText.length());
                if (isDifferent) {
                    textField.repaint();
                }
                newObject = null;
            }
        } // run


        private void runOnEventThread()
        {
            // Deferred because Swing does not allow a document to be changed from inside one of
            // its own listener notifications.
            SwingUtilities.invokeLater(this);
        }


        private synchronized void setNewText(String newText, int caretPos)
        {
            this.newText = newText;
            this.caretPos = caretPos;
            runOnEventThread();
        } // setNewText


        /**
         * selChars equal to the full length puts caretPos at 0, so the whole text ends up
         * highlighted.
         */
        private synchronized void selectObject(Object obj)
        {
            selectObject(obj, String.valueOf(obj).length());
        } // selectObject


        /**
         * selChars is how many trailing characters to highlight. Example: for "Groceries" after
         * typing "Gr", selChars is 9 - 2 = 7, so caretPos is 2 and "oceries" is highlighted.
         * Listeners are told synchronously, before run updates the field.
         */
        private synchronized void selectObject(Object obj, int selChars)
        {
            newObject = obj;
            boolean wasChanged = (newObject != selectedObject);
            selectedObject = obj;
            newText = String.valueOf(obj);
            caretPos = newText.length() - selChars;
            runOnEventThread();
            if (wasChanged) {
                itemStateChanged();
            }
        } // selectObject


        public void changedUpdate(DocumentEvent e)
        {
            // Some sort of formatting attribute, ignore
        }


        public void removeUpdate(DocumentEvent e)
        {
        }


        /**
         * Completion runs only on inserts. Deletions change nothing here, so backspace does not
         * trigger completion.
         */
        public void insertUpdate(DocumentEvent e)
        {
            if (textField == null) {
               return;
            }


            try {

                editing = true;
                Document doc = e.getDocument();

                int offset = e.getOffset();
                int len = e.getLength();

                try {

                    Object currentObj = selectedObject;
                    String currentObjStr = (currentObj == null ? null : String.valueOf(currentObj));
                    if (currentObjStr != null) {
                        // When the field already shows the selected object's text, as after run or
                        // updateEditor sets it, nothing is done, which stops a setText from
                        // feeding back into completion.
                        if (currentObjStr.equals(doc.getText(0, doc.getLength()))) {
                            return;
                        }
                    }

                    // A one-character insert is taken as typing, and the prefix is everything up
                    // to and including the new character. Example: inserting "r" at offset 1 of
                    // "Gr" matches "Gr". With no match, the current text is restored with nothing
                    // highlighted, or the first item is selected when there is no selection.
                    if (len == 1) {
                        String stringToMatch = doc.getText(0, offset + len);
                        Object objMatch = findMatch(stringToMatch);
                        if (objMatch == null) {
                            if (selectedObject != null) {
                                selectObject(selectedObject, 0);
                                return;
                            }
                            if (selectables != null && selectables.length > 0) {
                                selectObject(selectables[0]);
                            }
                        } else {
                            // Highlights what follows the typed prefix: match length minus (offset
                            // + len).
                            selectObject(objMatch, String.valueOf(objMatch).length() - (offset + len));
                        }
                        return;
                    }

                    // Longer inserts, such as a paste or setText, are matched against the whole
                    // document text.
                    String stringToMatch = doc.getText(0, doc.getLength());
                    // see if there's a match
                    Object currentMatch = findMatch(stringToMatch);
                    // With no match, the text goes back to the current selection, or else the
                    // first item, with the caret at the end.
                    if (currentMatch == null) {
                        Object lastObj = selectedObject;
                        if (lastObj == null && selectables != null && selectables.length > 0) {
                            lastObj = selectables[0];
                        }
                        if (lastObj != null) {
                            // no match; reset
                            selectObject(lastObj, 0);
                            return;
                        }
                        selectObject(selectedObject, 0);
                        return;
                    }

                    // When the match is the object already selected, nothing is redrawn and the
                    // typed text stays as entered.
                    if (currentMatch != selectedObject) {
                        // we got a match.  select the rest
                        selectObject(currentMatch, String.valueOf(currentMatch).length() - stringToMatch.length());
                    }

                } catch (Exception exc) {
                    // Errors such as a bad document offset are printed and swallowed, so typing
                    // goes on.
                    System.err.println("Exception during autocompletion: " + exc);
                    exc.printStackTrace(System.err);
                }
            } finally {
                editing = false;
            }
        } /* insertUpdate */
    }


    /**
     * Case-insensitive prefix match in array order, so the first matching item wins and an empty
     * name matches the first item. Returns null when nothing matches.
     */
    private Object findMatch(String name)
    {

        if (selectables == null) {
            return null;
        }

        name = name.toLowerCase();

        Object match = null;
        // see if there's a match
        for (int i = 0; i < selectables.length; ++i) {
            if (String.valueOf(selectables[i]).toLowerCase().startsWith(name)) {
                match = selectables[i];
                break;
            }
        }
        return match;
    } // findMatch


    /**
     * Writes the selection's text to both the field and the label, with null shown as "". The
     * insert caused by setText equals the selected object's text, so insertUpdate returns without
     * completing.
     */
    private final synchronized void updateEditor()
    {
        if ((textField != null) && (label != null)) {
            Object obj = selectedObject;
            boolean oldEditingFlag = editing;
            editing = true;
            if (obj == null) {
                textField.setText("");
                label.setText("");
            } else {
                String text = String.valueOf(obj);
                textField.setText(text);
                label.setText(text);
            }
            editing = oldEditingFlag;
        } // if textField != null

    } // updateEditor


    /**
     * Selects and returns the first item; null only when there are no items.
     */
    public Object selectDefaultItem()
    {
        if (selectables != null && selectables.length > 0) {
            setSelectedItem(selectables[0]);
            updateEditor();
            return selectables[0];
        } else {
            return null;
        }
    }


    /**
     * A null item beeps and leaves the selection as it was. Listeners are told only when the new
     * item is a different object.
     */
    public void setSelectedItem(Object item) {

        // Make sure to check for null
        if(item==null) {
            mdGUI.beep();
            return;
        }

        boolean wasChanged = (item != selectedObject);
        selectedObject = item;
        updateEditor(); // synchronizes the text field and the label
        if (wasChanged) {
            itemStateChanged();
        }
    }


    /**
     * An exact string match is tried first, then a case-insensitive prefix match. Example: with
     * "Food" and "Fuel", "fu" has no exact match and selects "Fuel". When neither matches and
     * nothing is selected, the first item is chosen.
     */
    public void setSelectedItemByName(String itemName)
    {
        Object item = null;
        for (int i = 0; selectables != null && i < selectables.length; ++i) {
            if (String.valueOf(selectables[i]).equals(itemName)) {
                item = selectables[i];
                break;
            }
        }
        if (item == null) {
            item = findMatch(itemName);
        }
        if (item != null) {
            setSelectedItem(item);
        } else if (selectedObject == null) {
            selectDefaultItem();
        }
    } // setSelectedItemByName


    /**
     * idx must be within the items array; it is not range-checked here.
     */
    public void setSelectedIndex(int idx)
    {
        setSelectedItem(selectables[idx]);
    }


    public Object getSelectedItem()
    {
        return selectedObject;
    } // getSelectedItem


    /**
     * Finds the position of the selection by equals; -1 when nothing is selected or it is not
     * among the items.
     */
    public int getSelectedIndex()
    {
        Object obj = selectedObject;
        if (obj == null) {
            return -1;
        }

        for (int i = 0; i < selectables.length; ++i) {
            if (obj.equals(selectables[i])) {
                return i;
            }
        }
        return -1;
    } // getSelectedIndex


    /**
     * Always one element, which is null when nothing is selected.
     */
    public Object[] getSelectedObjects()
    {
        return new Object[] {selectedObject};
    } // getSelectedObjects


    public void actionPerformed(ActionEvent evt)
    {
        // Only events from the selector button open the popup.
        if (evt.getSource() == selectorButton) {
            selectorButtonPressed();
        }
    }


    public void addItemListener(ItemListener listener)
    {
        if (listener == null) {
            return;
        }
        listeners.add(listener);
    }


    public void removeItemListener(ItemListener listener)
    {
        if (listener == null) {
            return;
        }
        listeners.remove(listener);
    }


    public void itemStateChanged()
    {
        // The event always reports SELECTED with the current selection, and listeners run in the
        // order they were added, on the calling thread.
        ItemEvent evt = new ItemEvent(this,
                                      ItemEvent.ITEM_STATE_CHANGED,
                                      selectedObject,
                                      ItemEvent.SELECTED);
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            ((ItemListener) it.next()).itemStateChanged(evt);
        }
    }


    public void goneAway()
    {
    } // goneAway


    // =======[    POPUP SUPPORT    ]=========================================


    private ScrollingPopup popup;
    /**
     * Null means the list must be built on the next button press.
     */
    private JList popupList = null;


}
