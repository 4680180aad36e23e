/*
 * Turns one line of free-form text into a single-split transaction held in matchedTxn. The
 * constructor builds that transaction for today's date against a default account picked by
 * ACCOUNT_FILTER, and setBaseAccount can change the account later. parse first cuts a date out of
 * the text with the natty parser, then runs the rest through TransactionLexer, writing amount
 * tokens to the split and appending description tokens. findSimilarMatches, called after parse,
 * fills in payee, account and category from an earlier transaction with a matching payee. The
 * getters all read the same matchedTxn, and since it is reused, description text from an earlier
 * parse call stays in place.
 */
package com.pelnovia.apps.md.grammar;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.zaltaria.util.StringUtils;
import com.joestelmach.natty.DateGroup;
import com.joestelmach.natty.Parser;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.Token;

// class encapsulating our free-form style transaction
// extracts the date, the txn amount, the relevant token
public class FreeFormTransaction {
	
	private TransactionResult txnResult;
	private DateParseResult dateParseResult;
	private static final String EMPTY_DESCRIPTION = "";
	
	public static final int INVALID_DATE = -1;
	private PelnoviaGUI mdGUI;
	private AccountBook book;
	private ParentTxn matchedTxn;
	private char decimalChar;
	private boolean caseSensitiveAutoCompletion = false;
       
    public FreeFormTransaction(PelnoviaGUI mdGUI) {
        this.mdGUI = mdGUI;
        book = mdGUI.getCurrentBook();
        decimalChar = mdGUI.getPreferences().getDecimalChar();
        caseSensitiveAutoCompletion = mdGUI.getPreferences().getBoolSetting("gen.case_sensitive_ac", false);
        // The default is the root's default account for the "quicktxn" key that ACCOUNT_FILTER
        // accepts; if there is none, the root's first sub-account is used. The single split starts
        // with zero amounts and a rate of 1.0.
        Account baseAccount = book.getRootAccount().getDefaultAccount(ACCOUNT_FILTER, "quicktxn");
        if (baseAccount==null)
        	baseAccount = book.getRootAccount().getSubAccount(0);
        matchedTxn = ParentTxn.makeParentTxn(book, Util.getStrippedDateInt(), Util.getStrippedDateInt(), System.currentTimeMillis(), "", baseAccount, "", "", -1L, (byte) 40);
        matchedTxn.addSplit(
			SplitTxn.makeSplitTxn(matchedTxn, 0L, 0L, 1.0, AccountUtil.getDefaultCategoryForAcct(baseAccount), "", -1L, (byte) 40));
    }
    
    public void setBaseAccount(Account newBaseAccount) {
    	// A null, inactive or wrong-type account is swapped for the same default the constructor
    	// uses; if that is also null, the current account is kept.
    	if (newBaseAccount==null || !ACCOUNT_FILTER.matches(newBaseAccount)) {
    		newBaseAccount = book.getRootAccount().getDefaultAccount(ACCOUNT_FILTER, "quicktxn");
    		if (newBaseAccount==null)
    			newBaseAccount = book.getRootAccount().getSubAccount(0);    		
    	}
    	if (newBaseAccount==null) return;
		matchedTxn.setAccount(newBaseAccount);
    }
    
    public boolean parse(String text) {
    	
    	dateParseResult = parseDate(text);
		// The date is set first, and the lexer only sees the text with the date words cut out.
		matchedTxn.setDateInt(dateParseResult.getDate());
        txnResult = parseTransaction(dateParseResult.getNonMatchingString());
        List<Token> tokens = txnResult.getTokens();
        for(Token token:tokens) {
        	switch(token.getType()) {
        		// amount tokens
        		case 4:
	        	case 8: {		
					// Each amount token overwrites the split amount, so when there are several
					// amounts the last one wins.
					long txnAmount = matchedTxn.getAccount().getCurrencyType().parse(token.getText(), decimalChar);
					matchedTxn.getSplit(0).setParentAmount(1.0, txnAmount);
					break;		
				}
				// description tokens
				case 6:
				case 9: {	
					String tokenText = token.getText().trim();
					String strippedToken = removeNonTextFromToken(tokenText);
					// A token is kept only if it has more than two letters and letters make up at
					// least half its length; "Coffee!!" gives 6/8 = 0.75 and is kept, "x1234y" has
					// only two letters and is dropped, and "ab12cd" gives 4/6 ≈ 0.67 and is kept.
					if(strippedToken.length()>2) {
						float percentText = ((float)strippedToken.length())/tokenText.length();
						if(percentText>=0.5) {			
							matchedTxn.setDescription((matchedTxn.getDescription() + " " + token.getText()).trim());
						}
					}
					break;
				}
        	}
        }        
    
        // obtain the default category for the selected account and set it (the only category should be blank)
        Account category = AccountUtil.getDefaultCategoryForAcct(matchedTxn.getAccount());
        if (category!=null)
	        matchedTxn.getSplit(0).setAccount(category);
    	
    	// we are good if we had two parses that matched
    	int matchScore = 0;
    	// Any two of three signs count as a match: a non-zero amount, a non-blank description and
    	// a date other than today. "coffee 4.50" scores 2 without any date, while a date that
    	// resolves to today scores nothing.
    	if(getValue()!=0) matchScore++;
    	if(getDescription().trim().length()>0) matchScore++;
    	if(getDate()!=Util.getStrippedDateInt()) matchScore++;
    	return matchScore>=2;
    }
	
