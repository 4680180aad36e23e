/*
 * Builds a loan payment calculator panel in which the currency, amount, APR, points, payments per
 * year and term produce an amortization table and a summary of payment, total interest and total
 * paid. Combo-box changes arrive through actionPerformed and text-field edits through focusLost.
 * Both end in updateEverything, which has the table model rebuild every row from the cached fields
 * paymentsPerYear, numPayments, apr, points and amountBorrowed. Extra principal typed into a row
 * is kept on that row and carried into later recalculations by payment index. recalcPayments reads
 * only the cached fields, so saveFields must run first whenever combo selections change.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JRateField;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Panel that calculates a loan's payment schedule and summary
 */
public class LoanCalculator extends JPanel implements ActionListener, FocusListener {
	private LoanToolsWin loanTools;
	private PelnoviaGUI mdGUI;
	private AccountBook book;
	private CurrencyModel currModel;

	// controls for setting loan terms
	private JComboBox 	currencyChoice;
	private JCurrencyField amountField;
	private JRateField aprField;
	private JRateField pointsField;
	private JComboBox paymentsPerYearChoice;
	private JComboBox numYearsChoice;
	private JCurrencyField extraPrincipalField;

	// table with payment details
	private JTable paymentTable;
	private PaymentScheduleModel paymentSchedule;

	// choices for the number of payments per year
	private int[] paymentsPerYearValues = {1, 2, 3, 4, 6, 12, 24, 26, 52};

	/**
	 * The number of headers is the table's column count, and index 3 is the editable
	 * extra-principal column.
	 */
	private String[] colHeaders;

	// values extracted from the various text fields and drop selections
	private int paymentsPerYear;
	/**
	 * paymentsPerYear times the chosen number of years, e.g. 12 × 30 = 360 schedule rows.
	 */
	private int numPayments;
	/**
	 * apr and points hold percentages as typed; recalcPayments divides them by 100.
	 */
	private double apr;
	private double points;
	private long amountBorrowed;
	private CurrencyType currencyType;
	/**
	 * dec comes from the user preferences, and otherDecimalChar is whichever of '.' and ',' dec is
	 * not.
	 */
	private char dec, otherDecimalChar;

	private JCurrencyField paymentAmountField;
	private JCurrencyField totalAmountField;
	private JCurrencyField totalInterestField;

