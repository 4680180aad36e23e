/*
 * Provides a Swing account picker that works either as a typeable text field with autocompletion
 * or as a read-only label, each paired with a button that opens a suggestion popup. Typing feeds
 * the AccountCompleter, which matches text through CategorySuggestion and shows results in a
 * lazily created CategorySuggestionsPanel. Enter, focus loss or a table commit turn the
 * highlighted entry into selectedAccount. Changes to selectedAccount go through setSelectedAccount
 * or the completer's selectAcct, which refresh the shown text and, when the account differs,
 * notify the registered ItemListeners. When no account matches and creation is enabled, the typed
 * text is kept in newCategory and handed to a modal CreateAccountWizard.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.suggestion.CategorySuggestion;
import com.pelnovia.apps.md.view.gui.AccountTreeCellRenderer;
import com.pelnovia.apps.md.view.gui.CreateAccountWizard;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.awt.GridC;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableCellEditor;

public class AccountSelector
  extends JPanel
  implements ItemSelectable, ActionListener
{
  /**
   * Margin given to the text field by setEmbeddedMode.
   */
  private static final Insets defaultMargin = new Insets(1, 1, 1, 1);
  private PelnoviaGUI mdGUI;
  private AccountBook book;
  /**
   * Stays null until something selects an account; the constructors only record defaultAccount and
   * do not select it.
   */
  private Account selectedAccount = null;
  private AcctFilter acctSearch;
  private Account defaultAccount;
  /**
   * Holds ItemListener objects in the order they were added; the same listener can be added twice
   * and is then called twice.
   */
  private ArrayList listeners = new ArrayList();
  /**
   * True shows the text field, false shows the read-only label; changed only by setTypeable, and
   * focus requests are ignored while false.
   */
  private boolean typeableAccount = true;
  /**
   * Placeholder text painted when the field or label is empty and unfocused, and used as the field
   * text when no account is selected.
   */
  private String nullEntryLabel = null;
  /**
   * Stored inverted by setNullSelectionAllowed; while true, attempts to select null are ignored
   * and unknown names fall back to defaultAccount.
   */
  private boolean disallowNullSelection = true;
  private boolean suppressFullNamesInPopup = false;
  private boolean showIconInLabel = true;
  private boolean canCreateCategories = false;
  private AccountTreeCellRenderer renderer;
  private JTextField textField;
  private JLabel accountLabel;
  private JButton selectorButton;
  private boolean editingAcctName = false;
  private ArrayList extraActions = null;
  /**
   * Lets the inner cell editor return this panel as its editing component.
   */
  private AccountSelector thisObj = this;
  /**
   * Only read by updateEditor when an account is selected; null falls back to the default text
   * foreground.
   */
  private Color textFg = null;
  /**
   * Non-blank means the last typed text matched nothing and will become a new category on Enter or
   * focus loss; blank means no creation is pending.
   */
  private String newCategory = "";
  private CategorySuggestion categorySuggestions;
  /**
   * Null until the button is pressed or the field first gains focus.
   */
  private CategorySuggestionsPanel categorySuggestionsPanel;
  private CreateAccountWizard createAccountDialog;
  private boolean showSuggestionsOnFocus = true;
  
  public void setCanCreateCategories(boolean canCreateCategories)
  {
    this.canCreateCategories = canCreateCategories;
  }
  
  /**
   * The default account is the first account under root, in iterator order, that the filter
   * matches, or null when none does.
   */
  public AccountSelector(PelnoviaGUI mdGUI, Account root, AcctFilter search)
  {
    this(mdGUI, root, search, getFirstMatchUnderAccount(root, search));
  }
  
  public AccountSelector(PelnoviaGUI mdGUI, AccountBook book, AcctFilter search)
  {
    this(mdGUI, book, search, getFirstMatchUnderAccount(book.getRootAccount(), search));
  }
  
  public AccountSelector(PelnoviaGUI mdGUI, Account root, AcctFilter search, Account defaultAccount)
  {
    this(mdGUI, root.getBook(), search, defaultAccount);
  }
  
  /**
   * Main constructor: builds the suggestion source on the same filter, the placeholder-painting
   * field and label, and the selector button, and lays out the field with the button to its right;
   * the label is only added by setTypeable(false).
   */
  public AccountSelector(final PelnoviaGUI mdGUI, AccountBook book, AcctFilter search, Account defaultAccount)
  {
    super(new GridBagLayout());
    this.mdGUI = mdGUI;
    this.book = book;
    acctSearch = search;
    this.defaultAccount = defaultAccount;
    
    categorySuggestions = new CategorySuggestion(this.book, search);
    
    textField = new JTextField()
    {
      public String toString()
      {
        return "acct sel text field";
      }
      
      protected void processFocusEvent(FocusEvent evt)
      {
        if (nullEntryLabel != null) {
          switch (evt.getID())
          {
          // 1004 and 1005 are the AWT focus-gained and focus-lost IDs; repainting then makes the
          // placeholder disappear or reappear with focus.
          case 1004: 
          case 1005: 
            repaint();
            break;
          }
        }
        super.processFocusEvent(evt);
      }
      
      public void paintComponent(Graphics g)
      {
        super.paintComponent(g);
        
        Color oldColor = g.getColor();
        if (nullEntryLabel == null) {
          return;
        }
        if (isFocusOwner()) {
          return;
        }
        if (getText().trim().length() > 0) {
          return;
        }
        // draw the null entry label as a placeholder while the field is empty and unfocused
        g.setColor(mdGUI.getColors().headerBorder);
        int xshift = 0;
        int yshift = 0;
        Insets margins = getMargin();
        if (margins != null)
        {
          xshift += margins.left;
          yshift += margins.bottom;
        }
        margins = getInsets();
        if (margins != null)
        {
          xshift += margins.left;
          yshift += margins.bottom;
        }
        // The baseline sits above the bottom by the font descent plus the bottom margin and inset,
        // e.g. height 20, descent 4, margin bottom 1, inset bottom 2 gives y = 13.
        g.drawString(
          nullEntryLabel, 
          margins.left, 
          getHeight() - g.getFontMetrics().getDescent() - yshift);
        g.setColor(oldColor);
      }
    };
    // The button shows only a tinted icon: no content fill, no background and a small empty
    // border.
    selectorButton = new JButton(mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector.png", mdGUI
      .getColors().defaultTextForeground));
    selectorButton.putClientProperty("JButton.buttonType", "toolbar");
    selectorButton.setBorder(new EmptyBorder(2, 4, 2, 4));
    selectorButton.setContentAreaFilled(false);
    selectorButton.setBackground(null);
    selectorButton.setOpaque(false);
    renderer = new AccountTreeCellRenderer(mdGUI);
    
    accountLabel = new JLabel(" ")
    {
      public String toString()
      {
        return "acct sel label";
      }
      
      public void paintComponent(Graphics g)
      {
        super.paintComponent(g);
        
        Color oldColor = g.getColor();
        if (nullEntryLabel == null) {
          return;
        }
        if (isFocusOwner()) {
          return;
        }
        if (getText().trim().length() > 0) {
          return;
        }
        g.setColor(mdGUI.getColors().headerBorder);
        int yshift = 0;
        Insets margins = getInsets();
        if (margins != null) {
          yshift += margins.bottom;
        }
        // Same placeholder rule as the text field, offset only by the label's own insets.
        g.drawString(
          nullEntryLabel, 
          margins.left, 
          getHeight() - g.getFontMetrics().getDescent() - yshift);
        g.setColor(oldColor);
      }
    };
    accountLabel.setOpaque(false);
    setOpaque(false);
    add(selectorButton, GridC.getc(2, 0).fillboth());
    add(textField, GridC.getc(1, 0).wx(1.0F).fillboth());
    // The completer's constructor also registers it as a focus listener, so one object handles
    // both typing and focus.
    textField.getDocument().addDocumentListener(new AccountCompleter());
    textField.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent evt)
      {
        int keyCode = evt.getKeyCode();
        // Up (38) and Down (40) without modifiers move the highlight, but only while a popup
        // exists and is active.
        if ((keyCode == 38) && (evt.getModifiers() == 0))
        {
          // categorySuggestionsPanel is only assigned once the selector button is pressed or the
          // field gains focus, so it may still be null here.
          if ((categorySuggestionsPanel != null) && (categorySuggestionsPanel.isActive())) {
            categorySuggestionsPanel.scroll(evt);
          }
        }
        else if ((keyCode == 40) && (evt.getModifiers() == 0))
        {
          if ((categorySuggestionsPanel != null) && (categorySuggestionsPanel.isActive())) {
            categorySuggestionsPanel.scroll(evt);
          }
        }
        else if (keyCode == 27)
        {
          if ((isCreatingNewCategory()) && (categorySuggestionsPanel != null)) {
            categorySuggestionsPanel.dismiss();
          }
          resetNewCategory();
        }
        else if ((keyCode == 10) && (categorySuggestionsPanel != null) && 
          (categorySuggestionsPanel.isActive()))
        {
          String selectedAccountName = categorySuggestionsPanel.getHighlightedCategory();
          if (isCreatingNewCategory()) {
            createNewCategory();
          } else {
            setSelectedAccountByName(selectedAccountName);
          }
          resetNewCategory();
          categorySuggestionsPanel.dismiss();
          // turn the Enter into a Tab so focus moves on to the next field
          evt.setKeyCode(9);
          textField.dispatchEvent(evt);
          // The rewritten event has already been dispatched as a Tab, so consuming it stops
          // further handling of the original key press.
          evt.consume();
        }
      }
    });
    // Clicking the label acts like the button, but only while the button is enabled.
    accountLabel.addMouseListener(new MouseAdapter()
    {
      public String toString()
      {
        return "acct sel mouse listener";
      }
      
      public void mouseClicked(MouseEvent evt)
      {
        if (selectorButton.isEnabled()) {
          selectorButtonPressed();
        }
      }
    });
    selectorButton.addActionListener(this);
  }
  
  public Account getRootAccount()
  {
    return book.getRootAccount();
  }
  
  public AccountBook getBook()
  {
    return book;
  }
  
  public void setShowSuggestionsOnFocus(boolean show)
  {
    showSuggestionsOnFocus = show;
  }
  
  public void setShowFullAccountName(boolean showFullAccountName)
  {
    renderer.setShowFullAccountName(showFullAccountName);
  }
  
  public void setSuppressFullNamesInPopup(boolean suppressFullNamesInPopup)
  {
    this.suppressFullNamesInPopup = suppressFullNamesInPopup;
  }
  
  public void addKeyListener(KeyListener listener)
  {
    textField.addKeyListener(listener);
  }
  
  /**
   * Null counts as contained only when null selection is allowed; any other account is tested
   * against the current filter.
   */
  public boolean containsAccount(Account acct)
  {
    if (acct == null) {
      return !disallowNullSelection;
    }
    return acctSearch.matches(acct);
  }
  
  public void setNullEntryLabel(String nullEntryLabel)
  {
    this.nullEntryLabel = nullEntryLabel;
    renderer.setNullEntryLabel(nullEntryLabel);
    repaint();
  }
  
  private AccountCellEditor editor = null;
  
  /**
   * Created once per selector and reused, so every table using it edits through this same panel
   * and its selection.
   */
  public AccountCellEditor toCellEditor()
  {
    if (editor == null) {
      editor = new AccountCellEditor();
    }
    return editor;
  }
  
  public void setNullSelectionAllowed(boolean allowed)
  {
    disallowNullSelection = (!allowed);
  }
  
  public void setShowIconInLabel(boolean showIconInLabel)
  {
    this.showIconInLabel = showIconInLabel;
  }
  
  private void resetNewCategory()
  {
    newCategory = "";
  }
  
  /**
   * Only non-blank text counts as a pending category; resetNewCategory stores the empty string.
   */
  public boolean isCreatingNewCategory()
  {
    return !StringUtils.isBlank(newCategory);
  }
  
  /**
   * Creates the pending category and clears it afterwards, so a second call with nothing pending
   * passes an empty name to the wizard.
   */
  public void createNewCategory()
  {
    createNewCategory(newCategory);
    resetNewCategory();
  }
  
  /**
   * A name with a colon is split at the first colon; if the part before it names an existing
   * account, the rest is created beneath it, e.g. "Food:Snacks" with Food present opens the wizard
   * for "Snacks" under Food, otherwise the full text is used under the root.
   */
  private void createNewCategory(String catName)
  {
    Account rootAccount = selectedAccount != null ? selectedAccount.getRootAccount() : book.getRootAccount();
    if (catName.contains(":"))
    {
      String[] categories = catName.split(":", 2);
      Account parentCategory = rootAccount.getAccountByName(categories[0]);
      if (parentCategory != null)
      {
        rootAccount = parentCategory;
        catName = categories[1];
      }
    }
    // The wizard only offers expense and income types; being modal, setVisible blocks until it
    // closes.
    createAccountDialog = new CreateAccountWizard(null, rootAccount, mdGUI, catName, new Account.AccountType[] {
      Account.AccountType.EXPENSE, 
      Account.AccountType.INCOME });
    createAccountDialog.setModal(true);
    createAccountDialog.setVisible(true);
    
    Account newAccount = createAccountDialog.getNewAccount();
    // If the wizard produced no account the current selection is left unchanged.
    if (newAccount != null) {
      setSelectedAccount(newAccount, true);
    }
  }
  
  public class AccountCellEditor
    extends AbstractCellEditor
    implements TableCellEditor
  {
    /**
     * By default a cell needs a double click before editing starts.
     */
    private int clickCountToStart = 2;
    
    public AccountCellEditor() {}
    
    /**
     * Loads the cell value into the selector: null or an unrecognised type selects null, which is
     * ignored while null selection is disallowed, and a String is looked up by name with the
     * default-account fallback.
     */
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
      if (value == null) {
        setSelectedAccount(null, false);
      } else if ((value instanceof String)) {
        setSelectedAccountByName((String)value);
      } else if ((value instanceof Account)) {
        setSelectedAccount((Account)value, false);
      } else {
        System.err.println("Warning: unknown value for acct=" + value + "; class=" + value.getClass());
        setSelectedAccount(null, false);
      }
      return thisObj;
    }
    
    public void setClickCountToStart(int clickCount)
    {
      clickCountToStart = clickCount;
    }
    
    /**
     * Mouse events start editing only after enough clicks; other events use the base-class rule.
     */
    public boolean isCellEditable(EventObject e)
    {
      if ((e instanceof MouseEvent)) {
        return ((MouseEvent)e).getClickCount() >= getClickCountToStart();
      }
      return super.isCellEditable(e);
    }
    
    public int getClickCountToStart()
    {
      return clickCountToStart;
    }
    
    /**
     * The committed value is whatever the selector holds when editing stops.
     */
    public Object getCellEditorValue()
    {
      return getSelectedAccount();
    }
  }
  
  /**
   * JPanel's constructor calls updateUI before accountLabel is assigned, so the null check is
   * needed.
   */
  public void updateUI()
  {
    super.updateUI();
    if (accountLabel != null) {
      accountLabel.repaint();
    }
  }
  
  /**
   * Passes the enabled state to each child; the null checks cover calls made before the children
   * exist.
   */
  public void setEnabled(boolean enabled)
  {
    if (textField != null) {
      textField.setEnabled(enabled);
    }
    if (accountLabel != null) {
      accountLabel.setEnabled(enabled);
    }
    if (selectorButton != null) {
      selectorButton.setEnabled(enabled);
    }
  }
  
  /**
   * Rebuilds the layout from scratch: typeable mode puts the field in column 1 with the button on
   * its right, label mode puts the label there with the button on its left.
   */
  public synchronized void setTypeable(boolean typeable)
  {
    typeableAccount = typeable;
    remove(textField);
    remove(accountLabel);
    remove(selectorButton);
    if (typeable)
    {
      add(textField, GridC.getc(1, 0).wx(1.0F).fillboth());
      setSelectorButtonPosition(4);
      selectorButton.setIcon(mdGUI.getImages().getIconWithColor(
        "/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png", getForeground()));
    }
    else
    {
      add(accountLabel, GridC.getc(1, 0).wx(1.0F).fillboth());
      setSelectorButtonPosition(2);
      selectorButton.setIcon(mdGUI.getImages().getIconWithColor(
        "/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png", getForeground()));
    }
  }
  
  /**
   * 2 moves the button to column 0, left of the text; 4 moves it to column 2, on the right; any
   * other value changes nothing.
   */
  public void setSelectorButtonPosition(int position)
  {
    switch (position)
    {
    case 2: 
      remove(selectorButton);
      add(selectorButton, GridC.getc(0, 0).fillboth());
      break;
    case 4: 
      remove(selectorButton);
      add(selectorButton, GridC.getc(2, 0).fillboth());
      break;
    }
  }
  
  public void setForeground(Color c)
  {
    super.setForeground(c);
    if (textField != null) {
      textField.setForeground(c);
    }
    if (accountLabel != null) {
      accountLabel.setForeground(c);
    }
  }
  
  /**
   * The field becomes opaque only when a colour is given, so null lets the parent show through.
   */
  public void setTextBgColor(Color c)
  {
    if (textField != null)
    {
      textField.setBackground(c);
      textField.setOpaque(c != null);
    }
  }
  
  /**
   * Only stores the colour; it is applied the next time updateEditor runs with a non-null account.
   */
  public void setTextFgColor(Color c)
  {
    if (textField != null) {
      textFg = c;
    }
  }
  
  public void setTextBorder(Border b)
  {
    if (textField != null) {
      textField.setBorder(b);
    }
  }
  
  public void setTextFont(Font f)
  {
    if (textField != null) {
      textField.setFont(f);
    }
  }
  
  /**
   * Only KeyListeners are attached, to both the field and the button; other listener types are
   * ignored.
   */
  public void addEditingListener(EventListener e)
  {
    if ((e instanceof KeyListener))
    {
      if (textField != null) {
        textField.addKeyListener((KeyListener)e);
      }
      if (selectorButton != null) {
        selectorButton.addKeyListener((KeyListener)e);
      }
    }
  }
  
  public void requestFocus()
  {
    if (typeableAccount) {
      textField.requestFocus();
    }
  }
  
  /**
   * In label mode nothing takes focus and false is returned.
   */
  public boolean requestFocusInWindow()
  {
    if (typeableAccount) {
      return textField.requestFocusInWindow();
    }
    return false;
  }
  
  /**
   * True when any child or the panel itself owns focus.
   */
  public boolean hasEditFocus()
  {
    if ((textField != null) && (textField.isFocusOwner())) {
      return true;
    }
    if ((accountLabel != null) && (accountLabel.isFocusOwner())) {
      return true;
    }
    if ((selectorButton != null) && (selectorButton.isFocusOwner())) {
      return true;
    }
    return isFocusOwner();
  }
  
  /**
   * Copies the array into a new list; a null array yields an empty list.
   */
  public void setExtraActions(MDAction[] actions)
  {
    ArrayList newActions = new ArrayList();
    for (int i = 0; (actions != null) && (i < actions.length); i++) {
      newActions.add(actions[i]);
    }
    extraActions = newActions;
  }
  
  public void setRegisterMode(RegTxnEditor editor)
  {
    setEmbeddedMode();
    editor.applyEditorUI(textField);
  }
  
  /**
   * Places the button on the right and gives it the field's background and foreground so both read
   * as one control; the button is made non-focusable only when PelnoviaGUI.javaVersion exceeds the
   * threshold.
   */
  public void setEmbeddedMode()
  {
    remove(selectorButton);
    add(selectorButton, GridC.getc(2, 0).fillboth());
    Color bg = textField.getBackground();
    Color fg = textField.getForeground();
    if (PelnoviaGUI.javaVersion > 100400000) {
      selectorButton.setFocusable(false);
    }
    accountLabel.setOpaque(false);
    textField.setBorder(PelnoviaLAF.emptyBorder);
    textField.setMargin(defaultMargin);
    selectorButton.setIcon(mdGUI.getImages().getIconWithColor(
      "/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png", fg));
    selectorButton.setOpaque(true);
    selectorButton.setBackground(bg);
    selectorButton.setBorder(new EmptyBorder(2, 4, 2, 4));
    setBackground(bg);
  }
  
  /**
   * The filter reaches the suggestion source before the default is selected; selecting a null
   * default is ignored while null selection is disallowed.
   */
  public void setAccountFilter(AcctFilter search, Account defaultAcct)
  {
    acctSearch = search;
    defaultAccount = defaultAcct;
    
    categorySuggestions.setFilter(search);
    
    setSelectedAccount(defaultAcct, true);
  }
  
  /**
   * Lists the root's sub-accounts chosen by the filter; full names are shown only in typeable mode
   * when not suppressed.
   */
  void selectorButtonPressed()
  {
    categorySuggestionsPanel = getCategorySuggestionsPanel();
    
    List<Account> accounts = book.getRootAccount().getSubAccounts(acctSearch);
    categorySuggestionsPanel.showSuggestedAccounts(accounts, typeableAccount && !suppressFullNamesInPopup);
  }
  
  /**
   * Built on first use with the extra actions current at that moment.
   */
  public CategorySuggestionsPanel getCategorySuggestionsPanel()
  {
    if (categorySuggestionsPanel == null) {
      categorySuggestionsPanel = new CategorySuggestionsPanel(this, extraActions, mdGUI, 6);
    }
    return categorySuggestionsPanel;
  }
  
  /**
   * Shares newText and caretPos between the synchronized setters and run, which applies them to
   * the field later on the event thread through invokeLater.
   */
  private class AccountCompleter
    implements DocumentListener, FocusListener, Runnable
  {
    private Account newAccount;
    private String newText = null;
    /**
     * A negative value means no update is pending, and run then does nothing.
     */
    private int caretPos = -1;
    
    AccountCompleter()
    {
      textField.addFocusListener(this);
    }
    
    /**
     * Selecting all text makes the first keystroke replace it; the popup then lists every filter
     * match with the current account highlighted.
     */
    public void focusGained(FocusEvent evt)
    {
      textField.select(0, textField.getText().length());
      if ((textField != null) && (showSuggestionsOnFocus))
      {
        List<Account> accounts = AccountUtil.allMatchesForSearch(book.getRootAccount(), acctSearch);
        categorySuggestionsPanel = getCategorySuggestionsPanel();
        categorySuggestionsPanel.showSuggestedAccounts(accounts, typeableAccount && !suppressFullNamesInPopup);
        
        categorySuggestionsPanel.setHighlightedCategory(getSelectedAccount());
        return;
      }
    }
    
    /**
     * On focus loss either schedules creation of the pending category or commits the popup's
     * highlighted name, then schedules the caret to move to the end of the text.
     */
    public void focusLost(FocusEvent evt)
    {
      if (isCreatingNewCategory())
      {
        // An open wizard takes focus itself; returning here avoids opening a second one.
        if ((createAccountDialog != null) && (createAccountDialog.isVisible())) {
          return;
        }
        categorySuggestionsPanel.dismiss();
        
        // Creation runs after the current focus event has finished, since the wizard blocks while
        // shown.
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            createNewCategory(newCategory);
            resetNewCategory();
          }
        });
      }
      else
      {
        if ((categorySuggestionsPanel != null) && (categorySuggestionsPanel.isActive()))
        {
          String selectedAccountName = categorySuggestionsPanel.getHighlightedCategory();
          setSelectedAccountByName(selectedAccountName);
          categorySuggestionsPanel.dismiss();
        }
        // With zero selected characters caretPos equals the text length, so run places the caret
        // at the end with nothing selected.
        selectAcct(selectedAccount, 0);
      }
    }
    
    /**
     * Selects the whole formatted name: for "Food" selChars is 4, caretPos 0, and run selects 0 to
     * 4.
     */
    private synchronized void selectAcct(Account acct)
    {
      selectAcct(acct, acctSearch.format(acct).length());
    }
    
    /**
     * Sets the selection directly, without updateEditor; the field text changes only when the
     * scheduled run executes, and listeners hear of a change before that.
     */
    private synchronized void selectAcct(Account acct, int selChars)
    {
      newAccount = acct;
      boolean wasChanged = newAccount != selectedAccount;
      selectedAccount = acct;
      newText = acctSearch.format(acct);
      caretPos = (newText.length() - selChars);
      runOnEventThread();
      if (wasChanged) {
        itemStateChanged();
      }
    }
    
    public void run()
    {
      synchronized (this)
      {
        if ((newText == null) || (caretPos < 0)) {
          return;
        }
        // Setting the text only when it differs avoids firing document events, and so another
        // round of matching, for unchanged text.
        boolean isDifferent = !textField.getText().equals(newText);
        if (isDifferent) {
          textField.setText(newText);
        }
        // While a category is pending or the popup is active, the typed text is left unselected.
        if ((!isCreatingNewCategory()) && 
          (!categorySuggestionsPanel.isActive())) {
          textField.select(caretPos, newText.length());
        }
        if (isDifferent) {
          textField.repaint();
        }
        newAccount = null;
      }
    }
    
    private void runOnEventThread()
    {
      SwingUtilities.invokeLater(this);
    }
    
    private synchronized void setNewText(String newText, int caretPos)
    {
      this.newText = newText;
      this.caretPos = caretPos;
      runOnEventThread();
    }
    
    public void changedUpdate(DocumentEvent evt) {}
    
    /**
     * Only single-character deletions, such as a Backspace, re-run matching; larger removals leave
     * the popup as it is.
     */
    public void removeUpdate(DocumentEvent evt)
    {
      if (evt.getLength() == 1) {
        insertUpdate(evt);
      }
    }
    
    public void insertUpdate(DocumentEvent evt)
    {
      if (textField == null) {
        return;
      }
      // Marks that the user is editing; cleared only when matches are shown in the popup.
      editingAcctName = true;
      String stringToMatch = textField.getText();
      // Newlines are stripped before matching, though newCategory keeps the raw text.
      List<Account> accounts = categorySuggestions.findMatches(stringToMatch.replace("\n", ""));
      if (accounts.size() > 0)
      {
        // Matches are shown only when the popup exists and the field has focus; otherwise nothing
        // changes, including any pending category.
        if ((categorySuggestionsPanel != null) && (textField.hasFocus()))
        {
          categorySuggestionsPanel.showSuggestedAccounts(accounts, typeableAccount && !suppressFullNamesInPopup);
          resetNewCategory();
          editingAcctName = false;
        }
      }
      else if (canCreateCategories)
      {
        // no match: offer to create a new category with the typed name
        ArrayList<String> strings = new ArrayList<>(1);
        strings.add(" " + mdGUI.getStr("create_cat") + " \"" + stringToMatch + "\"");
        if ((categorySuggestionsPanel != null) && (textField.hasFocus())) {
          categorySuggestionsPanel.showSuggestedStrings(strings);
        }
        // Recorded even when the popup is not shown, so Enter or focus loss can still create it.
        newCategory = stringToMatch;
      }
    }
  }
  
  /**
   * Copies selectedAccount into the field, label and button icon; editingAcctName is forced true
   * during the update and restored afterwards.
   */
  private final synchronized void updateEditor()
  {
    if ((textField == null) || (accountLabel == null)) {
      return;
    }
    Account acct = selectedAccount;
    boolean oldEditingFlag = editingAcctName;
    editingAcctName = true;
    if (acct == null)
    {
      textField.setForeground(mdGUI.getColors().headerBorder);
      accountLabel.setForeground(mdGUI.getColors().headerBorder);
      // A focused field gets empty text so the user can type without first clearing the
      // placeholder.
      String label = textField.isFocusOwner() ? "" : nullEntryLabel;
      
      if (label == null) {
        label = "";
      }
      textField.setText(label);
      accountLabel.setIcon(null);
      accountLabel.setText(label);
    }
    else
    {
      Color fg = textFg != null ? textFg : mdGUI.getColors().defaultTextForeground;
      textField.setForeground(fg);
      accountLabel.setForeground(fg);
      selectorButton.setIcon(mdGUI.getImages().getIconWithColor(
        "/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png", fg));
      
      String label = acctSearch.format(acct);
      // The root account shows the localised "home" string in the field, while the label keeps the
      // filter's formatted name.
      if (acct.getAccountType().equals(Account.AccountType.ROOT)) {
        textField.setText(mdGUI.getStr("home"));
      } else {
        textField.setText(label);
      }
      // The caret goes to the start so the beginning of a long name stays visible.
      textField.setCaretPosition(0);
      
      accountLabel.setText(label);
      accountLabel.setIcon(showIconInLabel ? mdGUI.getImages().getIconForAccount(acct) : null);
    }
    editingAcctName = oldEditingFlag;
    repaint();
  }
  
  /**
   * Returns the default even when a null default was ignored and the selection did not change.
   */
  public Account selectDefaultAccount()
  {
    setSelectedAccount(defaultAccount, true);
    return defaultAccount;
  }
  
  /**
   * Selects the first account in iterator order that the filter matches; if none matches, the
   * current selection is returned unchanged.
   */
  public Account selectFirstAccount()
  {
    Iterator iter = AccountUtil.getAccountIterator(book.getRootAccount());
    while (iter.hasNext())
    {
      Account acct = (Account)iter.next();
      if (acctSearch.matches(acct))
      {
        setSelectedAccount(acct);
        return acct;
      }
    }
    return selectedAccount;
  }
  
  /**
   * Change is judged by reference; the display is refreshed when asked or when the field is empty,
   * and listeners are told only of a real change.
   */
  public void setSelectedAccount(Account acct, boolean updateEditor)
  {
    if ((acct == null) && (disallowNullSelection)) {
      return;
    }
    boolean wasChanged = acct != selectedAccount;
    selectedAccount = acct;
    if ((updateEditor) || (textField.getText().length() == 0)) {
      updateEditor();
    }
    if (wasChanged) {
      itemStateChanged();
    }
  }
  
  public void setSelectedAccount(Account acct)
  {
    setSelectedAccount(acct, true);
  }
  
  /**
   * An unknown name selects null when allowed, otherwise falls back to the default account.
   */
  public void setSelectedAccountByName(String acctName)
  {
    Account acct = book.getRootAccount().getAccountByName(acctName);
    if ((acct == null) && (disallowNullSelection)) {
      selectDefaultAccount();
    } else {
      setSelectedAccount(acct, true);
    }
  }
  
  public void selectText() {
    textField.requestFocus();
    textField.selectAll();
  }
  
  public Account getSelectedAccount()
  {
    return selectedAccount;
  }
  
  /**
   * Always a one-element array, whose element is null when nothing is selected.
   */
  public Object[] getSelectedObjects() { return new Account[] { selectedAccount }; }
  
  public void actionPerformed(ActionEvent evt)
  {
    if (evt.getSource().equals(selectorButton)) {
      selectorButtonPressed();
    }
  }
  
  /**
   * Null listeners are ignored; removal drops only the first matching entry.
   */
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
  
  /**
   * Sends ITEM_STATE_CHANGED (701) marked SELECTED (1) even when the new selection is null,
   * calling listeners in the order they were added on the calling thread.
   */
  void itemStateChanged()
  {
    ItemEvent evt = new ItemEvent(this, 701, selectedAccount, 1);
    
    Iterator it = listeners.iterator();
    while (it.hasNext()) {
      ((ItemListener)it.next()).itemStateChanged(evt);
    }
  }
  
  /**
   * Discards any pending category name without creating it.
   */
  public void goneAway()
  {
    resetNewCategory();
  }
  
  /**
   * Static because the constructors call it inside this(...) before the instance exists; it
   * returns the first match in iterator order or null.
   */
  private static Account getFirstMatchUnderAccount(Account acct, AcctFilter search)
  {
    Iterator it = AccountUtil.getAccountIterator(acct);
    while (it.hasNext())
    {
      Account subacct = (Account)it.next();
      if (search.matches(subacct)) {
        return subacct;
      }
    }
    return null;
  }
}
