/*
 * A modal settings dialog for a QIF import. It collects the date field order, the decimal
 * separator, whether the file was downloaded and the destination account, and writes them into the
 * importer's FileImportSpec. The constructor seeds each control from the spec, builds a filtered
 * and sorted account list, and lays out the form. Clicking an account either marks it as the
 * single import target or, through the inner renderer's hit test, opens a popup that stages type
 * and currency overrides in two maps. Those staged overrides reach the accounts only when
 * saveSettings runs from the import action, and showImportWindow returns confirmedInput once
 * setVisible returns.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.AddressBookEntry;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.txtimport.ImportDataSourceType;
import com.zaltaria.pelnovia.model.txtimport.ImportDateFieldOrder;
import com.pelnovia.apps.md.controller.fileimport.FileImportSpec;
import com.pelnovia.apps.md.controller.fileimport.QIFFileImporter;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * Screen that allows the user to enable/disable a variety of format
 * options that are applied automatically to QIF files.
 */
@SuppressWarnings("serial")
public class QIFImportSettingsWindow extends SecondaryDialog implements OKButtonListener {
  /**
   * The order of this list matches the date combo box entries, and saveSettings maps the selected
   * index back through it, so the two must stay aligned.
   */
  private static final List<ImportDateFieldOrder> DATE_FORMATS = ImportDateFieldOrder.allFields();

  // File that the user is importing
  private QIFFileImporter importer;

  /**
   * Shared with the importer: saveSettings and target-account clicks write straight into this
   * object rather than into a copy.
   */
  private FileImportSpec spec;
  private final MDImages mdImages;
  private final MDColors colors;
  private JComboBox<String> dateFormatChoice;
  private JComboBox<String> decCharChoice;
  private JList<Account> destAccountList;
  private JCheckBox downloadedTxnsBox;
  private QIFAccountRenderer renderer;
  /**
   * The account selected when the dialog opens; componentShown scrolls to it, and it may differ
   * from the spec's target when that account is not selectable.
   */
  private Account defaultAcct = null;
  /**
   * Pending per-account changes chosen in the popup. The renderer and the popup read these first
   * so the UI shows staged values before saveSettings applies them.
   */
  private Map<Account, CurrencyType> overrideCurrencies = new HashMap<>();
  private Map<Account, Account.AccountType> overrideTypes = new HashMap<>();

  /**
   * Set to true only in doImport after saveSettings succeeds; showImportWindow reports it to the
   * caller.
   */
  private boolean confirmedInput = false;
  /**
   * Rejects accounts that are inactive or have an inactive parent, and any type not in the spec's
   * possible types. It decides the list contents, the fallback default and which clicked accounts
   * can become the target.
   */
  private final AcctFilter selectableAccountFilter;

