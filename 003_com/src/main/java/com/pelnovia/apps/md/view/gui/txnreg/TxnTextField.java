/*
 * A transaction-register cell that combines a free-typed text field with an optional leading icon
 * and, when a PopupEntrySpec is given, a selector button and a drop-down list of choices. The spec
 * supplies the list entries, their icons and text, and receives the chosen entry through
 * entryWasSelected. Pressing the button, or an unmodified up or down arrow key, rebuilds the list
 * and shows it below the text field. Any edit to the text clears the remembered selection and
 * icon. When the field is empty and unfocused it paints a placeholder label.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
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

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Lays out the icon in grid column 0, the stretching text field in column 1 and the selector
 * button, if any, in column 2.
 */
public class TxnTextField
    extends JPanel
    implements TxnEditField
{
  /**
   * A null spec means no selector button, popup or renderer is built, so popup-related methods
   * return early when popup is null.
   */
  private PopupEntrySpec        popupSpec;
  private ScrollingPopup        popup;
  private JLabel                iconLabel;
  private JButton               selectorButton;
  private JTextField            textField;

  /**
   * Stays null until constructPopup first runs, and is replaced by a new JList on every rebuild.
   */
  private JList                 popupList;
  /**
   * Changed only through setSelectedItem; it is reselected in the list when the popup opens, and a
   * mouse release compares against it to tell a new choice from a re-click.
   */
  private Object                selectedObject;

  private PelnoviaGUI mdGUI;

  private String nullEntryLabel = null;

  private ListCellRenderer      renderer;

  private boolean               poppedUp;

  public TxnTextField(PelnoviaGUI mdg)
  {
    this(mdg, null);
  }

  public TxnTextField(PelnoviaGUI gui, PopupEntrySpec spec)
  {
    super(new GridBagLayout());

    mdGUI = gui;
    popupSpec = spec;
    iconLabel = new JLabel("");

    if(popupSpec != null) {
      selectorButton = new JButton(gui.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png", gui.getColors().registerTextFG));
      selectorButton.setBorder(new EmptyBorder(2, 4, 2, 4));
      selectorButton.setContentAreaFilled(false);
      selectorButton.setBackground(null);
      selectorButton.setOpaque(false);
      selectorButton.setFocusable(false);
      if(PelnoviaGUI.javaVersion > 100400000) {
    	selectorButton.setFocusable(false);	  
      }

      popup = new ScrollingPopup();
      // The spec may return no renderer, in which case the default label renderer built from the
      // UI defaults is used.
      renderer = spec.getPopupEntryRenderer();
      if(renderer == null ) {
        renderer = new TextPopupRenderer(gui);
      }

      add(selectorButton, AwtUtil.getConstraints(2, 0, 0, 0, 1, 1, true, true));
    }

    textField = new JTextField()
    {
      // Repaints on focus changes because whether the placeholder shows depends on focus.
      protected void processFocusEvent(FocusEvent evt)
      {
        if(nullEntryLabel != null) {
          switch(evt.getID()) {
            case FocusEvent.FOCUS_GAINED:
            case FocusEvent.FOCUS_LOST:
              repaint();
              break;
          }
        }

        super.processFocusEvent(evt);
      }

      public void paintComponent(Graphics g)
      {
        super.paintComponent(g);

        if(nullEntryLabel == null) return;

        if(hasFocus()) {
          // the placeholder label is only drawn when unfocused
          return;
        }

        // Whitespace-only text counts as empty, so a field holding "  " still shows the
        // placeholder.
        if(getText().trim().length() > 0) return;

        g.setColor(mdGUI.getColors().tertiaryTextFG);
        // Draws at the left edge, on a baseline that sits the font's descent above the bottom.
        g.drawString(nullEntryLabel, 0, getHeight() - g.getFontMetrics().getDescent());
      }
    };

    MDColors colors = gui.getColors();
    textField.setBackground(colors.registerBG1);
    textField.setForeground(colors.registerTextFG);
    textField.setCaretColor(colors.registerTextFG);
    textField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

    add(iconLabel, GridC.getc(0, 0).fillboth().insets(0, 5, 0, 5));
    add(textField, GridC.getc(1, 0).wx(1f).fillboth());
    setBackground(colors.registerBG1);
    
    textField.addFocusListener(new FocusAdapter()
    {
      @Override
      public void focusGained(FocusEvent evt)
      {
        // Selecting everything on focus means the first keystroke replaces the current text.
        textField.selectAll();
      }
    }); 

    // Every insert, remove or attribute change drops the selection and the icon, so a caller that
    // sets both must call setText before setSelectedItem, or the text change wipes the selection.
    textField.getDocument().addDocumentListener(new DocumentListener()
    {
      public void insertUpdate(DocumentEvent e)
      {
        setSelectedItem(null);
        setIcon(null);
      }
      public void changedUpdate(DocumentEvent e)
      {
        setSelectedItem(null);
        setIcon(null);
      }
      public void removeUpdate(DocumentEvent e)
      {
        setSelectedItem(null);
        setIcon(null);
      }
    }); 

    if(spec != null) {
      // show the popup on arrow up or arrow down 
      textField.addKeyListener(new KeyAdapter()
      {
        public void keyPressed(KeyEvent evt)
        {
          if(!textField.isVisible()) return;

          int                     keyCode;

          keyCode = evt.getKeyCode();

          // Only bare arrow keys open the list; combinations such as Shift+Up reach the text field
          // unchanged.
          if(keyCode == KeyEvent.VK_UP && evt.getModifiers() == 0) {
            evt.consume();
            selectorButtonPressed();
          } else if(keyCode == KeyEvent.VK_DOWN && evt.getModifiers() == 0) {
            evt.consume();
            selectorButtonPressed();
          }
        }
      });
    
      selectorButton.addMouseListener(new MouseAdapter()
      {
        public void mousePressed(MouseEvent e)
        {
          if(!textField.isVisible()) return;

          // Opens on press rather than click so that a press, drag onto the list and release can
          // pick an entry in one gesture.
          showPopup(true, true);
        }

        public void mouseReleased(MouseEvent e)
        {
          // A release away from the button is forwarded to the list's own listeners, so the list's
          // release handling runs for a press-drag-release gesture that began on the button.
          if(!selectorButton.contains(e.getPoint())) {

        	MouseListener[] ml = popupList.getListeners(MouseListener.class);
        	
            if(ml.length > 0 ) {
              for(int i=0;i<ml.length;i++) {
                if(ml != null) {
                  ml[i].mouseReleased(e);
                }
              }
            }
          }
        }
      });
    
      selectorButton.addMouseMotionListener(new MouseMotionAdapter()
      {
        public void mouseDragged(MouseEvent e)
        {
          // Drags that start on the button arrive here in button coordinates and are passed to the
          // list, whose drag handler shifts them up by the button's height before hit-testing.
          MouseMotionListener[] mml = popupList.getListeners(MouseMotionListener.class);

          if(mml.length > 0 ) {
            for(int i=0;i<mml.length;i++) {
              if(mml != null) {
                mml[i].mouseDragged(e);
              }
            }
          }
        }
      });
    }
  }

  /**
   * Passing null turns the placeholder off.
   */
  public void setNullEntryLabel(String label)
  {
    nullEntryLabel = label;
    repaint();
  }

  public void requestFocus()
  {
    if(textField != null) {
      textField.requestFocus();
    } else {
      super.requestFocus();
    }
  }

  /**
   * Counts focus on the text field, button, popup or list as edit focus, falling back to the panel
   * itself.
   */
  public boolean hasEditFocus()
  {
    if(textField  != null && textField.hasFocus()     ) return true;
    if(selectorButton!= null && selectorButton.hasFocus() ) return true;
    if(popup       != null && popup.hasFocus()        ) return true;
    if(popupList   != null && popupList.hasFocus()    ) return true;
    return hasFocus();
  }

  public void hidePopup()
  {
    if(popup!=null) {
      popup.hidePopup();
    }
  }

  public String getText()
  {
    return(textField.getText());
  }

  public void setText(String txt)
  {
    // Skipping equal text avoids document events that would otherwise clear the selection and
    // icon; a null argument never matches and clears the field.
    if(!textField.getText().equals(txt)) {
      try {
        textField.setText(txt);
        // Putting the caret at 0 keeps the start of long text in view.
        textField.setCaretPosition(0);
      } catch(IllegalStateException e) {
        // ignored
      }
    }
  }

  public void setIcon(Icon ico)
  {
    // Compares by identity and revalidates only on a change; a null icon hides the label so its
    // column collapses.
    if(iconLabel.getIcon() != ico) {
      iconLabel.setIcon(ico);
      iconLabel.setVisible(ico != null);
      validate();
    }
  }

  public JComponent getComponent()
  {
    // Reapplies the register font each time the component is fetched.
    textField.setFont(mdGUI.getFonts().register);
    return(this);
  }

  public JTextField getTextField()
  {
    return(textField);
  }

  public void configureForRegister(RegTxnEditor ctx)
  {
    // After the editor styles the text field, its background is copied to the icon and button so
    // the cell reads as one surface.
    ctx.applyEditorUI(textField);

    iconLabel.setOpaque(true);
    iconLabel.setBackground(textField.getBackground());

    if (selectorButton != null) {
      selectorButton.setOpaque(true);
      selectorButton.setBackground(textField.getBackground());
    }
  }

  public void preferencesUpdated(PelnoviaGUI mdg)
  {
    // Only the default renderer is refreshed; a renderer supplied by the spec is left as is.
    ListCellRenderer r = renderer;
    if(r != null && r instanceof TextPopupRenderer ) {
      ((TextPopupRenderer)r).preferencesUpdated(mdg);
    }
  }


  private class TextPopupRenderer
    extends JLabel implements ListCellRenderer
  {
    private Color bg;
    private Color fg;
    private Color selBG;
    private Color selFG;

    TextPopupRenderer(PelnoviaGUI mdg)
    {
      preferencesUpdated(mdg);
      setOpaque(true);
    }

    /**
     * One label is reused for every cell, with icon, text and colours reset on each call.
     */
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
      setIcon(popupSpec.getIconForObject(TxnTextField.this, value));
      setText(popupSpec.getTextForObject(TxnTextField.this, value));

      setBackground(isSelected ? selBG : bg);
      setForeground(isSelected ? selFG : fg);

      return this;
    }

    public void preferencesUpdated(PelnoviaGUI gui)
    {
      // Takes its colours from the look-and-feel combo box keys, so the list matches a standard
      // combo box.
      UIDefaults uiDefaults = UIManager.getDefaults();
      bg   = uiDefaults.getColor("ComboBox.background");
      fg   = uiDefaults.getColor("ComboBox.foreground");
      selBG= uiDefaults.getColor("ComboBox.selectionBackground");
      selFG= uiDefaults.getColor("ComboBox.selectionForeground");

      setBorder(BorderFactory.createEmptyBorder(2, 16, 2,   6));
    }
  }

  private void popupSelection()
  {
    // Does nothing unless the list has a selected value.
    if(popupList    == null || popup == null) return;

    Object                  selectedObj;

    selectedObj = popupList.getSelectedValue();
    if(selectedObj == null) return;

    popupSpec.entryWasSelected(this, selectedObj);
  }

  private void constructPopup()
  {
    // Rebuilds the popup contents from scratch; a null iterator from the spec yields an empty
    // list.
    if(popup    == null || popupSpec == null) return;

    popup.removeAll();
    popup.setLayout(new BorderLayout());

    Vector       elements;   

    elements = new Vector();
    Iterator iter = popupSpec.getPopupElements(this);
    while(iter!=null && iter.hasNext()) {
      elements.addElement(iter.next());
    }

    popupList = new JList(elements);
    popupList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    popupList.setCellRenderer(renderer);
    popup.add(popupList, BorderLayout.CENTER);
    popup.validate();

    popupList.addMouseListener(new MouseAdapter()
    {
      public void mouseReleased(MouseEvent e)
      {
        // Releasing on the already-selected value just closes the popup; a different value is
        // reported to the spec.
        if(popupList.getSelectedValue() != selectedObject) {
          popupSelection();
        } else {
          hidePopup();
        }
      }
    });
    
    popupList.addMouseMotionListener(new MouseMotionAdapter()
    {
      public void mouseMoved(MouseEvent e)
      {
        Point p = e.getPoint();
        // Selection follows the hovering mouse, so the highlighted row is what a release or Enter
        // picks.
        popupList.setSelectedIndex(popupList.locationToIndex(p));
      }

      public void mouseDragged(MouseEvent e) {
        Point p = e.getPoint();
        // Shifts the point up by the button's height before hit-testing, for drags forwarded from
        // the selector button.
        p.setLocation(p.getX(),p.getY()-selectorButton.getHeight());
        popupList.setSelectedIndex(popupList.locationToIndex(p));
      }
    });

    popupList.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent e)
      {
        switch(e.getKeyCode()) {
          case KeyEvent.VK_ENTER:
            popupSelection();
            break;
        }
      }
    });
  }

  public void selectorButtonPressed()
  {
    showPopup(true, true);
  }

  public synchronized void showPopup(boolean rebuildPopup, boolean activateList)
  {
    // With no spec there is no popup and nothing to show.
    if(popup== null) return;

    // Reuses the current list only when it exists, no rebuild is asked for and the popup is
    // already visible; a call with rebuildPopup false while hidden still rebuilds.
    if(popupList == null || rebuildPopup || !popup.isVisible()) {
      constructPopup();
    }

    // An empty list shows no popup at all.
    if(popupList != null && popupList.getModel().getSize() > 0) {

      if(selectedObject != null) {
        popupList.setSelectedValue(selectedObject, true);
      }

      // Anchored at this panel's origin and offset by the text field's height so it opens just
      // below the text.
      popup.showPopup(this, 0, 0, textField.getHeight());

      // Focus goes to the list so the arrow keys and Enter work there, otherwise back to the text
      // field.
      if(activateList) {
        popupList.requestFocus();
      } else {
        textField.requestFocus();
      }
    } else {
      return;
    }
  }

  public Object getSelectedItem()
  {
    return selectedObject;
  }

  public void setSelectedItem(Object obj)
  {
    if(popupSpec != null) {
      // The spec is asked for an icon even when obj is null.
      setIcon(popupSpec.getIconForObject(this, obj));
    }

    // The list is synced only while the popup is showing; otherwise the stored value is reselected
    // the next time it opens.
    if(obj  != null && popupList != null && popup.isVisible()) {
      popupList.setSelectedValue(obj, true);
    }

    selectedObject = obj;
  }
}