    /**
     * Keeps only letters. The loop runs backwards so that deleting a character never shifts the
     * indices still to be visited.
     */
    private String removeNonTextFromToken(String tokenText) {
    	StringBuilder strippedText = new StringBuilder(tokenText);
    	for(int i=strippedText.length()-1; i>=0; i--) {
    		char ch = strippedText.charAt(i);
    		if(!Character.isLetter(ch)) {
    			strippedText.deleteCharAt(i);
    		}
    	}
    	return strippedText.toString();
    }
	
	public boolean findSimilarMatches() {
        // Needs at least three letters in the description before a payee lookup is tried.
        if(removeNonTextFromToken(matchedTxn.getDescription()).trim().length()<3) {
        	return false;
        }
    	// look up the most recent transaction with a similar payee
    	ParentTxn[] matches = book.getTransactionSet().matchPayee(null, matchedTxn.getDescription(), caseSensitiveAutoCompletion, 1);
    	if(matches!=null && matches.length>0) {
    		ParentTxn firstMatch = matches[0];
			matchedTxn.setDescription(firstMatch.getDescription());
			matchedTxn.setAccount(firstMatch.getAccount());
			
			// multiplier used to switch sign if this is an expense
			int multiplier = firstMatch.getValue()<=0 ? -1 : 1;
			SplitTxn split = matchedTxn.getSplit(0);
			split.setParentAmount(split.getRate(), multiplier*Math.abs(split.getParentAmount()));
			// With a single split, only the category and memo are copied; a multi-split match is
			// handed to TxnUtil.copyFromSimilarPreviousTxn instead.
			if(firstMatch.getSplitCount()==1) {
				SplitTxn firstSplit = firstMatch.getSplit(0);
				split.setAccount(firstSplit.getAccount());
				split.setDescription(firstSplit.getDescription());
			} else {
				TxnUtil.copyFromSimilarPreviousTxn(matchedTxn, firstMatch, true);
			}
			return true;
    	}
    	return false;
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

    static class DateParseResult {
    	private String nonMatchingString;
    	private int date;
    	
    	DateParseResult(int date, String nonMatchingString) {
    		this.date = date;
    		this.nonMatchingString = nonMatchingString;
    	}
    	
    	public int getDate() {
    		return date;
    	}
    	
    	public String getNonMatchingString() {
    		return nonMatchingString;
    	    }
    }

    private static TransactionResult parseTransaction(String text) {
    	TransactionResult result = null;
		TransactionLexer lexer = new TransactionLexer();
		lexer.setCharStream(new ANTLRStringStream(text));
		CommonTokenStream	tokenStream = new CommonTokenStream(lexer);
		// fill() lexes the whole input up front, so getTokens returns every token; parse ignores
		// any type its switch does not list.
		tokenStream.fill();
		result = new TransactionResult(tokenStream.getTokens());
    	return result;
    }
    
    /**
     * Words are tried one at a time and words shorter than three characters are skipped. "last" is
     * joined to the next word (in any case), and "ago" (only in lower case, and only from the
     * third word on) is joined to the two words before it. The first word that leaves at least one
     * group stops the loop.
     */
    private static DateParseResult parseDate(String text) {
    	Parser parser = new Parser();
    	List<DateGroup> groups = null;
    	
    	String[] tokens = text.split(" ");
    	for(int i=0; i<tokens.length; i++) {
    		String token = tokens[i];
    		if(token.length()<3) continue;
    		// special case the words 'last' and 'ago' so that relative dates
    		// are parsed together with their neighbouring words
    		if (token.equalsIgnoreCase("last") && i<tokens.length-1) {
    			token = token + " " + tokens[i+1];
    		} else if(token.equals("ago") && i>1) {
    			StringBuffer sb = new StringBuffer();
    			sb.append(tokens[i-2]).append(" ").append(tokens[i-1]).append(" ").append(token);
    			token = sb.toString();
    		}
       		groups = parser.parse(token);
    		if(groups.size()>0) {
    			// remove groups that don't match the text we parsed (last, ago etc)
    			for(int dgIdx=groups.size()-1; dgIdx>=0; dgIdx--) {
    				DateGroup dg = groups.get(dgIdx);
    				// Drops groups whose matched text does not begin with the word that was
    				// parsed. Removing from the end keeps the remaining indices valid.
    				if(!dg.getText().toLowerCase().startsWith(token.toLowerCase())) {
    					groups.remove(dgIdx);
    				}
    			}
    			if(groups.size()>0) {
    				break;
    			}
    		} 				
    	}
    	// groups holds only the last word's result, so when no word produced a kept group, the
    	// date is today and the whole text goes on to the lexer.
    	if(groups==null || groups.size()==0) {
    		return new DateParseResult(Util.getStrippedDateInt(), text);
    	}
    	
    	DateGroup group = groups.get(0);
    	if (group == null) { 
    		return new DateParseResult(Util.getStrippedDateInt(), text);
    	} else {
    		// Only the first date of the first group is used. The group's text is cut from the
    		// first place it occurs in the input, so "lunch yesterday 12.50" leaves "lunch  12.50"
    		// with a double space.
    		int date = Util.convertDateToInt(group.getDates().get(0));
    		String dateText = group.getText();
    		int startColumn = text.indexOf(dateText);
    		int endColumn = startColumn + dateText.length();
    		String firstPart = text.substring(0, startColumn);
    		String secondPart = text.substring(endColumn);
    		String remainingString = firstPart + secondPart;
    		return new DateParseResult(date, remainingString);
    	}
    }
    
    // returns the first group containing a non-numeric word of at least three
    // characters, with its text reduced to that word (plus the following word after 'last')
    private static DateGroup getValidGroupIfAny(List<DateGroup> groups) {
    	for (DateGroup group : groups) {
    		String text = group.getText();
     		StringTokenizer tokenizer = new StringTokenizer(text, " ");
    		while(tokenizer.hasMoreTokens()) {
    			String token = tokenizer.nextToken();
    			boolean isNumeric = StringUtils.isAllNumber(token);
    			// treat a leading sign as part of a number
    			if(token.startsWith("+") ||
    				token.startsWith("-")) {
    				isNumeric = StringUtils.isAllNumber(token.substring(1));
    			}
				System.err.println(" token: '" + token + "' is string: " + isNumeric);

    			if(isNumeric) {
    				continue;
    			} else {
    				boolean isValidString = token.length()>=3;
    				if(isValidString) {
    					if(token.equalsIgnoreCase("last") && tokenizer.hasMoreTokens()) {
    						token = token + " " + tokenizer.nextToken();
    					}
    					group.setText(token);
    					return group;
    				} else {
    					continue;
    				}
    			}
    		}    		
    	}
    	return null;
    }
    
    public int getDate() {
    	return matchedTxn.getDateInt();
    }
    
    public String getAmountString() {
    	// Formatted in the currency of the transaction's account, using the decimal character from
    	// the preferences.
    	return matchedTxn.getAccount().getCurrencyType().formatFancy(matchedTxn.getValue(), decimalChar);
    }
    
    public long getValue() {
    	return matchedTxn.getValue();
    }
    
    public String getDescription() {
    	return matchedTxn.getDescription();
    }
    
    public ParentTxn getTxn() {
    	return matchedTxn;
    }
    
    /**
     * Accepts only bank, investment, credit card, asset and liability accounts for which
     * getAccountOrParentIsInactive is false; format shows the full account name. As a static field
     * it is initialised when the class loads, before the constructor or setBaseAccount can use it.
     */
    private static final AcctFilter ACCOUNT_FILTER = new AcctFilter() {
        public String format(Account acct) {
        	return acct.getFullAccountName();
        }
    	public boolean matches(Account acct) {
    		switch (acct.getAccountType()) {
	    		case BANK:
	    		case INVESTMENT:
	    		case CREDIT_CARD:
	    		case ASSET:
	    		case LIABILITY:
	    			return !acct.getAccountOrParentIsInactive();
    		}
    		return false;
    	}
    };
    
}