  public QIFImportSettingsWindow(PelnoviaGUI mdGUI, Frame parentFrame, QIFFileImporter importer) {
    super(mdGUI, parentFrame, mdGUI.getStr("import_qif_header"), true);
    this.importer = importer;
    this.spec = importer.getSpec();
    mdImages = mdGUI.getImages();
    colors = mdGUI.getColors();

    // The window's close box does nothing, so confirmedInput changes only through doImport or
    // buttonPressed.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

    GridBagLayout gridbag = new GridBagLayout();
    JPanel mainPanel = new JPanel(gridbag);
    mainPanel.setBorder(new EmptyBorder(20, 20, 10, 20));
    getContentPane().add(mainPanel);

    // setup the options we need and initialize them from the import spec
    boolean wasDownloaded = spec.getSourceType() == ImportDataSourceType.DOWNLOADED;
    // Starts checked only when the spec says DOWNLOADED. On save it maps back to DOWNLOADED or
    // MIGRATED_FROM_ANOTHER_APP, so any other source type in the spec is overwritten.
    downloadedTxnsBox = new JCheckBox(mdGUI.getStr("file_was_downloaded"), wasDownloaded);

    dateFormatChoice = new JComboBox<>();
    for (ImportDateFieldOrder dateFormat : DATE_FORMATS) {
      dateFormatChoice.addItem(mdGUI.getResources().getString(dateFormat));
    }
    // When the spec's order is not in the list, indexOf gives -1, so the first format is shown and
    // is written back on save.
    int dateOrderIdx = DATE_FORMATS.indexOf(spec.getDateFieldOrder());
    if (dateOrderIdx >= 0) {
      dateFormatChoice.setSelectedIndex(dateOrderIdx);
    } else {
      dateFormatChoice.setSelectedIndex(0);
    }

    decCharChoice = new JComboBox<>(new String[]{mdGUI.getStr("decimal_point_."), mdGUI.getStr("decimal_point_,")});
    // Any decimal character other than '.' selects the comma entry; for example ';' shows as index
    // 1 and is saved back as ','.
    decCharChoice.setSelectedIndex(spec.getDecimalChar() == '.' ? 0 : 1);

    boolean investmentsOnly = spec.hasSingleTargetAccount() && Account.AccountType.INVESTMENT.equals(spec.getTargetAccount().getAccountType());

    final List<Account.AccountType> possibleTypes = spec.getPossibleAccountTypes();
    defaultAcct = spec.getTargetAccount();
    selectableAccountFilter = new AcctFilter() {
      @Override
      public boolean matches(Account acct) {
        if (acct.getAccountOrParentIsInactive()) {
          return false;
        }
        return possibleTypes.contains(acct.getAccountType());
      }

      @Override
      public String format(Account acct) {
        return acct.getFullAccountName();
      }
    };

    // A missing or unselectable default is replaced by the first matching account in the book. The
    // spec's target changes only when the old target was non-null and not ROOT, a replacement
    // exists and the import has a single target. For example, an inactive bank target is swapped
    // for the first selectable account, while a ROOT target stays in the spec.
    if (defaultAcct == null || !selectableAccountFilter.matches(defaultAcct)) {
      boolean replaceTarget = defaultAcct != null && defaultAcct.getAccountType() != Account.AccountType.ROOT;
      defaultAcct = AccountUtil.firstMatchForSearch(importer.getBook().getRootAccount(), selectableAccountFilter);
      if (replaceTarget && defaultAcct != null && spec.hasSingleTargetAccount())
        spec.setTargetAccount(defaultAcct);
    }

    List<Account> destAccounts = AccountUtil.allMatchesForSearch(importer.getBook(), selectableAccountFilter);

    // check any specially-provided accounts
    for(Account acct: importer.getImportableAccounts()) {
      if (!destAccounts.contains(acct) && selectableAccountFilter.matches(acct)) {
        destAccounts.add(acct);
      }
    }

    // make sure accounts are sorted prior to adding the default account if it wasn't in the list
    // otherwise, we'll end up with it jumping around
    destAccounts.sort(AccountUtil.ACCOUNT_TYPE_NAME_COMPARATOR);

    // The default is prepended after sorting, so it sits at index 0 instead of taking a sorted
    // position.
    if (defaultAcct != null && !destAccounts.contains(defaultAcct)) {
      destAccounts.add(0, defaultAcct);
		}

    // The list model is built from an array copy of destAccounts in the same order, which keeps
    // indexOf in componentShown consistent with list indices.
    destAccountList = new JList<>(destAccounts.toArray(new Account[0]));
    destAccountList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    destAccountList.setVisibleRowCount(8);
    // The renderer is kept in a field so handleClickOnAccount can reuse it for hit-testing clicks.
    destAccountList.setCellRenderer(renderer = new QIFAccountRenderer());
    if (defaultAcct != null) {
      destAccountList.setSelectedValue(defaultAcct, true);
    }

    OKButtonPanel okButtonPanel = new OKButtonPanel(mdGUI, this, 3);
    okButtonPanel.setOKAction(new MDAction(mdGUI, "import", evt -> doImport()));

    int y = 0;

    // Picks the description text depending on whether the import goes to one account or several.
    String msgStr = mdGUI.getStr(spec.hasSingleTargetAccount()
        ? "import_single_acct_desc"
        : "import_multiple_settings_desc");

    JTextPanel descPanel = new JTextPanel(msgStr);
    descPanel.setAlignmentX(0.5f);

    // Description
    mainPanel.add(descPanel, GridC.getc(0, y++).colspan(2).fillboth().bottomInset(22));

    // Account choice panel
    int rowHeight = Math.max(160, destAccountList.getHeight() + 8);
    mainPanel.add(new JLabel(mdGUI.getStr("import_into_acct") + ": "), GridC.getc(0, y).label());
    mainPanel.add(new JScrollPane(destAccountList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), GridC.getc(1, y).field().wxy(1, 1).fillboth());
    // The strut shares the list's cell to force a minimum row height. Before layout the list's
    // height is 0, so rowHeight is normally 160. The extra y++ skips one more grid row.
    mainPanel.add(Box.createVerticalStrut(rowHeight), GridC.getc(1, y++)); y++;
    mainPanel.add(new JLabel(mdGUI.getStr("qif_datefmt") + ": "), GridC.getc(0, y).label());
    mainPanel.add(dateFormatChoice, GridC.getc(1, y++).field());
    mainPanel.add(new JLabel(mdGUI.getStr("decimal_char") + ": "), GridC.getc(0, y).label());
    mainPanel.add(decCharChoice, GridC.getc(1, y++).field());

    // The checkbox appears only for single-target imports not already marked downloaded. When
    // hidden, its initial state is still saved.
    if (!wasDownloaded && spec.hasSingleTargetAccount()) {
      mainPanel.add(downloadedTxnsBox, GridC.getc(1, y++).field());
    }

    // Vertical spacing
    mainPanel.add(Box.createVerticalStrut(16), GridC.getc(0, y++).wy(1));

    // Buttons at the bottom
    mainPanel.add(okButtonPanel, GridC.getc(0, y++).wx(1.0f).colspan(3).fillx());

    // Mouse releases go to handleClickOnAccount first; the default handling runs only when it
    // returns false, that is, when no popup was shown.
    destAccountList.addMouseListener(new MouseAdapter() {
      public void mouseReleased(MouseEvent e) {
        if (!handleClickOnAccount(e)) {
          super.mouseReleased(e);
        }
      }
    });

    // initialize size of the window
    try {
      // Exceptions from pack are ignored. The final size is the preferred size plus 20 pixels of
      // width.
      pack();
    } catch (Exception e1) {
      // pass
    }
    Dimension prefSz = getPreferredSize();
    AwtUtil.setupWindow(this, prefSz.width + 20, prefSz.height, getParent());
    suppressEscKeyClosingWindow();

    destAccountList.addComponentListener(new ComponentListener() {

      @Override
      public void componentResized(ComponentEvent e) {
      }

      @Override
      public void componentMoved(ComponentEvent e) {
      }

      @Override
      public void componentShown(ComponentEvent e) {
        // Scrolls the default account into view when the list is shown, skipping index 0 because
        // that row is already at the top. A non-null defaultAcct is always in destAccounts, so the
        // index is never -1.
        if (defaultAcct != null) {
          int destIdx = destAccounts.indexOf(defaultAcct);
          if (destIdx != 0) {
            destAccountList.ensureIndexIsVisible(destIdx);
          }
        }

      }

      @Override
      public void componentHidden(ComponentEvent e) {
      }
    });
  }

