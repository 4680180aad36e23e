package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AddressBook;
import com.zaltaria.pelnovia.model.AddressBookEntry;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.ImagePanel;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Creates a component that records an Address Book Entry, and allows the user to
 * choose which one to map to. Displays a pop up menu when the user clicks on the image.
 */
public class AddressBookImagePanel extends ImagePanel implements ActionListener,MouseListener {
  /**
   * Both images are shared by every panel and loaded once, when the class is first used.
   */
  private static Image inUseImage;
  private static Image notInUseImage;

  static {
    inUseImage = null;
    notInUseImage = null;
    try {
      inUseImage = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/addressbook_inuse.gif");
      notInUseImage = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/addressbook.gif");
    } catch (Exception e) {
      // A load failure is only logged. Any image that failed to load stays null and is passed to
      // setImage as it is.
      e.printStackTrace(System.err);
    }
  }

  private JPopupMenu popupMenu;
  private AddressBook book;
  // To retrieve any string from the localizable you should call getStr("string_key");
  private PelnoviaGUI mdGUI;
  private Object caller;
  private JMenuItem currentItemToReturn;
  private AddressBookEntry addressInUse;



  /* ***********************************************************************
	 * CONSTRUCTOR(S)
	 * ***********************************************************************/

  public AddressBookImagePanel(AddressBook ab, PelnoviaGUI mdGUI, Object caller) {
    super("/com/pelnovia/apps/md/view/gui/images/addressbook.gif");
    this.mdGUI = mdGUI;
    this.caller = caller;
    book = ab;
    popupMenu = null;
    addressInUse = null;
    // Start out showing the "not in use" image
    isNotActive();
    addMouseListener(this);
  }

  /* ************************************************************************
	 * PUBLIC MEMBERS
	 * ************************************************************************ */
  public void setAddress(AddressBookEntry ae) {
    addressInUse = ae;
    // Only a non-null entry with an ID above -1 shows the in-use image. An entry with ID -1 or
    // lower is still stored and returned by getAddress, but shows as not in use.
    if ((addressInUse != null) && (addressInUse.getID() > -1)) {
      isActive();
    } else {
      isNotActive();
    }
    repaint();
  }

  public AddressBookEntry getAddress() {
    return addressInUse;
  }

  private void isActive() { setImage(inUseImage); }

  private void isNotActive() { setImage(notInUseImage); }



  /* ************************************************************************
	 * PRIVATE MEMBERS
	 * ************************************************************************ */
  private void addressSelected(AddressBookEntry address) {
  }

  /**
   * Every item routes its selection back to this panel's actionPerformed.
   */
  private void addToMenu(JMenuItem item) {
    item.addActionListener(this);
    popupMenu.add(item);
  }

  public void actionPerformed(ActionEvent ae) {
    Object src = ae.getSource();
    // The cast holds because this panel listens only to the menu items registered through
    // addToMenu.
    String selection = ((JMenuItem)src).getText();
    boolean addressToNull = false;
    // The "no address" item is recognised by its text. That text must stay built exactly as in
    // selectAddressBookEntry.
    if (selection.equals(""+ mdGUI.getStr("no") +" " + mdGUI.getStr("address"))) {
      addressToNull = true;
    } else {
      // Look for the address book entry whose name matches the selected menu item.
      // If one matches, set it as the address; otherwise the address is cleared below.
      addressToNull = true;
      // Entries are matched by display name. If several entries share a name, each one is set in
      // turn and the last match wins.
      for (AddressBookEntry address : book.getAllEntries()) {
        if(address.getName().equals(selection)) {
          setAddress(address);
          addressToNull = false;
        }
      }
    }
    // Clearing never notifies the caller. Only a matched entry is forwarded to a TxnEditor caller,
    // with the item text appended to the command.
    if (addressToNull) {
      setAddress(null);
    } // END IF
    else if (caller instanceof TxnEditor)
      // let the transaction editor know which address was chosen
			((TxnEditor)caller).actionPerformed(new ActionEvent(this,0,"AddressBookImagePanel:JMenuItem:"+selection));
  }


  // Builds and shows the address selection popup menu
  private void selectAddressBookEntry() {
    // The menu is rebuilt on every click, so it always lists the address book's current entries.
    popupMenu = new JPopupMenu();
    // Lets build the menu
    for (AddressBookEntry address : book.getAllEntries()) {
      JMenuItem temp = new JMenuItem(address.getName());
      addToMenu(temp);
    }
    // Add a separator
    popupMenu.add(new JPopupMenu.Separator());
    // Add a "no address" item so the user can clear the selection
    JMenuItem temp = new JMenuItem(""+ mdGUI.getStr("no") +" " + mdGUI.getStr("address"));
    addToMenu(temp);

	  // cache the element we are starting at
    Point p = new Point(0, 0);
    // getLocationOnScreen throws IllegalComponentStateException unless the panel is showing on
    // screen.
    Point sp = getLocationOnScreen();
    int x = p.x;
    int y = p.y;

    // We need to determine how big the popup is so it doesn't spill over the
    // bottom of the screen.
    Toolkit tk = Toolkit.getDefaultToolkit();
    if (tk != null) {
      Dimension ssz = tk.getScreenSize();
      // ask the popup menu to pack up so it takes up as much space as it needed
      popupMenu.pack();
      Dimension psz = popupMenu.getPreferredSize();

      // The popup is raised by the amount it would overflow the screen bottom. With screen height
      // 800, popup height 300 and sp.y 600: 500 < 600, so y drops by 300 - 200 = 100.
      if ((ssz.height-psz.height) < sp.y) {
        y -= psz.height - (ssz.height-sp.y);
      }
    }

    popupMenu.show(this, x, y);

  }

  /* ************************************************************************
	 * LISTENER INTERFACE METHODS
	 * ************************************************************************ */
  public void mouseClicked(MouseEvent evt) {
    // Any click, with any button, opens the menu.
    selectAddressBookEntry();
  }

  public void mousePressed(MouseEvent evt) {}

  public void mouseReleased(MouseEvent evt) { }

  public void mouseEntered(MouseEvent evt) { }

  public void mouseExited(MouseEvent evt) { }

}
