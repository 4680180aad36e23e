package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.util.StringUtils;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;

public class TxnUtil {
	/**
	 * Transaction type: Buy
	 */
	public static final int TXN_TYPE_BUY = 0;

	/**
	 * Transaction type: Sell
	 */
	public static final int TXN_TYPE_SELL = 1;

	/**
	 * Transaction type: Buy transfer in
	 */
	public static final int TXN_TYPE_BUY_XFER = 2;

	/**
	 * Transaction type: Sell transfer out
	 */
	public static final int TXN_TYPE_SELL_XFER = 3;

	/**
	 * Transaction type: Bank transaction
	 */
	public static final int TXN_TYPE_BANK = 4;

	/**
	 * Transaction type: Cash dividend payment
	 */
	public static final int TXN_TYPE_DIVIDEND = 5;

	/**
	 * Transaction type: Short sell
	 */
	public static final int TXN_TYPE_SHORT = 6;

	/**
	 * Transaction type: Cover short sell
	 */
	public static final int TXN_TYPE_COVER = 7;

	/**
	 * Transaction type: Deposit dividend to bank account
	 */
	public static final int TXN_TYPE_DIVIDENDXFR = 8;

	/**
	 * Transaction type: misc income
	 */
	public static final int TXN_TYPE_MISCINC = 9;

	/**
	 * Transaction type: misc expense
	 */
	public static final int TXN_TYPE_MISCEXP = 10;

	/**
	 * Transaction type: Reinvested dividend
	 */
	public static final int TXN_TYPE_DIVIDEND_REINVEST = 11;

	private TxnUtil() {
	}

	/**
	 * Array of all transaction types recognized by investment accounts.
	 */
	public static final int ALL_TXN_TYPES[] = { TXN_TYPE_BUY,
			TXN_TYPE_BUY_XFER, TXN_TYPE_SELL, TXN_TYPE_SELL_XFER,
			TXN_TYPE_DIVIDEND, TXN_TYPE_DIVIDEND_REINVEST,
			TXN_TYPE_DIVIDENDXFR, TXN_TYPE_SHORT, TXN_TYPE_COVER,
			TXN_TYPE_MISCINC, TXN_TYPE_MISCEXP, TXN_TYPE_BANK };

	public static final void setInvstTxnType(ParentTxn ptxn,
			InvestTxnType txnType) {
		switch (txnType) {
		case BUY:
		case SELL:
			ptxn.setTransferType("xfrtp_buysell");
			break;
		case BUY_XFER:
		case SELL_XFER:
			ptxn.setTransferType("xfrtp_buysellxfr");
			break;
		case DIVIDEND_REINVEST:
		case DIVIDEND:
			// DIVIDEND and DIVIDEND_REINVEST share one transfer type, so the tag is always written
			// to keep the two apart.
			ptxn.setTag("reinvest", InvestTxnType.DIVIDEND_REINVEST
					.equals(txnType) ? "true" : "false");
			ptxn.setTransferType("xfrtp_dividend");
			break;
		case DIVIDENDXFR:
			ptxn.setTransferType("xfrtp_dividendxfr");
			break;
		case SHORT:
		case COVER:
			ptxn.setTransferType("xfrtp_shortcover");
			break;
		case MISCINC:
		case MISCEXP:
			ptxn.setTransferType("xfrtp_miscincexp");
			break;
		default:
			ptxn.setTransferType("xfrtp_bank");
		}
	}

	/**
	 * Returns the enum's declaration position, so reordering InvestTxnType changes every stored or
	 * compared int.
	 */
	public static int getInvstTxnType(ParentTxn ptxn) {
		return getInvestTxnType(ptxn).ordinal();
	}

