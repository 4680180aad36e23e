package com.pelnovia.apps.md.grammar;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.joestelmach.natty.DateGroup;
import com.joestelmach.natty.Parser;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.util.StringUtils;

import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.Token;

/**
 * Builds a single-split transaction from one line of free text by picking out a date, an amount
 * and description words.
 */
public class FreeFormTransaction {
	private TransactionResult txnResult;
	private DateParseResult  dateParseResult;
	
	private static final String EMPTY_DESCRIPTION = "";
	public static final int INVALID_DATE = -1;
	
    private PelnoviaGUI mdGUI;
    private AccountBook book;
	private ParentTxn matchedTxn;
	private char decimalChar;
	private boolean caseSensitiveAutoCompletion = false;
        
    public FreeFormTransaction(PelnoviaGUI mdGUI) {
        this.mdGUI = mdGUI;
        this.book = mdGUI.getCurrentBook();
        decimalChar = mdGUI.getPreferences().getDecimalChar();
        // Decides whether matching the description against earlier payees in findSimilarMatches is
        // case sensitive.
        caseSensitiveAutoCompletion = mdGUI.getPreferences().getBoolSetting("gen.case_sensitive_ac",false);
		//default account selection
		Account baseAccount = book.getRootAccount().getDefaultAccount(ACCOUNT_FILTER, "quicktxn");
		if(baseAccount == null) {
			// Fallback when no account passes ACCOUNT_FILTER; the first sub-account is used even
			// if the filter would reject it.
			baseAccount = book.getRootAccount().getSubAccount(0);
		}
		//create default transaction
		matchedTxn = ParentTxn.makeParentTxn(
														book,
														Util.getStrippedDateInt(),
														Util.getStrippedDateInt(),
														System.currentTimeMillis(),
														"",
														baseAccount,
														"", "",
														-1L,
														(byte) 40
														);	
		// The parent starts with exactly one split at rate 1.0; parse and findSimilarMatches both
		// rely on getSplit(0) existing.
		SplitTxn defaultSplit = SplitTxn.makeSplitTxn(
												matchedTxn, 0L, 0L, 1.0,
												AccountUtil.getDefaultCategoryForAcct(baseAccount),
												"", -1L, (byte) 40
												);
		matchedTxn.addSplit(defaultSplit);
    }
	
	/**
     changes the account of the transaction, falling back to the default account when the given one doesn't qualify
	 */
	public void setBaseAccount(Account newBaseAccount) {
		// Null or a filtered-out account, such as a category or an inactive one, is replaced by
		// the same default the constructor picks.
		if ( (newBaseAccount == null) || (!ACCOUNT_FILTER.matches(newBaseAccount)) ) {
			newBaseAccount = book.getRootAccount().getDefaultAccount(ACCOUNT_FILTER, "quicktxn");
			if(newBaseAccount == null) {
				newBaseAccount = book.getRootAccount().getSubAccount(0);
			}
		}
		if(newBaseAccount != null) {
			matchedTxn.setAccount(newBaseAccount);
		}
	}	
	
	/**
		Parses date, amount and description out of the input; returns true when at least two of them were found
	 */
	public boolean parse(String input) {
		// The date is taken out first so its digits, e.g. the 12 in "Dec 12", are not lexed as the
		// amount.
		dateParseResult = FreeFormTransaction.parseDate(input);
		matchedTxn.setDateInt(dateParseResult.getDate());
		//reparse the input without the date
		String transactionText = dateParseResult.getNonMatchingString();
		txnResult = FreeFormTransaction.parseTransaction( transactionText );
		List<Token> tokens = txnResult.getTokens();
		for(Token token: tokens) {
			switch(token.getType()) {
				// These token types come from TransactionLexer; 4 and 8 hold amounts, 6 and 9 hold
				// words.
				case 4:
				case 8:
					//amount
					long txnAmount = matchedTxn.getAccount().getCurrencyType().parse(token.getText(), decimalChar);
                    // If several amount tokens appear, each overwrites the previous one, so the
                    // last amount wins.
                    matchedTxn.getSplit(0).setParentAmount(1.0, txnAmount);
					break;
				case 6:
				case 9:
					//tags and description
					//removing all characters that are not text
					String rawTokenString = token.getText().trim();
					String strippedToken = removeNonTextFromToken(rawTokenString);
					// A word is kept only if it has more than two letters and at least half its
					// characters are letters: "coffee!" keeps 6 of 7, while "a1b2" keeps only 2
					// letters and is dropped.
					if(strippedToken.length() > 2 && ((float)strippedToken.length()/rawTokenString.length() >= .5)) {
						//longer than two letters and mostly letters, thus not appearing like an artifact
						//then append the token to the description
					matchedTxn.setDescription( (matchedTxn.getDescription()+" "+token.getText()).trim() );
					}					
					break;
			}
		}		
		Account category = AccountUtil.getDefaultCategoryForAcct(matchedTxn.getAccount());
		// use the category only if one has been found for the account
		if(category != null) {
			matchedTxn.getSplit(0).setAccount(category);
		}
		//report back on the validity of the quick transaction found in the string
		int matchScore = 0;
		//count how many elements were found correct
		//			amount,			description,			date
		if( getValue() != 0L )				{matchScore++;}
		if( getDescription().trim().length() > 0 )	{matchScore++;}
		// The date counts only when it differs from today, so an explicit "today" does not add to
		// the score.
		if( getDate() != Util.getStrippedDateInt() )					{matchScore++;}
		// Any two of the three parts are enough; e.g. "lunch 12.50" passes with no date at all.
		return ( matchScore >= 2 );
	}
	
