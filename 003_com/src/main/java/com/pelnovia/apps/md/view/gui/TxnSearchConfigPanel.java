package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.AggregateTxnSearch;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.time.DateRangeOption;
import com.pelnovia.apps.md.view.gui.select.ClickLabelListPanel;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.UiUtil;

import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/** A panel for configuring a {@link AggregateTxnSearch} object. */
public class TxnSearchConfigPanel extends JPanel implements DocumentListener, PropertyChangeListener {

	private final AccountBook book;
	private char dec;

	private PelnoviaGUI mdGUI;
	private JRadioButton unionRadio;
	private JRadioButton intersectRadio;

	private JCheckBox acctSrchBox;
	private JCheckBox amtBox;
	private JCheckBox descBox;
	private JCheckBox dateBox;
	private JCheckBox checkNumBox;
	private JCheckBox memoBox;
	private JCheckBox clearedBox;
	private JCheckBox tagsBox;

	private AccountSelector acctChoice;
	private JTextField amt1Field;
	private JTextField amt2Field;
	private JTextField descField;
	
	private DateRangeChooser dateRanger;
	private DateRange lastDateRange;
	private boolean _suppressDateChanges = false;

	private JCheckBox taxDateCheck;
	private JTextField checkNumField;
	private JTextField memoField;
	private JCheckBox clearedCheck;
	private JCheckBox reconcilingCheck;
	private JCheckBox unclearedCheck;
	private SearchTxnTagsField tagField;
	private JRadioButton tagsAnd;
	private JRadioButton tagsExact;
	private JRadioButton tagsOr;