	public static InvestTxnType getInvestTxnType(ParentTxn ptxn) {
		String xferType = ptxn.getTransferType();
		if (xferType.equals("xfrtp_bank")) {
			return InvestTxnType.BANK;
		}
		if (xferType.equals("xfrtp_buysell")) {
			SplitTxn stockTxn = getSecurityPart(ptxn);
			long amount;
			// The direction comes from the security split's value; when there is none, or it is
			// zero, it comes from the negated parent value. A zero amount counts as a buy.
			if (stockTxn == null || stockTxn.getValue() == 0) {
				amount = -ptxn.getValue();
			} else {
				amount = stockTxn.getValue();
			}
			if (amount < 0) {
				return InvestTxnType.SELL;
			}
			return InvestTxnType.BUY;
		}
		if (xferType.equals("xfrtp_shortcover")) {
			SplitTxn stockTxn = getSecurityPart(ptxn);
			long amount;
			if (stockTxn == null || stockTxn.getValue() == 0) {
				amount = -ptxn.getValue();
			} else {
				amount = stockTxn.getValue();
			}
			// A negative amount is a short and a non-negative one is a cover, mirroring the
			// sell/buy test above.
			if (amount < 0) {
				return InvestTxnType.SHORT;
			}
			return InvestTxnType.COVER;
		}
		if (xferType.equals("xfrtp_buysellxfr")) {
			SplitTxn stockTxn = getSecurityPart(ptxn);
			long amount;
			if (stockTxn == null || stockTxn.getValue() == 0) {
				amount = -ptxn.getValue();
			} else {
				amount = stockTxn.getValue();
			}
			if (amount < 0) {
				return InvestTxnType.SELL_XFER;
			}
			return InvestTxnType.BUY_XFER;
		}
		if (xferType.equals("xfrtp_dividend")) {
			// The reinvest tag written by setInvstTxnType is the only difference between the two
			// dividend kinds.
			return (ptxn.getTag("reinvest", "false").equals("true")) ? InvestTxnType.DIVIDEND_REINVEST
					: InvestTxnType.DIVIDEND;
		}
		if (xferType.equals("xfrtp_dividendxfr")) {
			return InvestTxnType.DIVIDENDXFR;
		}
		if (xferType.equals("xfrtp_miscincexp")) {
			// A zero value counts as income.
			if (ptxn.getValue() < 0) {
				return InvestTxnType.MISCEXP;
			}
			return InvestTxnType.MISCINC;
		}

		// Unrecognised transfer types fall back to BANK, matching the default branch in
		// setInvstTxnType.
		return InvestTxnType.BANK;
	}

	public static final void applyVAT(ParentTxn ptxn) {
		SplitTxn split = null;
		// The index advances only when the current split is kept, because removeSplit shifts the
		// following splits down into slot i.
		for (int i = 0; i < ptxn.getSplitCount(); /*
												 * i incremented at the end or
												 * when split removed
												 */) {
			split = ptxn.getSplit(i);
			// remove any previous split
			if (split.getTag("split_calc", "N").equals("Y")
					&& split.getTag("split_added", "N").equals("N")) {
				ptxn.removeSplit(i);
				continue;
			}
			Account acct = split.getAccount();
			boolean categoryHasVAT = acct.getParameter("vat_pct", null) != null;
			if (!categoryHasVAT) {
				i++;
				continue;
			}
			// The category rate is a percentage, read only after the presence check above, so the
			// default of 0 is never what drives the split.
			double vatTaxRate = acct.getDoubleParameter("vat_pct", 0);
			int acctID = acct.getIntParameter("vat_acct", -1);
			if (acctID != -1) {
				Account vatAcct = acct.getRootAccount().getAccountById(acctID);

				// if there's already a paired VAT split, use that
				// as the VAT portion; otherwise, create a new split
				SplitTxn nsplit = findVATGSTSplit(ptxn, split);

				// The gross amount is the category split plus any paired VAT split, so rerunning
				// re-divides the same total rather than stacking VAT on VAT.
				long amount = split.getParentAmount();
				if (nsplit != null) {
					amount += nsplit.getParentAmount();
				}
				// One percent of the net amount. For example, gross 11000 at rate 10 gives 11000 /
				// 110 = 100, so VAT is 1000 and the net split becomes 10000.
				double onePercentOfValue = ((double) amount)
						/ (100 + vatTaxRate);
				// With no VAT account under that ID, the split is left unchanged and the loop
				// moves on.
				if (vatAcct == null) {
					if (Main.DEBUG) {
						System.err.println("Nonexistent VAT expense account, ID:"
								+ acctID);
					}
					i++;
					continue;
				}
				if (nsplit == null) {
					nsplit = new SplitTxn(split.getParentTxn(),
							Math.round(vatTaxRate * onePercentOfValue),
							split.getRate(), vatAcct,
							split.getDescription(), -1, (byte) 40);
					ptxn.addSplit(nsplit);
				} else {
					nsplit.setAccount(vatAcct);
					nsplit.setParentAmount(split.getRate(),
							Math.round(vatTaxRate * onePercentOfValue));
					nsplit.setDescription(split.getDescription());
				}
				// split_added keeps this new split from being removed when the loop reaches it;
				// split_calc marks it as derived for findVATGSTSplit and later runs.
				nsplit.setTag("split_calc", "Y");
				nsplit.setTag("split_added", "Y");
				split.setParentAmount(split.getRate(),
						Math.round(100 * onePercentOfValue));

				// set paired tags
				split.setTag("split_pair", String.valueOf(i));
				nsplit.setTag("split_pair", String.valueOf(i));
			}
			i++;
		}
		// split_added is only needed during one pass; it is cleared so the next call treats every
		// calculated split as removable.
		for (int i = 0; i < ptxn.getSplitCount(); i++) {
			ptxn.getSplit(i).removeTag("split_added");
		}
	}