  /** Opens up the import window and returns true if the user approved the import, or false
      if the user cancelled the import */
  public boolean showImportWindow() {
    // Returns confirmedInput as it stands once setVisible returns; it is true only after the
    // import action ran.
    setVisible(true);
    return confirmedInput;
  }

  public void isNowVisible() {
    super.isNowVisible();
    transferFocus();
    // getSelectedIndex is -1 when nothing is selected, for example when no account passed the
    // filter, so no scrolling happens then.
    int selectedIdx = destAccountList.getSelectedIndex();
    if (selectedIdx >= 0) {
      Rectangle itemRect = destAccountList.getCellBounds(selectedIdx, selectedIdx);
      destAccountList.scrollRectToVisible(itemRect);
    }
  }

  /** Initializes the import settings based on the current UI elements */
  private boolean saveSettings() {
    // The combo always has a selection from the constructor, so the index is within DATE_FORMATS.
    spec.setDateFieldOrder(DATE_FORMATS.get(dateFormatChoice.getSelectedIndex()));
    spec.setDecimalChar(decCharChoice.getSelectedIndex() == 0 ? '.' : ',');
    spec.setSourceType(downloadedTxnsBox.isSelected() ?
            ImportDataSourceType.DOWNLOADED : ImportDataSourceType.MIGRATED_FROM_ANOTHER_APP);

    // first, update the account type if necessary
    for (Account acct : overrideTypes.keySet()) {
      // Type overrides are applied before currency overrides. Neither touches accounts whose
      // entries were never chosen in the popup.
      acct.setAccountType(overrideTypes.get(acct));
    }

    for (Account acct : overrideCurrencies.keySet()) {
      acct.setCurrencyType(overrideCurrencies.get(acct));
    }

    // saving any changes
    Set<Account> modifiedAccts = new HashSet<>(overrideCurrencies.keySet());
    // The union means an account with both a type and a currency override is synced only once.
    modifiedAccts.addAll(overrideTypes.keySet());

    for (Account acct : modifiedAccts) {
      acct.syncItem();
    }

    // This always returns true, so doImport always closes the dialog as confirmed.
    return true;
  }

