/*
 * Shows a popover list of suggestions, either Account objects or plain strings, attached to an
 * AccountSelector. The show methods refill the list model and call display, which creates the
 * Popover on first use and sizes the panel just before showing it. The MouseAndKeyAdapter makes
 * hovering highlight a row through the shared cell renderer. Releasing the mouse on an account
 * hands it to the selector and closes the popover. Up and down keys that reach the panel,
 * including those passed in through scroll, are forwarded to the list.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.view.gui.AccountTreeCellRenderer;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Popover;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

public class CategorySuggestionsPanel extends JPanel {
  private PelnoviaGUI mdGUI;
  private AccountSelector selector;
  private JList<Account> suggestionsList;
  /**
   * Raw model because it holds either Account elements or String elements, depending on which show
   * method filled it last.
   */
  private DefaultListModel suggestionsModel;
  /**
   * Created lazily in display and reused, so dismiss and isActive report false until something has
   * been shown.
   */
  private Popover         popover             = null;
  private AccountTreeCellRenderer acctRenderer        = null;
  private Account         highlightedAccount  = null;

  private static final int PADDING  = 10;
  private static final int MAX_HEIGHT = 400;
  private static final int MAX_WIDTH = 350;

  /**
   * Each element of actions must be a javax.swing.Action, because createActionsPanel casts it; a
   * null or empty list adds no actions row.
   */
  public CategorySuggestionsPanel(AccountSelector selector, final ArrayList actions, final PelnoviaGUI mdGUI, int arrowPosition) {
    super(new BorderLayout());
    this.mdGUI = mdGUI;
    this.selector = selector;

    suggestionsList = new JList<>();
    suggestionsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    suggestionsList.setModel(suggestionsModel = new DefaultListModel<>());
    suggestionsList.setCellRenderer(acctRenderer = new AccountTreeCellRenderer(mdGUI));

    MouseAndKeyAdapter adapter = new MouseAndKeyAdapter();
    // The key listener is on the panel, not the list, so keys reach it through scroll, which
    // focuses this panel and dispatches the event to it.
    addKeyListener(adapter);
    suggestionsList.addMouseListener(adapter);
    suggestionsList.addMouseMotionListener(adapter);

    if (null != actions && actions.size() > 0) {
      System.err.println("adding actions panel");
      add(createActionsPanel(actions), BorderLayout.NORTH);
    }
    JScrollPane scrollPane = new JScrollPane(suggestionsList, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setBorder(null);
    scrollPane.setOpaque(false);
    // One scroll step moves exactly one row.
    scrollPane.getVerticalScrollBar().setUnitIncrement(AccountTreeCellRenderer.preferredHeight);

    add(scrollPane, BorderLayout.CENTER);
  }

  private JPanel createActionsPanel(ArrayList actions) {
    JPanel panel = new JPanel();
    panel.setOpaque(false);
    if (null == actions || actions.size() == 0) {
      panel.setVisible(false);
    } else {
      // Create an actions box and add buttons for each
      panel.setLayout(new FlowLayout(FlowLayout.CENTER));
      for (Object action : actions) {
        panel.add(new JButton((Action) action));
      }
    }
    return panel;
  }

  /**
   * The panel is made focusable only here, so that the event it dispatches to itself reaches the
   * key adapter, which then moves the list selection.
   */
  public void scroll(KeyEvent event) {
    setFocusable(true);
    requestFocus();
    dispatchEvent(event);
  }

  public void showSuggestedAccounts(List<Account> accounts) {
    showSuggestedAccounts(accounts, false);
  }
  public void showSuggestedAccounts(List<Account> accounts, boolean showFullPaths) {
    clear();
    acctRenderer.setShowFullAccountName(showFullPaths);
    for (Account account : accounts) {
      suggestionsModel.addElement(account);
    }
    // The first suggestion is preselected so a selection exists right away; on an empty list JList
    // ignores index 0 and nothing is selected.
    suggestionsList.setSelectedIndex(0);
    display();
  }

  public void showSuggestedStrings(List<String> strings) {
    clear();
    for (String string : strings) {
      suggestionsModel.addElement(string);
    }
    // Strings are preselected only when there is exactly one, unlike accounts, where the first
    // entry is always selected.
    if (strings.size()==1) {
      suggestionsList.setSelectedValue(strings.get(0), true);
    }
    display();
  }

  public Dimension getPreferredSize() {
    Dimension dim = super.getPreferredSize();
    // this needs to be at least as big as the selector
    dim.width = Math.max(selector.getWidth(), dim.width);
    return dim;
  }

  public void display() {
    suggestionsList.ensureIndexIsVisible(suggestionsList.getSelectedIndex());
    if (popover==null) {
      popover = new Popover(mdGUI, AwtUtil.getWindow(selector), this);
      popover.setAllowFocusing(false);
    }
    // Sizing happens only when the popover is about to appear, so refilling the list while it is
    // visible does not resize it. Room is always made for at least five rows: with a row height of
    // 20, three items give 10 + 5 × 20 = 110, and 30 items give 610, capped at 400.
    if (!popover.isVisible()) {
      int height = PADDING + (Math.max(5, suggestionsList.getModel().getSize()) * AccountTreeCellRenderer.preferredHeight);
      Dimension size = new Dimension(MAX_WIDTH, Math.min(height, MAX_HEIGHT));
      setPreferredSize(size);
      setMaximumSize(size);

      popover.showFromComponent(Popover.Type.WINDOW, selector, null);
    }
  }

  public void dismiss() {
    if (popover!=null && popover.isVisible()) {
      popover.goAway();
    }
  }

  public boolean isActive() {
    return (popover!=null && popover.isVisible());
  }

  /**
   * Accounts are matched on their short account name, not the full path. The first equal entry is
   * selected and scrolled into view, and when nothing matches the selection is left unchanged.
   */
  public void setHighlightedCategory(String text) {
    // find this account in our list, and highlight it
    ListModel model = suggestionsList.getModel();
    int size = model.getSize();
    for(int i=0;i<size;i++) {
      Object elem = model.getElementAt(i);
      if (elem instanceof Account) {
        Account account = (Account) elem;
        if (account.getAccountName().equals(text)) {
          suggestionsList.setSelectedValue(account, true);
          return;
        }
      } else if (elem instanceof String) {
        String accountName = (String) elem;
        if (accountName.equals(text)) {
          suggestionsList.setSelectedValue(accountName, true);
          return;
        }
      }
    }
  }

  public void setHighlightedCategory(Account acct) {
    suggestionsList.setSelectedValue(acct, true);
  }

  /**
   * Returns the full account path when there is one, falls back to the short name when the path is
   * empty, and returns "" when nothing is selected.
   */
  public String getHighlightedCategory() {
    Object selection = suggestionsList.getSelectedValue();
    if (selection instanceof Account) {
      Account account = suggestionsList.getSelectedValue();
      String name = account.getFullAccountName();
      if (name.equals("")) {
        name = account.getAccountName();
      }
      return name;
    } else if (selection instanceof String) {
      return (String) selection;
    }
    return "";
  }

  public void clear() {
    suggestionsModel.clear();
  }

  /**
   * Provides single click selection of Accounts in the list.
   */
  class MouseAndKeyAdapter implements MouseMotionListener, MouseListener, KeyListener {
    public void mouseMoved(MouseEvent event) {
      int idx = suggestionsList.locationToIndex(event.getPoint());
      Account selAccount = null;
      if (idx >= 0) {
        Object val = suggestionsModel.getElementAt(idx);
        if (val instanceof  Account) {
          selAccount = (Account) val;
        }
      }
      // The renderer reports whether the hovered account changed, so the list repaints only on a
      // change; hovering a string row or empty space passes null.
      if (acctRenderer.setSelectedAccount(selAccount)) {
        suggestionsList.invalidate();
        suggestionsList.repaint();
      }
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    /**
     * Nothing is done for string entries; for an account, the selector is updated first and then
     * the popover is closed.
     */
    public void mouseReleased(MouseEvent e) {
      // the list may also hold plain strings, so only accounts are selected here
      Object selected = ((JList) suggestionsList).getSelectedValue();
      if (selected instanceof Account) {
        Account acct = (Account) selected;
        selector.setSelectedAccount(acct);
        popover.goAway();
      }
    }
    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseDragged(MouseEvent e) {
    }

    public void keyTyped(KeyEvent e) {}
    public void keyPressed(KeyEvent event) {
      int code = event.getKeyCode();
      switch (code) {
        // Only up and down are forwarded to the list, which gets focus first so its own key
        // handling moves the selection; all other keys are ignored here.
        case KeyEvent.VK_UP:
        case KeyEvent.VK_DOWN:
          suggestionsList.requestFocus();
          suggestionsList.dispatchEvent(event);
          break;
        default:
          break;
      }
    }
    public void keyReleased(KeyEvent e) {
    }
  }

}