	/**
	 * Only split_calc and split_pair are carried over. A copied split stays paired only if its
	 * partner is copied with the same pair value.
	 */
	public static final void copyVATInfo(AbstractTxn fromTxn, AbstractTxn toTxn) {
		toTxn.setTag("split_calc", fromTxn.getTag("split_calc"));
		toTxn.setTag("split_pair", fromTxn.getTag("split_pair"));
	}

	/*
	 * Get the corresponding VAT/GST expense split for this split, or null if
	 * not VAT/GST related
	 */
	public static final SplitTxn findVATGSTSplit(ParentTxn txn, SplitTxn split) {
		// A split that is itself calculated has no partner of its own.
		String calc = split.getTag("split_calc", "N");
		if (calc.equalsIgnoreCase("Y")) {
			return null;
		}
		String pairID = split.getTag("split_pair", null);
		if (pairID == null) {
			return null;
		}
		for (int i = 0; i < txn.getSplitCount(); i++) {
			SplitTxn testSplit = txn.getSplit(i);
			// The partner is the first calculated split with the same split_pair value.
			if (testSplit.getTag("split_calc", "N").equalsIgnoreCase("Y")) {
				String testPairID = testSplit.getTag("split_pair", null);
				if (testPairID != null && testPairID.equals(pairID)) {
					return testSplit;
				}
			}
		}
		return null;
	}