	/**
	 * Constructor
	 */
	public LoanCalculator(AccountBook book, PelnoviaGUI mdGUI) {
		super(new GridBagLayout());
		this.book = book;
		this.mdGUI = mdGUI;

		setOpaque(false);
		setBackground(null);

		UserPreferences prefs = mdGUI.getMain().getPreferences();
		dec = prefs.getDecimalChar();
		otherDecimalChar = (dec=='.') ? ',' : '.';

		CurrencyTable ct = book.getCurrencies();
		CurrencyType baseType = ct.getBaseType();

		currModel = new CurrencyModel(ct);
		currencyChoice = new JComboBox(currModel);
		// Starts on the book's base currency; the currencyTypeSelected call at the end of the
		// constructor reads this selection.
		currencyChoice.setSelectedItem(baseType);
		amountField = new JCurrencyField(12, baseType, ct, dec, otherDecimalChar);
		amountField.setAllowQuickDecimal(true);

		// The three summary fields are read-only and are written only by recalcPayments.
		totalInterestField = new JCurrencyField(12, baseType, ct, dec, otherDecimalChar);
		totalInterestField.setEditable(false);
		
		paymentAmountField = new JCurrencyField(12, baseType, ct, dec, otherDecimalChar);
		paymentAmountField.setEditable(false);

		totalAmountField = new JCurrencyField(12, baseType, ct, dec, otherDecimalChar);
		totalAmountField.setEditable(false);

		paymentsPerYearChoice = new JComboBox();
		for(int i = 0; i< paymentsPerYearValues.length; i++) {
			paymentsPerYearChoice.addItem(String.valueOf(paymentsPerYearValues[i]));
		}
		// Index 5 of paymentsPerYearValues is 12 payments per year.
		paymentsPerYearChoice.setSelectedIndex(5); //default to monthly
		int MAX_NUM_YEARS = 45;
		String[] numYearsVals = new String[MAX_NUM_YEARS];
		// Holds the items "1" to "45", so saveFields can use selectedIndex + 1 as the number of
		// years.
		for (int i = 0; i < MAX_NUM_YEARS; i++) numYearsVals[i] = String.valueOf(i+1);
		numYearsChoice = new JComboBox(numYearsVals);
		// Index 29 holds "30".
		numYearsChoice.setSelectedIndex(29); // default to 30 years

		extraPrincipalField = new JCurrencyField(12, baseType, ct, dec, otherDecimalChar);
		extraPrincipalField.setAllowQuickDecimal(true);
		// This field is also the cell editor for column 3 of the table, so it is drawn without a
		// border.
		extraPrincipalField.setBorder(null);

		aprField = new JRateField(12, dec);
		pointsField = new JRateField(7, dec);

		colHeaders = new String[] {
				mdGUI.getStr("pmt_num"),
				mdGUI.getStr("pmt_principal"),
				mdGUI.getStr("pmt_interest"),
				mdGUI.getStr("pmt_xtra_princ"),
				mdGUI.getStr("pmt_balance"),
		};
		paymentSchedule = new PaymentScheduleModel();
		paymentTable = new JTable(paymentSchedule);

		MDHeaderRenderer renderer = new MDHeaderRenderer(mdGUI);
		paymentTable.getTableHeader().setDefaultRenderer(renderer);

		DefaultTableCellRenderer dtcr = new DefaultTableCellRenderer();
		dtcr.setHorizontalAlignment(SwingConstants.RIGHT);
		// getValueAt returns strings for every column, so this right-aligns all cells, including
		// the formatted amounts.
		paymentTable.setDefaultRenderer(java.lang.Object.class, dtcr);

		TableColumnModel columns = paymentTable.getColumnModel();
		// Column 3 is edited through extraPrincipalField; setValueAt reads the new amount from
		// that field, not from the value the table passes in.
		TableColumn column = columns.getColumn(3);
		DefaultCellEditor dce = new DefaultCellEditor(extraPrincipalField);
		column.setCellEditor(dce);
		// A single click starts editing an extra-principal cell.
		dce.setClickCountToStart(1);

		JPanel top = new JPanel(new GridBagLayout());
		top.setOpaque(false);
		top.setBackground(null);
		int y = 0;
		top.add(new JLabel(mdGUI.getStr("currency") + ": ", JLabel.RIGHT),
		        AwtUtil.getConstraints(0, y, 0f, 0f, 1, 1, true, true));
		top.add(currencyChoice,
		        AwtUtil.getConstraints(1, y++, 1f, 0f, 1, 1, true, true));
		top.add(new JLabel(mdGUI.getStr("amt_borrowed") + ": ", JLabel.RIGHT),
		        AwtUtil.getConstraints(0, y, 0f, 0f, 1, 1, true, true));
		top.add(amountField,
		        AwtUtil.getConstraints(1, y++, 1f, 0f, 1, 1, true, true));
		top.add(new JLabel(mdGUI.getStr("apr") + ": ", JLabel.RIGHT),
		        AwtUtil.getConstraints(0, y, 0f, 0f, 1, 1, true, true));
		top.add(aprField,
		        AwtUtil.getConstraints(1, y++, 1f, 0f, 1, 1, true, true));
		top.add(new JLabel(mdGUI.getStr("loan_pts") + ": ", JLabel.RIGHT),
		        AwtUtil.getConstraints(0, y, 0f, 0f, 1, 1, true, true));
		top.add(pointsField,
		        AwtUtil.getConstraints(1, y++, 1f, 0f, 1, 1, true, true));
		top.add(new JLabel(mdGUI.getStr("pmts_per_year") + ": ", JLabel.RIGHT),
		        AwtUtil.getConstraints(0, y, 0f, 0f, 1, 1, true, true));
		top.add(paymentsPerYearChoice,
		        AwtUtil.getConstraints(1, y++, 1f, 0f, 1, 1, true, true));
		top.add(new JLabel(mdGUI.getStr("num_years") + ": ", JLabel.RIGHT),
		        AwtUtil.getConstraints(0, y, 0f, 0f, 1, 1, true, true));
		top.add(numYearsChoice,
		        AwtUtil.getConstraints(1, y++, 1f, 0f, 1, 1, true, true));
		add(top, AwtUtil.getConstraints(0, 0, 1f, 0f, 1, 1, true, true));

		add(new JScrollPane(paymentTable),
		    AwtUtil.getConstraints(0, 1, 1f, 1f, 1, 1, true, true));

		JPanel sp = new JPanel(new GridBagLayout());
		sp.setOpaque(false);
		sp.setBackground(null);
		sp.setBorder(new TitledBorder(new EtchedBorder(), mdGUI.getStr("summary")));
		sp.add(new JLabel(mdGUI.getStr("pmt_amount")+": ", SwingConstants.RIGHT),
		       AwtUtil.getConstraints(0, 0, 1f, 0f, 1, 1, true, true));
		sp.add(paymentAmountField,
		       AwtUtil.getConstraints(1, 0, 0f, 0f, 1, 1, true, true));
		sp.add(new JLabel(mdGUI.getStr("pmt_total_int")+": ", SwingConstants.RIGHT),
		       AwtUtil.getConstraints(0, 1, 1f, 0f, 1, 1, true, true));
		sp.add(totalInterestField,
		       AwtUtil.getConstraints(1, 1, 0f, 0f, 1, 1, true, true));
		sp.add(new JLabel(mdGUI.getStr("pmt_total")+": ", SwingConstants.RIGHT),
		       AwtUtil.getConstraints(0, 2, 1f, 0f, 1, 1, true, true));
		sp.add(totalAmountField,
		       AwtUtil.getConstraints(1, 2, 0f, 0f, 1, 1, true, true));
		add(sp, AwtUtil.getConstraints(0, 2, 1f, 0f, 1, 1, true, true));

		setBorder(new EmptyBorder(10, 10, 10, 10));

		// compute updates as we go
		currencyTypeSelected();

		// The listeners are attached only after the first calculation, so the combo selections
		// made above trigger no handler.
		currencyChoice.addActionListener(this);
		paymentsPerYearChoice.addActionListener(this);
		numYearsChoice.addActionListener(this);
		// Text fields recalculate when they lose focus, not on each keystroke.
		aprField.addFocusListener(this);
		pointsField.addFocusListener(this);
		amountField.addFocusListener(this);
	}

