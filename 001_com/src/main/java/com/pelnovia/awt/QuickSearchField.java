/*
 * A Swing text field for quick search whose border draws a search icon and a cancel icon. Clicking
 * the search icon shows the optional popup menu at the click point, while clicking the cancel icon
 * or pressing Escape clears the text. A document listener shows the cancel icon while there is
 * text and hides it once the text is empty. Mouse listeners and painting share the border's
 * pressed and visible flags, and a grey placeholder appears only while the field is unfocused and
 * blank.
 */
package com.pelnovia.awt;

import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.view.gui.SearchFieldBorder;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class QuickSearchField extends JTextField {

    private static final Cursor TEXT_CURSOR = new Cursor(Cursor.TEXT_CURSOR);
    private static final Cursor DEFAULT_CURSOR = new Cursor(Cursor.DEFAULT_CURSOR);

    public static final String PROP_POPUP_MENU = "popupMenu";

    private final SearchFieldBorder border = new SearchFieldBorder();
    private final Rectangle searchIconBounds = new Rectangle();
    private final Rectangle cancelIconBounds = new Rectangle();
    /**
     * An empty or blank placeholder turns off placeholder drawing entirely in paintComponent.
     */
    private String placeholderText = "";
    private JPopupMenu popupMenu;

    @Override
    public String toString() {
        return "Quick Search: "+getText();
    }

    public QuickSearchField() {
        super("", 20);

        setBorder(border);

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // Hit tests here ask the border itself, while mousePressed and mouseMoved test the
                // two rectangle fields.
                final Point p = e.getPoint();
                final boolean isCancel = border.isOverCancel(p, QuickSearchField.this);
                final boolean isSearch = border.isOverSearch(p, QuickSearchField.this);
                if (isCancel) {
                    border.setCancelIconPressed(true);
                    // cancelEntry clears the pressed flag again, so the pressed look is only
                    // momentary.
                    cancelEntry();
                    repaint();
                } else {
                    border.setCancelIconPressed(false);
                }
                if (isSearch) {
                    border.setSearchIconPressed(true);
                    if (popupMenu != null)
                        popupMenu.show(e.getComponent(), (int) p.getX(), (int) p.getY());
                    border.setSearchIconPressed(false);
                } else {
                    border.setSearchIconPressed(false);
                }
                repaint();
            }

            @Override
            public void mousePressed(MouseEvent e) {
                int x = e.getX();
                int y = e.getY();
                border.setSearchIconPressed(searchIconBounds.contains(x, y));
                border.setCancelIconPressed(cancelIconBounds.contains(x, y));
                if (border.isCancelIconPressed()) {
                    // Selects all text when the press lands on the cancel icon, so the text is
                    // highlighted until the release clears it.
                    setSelectionStart(0);
                    setSelectionEnd(getText().length());
                }
                repaint();
            }

        });
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                int x = e.getX();
                int y = e.getY();
                // The cancel area gets the arrow cursor only while there is text, matching when
                // the cancel icon is visible.
                if (searchIconBounds.contains(x, y) || (cancelIconBounds.contains(x, y) && getText().length() > 0)) {
                    setCursor(DEFAULT_CURSOR);
                } else {
                    setCursor(TEXT_CURSOR);
                }
            }

        });

        getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                border.setCancelVisible(true);
                repaint();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                // Only an empty document hides the icon; deleting "ab" down to "a" leaves it
                // shown.
                if (e.getDocument().getLength() <= 0)
                    border.setCancelVisible(false);
                repaint();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                border.setCancelVisible(e.getDocument().getLength() > 0);
                repaint();
            }
        });

        // Escape clears the field only while this field has focus.
        registerKeyboardAction(e -> cancelEntry(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_FOCUSED);
        setOpaque(true);
    }

    @Override
    public void paintComponent(Graphics g) {
        // The border is painted first so the text painted by the superclass lands on top of it.
        paintBorder(g);
        super.paintComponent(g);
        String txt = placeholderText;
        if (StringUtils.isBlank(txt)) return;
        if (!hasFocus() && StringUtils.isBlank(getText())) {
            Insets insets = border.getBorderInsets(this, new Insets(0,0,0,0));
            g.setFont(getFont());
            g.setColor(Color.gray);
            // The baseline sits above the bottom inset by the font descent; for a height of 24, a
            // bottom inset of 4 and a descent of 3, the text is drawn at y = 17.
            g.drawString(txt,insets.left,getHeight()-insets.bottom-g.getFontMetrics().getDescent());
            g.setColor(getForeground());
        }
    }

    public String getPlaceholderText() { return placeholderText; }

    public void setPlaceholderText(String newEmptyText) {
        placeholderText = newEmptyText;
        repaint();
    }

    public JPopupMenu getPopupMenu() {
        return popupMenu;
    }

    public void setPopupMenu(final JPopupMenu value) {
        JPopupMenu oldValue = popupMenu;
        popupMenu = value;
        // Listeners registered for PROP_POPUP_MENU are notified; no event fires when the old and
        // new menus are equal and non-null.
        firePropertyChange(PROP_POPUP_MENU, oldValue, value);
    }

    private void cancelEntry() {
        // Clearing the text fires removeUpdate, which hides the cancel icon once the document is
        // empty.
        setText("");
        border.setCancelIconPressed(false);
        repaint();
    }

}