	public static final void copyFromSimilarPreviousTxn(ParentTxn target,
			ParentTxn source, boolean adjustAmounts) {
		long sourceTotal = 0;
		long sourceNeg = 0;
		long sourcePos = 0;
		for (int i = 0; i < source.getSplitCount(); i++) {
			SplitTxn sTxn = source.getSplit(i);
			// Zero amounts count with the negative side.
			if (sTxn.getAmount() <= 0) {
				sourceNeg += sTxn.getAmount();
			} else {
				sourcePos += sTxn.getAmount();
			}
		}
		sourceTotal = sourcePos + sourceNeg;
		CurrencyType currency = source.getAccount().getCurrencyType();
		double targetTotal = currency.getDoubleValue(target.getValue());
		// Scales the source to the target's total. For example, source splits +150 and -50 total
		// 100; a target value of 200 gives ratio 2, positives become 300 and negatives must carry
		// the remaining -100.
		double ratio = (sourceTotal != 0) ? targetTotal
				/ currency.getDoubleValue(sourceTotal) : 1;
		double targetPos = ratio * currency.getDoubleValue(sourcePos);
		double targetNeg = targetTotal - targetPos;
		double posRate = ratio;
		// negRate is the factor that makes the negative splits absorb whatever the positive splits
		// do not cover.
		double negRate = targetNeg / currency.getDoubleValue(sourceNeg);
		// give the negative rate the same sign as the positive rate
		negRate = (posRate < 0 && negRate > 0) ? -1 * negRate : negRate;
		negRate = (posRate > 0 && negRate < 0) ? -1 * negRate : negRate;

		// now that we have the rates to use, copy
		// positive splits are copied at the same rate
		while (target.getSplitCount() > 0) {
			target.removeSplit(0);
		}
		// The new split values are computed in the currency of the
		// source account and converted to each split's account currency.
		for (int i = 0; i < source.getSplitCount(); i++) {
			SplitTxn split = source.getSplit(i);
			SplitTxn newSplit = new SplitTxn(target, 0, 0, 1,
					split.getAccount(), split.getDescription(), -1,
					(byte) 40);
			double splitValue = currency.getDoubleValue(split.getAmount());
			long newSplitValue = currency
					.getLongValue((splitValue < 0) ? splitValue * negRate
							: splitValue * posRate);
			CurrencyType splitCurrency = split.getAccount().getCurrencyType();
			long newSplitAmount = CurrencyUtil.convertValue(newSplitValue,
					currency, splitCurrency);
			// The amounts are stored negated relative to the source splits' values.
			newSplit.setAmount(-newSplitAmount, -newSplitValue);
			copyVATInfo(split, newSplit);
			target.addSplit(newSplit);
		}
		if (adjustAmounts) {
			// Rounding each split separately can leave the total a few units off; the difference
			// is pushed onto one split.
			if (target.getValue() != currency.getLongValue(targetTotal)) {
				long diff = (currency.getLongValue(targetTotal) - target
						.getValue());
				addAmount(target, diff);
			}
		}
	}

	private static void addAmount(ParentTxn target, long amount) {
		boolean neg = (amount < 0);
		// With a single split, it takes the whole adjustment whatever its sign.
		if (target.getSplitCount() == 1) {
			// if there is only one split, add the amount
			SplitTxn split = target.getSplit(0);
			split.setAmount(split.getAmount() + amount);
			return;
		}
		// Searching from the last split, the difference goes to the first split with the same
		// sign, and only to that one. If no split matches, nothing is changed.
		for (int i = target.getSplitCount() - 1; i >= 0; i--) {
			SplitTxn split = target.getSplit(i);
			if (neg && split.getAmount() < 0) {
				split.setAmount(split.getAmount() + amount);
				// leave so not to double add
				return;
			} else if (!neg && split.getAmount() >= 0) {
				split.setAmount(split.getAmount() + amount);
				return;
			}
		}
	}

	/**
	 * Retrieve the security part of an investment transaction. The security
	 * part represents the purchase / sell of a security.
	 * 
	 * @param ptxn
	 *            - a ParentTxn object typically retrieved using
	 *            AbstractTxn.getParentTxn()
	 * @return - a SplitTxn containing the security part of the transaction,
	 *         null if one cannot be identified.
	 */
	public static final SplitTxn getSecurityPart(ParentTxn ptxn) {
		int sc = ptxn.getSplitCount();
		for (int i = 0; i < sc; i++) {
			SplitTxn split = ptxn.getSplit(i);
			// A split tagged as another part is skipped even if its account type is 4000; untagged
			// splits fall back to the account type.
			String splitType = split.getTag("invest.splittype", "");
			if (splitType.equals("sec")) {
				return split;
			}
			if (splitType.length() <= 0) {
				Account splitAcct = split.getAccount();
				if (splitAcct.getAccountType() == 4000) {
					return split;
				}
			}
		}
		return null;
	}