	/**
	 * Re-reads the decimal character and pushes it into every field. Firing a data change makes
	 * getValueAt reformat the cells with the new dec; the schedule itself is not recalculated.
	 */
	public void preferencesUpdated() {
		UserPreferences prefs = mdGUI.getMain().getPreferences();
		dec = prefs.getDecimalChar();
		otherDecimalChar = (dec=='.') ? ',' : '.';

		amountField.setDecimalCharacter(dec, otherDecimalChar);
		amountField.updatePreferences(prefs);
		aprField.setDecimalCharacter(dec);
		pointsField.setDecimalCharacter(dec);
		
		extraPrincipalField.setDecimalCharacter(dec, otherDecimalChar);
		extraPrincipalField.updatePreferences(prefs);

		paymentAmountField.setDecimalCharacter(dec, otherDecimalChar);
		totalAmountField.setDecimalCharacter(dec, otherDecimalChar);
		totalInterestField.setDecimalCharacter(dec, otherDecimalChar);
		paymentSchedule.fireTableDataChanged();
	}

	public String getWindowName() {
		return mdGUI.getStr("tools_loan_calc");
	}

	public void focusGained(FocusEvent evt) {

	}

	/**
	 * Only the field that lost focus is re-read. Its value is compared with the cached one, so
	 * tabbing through a field without editing it does not rebuild the schedule.
	 */
	public void focusLost(FocusEvent evt) {
		Object src = evt.getSource();
		if (src==aprField) {
			// did the value really change, or are we just moving around
			if (apr!= aprField.getValue()) {
				apr= aprField.getValue();
				updateEverything();
			}
		} else if (src==amountField) {
			if (amountField.getValue()!=amountBorrowed) {
				amountBorrowed = amountField.getValue();
				updateEverything();
			}
		} else if (src==pointsField) {
			if (points!=pointsField.getValue()) {
				points = pointsField.getValue();
				updateEverything();
			}
		}
	}