	/**
	 removes every character that is not a letter
	 */
	private String removeNonTextFromToken(String rawTokenString) {
		StringBuilder strippedToken = new StringBuilder(rawTokenString);
		char currentChar;
		// Walks backwards so that deleting a character does not shift the indexes still to be
		// visited.
		for (int i = strippedToken.length()-1; i >= 0; i--) {
			currentChar = strippedToken.charAt(i);
			if( !Character.isLetter( currentChar ) ) {
				strippedToken.deleteCharAt(i);	
			}			
		}
		return strippedToken.toString();
	}
	
	public boolean findSimilarMatches() {
		//if the description is too short, don't even bother searching
		if(removeNonTextFromToken(matchedTxn.getDescription()).trim().length() < 3 ) {
			return false;
		} else {
			//searching only the major text
			ParentTxn[] matches = book.getTransactionSet().matchPayee(null, matchedTxn.getDescription() , caseSensitiveAutoCompletion, 1);
			if(matches != null && matches.length > 0) {
				ParentTxn firstMatch	= matches[0];
				matchedTxn.setDescription(firstMatch.getDescription());
				matchedTxn.setAccount(firstMatch.getAccount());
				//if the previously entered transaction had positive values but this one does not then switch it around
				int multiplier = firstMatch.getValue() <= 0 ? -1 : 1;
				SplitTxn split = matchedTxn.getSplit(0);
				split.setParentAmount(split.getRate(), multiplier * Math.abs(split.getParentAmount()));
				//copy the category of the found split if it's one split only, otherwise just copy everything else
				if(firstMatch.getSplitCount() == 1) {
					SplitTxn foundSplit = firstMatch.getSplit(0);
					split.setAccount(foundSplit.getAccount());
					split.setDescription(foundSplit.getDescription());
				} else {
					TxnUtil.copyFromSimilarPreviousTxn(matchedTxn, firstMatch, true);					
				}
				return true;
			} 
			return false;
		}
	}
	
	private static TransactionResult parseTransaction(String text) {
		TransactionResult txnResult = null;
		TransactionLexer lexer = new TransactionLexer();
		lexer.setCharStream(new ANTLRStringStream(text));
		// Tokenize
		CommonTokenStream tokenStream = new CommonTokenStream(lexer);
		txnResult = new TransactionResult(tokenStream.getTokens());
		return txnResult;	
	}
	
	static class TransactionResult {
		private List<Token> tokens;
		public TransactionResult(List tokens) {
			this.tokens = tokens;
		}
		public List<Token> getTokens() {
			return tokens;
		}
	}
	