	/**
	 * Retrieve the transfer part of an investment transaction. The transfer
	 * part represents the bank or account side of the transaction.
	 * 
	 * @param ptxn
	 *            - a ParentTxn object typically retrieved using
	 *            AbstractTxn.getParentTxn()
	 * @return - a SplitTxn containing the transfer part of the transaction,
	 *         or, if none is tagged, the first split whose account is not a
	 *         security, expense or income account; null if there is none.
	 */
	public static final SplitTxn getXfrPart(ParentTxn ptxn) {
		// The first pass looks only at tagged splits: an explicit xfr tag wins, and an empty tag
		// falls back to the account type.
		int sc = ptxn.getSplitCount();
		for (int i = 0; i < sc; i++) {
			SplitTxn split = ptxn.getSplit(i);
			String splitType = split.getTag("invest.splittype", null);
			if (splitType != null) {
				if (splitType.equals("xfr")) {
					return split;
				}
				if (splitType.length() <= 0) {
					Account splitAcct = split.getAccount();
					int acctType = splitAcct.getAccountType();
					if ((acctType != 4000)
							&& (acctType != 6000)
							&& (acctType != 7000)) {
						return split;
					}
				}
			}
		}
		// If nothing matched, the first split whose account type is not 4000, 6000 or 7000 is
		// taken, whatever its tag.
		for (int i = 0; i < sc; i++) {
			SplitTxn split = ptxn.getSplit(i);
			Account splitAcct = split.getAccount();
			int acctType = splitAcct.getAccountType();
			if ((acctType != 4000)
					&& (acctType != 6000)
					&& (acctType != 7000)) {
				return split;
			}
		}
		return null;
	}

	/**
	 * Retrieve the income part of an investment transaction. The income part
	 * represents the income side of the transaction.
	 * 
	 * @param ptxn
	 *            - a ParentTxn object typically retrieved using
	 *            AbstractTxn.getParentTxn()
	 * @return - a SplitTxn containing the income part of the transaction, null
	 *         if one cannot be identified.
	 */
	public static final SplitTxn getIncomePart(ParentTxn ptxn) {
		int sc = ptxn.getSplitCount();
		for (int i = 0; i < sc; i++) {
			SplitTxn split = ptxn.getSplit(i);
			String splitType = split.getTag("invest.splittype", "");
			if (splitType.equals("inc")) {
				return split;
			}
			if (splitType.length() <= 0) {
				if (split.getAccount().getAccountType() == 7000) {
					return split;
				}
			}
		}
		return null;
	}

	/**
	 * Retrieve the expense part of an investment transaction. The expense part
	 * represents the expense side of the transaction.
	 * 
	 * @param ptxn
	 *            - a ParentTxn object typically retrieved using
	 *            AbstractTxn.getParentTxn()
	 * @return - a SplitTxn containing the expense part of the transaction, null
	 *         if one cannot be identified.
	 */
	public static final SplitTxn getExpensePart(ParentTxn ptxn) {
		int sc = ptxn.getSplitCount();
		for (int i = 0; i < sc; i++) {
			SplitTxn split = ptxn.getSplit(i);
			String splitType = split.getTag("invest.splittype", "");
			if (splitType.equals("exp")) {
				return split;
			}
			if (splitType.length() <= 0) {
				Account splitAcct = split.getAccount();
				if (splitAcct.getAccountType() == 6000) {
					return split;
				}
			}
		}
		return null;
	}

	/**
	 * Find the split in a ParentTxn that describes the commission for a buy /
	 * sell from an investment account.
	 * 
	 * @param ptxn
	 *            - the parent to check, typically retrieved using
	 *            AbstractTxn.getParentTxn()
	 * @return - a SplitTxn containing the commission part of the transaction,
	 *         null if one cannot be identified.
	 */
	public static final SplitTxn getCommissionPart(ParentTxn ptxn) {
		int sc = ptxn.getSplitCount();
		for (int i = 0; i < sc; i++) {
			SplitTxn split = ptxn.getSplit(i);
			String splitType = split.getTag("invest.splittype", "");
			if (splitType.equals("fee")) {
				return split;
			}
			// Tagged splits must say fee; only untagged ones are guessed from the account type, so
			// an untagged type 6000 split here is also what getExpensePart returns.
			if (splitType.length() <= 0) {
				// at least make an attempt to identify fees
				// for untagged transactions
				Account splitAcct = split.getAccount();
				if (splitAcct.getAccountType() == 6000) {
					return split;
				}
			}
		}
		return null;

	}