	/**
	 * A currency change goes through currencyTypeSelected, which saves the fields itself. The two
	 * combos need saveFields, because numPayments depends on both of them.
	 */
	public void actionPerformed(ActionEvent evt) {
		Object src = evt.getSource();
		if (src == currencyChoice) {
			currencyTypeSelected();
		} else if (src== paymentsPerYearChoice) {
			saveFields();
			updateEverything();
		}  else if (src== numYearsChoice) {
			saveFields();
			updateEverything();
		}
	}

	/**
	 * LoanToolsWin calls this when its window closes.
	 */
	public void goneAway() {
		currModel.goneAway();
	}

	/**
	 * Reacts when someone chooses a new currency type
	 */
	private void currencyTypeSelected() {
		// The combo's items come from CurrencyModel and are CurrencyType instances.
		currencyType = (CurrencyType)currencyChoice.getSelectedItem();
		amountField.setCurrencyType(currencyType);
		totalAmountField.setCurrencyType(currencyType);
		paymentAmountField.setCurrencyType(currencyType);
		totalInterestField.setCurrencyType(currencyType);
		extraPrincipalField.setCurrencyType(currencyType);

		// All inputs are re-read, because a change of currency can change the values the currency
		// fields return.
		saveFields();
		updateEverything();
	}

	/**
	 * For example, selected index 5 and year index 29 give paymentsPerYear 12 and numPayments 12 ×
	 * 30 = 360.
	 */
	private void saveFields() {
		paymentsPerYear = paymentsPerYearValues[paymentsPerYearChoice.getSelectedIndex()];
		numPayments = paymentsPerYear * (numYearsChoice.getSelectedIndex()+1);
		apr = aprField.getValue();
		points = pointsField.getValue();
		amountBorrowed = amountField.getValue();
	}

	private void updateEverything() {
		paymentSchedule.recalcPayments();
	}


	/**
	 * One schedule row. Amounts are longs in the units that currencyType.format displays.
	 */
	class Payment {
		int pmtNum 				= 0;
		long date 				= 0;
		long principalPaid 		= 0;
		long extraPrincipalPaid = 0;
		long interestPaid 		= 0;
		long balance 			= 0;
	}

	class PaymentScheduleModel extends AbstractTableModel {
		/**
		 * Starts empty, so the table shows no rows until the first recalculation.
		 */
		private Payment[] payments = new Payment[0];

		public PaymentScheduleModel() {
		}

		public int getRowCount() {
			return payments.length;
		}

		public int getColumnCount() {
			return LoanCalculator.this.colHeaders.length;
		}

		public String getColumnName(int col) {
			return LoanCalculator.this.colHeaders[col];
		}

		/**
		 * Column 0 is the plain payment number; the other columns are formatted with the current
		 * currency and dec. "?" is returned for any other column.
		 */
		public Object getValueAt(int row, int col) {
			Payment pmt = payments[row];
			switch(col) {
				case 0:
					return String.valueOf(pmt.pmtNum);
				case 1:
					return currencyType.format(pmt.principalPaid, dec);
				case 2:
					return currencyType.format(pmt.interestPaid, dec);
				case 3:
					return currencyType.format(pmt.extraPrincipalPaid, dec);
				case 4:
					return currencyType.format(pmt.balance, dec);
			}
			return "?";
		}

		public boolean isCellEditable(int row, int col) {
			return col == 3;
		}

		/**
		 * After the one row's extra principal is stored, the whole schedule is rebuilt, so every
		 * later balance reflects the change.
		 */
		public void setValueAt(Object aValue, int row, int col) {
			if (col == 3) {
				payments[row].extraPrincipalPaid = extraPrincipalField.getValue();
				recalcPayments();
			}
		}