  /**
   * Returns true only when a context popup was shown. A plain click in single-target mode on a
   * selectable account makes that account the spec's target and repaints to move the tick mark.
   */
  public boolean handleClickOnAccount(MouseEvent e) {
    Point releasePoint = e.getPoint();
    // locationToIndex returns -1 only for an empty list; otherwise it returns the nearest row, so
    // a click below the last row acts on the last account.
    int loc = destAccountList.locationToIndex(releasePoint);
    if (loc < 0) {
      return false;
    }
    Account account = destAccountList.getModel().getElementAt(loc);
    if (account == null) {
      return false;
    }

    // Configures the shared renderer for this row as selected and focused, so its label positions
    // are current when the click's x coordinate is tested.
    QIFAccountRenderer thisRenderer = (QIFAccountRenderer)renderer.getListCellRendererComponent(destAccountList, account, loc, true, true);
    boolean shouldShowPopup = thisRenderer.shouldMouseEventTriggerPopup(e);
    if (!shouldShowPopup) {
      if (spec.hasSingleTargetAccount()) {
        // set this as the default account
        if (selectableAccountFilter.matches(account)) {
          spec.setTargetAccount(account);
          destAccountList.repaint();
        }
      }
      return false;
    }

    // display a popup menu
    final List<Account.AccountType> compatibleTypes;
    // Bank, credit card, asset and liability accounts may switch among those four types or
    // INVESTMENT. INVESTMENT and every other type get a one-item list, so canChangeTypes is false
    // and no type section appears.
    switch(account.getAccountType()) {
      case BANK:
      case CREDIT_CARD:
      case ASSET:
      case LIABILITY:
        compatibleTypes = List.of(
            Account.AccountType.BANK,
            Account.AccountType.CREDIT_CARD,
            Account.AccountType.ASSET,
            Account.AccountType.LIABILITY,
            Account.AccountType.INVESTMENT
            );
        break;
        
      case INVESTMENT:
        compatibleTypes = List.of(Account.AccountType.INVESTMENT);
        break;

      default:
        compatibleTypes = List.of(account.getAccountType());
        break;
    }
    final boolean canChangeTypes = compatibleTypes.size() > 1;
    // Currency can change only on accounts with no transactions that are not SECURITY; a bank
    // account with 0 transactions qualifies, one with 3 does not.
    final boolean canChangeCurrency = (account.getTxnCount() <= 0 && account.getAccountType() != Account.AccountType.SECURITY);

    JPopupMenu menu = new JPopupMenu();
    // Disabled title item. If neither section applies, the popup shows just this name.
    menu.add(account.getFullAccountName()).setEnabled(false);

    {
      if (canChangeTypes) {
        // Uses the staged override when present, so reopening the popup shows the pending choice
        // rather than the stored type.
        final Account.AccountType currentType = overrideTypes.getOrDefault(account, account.getAccountType());
        menu.addSeparator();
        menu.add(mdGUI.getStr("account_type")).setEnabled(false);

        ButtonGroup typeGroup = new ButtonGroup();
        for (Account.AccountType type : compatibleTypes) {
          JRadioButtonMenuItem typeItem = new JRadioButtonMenuItem(new MDAction(null, mdGUI.getResources().getAccountType(type)) {
            @Override
            public void actionPerformed(ActionEvent evt) {
              // Only stages the choice; the account itself changes when saveSettings runs.
              overrideTypes.put(account, type);
            }
          });
          if (currentType == type) {
            typeItem.setSelected(true);
          }
          typeGroup.add(typeItem);
          menu.add(typeItem);
        }
      }

      // set the currency
      if (canChangeCurrency) {
        menu.addSeparator();
        menu.add(mdGUI.getStr("currency")).setEnabled(false);
        ButtonGroup currGroup = new ButtonGroup();

        // Lists visible currencies of the CURRENCY kind, sorted by name.
        List<CurrencyType> currencies = account.getBook().getCurrencies().getAllCurrencies().stream()
            .filter(c -> c.getCurrencyType() == CurrencyType.Type.CURRENCY)
            .filter(c -> !c.getHideInUI())
            .sorted((c1, c2) -> c1.getName().compareTo(c2.getName()))
            .collect(Collectors.toList());

        CurrencyType currentType = overrideCurrencies.getOrDefault(account, account.getCurrencyType());
        for (final CurrencyType type: currencies) {
          if (type.getCurrencyType() != CurrencyType.Type.CURRENCY){
            continue;
          }
          JRadioButtonMenuItem currItem = new JRadioButtonMenuItem(new MDAction(null, type.getName()) {
            public void actionPerformed(ActionEvent evt) {
              overrideCurrencies.put(account, type);
            }
          });
          // Compared by reference against the staged or current currency to preselect its item.
          if (currentType == type) {
            currItem.setSelected(true);
          }
          currGroup.add(currItem);
          menu.add(currItem);
        }
      }
    }


    // Shows the popup in a heavyweight window and places it at the release point in list
    // coordinates.
    menu.setLightWeightPopupEnabled(false);
    menu.show(destAccountList, releasePoint.x, releasePoint.y);

    return true;
  }