	/**
	 * Parses the cost-basis tag of a SplitTxn from an investment account. The
	 * tag holds the corresponding buy transactions and the number of shares
	 * taken from each, in the form:
	 * <p>
	 * <code>buytxn#:numshares#;buytxn#:numshares#;...</code>
	 * <p>
	 * Only transaction IDs that are still found in the account's transaction
	 * set are included. The transaction identifiers and the shares are kept as
	 * strings.
	 * 
	 * @param split
	 *            - a SplitTxn object from an investment account.
	 * @return - a hash table mapping buy transaction ids (as strings) to
	 *         number of shares (as strings). If the split argument is null, no
	 *         cost_basis tag is on the split or the tag contains no
	 *         transaction ids, null is returned.
	 */
	public static final Hashtable<String, String> parseCostBasisTag(SplitTxn split) {
		if (split == null) {
			return null;
		}
		// transaction IDs in the tag are checked against
		// the account's transaction set
		TransactionSet tSet = split.getAccount().getRootAccount()
				.getTransactionSet();
		TxnSet txnSet = tSet.getTransactionsForAccount(split.getAccount());
		Hashtable<String, String> buyTable = null;
		String list = split.getTag("cost_basis");
		if (list == null)
			return buyTable;
		else {
			int follow = 0;
			// A colon at position 0 or none at all means there are no pairs.
			int lead = list.indexOf(':');
			// if lead is less than or equal to zero,
			// transaction does *not* have buy transactions
			// it's part of, return null
			if (lead <= 0) {
				return buyTable;
			}
			buyTable = new Hashtable<String, String>();
			// Each pair must end with ';'. If one does not, indexOf returns -1 and substring
			// throws.
			for (; lead > 0; lead = list.indexOf(':', lead)) {
				// grab ids and number of shares
				String txnID = list.substring(follow, lead);
				follow = lead + 1;
				lead = list.indexOf(';', lead);
				String shares = list.substring(follow, lead);
				// Both IDs and share counts must parse as longs, or a NumberFormatException is
				// thrown. Pairs whose transaction is gone are skipped, so the table can be empty
				// but not null.
				if (txnSet.getTxnByID(Long.parseLong(txnID)) != null) {
					// only ids still in the transaction set
					// are valid
					buyTable.put(txnID, shares);
				}
				follow = lead + 1;
			}
		}
		return buyTable;
	}

	/**
	 * Retrieves the total number of shares recorded in the cost-basis tag of a
	 * SplitTxn, which has the form:
	 * <p>
	 * <code>buytxn#:numshares#;buytxn#:numshares#;...</code>
	 * <p>
	 * Only entries whose transaction IDs are still found in the account's
	 * transaction set are counted.
	 * 
	 * @param split
	 *            - the split whose <i>cost_basis</i> tag is read.
	 * @return - the total number of shares from the corresponding
	 *         transactions. If the split parameter is null, -1 is returned. If
	 *         a cost_basis tag is not found or does not contain any
	 *         transaction ids, then 0 is returned.
	 */
	public static final long getNumShares(SplitTxn split) {
		if (split == null) {
			return -1;
		}
		// transaction IDs in the tag are checked against
		// the account's transaction set
		TransactionSet tSet = split.getAccount().getRootAccount()
				.getTransactionSet();
		TxnSet txnSet = tSet.getTransactionsForAccount(split.getAccount());
		long shares = 0;
		int follow = 0;
		int lead = 0;
		String list = split.getTag("cost_basis");
		if (list == null)
			return shares;
		else {
			lead = list.indexOf(':');
			// if lead is less than or equal to zero,
			// transaction does *not* have buy transactions
			// it's part of, return 0
			if (lead <= 0) {
				return shares;
			}
			// Share counts of skipped pairs are not parsed. For example, "12:5;13:7;" with only 13
			// present gives 7.
			while (lead > 0) {
				String txnID = list.substring(follow, lead);
				if (txnSet.getTxnByID(Long.parseLong(txnID)) != null) {
					// only ids still in the transaction set
					// are valid
					follow = lead + 1;
					lead = list.indexOf(';', lead);
					String shareString = list.substring(follow, lead);
					shares += Long.parseLong(shareString);
					follow = lead + 1;
					lead = list.indexOf(':', lead);
				} else {
					// move onto the next pair
					follow = list.indexOf(';', lead) + 1;
					lead = list.indexOf(':', follow);
				}
			}
		}
		return shares;
	}