		/**
		 * Each call rebuilds all rows from the cached inputs. Only extra principal is copied from
		 * the old array, matched by index; if numPayments shrinks, the rows past the new end are
		 * dropped.
		 */
		private void recalcPayments() {
			Payment[] newPayments = new Payment[numPayments];
			int sz = payments.length;

			// A zero rate would make (1 + r)^n − 1 zero in the payment formula below, so a tiny
			// rate is used instead. This also overwrites the cached apr.
			if (apr==0) apr=.00001;
			double adjustedRate = apr / 100.0;
			double adjustedPoints = points / 100.0;

			// The periodic rate: for example, 6% APR paid monthly gives 0.06 / 12 = 0.005.
			double monthlyRate = adjustedRate / paymentsPerYear;
			// Points are added to the principal: 100000 at 1 point gives 100000 + 1000 = 101000.
			long totalAmountBorrowed = amountBorrowed + Math.round(amountBorrowed * adjustedPoints);
			
			// The annuity payment P·r(1+r)^n / ((1+r)^n − 1), rounded up. For example, P = 100000,
			// r = 0.005 and n = 360 give about 599.55, which becomes 600.
			double monthPandI = Math.ceil(totalAmountBorrowed * (monthlyRate * Math.pow(1 + monthlyRate, numPayments) / (Math.pow(1 + monthlyRate, numPayments) - 1)));


			Double mPandI = new Double(monthPandI);
			long monthlyPandI = mPandI.longValue();

			long monthlyPmt = monthlyPandI;
			double monthlyInterest = totalAmountBorrowed * monthlyRate;
			long monthlyPrincipal = Math.round(monthlyPandI - monthlyInterest);
			long balance = totalAmountBorrowed;

			long cumulativeInterest = 0;
			long cumulativePrincipal = 0;
			long paymentPrincipal = 0;

			// Each row's interest is round(balance × rate), and its principal is the fixed payment
			// minus that interest. Continuing the example, row 1 pays 500 interest and 100
			// principal.
			for(int i = 0; i < newPayments.length; i++) {
				newPayments[i] = new Payment();
				newPayments[i].pmtNum = i+1;
				newPayments[i].interestPaid = Math.round(balance * monthlyRate);
				newPayments[i].principalPaid = monthlyPandI - newPayments[i].interestPaid;

				// Extra principal entered earlier on the same payment number is kept.
				if (payments != null && i < payments.length) {
					newPayments[i].extraPrincipalPaid = payments[i].extraPrincipalPaid;
				}

				paymentPrincipal = newPayments[i].principalPaid + newPayments[i].extraPrincipalPaid;

				// When a payment would overshoot the balance, the excess comes off the extra
				// principal first and then off the regular principal. For example, balance 50,
				// principal 80 and extra 20 give an excess of 50: the extra drops to 0 with 30
				// left over, and the principal becomes 50.
				if (paymentPrincipal > balance) {
					long principalToNotPay = paymentPrincipal - balance;

					if (newPayments[i].extraPrincipalPaid > 0) {
						newPayments[i].extraPrincipalPaid -= principalToNotPay;

						if (newPayments[i].extraPrincipalPaid < 0) {
							principalToNotPay = newPayments[i].extraPrincipalPaid * -1;
							newPayments[i].extraPrincipalPaid = 0;
						} else {
							principalToNotPay = 0;
						}
					}

					if (principalToNotPay > 0) {
						newPayments[i].principalPaid -= principalToNotPay;
					}

					paymentPrincipal = newPayments[i].principalPaid + newPayments[i].extraPrincipalPaid;
				}
				// Once the loan is paid off, the balance is 0, so every later row is trimmed to
				// zero interest, zero principal and zero balance.
				balance -= paymentPrincipal;

				cumulativePrincipal += paymentPrincipal;
				cumulativeInterest += newPayments[i].interestPaid;

				newPayments[i].balance = balance;
                if(balance < 0) {
                    newPayments[i].balance = 0;
                }
			}

			// Total paid is the summed interest plus the summed principal, so it includes any
			// amount added for points.
			paymentAmountField.setValue(monthlyPandI);
			totalInterestField.setValue(cumulativeInterest);
			totalAmountField.setValue(cumulativeInterest + cumulativePrincipal);

			// The array is replaced before the change event fires, so the table reads the new
			// rows.
			payments = newPayments;
			fireTableDataChanged();
		}
	}
}
