/*
 * Edits short-sale and cover transactions through fields for share count, price, commission
 * amount, commission account and commission exchange rate. populateFields loads the working
 * transaction's security and commission splits into the fields. commitEdits writes them back to
 * the original transaction, adding or removing splits, correcting position mismatches on new
 * transactions, and recording the price on the security's currency. The covering flag chooses
 * COVER or SHORT and flips the share count's sign in both directions. saveEdits and setEdits copy
 * field contents to and from a StreamTable. Choosing a commission account re-runs
 * commissionAcctSelected.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencySnapshot;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JRateField;
import com.pelnovia.util.StreamTable;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JLabel;

public class InvestShortCoverEditor extends InvestTxnEditor implements ItemListener {
   private boolean covering = false;
   private JLabel numSharesLabel;
   private JCurrencyField numSharesField;
   private JLabel priceLabel;
   private JRateField priceField;
   private JLabel commissionLabel;
   private JCurrencyField commissionField;
   private RateEditor commissionRateField;
   private AccountChoice commissionAcctChoice;
   private CurrencyTable currTable;
   private char dec;

   /**
    * The grouping character is the opposite of the user's decimal character, '.' when the decimal
    * is ','. The value 4 right-aligns the labels (SwingConstants.RIGHT). The listener is
    * registered before the first commissionAcctSelected call, which sets the starting enabled
    * state.
    */
   public InvestShortCoverEditor(PelnoviaGUI mdGUI, Account investAccount) {
      super(mdGUI, investAccount);
      UserPreferences prefs = mdGUI.getMain().getPreferences();
      this.dec = prefs.getDecimalChar();
      char comma = this.dec == ','?'.':',';
      AccountBook book = investAccount.getBook();
      this.currTable = book.getCurrencies();
      this.numSharesLabel = new JLabel(" ", 4);
      this.priceLabel = new JLabel(" ", 4);
      this.commissionLabel = new JLabel(" ", 4);
      this.commissionAcctChoice = new AccountChoice(book, mdGUI);
      this.commissionAcctChoice.setShowExpenseAccounts(true);
      this.commissionAcctChoice.setCompactMode(true);
      this.commissionRateField = new RateEditor(mdGUI.getMain(), book.getCurrencies());
      this.numSharesField = new JCurrencyField(investAccount.getCurrencyType(), book.getCurrencies(), this.dec, comma);
      this.numSharesField.setAllowQuickDecimal(false);
      this.numSharesField.updatePreferences(mdGUI.getPreferences());
      this.priceField = new JRateField(10, this.dec);
      this.commissionField = new JCurrencyField(investAccount.getCurrencyType(), book.getCurrencies(), this.dec, comma);
      this.commissionField.updatePreferences(mdGUI.getPreferences());
      int y = 0;
      // Share count and price sit in the first column. Commission amount, commission account and
      // commission rate sit in a separate column headed by the commission label.
      this.addField("sec_num_shares", this.numSharesField);
      this.addField("sec_price", this.priceField);
      this.newSeparatedColumn("sec_commission");
      this.addField("txn_amount", this.commissionField);
      this.addField(null, this.commissionAcctChoice);
      this.addField(null, this.commissionRateField);
      this.commissionAcctChoice.addItemListener(this);
      this.setLabels();
      this.commissionAcctSelected();
   }

   /**
    * Set this before populateFields or commitEdits, since it controls the share sign and the
    * transaction type.
    */
   public void setCovering(boolean newCovering) {
      this.covering = newCovering;
   }

   public void itemStateChanged(ItemEvent evt) {
      this.commissionAcctSelected();
   }

   /**
    * Prefills the price only for a new transaction, meaning origTxn is set and its old id is
    * negative; otherwise super.securitySelected is not reached. The price is the inverse of the
    * user rate, so a rate of 0.04 gives 25. A zero rate becomes 0.01, giving 100 instead of a
    * division by zero.
    */
   protected void securitySelected() {
      if(this.securityChoice != null) {
         Account secAcct = this.securityChoice.getSelectedAccount();
         if(secAcct != null) {
            if(this.origTxn == null) {
               return;
            }

            if(this.origTxn.getOldTxnID() >= 0L) {
               return;
            }

            double rate = CurrencyTable.getUserRate(this.investAccount.getCurrencyType(), secAcct.getCurrencyType());
            if(rate == 0.0D) {
               rate = 0.01D;
            }

            this.priceField.setValue(1.0D / rate);
            super.securitySelected();
         }
      }

   }

   /**
    * Three cases. With no account, the amount and rate fields are disabled and the rate is 1:1.
    * When the account's currency differs from the investment currency and both are known, the rate
    * is looked up at the date field's date and left editable. Otherwise the rate is locked at 1:1.
    * The amount field is enabled whenever an account is chosen.
    */
   private void commissionAcctSelected() {
      Account commissionAcct = this.commissionAcctChoice.getSelectedAccount();
      CurrencyType investCurr = this.investAccount.getCurrencyType();
      if(commissionAcct == null) {
         this.commissionField.setEnabled(false);
         this.commissionRateField.setEnabled(false);
         this.commissionRateField.setValue(investCurr, investCurr, 1.0D);
      } else {
         CurrencyType commCurr = commissionAcct.getCurrencyType();
         if(investCurr != commCurr && investCurr != null && commCurr != null) {
            this.commissionRateField.getValue();
            long date = this.dateField.getDate().getTime();
            double newValue = CurrencyTable.getUserRate(investCurr, commCurr, date);
            this.commissionRateField.setValue(investCurr, commCurr, newValue);
            this.commissionRateField.setEnabled(true);
         } else {
            this.commissionRateField.setValue(investCurr, investCurr, 1.0D);
            this.commissionRateField.setEnabled(false);
         }

         this.commissionField.setEnabled(true);
      }

   }

   /**
    * Releases the commission account choice before the superclass cleans up.
    */
   public void goneAway() {
      this.commissionAcctChoice.goneAway();
      super.goneAway();
   }

   /**
    * Each label is updated only after it has been created.
    */
   protected void setLabels() {
      super.setLabels();
      if(this.numSharesLabel != null) {
         this.numSharesLabel.setText(this.mdGUI.getStr("sec_num_shares"));
      }

      if(this.priceLabel != null) {
         this.priceLabel.setText(this.mdGUI.getStr("sec_price"));
      }

      if(this.commissionLabel != null) {
         this.commissionLabel.setText(this.mdGUI.getStr("sec_commission"));
      }

   }

   /**
    * Falls back to the selected security when there is no stock split; getSelectedSecurity must
    * then be non-null. commissionAcctSelected is called after each selection so the rate and
    * enabled states match the chosen account.
    */
   protected void populateFields() {
      Account fromAccount = this.workingTxn.getAccount();
      SplitTxn stockTxn = TxnUtil.getSecurityPart(this.workingTxn);
      SplitTxn commissionTxn = TxnUtil.getCommissionPart(this.workingTxn);
      Account stockAcct = null;
      if(stockTxn != null) {
         stockAcct = stockTxn.getAccount();
      }

      if(stockAcct == null) {
         stockAcct = this.getSelectedSecurity();
      }

      // With no commission split, the default account is chosen and the amount is zero.
      if(commissionTxn == null) {
         this.commissionAcctChoice.selectDefaultItem();
         this.commissionAcctSelected();
         this.commissionField.setValue(0L);
      } else {
         this.commissionAcctChoice.setSelectedAccountItem(commissionTxn.getAccount());
         this.commissionAcctSelected();
         this.commissionField.setValue(commissionTxn.getValue());
      }

      this.numSharesField.setCurrencyType(this.getSelectedSecurity().getCurrencyType());
      double rate;
      // A zero rate becomes 0.0001, so the price shows as 10000 instead of dividing by zero.
      if(stockTxn == null) {
         this.numSharesField.setValue(0L);
         rate = CurrencyTable.getUserRate(fromAccount.getCurrencyType(), stockAcct.getCurrencyType());
         if(rate == 0.0D) {
            rate = 1.0E-4D;
         }

         this.priceField.setValue(1.0D / rate);
      } else {
         // A short shows the split value negated; a cover shows it as stored.
         this.numSharesField.setValue(!this.covering?-stockTxn.getValue():stockTxn.getValue());
         rate = stockTxn.getRate();
         // The split's stored rate is passed in, so the price reflects this transaction rather
         // than today's rate.
         rate = CurrencyTable.getUserRate(fromAccount.getCurrencyType(), stockAcct.getCurrencyType(), rate);
         if(rate == 0.0D) {
            rate = 1.0E-4D;
         }

         this.priceField.setValue(1.0D / rate);
      }

   }

   /**
    * Writes the fields back into origTxn. Splits are found by account: the first split on the
    * selected security becomes the stock split, and any split on an expense account becomes the
    * commission split, with the last one winning.
    */
   public void commitEdits() {
      Account securityAccount = this.securityChoice.getSelectedAccount();
      Account investAccount = this.origTxn.getAccount();
      CurrencyType investCurrency = investAccount.getCurrencyType();
      InvestTxnType txnType = this.covering?InvestTxnType.COVER:InvestTxnType.SHORT;
      SplitTxn stockTxn = null;
      SplitTxn commissionTxn = null;

      for(int i = 0; i < this.origTxn.getSplitCount(); ++i) {
         SplitTxn split = this.origTxn.getSplit(i);
         Account splitAcct = split.getAccount();
         if(stockTxn == null && splitAcct == this.getSelectedSecurity()) {
            stockTxn = split;
         } else if(splitAcct.getAccountType() == Account.AccountType.EXPENSE) {
            commissionTxn = split;
         }
      }

      long originalShares = stockTxn == null?0L:stockTxn.getValue();
      long numShares = this.numSharesField.getValue();
      long originalShareBal = securityAccount.getBalance();
      if(this.covering) {
         numShares = -numShares;
      }

      // Example: a -100 position with 150 covered on a new transaction gives numShares -150 and
      // newShareBal -100 - 0 + 150 = 50.
      long newShareBal = originalShareBal - originalShares - numShares;
      // for new transactions, correct covers and shorts that don't match the current position
      if(this.origTxn.getOldTxnID() < 0L) {
         if(originalShareBal < 0L && newShareBal > 0L && numShares < 0L) {
            this.mdGUI.showErrorMessage(this.mdGUI.getStr("sec_overcover_msg"));
            numShares = originalShareBal;
         } else if(originalShareBal > 0L && numShares < 0L) {
            this.mdGUI.showErrorMessage(this.mdGUI.getStr("sec_positivecover_msg"));
            txnType = InvestTxnType.BUY;
         } else if(originalShareBal > 0L && numShares > 0L) {
            this.mdGUI.showErrorMessage(this.mdGUI.getStr("sec_positiveshort_msg"));
            numShares = Math.min(originalShareBal, numShares);
            txnType = InvestTxnType.SELL;
         }
      }

      // A new stock split starts with zero amount and rate 1.0; its real values are set further
      // down.
      if(stockTxn == null) {
         stockTxn = SplitTxn.makeSplitTxn(this.origTxn, 0L, 1.0D, securityAccount, "", -1L, (byte)40);
         this.origTxn.addSplit(stockTxn);
      }

      // A non-zero commission needs an account; without one a NullPointerException is thrown.
      // Same-currency accounts are forced to rate 1.0.
      if(this.commissionField.getValue() != 0L) {
         Account commissionAcct = this.commissionAcctChoice.getSelectedAccount();
         if(commissionAcct == null) {
            throw new NullPointerException();
         }

         if(commissionTxn == null) {
            commissionTxn = SplitTxn.makeSplitTxn(this.origTxn, 0L, 1.0D, commissionAcct, "", -1L, (byte)40);
            this.origTxn.addSplit(commissionTxn);
         }

         commissionTxn.setAccount(commissionAcct);
         CurrencyType otherCurrency = commissionAcct.getCurrencyType();
         double rate = CurrencyTable.getRawRate(otherCurrency, investCurrency, this.commissionRateField.getValue());
         if(commissionAcct.getCurrencyType() == investCurrency) {
            rate = 1.0D;
         }

         long commissionAmt = this.commissionField.getValue();
         // Example: a commission of 1000 at rate 0.5 gives dollarVal 2000. Both are negated to
         // -1000 and -2000 before the rate is adjusted to match the rounded amounts.
         long dollarVal = Math.round(commissionAmt / rate);
         commissionAmt = -commissionAmt;
         dollarVal = -dollarVal;
         rate = Util.getAdjustedRate(dollarVal, commissionAmt, rate);
         commissionTxn.setParentAmount(rate, commissionAmt);
      } else if(commissionTxn != null) {
         this.origTxn.removeSplit(commissionTxn);
      }

      double price = this.priceField.getValue();
      if(price == 0.0D) {
         price = 1.0E-4D;
      }

      // secPrice is converted into the base currency when the investment currency is not the base.
      // The security's current rate only changes if this date is not older than its stored
      // price_date, so backdated entries don't overwrite a newer price.
      CurrencyType security = securityAccount.getCurrencyType();
      double secPrice = price;
      long date = Util.stripTimeFromDate(this.dateField.getDate()).getTime();
      if(!investCurrency.equals(this.book.getCurrencies().getBaseType())) {
         double newRate = CurrencyTable.getUserRate(investCurrency, this.book.getCurrencies().getBaseType());
         secPrice *= newRate;
      }

      if(security.getLongParameter("price_date", 0L) <= date) {
         security.setRate(1.0D / secPrice, this.book.getCurrencies().getBaseType());
         security.setParameter("price_date", date);
      }

      // A snapshot is added only if none exists for the same day.
      boolean needSnapshot = true;
      Iterator snapIter = security.getSnapshots().iterator();

      while(snapIter.hasNext()) {
         CurrencySnapshot snap = (CurrencySnapshot)snapIter.next();
         if(date == Util.stripTimeFromDate(snap.getDate())) {
            needSnapshot = false;
            break;
         }
      }

      if(needSnapshot) {
         security.setSnapshotInt(DateUtil.convertLongDateToInt(date), 1.0D / secPrice);
      }

      // The price becomes a raw security-per-investment-currency rate. The amount is the share
      // count divided by that rate: if the raw rate is 0.05, then 100 share units give 2000.
      price = CurrencyTable.getRawRate(securityAccount.getCurrencyType(), investAccount.getCurrencyType(), 1.0D / price);
      stockTxn.setAccount(securityAccount);
      long dollarVal = Math.round(numShares / price);
      price = Util.getAdjustedRate(dollarVal, numShares, price);
      stockTxn.setParentAmount(price, dollarVal);
      // Only blank descriptions are filled, so text the user typed is kept.
      String desc = this.getDescriptionForTxn(txnType);
      this.origTxn.setInvestTxnType(txnType);
      if(commissionTxn != null && commissionTxn.getDescription().trim().length() <= 0) {
         commissionTxn.setDescription(desc);
      }

      if(stockTxn != null && stockTxn.getDescription().trim().length() <= 0) {
         stockTxn.setDescription(desc);
      }

      if(this.origTxn.getDescription().trim().length() <= 0) {
         this.origTxn.setDescription(desc);
      }

      // Marks the split roles; commissionTxn may be null here when there is no commission.
      TxnUtil.setSecurityPart(stockTxn);
      TxnUtil.setCommissionPart(commissionTxn);
      super.commitEdits();
   }

   /**
    * Price is stored as raw text rather than a number. The tax date is stored only when separate
    * tax dates are enabled.
    */
   public StreamTable saveEdits() {
      StreamTable st = new StreamTable();
      if(this.dateField.getDate() != null) {
         st.put("intdate", this.dateField.getDateInt());
      }

      if(this.prefs.getBoolSetting("gen.separate_tax_date", false) && this.taxDateField.getDate() != null) {
         st.put("inttax_date", this.taxDateField.getDateInt());
      }

      if(this.getSelectedSecurity() != null) {
         st.put("security", this.getSelectedSecurity().getAccountNum());
      }

      st.put("shares", this.numSharesField.getValue());
      st.put("price", this.priceField.getText());
      st.put("commission", this.commissionField.getValue());
      if(this.commissionAcctChoice.getSelectedAccount() != null) {
         st.put("commission_acct", this.commissionAcctChoice.getSelectedAccount().getAccountNum());
      }

      return st;
   }

   /**
    * A null table does nothing. Keys that are missing leave their fields unchanged. Keys are
    * applied in enumeration order.
    */
   public void setEdits(StreamTable st) {
      if(st != null) {
         Enumeration keys = st.keys();

         while(keys.hasMoreElements()) {
            Object key = keys.nextElement();
            if(key.equals("commission") && st.get(key) != null) {
               this.commissionField.setValue(st.getLong("commission", 0L));
            }

            if(key.equals("price") && st.get(key) != null) {
               // The fallback is zero written with the user's decimal character, for example
               // "0.0".
               this.priceField.setText(st.getStr("price", "0" + this.dec + "0"));
            }

            if(key.equals("intdate")) {
               this.dateField.setDateInt(st.getInt("intdate", 0));
            }

            if(key.equals("inttax_date") && this.prefs.getBoolSetting("gen.separate_tax_date", false)) {
               this.taxDateField.setDateInt(st.getInt("inttax_date", 0));
            }

            if(key.equals("commission_acct")) {
               // Selecting the stored account may trigger itemStateChanged, which resets the
               // commission rate for that account.
               this.commissionAcctChoice.setSelectedAccountItem(this.book.getAccountByNum(st.getInt(key, 0)));
            }

            if(key.equals("security")) {
               this.securityChoice.setSelectedAccountItem(this.book.getAccountByNum(st.getInt(key, 0)));
            }

            if(key.equals("shares") && st.get(key) != null) {
               this.numSharesField.setValue(st.getLong(key, 0L));
            }
         }

      }
   }
}
