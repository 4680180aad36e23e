package com.pelnovia.awt;

import com.pelnovia.apps.md.view.gui.SearchFieldBorder;
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A search text field. The border draws the search and cancel icons, a grey placeholder shows
 * while the field is empty and unfocused, and the search icon can open a popup menu.
 */
public class QuickSearchField
  extends JTextField
{
  private static final Cursor TEXT_CURSOR = new Cursor(2);
  private static final Cursor DEFAULT_CURSOR = new Cursor(0);
  public static final String PROP_POPUP_MENU = "popupMenu";
  
  public String toString()
  {
    return "Quick Search: " + getText();
  }
  
  private SearchFieldBorder border;
  private Rectangle searchIconBounds;
  private Rectangle cancelIconBounds;
  private String placeholderText;
  private JPopupMenu popupMenu;
  
  public QuickSearchField()
  {
    super("", 20);
    
    searchIconBounds = new Rectangle();
    cancelIconBounds = new Rectangle();
    placeholderText = null;
    popupMenu = null;
    border =new SearchFieldBorder();
    
    setPlaceholderText("Search...");
    setBorder(border);
    


    addMouseListener(new MouseAdapter()
    {
      public void mouseReleased(MouseEvent e) {
        Point p = e.getPoint();
        // On release, hit testing is left to the border, not to the icon rectangles.
        boolean isCancel = border.isOverCancel(p, QuickSearchField.this);
        boolean isSearch = border.isOverSearch(p, QuickSearchField.this);
        
        // Releasing over the cancel icon clears the text.
        if (isCancel) {
          border.setCancelIconPressed(true);
          cancelEntry();
          repaint();
        } else {
          border.setCancelIconPressed(false);
        }
        if (isSearch) {
          border.setSearchIconPressed(true);
          // With no popup menu set, clicking the search icon only repaints.
          if (popupMenu != null) {
            popupMenu.show(e.getComponent(), p.x, p.y);
          }
          border.setSearchIconPressed(false);
        } else {
          border.setSearchIconPressed(false);
        }
        QuickSearchField.this.repaint();
      }
      

      public void mousePressed(MouseEvent e)
      {
        int x = e.getX();
        int y = e.getY();
        border.setSearchIconPressed(searchIconBounds.contains(x, y));
        border.setCancelIconPressed(cancelIconBounds.contains(x, y));
        // Pressing the cancel icon selects all the text before the release clears it.
        if (border.isCancelIconPressed()) {
          setSelectionStart(0);
          setSelectionEnd(getText().length());
        }
        repaint();
      }
    });
    addMouseMotionListener(new MouseMotionAdapter()
    {
      public void mouseMoved(MouseEvent e) {
        int x = e.getX();
        int y = e.getY();
        // The arrow cursor shows over the search icon always, but over the cancel icon only when
        // there is text to clear.
        if ((searchIconBounds.contains(x, y)) || ((cancelIconBounds.contains(x, y)) && (getText().length() > 0))) {
          setCursor(QuickSearchField.DEFAULT_CURSOR);
        } else
          setCursor(QuickSearchField.TEXT_CURSOR);
      }
    });
    getDocument().addDocumentListener(new DocumentListener()
    {
      public void insertUpdate(DocumentEvent e) {
        // Any insertion shows the cancel icon. A removal hides it only when the document becomes
        // empty.
        border.setCancelVisible(true);
      }
      
      public void removeUpdate(DocumentEvent e)
      {
        if (e.getDocument().getLength() <= 0) {
          border.setCancelVisible(false);
        }
      }
      
      public void changedUpdate(DocumentEvent e)
      {
        border.setCancelVisible(e.getDocument().getLength() > 0);
      }
    });
    // Escape clears the field while it has focus.
    registerKeyboardAction(actionEvent -> cancelEntry(), 
                         KeyStroke.getKeyStroke(27, 0), 0);
    


    setOpaque(true);
  }
  
  public void paintComponent(Graphics g)
  {
    paintBorder(g);
    super.paintComponent(g);
    String txt = placeholderText;
    // A blank placeholder draws nothing.
    if (StringUtils.isBlank(txt))
      return;
    if ((!hasFocus()) && (StringUtils.isBlank(getText()))) {
      Insets insets = border.getBorderInsets(this, new Insets(0, 0, 0, 0));
      
      g.setFont(getFont());
      int x = insets.left;
      // The baseline sits one descent above the bottom inset, so descenders stay inside the
      // border. For example, height 24, bottom inset 4 and descent 3 give y = 17.
      int y = getHeight() - insets.bottom - g.getFontMetrics().getDescent();
      g.setColor(Color.gray);
      g.drawString(txt, x, y);
      g.setColor(getForeground());
    }
  }
  
  public String getPlaceholderText() {
    return placeholderText;
  }
  
  public void setPlaceholderText(String newEmptyText) {
    placeholderText = newEmptyText;
    repaint();
  }
  
  public JPopupMenu getPopupMenu() {
    return popupMenu;
  }
  
  public void setPopupMenu(JPopupMenu value) {
    JPopupMenu oldValue = popupMenu;
    popupMenu = value;
    // Listeners receive this under the PROP_POPUP_MENU name.
    firePropertyChange("popupMenu", oldValue, value);
  }
  
  /**
   * Clearing the text also hides the cancel icon through the document listener's removeUpdate.
   */
  private void cancelEntry() {
    setText("");
    border.setCancelIconPressed(false);
  }
  
  public void setOuterBackground(Color outerBackground) {
    border.setOuterColor(outerBackground);
  }
}
