/*
 * Collects an online bill payment as one wizard step (payee, amount, due date, account number with
 * the payee, category and memo), sends it through the online manager, and keeps a register
 * transaction in step with it. The constructor builds the widgets and lists the usable payees. It
 * works out the earliest allowed due date and, when editing a payment that has no original
 * transaction, looks up the stored transaction tagged with the same payment ID. storeValues runs
 * doPayment. doPayment checks the input, submits or edits the payment, then creates or updates a
 * ParentTxn with one split. It tags that transaction with the composite payment ID so a later edit
 * can find it again.
 */
package com.pelnovia.apps.md.view.gui.ofxbills;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.OnlinePayee;
import com.zaltaria.pelnovia.model.OnlinePayeeList;
import com.zaltaria.pelnovia.model.OnlinePayment;
import com.zaltaria.pelnovia.model.OnlinePaymentList;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.MDAccountProxy;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OnlineManager;
import com.pelnovia.apps.md.view.gui.ProcessIndicator;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;

import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * As a WizardPane it is always the last step, and storeValues reports success by returning this
 * pane and failure by returning null.
 */
public class PaymentPane
    implements WizardPane
{
    private JPanel mainPanel;
    private PelnoviaGUI mdGUI;
    private OnlineManager om;
    private OnlineService svc;
    private MDAccountProxy account;
    /**
     * The register transaction that doPayment creates or updates; the constructor presets it when
     * an existing transaction carries this payment's composite ID.
     */
    private ParentTxn txn = null;
    /**
     * When set, the amount, date and memo come from this transaction and cannot be edited, and the
     * category is shown as a disabled label instead of a selector.
     */
    private AbstractTxn originalTxn = null;
    //PAYEE_SELECTION_PANEL
    private JComboBox payeeChoice;
    /**
     * Holds only non-null, usable payees, sorted by name.
     */
    private DefaultComboBoxModel payeeChoiceModel;
    //PAYMENT DATA PANEL
    private DefaultComboBoxModel payeeAccountNumModel;
    /**
     * doPayment copies the transfer destination fields onto the payment only when this field holds
     * text.
     */
    private JTextField bankID_field;
    private JComboBox toCountry;
    private JTextField toBranchID;
    private JTextField toAccountNumber;
    private JComboBox toAccountType;
    private JCurrencyField amountField;
    private JComboBox payeeAccountNumField;
    private JDateField dateDueField;
    private JTextField memoField;
    private JTextField billerRefInfo;
    private AccountSelector accountChoice;
    /**
     * Computed once at construction; with the bill-pay window preference on, doPayment rejects due
     * dates more than twelve hours before it.
     */
    private Date firstAvailableDate = null;
    private OnlinePayment payment;
    /**
     * True when built around an existing payment; doPayment then edits that payment instead of
     * creating and submitting a new one.
     */
    private boolean comesWithPayment;

    /**
     * Starts a new payment with the given payee preselected.
     */
    public PaymentPane(PelnoviaGUI mdGUI, MDAccountProxy localAcct, OnlineManager om, OnlineService svc, OnlinePayee defaultPayee)
    {
        this(mdGUI, localAcct, om, svc, defaultPayee, null, null);
    }

    /**
     * Starts a new payment with no payee preselected.
     */
    public PaymentPane(PelnoviaGUI mdGUI, MDAccountProxy localAcct, OnlineManager om, OnlineService svc)
    {
        this(mdGUI, localAcct, om, svc, null, null, null);
    }

    /**
     * payment and theOriginalTxn may be null; a non-null payment means editing, and a non-null
     * original transaction also fixes the amount, date and memo.
     */
    public PaymentPane(PelnoviaGUI mdGUI, 
            MDAccountProxy localAcct, 
            OnlineManager om, 
            OnlineService svc, 
            OnlinePayee defaultPayee, 
            OnlinePayment payment, 
            AbstractTxn theOriginalTxn)
    {
        this.payment = payment;
        originalTxn = theOriginalTxn;
        this.svc = svc;
        this.om = om;
        this.account = localAcct;
        this.mdGUI = mdGUI;
        this.mainPanel = new JPanel();
        this.mainPanel.setLayout(new GridBagLayout());
        this.bankID_field = new JTextField();
        // Of these codes, only ESP, FRA and ITA cause a branch ID to be sent with the payment.
        this.toCountry = new JComboBox();
        this.toCountry.addItem("BEL");
        this.toCountry.addItem("CAN");
        this.toCountry.addItem("CHE");
        this.toCountry.addItem("DEU");
        this.toCountry.addItem("ESP");
        this.toCountry.addItem("FRA");
        this.toCountry.addItem("GBR");
        this.toCountry.addItem("ITA");
        this.toCountry.addItem("NLD");
        this.toCountry.addItem("USA");
        this.toBranchID = new JTextField();
        this.toAccountNumber = new JTextField();
        this.toAccountType = new JComboBox();
        // The amount field formats and parses in the paying account's currency.
        CurrencyTable currencyTable = this.account.getAccount().getBook().getCurrencies();
        CurrencyType currencyType = this.account.getAccount().getCurrencyType();
        UserPreferences prefs = mdGUI.getMain().getPreferences();
        char decimalChar = prefs.getDecimalChar();
        // The other separator is also accepted: with ',' as the decimal character, '.' is the
        // alternate, and for any other preference ',' is.
        char otherDecimalChar = decimalChar == ',' ? '.' : ',';
        this.amountField = new JCurrencyField(currencyType, currencyTable, decimalChar, otherDecimalChar);
        this.amountField.setAllowQuickDecimal(true);
        this.amountField.updatePreferences(prefs);
        //set up the possible payee combo-box
        OnlinePayeeList payeeList = svc.getPayees(localAcct);
        Vector<OnlinePayee> payeeVec = new Vector<OnlinePayee>();
        for (int i = 0; i < payeeList.getPayeeCount(); i++) {
            OnlinePayee payee = payeeList.getPayee(i);
            // Null payees and payees that report themselves unusable are left out of the choice
            // list.
            if (payee != null && payee.isPayeeUsable()) {
                payeeVec.add(payee);
            }
        }
        // String.compareTo is case-sensitive, so for example "Zeta" sorts before "acme".
        Collections.sort(payeeVec,
            new Comparator<OnlinePayee>() {
                public int compare(OnlinePayee o1, OnlinePayee o2)
                {
                    return o1.getPayeeName().compareTo(o2.getPayeeName());
                }
            }
        );
        this.payeeChoiceModel = new DefaultComboBoxModel(payeeVec);
        
        this.payeeChoice = new JComboBox(this.payeeChoiceModel);
        if (defaultPayee != null) {
            // The default payee is selected only if the list already contains it; otherwise the
            // combo keeps its initial selection.
            int idx = this.payeeChoiceModel.getIndexOf(defaultPayee);
            if (idx >= 0) {
                this.payeeChoice.setSelectedItem(defaultPayee);
            }
        }
        this.payeeAccountNumModel = new DefaultComboBoxModel();
        this.payeeAccountNumField = new JComboBox(this.payeeAccountNumModel);
        this.payeeAccountNumField.setEditable(true);
        this.dateDueField = new JDateField(mdGUI.getMain().getPreferences().getShortDateFormatter());
        // The earliest date is computed before the due date is set, so the field opens on the
        // first date the service will accept.
        this.firstAvailableDate = getFirstAvailableDate();
        setDueDate(DateUtil.convertDateToInt(this.firstAvailableDate));
        this.memoField = new JTextField();
        this.billerRefInfo = new JTextField();
        // The category list leaves out the paying account itself and security and root accounts,
        // and starts on the account's default category.
        this.accountChoice = new AccountSelector(
            mdGUI, 
            this.account.getAccount().getRootAccount(), 
            new AcctFilter() {
                public boolean matches(Account acct)
                {
                    if (acct == null) {
                        return false;
                    }
                    if (acct == PaymentPane.this.account.getAccount()) {
                        return false;
                    }
                    if (acct.getAccountType() == Account.AccountType.SECURITY) {
                        return false;
                    }
                    if (acct.getAccountType() == Account.AccountType.ROOT) {
                        return false;
                    }
                    return true;
                }
        
                public String format(Account acct)
                {
                    if (acct == null) {
                        return "";
                    }
                    return acct.getFullAccountName();
                }
            }, 
            AccountUtil.getDefaultCategoryForAcct(this.account.getAccount())
        );
        this.accountChoice.setTypeable(true);
        this.comesWithPayment = (payment != null);
        // When editing a payment without an original transaction, the first ParentTxn in this
        // account whose "ol_pmtid" parameter equals the composite ID becomes txn; with no match,
        // txn stays null and doPayment creates one.
        if ((this.comesWithPayment) && (originalTxn == null)) {
            String thisPmtID = getPaymentID(svc, this.account, payment);
            if (thisPmtID != null) {
                Account acct = this.account.getAccount();
                for (AbstractTxn t: acct.getBook().getTransactionSet().getTransactionsForAccount(acct)) {
                    if (!(t instanceof ParentTxn)) {
                        continue;
                    }
                    ParentTxn txn = (ParentTxn)t;
                    String pmtID = txn.getParameter("ol_pmtid");
                    if (pmtID == null) {
                        continue;
                    }
                    if (!pmtID.equals(thisPmtID)) {
                        continue;
                    }
                    this.txn = txn;
                    break;
                }
                    
            }
        }
       // The panel is built and a payee is selected before the item listener is attached, so
       // setting up the initial state does not fire payeeSelected a second time through the
       // listener. setupPaymentPanel has already called payeeSelected before applying the
       // payment's stored values, so it is not called again here.
       setupPaymentPanel();
       this.payeeChoice.addItemListener(
           new ItemListener() {
               public void itemStateChanged(ItemEvent evt)
               {
                   PaymentPane.this.payeeSelected();
               }
           }
        );
    }

    /**
     * If the selection really changes, the item listener also runs payeeSelected; the direct call
     * also covers re-selecting the current payee.
     */
    public void setPayee(OnlinePayee defaultPayee)
    {
        this.payeeChoice.setSelectedItem(defaultPayee);
        payeeSelected();
    }

    public void setMemo(String memo)
    {
        // The memo is cut to 255 characters, the same limit doPayment enforces on its own input.
        this.memoField.setText(StringUtils.shortenStringIfLongerThan(memo, 255, ""));
    }

    public void setDueDate(int dateInt)
    {
        this.dateDueField.setDateInt(dateInt);
    }

    /**
     * Joins service ID, account key and payment ID with "::", e.g. "S1::42::P7"; the constructor's
     * lookup and doPayment's tagging must build it the same way.
     */
    public static final String getPaymentID(OnlineService svc, MDAccountProxy account, OnlinePayment pmt)
    {
        return svc.getServiceId() + "::" + account.getAccountKey() + "::" + pmt.getPaymentID();
    }

    /**
     * Starts at today's midnight and steps one day at a time, counting a day only if its weekday
     * is not a processing day off. Example: two days to pay with SATURDAY and SUNDAY off, starting
     * Friday. Friday counts (1 left, now Saturday), Saturday and Sunday are skipped, and Monday
     * counts (0 left, now Tuesday), so the result is Tuesday. With zero or fewer days it returns
     * today.
     */
    private Date getFirstAvailableDate()
    {
        int daysToPay = this.svc.getBillPayDefaultDaysToPay();
        if (Main.DEBUG) {
            System.err.println("days to pay: " + daysToPay);
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(Util.stripTimeFromDate(cal.getTime()));
        // Index 0 is a placeholder because Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7
        // (Saturday).
        String[] daysOfWeek = {"", "SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY"};
        List<String> daysOff = this.svc.getBillPayProcessingDaysOff();
        // A service without a days-off list is treated as having no days off.
        if (daysOff == null)
            daysOff = new ArrayList();
        if (Main.DEBUG) {
            System.err.print("days off: ");
            for (String dayOff : daysOff) {
                System.err.print(dayOff + " ");
            }
            System.err.println("");
        }
        while (daysToPay > 0) {
            boolean isWeekend = false;
            String dayOfWeek = daysOfWeek[cal.get(Calendar.DAY_OF_WEEK)];
            for (String dayOff : daysOff) {
                // Days off match by uppercase prefix, so "Sat" and "saturday" both match SATURDAY.
                if (dayOfWeek.startsWith(dayOff.toUpperCase())) {
                    isWeekend = true;
                    break;
                }
            }
            // The day being left is tested, and only then is the calendar advanced, so the
            // returned date itself is never tested.
            cal.add(Calendar.DATE, 1);
            if (!isWeekend) {
                daysToPay--;
            }
        }
        return cal.getTime();
    }

    private void setupPaymentPanel()
    {
        // y is the grid row and is increased after each row's field is placed, so labels and
        // fields share a row index.
        int y = 0;
        this.mainPanel.add(new JLabel(this.mdGUI.getStr("olb_payment_description")), GridC.getc(0, y++).wx(1.0F).colspan(2).center());
        
        this.mainPanel.add(Box.createHorizontalStrut(430), GridC.getc(0, y++).insets(10, 0, 0, 0).colspan(2)); //show a width of 430 px, as minimum to show the dialog more user-friendly
        
        if (this.svc.getBillPaySupportsPmtByXfr()) {
        }
        this.mainPanel.add(new JLabel(this.mdGUI.getStr("txn_payee") + ":"), GridC.getc(0, y).label());
        this.mainPanel.add(this.payeeChoice, GridC.getc(1, y++).field());
        
        this.mainPanel.add(new JLabel(this.mdGUI.getStr("amount") + ":"), GridC.getc(0, y).label());
        this.mainPanel.add(this.amountField, GridC.getc(1, y++).field());
        
        this.mainPanel.add(new JLabel(this.mdGUI.getStr("date_due") + ":"), GridC.getc(0, y).label());
        this.mainPanel.add(this.dateDueField, GridC.getc(1, y++).field());
        
        this.mainPanel.add(new JLabel(this.mdGUI.getStr("acct_num_with_payee") + ":"), GridC.getc(0, y).label());
        this.mainPanel.add(this.payeeAccountNumField, GridC.getc(1, y++).field());
        // With an original transaction, category and memo are read-only labels rather than the
        // editable selector and memo field.
        if (this.originalTxn != null) {
            this.mainPanel.add(new JLabel(this.mdGUI.getStr("category") + ":"), GridC.getc(0, y).label());
            String categoryStr;
            // A single counterpart shows that account's full name; any other count shows the split
            // label.
            if (this.originalTxn.getOtherTxnCount() == 1) {
                categoryStr = this.originalTxn.getOtherTxn(0).getAccount().getFullAccountName();
            } else
                categoryStr = this.mdGUI.getStr("split_txn");
            JLabel categoryLabel = new JLabel(categoryStr);
            categoryLabel.setEnabled(false);
            // The invisible area sized like the account-number combo sits in the same cell as the
            // label, so these rows keep the height and width of an input row.
            this.mainPanel.add(Box.createRigidArea(this.payeeAccountNumField.getPreferredSize()), GridC.getc(1, y).label());
            this.mainPanel.add(categoryLabel, GridC.getc(1, y++).field());
            
            this.mainPanel.add(new JLabel(this.mdGUI.getStr("memo") + ":"), GridC.getc(0, y).label());
            this.mainPanel.add(Box.createRigidArea(this.payeeAccountNumField.getPreferredSize()), GridC.getc(1, y).label());
            JLabel memoLabel = new JLabel(this.originalTxn.getParentTxn().getMemo());
            memoLabel.setEnabled(false);
            this.mainPanel.add(memoLabel, GridC.getc(1, y++).field());
        } else {
            this.mainPanel.add(new JLabel(this.mdGUI.getStr("category") + ":"), GridC.getc(0, y).label());
            this.mainPanel.add(this.accountChoice, GridC.getc(1, y++).field());
            
            this.mainPanel.add(new JLabel(this.mdGUI.getStr("memo") + ":"), GridC.getc(0, y).label());
            this.mainPanel.add(this.memoField, GridC.getc(1, y++).field());
        }
        
        // payeeSelected runs first so the values restored below override the payee's default
        // category and first account number.
        payeeSelected();
        if (this.originalTxn != null) {
            // The value is negated for display, so a payment stored as a negative value shows as a
            // positive amount, e.g. -5000 becomes 5000 before formatting.
            this.amountField.setText(this.originalTxn.getAccount().getCurrencyType().format(-this.originalTxn.getValue(), this.mdGUI.getPreferences().getDecimalChar()));
            setDueDate(this.originalTxn.getDateInt());
            setMemo(this.originalTxn.getParentTxn().getMemo());
            this.amountField.setEditable(false);
            this.memoField.setEditable(false);
        } else if (this.payment != null) {
            this.amountField.setText(this.payment.getAmount());
            this.payeeAccountNumField.setSelectedItem(this.payment.getCustomerAcct());
            setDueDate(DateUtil.convertLongDateToInt(this.payment.getDateDue()));
            setMemo(this.payment.getMemo());
            Account category = this.payment.getCategory();
            if (category != null)
                this.accountChoice.setSelectedAccount(category);
        }
        else if ((this.payeeAccountNumField.getSelectedItem() == null) || (String.valueOf(this.payeeAccountNumField.getSelectedItem()).trim().length() <= 0))
        {
            if (this.payeeAccountNumModel.getSize() > 0) {
                this.payeeAccountNumField.setSelectedIndex(0);
            } else {
                this.payeeAccountNumField.setSelectedItem("");
            }
        }
    }

    /**
     * Enables the account-number and category inputs only while a payee is selected. It loads the
     * payee's account numbers into a new model and applies the payee's default category if it has
     * one; otherwise the current category is kept.
     */
    private void payeeSelected()
    {
        OnlinePayee payee = (OnlinePayee)this.payeeChoice.getSelectedItem();
        this.payeeAccountNumField.setEnabled(payee != null);
        this.accountChoice.setEnabled(payee != null);
        if (payee == null) {
            this.payeeAccountNumModel.removeAllElements();
        } else {
            //set up account list
            String[] accts = payee.getAccountNums();
            this.payeeAccountNumModel = new DefaultComboBoxModel(accts);
            this.payeeAccountNumField.setModel(this.payeeAccountNumModel);
            //check for default category
            Account category = payee.getDefaultCategory();
            if (category != null) {
                this.accountChoice.setSelectedAccount(category);
            }
        }
    }

    public void activated(Wizard wiz)
    {
        // The pane can always be submitted; all checks happen in doPayment.
        wiz.setNextButtonEnabled(true);
    }

    public WizardPane storeValues()
    {
        // The result of doPayment decides whether this pane or null is returned.
        new ProcessIndicator(this.mdGUI);
        ParentTxn result = doPayment();
        return result == null ? null : this;
    }

    public void goneAway()
    {
    }

    /**
     * Checks run in order: a payee is selected, the due date is within the window, the memo is at
     * most 255 characters, and the account number is 1 to 32 characters. The first failure beeps
     * or shows a message and returns null before anything is sent or changed. After a successful
     * submit it builds or updates the transaction and returns it.
     */
    public ParentTxn doPayment()
    {
        String memo = this.memoField.getText().trim();
        OnlinePayee payee = (OnlinePayee)this.payeeChoice.getSelectedItem();
        if (payee == null) {
            this.mdGUI.beep();
            return null;
        }
        // are we checking if the dates are in the acceptable range?
        Main main = mdGUI.getMain();
        // The due-date window check is on unless the "ofx.observe_bp_window" setting is false.
        boolean showWarning = main.getPreferences().getBoolSetting("ofx.observe_bp_window", true);
        if(showWarning && (this.firstAvailableDate != null)) {
            final long TWELVE_HRS = 43200000L;
            // allow twelve hours of slack before rejecting the due date
            if((this.firstAvailableDate.getTime()-this.dateDueField.getDate().getTime()) > TWELVE_HRS) {
                this.mdGUI.showErrorMessage(this.mdGUI.getStr("olbp_date_too_early") + main.getPreferences().getShortDateFormatter().format(this.firstAvailableDate));
                return null;
            }
        }
        
        if (memo.length() > 255) {
            this.mdGUI.showErrorMessage(this.mdGUI.getStr("bad_memo"));
            return null;
        }
        Object acctNumObj = this.payeeAccountNumField.getSelectedItem();
        // A null selection counts as empty, and surrounding spaces are not counted toward the
        // 32-character limit.
        String payeeAccountNum = acctNumObj == null ? "" : String.valueOf(acctNumObj).trim();
        if ((payeeAccountNum.length() <= 0) || (payeeAccountNum.length() > 32)) {
            this.mdGUI.showErrorMessage(this.mdGUI.getStr("bad_anwp"));
            return null;
        }
        
        // get the payments
        OnlinePaymentList paymentList = this.svc.getPayments(this.account);
        // if there is no payment yet
        if (!this.comesWithPayment) {
            this.payment = paymentList.newPayment(payee);
        }
        String toCountryString = (String)this.toCountry.getSelectedItem();
        // Transfer details are sent only when a bank ID is entered, and the branch ID only for
        // ESP, FRA or ITA.
        if (this.bankID_field.getText().length() > 0) {
            this.payment.setAcctToBankID(this.bankID_field.getText());
            if ((toCountryString.equals("ESP")) || (toCountryString.equals("FRA")) || (toCountryString.equals("ITA")))
            {
                this.payment.setAcctToBranchID(this.toBranchID.getText());
            }
            this.payment.setAcctToAcctID(this.toAccountNumber.getText());
            this.payment.setAcctToType((String)this.toAccountType.getSelectedItem());
        }
        // The numeric value is kept for the split amounts, while the payment stores the text as
        // typed.
        long amount = this.amountField.getValue();
        this.payment.setAmount(this.amountField.getText());
        this.payment.setCustomerAcct(payeeAccountNum);
        this.payment.setDateDue(this.dateDueField.getDate().getTime());
        this.payment.setMemo(this.memoField.getText());
        OnlinePayment result = null;
        if (this.comesWithPayment) {
            result = this.om.editPayment(this.account.getAccount(), this.payment);
        } else {
            result = this.om.submitNewPayment(this.account.getAccount(), this.payment, payee);
        }
        // A failed submit or edit returns before any transaction is created or changed.
        if (result == null) {
            return null;
        }

        Account category = null;
        int banksDate = DateUtil.convertLongDateToInt(result.getPaymentDate());
        int requestDate = DateUtil.convertLongDateToInt(this.payment.getDateDue());

        // The bank's payment date is used only when it is non-zero and later than today; otherwise
        // the requested due date is used, e.g. a bank date of 0 falls back to the due date.
        boolean useBanksPaymentDate = (banksDate > DateUtil.getStrippedDateInt()) && (banksDate != 0);

        int paymentDate = useBanksPaymentDate ? banksDate : requestDate;

        // An original transaction is moved to the payment date, keeps the category of its first
        // split, and becomes the transaction returned.
        if (this.originalTxn != null) {
            ParentTxn ptxn = this.originalTxn.getParentTxn();
            ptxn.setDateInt(paymentDate);
            category = ptxn.getSplit(0).getAccount();
            this.txn = ptxn;
        }
        if (this.txn == null) {
            // A new transaction's memo is the payment memo and account number joined by a space,
            // e.g. "rent 12345", skipping whichever is blank.
            StringBuilder memoStr = new StringBuilder();
            if (!StringUtils.isBlank(this.payment.getMemo())) {
                memoStr.append(this.payment.getMemo().trim()).append(" ");
            }
            if (!StringUtils.isBlank(this.payment.getCustomerAcct())) {
                memoStr.append(this.payment.getCustomerAcct().trim()).append(" ");
            }

            this.txn = ParentTxn.makeParentTxn(this.account.getAccount().getBook(), paymentDate, paymentDate, System.currentTimeMillis(), "", this.account.getAccount(), payee.getPayeeName(), memoStr.toString().trim(), -1L, (byte)40);
        }
        // For payments without an original transaction, the category falls back to the account's
        // default when none is selected. The amount is converted into the category's currency for
        // the other side of the split.
        if (this.originalTxn == null) {
            category = this.accountChoice.getSelectedAccount();
            if(category == null) {
                category = AccountUtil.getDefaultCategoryForAcct(account.getAccount());
            }
            long otherAmt = CurrencyUtil.convertValue(amount, this.account.getAccount().getCurrencyType(), category.getCurrencyType());
            // A split is added only when the transaction has none, so a transaction found by
            // payment ID keeps its existing split.
            if (this.txn.getSplitCount() < 1) {
                this.txn.addSplit(SplitTxn.makeSplitTxn(this.txn,
                                                        amount,
                                                        otherAmt,
                                                        1.0D,
                                                        category,
                                                        this.txn.getDescription(),
                                                        -1L, (byte)40));
            }
            SplitTxn split = this.txn.getSplit(0);
            // The first split is rewritten only when the transaction value no longer equals the
            // negated amount or its category changed.
            if ((this.txn.getValue() != -amount) || (split.getAccount() != category)) {
                split.setAccount(category);
                split.setAmount(amount, 1.0D, -otherAmt);
            }
        }
        // The category is remembered on the payee, so payeeSelected preselects it next time, and
        // on the payment.
        payee.setDefaultCategory(category);
        this.payment.setCategory(category);
        // The tag uses the payment ID from the response, so the constructor's lookup will find
        // this transaction when the payment is edited.
        this.txn.setParameter("ol_pmtid", getPaymentID(this.svc, this.account, result));
        if (Main.DEBUG) {
            System.err.println("sent payment: " + this.payment);
            System.err.println("payment response: " + result);
        }
        if (result != null) {
            String checkNum = result.getCheckNum();
            // A check number from the response is copied to the transaction only when it is not
            // empty.
            if (!StringUtils.isEmpty(checkNum)) {
                this.txn.setCheckNumber(checkNum);
            }
        }
        // Only transactions not built on an original transaction are passed to the book's
        // transaction set through txnModified.
        if (this.originalTxn == null) {
            if (Main.DEBUG) {
                System.err.println("adding payment: " + this.payment + " from txn: " + this.txn);
            }
            this.account.getAccount().getBook().getTransactionSet().txnModified(this.txn);
        }
        return this.txn;
    }

    public boolean isLastPane()
    {
        return true;
    }

    public JComponent getPanel()
    {
        return this.mainPanel;
    }

}