  /**
   * saveSettings must run before confirmedInput is set, so the spec and accounts are updated
   * before the caller sees a confirmed result.
   */
  private void doImport() {
    if (saveSettings()) {
      confirmedInput = true;
      goAway();
    }
  }

  public void buttonPressed(int answerCode) {
    // Code 0 imports and code 2 cancels with confirmedInput false; other codes are ignored and
    // leave the dialog open.
    if (answerCode == 0) {
      doImport();
    } else if (answerCode == 2) {
      confirmedInput = false;
      goAway();
    }
  }

  /**
   * A single panel is reused to paint every row. It reads the outer window's override maps and the
   * spec's target, so staged types and currencies and the tick mark appear immediately.
   */
  private class QIFAccountRenderer extends JPanel implements ListCellRenderer<Account> {
    public int imageHeight;
    public int preferredHeight = 44;
    private boolean showFullAccountName = true;
    private Object listItem = null;
    private Account account = null;
    private String acctName, acctType, acctCurr;
    private OvalBorder leftOvalBorder = new OvalBorder(true, false);
    private OvalBorder rightOvalBorder = new OvalBorder(false, true);
    private boolean drawAcctType = true;
    private Font defaultFont = null;
    private Font smallFont = null;
    private String nullEntryLabel = "";

    private JLabel defaultLabel; // marks the current target account
    private JLabel accountLabel;

