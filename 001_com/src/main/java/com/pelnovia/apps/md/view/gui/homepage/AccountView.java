/*
 * Builds and maintains a home-page section that lists the accounts of one account type with their
 * balances and a converted grand total. Subclasses supply the account type and two preference
 * keys. getGUIView lazily creates a single ViewPanel, and setActive attaches or detaches that
 * panel as an account and currency listener on the book. Model events and look-and-feel changes
 * call refresh, which feeds a collapsing refresher that eventually runs reallyRefresh to clear and
 * rebuild the rows by recursing down the account tree. Clicking the header toggles the collapsed
 * state, and pressing the balance-type label picks which balance is shown; both choices are kept
 * in user preferences.
 */
package com.pelnovia.apps.md.view.gui.homepage;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.Account.AccountType;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.CurrencyListener;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.pelnovia.apps.md.controller.BalanceType;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.MDFonts;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.CollapsibleRefresher;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkListener;

import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public abstract class AccountView implements HomePageView {
  protected PelnoviaGUI  mdGUI;
  private   ViewPanel      view     = null;
  /**
   * Kept even while no panel exists, so a panel built later can start listening at once (see the
   * end of the ViewPanel constructor).
   */
  private   boolean        active   = false;
  /**
   * Insets shared by left-aligned name labels and right-aligned amount labels; the 14-pixel side
   * padding matches the insets used when account rows are added.
   */
  public static final Border nameBorder = new EmptyBorder(3, 14, 3, 0);
  public static final Border amountBorder = new EmptyBorder(3, 0, 3, 14);

  public AccountView(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
  }

  /**
   * Type whose top-level accounts this section lists; also used to filter incoming model events.
   */
  protected abstract AccountType getAccountType();
  /**
   * Preference key that stores the ordinal of the chosen BalanceType.
   */
  protected abstract String getBalanceTypePref();
  /**
   * Preference key for whether the section is expanded; it defaults to true when unset.
   */
  protected abstract String getSectionExpandedPref();

  /**
   * Returns the cached panel, building it on first use; the second null check inside the lock
   * keeps two concurrent first callers from each building a panel. The book argument matters only
   * on that first build, so later calls with another book get the old panel until reset.
   */
  public JComponent getGUIView(AccountBook book) {
    if(view != null) {
      return view;
    } else {
      synchronized(this) {
        if(view == null) {
          view = new AccountView.ViewPanel(book, getAccountType());
        }
        return view;
      }
    }
  }
  /**
   * The flag is stored even without a panel; with a panel, activating registers listeners and
   * refreshes, while deactivating only unregisters.
   */
  public void setActive(boolean active) {
    this.active = active;
    if(view != null) {
      if(active) {
        view.activate();
      } else {
        view.deactivate();
      }
    }
  }
  public void refresh() {
    if (view!=null) view.refresh();
  }

  private String getBalStr(BalanceType balType) { return mdGUI.getStr(balType.getResourceKey()); }

  /**
   * Deactivates first so the old panel's listeners are removed from the book before it is dropped;
   * the next getGUIView call then builds a new panel.
   */
  public synchronized void reset() {
    setActive(false);
    view = null;
  }

  /**
   * Holds a header (section name plus balance-type selector), a list of AccountRow components and
   * a total line, and owns the mutable display state: the chosen balance type, the expansion flag
   * and the running row index.
   */
  private class ViewPanel extends JPanel implements JLinkListener, CurrencyListener, AccountListener, MouseListener{
    private final String   TOGGLE_BAL_TYPE = "TB";
    private AccountBook book;
    private CurrencyTable currencyTable;
    private JPanel       listPanel;
    private JLabel headerLabel, balTypeLabel, totalValLabel;
    private BalanceType balanceType = BalanceType.CURRENT_BALANCE;
    /**
     * Next free grid row in listPanel; reset to 0 before each rebuild and advanced by each row
     * added.
     */
    private int             currentRow = 0;
    private boolean         expanded = true;
    /**
     * Decimal separator used when formatting amounts; it is reread from preferences on each
     * rebuild.
     */
    private char           dec = '.';
    private UserPreferences prefs;
    private MDColors colors;
    private MDFonts  fonts;
    private MDAction toggleAccountAction, selectAccountAction;
    private int             maxBaseline = 0;

    ViewPanel(AccountBook book, AccountType acctType) {
      prefs = mdGUI.getPreferences();
      this.book = book;
      colors = mdGUI.getColors();
      fonts = mdGUI.getFonts();
      if(book == null) {
        System.err.println("Constructing new ViewPanel with null Account");
        Thread.dumpStack();
      }
      currencyTable = book.getCurrencies();
      // The balance type is stored as an ordinal; CURRENT_BALANCE's ordinal is the fallback when
      // nothing is stored.
      balanceType = BalanceType.fromInt(prefs.getIntSetting(getBalanceTypePref(), balanceType.ordinal()));
      //init the preferences..
      expanded = prefs.getBoolSetting(getSectionExpandedPref(), true);
      GridBagLayout   gridbag = new GridBagLayout();
      setLayout(gridbag);
      setOpaque(false);

      listPanel = new JPanel(gridbag);
      JPanel headerPanel = new JPanel(new GridBagLayout());
      headerPanel.setOpaque(false);
      headerLabel = new JLabel(" ", JLabel.LEFT);
      headerLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
      headerLabel.setFont(fonts.header);
      headerLabel.setBorder(nameBorder);

      balTypeLabel =  new JLabel(" ", JLabel.RIGHT);
      balTypeLabel.setFont(fonts.defaultText);
      balTypeLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
      balTypeLabel.setIcon(mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png", colors.secondaryTextFG));

      balTypeLabel.setBorder(amountBorder);
      JPanel totalPanel = new JPanel(new GridBagLayout());
      totalPanel.setOpaque(false);

      totalValLabel = new JLabel(" ", JLabel.RIGHT);
      totalValLabel.setForeground(colors.defaultTextForeground);
      totalValLabel.setFont(fonts.mono.deriveFont(fonts.mono.getSize2D() * 1.1f));

      // Grid rows: 0 is the header, 1 the account list, 3 the total, and 4 a strut that takes all
      // extra vertical weight so the content stays at the top.
      add(headerPanel,    GridC.getc().xy(0,0).wx(1.0f).fillx());
      headerPanel.add(headerLabel,    GridC.getc().xy(0,0).wx(1.0f).fillx().west());
      headerPanel.add(balTypeLabel,  GridC.getc().xy(1,0));

      add(listPanel,      GridC.getc().xy(0,1).wx(1.0f).colspan(2).fillboth());
      add(totalPanel,     GridC.getc().xy(0,3).wx(1.0f).fillx());
      totalPanel.add(totalValLabel,  GridC.getc().xy(1,0).wx(1.0f).fillx().rightInset(14));
      add(Box.createVerticalStrut(2), GridC.getc().xy(0,4).wy(1.0f));

      setBorder(PelnoviaLAF.homePageBorder);
      listPanel.setOpaque(false);


      // The event source is the Account itself; with the platform accelerator held the account
      // opens in a new window, otherwise it is selected in the current one.
      selectAccountAction = new MDAction(mdGUI, null) {
        public void actionPerformed(ActionEvent evt) {
          Object target = evt.getSource();
          if(target instanceof Account) {
            if((evt.getModifiers() & PelnoviaGUI.ACCELERATOR_MASK) != 0) {
              mdGUI.selectAccountNewWindow((Account)target, AwtUtil.getFrame(ViewPanel.this));
            }
            else {
              mdGUI.selectAccount((Account)target);
            }
          }
        }
      };
      // Flips the account's stored gui_expand_subaccts flag (default true), rebuilds synchronously
      // so the plus or minus change shows at once, then saves the book's local storage so the
      // choice persists.
      toggleAccountAction = new MDAction(mdGUI, null) {
        public void actionPerformed(ActionEvent evt) {
          Object target = evt.getSource();
          if(target!=null && target instanceof Account acct) {
            if(acct.getPreferenceBoolean("gui_expand_subaccts", true)) {
              acct.setPreference("gui_expand_subaccts", false);
            } else {
              acct.setPreference("gui_expand_subaccts", true);
            }
            reallyRefresh();
            acct.getBook().getLocalStorage().save();
          }
        }
      };

      // start listening right away if the view was activated before this panel existed
      if(active) {
        activate();
      }

      // One listener serves both labels; the handlers tell them apart by event source.
      headerLabel.addMouseListener(this);
      balTypeLabel.addMouseListener(this);
    }

    /**
     * Registers for account and currency changes, then queues a refresh so the panel catches up
     * with anything that changed while it was inactive.
     */
    void activate() {
      book.addAccountListener(this);
      book.getCurrencies().addCurrencyListener(this);
      refresh();
    }

    void deactivate() {
      book.removeAccountListener(this);
      book.getCurrencies().removeCurrencyListener(this);
    }

    // collapses several queued refresh() calls into a single reallyRefresh()
    private CollapsibleRefresher refresher = new CollapsibleRefresher(new Runnable() {
      public void run() { reallyRefresh(); }
    });

    /**
     * Does nothing while the GUI suspends refreshes. The null check matters because JPanel's
     * constructor calls updateUI before the refresher field initializer has run.
     */
    void refresh() {
      if(mdGUI.getSuspendRefreshes()) {
        return;
      }
      if(refresher!=null) refresher.enqueueRefresh();
    }

    public void updateUI() {
      super.updateUI();

      // rebuild the rows so they pick up the new look and feel
      refresh();
    }

    /**
     * Rebuilds the list from scratch: clears the rows, picks the header triangle, walks the
     * account tree while accumulating a base-currency total, then shows or hides the section
     * depending on whether any scanned account counts as valid.
     */
    @SuppressWarnings("DataFlowIssue")
    void reallyRefresh() {
      listPanel.removeAll();
      if(book == null) return;
      dec = mdGUI.getMain().getPreferences().getDecimalChar();

      headerLabel.setForeground(colors.secondaryTextFG);
      balTypeLabel.setForeground(colors.secondaryTextFG);

      if(expanded) {
        headerLabel.setIcon(mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_down.png", headerLabel.getForeground()));
      }
      else {
        headerLabel.setIcon(mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_right.png", headerLabel.getForeground()));
      }
      // make sure we update the total...
      CurrencyType baseCurr = book.getCurrencies().getBaseType();
      AmountWrapper amountWrapper = new AmountWrapper(baseCurr, 0);
      // Both counters must be reset before the walk, since addAccounts reads currentRow to decide
      // when the list has grown too long.
      currentRow   = 0;
      tooManyAccounts = false;
      // filter is true only for the root's direct children, so only top-level accounts of this
      // type are picked, while their sub-accounts are included whatever their type. When
      // collapsed, showIt is false, so no rows are added but the total and validity are still
      // computed.
      addAccounts(book.getRootAccount(), amountWrapper, getAccountType(), true, expanded);

      if(tooManyAccounts) {
        JLabel tooManyLabel = new JLabel(mdGUI.getStr("too_many_accts_wtype"));
        tooManyLabel.setFont(fonts.defaultText);
        tooManyLabel.setForeground(colors.defaultTextForeground);
        listPanel.add(tooManyLabel, GridC.getc(0, currentRow++).wx(1.0f).fillboth());
      }
      // The whole section is hidden when no scanned account is active and also either not hidden
      // or carrying a non-zero balance.
      if(!amountWrapper.hasValidAccts) {
        setVisible(false);
      }
      else {
        setVisible(true);
        headerLabel.setText(AccountView.this.toString());
        balTypeLabel.setText(getBalStr(balanceType));
        if(expanded) {
          listPanel.add(Box.createVerticalStrut(10), GridC.getc().xy(0,currentRow));
        }
        totalValLabel.setText(baseCurr.formatFancy(amountWrapper.amount, dec));
        // The colour follows the sign of the total, and zero counts as positive.
        if(amountWrapper.amount<0) totalValLabel.setForeground(mdGUI.getColors().negativeBalFG);
        else                       totalValLabel.setForeground(mdGUI.getColors().positiveBalFG);
      }

      // Invalidates this panel, then repaints and revalidates each ancestor so a changed row count
      // resizes the home-page layout.
      java.awt.Container parent = getParent();
      invalidate();
      while (parent!=null) {
        parent.repaint();
        parent.validate();
        parent = parent.getParent();
      }
    }

    /**
     * Places one row at the next grid row and hands it both shared actions, which expect an
     * Account as their event source.
     */
    private AccountRow addAcctRow(String acctLabel, String sharesLabel, String balLabel, long amt, int indentDepth, Object target) {
      AccountRow accountRow = new AccountRow(mdGUI, acctLabel, indentDepth, sharesLabel, balLabel, amt, target, toggleAccountAction, selectAccountAction);
      listPanel.add(accountRow, GridC.getc(0,currentRow++).fillboth().wx(1.0f).leftInset(14).rightInset(14));
      return accountRow;
    }

    /**
     * Set during a walk once currentRow exceeds 150 and never cleared until the next rebuild, so
     * later rows are skipped and a notice label is appended.
     */
    private boolean tooManyAccounts=false;

    /**
     * Recursive walk over parentAcct's children. For each child it adds the child's own converted
     * balance to the running total, adds a row if shown, recurses into its sub-accounts, then sets
     * the row's plus or minus prefix.
     */
    private final void addAccounts(Account parentAcct, AmountWrapper aw, AccountType acctType, boolean filter, boolean showIt) {
      long parentBalance = getBalance(balanceType, parentAcct);
      // An investment account's own balance is its cash; when non-zero it gets a separate row at
      // the parent's depth, ahead of the security sub-accounts.
      if(showIt && parentAcct.getAccountType()==AccountType.INVESTMENT && parentBalance!=0) {
        addAcctRow(mdGUI.getStr("invst_cash_balance"), null, parentAcct.getCurrencyType().formatFancy(parentBalance, dec), parentBalance, parentAcct.getDepth(), parentAcct);
      }

      ArrayList<AccountRow> accountRows = new ArrayList<>();
      for (Account account: parentAcct.getSubAccounts()) {
        boolean showAccount = showIt;
        if(filter && account.getAccountType() != acctType) continue;
        CurrencyType currency = account.getCurrencyType();
        // The row value is the subtree total in the account's own currency; for example, a parent
        // holding 100 with one child holding 50 in the same currency shows 150.
        long totalBal = getAccountValue(account, currency);
        if(aw!=null) {
          // Only the account's own balance enters the total, because descendants are added when
          // the recursion reaches them, so nothing is counted twice.
          aw.amount += currencyTable.convertValue(getBalance(balanceType, account), currency, aw.currency);
          aw.scannedAccount(account);
        }

        // stop adding rows once the list gets too long
        tooManyAccounts = tooManyAccounts || currentRow>150;

        // Hidden when the subtree totals zero and the account is marked hidden on the home page,
        // or when it or a parent is inactive; its sub-accounts are still walked for the total.
        if ((totalBal==0 && account.getHideOnHomePage()) || account.getAccountOrParentIsInactive()) {
          showAccount = false;
        }
        AccountRow thisAccountRow = null;
        if(showAccount && !tooManyAccounts) {
          String sharesStr = null;
          String amtStr;
          // For a security the subtree total is a share count; the amount shown is that count
          // converted into its relative_to_currid currency, falling back to the parent account's
          // currency.
          if(currency.getCurrencyType()==CurrencyType.Type.SECURITY) {
            sharesStr = currency.formatFancy(totalBal, dec);
            CurrencyType relCurr = currency.getCurrencyParameter(null, null, "relative_to_currid", parentAcct.getCurrencyType());
            long value = CurrencyUtil.convertValue(totalBal, currency, relCurr);
            amtStr = relCurr.formatFancy(value, dec);
          }
          else {
            amtStr = currency.formatFancy(totalBal, dec);
          }
          // Depth minus one indents the top-level accounts of this section at zero.
          thisAccountRow = addAcctRow(account.getAccountName(), sharesStr, amtStr, totalBal, account.getDepth()-1, account);
          accountRows.add(thisAccountRow);
        }

        // add the sub-accounts...
        int origRow = currentRow;
        // Sub-account rows appear only if this account's expand flag is set and its ancestors were
        // shown; the recursion runs even when they are hidden, so the total still covers them.
        boolean showSubAccounts = account.getPreferenceBoolean("gui_expand_subaccts", true);
        addAccounts(account, aw, acctType, false, showIt && showSubAccounts);

        // Minus only when expanded and the recursion actually added rows (currentRow moved); plus
        // whenever collapsed. Both require that this account's own row was added.
        if(showSubAccounts) {
          if(showAccount && currentRow!=origRow && !tooManyAccounts) thisAccountRow.setPrefix(AccountRow.AccountRowPrefix.MINUS);
        }
        else {
          if(showAccount && !tooManyAccounts) thisAccountRow.setPrefix(AccountRow.AccountRowPrefix.PLUS);
        }
      }
      // this is a little odd.  We want the parent account rows to have a bigger indent if any of the
      // children accounts have the prefix column enabled, so we need to keep track of the account rows that this
      // object added, so that if any of their children are expanded, then the prefix column will be shown for the
      // parent as well.  And if the prefix is shown for the parent, we want to make sure any children that don't
      // have a prefix are given an empty prefix so the their labels are indented properly in the layout.
      boolean prefixShown = false;
      for(AccountRow row : accountRows) {
        prefixShown = prefixShown || row.getPrefix() != AccountRow.AccountRowPrefix.NONE;
      }
      if(prefixShown) {
        for(AccountRow row : accountRows) {
          if(row.getPrefix() == AccountRow.AccountRowPrefix.NONE) {
            row.setPrefix(AccountRow.AccountRowPrefix.EMPTY);
          }
        }
      }
    }

    private final long getAccountValue(Account account) {
      return getAccountValue(account, account.getCurrencyType());
    }

    /**
     * Recursive subtree sum: each account's own balance is converted from its currency into the
     * requested one, so a mixed-currency subtree adds up in a single currency.
     */
    private final long getAccountValue(Account account, CurrencyType currency) {
      CurrencyType acctCurrency = account.getCurrencyType();
      long realBalance = currencyTable.convertValue(getBalance(balanceType, account), acctCurrency, currency);
      for (int i = 0; i < account.getSubAccountCount(); i++) {
        realBalance += getAccountValue(account.getSubAccount(i), currency);
      }
      return realBalance;
    }

    /**
     * With the extended accelerator mask held the account is shown through showObject; otherwise
     * it is selected.
     */
    public void linkActivated(Object link, InputEvent evt) {
      if (link instanceof Account) {
        if((evt.getModifiersEx() & PelnoviaGUI.ACCELERATOR_MASK_EX) != 0) {
          mdGUI.showObject((Account)link, true, this);
        }
        else {
          mdGUI.selectAccount((Account)link);
        }
      }
    }

    // --------------------------------------------------------------- Balance Type handling
    public void mousePressed(MouseEvent evt) {
      Object src = evt.getSource();
      // The balance-type menu opens on press, while the header toggles on release; presses and
      // releases on other sources are ignored.
      if(src == balTypeLabel) {
        showBalanceTypePopup();
      }
    }
    public void mouseReleased(MouseEvent evt) {
      Object src = evt.getSource();
      if(src == headerLabel) {
        toggleSectionExpanded();
      }
    }
    public void mouseExited(MouseEvent evt) { }
    public void mouseEntered(MouseEvent evt) {}
    public void mouseClicked(MouseEvent evt) {}

    /**
     * Builds a fresh three-item menu on each press. Each item saves its choice as an ordinal
     * preference but rebuilds only when the type actually changed, so picking the current type
     * just re-saves it.
     */
    private void showBalanceTypePopup() {
      JPopupMenu btMenu = new JPopupMenu();
      btMenu.add(new MDAction(mdGUI, BalanceType.CURRENT_BALANCE.getResourceKey()) {
        public void actionPerformed(ActionEvent evt) {
          BalanceType newBalance = BalanceType.CURRENT_BALANCE;
          boolean different = newBalance != balanceType;
          balanceType = newBalance;
          prefs.setSetting(getBalanceTypePref(), balanceType.ordinal());
          if(different) reallyRefresh();
        }
      });
      btMenu.add(new MDAction(mdGUI, BalanceType.BALANCE.getResourceKey()) {
        public void actionPerformed(ActionEvent evt) {
          BalanceType newBalance = BalanceType.BALANCE;
          boolean different = newBalance != balanceType;
          balanceType = newBalance;
          prefs.setSetting(getBalanceTypePref(), balanceType.ordinal());
          if(different) reallyRefresh();
        }
      });
      btMenu.add(new MDAction(mdGUI, BalanceType.CLEARED_BALANCE.getResourceKey()) {
        public void actionPerformed(ActionEvent evt) {
          BalanceType newBalance = BalanceType.CLEARED_BALANCE;
          boolean different = newBalance != balanceType;
          balanceType = newBalance;
          prefs.setSetting(getBalanceTypePref(), balanceType.ordinal());
          if(different) reallyRefresh();
        }
      });
      balTypeLabel.getLocation();
      // Opens the menu at the label's left edge, dropped down by the header's height.
      btMenu.show(balTypeLabel, 0, headerLabel.getHeight());
    }
    // ---------------------------------------------------------------

    private void toggleSectionExpanded() {
      // Saves the new state before the synchronous rebuild; a collapsed section still computes its
      // total.
      expanded = !expanded;
      prefs.setSetting(getSectionExpandedPref(), expanded);
      reallyRefresh();
    }

    /**
     * Any change to rates or currencies can alter converted amounts, so each such event queues a
     * refresh.
     */
    public void currencyTableModified(CurrencyTable currencyTable) {
      refresh();
    }

    public void accountModified(Account account) {
      // Only events for accounts of this section's type trigger a queued refresh.
      if(account.getAccountType() == getAccountType()) {
        refresh();
      }
    }
    public void accountBalanceChanged(Account account) {
      if(account.getAccountType() == getAccountType()) {
        refresh();
      }
    }
    public void accountDeleted(Account parentAccount, Account deletedAccount) {
      AccountType acctType = getAccountType();
      // A match on either side is enough, which covers removing an account of this type as well as
      // a child of one.
      if(parentAccount.getAccountType() == acctType || deletedAccount.getAccountType() == acctType) {
        refresh();
      }
    }
    public void accountAdded(Account parentAccount, Account newAccount) {
      AccountType acctType = getAccountType();
      if(parentAccount.getAccountType() == acctType || newAccount.getAccountType() == acctType) {
        refresh();
      }
    }
  }

  /**
   * Inactive accounts, or those under an inactive parent, contribute zero; BALANCE and any other
   * value fall through to the overall user balance.
   */
  public static long getBalance(BalanceType balType, Account acct) {
    if(acct.getAccountOrParentIsInactive()) return 0;
    switch(balType) {
      case CURRENT_BALANCE: return acct.getUserCurrentBalance();
      case CLEARED_BALANCE: return acct.getUserClearedBalance();
      default: return acct.getUserBalance();
    }
  }

  /**
   * Mutable accumulator shared across the recursive walk: a running total in one currency plus a
   * flag saying whether any scanned account makes the section worth showing.
   */
  class AmountWrapper {
    CurrencyType currency;
    long amount;
    boolean hasValidAccts = false;
    AmountWrapper(CurrencyType currType, long amount) {
      this.currency = currType;
      this.amount   = amount;
    }
    /**
     * Once true it stays true; an account counts if active and either not hidden or holding a
     * non-zero current, cleared or overall balance.
     */
    void scannedAccount(Account acct) {
      if(hasValidAccts) return;
      if(acct.getAccountOrParentIsInactive()) return;
      if(!acct.getHideOnHomePage()) {
        hasValidAccts = true;
      } else {
        // a hidden account still counts if any of its balances is non-zero
        if(acct.getUserCurrentBalance()!=0 || acct.getUserClearedBalance()!=0 || acct.getUserBalance()!=0) {
          hasValidAccts = true;
        }
      }
    }
  }
}