	/** Creates a new panel for configuring a search.
	 * @param mdGUI the GUI controller
	 * @param root an account of the book to search
	 * @param horzLayout true for a horizontal layout, false for vertical
	 * @param showTagCtrls true to show the tag search controls */
	public TxnSearchConfigPanel(PelnoviaGUI mdGUI, Account root, boolean horzLayout, boolean showTagCtrls) {
		super(new GridBagLayout());
		this.mdGUI = mdGUI;

		book = root.getBook();
		UserPreferences prefs = mdGUI.getPreferences();
		dec = prefs.getDecimalChar();

		// build the checkboxes
		acctSrchBox = new JCheckBox(UiUtil.getLabelText(mdGUI, "srch_by_acct"));
		acctSrchBox.setHorizontalAlignment(SwingConstants.RIGHT);
		acctSrchBox.setHorizontalTextPosition(SwingConstants.LEFT);
		amtBox = new JCheckBox(UiUtil.getLabelText(mdGUI, "srch_by_amt"));
		amtBox.setHorizontalAlignment(SwingConstants.RIGHT);
		amtBox.setHorizontalTextPosition(SwingConstants.LEFT);
		descBox = new JCheckBox(UiUtil.getLabelText(mdGUI, "table_column_description"));
		descBox.setHorizontalAlignment(SwingConstants.RIGHT);
		descBox.setHorizontalTextPosition(SwingConstants.LEFT);
		dateBox = new JCheckBox(UiUtil.getLabelText(mdGUI, "srch_by_date"));
		dateBox.setHorizontalAlignment(SwingConstants.RIGHT);
		dateBox.setHorizontalTextPosition(SwingConstants.LEFT);
		checkNumBox = new JCheckBox(UiUtil.getLabelText(mdGUI, "srch_by_checknum"));
		checkNumBox.setHorizontalAlignment(SwingConstants.RIGHT);
		checkNumBox.setHorizontalTextPosition(SwingConstants.LEFT);
		memoBox = new JCheckBox(UiUtil.getLabelText(mdGUI, "srch_by_memo"));
		memoBox.setHorizontalAlignment(SwingConstants.RIGHT);
		memoBox.setHorizontalTextPosition(SwingConstants.LEFT);
		clearedBox = new JCheckBox(UiUtil.getLabelText(mdGUI, "srch_by_cleared"));
		clearedBox.setHorizontalAlignment(SwingConstants.RIGHT);
		clearedBox.setHorizontalTextPosition(SwingConstants.LEFT);
		tagsBox = new JCheckBox(UiUtil.getLabelText(mdGUI, "srch_by_tag"));
		tagsBox.setHorizontalAlignment(SwingConstants.RIGHT);
		tagsBox.setHorizontalTextPosition(SwingConstants.LEFT);

		// build the fields
		amt1Field = new JTextField("", 10);
		amt2Field = new JTextField("", 10);
		descField = new JTextField("", 25);
		dateRanger = new DateRangeChooser(mdGUI);
		taxDateCheck = new JCheckBox(mdGUI.getStr("srch_use_tax_date"));
		checkNumField = new JTextField("", 10);
		memoField = new JTextField("", 25);
		tagField = new SearchTxnTagsField(mdGUI);

		// radio buttons to select grouping type (union or intersection)
		intersectRadio = new JRadioButton(mdGUI.getStr(
			"srch_op_intersect"), true);
		unionRadio = new JRadioButton(mdGUI.getStr("srch_op_union"),
			false);
		ButtonGroup opGroup = new ButtonGroup();
		opGroup.add(intersectRadio);
		opGroup.add(unionRadio);

		// build the account-choice box
		AcctFilter search = new AcctFilter() {
			public boolean matches(Account acct) {
				return acct.getAccountType() != Account.AccountType.ROOT;
			}

			public String format(Account acct) {
				if (acct == null) return "null";
				else return acct.getFullAccountName();
			}
		};
		// Only the root account is left out of the selector; each entry shows the full account
		// name, and a null entry shows as "null".
		acctChoice = new AccountSelector(mdGUI, book, search, book.getRootAccount());
		acctChoice.selectFirstAccount();

		int y = 0;
		int x = 0;

		// build the top panel: combine criteria selection
		JPanel tmpPanel = new JPanel(new GridBagLayout());
		tmpPanel.add(intersectRadio,
			GridC.getc(0, 0).fillboth().insets(0, 0, 0, 10));
		tmpPanel.add(unionRadio, GridC.getc(1, 0).fillboth());
		tmpPanel.add(Box.createHorizontalStrut(10), GridC.getc(2, 0).wx(1));
		add(new JLabel(UiUtil.getLabelText(mdGUI, "combine_criteria")), GridC.getc(x, y).label());
		add(tmpPanel, GridC.getc(x + 1, y++).field());

		// build the acct selection row
		add(acctSrchBox, GridC.getc(x, y).label());
		add(acctChoice, GridC.getc(x + 1, y++).field());

		// build the amount from-to row
		tmpPanel = new JPanel(new GridBagLayout());
		tmpPanel.add(new JLabel(mdGUI.getStr("srch_range0") + " "), GridC.getc(
			0, 0));
		tmpPanel.add(amt1Field, GridC.getc(1, 0).wx(1).fillx());
		tmpPanel.add(new JLabel(" " + mdGUI.getStr("srch_range1") + " "), GridC
			.getc(2, 0));
		tmpPanel.add(amt2Field, GridC.getc(3, 0).wx(1).fillx());
		tmpPanel.add(new JLabel(" " + mdGUI.getStr("srch_range2")), GridC.getc(
			4, 0));
		add(amtBox, GridC.getc(x, y).label());
		add(tmpPanel, GridC.getc(x + 1, y++).field());

		// build the date from-to row
		add(dateBox, GridC.getc(x, y).label());
		tmpPanel = new JPanel(new GridBagLayout());
		tmpPanel.add(dateRanger.getChoice(), GridC.getc(0, 0).wx(1).fillx());
		tmpPanel.add(new JLabel(" " + mdGUI.getStr("srch_range0") + " "), GridC
			.getc(1, 0));
		tmpPanel.add(dateRanger.getStartField(), GridC.getc(2, 0).wx(1).fillx());
		tmpPanel.add(new JLabel(" " + mdGUI.getStr("srch_range1") + " "), GridC
			.getc(3, 0));
		tmpPanel.add(dateRanger.getEndField(), GridC.getc(4, 0).wx(1).fillx());
		tmpPanel.add(new JLabel(" " + mdGUI.getStr("srch_range2")), GridC.getc(
			5, 0));
		// The tax-date checkbox is added only when separate tax dates are enabled; otherwise it
		// stays unselected, apart from setTaxDateOnly, and getTaxDateOnly still reads it whenever
		// the date criterion is set.
		if (prefs.getBoolSetting("gen.separate_tax_date", false)) {
			add(tmpPanel, GridC.getc(x + 1, y++)
				.field().insets(GridC.TOP_FIELD_INSET, GridC.LEFT_FIELD_INSET, 0,
					GridC.RIGHT_FIELD_INSET));
			add(taxDateCheck, GridC.getc(x + 1, y++)
				.field().colspan(2).insets(0, GridC.LEFT_FIELD_INSET,
					GridC.BOTTOM_FIELD_INSET, GridC.RIGHT_FIELD_INSET));
		} else add(tmpPanel, GridC.getc(x + 1, y++).field());

		// build the cleared row
		add(clearedBox, GridC.getc(x, y).label());
		// buildClearedPanel also creates clearedCheck, reconcilingCheck and unclearedCheck, so it
		// must run before reset or any of the cleared getters and setters.
		add(buildClearedPanel(mdGUI), GridC.getc(x + 1, y++).field());
		// In the horizontal layout the remaining rows restart at row 1 in a second column, beside
		// the account row, and a 16 pixel strut separates the two columns.
		if (horzLayout) {
			// start a second column of rows
			x += 2;
			y = 1;
			add(Box.createHorizontalStrut(16), GridC.getc(x++, y));
		}
		// build the description row
		add(descBox, GridC.getc(x, y).label());
		add(descField, GridC.getc(x + 1, y++).field());

		// build the checknum row
		if (horzLayout) {
			add(checkNumBox, GridC.getc(x, y).label());
			add(checkNumField, GridC.getc(x + 1, y++).field());

			// build the memo row
			add(memoBox, GridC.getc(x, y).label());
			add(memoField, GridC.getc(x + 1, y++).field());
		} else {
			// In the vertical layout the check number shares the memo row; the memo field gets
			// three times the spare width of the check number field.
			tmpPanel = new JPanel(new GridBagLayout());
			tmpPanel.add(memoField, GridC.getc(1, 0).wx(3).fillx());
			tmpPanel.add(checkNumBox, GridC.getc(2, 0));
			tmpPanel.add(checkNumField, GridC.getc(3, 0).wx(1).fillx());
			add(memoBox, GridC.getc(x, y).label());
			add(tmpPanel, GridC.getc(x + 1, y++).field());
		}

		// The tags panel is always built, even when tag controls are hidden, because it creates
		// tagsAnd, tagsOr and tagsExact, which reset, setTags and getTagLogic use without null
		// checks.
		JPanel tagLogicPanel = buildTagsPanel(mdGUI);

		if (showTagCtrls) {
			// build the tags row
			add(tagsBox, GridC.getc(x, y).label());
			add(tagField, GridC.getc(x + 1, y++).wx(1).fillx()
				.insets(GridC.TOP_FIELD_INSET, GridC.LEFT_FIELD_INSET, 0,
					GridC.RIGHT_FIELD_INSET));
			add(tagLogicPanel, GridC.getc(x + 1, y).wx(1).fillx()
				.insets(0, GridC.LEFT_FIELD_INSET, GridC.BOTTOM_FIELD_INSET,
					GridC.RIGHT_FIELD_INSET));
		}

		// set up the update listeners
		amt1Field.getDocument().addDocumentListener(this);
		amt2Field.getDocument().addDocumentListener(this);
		descField.getDocument().addDocumentListener(this);
		dateRanger.addPropertyChangeListener(this);
		checkNumField.getDocument().addDocumentListener(this);
		memoField.getDocument().addDocumentListener(this);
		// Picking an account from the selector turns on the account criterion automatically.
		acctChoice.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				acctSrchBox.setSelected(true);
			}
		});
	}

	/** Sets the account filter and default account, keeping the account criterion state. */
	public void setAccountFilter(AcctFilter search, Account defaultAcct, boolean isNullAllowed) {
		// Changing the filter can fire item events that tick the account box, so its earlier state
		// is saved and put back afterwards.
		boolean isSelected = acctSrchBox.isSelected();
		acctChoice.setNullSelectionAllowed(isNullAllowed);
		acctChoice.setAccountFilter(search, defaultAcct);
		acctSrchBox.setSelected(isSelected);
	}

	/** Updates the state of the search boxes. */
	private void updateSearchBoxes(Document doc) {
		// Amount criterion is on when either bound has non-blank text, so a one-sided range such
		// as only a minimum still counts.
		if (doc == amt1Field.getDocument() || doc == amt2Field.getDocument())
			amtBox.setSelected(!StringUtils.isBlank(amt1Field.getText())
				|| !StringUtils.isBlank(amt2Field.getText()));
		else if (doc == descField.getDocument())
			descBox.setSelected(!StringUtils.isBlank(descField.getText()));
		else if (doc == checkNumField.getDocument())
			checkNumBox.setSelected(!StringUtils.isBlank(checkNumField.getText()));
		else if (doc == memoField.getDocument()) memoBox.setSelected(!StringUtils.isBlank(memoField.getText()));
	}

	/** Clear references. */
	public void goneAway() {
		acctChoice.goneAway();
	}

	/** Resets all of the search criteria. */
	public void reset() {
		// reset leaves every criterion box unticked, so every getter reports no filter, even
		// though the field values go back to their defaults.
		intersectRadio.setSelected(true);
		acctChoice.selectDefaultAccount();
		amt1Field.setText("");
		amt2Field.setText("");
		descField.setText("");
		// The flag stops propertyChange from ticking the date box while the range is reset;
		// lastDateRange is then set to the new range, so only later user changes count as a date
		// criterion.
		_suppressDateChanges = true;
		dateRanger.setOption(DateRangeOption.DR_THIS_YEAR.getResourceKey());
		_suppressDateChanges = false;
		lastDateRange = dateRanger.getDateRange();
		taxDateCheck.setSelected(false);
		checkNumField.setText("");
		memoField.setText("");
		clearedCheck.setSelected(true);
		reconcilingCheck.setSelected(true);
		unclearedCheck.setSelected(true);
		tagField.selectNone();
		tagsOr.setSelected(true);
		acctSrchBox.setSelected(false);
		amtBox.setSelected(false);
		descBox.setSelected(false);
		dateBox.setSelected(false);
		checkNumBox.setSelected(false);
		memoBox.setSelected(false);
		clearedBox.setSelected(false);
		tagsBox.setSelected(false);
	}

	/** Gets the grouping type (union or intersection). */
	public AggregateTxnSearch.GroupingType getGroupingType() {
		if (unionRadio.isSelected()) return AggregateTxnSearch.GroupingType.UNION;
		else return AggregateTxnSearch.GroupingType.INTERSECTION;
	}

	/** Sets the grouping type (union or intersection). */
	public void setGroupingType(AggregateTxnSearch.GroupingType combineType) {
		if (combineType == AggregateTxnSearch.GroupingType.UNION) unionRadio
			.setSelected(true);
		else intersectRadio.setSelected(true);
	}

	/** Returns true if the account criterion is set, false if no filter. */
	public boolean hasAccountCriterion() {
		// A ticked account box with no account selected, which is possible when null selection is
		// allowed, counts as no account criterion.
		return acctSrchBox.isSelected() && acctChoice.getSelectedAccount() != null;
	}

	/** Returns the selected account, or null if no filter. */
	public Account getAccount() {
		if (!hasAccountCriterion()) return null;
		else return acctChoice.getSelectedAccount();
	}

	/** Sets the account, or does nothing if the account is null or not selectable. */
	public void setAccount(Account account) {
		// Null accounts and accounts the current filter hides are ignored, so the selector and the
		// account box stay unchanged.
		if (account == null || !acctChoice.containsAccount(account)) return;
		acctChoice.setSelectedAccount(account);
		acctSrchBox.setSelected(account != null);
	}

	/** Returns true if the amount criterion is set, false if no filter. */
	public boolean hasAmountCriterion() {
		return amtBox.isSelected();
	}

	/** Returns the minimum amount to search, or Double.MIN_VALUE if no filter. */
	public double getMinimumAmount() {
		// With no amount criterion this returns Double.MIN_VALUE, which setAmounts treats as
		// "leave the minimum field unchanged".
		if (!hasAmountCriterion()) return Double.MIN_VALUE;
		try {
			double min = StringUtils.parseDouble(amt1Field.getText(), dec);
			return min;
		} catch (NumberFormatException ignore) {
			amt1Field.setText("");
			return Double.MIN_VALUE;
		}
	}

	/** Returns the maximum amount to search, or Double.MAX_VALUE if no filter. */
	public double getMaximumAmount() {
		if (!hasAmountCriterion()) return Double.MAX_VALUE;
		try {
			double max = StringUtils
				.parseDouble(amt2Field.getText(), dec);
			return max;
		} catch (NumberFormatException ignore) {
			amt2Field.setText("");
			return Double.MAX_VALUE;
		}
	}

	/** Sets the minimum and maximum amounts to search. */
	public void setAmounts(double minimum, double maximum) {
		// Amounts are shown in the book's base currency; each value is converted to that
		// currency's long form and formatted with the user's decimal character.
		CurrencyType curr = book.getCurrencies().getBaseType();
		// The sentinels mean "no bound", so that field keeps its current text instead of showing
		// the sentinel.
		if (minimum != Double.MIN_VALUE) amt1Field.setText(curr
			.formatSemiFancy(curr.getLongValue(minimum), dec));
		if (maximum != Double.MAX_VALUE) amt2Field.setText(curr
			.formatSemiFancy(curr.getLongValue(maximum), dec));
	}

	/**
	 * Returns true if the description criterion is set, false if no filter.
	 */
	public boolean hasDescriptionCriterion() {
		return descBox.isSelected();
	}

	/** Gets the description pattern to search for, null if no filter. */
	public String getDescription() {
		if (!hasDescriptionCriterion()) return null;
		else return descField.getText();
	}

	/**
	 * Sets the description pattern to search on. Does not check the filter.
	 */
	public void setDescription(String description) {
		descField.setText(description);
	}

	/** Returns true if the date criterion is set, false if no filter. */
	public boolean hasDateCriterion() {
		return dateBox.isSelected();
	}

	/**
	 * Gets the minimum date to search or Integer.MIN_VALUE if no filter.
	 */
	public int getMinimumDate() {
		// Integer.MIN_VALUE and Integer.MAX_VALUE are the no-filter sentinels that setCustomDates
		// recognises when values are passed back in.
		if (!hasDateCriterion()) return Integer.MIN_VALUE;
		// The start and end fields are cast to JDateField to read the date as an int; this relies
		// on DateRangeChooser supplying that type.
		return ((JDateField) dateRanger.getStartField()).getDateInt();
	}

	/**
	 * Gets the maximum date to search or Integer.MAX_VALUE if no filter.
	 */
	public int getMaximumDate() {
		if (!hasDateCriterion()) return Integer.MAX_VALUE;
		return ((JDateField) dateRanger.getEndField()).getDateInt();
	}

	/** Sets the minimum and maximum dates to search. */
	public void setCustomDates(int minDate, int maxDate) {
		// Both bounds must be given for a date criterion; if either is the open-ended sentinel,
		// all dates are selected and the date box is left as it was.
		boolean isDateCriterionSet = minDate != Integer.MIN_VALUE
			&& maxDate != Integer.MAX_VALUE;
		setCustomDates(minDate, maxDate, isDateCriterionSet);
	}

	/** Sets the date criterion to the current year. */
	public void setDatesToThisYear() {
		// Here the date change events are not suppressed, and the date box is ticked explicitly
		// afterwards anyway.
		dateRanger.setOption(DateRangeOption.DR_THIS_YEAR.getResourceKey());
		dateBox.setSelected(true);
	}

	public void setCustomDates(int minDate, int maxDate,
		boolean isDateCriterionSet) {
		// Suppressing the change events keeps programmatic date updates from toggling the date
		// box; whether the box is ticked is decided by isDateCriterionSet below.
		_suppressDateChanges = true;
		if (isDateCriterionSet) {
			dateRanger.setStartDate(minDate);
			dateRanger.setEndDate(maxDate);
		} else {
			dateRanger.selectAllDates();
		}
		_suppressDateChanges = false;
		// This must follow the updates, so later user edits are compared against the range just
		// set rather than an earlier one.
		lastDateRange = dateRanger.getDateRange();
		if (isDateCriterionSet) setDateCriterionSelected();
	}
	
	public void setDateCriterionSelected() {
		dateBox.setSelected(true);
	}

	/**
	 * Returns true if we search on tax date, false on regular date.
	 */
	public boolean getTaxDateOnly() {
		if (!hasDateCriterion()) return false;
		return taxDateCheck.isSelected();
	}

	/** Sets the tax-date control. */
	public void setTaxDateOnly(boolean useTaxDate) {
		taxDateCheck.setSelected(useTaxDate);
	}

	public boolean loadDateRangeFromParameters(SyncRecord settings) {
		// Settings that hold no date range fall back to all dates.
		return dateRanger.loadFromParameters(settings, DateRangeOption.DR_ALL_DATES);
	}

	public void storeDateRangeToParameters(SyncRecord settings) {
		dateRanger.storeToParameters(settings);
	}

	/** Returns true if the check-number criterion is set, false if no filter. */
	public boolean hasCheckNumCriterion() {
		return checkNumBox.isSelected();
	}
	
	/**
	 * Returns the check-number to search for or null if not searching by
	 * checknum.
	 */
	public String getCheckNum() {
		if (!hasCheckNumCriterion()) return null;
		else return checkNumField.getText();
	}

	/** Sets the check-number to search on. Does not check the filter. */
	public void setCheckNum(String checkNum) {
		checkNumField.setText(checkNum);
	}

	/** Returns true if the memo criterion is set, false if no filter. */
	public boolean hasMemoCriterion() {
		return memoBox.isSelected();
	}

	/** Gets the memo to search by, null if no filter. */
	public String getMemo() {
		if (!hasMemoCriterion()) return null;
		else return memoField.getText();
	}

	/** Sets the memo to search on. Does not check the filter. */
	public void setMemo(String memo) {
		memoField.setText(memo);
	}

	/**
	 * Returns true if the cleared criterion is set, false if no filter.
	 */
	public boolean hasClearedCriterion() {
		return clearedBox.isSelected();
	}

	/**
	 * Gets whether to include cleared transactions, true if no filter.
	 */
	public boolean getClearedCleared() {
		// Without a cleared criterion every status is included, so all three getters return true.
		if (!hasClearedCriterion()) return true;
		else return clearedCheck.isSelected();
	}

	/**
	 * Gets whether to include reconciling transactions, true if no
	 * filter.
	 */
	public boolean getClearedReconciling() {
		if (!hasClearedCriterion()) return true;
		else return reconcilingCheck.isSelected();
	}

	/**
	 * Gets whether to include uncleared transactions, true if no
	 * filter.
	 */
	public boolean getClearedUncleared() {
		if (!hasClearedCriterion()) return true;
		else return unclearedCheck.isSelected();
	}

	/**
	 * Sets the cleared, reconciling, and uncleared flags for the cleared criteria.
	 */
	public void setClearedFlags(boolean cleared, boolean reconciling, boolean uncleared) {
		clearedCheck.setSelected(cleared);
		reconcilingCheck.setSelected(reconciling);
		unclearedCheck.setSelected(uncleared);
		clearedBox.setSelected(true);
	}

	/**
	 * Returns true if the tags criterion is set, false if no filter.
	 */
	public boolean hasTagsCriterion() {
		return tagsBox.isSelected();
	}

	/** Gets the tags to search by, an empty list if no filter. */
	public List<String> getTags() {
		// A fresh empty list is returned each time, so callers may change it.
		if (!hasTagsCriterion()) return new ArrayList<String>();
		else return tagField.getSelectedTags();
	}

	/** Gets the logical condition of the tags to search by, OR if no filter. */
	public TagLogic getTagLogic() {
		// Without a tags criterion the logic is reported as OR, whatever radio button is selected.
		if (!hasTagsCriterion()) return TagLogic.OR;
		else if (tagsExact.isSelected()) return TagLogic.EXACT;
		else if (tagsAnd.isSelected()) return TagLogic.AND;
		else return TagLogic.OR;
	}

	/** Sets the tags to search on and checks the filter. Ignored if the list is null. */
	public void setTags(List<String> tagList, TagLogic tagLogic) {
		// A null list leaves both the tags and the tag logic unchanged; any logic other than AND
		// or EXACT, including null, selects OR.
		if (tagList == null) return;

		tagField.setSelectedTags(tagList);
		if (TagLogic.AND.equals(tagLogic)) tagsAnd.setSelected(true);
		else if (TagLogic.EXACT.equals(tagLogic)) tagsExact.setSelected(true);
		else tagsOr.setSelected(true);

		tagsBox.setSelected(true);
	}

	/*
	 * ALL THE UPDATE LISTENERS ARE HERE
	 */
	/** This is for the GUI */
	public void insertUpdate(DocumentEvent e) {
		updateSearchBoxes(e.getDocument());
	}

	/** This is for the GUI */
	public void removeUpdate(DocumentEvent e) {
		updateSearchBoxes(e.getDocument());
	}

	/** This is for the GUI */
	public void changedUpdate(DocumentEvent e) {
		updateSearchBoxes(e.getDocument());
	}

	/**
	 * The width is the widest criterion label plus the look-and-feel checkbox icon width, which
	 * getPreferredSize of the text part may not include; with no icon in UIManager only the label
	 * width is used.
	 */
	public int getLabelWidth() {
		int maxWidth = acctSrchBox.getPreferredSize().width;
		maxWidth = Math.max(maxWidth, amtBox.getPreferredSize().width);
		maxWidth = Math.max(maxWidth, descBox.getPreferredSize().width);
		maxWidth = Math.max(maxWidth, dateBox.getPreferredSize().width);
		maxWidth = Math.max(maxWidth, checkNumBox.getPreferredSize().width);
		maxWidth = Math.max(maxWidth, memoBox.getPreferredSize().width);
		maxWidth = Math.max(maxWidth, clearedBox.getPreferredSize().width);
		maxWidth = Math.max(maxWidth, tagsBox.getPreferredSize().width);
		Icon icon = (Icon) UIManager.get("CheckBox.icon");
		if (icon != null) maxWidth += icon.getIconWidth();
		return maxWidth;
	}

	/** This is for the GUI */
	public void propertyChange(PropertyChangeEvent event) {
		String name = event.getPropertyName();
		if ("dateRangeChanged".equals(name)) {
			if (!_suppressDateChanges) {
				// The date box is ticked only when the range differs from the one last set by
				// code, so going back to that range by hand clears the criterion again.
				dateBox.setSelected(!dateRanger.getDateRange().equals(
					lastDateRange));
			}
		}
	}
	
	private JPanel buildTagsPanel(MDResourceProvider resources) {
		JPanel supportPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
		
		// add the "none" button
		ClickLabelListPanel clickPanel = new ClickLabelListPanel();
		// Choosing "none" clears the tags but still ticks the tags box, so an explicitly empty tag
		// selection counts as a criterion.
		MDAction selectNone = MDAction.makeKeyedAction(mdGUI,
				"none", "accountfilter.none", new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						tagField.selectNone();
						tagsBox.setSelected(true);
					}
				});
		clickPanel.addLabel(selectNone);
		clickPanel.layoutUI();
		supportPanel.add(clickPanel);
		
		tagsAnd = new JRadioButton(resources.getStr("findAnd.text"));
		tagsOr = new JRadioButton(resources.getStr("findOr.text"));
		tagsExact = new JRadioButton(resources.getStr("findExact.text"));
		
		supportPanel.add(tagsAnd);
		supportPanel.add(tagsOr);
		supportPanel.add(tagsExact);
		
		ButtonGroup tagBoolean = new ButtonGroup();
		tagBoolean.add(tagsAnd);
		tagBoolean.add(tagsOr);
		tagBoolean.add(tagsExact);
		// OR is the default tag logic, matching what reset restores and what getTagLogic reports
		// with no criterion.
		tagBoolean.setSelected(tagsOr.getModel(), true); // the default selection
		
		return supportPanel;
	}

	private JPanel buildClearedPanel(MDResourceProvider resources) {
		clearedCheck = new JCheckBox(resources.getStr("cleared"));
		// Clicking any status checkbox turns on the cleared criterion, even when it unticks that
		// status.
		clearedCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { clearedBox.setSelected(true); }
		});
		reconcilingCheck = new JCheckBox(resources.getStr("reconciling"));
		reconcilingCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { clearedBox.setSelected(true); }
		});
		unclearedCheck = new JCheckBox(resources.getStr("uncleared"));
		unclearedCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { clearedBox.setSelected(true); }
		});
		// One row of three equal cells with 6 pixel gaps, in the order cleared, reconciling,
		// uncleared.
		JPanel clearedPanel = new JPanel(new GridLayout(1, 3, 6, 0));
		
		clearedPanel.add(clearedCheck);
		clearedPanel.add(reconcilingCheck);
		clearedPanel.add(unclearedCheck);
		return clearedPanel;
	}
	
	/**
	 * A custom field for searching for tags.  Any time the tag selector is
	 * used, the 'tags' check box is checked.
	 */
	private class SearchTxnTagsField extends TxnTagsField {

		public SearchTxnTagsField(PelnoviaGUI mdGUI) {
			// The tag field works on the GUI's current book, which is not necessarily the book of
			// the root account given to the panel.
			super(mdGUI, mdGUI.getCurrentBook());
		}

		/**
		 * After the tag selector is used, the tags criterion is ticked even if the selection is
		 * unchanged.
		 */
		@Override
		public synchronized void selectorButtonPressed() {
			super.selectorButtonPressed();
			tagsBox.setSelected(true);
		}
		
		/**
		 * Selecting an empty array clears every tag; the repaint makes the field show the change
		 * at once.
		 */
		void selectNone() {
			setSelectedTags(new String[0]);
			repaint();
		}
	}
	
}