    private JLabel accountTypeLabel;
    private JLabel accountCurrLabel;

    public QIFAccountRenderer() {
      super(new GridBagLayout());
      setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));

      accountLabel = new JLabel(" ");
      accountCurrLabel = new JLabel(" ", SwingConstants.LEFT);
      accountTypeLabel = new JLabel(" ", SwingConstants.RIGHT);
      accountCurrLabel.setBorder(rightOvalBorder);
      accountTypeLabel.setBorder(leftOvalBorder);
      defaultLabel = new JLabel(mdImages.getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/glyph_tick.png", colors.defaultTextForeground));

			// In single-target mode the tick and a 44-pixel strut share cell (0,0), which reserves
			// the column width even when the tick is hidden.
			if (spec.hasSingleTargetAccount()) {
				// only show these icons when we're trying to import to a single account
				add(defaultLabel, GridC.getc(0, 0).rightInset(8));
				add(Box.createHorizontalStrut(44), GridC.getc(0, 0).rightInset(8));
			}
      add(accountLabel, GridC.getc(1, 0).wxy(1, 1).fillboth());
      add(accountTypeLabel, GridC.getc(2, 0));
      add(accountCurrLabel, GridC.getc(3, 0));

      imageHeight = mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_summary.png").getIconHeight();
      setPreferredSize(new Dimension(320, preferredHeight));
      setMinimumSize(new Dimension(100, preferredHeight));
    }

    public void setNullEntryLabel(String nullEntryLabel) {
      this.nullEntryLabel = nullEntryLabel;
    }

    /**
     * Runs only while defaultFont is null, which is after construction or after updateUI.
     * preferredHeight becomes the larger of the icon and font heights plus 14; for example, a
     * 16-pixel icon and 15-pixel font give 30. The type and currency labels use a font one point
     * smaller.
     */
    private void initFont(Font font) {
      if (defaultFont == null) {
        defaultFont = UIManager.getFont("Label.font");
        if (defaultFont == null) {
          defaultFont = font;
        }
        preferredHeight = Math.max(imageHeight, this.getFontMetrics(defaultFont).getHeight()) + 2 + 4 + 2 + 6;
        smallFont = defaultFont.deriveFont(Font.PLAIN, defaultFont.getSize() - 1);
        accountCurrLabel.setFont(smallFont);
        accountTypeLabel.setFont(smallFont);
      }
    }

    /**
     * Clearing the cached fonts makes initFont recompute sizes for the new look and feel on the
     * next paint.
     */
    public void updateUI() {
      defaultFont = null;
      smallFont = null;
      super.updateUI();
    }
    
    /**
     * A String item is resolved by name under the current account. Account items and unresolved
     * names pass through unchanged.
     */
    private Object getAccountFromListItem(Object listItem) {
      if(listItem instanceof String) {
        Account acct = mdGUI.getCurrentAccount().getAccountByName(String.valueOf(listItem));
        if(acct != null) {
          listItem = acct;
        }
      }
      return listItem;
    }

