/*
 * A register-cell text editor with an optional leading icon and, when a PopupEntrySpec is given, a
 * selector button that opens a list of choices. The spec supplies the list elements and each
 * entry's text and icon, and it is told when an entry is picked through entryWasSelected. Opening
 * the popup, from the button or the arrow keys, rebuilds the list from the spec. hidePopup drops
 * both the Popover and its list, so popup and popupList are either both set or both null. Any edit
 * to the text clears the chosen object and the icon, so code that fills the field must call
 * setText before setSelectedItem.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.MDImages;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.apps.md.view.gui.Popover;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TxnTextField extends JPanel implements TxnEditField {
  
  private PelnoviaGUI mdGUI;
  private JTextField textField;
  private PopupEntrySpec popupSpec;
  private JButton selectorButton;
  /**
   * Null whenever no popup is showing, because hidePopup clears it together with popupList.
   */
  private Popover popup;
  private JList popupList;
  /**
   * The entry last chosen through setSelectedItem; any document change resets it to null.
   */
  private Object selectedObject;
  private JLabel iconLabel;
  /**
   * Placeholder text painted by the inner text field; null turns off the focus-driven repaints.
   */
  private String nullEntryLabel = null;
  /**
   * Set only when a popup spec exists: the spec's own renderer, or TextPopupRenderer when the spec
   * returns none.
   */
  private ListCellRenderer renderer;
  private boolean poppedUp;
  
  public TxnTextField(PelnoviaGUI mdGUI) {
    this(mdGUI, null);
  }

  public TxnTextField(PelnoviaGUI mdGUI, PopupEntrySpec popupSpec) {
    super(new GridBagLayout());
    this.mdGUI = mdGUI;
    this.popupSpec = popupSpec;
    
    iconLabel = new JLabel("") {
      public void updateUI() {
        super.updateUI();
        PelnoviaLAF.applyRegisterUI(this);
        setFocusable(false);
      }
    };
    // The grid columns run icon (0), text (1), selector button (2).
    add(iconLabel, GridC.getc(0, 0).fillboth());

    if(popupSpec!=null) {
      selectorButton = new JButton() {
        public void updateUI() {
          super.updateUI();
          MDImages images = MDImages.getSingletonImages();
          MDColors colors = MDColors.getSingleton();
          setIcon(images.getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png", colors.registerTextFG));
          setPressedIcon(images.getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png", colors.secondaryTextFG));
          PelnoviaLAF.applyRegisterUI(this);
          setFocusable(false);
        }
      };
      
      selectorButton.updateUI();
      // An exception here is the constructor's spec argument; the renderer is resolved once and
      // reused for every list constructPopup builds.
      renderer = popupSpec.getPopupEntryRenderer();
      if(renderer==null) {
        renderer = new TextPopupRenderer(mdGUI);
      }
      add(selectorButton, GridC.getc(2, 0).fillboth());
    }
    
    textField = new JTextField() {
      public void updateUI() {
        super.updateUI();
        setHorizontalAlignment(JTextField.LEFT);
        PelnoviaLAF.applyRegisterUI(this);
      }
      
      // When a placeholder is set, the field repaints on focus gain and loss so that
      // paintComponent redraws the placeholder for the new focus state.
      protected void processFocusEvent(FocusEvent evt) {
        if (nullEntryLabel != null) {
          switch (evt.getID()) {
            case FocusEvent.FOCUS_LOST:
            case FocusEvent.FOCUS_GAINED:
              repaint();
              break;
            default:
              break;
          }
        }
        super.processFocusEvent(evt);
      }
      
      public void paintComponent(Graphics g) {
        super.paintComponent(g);
        PelnoviaLAF.paintPlaceholder(g, nullEntryLabel, this);
      }
    };
    
    // Only the text column has weight, so it takes all extra width while the icon and button stay
    // at their preferred size.
    add(textField, GridC.getc(1, 0).wxy(1.0F, 1.0F).fillboth());
    textField.addFocusListener(new FocusAdapter() {
      public void focusGained(FocusEvent evt) {
        // Selecting everything on focus means the first keystroke replaces the whole text.
        textField.selectAll();
      }
    });
    textField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
        // Every kind of text change forgets the chosen entry. setSelectedItem(null) may set the
        // spec's null icon, and the following setIcon(null) hides the icon anyway.
        setSelectedItem(null);
        setIcon(null);
      }

      public void changedUpdate(DocumentEvent e) {
        setSelectedItem(null);
        setIcon(null);
      }

      public void removeUpdate(DocumentEvent e) {
        setSelectedItem(null);
        setIcon(null);
      }
    });
    
    if (popupSpec != null) {
      textField.addKeyListener(new KeyAdapter() {
        public void keyPressed(KeyEvent evt) {
          // Keys are ignored while the field is hidden, for example when the editor is not active.
          if (textField.isVisible() == false)
            // do nothing
            return;

          int keyCode = evt.getKeyCode();
          boolean isUpArrow = keyCode == KeyEvent.VK_UP && evt.getModifiers() == 0;
          boolean isDownArrow = keyCode == KeyEvent.VK_DOWN && evt.getModifiers() == 0;
          // Escape and Enter are consumed only while the popup shows; otherwise they pass on to
          // the other key listeners.
          boolean popupIsVisible = popup != null && popup.isVisible();

          // check for Escape
          if (keyCode == KeyEvent.VK_ESCAPE && popupIsVisible) {
            // hide the popup
            hidePopup();
            evt.consume();
          } else if (keyCode == KeyEvent.VK_ENTER && popupIsVisible) {
            // apply the highlighted popup entry
            popupSelection();
            // hide the popup
            hidePopup();
            evt.consume();
          } else if (isUpArrow || isDownArrow) {
            // With no modifiers, the first Up or Down opens the popup and keeps focus in the text
            // field, so typing goes on; later presses move the highlight.
            if (!popupIsVisible) {
              showPopup(true, false);
            } else
              popupNavigation(isDownArrow ? 1 : -1);
            evt.consume();
          }
        }

      });

      selectorButton.addMouseListener(new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
          if (textField.isVisible() == false)
            // do nothing
            return;

          // A press on the button opens a fresh popup and moves focus into the list.
          showPopup(true, true);
        }

        public void mouseReleased(MouseEvent e) {

          // A press that starts on the button and ends over the popup is delivered to the button,
          // so a release outside the button is forwarded to the list's listeners to pick the row
          // under the pointer.
          if (!selectorButton.contains(e.getPoint())) {
            // if selector button didn't process this mouse event itself, then call all the listeners
            // on the popup and hope one handles it
            MouseListener[] ml = popupList.getListeners(MouseListener.class);
            if (ml.length > 0) {
              for (int i = 0; i < ml.length; i++) {
                if (ml != null)
                  ml[i].mouseReleased(e);
              }
            }
          }
        }

      });
      // Drags that begin on the button are forwarded to the list so that the highlight follows the
      // pointer while the mouse is held.
      selectorButton.addMouseMotionListener(new MouseMotionAdapter() {
        public void mouseDragged(MouseEvent e) {
          MouseMotionListener[] mml = popupList
              .getListeners(MouseMotionListener.class);
          if (mml.length > 0) {
            for (int i = 0; i < mml.length; i++) {
              if (mml != null)
                mml[i].mouseDragged(e);
            }
          }

        }

      });

    }
    
  }

  /**
   * The highlight is clamped to the list bounds rather than wrapping. With 5 entries, maxIndex is
   * 4: from no selection (-1), +1 gives 0 and -1 gives 4; from 4, +1 stays at 4.
   */
  private void popupNavigation(int navigate) {
    if (popupList == null)
      return;

    int maxIndex = popupList.getModel().getSize() - 1;
    if (maxIndex < 0)
      return;

    int oldIndex = popupList.getSelectedIndex();
    int newIndex = Math.min(maxIndex, Math.max(0, oldIndex + navigate));
    
    // if selection negative, start at the end
    if(navigate<0 && oldIndex<0) {
      newIndex = maxIndex;
    }

    popupList.setSelectedIndex(newIndex);
  }
  
  public void updateUI() {
    super.updateUI();
    PelnoviaLAF.applyRegisterUI(this);
  }

  public void setNullEntryLabel(String nullEntryLabel) {
    this.nullEntryLabel = nullEntryLabel;
    repaint();
  }
  
  public void requestFocus() {
    if(textField!=null) {
      this.textField.requestFocus();
    } else {
      super.requestFocus();
    }
  }
  
  /**
   * The field counts as focused while any of its parts has focus or the popup is visible, even
   * though the popup list itself cannot take focus.
   */
  public boolean hasEditFocus() {
    if(textField != null && textField.hasFocus()) {
      return true;
    }
    if (selectorButton != null && selectorButton.hasFocus()) {
      return true;
    }
    if (popup != null && popup.isVisible()) {
      return true;
    }
    if (popupList != null && popupList.hasFocus()) {
      return true;
    }
    return hasFocus();
  }
  
  public void hidePopup() {
    if (popup != null) {
      popup.goAway();
      popup = null;
      popupList = null;
    }
  }
  
  public String getText() {
    return textField.getText();
  }
  
  public void setText(String newText) {
    // Equal text is skipped so no document event fires and the chosen entry survives.
    if (!textField.getText().equals(newText)) {
      try {
        textField.setText(newText);
        // The caret goes to the start so the beginning of long text stays visible.
        textField.setCaretPosition(0);
      } catch (IllegalStateException e) {}
    }
  }
  
  public void setIcon(Icon newIcon) {
    // Compared by reference; a null icon hides the label so its column collapses, and validate
    // lays the row out again.
    if(iconLabel.getIcon()!=newIcon) {
      iconLabel.setIcon(newIcon);
      iconLabel.setVisible(newIcon!=null);
      validate();
    }
  }
  
  public JComponent getComponent() {
    return this;
  }

  public JTextField getTextField() {
    return textField;
  }
  
  /**
   * The icon label and the button copy the text field's background so the cell reads as one
   * surface; this must run after applyEditorUI, which may change that background.
   */
  public void configureForRegister(RegTxnEditor editor) {
    editor.applyEditorUI(textField);
    
    iconLabel.setOpaque(true);
    iconLabel.setBackground(textField.getBackground());
    if(selectorButton!=null) {
      selectorButton.setOpaque(true);
      selectorButton.setBackground(textField.getBackground());
    }
  }
  
  public void preferencesUpdated(PelnoviaGUI mdGUI) {
    // Only the built-in renderer is refreshed; a renderer supplied by the spec is left to manage
    // itself.
    ListCellRenderer r = renderer;
    if (r != null && r instanceof TxnTextField.TextPopupRenderer) {
      ((TxnTextField.TextPopupRenderer) r).updateUI();
    }
  }

  /**
   * Applies the highlighted row through the spec; with no highlight, nothing happens. This method
   * does not hide the popup itself.
   */
  private void popupSelection() {
    JList list = popupList;
    if (list == null) {
      return;
    }
    
    Object selectedObj = list.getSelectedValue();
    if (selectedObj != null)
      popupSpec.entryWasSelected(this, selectedObj);
  }

  /**
   * Default list renderer recoloured with register colours, with the label text and icon replaced
   * by what the spec returns for each value.
   */
  private class TextPopupRenderer extends DefaultListCellRenderer {
    
    TextPopupRenderer(PelnoviaGUI mdGUI) {
      preferencesUpdated(mdGUI);
      setOpaque(true);
    }
    
    public Component getListCellRendererComponent(JList list, Object value, int index,
        boolean isSelected, boolean cellHasFocus) {
      Component comp = super.getListCellRendererComponent(list, value, index, isSelected,
          cellHasFocus);
      
      MDColors colors = MDColors.getSingleton();
      setBackground(isSelected ? colors.registerSelectedBG : colors.registerBG1);
      setForeground(isSelected ? colors.registerSelectedFG : colors.registerTextFG);

      setIcon(popupSpec.getIconForObject(TxnTextField.this, value));
      setText(popupSpec.getTextForObject(TxnTextField.this, value));
      return comp;
    }

  }
  
  /**
   * Builds a new single-selection list from the spec's iterator; a null iterator yields an empty
   * list.
   */
  private void constructPopup() {
    if (popupSpec == null)
      return;

    Vector elements = new Vector();
    Iterator iter = popupSpec.getPopupElements(this);
    while (iter != null && iter.hasNext()) {
      elements.addElement(iter.next());
    }

    popupList = new JList(elements);
    popupList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    popupList.setCellRenderer(renderer);

    popupList.addMouseListener(new MouseAdapter() {
      public void mouseReleased(MouseEvent e) {
        // Clicking an entry other than the current one applies it; clicking the current entry only
        // closes the popup.
        if (popupList.getSelectedValue() != selectedObject)
          popupSelection();
        else
          hidePopup();
      }
    });
    popupList.addMouseMotionListener(new MouseMotionAdapter() {
      public void mouseMoved(MouseEvent e) {
        Point p = e.getPoint();
        // Hovering highlights the row under the pointer.
        popupList.setSelectedIndex(popupList.locationToIndex(p));
      }

      public void mouseDragged(MouseEvent e) {
        Point p = e.getPoint();
        // Drags forwarded from the selector button arrive with the button's coordinates, so y is
        // lowered by the button's height before it is mapped to a row.
        p.setLocation(p.getX(), p.getY() - selectorButton.getHeight());
        popupList.setSelectedIndex(popupList.locationToIndex(p));
      }

    });
    popupList.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        int selectedIndex = popupList.getSelectedIndex();
        switch (e.getKeyCode()) {
          case KeyEvent.VK_UP:
            // Inside the list, Up and Down stop at the ends with a beep instead of clamping
            // silently.
            if (selectedIndex > 0) {
              popupList.setSelectedIndex(selectedIndex - 1);
              popupList.repaint();
              e.consume();
            } else
              mdGUI.beep();
            break;
          case KeyEvent.VK_DOWN:
            if (selectedIndex + 1 < popupList.getModel().getSize()) {
              popupList.setSelectedIndex(selectedIndex + 1);
              e.consume();
            } else
              mdGUI.beep();
            break;
          case KeyEvent.VK_ENTER:
            popupSelection();
            e.consume();
            break;
        }
      }

    });
    
    // An existing Popover is reused with the new list as its content. A new one is not allowed to
    // take focus, so keys stay with the text field.
    if (popup == null) {
      popup = new Popover(mdGUI, AwtUtil.getWindow(this), popupList);
      popup.setAllowFocusing(false);
    } else {
      popup.setContentPane(popupList);
    }
    
  }

  public void selectorButtonPressed() {
    showPopup(true, true);
  }
  
  /**
   * Rebuilds the list when forced or when the popup is not showing, and shows nothing when the
   * spec yields no elements. The current choice is highlighted and scrolled into view.
   */
  public synchronized void showPopup(boolean forceRebuildPopup, boolean requestFocus) {
    if (forceRebuildPopup || popup == null || popupList == null || popup.isVisible() == false)
      constructPopup();
    if (popupList == null || popupList.getModel().getSize() <= 0)
      return;
    if (selectedObject != null)
      popupList.setSelectedValue(selectedObject, true);

    // size the popup list to the width of the text field, with a minimum of 150
    Dimension prefSize = popupList.getPreferredSize();
    // The width matches the text field but is at least 150 px; a 90 px field gives 150, and a 240
    // px field gives 240.
    prefSize.width = Math.max(150, textField.getWidth());
    popupList.setPreferredSize(prefSize);

    popup.showFromComponent(this);

    // focus the list later when requested, otherwise keep focus in the text field
    if (requestFocus) {
      // Focus is requested later so the Popover is already shown; otherwise focus stays in the
      // text field.
      SwingUtilities.invokeLater(() -> popupList.requestFocus());
    } else {
      textField.requestFocus();
    }
  }

  public Object getSelectedItem() {
    return selectedObject;
  }
  
  public void setSelectedItem(Object selectedItem) {
    // The icon is updated even for null, using whatever the spec returns for no selection.
    if(popupSpec!=null) {
      setIcon(popupSpec.getIconForObject(this, selectedItem));
    }
    if (selectedItem != null) {
      // The open list follows only non-null choices, so clearing the choice leaves its highlight
      // unchanged.
      if(popupList!=null && popup.isVisible()) {
        popupList.setSelectedValue(selectedItem, true);
      }
    }
    selectedObject = selectedItem;
  }


  
}
