/*
 * Shows an address book icon that opens a popup for picking an address book entry, and reports
 * each pick to registered action listeners. Each click on the icon rebuilds the popup from the
 * current entries: one hover-highlighted label per entry, then a blank row and a "none" row.
 * Clicking a label stores its entry (null for "none") through setAddress, which swaps the icon,
 * and then calls notifyListeners, which re-sends the event with this selector as its source.
 * actionPerformed is a second way in: it maps an event's numeric command to an entry ID.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AddressBook;
import com.zaltaria.pelnovia.model.AddressBookEntry;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.MenuElement;
import javax.swing.UIManager;

public class AddressSelector extends JPanel implements MouseListener, ActionListener {
  private JLabel addrLabel;
  private PelnoviaGUI mdGUI;
  private AccountBook book;
  private AddressBook addressBook;

  /**
   * UIManager may return null for any of these four keys, so each can stay null; init checks the
   * plain pair before applying it.
   */
  private Color menuBG = null;
  private Color menuFG = null;
  private Color menuBGSelected = null;
  private Color menuFGSelected = null;
  private Icon selectedAddrIcon, deselectedAddrIcon;
  private Vector listeners = new Vector();
  private JPopupMenu popup = null;
  /**
   * Null means no address is chosen, and setAddress keeps the icon in step with it.
   */
  private AddressBookEntry selectedEntry = null;


  public AddressSelector(PelnoviaGUI mdGUI, AccountBook book) {
    this.mdGUI = mdGUI;
    this.book = book;
    this.addressBook = book.getAddresses();

    // Both icons are fetched once here, and setAddress switches between them.
    selectedAddrIcon = mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/images/addressbook_inuse.gif");
    deselectedAddrIcon = mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/images/addressbook.gif");

    addrLabel = new JLabel(deselectedAddrIcon);
    add(addrLabel, BorderLayout.CENTER);

    // get some colors
    menuBGSelected = UIManager.getColor("MenuItem.selectionBackground");
    menuFGSelected = UIManager.getColor("MenuItem.selectionForeground");
    menuBG = UIManager.getColor("background");
    menuFG = UIManager.getColor("foreground");

    addMouseListener(this);
    setToolTipText(mdGUI.getStr("addr_sel_tooltip"));
  }


  public AddressBookEntry getAddress() {
    return selectedEntry;
  }

  public void setAddress(AddressBookEntry addr) {
    this.selectedEntry = addr;
    // Any non-null entry gets the in-use icon, whatever its ID.
    this.addrLabel.setIcon(addr==null ? deselectedAddrIcon : selectedAddrIcon);
    addrLabel.repaint();
  }


  private synchronized void addressbookChanged() {

  }


  public void mouseClicked(MouseEvent evt) {
    showTestPopup();
  }

  public void mousePressed(MouseEvent evt) {}
  public void mouseReleased(MouseEvent evt) {}
  public void mouseEntered(MouseEvent evt) {}
  public void mouseExited(MouseEvent evt) {}

  private class AddrSelectionListener implements MouseListener {
    private boolean selectable;
    private AddressBookEntry addr = null;
    private JLabel label = null;

    /**
     * Row for a real entry: its name is the label text and a click selects that entry.
     */
    AddrSelectionListener(AddressBookEntry addr) {
      this.selectable = true;
      this.addr = addr;
      this.label = new JLabel(addr.getName());
      init();
    }

    /**
     * Text row with a null entry, so clicking it clears the selection.
     */
    AddrSelectionListener(String txtLabel) {
      this.selectable = true;
      this.addr = null;
      this.label = new JLabel(txtLabel);
      init();
    }

    /**
     * Blank spacer row: not selectable, so it gets no mouse listener and a click on it does
     * nothing.
     */
    AddrSelectionListener() {
      this.selectable = false;
      this.addr = null;
      this.label = new JLabel(" ");
      init();
    }

    JComponent getComponent() {
      return label;
    }

    private void init() {
      // Only selectable rows listen for clicks and hover.
      if(selectable){
       label.addMouseListener(this);
      }
      label.setOpaque(true);
      if (menuFG != null) {
        label.setForeground(menuFG);
      }
      if (menuBG != null) {
        label.setBackground(menuBG);
      }
    }

    public void mousePressed(MouseEvent evt) {}

    /**
     * Hides the popup before the selection changes, then sets the address and notifies. The event
     * built here has this inner listener as source and a null command, and notifyListeners swaps
     * in the selector as source.
     */
    public void mouseClicked(MouseEvent evt) {
      if(popup != null) {
        popup.setVisible(false);
      }
      setAddress(addr);
      notifyListeners(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null, 0));
    }

    public void mouseReleased(MouseEvent evt) {}
    public void mouseEntered(MouseEvent evt) {
      // Hover colours are applied even if null, and mouseExited puts back the plain menu colours.
      label.setForeground(menuFGSelected);
      label.setBackground(menuBGSelected);
      label.repaint();
    }
    public void mouseExited(MouseEvent evt) {
      label.setForeground(menuFG);
      label.setBackground(menuBG);
      label.repaint();
    }
  }

  /**
   * The popup is replaced on every call, so entries added or removed since the last click show up.
   */
  private synchronized void showTestPopup() {
    popup = null;
    if(popup == null) {
      popup = new JPopupMenu();
      JPanel p = new JPanel(new GridBagLayout());
      int y = 0;
      for (AddressBookEntry entry : addressBook.getAllEntries() ) {
        // y counts only the entry rows. The spacer and "none" rows are placed in the grid rows
        // below them.
        p.add(new AddrSelectionListener(entry).getComponent(), GridC.getc(0, y++));
      }
      p.add(new AddrSelectionListener().getComponent(), GridC.getc(0, y));
      JLabel noneLabel = new JLabel(mdGUI.getStr("none"));
      p.add(new AddrSelectionListener(mdGUI.getStr("none")).getComponent(), GridC.getc(0, y + 1));
      // The row height comes from a separate "none" label that is never added to the panel;
      // addNotify is called before getPreferredSize is read, and a null size falls back to 200 by
      // 20.
      noneLabel.addNotify();
      Dimension dim = noneLabel.getPreferredSize();
      if (dim == null) {
        dim = new Dimension (200, 20);
      }

      // Height is the row height times min(15, row count), the spacer and "none" rows included,
      // and the width is fixed at 200. For example, 20 entries with 16px rows give 240px, and the
      // rest scroll.
      Dimension popupDim = new Dimension(200, dim.height * Math.min(15, y + 2));
      JScrollPane scroller = new JScrollPane(p,
              JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      JPanel scrollContainer = new JPanel(new GridLayout(1,1,0,0));
      scroller.setBorder(null);
      scrollContainer.add(scroller);

      scrollContainer.setPreferredSize(popupDim);
      popup.add(scrollContainer);
    }
    // Opens at the icon label's top-left corner, over the icon.
    popup.show(addrLabel, 0, 0);
  }

  /**
   * Builds a menu of MDAction items whose command is the entry's ID, or "-1" for "none", with this
   * selector as the listener, so a pick arrives in actionPerformed.
   */
  private synchronized void showPopup() {
    popup = null;
    if(popup == null) {
      popup = new JPopupMenu();
      popup.setLightWeightPopupEnabled(false);
      int y = 0;
      for (AddressBookEntry addr : addressBook.getAllEntries()) {
        MDAction action = MDAction.makeNonKeyedAction(mdGUI, addr.getName(), String.valueOf(addr.getID()), this);
        action.setTargetObject(addr);
        popup.add(action);
      }
      popup.add(new JPopupMenu.Separator());
      popup.add(new MDAction(mdGUI, "none", "-1", this));
      popup.pack();
    }

    // find out if an address is preselected...
    int increment = -1;
    // Looks for the item whose target is the same object as the selected entry and takes its y
    // offset in the menu; a failed cast is printed and leaves increment at -1.
    if(selectedEntry != null) {
      MenuElement elements[] = popup.getSubElements();
      try {
        for(int i=0; elements != null && i<elements.length; i++) {
          MDAction action = (MDAction) ((JMenuItem)elements[i]).getAction();
          if(action.getTargetObject() == selectedEntry) {
            increment = ((JMenuItem)elements[i]).getLocation().y;
            break;
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace(System.err);
      }
    }

    Point p = getLocation();
    // Only a positive offset shifts the menu so the chosen item lines up with the selector; the
    // first item, at offset 0, takes the else branch.
    if(increment>0) {
      popup.show(this, 0, p.y-increment);
    } else {
	    Point sp = getLocationOnScreen();
	    int y = p.y;
	    // Adjust the popup position based on its size relative to the
	    // bottom of the screen.
	    Toolkit tk = Toolkit.getDefaultToolkit();
	    if (tk != null) {
	      Dimension ssz = tk.getScreenSize();
	      Dimension psz = popup.getPreferredSize();
	      if ((sp.y+psz.height) > ssz.height) {
	        y -= ssz.height-(sp.y+psz.height);
	      }
	      
	    }
      popup.show(this, 0, y);
    }
  }

  /**
   * The copy keeps the original id, command and modifiers but makes this selector the source;
   * listeners run in the order they were added, on the caller's thread.
   */
  private void notifyListeners(ActionEvent origEvent) {
    ActionEvent evt = new ActionEvent(this, origEvent.getID(), origEvent.getActionCommand(), origEvent.getModifiers());
    Enumeration en = listeners.elements();
    while(en.hasMoreElements()) {
      ActionListener l = (ActionListener)en.nextElement();
      l.actionPerformed(evt);
    }
  }

  public void actionPerformed(ActionEvent evt) {
    try {
      // set the selected address
      long addrID = Long.parseLong(evt.getActionCommand());
      setAddress(addressBook.getEntryWithID(addrID));
    } catch (Exception e) {
      setAddress(null);
    }
    notifyListeners(evt);
  }

  /**
   * Backed by a Vector, so the same listener can be added twice and removeElement takes out only
   * its first occurrence.
   */
  public void addActionListener(ActionListener l) {
    listeners.addElement(l);
  }

  public void removeActionListener(ActionListener l) {
    listeners.removeElement(l);
  }


  public void goneAway() {
  }
}
