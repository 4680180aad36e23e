package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.view.gui.AccountTreeCellRenderer;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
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

/**
 * Panel that displays category suggestions lists to the user.
 * 
 */
public class CategorySuggestionsPanel extends JPanel {

  // ============================================================
  // constants
  
  private static final int PADDING = 10;
  
  // the maximum height in pixels that this panel will become
  private static final int MAX_HEIGHT = 400;
  
  // the maximum width in pixels that this panel will become
  private static final int MAX_WIDTH = 350;
  
  // ============================================================
  // members
  
  // the PelnoViaGUI
  private PelnoviaGUI mdGUI;
  
  // our popover
  private Popover popover = null;
  
  // the selector
  private AccountSelector selector;
  
  // the suggestions list component
  private JList<Account>  suggestionsList;
  
  // the suggestions model
  private DefaultListModel suggestionsModel;
  
  // the account tree cell renderer
  private AccountTreeCellRenderer acctRenderer = null;
  
  /**
   * Constructor.
   * @param selector the account selector
   * @param actions an array of optional actions diplay as buttons
   * @param mdGUI the PelnoViaGUI
   * @param arrowPosition the position for arrow
   */
  public CategorySuggestionsPanel( 
      final AccountSelector selector, 
      final java.util.List actions, 
      final PelnoviaGUI mdGUI,
      int arrowPosition) {
    super( new BorderLayout() );
    this.mdGUI = mdGUI;
    this.selector = selector;
    
    // create the suggestion list
    suggestionsList = new JList<Account>();
    suggestionsList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
    suggestionsList.setModel( suggestionsModel = new DefaultListModel() );
    suggestionsList.setCellRenderer( acctRenderer = new AccountTreeCellRenderer( mdGUI ) );
    
    // create an adapter to handle keys, etc.
    final MouseAndKeyAdapter adapter = new MouseAndKeyAdapter();
    addKeyListener( adapter );
    suggestionsList.addMouseListener( adapter );
    suggestionsList.addMouseMotionListener( adapter );
    
    // add the options if there are any
    if( actions != null && actions.size() > 0 ) {
      add( createActionsPanel( actions ), BorderLayout.NORTH );
    }
    
    // add the suggestion list
    final JScrollPane scrollPane = new JScrollPane( 
        suggestionsList, 
        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
    scrollPane.setBorder( null );
    // The second call overrides the null border just set, so the zero border is the one in effect.
    scrollPane.setBorder(PelnoviaLAF.zeroBorder);
    scrollPane.setOpaque( false );
    // One scroll step moves exactly one row.
    scrollPane.getVerticalScrollBar().setUnitIncrement( AccountTreeCellRenderer.preferredHeight );
    add( scrollPane, BorderLayout.CENTER );
  }
  
  /**
   * Generated an optional actions panel.
   */
  private JPanel createActionsPanel( java.util.List actions ) {
    final JPanel panel = new JPanel();
    panel.setOpaque( false );
    if( actions != null && actions.size() != 0 ) {
      panel.setLayout( new FlowLayout( FlowLayout.CENTER ) );
      for( Object action : actions ) {
        panel.add( new JButton( (Action)action ) );
      }
    } 
    else {
      panel.setVisible( false );
    }
    
    return panel;
  }

  // the button for the default action (for example, creating the typed category)
  private JButton defaultActionButton = null;

  /**
   * Shows the given action as a button below the suggestions, replacing any earlier one;
   * null removes it.
   */
  public void setDefaultAction( Action action ) {
    if( defaultActionButton != null ) {
      remove( defaultActionButton );
      defaultActionButton = null;
    }
    if( action != null ) {
      defaultActionButton = new JButton( action );
      add( defaultActionButton, BorderLayout.SOUTH );
    }
    revalidate();
    repaint();
  }

  /**
   * Use this method to pass a key event to the list to stimulate scrolling.
   * @param event the key event
   */
  public void scroll( KeyEvent event ) {
    
    // if nothing is selected in the suggestion list,
    // then we need to select something before scrolling
    if( suggestionsList.getSelectedValue() == null 
        && suggestionsModel.size() > 0 ) {
      if( event.getKeyCode() == KeyEvent.VK_DOWN ) {
        suggestionsList.setSelectedIndex( 0 );
      }
      else if( event.getKeyCode() == KeyEvent.VK_UP ) {
        suggestionsList.setSelectedIndex( suggestionsModel.size()-1 );
      }
    }
    // The panel is made focusable and focused before the event is dispatched, so its own key
    // listener forwards Up and Down to the list.
    setFocusable( true );
    requestFocus();
    dispatchEvent( event );
  }

  /**
   * Shows the list of suggested accounts in the menu.
   * 
   * @param accounts - list of suggested accounts
   */
  public void showSuggestedAccounts( List<Account> accounts) {
    showSuggestedAccounts( accounts, false );
  }

  /**
   * Shows the list of suggested accounts in the menu.
   * 
   * @param accounts - list of suggested accounts
   * @param showFullPaths - if true, show full paths for account names
   */
  public void showSuggestedAccounts( List<Account> accounts, boolean showFullPaths) {
    clear();
    acctRenderer.setShowFullAccountName(showFullPaths);
    for( Account account : accounts ) {
      suggestionsModel.addElement( account );
    }
    // Always preselects the first row; with an empty list, index 0 simply selects nothing.
    suggestionsList.setSelectedIndex( 0 );
    display();
  }

  /**
   * Shows the list of Strings in the menu.
   */
  public void showSuggestedStrings( List<String> strings) {
    clear();
    for( String str : strings ) {
      suggestionsModel.addElement( str );
    }
    // A string is preselected only when it is the sole suggestion; otherwise nothing is
    // highlighted.
    if(strings.size() == 1) {
      suggestionsList.setSelectedValue(strings.get(0), true);
    }
    display();
  }

  @Override
  public Dimension getPreferredSize() {
    Dimension dim = super.getPreferredSize();
    // Never narrower than the selector it drops down from.
    dim.width = Math.max( selector.getWidth(), dim.width );
    return dim;
  }

  /**
   * Force the menu to open.
   */
  public void display() {
    suggestionsList.ensureIndexIsVisible( suggestionsList.getSelectedIndex() );
    if (popover == null) {
      // The popover is created once, on first display, and reused after that. It takes focus only
      // when the selector cannot be typed into, so typing stays in the selector.
      popover  = new Popover(mdGUI, AwtUtil.getWindow(selector), this);
      popover.setAllowFocusing(!selector.isTypeable());
    }
    // Size is worked out only when the popover is being opened. At least 5 rows are reserved,
    // capped at MAX_HEIGHT. For example, 2 rows of height h give 10 + 5h.
    if( ! popover.isVisible() ) {
      final int height = 
        PADDING 
        + Math.max(5, suggestionsList.getModel().getSize()) * AccountTreeCellRenderer.preferredHeight;
      final Dimension size = new Dimension( MAX_WIDTH, Math.min( height, MAX_HEIGHT ) );
      setPreferredSize( size );
      setMaximumSize( size );
      
      popover.showFromComponent( Popover.Type.WINDOW, selector, null );
    }
  }
  
  /**
   * Dismisses the menu, if it is visible.
   */
  public void dismiss() {
    if( popover != null && popover.isVisible() ) {
      popover.goAway();
    }
  }
  
  /**
   * Returns a boolean indicating if the suggestions menu is currently active.
   */
  public boolean isActive() {
    return popover != null && popover.isVisible();
  }
  
  /**
   * Set the highlighted value using the account name as a string.
   * @param text the category to highlight.
   */
  public void setHighlightedCategory( String text ) {
    final ListModel model = suggestionsList.getModel();
    final int size = model.getSize();
    for( int i = 0; i < size; i ++ ) {
      Object elem = model.getElementAt( i );
      if( elem instanceof Account ) {
        Account account = (Account)elem;
        // Matches on the short account name, not the full path, and selects the first match; if
        // nothing matches, the selection is left as it is.
        if( account.getAccountName().equals( text ) ) {
          suggestionsList.setSelectedValue( account, true );
          return;
        }
      }
      else if( elem instanceof String ) {
        final String accountName = (String)elem;
        if( accountName.equals( text ) ) {
          suggestionsList.setSelectedValue( accountName, true );
          return;
        }
      }
    }
  }
  
  /**
   * Convenience method to set the highlighted value.
   * @param acct the account to highlight.
   */
  public void setHighlightedCategory( Account acct ) {
    suggestionsList.setSelectedValue( acct, true );
  }
  
  /**
   * @return the current highlighted category
   */
  public String getHighlightedCategory() {
    final Object selection = suggestionsList.getSelectedValue();
    if( selection instanceof Account ) {
      Account account = (Account)selection;
      String name = account.getFullAccountName();
      // Falls back to the short name when the full name is empty.
      if( name.equals( "" ) ) {
        name = account.getAccountName();
      }
      
      return name;
    }
    else if( selection instanceof String ) {
      return (String)selection;
    }
    
    // An empty string means nothing is selected.
    return "";
  }
  
  /**
   * Clears the list of categories.
   */
  public void clear() {
    suggestionsModel.clear();
  }
  
  // responds to mouse and key events
  class MouseAndKeyAdapter implements MouseMotionListener, MouseListener, KeyListener {

    @Override
    public void mouseMoved( MouseEvent me ) {
      // Hovering moves the selection, so the row under the pointer is the one a release will
      // choose.
      final int idx = suggestionsList.locationToIndex( me.getPoint() );
      if( idx >= 0 ) {
        suggestionsList.setSelectedIndex( idx );
        suggestionsList.invalidate();
        suggestionsList.repaint();
      }
    }
    
    @Override
    public void mouseDragged( MouseEvent event ) {
    }

    @Override
    public void mouseClicked( MouseEvent event ) {
    }

    // selects the highlighted account and closes the popover
    @Override
    public void mouseReleased( MouseEvent me ) {
      Object acctObj = suggestionsList.getSelectedValue();
      // Only Account rows are committed on release; clicking a String suggestion leaves the
      // popover open.
      if( acctObj instanceof Account ) {
        selector.setSelectedAccount( (Account)acctObj );
        popover.goAway();
      }
    }
    
    @Override
    public void mousePressed( MouseEvent event ) {
    }

    @Override
    public void mouseEntered( MouseEvent event ) {
    }

    @Override
    public void mouseExited( MouseEvent event ) {
    }

    @Override
    public void keyPressed( KeyEvent ke ) {
      final int keyCode = ke.getKeyCode();
      // Only Up and Down are forwarded, so the list handles its own selection movement for them.
      switch( keyCode ) {
      case KeyEvent.VK_UP:
      case KeyEvent.VK_DOWN:
        suggestionsList.requestFocus();
        suggestionsList.dispatchEvent( ke );
        break;
      }
    }

    @Override
    public void keyTyped( KeyEvent event ) {
    }

    @Override
    public void keyReleased( KeyEvent event ) {
    }
  }
}