	/** 
	 finds the first date in the text and returns it together with the text that remains without it
	 */
	private static DateParseResult parseDate(String text) {
		// date parsing
		Parser parser = new Parser();
		List<DateGroup> groups = null;
		//search word by word, considering only words 3 letters or more in length
		String[] tokens = text.split(" ");
		for(int i = 0; i < tokens.length; i++) {
			String token = tokens[i];
			if(token.length() >= 3) {
				// "last" alone is no date, so it is joined to the next word, e.g. "last friday".
				if( token.equalsIgnoreCase("last") && i < tokens.length-1 ) {
					//merge "last" with the following token
					token += " " + tokens[i+1];
				} else if ( token.equals("ago") && i > 1 ) {
					//merge "ago" with the two preceding tokens
					StringBuffer longString = new StringBuffer();
					longString.append( tokens[i-2] ).append(" ").append( tokens[i-1] ).append(" ").append( token );
					token = longString.toString();
				}
				groups = parser.parse(token);
				if( groups.size() > 0 ) {
					//keep only the ones that start with the same token of this iteration					
					for (int dgIdx = groups.size()-1; dgIdx >= 0; dgIdx--) {
						DateGroup dg = groups.get(dgIdx);
						// Drops groups the date parser found elsewhere in the text, so only a date
						// starting at this word is accepted.
						if( !dg.getText().toLowerCase().startsWith( token.toLowerCase() ) ) {
							groups.remove(dgIdx);
						}
					}
					if( groups.size() > 0 ) {
						//a date has been found, stop the parsing
						break;
					}
				}
			}
		}
		if(groups == null || groups.size() == 0) {
			//No dates were found, return a default string
			return new DateParseResult(Util.getStrippedDateInt(), text);
		} else {
			//We have a date! First group
			DateGroup group = groups.get(0);
			if(group == null) {
				return new DateParseResult(Util.getStrippedDateInt(), text);
			} else {
				// Only the first date of the group is used.
				int date = Util.convertDateToInt((Date) group.getDates().get(0));
				String dateText = group.getText();
				// indexOf finds the first occurrence, so if the same text also appears earlier in
				// the line, that earlier copy is the one removed.
				int startColumn = text.indexOf(dateText);
				int endColumn = startColumn + dateText.length();
				String firstPart = text.substring(0, startColumn);
				String secondPart = text.substring(endColumn);
				String remainingString = firstPart + secondPart;
				return new DateParseResult(date, remainingString);
			}				
		}		
	}
	
	/**
	 *	returns the first group holding a non-numeric word of 3 letters or more, its text set to that word
	 */
	private static DateGroup getValidGroupIfAny(List<DateGroup> groups) {
		for (DateGroup group : groups) {
			String text = group.getText();
			StringTokenizer tok = new StringTokenizer(text, " ");
			while(tok.hasMoreTokens()) {
				String token = tok.nextToken();
				boolean isNumeric = StringUtils.isAllNumber(token);
				if(token.startsWith("+") || token.startsWith("-")) {
					isNumeric = StringUtils.isAllNumber( token.substring(1) );
				}
				System.err.println(" token: '"+token+"' is string: " + isNumeric);
				if(!isNumeric) {
					boolean isValidString = token.length() >= 3;
					if(isValidString) {
					//return any first authorized match
						if (token.equalsIgnoreCase("last") && tok.hasMoreTokens()) {
							//parse also the next one
							token = token + " " + tok.nextToken();
						}
						// Changes the group passed in, not a copy.
						group.setText(token);
						return group;
					}
				}
			}
		}
		return null;
	}
	
	static class DateParseResult {
		private String nonMatchingString;
		private int date;
		DateParseResult(int date, String nonMatchingString) {
			this.date = date;	
			this.nonMatchingString = nonMatchingString;
		}

		public int getDate() { return date; }
		public String getNonMatchingString() { return nonMatchingString; }
	}
	
	private final static AcctFilter ACCOUNT_FILTER = new AcctFilter() {

		/**
		 * Format for display (full account name)
		 */
		@Override
		public String format(Account acct) {
			return acct.getFullAccountName();
		}

		@Override
		public boolean matches(Account acct) {
			// Only accounts that hold money can be the base account; categories and other types
			// are rejected, as are inactive accounts or accounts under an inactive parent.
			switch(acct.getAccountType()) {
				case BANK:
				case INVESTMENT:
				case CREDIT_CARD:
				case ASSET:
				case LIABILITY:
					return !acct.getAccountOrParentIsInactive();
				default:
					return false;
			}
		}
	};	
	
	/**
	 *	public API
	 */

    public int getDate() { return matchedTxn.getDateInt(); }
	public String getAmountString() { return matchedTxn.getAccount().getCurrencyType().formatFancy(matchedTxn.getValue(), decimalChar); }
	public long getValue() { return matchedTxn.getValue(); }
	public String getDescription() { return matchedTxn.getDescription(); }
	public ParentTxn getTxn() { return this.matchedTxn; }
	
}