    public Component getListCellRendererComponent(JList<? extends Account> list, Account value, int index, boolean isSelected, boolean isFocused) {
      initFont(accountLabel.getFont());

      this.listItem = getAccountFromListItem(value);
      this.account = this.listItem instanceof Account ? (Account)this.listItem : null;
      if(this.account != null) {
				if(this.account.getAccountType() == Account.AccountType.ROOT) {
          this.acctName = this.account.getBook().getName();
				} else {
					this.acctName = (showFullAccountName? this.account.getFullAccountName() : this.account.getIndentedName());
				}
        // Type and currency labels prefer staged overrides over the account's stored values.
        final Account.AccountType accountType = overrideTypes.getOrDefault(account, account.getAccountType());
        this.acctType =  mdGUI.getResources().getShortAccountType(accountType);
        this.acctCurr = overrideCurrencies.getOrDefault(this.account, this.account.getCurrencyType()).getIDString();
      } else {
        // Handles non-account items: null shows nullEntryLabel, and known types show a name or
        // description.
        this.acctName = (this.listItem==null?"":String.valueOf(listItem));
        this.acctType = "";
        this.acctCurr = "";
        if(this.listItem == null) {
          this.acctName = nullEntryLabel;
        } else if(this.listItem instanceof MDAction) {
          this.acctName = ((MDAction)this.listItem).getName();
        } else if(this.listItem instanceof AbstractTxn) {
          this.acctName = ((AbstractTxn)this.listItem).getDescription();
        } else if(this.listItem instanceof AddressBookEntry) {
          this.acctName = ((AddressBookEntry)this.listItem).getName();
        } else {
          this.acctName = String.valueOf(this.listItem);
        }
      }

      this.accountLabel.setText(this.acctName);
      if (isSelected) {
        // The icon comes from the account's stored type, not a staged override; when selected, it
        // is tinted with the selection foreground.
        this.accountLabel.setIcon(mdImages.getIconWithColor(MDImages.getIconPathForAccountType(account.getAccountType()), colors.sidebarSelectedFG));
      } else {
        this.accountLabel.setIcon(mdImages.getIconForAccount(account));
      }
			Color fgColor = (isSelected? colors.sidebarSelectedFG : colors.defaultTextForeground);
      this.accountTypeLabel.setText(this.acctType);
      this.accountCurrLabel.setText(this.acctCurr);

      // Reference comparison with the spec's target decides whether the tick mark shows on this
      // row.
      boolean isDefault = account != null && account == QIFImportSettingsWindow.this.spec.getTargetAccount();

      if (isDefault) {
        defaultLabel.setVisible(true);
        defaultLabel.setIcon(mdImages.getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/glyph_tick.png", fgColor));
      } else {
        defaultLabel.setVisible(false);
      }

      // Backgrounds cover three cases: selected and focused, selected but unfocused, and not
      // selected.
      setBackground(isSelected ? (isFocused? colors.listSelectionBG : colors.sidebarUFSelectedBG) : colors.listBackground);

      this.leftOvalBorder.setOvalColor(fgColor, null);
      this.rightOvalBorder.setOvalColor(fgColor, null);
      this.accountTypeLabel.setForeground(fgColor);
      this.accountCurrLabel.setForeground(fgColor);
      this.accountLabel.setForeground(fgColor);
      // Lays out the labels for this row's text so the panel is sized correctly before it is
      // painted or hit-tested.
      this.validate();

      return this;
    }

    /**
     * A popup is triggered by the platform popup trigger, Ctrl, button 2, or a click at or right
     * of the left edge of either the type or the currency label. For example, with the type label
     * starting at x=220, a click at x=230 opens the menu.
     */
    public boolean shouldMouseEventTriggerPopup(MouseEvent e) {
      if (e.isPopupTrigger()) {
        return true;
      }

      if (e.isControlDown() || e.getButton() == 2) {
        return true;
      }

      // test to see if the event happened on a label or not
      Point p = e.getPoint();
      if (p.x >= accountTypeLabel.getX() || p.x >= accountCurrLabel.getX()) {
        return true;
      }
      return false;
    }

  }

}
