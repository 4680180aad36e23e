package com.zaltaria.pelnovia.model;

/**
 * A class to calculate the loan payments.
 * NOTE: will have to fix it so that it calculates correctly with each payment period
 */
public class PaymentSchedule {
	private Account account = null;
	private int numPaymentsRemaining = 0;
	private long monthlyPayment = 0;
	private long interestRemaining = 0;
	private long nxtPrincipal = 0;
	private long nxtInterest = 0;

	/**
	 * The schedule is computed at construction, so the getters are valid right away. Call
	 * refresh() after the account's loan settings change.
	 */
	public PaymentSchedule(Account account) {
		this.account = account;
		// let's calculate the totals first
		calculateFromLoanAccount();
	}

	public void refresh() {
		// let's recalculate all the amounts
		calculateFromLoanAccount();
	}

	public void calculateFromLoanAccount() {

		account = account;
		// calculate number of payments remaining

		Payment[] newPayments = new Payment[account.getNumPayments()];
		int i = 0;

		double apr = account.getInterestRate();
		double points = account.getPoints();
		int paymentsPerYear = account.getPaymentsPerYear();
		int numPayments = account.getNumPayments();

		apr = apr / 100.0;
		points = points / 100.0;

		// convert to the rate per payment period
		double monthlyRate = apr / paymentsPerYear;

		long amountBorrowed = 0;
		AbstractTxn initialXfr = account.getInitialTransfer();
		if (initialXfr == null) {
			amountBorrowed = -account.getStartBalance();
		} else {
			amountBorrowed = -initialXfr.getValue();
		}
		// The total adds points charged on the start balance. For example, a start balance of
		// -100000 with 1.5 points adds 1500.
		long totalAmountBorrowed = amountBorrowed + Math.round(-1 * account.getStartBalance() * points);

		// principal and interest per payment
		long monthlyPandI = 0;
		if (apr == 0) {
			// With no interest the total is spread evenly and rounded up, so 1000 over 3 payments
			// gives 334 per payment. numPayments must not be zero here.
			monthlyPandI = (long) Math.ceil(((double) totalAmountBorrowed) / numPayments);
		} else {
			// This is the standard amortized payment formula, r*(1+r)^n / ((1+r)^n - 1), with r as
			// the per-period rate. It is rounded up so the loan is not left short.
			double monthPandI = Math.ceil((double) totalAmountBorrowed * (monthlyRate * Math.pow(1 + monthlyRate, (double) numPayments) / (Math.pow(1 + monthlyRate, (double) numPayments) - 1)));
			monthlyPandI = (long) monthPandI;
		}

		long monthPay = 0;
		if (account.getCalcPmt()) {
			monthlyPayment = monthlyPandI + account.getEscrowPayment();
			monthPay = monthlyPandI;
		} else {
			monthlyPayment = account.getFixedMonthlyPaymentAmount();
			monthPay = monthlyPayment - account.getEscrowPayment();
		}

		// The loan balance is stored as a negative value, so it is negated to make the owed amount
		// positive.
		long balance = (-1 * account.getBalance());
		long cumulativeInterest = 0;

		// NOTE: check whether the monthlyPayment can ever be less than
		// monthly interest. If so, then we have to restructure this.
		while (i < numPayments && balance > 0) {
			newPayments[i] = new Payment();
			newPayments[i].pmtNum = i + 1;
			// Interest for each period is charged on the balance left after the previous payment
			// and rounded to whole units.
			newPayments[i].interestPaid = Math.round(balance * monthlyRate);

			// When the payment would cover the rest of the loan, the last payment takes only the
			// remaining balance. This keeps the balance from going below zero.
			if (monthPay - newPayments[i].interestPaid < balance) {
				newPayments[i].principalPaid = monthPay - newPayments[i].interestPaid;
			} else {
				newPayments[i].principalPaid = balance;
			}
			// Only the first generated payment feeds getNxtPrincipal and getNxtInterest.
			if (i == 0) {
				// store the first principal and interest to return
				nxtPrincipal = newPayments[i].principalPaid;
				nxtInterest = newPayments[i].interestPaid;
			}
			// adjust the cumulative interest paid
			cumulativeInterest += newPayments[i].interestPaid;
			// adjust the balance due
			balance -= newPayments[i].principalPaid;
			newPayments[i].balance = balance;
			i++;
		}

		interestRemaining = cumulativeInterest;
		// The loop stops once the balance reaches zero, so this count can be lower than the
		// account's numPayments.
		numPaymentsRemaining = i;

	}

	public long getMonthlyPayment() {
		return monthlyPayment;
	}
	public int getNumPmtsRemaining() {
		return numPaymentsRemaining;
	}
	public long getInterestRemaining() {
		return interestRemaining;
	}
	public long getNxtPrincipal() {
		return nxtPrincipal;
	}
	public long getNxtInterest() {
		return nxtInterest;
	}

	/**
	 * calculate the ratio of principal to payment
	 * @return a double
	 */
	public double getLoanPmtRate() {
		double loanPmt = 0;
		long monthlyPayment = getMonthlyPayment();
		if (monthlyPayment != 0) {
			loanPmt = (double) getNxtPrincipal() / monthlyPayment;
		}
		return loanPmt;
	}

	/**
	 * calculate the ratio of interest to payment
	 * @return a double
	 */
	public double getIntPmtRate() {
		double intPmt = 0;
		long monthlyPayment = getMonthlyPayment();
		if (monthlyPayment != 0) {
			intPmt = (double) getNxtInterest() / monthlyPayment;
		}
		return intPmt;
	}

	public double getEscrowPmtRate() {
		double escPmt = 0;
		long monthlyPayment = getMonthlyPayment();
		if (monthlyPayment != 0) {
			escPmt = (double) account.getEscrowPayment() / monthlyPayment;
		}
		return escPmt;
	}


	class Payment {
		int pmtNum = 0;
		long date = 0;
		long principalPaid = 0;
		long extraPrincipalPaid = 0;
		long interestPaid = 0;
		long balance = 0;
	}


}