	/**
	 * Marks the passed in SplitTxn as the transfer part of its transaction.
	 * See {@link #getXfrPart(ParentTxn)}
	 * 
	 * @param xfrSplit
	 *            - the SplitTxn object being set, does nothing if null
	 */
	public static final void setXfrPart(SplitTxn xfrSplit) {
		setInvstTxnPart("xfr", xfrSplit);
	}

	/**
	 * Marks the passed in SplitTxn as the commission part of its transaction.
	 * See {@link #getCommissionPart(ParentTxn)}
	 * 
	 * @param commSplit
	 *            - the SplitTxn object being set, does nothing if null
	 */
	public static final void setCommissionPart(SplitTxn commSplit) {
		setInvstTxnPart("fee", commSplit);
	}

	/**
	 * Marks the passed in SplitTxn as the security part of its transaction.
	 * See {@link #getSecurityPart(ParentTxn)}
	 * 
	 * @param secSplit
	 *            - the SplitTxn object being set, does nothing if null
	 */
	public static final void setSecurityPart(SplitTxn secSplit) {
		setInvstTxnPart("sec", secSplit);
	}

	/**
	 * Marks the passed in SplitTxn as the income part of its transaction.
	 * See {@link #getIncomePart(ParentTxn)}
	 * 
	 * @param secSplit
	 *            - the SplitTxn object being set, does nothing if null
	 */
	public static final void setIncomePart(SplitTxn secSplit) {
		setInvstTxnPart("inc", secSplit);
	}

	/**
	 * Marks the passed in SplitTxn as the expense part of its transaction.
	 * See {@link #getExpensePart(ParentTxn)}
	 * 
	 * @param secSplit
	 *            - the SplitTxn object being set, does nothing if null
	 */
	public static final void setExpensePart(SplitTxn secSplit) {
		setInvstTxnPart("exp", secSplit);
	}

	private static final void setInvstTxnPart(String tag, SplitTxn split) {
		if (split != null) {
			ParentTxn ptxn = split.getParentTxn();
			// The tag is removed from any other split holding it, so each part tag marks at most
			// one split per transaction.
			for (int i = ptxn.getSplitCount() - 1; i >= 0; i--) {
				SplitTxn otherSplit = ptxn.getSplit(i);
				if (otherSplit != split) {
					if (otherSplit.getTag("invest.splittype", "xxxx")
							.equals(tag)) {
						otherSplit.removeTag("invest.splittype");
					}
				}
			}
			split.setTag("invest.splittype", tag);
		}
	}

