/*
 * Builds a loan calculator panel that turns a currency, amount borrowed, APR, points, payments per
 * year and loan length into an amortized payment schedule and a summary of payment, total interest
 * and total paid. The constructor lays out the widgets and runs one initial calculation before
 * attaching listeners. After that, combo-box actions and focus loss on the amount, APR and points
 * fields refresh the cached inputs and call updateEverything. That call has the inner
 * PaymentScheduleModel rebuild its rows from those cached outer fields. Editing the
 * extra-principal column writes into the current schedule, and the next rebuild carries those
 * extra amounts forward by payment index.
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
 * A tool to handle the math of loan calculations, and display
 *  a payment schedule.
 */
@SuppressWarnings("serial")
public class LoanCalculator
	extends JPanel
	implements ActionListener, FocusListener {

	/* the model for the currency selection */
	private CurrencyModel currModel;

	/* gui components */
	private JComboBox currencyChoice;
	private JCurrencyField amountField;
	private JRateField aprField;
	private JRateField pointsField;
	private JComboBox paymentsPerYearChoice;
	private JComboBox numYearsChoice;
	/**
	 * Serves two roles: it is the cell editor component for table column 3, and setValueAt reads
	 * the edited amount back from it rather than from the value the table passes in.
	 */
	private JCurrencyField extraPrincipalField;
	private JTable paymentTable;

	/** the model for the payment schedule */
	private PaymentScheduleModel paymentSchedule;

	/** the possible values for the number of payments per year */
	private int[] paymentsPerYearValues = {1, 2, 3, 4, 6, 12, 24, 26, 52};

	/** the headers for the columns in the payment display table */
	private String[] colHeaders;

	/**
	 * These cached inputs are what recalcPayments reads. saveFields refreshes all of them, while
	 * focusLost refreshes only the one field that lost focus.
	 */
	private int paymentsPerYear;
	/**
	 * Always paymentsPerYear times the number of years, as computed in saveFields.
	 */
	private int numPayments;
	private double apr;
	private double points;
	private long amountBorrowed;
	private CurrencyType currencyType;
	/**
	 * Decimal and grouping characters are always opposite: a '.' decimal gives ',' grouping, and
	 * any other decimal character gives '.' grouping.
	 */
	private char dec;
	private char groupingChar;
	private JCurrencyField paymentAmountField;
	private JCurrencyField totalAmountField;
	private JCurrencyField totalInterestField;

	private LoanToolsWin loanTools; // the loan calculation window
	private PelnoviaGUI mdGUI; // the gui
	private AccountBook book; // the book

	/**
	 * Creates a new loan calculator
	 * @param book the book
	 * @param mdGUI the gui
	 */
	public LoanCalculator(AccountBook book, PelnoviaGUI mdGUI) {
		super(new GridBagLayout());
		this.book = book;
		this.mdGUI = mdGUI;
		setOpaque(false);
		setBackground(null);

		// preferences
		UserPreferences prefs = mdGUI.getMain().getPreferences();
		dec = prefs.getDecimalChar();
		groupingChar = dec == '.' ? ',' : '.';

		// currency choice setup
		CurrencyTable ct = book.getCurrencies();
		CurrencyType baseType = ct.getBaseType();
		currModel = new CurrencyModel(ct);
		currencyChoice = new JComboBox(currModel);
		currencyChoice.setSelectedItem(baseType);

		// set up the various fields
		amountField = new JCurrencyField(12, baseType, ct, dec, groupingChar);
		amountField.setAllowQuickDecimal(true);
		totalInterestField = new JCurrencyField(12, baseType, ct, dec, groupingChar);
		totalInterestField.setEditable(false);
		paymentAmountField = new JCurrencyField(12, baseType, ct, dec, groupingChar);
		paymentAmountField.setEditable(false);
		totalAmountField = new JCurrencyField(12, baseType, ct, dec, groupingChar);
		totalAmountField.setEditable(false);

		// various choices in the UI
		paymentsPerYearChoice = new JComboBox();
		for (int i = 0; i < paymentsPerYearValues.length; i++)
			paymentsPerYearChoice.addItem(String.valueOf(paymentsPerYearValues[i]));
		// Index 5 selects 12 payments per year. saveFields maps the selected index back through
		// paymentsPerYearValues, so the combo items must stay in the same order as that array.
		paymentsPerYearChoice.setSelectedIndex(5);

		final int MAX_NUM_YEARS = 45;
		String[] numYearsVals = new String[MAX_NUM_YEARS];
		for (int i = 0; i < MAX_NUM_YEARS; i++)
			numYearsVals[i] = String.valueOf(i + 1);
		numYearsChoice = new JComboBox(numYearsVals);
		// Item i shows the text i + 1, so index 29 selects a 30-year loan.
		numYearsChoice.setSelectedIndex(29);
		extraPrincipalField = new JCurrencyField(12, baseType, ct, dec, groupingChar);
		extraPrincipalField.setAllowQuickDecimal(true);
		extraPrincipalField.setBorder(null);
		aprField = new JRateField(12, dec);
		pointsField = new JRateField(7, dec);

		// build the payment count table, finally
		colHeaders =
			new String[] {
				mdGUI.getStr("pmt_num"),
				mdGUI.getStr("pmt_principal"),
				mdGUI.getStr("pmt_interest"),
				mdGUI.getStr("pmt_xtra_princ"),
				mdGUI.getStr("pmt_balance")};
		paymentSchedule = new PaymentScheduleModel();
		paymentTable = new JTable(paymentSchedule);
		paymentTable.getTableHeader().setDefaultRenderer(new MDHeaderRenderer(mdGUI));
		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
		renderer.setHorizontalAlignment(SwingConstants.RIGHT);
		paymentTable.setDefaultRenderer(Object.class, renderer);
		TableColumnModel columns = paymentTable.getColumnModel();
		// Column 3 is the extra-principal column; isCellEditable and setValueAt hard-code the same
		// index, so all three must change together.
		TableColumn column = columns.getColumn(3);
		DefaultCellEditor prncplEditor = new DefaultCellEditor(extraPrincipalField);
		column.setCellEditor(prncplEditor);
		// One click starts editing instead of the default double click.
		prncplEditor.setClickCountToStart(1);

		// page layout
		JPanel top = new JPanel(new GridBagLayout());
		top.setOpaque(false);
		top.setBackground(null);
		// y advances only after each value component is added, so every label and its field share
		// one grid row.
		int y = 0;
		top.add(
			new JLabel(mdGUI.getStr("currency") + ": ", SwingConstants.RIGHT),
			AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, true));
		top.add(
			currencyChoice,
			AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true));
		top.add(
			new JLabel(mdGUI.getStr("amt_borrowed") + ": ", SwingConstants.RIGHT),
			AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, true));
		top.add(
			amountField,
			AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true));
		top.add(
			new JLabel(mdGUI.getStr("apr") + ": ", SwingConstants.RIGHT),
			AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, true));
		top.add(
			aprField,
			AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true));
		top.add(
			new JLabel(mdGUI.getStr("loan_pts") + ": ", SwingConstants.RIGHT),
			AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, true));
		top.add(
			pointsField,
			AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true));
		top.add(
			new JLabel(mdGUI.getStr("pmts_per_year") + ": ", SwingConstants.RIGHT),
			AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, true));
		top.add(
			paymentsPerYearChoice,
			AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true));
		top.add(
			new JLabel(mdGUI.getStr("num_years") + ": ", SwingConstants.RIGHT),
			AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, true));
		top.add(
			numYearsChoice,
			AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true));

		add(top, AwtUtil.getConstraints(0, 0, 1, 0, 1, 1, true, true));
		add(new JScrollPane(paymentTable), AwtUtil.getConstraints(0, 1, 1, 1, 1, 1, true, true));

		JPanel sp = new JPanel(new GridBagLayout());
		sp.setOpaque(false);
		sp.setBackground(null);
		sp.setBorder(
			new TitledBorder(
				new EtchedBorder(mdGUI.getColors().mainPanelBorderColor,
					mdGUI.getColors().mainPanelBorderColor.darker()),
					mdGUI.getStr("summary")));
		sp.add(
			new JLabel(
				mdGUI.getStr("pmt_amount") + ": ",
				SwingConstants.RIGHT),
			AwtUtil.getConstraints(0, 0, 1, 0, 1, 1, true, true));
		sp.add(
			paymentAmountField,
			AwtUtil.getConstraints(1, 0, 0, 0, 1, 1, true, true));
		sp.add(
			new JLabel(
				mdGUI.getStr("pmt_total_int") + ": ",
				SwingConstants.RIGHT),
			AwtUtil.getConstraints(0, 1, 1, 0, 1, 1, true, true));
		sp.add(
			totalInterestField,
			AwtUtil.getConstraints(1, 1, 0, 0, 1, 1, true, true));
		sp.add(
			new JLabel(
				mdGUI.getStr("pmt_total") + ": ",
				SwingConstants.RIGHT),
			AwtUtil.getConstraints(0, 2, 1, 0, 1, 1, true, true));
		sp.add(
			totalAmountField,
			AwtUtil.getConstraints(1, 2, 0, 0, 1, 1, true, true));
		add(sp, AwtUtil.getConstraints(0, 2, 1, 0, 1, 1, true, true));

		setBorder(new EmptyBorder(10,10,10,10));
		// Runs the first calculation before any listener is attached, so setting the selected
		// currency above fired no action here. The call also goes through saveFields, so every
		// cached input is filled before focusLost can update just one of them.
		currencyTypeSelected();

		// listeners
		currencyChoice.addActionListener(this);
		paymentsPerYearChoice.addActionListener(this);
		numYearsChoice.addActionListener(this);
		aprField.addFocusListener(this);
		pointsField.addFocusListener(this);
		amountField.addFocusListener(this);
	}

	/** notice changes to the preferences */
	public void preferencesUpdated() {
		// Re-derives the separator characters and pushes them into every currency and rate field.
		// The schedule is not recomputed; firing a data change is enough because getValueAt
		// formats with the current dec on every call.
		UserPreferences prefs = mdGUI.getMain().getPreferences();
		dec = prefs.getDecimalChar();
		groupingChar = (dec == '.' ? ',' : '.');
		amountField.setDecimalCharacter(dec, groupingChar);
		amountField.updatePreferences(prefs);
		aprField.setDecimalCharacter(dec);
		pointsField.setDecimalCharacter(dec);
		extraPrincipalField.setDecimalCharacter(dec, groupingChar);
		extraPrincipalField.updatePreferences(prefs);
		paymentAmountField.setDecimalCharacter(dec, groupingChar);
		totalAmountField.setDecimalCharacter(dec, groupingChar);
		totalInterestField.setDecimalCharacter(dec, groupingChar);
		paymentSchedule.fireTableDataChanged();
	}


	/** get the title of the frame */
	public String getWindowName() {
		return mdGUI.getStr("tools_loan_calc");
	}

	public void focusGained(FocusEvent evt) {
	}

	/**
	 * Grab the new values for the calculation
	 */
	public void focusLost(FocusEvent evt) {
		// Recalculates only when the new value differs from the cached one, so tabbing through a
		// field without changing it does not rebuild the schedule.
		Object src = evt.getSource();
		if (src == aprField) {
			if (apr != aprField.getValue()) {
				apr = aprField.getValue();
				updateEverything();
			}
		} else if (src == amountField) {
			if (amountField.getValue() != amountBorrowed) {
				amountBorrowed = amountField.getValue();
				updateEverything();
			}
		} else if (src == pointsField) {
			if (points != pointsField.getValue()) {
				points = pointsField.getValue();
				updateEverything();
			}
		}
	}

	/**
	 * Messages from the currency and payment choice widgets
	 */
	public void actionPerformed(ActionEvent evt) {
		Object src = evt.getSource();
		if (src == currencyChoice) {
			currencyTypeSelected();
		} else if (src == paymentsPerYearChoice) {
			// A change to either combo alters numPayments, which depends on both, so all inputs
			// are re-read before recalculating.
			saveFields();
			updateEverything();
		} else if (src == numYearsChoice) {
			saveFields();
			updateEverything();
		}
	}

	public void goneAway() {
		currModel.goneAway();
	}

	/**
	 * Called when our display currency changes
	 */
	private void currencyTypeSelected() {
		// The combo is backed by currModel, whose items are taken here to be CurrencyType values;
		// every currency field is switched to the chosen type before recalculating.
		currencyType = (CurrencyType) currencyChoice.getSelectedItem();
		amountField.setCurrencyType(currencyType);
		totalAmountField.setCurrencyType(currencyType);
		paymentAmountField.setCurrencyType(currencyType);
		totalInterestField.setCurrencyType(currencyType);
		extraPrincipalField.setCurrencyType(currencyType);
		saveFields();
		updateEverything();
	}

	/**
	 * Pull values from the fields into local variables
	 */
	private void saveFields() {
		paymentsPerYear =
			paymentsPerYearValues[paymentsPerYearChoice.getSelectedIndex()];
		// Example: 12 payments per year with index 29 (30 years) gives 12 * 30 = 360 payments.
		numPayments = paymentsPerYear * (numYearsChoice.getSelectedIndex() + 1);
		apr = aprField.getValue();
		points = pointsField.getValue();
		amountBorrowed = amountField.getValue();
	}

	/**
	 * Recalculate the payment schedule
	 */
	private void updateEverything() {
		paymentSchedule.recalcPayments();
	}

	/**
	 * One payment in a given schedule
	 */
	class Payment {
		/**
		 * Amounts are longs in the same units the currency fields return; each row is rebuilt from
		 * scratch on every recalculation.
		 */
		int pmtNum = 0;
		long date = 0L;
		long principalPaid = 0L;
		long extraPrincipalPaid = 0L;
		long interestPaid = 0L;
		long balance = 0L;
	}

	/**
	 * The model for the payment schedule
	 */
	class PaymentScheduleModel extends AbstractTableModel {
		/**
		 * Starts empty, so the table has no rows until the first recalculation. Between
		 * recalculations it also holds the extra-principal values that the next rebuild reuses.
		 */
		private Payment[] payments = new Payment[0];

		public PaymentScheduleModel() {
		}

		public int getRowCount() {
			return payments.length;
		}

		public int getColumnCount() {
			return colHeaders.length;
		}

		public String getColumnName(int col) {
			return colHeaders[col];
		}

		/**
		 * Money columns are formatted from the current currencyType and dec on every call, so
		 * changing either reformats the table without rebuilding it.
		 */
		public Object getValueAt(int row, int col) {
			Payment pmt = payments[row];
			switch (col) {
				case 0 :
					return String.valueOf(pmt.pmtNum);
				case 1 :
					return currencyType.format(pmt.principalPaid, dec);
				case 2 :
					return currencyType.format(pmt.interestPaid, dec);
				case 3 :
					return currencyType.format(pmt.extraPrincipalPaid, dec);
				case 4 :
					return currencyType.format(pmt.balance, dec);
			}
			return "?";
		}

		public boolean isCellEditable(int row, int col) {
			return col == 3;
		}

		public void setValueAt(Object aValue, int row, int col) {
			if (col == 3) {
				// The edited amount is read from extraPrincipalField, the editor for this column,
				// and the whole schedule is then rebuilt so balances and later rows reflect the
				// extra payment.
				payments[row].extraPrincipalPaid = extraPrincipalField.getValue();
				recalcPayments();
			}
		}

		private void recalcPayments() {
			// The new array is sized from the current numPayments. Extra-principal entries are
			// copied from the old array by index, so shortening the loan drops extras past the new
			// end.
			Payment[] newPayments = new Payment[numPayments];
			int sz = payments.length;

			// Args: M = loan amount, I = annual % interest rate
			// N = num of months loan is open for,
			// C = amount to pay per month to pay off loan
			//
			// M * ((I/12)*(1+(I/12))^N)/((1+(I/12))^N-1) = C

			if (apr == 0.0 )
				apr = .00001;

			// A zero APR was replaced just above with a tiny rate, because at zero the formula's
			// denominator, pow(1 + rate, n) - 1, becomes zero. That replacement also overwrites
			// the cached apr.
			double adjustedRate = apr / 100.0;
			double adjustedPoints = points / 100.0;
			// Example: a 6% APR with 12 payments per year gives a periodic rate of 0.06 / 12 =
			// 0.005.
			double monthlyRate = adjustedRate / paymentsPerYear;
			// Points are added to the principal: borrowing 100000 at 1 point gives 100000 + 1000 =
			// 101000 to amortize.
			long totalAmountBorrowed = amountBorrowed + Math.round((amountBorrowed * adjustedPoints));
			// Uses the standard annuity formula P * r(1+r)^n / ((1+r)^n - 1). Example: 100000 at r
			// = 0.005 over n = 360 gives about 599.55, which ceil raises to 600, so the level
			// payment is never below the exact value.
			double monthPandI =
				Math.ceil(
					totalAmountBorrowed
						* (monthlyRate
							* Math.pow(1 + monthlyRate, numPayments)
							/ (Math.pow(1 + monthlyRate, numPayments) - 1)));
			Double mPandI = new Double(monthPandI);
			long monthlyPandI = mPandI.longValue();
			long monthlyPmt = monthlyPandI;
			
			double monthlyInterest = totalAmountBorrowed * (monthlyRate );
			long  monthlyPrincipal =  Math.round(monthlyPandI -(monthlyInterest)) ;
			long balance = totalAmountBorrowed;
			long cumulativeInterest = 0;
			long cumulativePrincipal = 0;
			long paymentPrincipal = 0;

			// for each payment, make a representation, and accumulate
			// the monthly values for interest and principal
			for (int i = 0; i < newPayments.length; i++) {
				newPayments[i] = new Payment();
				newPayments[i].pmtNum = i + 1;
				// Interest is charged on the balance still outstanding before this payment.
				// Example: 100000 * 0.005 = 500 interest, leaving 600 - 500 = 100 of principal.
				newPayments[i].interestPaid = Math.round(balance * monthlyRate);
				newPayments[i].principalPaid = (monthlyPandI - newPayments[i].interestPaid);
				// Extras the user entered in the previous schedule are kept for the same payment
				// number.
				if (payments != null && i < payments.length)
					newPayments[i].extraPrincipalPaid =
						payments[i].extraPrincipalPaid;
				paymentPrincipal =
					newPayments[i].principalPaid
						+ newPayments[i].extraPrincipalPaid;

				// don't pay too much
				if (paymentPrincipal > balance) {
					// shuffle away the excess
					long principalToNotPay = (paymentPrincipal - balance);
					// Any excess comes off the extra principal first, then off regular principal.
					// Example: balance 50, principal 100 and extra 30 give an excess of 80. The
					// extra becomes -50, so it is reset to 0 and the remaining 50 is taken from
					// principal, leaving a payment of exactly 50.
					if (newPayments[i].extraPrincipalPaid > 0) {
						newPayments[i].extraPrincipalPaid -= principalToNotPay;
						// if we're paying negative extra, take the rest off the regular principal
						if (newPayments[i].extraPrincipalPaid < 0) {
							principalToNotPay = -newPayments[i].extraPrincipalPaid;
							newPayments[i].extraPrincipalPaid = 0;
						} else {
							principalToNotPay = 0;
						}
					}
					if (principalToNotPay > 0)
						newPayments[i].principalPaid -= principalToNotPay;
					paymentPrincipal =
						newPayments[i].principalPaid
							+ newPayments[i].extraPrincipalPaid;
				}

				// Once the balance reaches 0, each later row has zero interest and its whole
				// principal is treated as excess, so trailing rows after an early payoff show all
				// zeros.
				balance -= paymentPrincipal;
				cumulativePrincipal += paymentPrincipal;
				cumulativeInterest += newPayments[i].interestPaid;
				newPayments[i].balance = balance;
				// Only the displayed balance is clamped at zero; the running balance is left as
				// computed.
				if (balance < 0)
					newPayments[i].balance = 0;
			}

			// update the summary
			paymentAmountField.setValue(monthlyPandI);
			totalInterestField.setValue(cumulativeInterest);
			totalAmountField.setValue(cumulativeInterest + cumulativePrincipal);
			// The new rows are installed before the change event fires so the table reads the new
			// schedule.
			payments = newPayments;

			// update the display
			fireTableDataChanged();
		}

	}
}
