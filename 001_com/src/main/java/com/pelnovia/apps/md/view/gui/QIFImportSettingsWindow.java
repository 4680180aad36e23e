/*
 * Shows a modal dialog where the user adjusts a QIF import spec before the import runs. The
 * settings are the date field order, the decimal character, the file encoding, the source type
 * and, when the spec has a single target, the destination account. The constructor copies the spec
 * into the controls and builds a filtered, sorted account list. A plain click on a row sets the
 * spec's target at once, while clicks on a row's type or currency area open a popup that records
 * per-account overrides in two maps. saveSettings writes the control values and those overrides
 * back when OK runs doImport, and showImportWindow reports whether that happened.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.Account.AccountType;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.AddressBookEntry;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.txtimport.ImportDataSourceType;
import com.zaltaria.pelnovia.model.txtimport.ImportDateFieldOrder;
import com.pelnovia.apps.md.controller.fileimport.FileImportSpec;
import com.pelnovia.apps.md.controller.fileimport.QIFFileImporter;
import com.pelnovia.apps.md.view.resources.Resources;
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

public class QIFImportSettingsWindow
  extends SecondaryDialog
  implements OKButtonListener
{

  /**
   * The combo box is filled in this list's order, so index i in dateFormatChoice always stands for
   * DATE_FORMATS.get(i), both when the choice is preselected and when it is saved.
   */
  private static final List<ImportDateFieldOrder> DATE_FORMATS = ImportDateFieldOrder.allFields();
  
  private QIFFileImporter importer;
  private FileImportSpec spec;
  
  private final MDImages mdImages;
  private final MDColors colors;
  private final MDStrings strings;
  private final Resources res;
  
  private JComboBox<String> dateFormatChoice;
  private JComboBox<String> decCharChoice;
  private JComboBox<String> encodingChoice;
  private JList<Account> destAccountList;
  private JCheckBox downloadedTxnsBox;
  
  /**
   * Account preselected in the list; stays null when the spec has no target and no account under
   * the root passes selectableAccountFilter.
   */
  private Account defaultAcct = null;

  
  /**
   * Pending per-account changes chosen in the popup; the renderer already shows them, but they
   * reach the accounts only in saveSettings, so Cancel leaves every account untouched.
   */
  private Map<Account,CurrencyType> overrideCurrencies = new HashMap<Account,CurrencyType>();
  private Map<Account,Account.AccountType> overrideTypes = new HashMap<Account,Account.AccountType>();
  

  /**
   * Set to true only in doImport after the settings are saved; showImportWindow returns it once
   * the dialog is gone.
   */
  private boolean confirmedInput = false;
  /**
   * Accepts an account only if neither it nor a parent is inactive and its type is one of the
   * spec's possible account types.
   */
  private final AcctFilter selectableAccountFilter;
    
  public QIFImportSettingsWindow(
      final PelnoviaGUI mdGUI,
      Frame parentFrame,
      final QIFFileImporter importer)
  {
    super(mdGUI, parentFrame, mdGUI.strings().import_qif_header, true);

    this.importer = importer;
    this.spec = importer.getSpec();
    this.mdImages = mdGUI.getImages();
    this.colors = mdGUI.getColors();
    this.res = mdGUI.getResources();
    this.strings = res.strings();
    Resources res = mdGUI.getResources();


    // The window's close button does nothing by itself; the dialog is dismissed through
    // buttonPressed or doImport, which call goAway.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    
    GridBagLayout gridbag = new GridBagLayout();
    JPanel mainPanel = new JPanel(gridbag);
    mainPanel.setBorder(new EmptyBorder(20, 20, 10, 20));
    getContentPane().add(mainPanel);
    
    // Besides the checkbox's initial state, this decides whether the checkbox is added to the
    // layout at all.
    boolean wasDownloaded = (spec.getSourceType() == 
        ImportDataSourceType.DOWNLOADED);
    downloadedTxnsBox = new JCheckBox(strings.file_was_downloaded, wasDownloaded);
    
    dateFormatChoice = new JComboBox<String>();
    for(ImportDateFieldOrder dateFormat : DATE_FORMATS) {
      dateFormatChoice.addItem(mdGUI.getResources().getString(dateFormat));
    }
    // indexOf gives -1 when the spec's order is not in DATE_FORMATS, and the first format is then
    // selected.
    int dateOrderIdx = DATE_FORMATS.indexOf(spec.getDateFieldOrder());
    if(dateOrderIdx >= 0)
      dateFormatChoice.setSelectedIndex(dateOrderIdx);
    else
      dateFormatChoice.setSelectedIndex(0);
    decCharChoice = new JComboBox<String>(new String[] {
        strings.decimal_point_dot,
        strings.decimal_point_comma});
    // Any decimal character other than '.' selects the comma entry; saving maps index 0 back to
    // '.' and the other entry to ','.
    decCharChoice.setSelectedIndex(spec.getDecimalChar() == '.' ? 0 : 1);
    encodingChoice = new JComboBox<String>(FileImportSpec.FILE_ENCODINGS.toArray(new String[0]));
    // A non-editable JComboBox ignores an item it does not contain, so an unknown encoding leaves
    // the first entry selected.
    encodingChoice.setSelectedItem(spec.getFileEncoding());

    final List<AccountType> possibleTypes = spec.getPossibleAccountTypes();
    defaultAcct = spec.getTargetAccount();
    selectableAccountFilter = new AcctFilter() {
      @Override
      public boolean matches(Account acct) {
        if (acct.getAccountOrParentIsInactive()) return false;
        return possibleTypes.contains(acct.getAccountType());
      }
      @Override
      public String format(Account acct) {
        return acct.getFullAccountName();
      }
    };
    
    // A stored target that no longer passes the filter is replaced by the first match under the
    // root, which may itself be null. A missing or root target stays in the spec: the importer then
    // reads into the accounts that the file names.
    if(defaultAcct == null || !selectableAccountFilter.matches(defaultAcct)) {
      // This is computed from the stored target before defaultAcct is overwritten; only a stale,
      // non-null, non-root target in single-target mode is written back to the spec.
      boolean replaceTarget = defaultAcct != null && defaultAcct.getAccountType() != AccountType.ROOT;
      defaultAcct = AccountUtil.firstMatchForSearch(importer.getBook().getRootAccount(),
        selectableAccountFilter);
      if(replaceTarget && defaultAcct != null && spec.hasSingleTargetAccount())
        spec.setTargetAccount(defaultAcct);
    }
    // The list holds every matching account in the book plus any importer-supplied account that
    // passes the filter and is not already present.
    final List<Account> destAccounts = AccountUtil.allMatchesForSearch(importer.getBook(),
        selectableAccountFilter);
    for(Account acct : importer.getImportableAccounts()) {
      if(!destAccounts.contains(acct) && selectableAccountFilter.matches(acct))
        destAccounts.add(acct);
    }
    destAccounts.sort(AccountUtil.ACCOUNT_TYPE_NAME_COMPARATOR);
    // Because this runs after sorting, a default account that was not collected ends up as the
    // first row.
    if(defaultAcct != null && !(destAccounts.contains(defaultAcct)))
      destAccounts.add(0, defaultAcct);

    destAccountList = new JList<Account>(destAccounts.toArray(new Account[0]));
    destAccountList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    destAccountList.setVisibleRowCount(8);
    // The same renderer instance also serves hit-testing in handleClickOnAccount.
    destAccountList.setCellRenderer(renderer = new QIFAccountRenderer());
    if(defaultAcct != null)
      destAccountList.setSelectedValue(defaultAcct, true);


    OKButtonPanel okButtonPanel = new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL);
    okButtonPanel.setOKAction(new MDAction(mdGUI, "import", evt -> doImport()));


    int y = 0;
    // Single-target imports and multi-account imports get different explanatory text.
    String msgStr =
        (spec.hasSingleTargetAccount()
         ?
         strings.import_single_acct_desc
         :
         strings.import_multiple_settings_desc);
    JTextPanel descPanel = new JTextPanel(msgStr);
    descPanel.setAlignmentX(JTextPanel.CENTER_ALIGNMENT);
    mainPanel.add(descPanel, GridC.getc(0, y++).colspan(2).fillboth().
                  bottomInset(22));
    
    // The list has not been laid out yet, so its height is normally 0 and this gives max(160, 8) =
    // 160.
    int rowHeight = Math.max(160, destAccountList.getHeight() + 8);
    mainPanel.add(new JLabel(res.labelify(strings.import_into_acct)),
                  GridC.getc(0, y).label());
    mainPanel.add(new JScrollPane(destAccountList,
                                  JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                  JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),
                  GridC.getc(1, y).field().wxy(1, 1).fillboth());
    // A strut in the same cell as the scroll pane makes that row at least rowHeight tall.
    mainPanel.add(Box.createVerticalStrut(rowHeight),
                  GridC.getc(1, y++));
    ++y;
    
    mainPanel.add(new JLabel(res.labelify(strings.qif_datefmt)),
                  GridC.getc(0, y).label());
    mainPanel.add(dateFormatChoice, GridC.getc(1, y++).field());
    mainPanel.add(new JLabel(res.labelify(strings.decimal_char)),
                  GridC.getc(0, y).label());
    mainPanel.add(decCharChoice, GridC.getc(1, y++).field());
    mainPanel.add(new JLabel(res.labelify(strings.file_encoding)),
                  GridC.getc(0, y).label());
    mainPanel.add(encodingChoice, GridC.getc(1, y++).field());
    
    // When the checkbox is not shown it keeps its initial state, which saveSettings still writes
    // to the spec.
    if (!wasDownloaded  && spec.hasSingleTargetAccount()) {
      mainPanel.add(downloadedTxnsBox, GridC.getc(1, y++).field());
    }
    
    
    // This strut takes the extra vertical weight, so resizing the dialog grows blank space above
    // the buttons rather than the rows.
    mainPanel.add(Box.createVerticalStrut(16),
                  GridC.getc(0, y++).wy(1));
    mainPanel.add(okButtonPanel, GridC.getc(0, y++).wx(1).colspan(3).fillx());
    // handleClickOnAccount either picks the target or opens the popup; the default handler runs
    // only when it returns false.
    destAccountList.addMouseListener(new MouseAdapter() {
      public void mouseReleased(MouseEvent e) {
        if(!handleClickOnAccount(e)) super.mouseReleased(e);
      }
    });
    // An exception from pack is swallowed so construction still finishes.
    try {
      pack();
    } catch(Exception ignored) {}

    Dimension prefSz = getPreferredSize();
    // The remembered-size default is the packed size widened by 20 pixels.
    setRememberSizeLocationKeys("gui.qif_import_size", "gui.qif_import_location",
        new Dimension(prefSz.width + 20, prefSz.height));
    // Escape does not close the dialog; it is dismissed through the buttons.
    setEscapeKeyCancels(false);

    destAccountList.addComponentListener(new ComponentListener() {
      public void componentShown(ComponentEvent e) {
        if(defaultAcct != null) {
          int destIdx = destAccounts.indexOf(defaultAcct);
          // Row 0 is already at the top, so only a later default row needs scrolling into view.
          if(destIdx != 0)
            destAccountList.ensureIndexIsVisible(destIdx);
        }
      }

      @Override
      public void componentResized(ComponentEvent e) {
      }

      @Override
      public void componentMoved(ComponentEvent e) {
      }

      @Override
      public void componentHidden(ComponentEvent e) {
      }
    });
  }
  
  
  /**
   * Displays window to the user and returns after the window has been
   * closed. Returns {@code false} if the window was canceled, otherwise
   * {@code true}.
   */
  public boolean showImportWindow() {
    setVisible(true);
    return confirmedInput;
  }
  
  
  /**
   * Scrolls the selected row into view after the dialog appears; with no selection the index is -1
   * and nothing scrolls.
   */
  public void isNowVisible() {
    super.isNowVisible();
    transferFocus();
    int selectedIdx = destAccountList.getSelectedIndex();
    if(selectedIdx >= 0) {
      Rectangle itemRect = destAccountList.getCellBounds(selectedIdx,selectedIdx);
      destAccountList.scrollRectToVisible(itemRect);
    }
  }
  
  
  /**
   * Copies the control values into the spec, then applies the pending type and currency overrides
   * to the accounts, and syncs each changed account. It currently always returns true, so doImport
   * always closes the dialog.
   */
  private boolean saveSettings() {
    spec.setDateFieldOrder(DATE_FORMATS.get(dateFormatChoice.getSelectedIndex()));
    spec.setDecimalChar((decCharChoice.getSelectedIndex() == 0) ? '.' : ',');
    // The source type is always overwritten: checked gives DOWNLOADED, unchecked gives
    // MIGRATED_FROM_ANOTHER_APP, whatever value the spec held before.
    spec.setSourceType(downloadedTxnsBox.isSelected()
                        ?
                        ImportDataSourceType.DOWNLOADED
                        :
                        ImportDataSourceType.MIGRATED_FROM_ANOTHER_APP);
    
    spec.setFileEncoding(encodingChoice.getSelectedItem().toString());

    for(Account acct : overrideTypes.keySet()) {
      acct.setAccountType(overrideTypes.get(acct));
    }

    for(Account acct : overrideCurrencies.keySet()) {
      acct.setCurrencyType(overrideCurrencies.get(acct));
    }

    // The union syncs an account whose type and currency both changed only once.
    Set<Account> modifiedAccts = new HashSet<Account>(overrideCurrencies.keySet());
    modifiedAccts.addAll(overrideTypes.keySet());

    for(Account acct : modifiedAccts) acct.syncItem();

    return true;
  }

  @SuppressWarnings("deprecation")
  public boolean handleClickOnAccount(MouseEvent e) {
    final Point releasePoint = e.getPoint();
    // JList returns the nearest row even for points below the last row; -1 comes back only when
    // the list is empty.
    final int loc = destAccountList.locationToIndex(releasePoint);
    if(loc < 0) return false;

    final Account account = destAccountList.getModel().
        getElementAt(loc);
    if(account == null) return false;
    // Configuring the shared renderer for the clicked row first lets shouldMouseEventTriggerPopup
    // compare the click with that row's label positions.
    QIFAccountRenderer thisRenderer =
        (QIFAccountRenderer)renderer.getListCellRendererComponent(destAccountList,
        account, loc, true, true);
    boolean shouldShowPopup = thisRenderer.shouldMouseEventTriggerPopup(e);
    if(!shouldShowPopup) {
      if(spec.hasSingleTargetAccount() &&
         selectableAccountFilter.matches(account)) {
        // The target changes in the spec right away, not in saveSettings, and the repaint moves
        // the tick mark to the new row.
        spec.setTargetAccount(account);
        destAccountList.repaint();
      }
      return false;
    }

    final List<Account.AccountType> compatibleTypes;
    // Bank, credit card, asset and liability accounts may switch among those four types or become
    // investment accounts; investment and every other type have one entry, so no type section
    // appears.
    switch (account.getAccountType()) {
    case BANK:
    case CREDIT_CARD:
    case ASSET:
    case LIABILITY:
      compatibleTypes = List.of(
          AccountType.BANK,
          AccountType.CREDIT_CARD,
          AccountType.ASSET,
          AccountType.LIABILITY,
          AccountType.INVESTMENT);
      break;
    case INVESTMENT:
      compatibleTypes = List.of(
          AccountType.INVESTMENT);
      break;
    default:
      compatibleTypes = List.of(account.getAccountType());
      break;
    }

    boolean canChangeTypes = compatibleTypes.size() > 1;
    // Currency can change only for an account with no transactions that is not a security account.
    boolean canChangeCurrency = account.getTxnCount() <= 0 && 
        account.getAccountType() != Account.AccountType.SECURITY;

    JPopupMenu menu = new JPopupMenu();
    // The disabled first item serves as a header naming the account.
    menu.add(account.getFullAccountName()).setEnabled(false);

    if(canChangeTypes) {
      // A pending override, when present, decides which radio item starts selected.
      final Account.AccountType currentType = overrideTypes.getOrDefault(account, account.getAccountType());

      menu.addSeparator();
      menu.add(mdGUI.strings().account_type).setEnabled(false);

      ButtonGroup typeGroup = new ButtonGroup();
      for(final Account.AccountType type : compatibleTypes) {
        JRadioButtonMenuItem typeItem =
            new JRadioButtonMenuItem(new MDAction(null, mdGUI.getResources().getAccountType(type)) {
          public void actionPerformed(ActionEvent evt) {
            // This records the choice only; saveSettings applies it to the account.
            overrideTypes.put(account, type);
          }
        });
        if(currentType == type)
          typeItem.setSelected(true);
        typeGroup.add(typeItem);
        menu.add(typeItem);
      }
    }

    if (canChangeCurrency) {
      menu.addSeparator();
      menu.add(strings.currency).setEnabled(false);

      ButtonGroup currGroup = new ButtonGroup();
      // Only visible entries of the currency kind are offered, sorted by name.
      final List<CurrencyType> currencies = account.getBook().getCurrencies()
              .getAllCurrencies().stream()
              .filter(c -> c.getCurrencyType() == CurrencyType.Type.CURRENCY)
              .filter(c -> !c.getHideInUI())
              .sorted((c1, c2) -> c1.getName().compareTo(c2.getName()))
              .collect(Collectors.toList());
      // Currencies are compared by identity with the pending or current currency to preselect a
      // radio item.
      final CurrencyType currentType = overrideCurrencies.getOrDefault(
          account,
          account.getCurrencyType());

      for (final CurrencyType type : currencies) {
        if (type.getCurrencyType() != CurrencyType.Type.CURRENCY) continue;

        JRadioButtonMenuItem currItem = new JRadioButtonMenuItem(
            new MDAction(null, type.getName()) {
          @Override
          public void actionPerformed(ActionEvent evt) {
            overrideCurrencies.put(account, type);
          }
        });
        if (currentType == type)
          currItem.setSelected(true);
        currGroup.add(currItem);
        menu.add(currItem);
      }
    }

    menu.setLightWeightPopupEnabled(false);
    menu.show(destAccountList, releasePoint.x, releasePoint.y);
    // Returning true stops the mouse listener from calling the default handler.
    return true;
  }

  private void doImport() {
    if(saveSettings()) {
      confirmedInput = true;
      goAway();
    }
  }


  @Override
  public void buttonPressed(int answerCode) {
    // ANSWER_OK imports and ANSWER_CANCEL cancels; any other answer leaves the dialog open.
    if (answerCode == OKButtonPanel.ANSWER_OK) doImport();
    else if(answerCode == OKButtonPanel.ANSWER_CANCEL) {
      confirmedInput = false;
      goAway();
    }

  }

  /**
   * One renderer paints every row and is reconfigured per call, so its label state always belongs
   * to the row configured last.
   */
  private QIFAccountRenderer renderer;
  /**
   * Lays out a row as an optional tick mark for the spec target, the account name, and small
   * framed labels for the type and currency, showing pending overrides rather than the accounts'
   * stored values.
   */
  private class QIFAccountRenderer extends JPanel implements ListCellRenderer<Account> {

    public int imageHeight;
    /**
     * initFont recomputes this from the font and icon height, but the constructor's preferred and
     * minimum sizes use the starting 44.
     */
    public int preferredHeight = 44;
    private boolean showFullAccountName = true;

    private Object listItem = null;
    private Account account = null;

    private String acctName;
    private String acctType;
    private String acctCurr;

    private OvalBorder leftOvalBorder = new OvalBorder(true, false);
    private OvalBorder rightOvalBorder = new OvalBorder(false, true);

    private boolean drawAcctType = true;

    private Font defaultFont = null;
    private Font smallFont = null;
    private String nullEntryLabel = "";

    private JLabel defaultLabel;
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

      // The tick column exists only in single-target mode; the 44-pixel strut in the same cell
      // keeps names aligned whether or not the tick is visible.
      if(spec.hasSingleTargetAccount()) {
        add(defaultLabel, GridC.getc(0, 0).rightInset(8));
        add(Box.createHorizontalStrut(44), GridC.getc(0, 0).rightInset(8));
      }
      add(accountLabel, GridC.getc(1, 0).wxy(1.0f, 1.0f).fillboth());
      add(accountTypeLabel, GridC.getc(2, 0));
      add(accountCurrLabel, GridC.getc(3, 0));

      // The summary glyph's height is the icon height that initFont weighs against the font
      // height.
      imageHeight = mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_summary.png").getIconHeight();

      setPreferredSize(new Dimension(320, preferredHeight));
      setMinimumSize(new Dimension(100, preferredHeight));
    }

    public void setNullEntryLabel(String nullEntryLabel) {
      this.nullEntryLabel = nullEntryLabel;
    }

    /**
     * Runs its body once until updateUI clears defaultFont. For example, an icon of height 16 and
     * a font line height of 17 give preferredHeight = 17 + 14 = 31; the small font is the plain
     * style one point smaller.
     */
    private void initFont(Font font) {
      if(defaultFont == null) {
        defaultFont = UIManager.getFont("Label.font");
        if(defaultFont == null) {
          defaultFont = font;
        }

        preferredHeight = Math.max(imageHeight, getFontMetrics(defaultFont).getHeight()) + 14;
        smallFont = defaultFont.deriveFont(Font.PLAIN, defaultFont.getSize() - 1);

        accountCurrLabel.setFont(smallFont);
        accountTypeLabel.setFont(smallFont);
      }
    }

    /**
     * Clearing the fonts makes the next render recompute them after a look-and-feel change.
     */
    public void updateUI() {
      defaultFont = null;
      smallFont = null;
      super.updateUI();
    }

    /**
     * A String is resolved by name against the current account; an unresolved String, or any other
     * object, is returned unchanged.
     */
    private Object getAccountFromListItem(Object listItem) {
      if (listItem instanceof String) {
        Account acct = mdGUI.getCurrentAccount().getAccountByName(String.valueOf(listItem));
        if (acct != null) {
          listItem = acct;
        }
      }
      return listItem;
    }

    public Component getListCellRendererComponent(
        JList<? extends Account> list,
        Account value,
        int index,
        boolean isSelected,
        boolean isFocused
    ) {
      initFont(accountLabel.getFont());

      listItem = getAccountFromListItem(value);
      account = (listItem instanceof Account) ? (Account) listItem : null;

      if(account != null) {

        // The root account is labelled with the book's name instead of an account name.
        if(account.getAccountType() == Account.AccountType.ROOT) {
          acctName = account.getBook().getName();
        } else {
          acctName = showFullAccountName ? account.getFullAccountName() : account.getIndentedName();
        }

        Account.AccountType accountType = overrideTypes.getOrDefault(account,
            account.getAccountType());
        acctType = mdGUI.getResources().getShortAccountType(accountType);
        acctCurr = overrideCurrencies.getOrDefault(account, account.getCurrencyType()).getIDString();
      }
      else {
        acctName = (listItem == null) ? "" : String.valueOf(listItem);
        acctType = "";
        acctCurr = "";

        if(listItem == null) {
          acctName = nullEntryLabel;
        }
        else if(listItem instanceof MDAction) {
          acctName = ((MDAction)listItem).getName();
        }
        else if(listItem instanceof AbstractTxn) {
          acctName = ((AbstractTxn)listItem).getDescription();
        }
        else if(listItem instanceof AddressBookEntry) {
          acctName = ((AddressBookEntry)listItem).getName();
        }
        else {
          acctName = String.valueOf(listItem);
        }
      }

      accountLabel.setText(acctName);

      // A selected row shows its type icon tinted with the selected foreground colour.
      if(isSelected) {
        accountLabel.setIcon(mdImages.getIconWithColor(MDImages.getIconPathForAccountType(account.getAccountType()), colors.sidebarSelectedFG));
      }
      else {
        accountLabel.setIcon(mdImages.getIconForAccount(account));
      }

      Color fgColor = isSelected ? colors.sidebarSelectedFG : colors.defaultTextForeground;

      accountTypeLabel.setText(acctType);
      accountCurrLabel.setText(acctCurr);

      // The tick shows only on the row whose account is the spec's target, compared by identity.
      boolean isDefault = (account != null && account == spec.getTargetAccount());
      if(isDefault) {
        defaultLabel.setVisible(true);
        defaultLabel.setIcon(mdImages.getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/glyph_tick.png", fgColor));
      }
      else {
        defaultLabel.setVisible(false);
      }

      // Selected and focused uses listSelectionBG, selected but unfocused uses
      // sidebarUFSelectedBG, and anything else uses listBackground.
      setBackground(isSelected ? (isFocused ? colors.listSelectionBG : colors.sidebarUFSelectedBG) : colors.listBackground);

      leftOvalBorder.setOvalColor(fgColor, null);
      rightOvalBorder.setOvalColor(fgColor, null);

      accountTypeLabel.setForeground(fgColor);
      accountCurrLabel.setForeground(fgColor);

      accountLabel.setForeground(fgColor);

      // Validating lays out the changed label texts before the panel is painted as this row.
      validate();

      return this;
    }

    /**
     * Returns true for a platform popup trigger, or for any click at or right of the left edge of
     * either the type or currency label; clicks left of both labels return false.
     */
    public boolean shouldMouseEventTriggerPopup(MouseEvent e) {
      if(AwtUtil.isPopupTrigger(e)) return true;
      Point p = e.getPoint();
      if (p.x < accountTypeLabel.getX() && p.x < accountCurrLabel.getX()) return false;

      return true;
    }

  }

}