	public static final boolean wasTxnDownloaded(AbstractTxn txn) {
		TagSet tags = txn.getTags();
		if (tags == null) {
			return false;
		}
		for (int i = tags.getTagCount() - 1; i >= 0; i--) {
			// Any tag key with the ol_fitid_ prefix marks the transaction as downloaded.
			if (tags.getTagAt(i).getKey().startsWith("ol_fitid_")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This is true when this side or any other side is in an account of type 3000 or 4000.
	 */
	public static final boolean txnTouchesInvestment(AbstractTxn txn) {
		switch (txn.getAccount().getAccountType()) {
		case 3000:
		case 4000:
			return true;
		default:
		}
		int i = txn.getOtherTxnCount() - 1;
		for (; i >= 0; i--) {
			switch (txn.getOtherTxn(i).getAccount().getAccountType()) {
			case 3000:
			case 4000:
				return true;
			default:
			}
		}
		return false;
	}

	/**
	 * Accounts of types 4000 to 7000 do not need to be cleared; all other types do.
	 */
	private static final AcctFilter CLEARED_MATTERS_FOR_ARCHIVING_FILTER = new AcctFilter() {
		@Override
		public boolean matches(com.pelnovia.apps.md.model.Account acct) {
			switch (acct.getAccountType()) {
			case 4000:
			case 5000:
			case 6000:
			case 7000:
				return false;
			default:
				return true;
			}
		}

		@Override
		public java.lang.String format(com.pelnovia.apps.md.model.Account acct) {
			return acct.getFullAccountName();
		}
	};

	/**
	 * Every side in an account that matches the filter must have status 20; the other sides are
	 * ignored.
	 */
	public static final boolean txnIsClearedForArchiving(AbstractTxn txn) {
		if (txn.getStatus() != 20
				&& CLEARED_MATTERS_FOR_ARCHIVING_FILTER.matches(txn
						.getAccount())) {
			return false;
		}

		// go through the other sides of the transaction
		for (int i = txn.getOtherTxnCount() - 1; i >= 0; i--) {
			AbstractTxn otxn = txn.getOtherTxn(i);
			if (otxn.getStatus() != 20
					&& CLEARED_MATTERS_FOR_ARCHIVING_FILTER.matches(otxn
							.getAccount())) {
				return false;
			}
		}
		return true;
	}

	public static final void markOnlineTxnsAsOf(Iterator<AbstractTxn> txns,
			int asOfDate, byte statusFlag) {
		while (txns.hasNext()) {
			AbstractTxn txn = txns.next();
			// Only downloaded transactions on or before asOfDate are changed, and txnModified
			// fires only when the status actually changes.
			if (txn.getDateInt() <= asOfDate) {
				if (wasTxnDownloaded(txn)) {
					if (txn.getStatus() != statusFlag) {
						txn.setStatus(statusFlag);
						txn.getAccount().getRootAccount().getTransactionSet()
								.txnModified(txn);
					}
				}
			}
		}
	}

	/**
	 * The duplicate is matched by split position, so dupTxn must have its splits in the same order
	 * as the original. This returns null if the split is no longer in its parent.
	 */
	public static AbstractTxn getCorrespondingDuplicate(ParentTxn dupTxn,
			AbstractTxn txn) {
		if (txn instanceof ParentTxn) {
			return dupTxn;
		} else {
			ParentTxn realParent = txn.getParentTxn();
			int idx = realParent.indexOfSplit((SplitTxn) txn);
			if (idx >= 0) {
				return dupTxn.getSplit(idx);
			}
		}
		return null;
	}

	/**
	 * Recompute amounts using the exchange rates as of the transaction date.
	 * For a parent transaction, each split's amount is derived from its value
	 * in the parent's currency; for a split, its value in the parent's
	 * currency is derived from its amount.
	 */
	public static void setRatesInTxn(AbstractTxn txn) {
		// For a parent, each split's amount is rebuilt from its parent-currency value at the
		// parent's date. For a split, its own amount is kept and only its value is recomputed.
		if (txn instanceof ParentTxn) {
			ParentTxn ptxn = (ParentTxn) txn;
			for (int i = 0; i < ptxn.getSplitCount(); i++) {
				SplitTxn split = ptxn.getSplit(i);
				split.setAmount(CurrencyUtil.convertValue(-split
						.getParentAmount(), ptxn.getAccount().getCurrencyType(),
						split.getAccount().getCurrencyType(),
						ptxn.getDateInt()), -split.getParentAmount());
			}
		} else {
			SplitTxn split = (SplitTxn) txn;
			ParentTxn ptxn = split.getParentTxn();
			split.setAmount(split.getAmount(), CurrencyUtil.convertValue(split
					.getAmount(), split.getAccount().getCurrencyType(), ptxn
					.getAccount().getCurrencyType(), ptxn.getDateInt()));
		}
	}

	
	public static MediaType mediaTypeForFile(File file) {
		if (file != null) {
			String extension = StringUtils.getExtensionFromFilename(file.getName());
			return MediaType.withExtension(extension);
		}
		// A null file gives UNKNOWN_MEDIATYPE instead of throwing.
		return MediaType.UNKNOWN_MEDIATYPE;
	}

}
