/*
 * Checks that a token stream holds one transaction: a DESCRIPTION token and an AMOUNT token, in
 * either order, on top of the ANTLR runtime Parser. transaction() picks the order from the first
 * lookahead token, then matches the two tokens. A wrong or missing token is reported and recovered
 * from inside the method instead of being thrown. The method builds no value.
 */
package com.pelnovia.apps.md.grammar;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.TokenStream;

public class TransactionParser extends Parser {

    // these values are returned by the lexer
	public static final String[] tokenNames = {"<invalid>", "<EOR>", "<DOWN>",
        "<UP>", "AMOUNT", "CURRENCY", "DESCRIPTION", "DIGIT", "NUMBER", "WORD",
        "WS"};
    /**
     * -1 is the type the runtime reports past the last token, so on empty input LA(1) returns -1
     * and transaction() takes the no-viable-alternative branch.
     */
    public static final int EOF = -1;
    /**
     * Each type number is the index of its name in tokenNames, e.g. AMOUNT is 4 and tokenNames[4]
     * is "AMOUNT", so the two must change together.
     */
    public static final int AMOUNT = 4;
    public static final int CURRENCY = 5;
    public static final int DESCRIPTION = 6;
    public static final int DIGIT = 7;
    public static final int NUMBER = 8;
    public static final int WORD = 9;
    public static final int WS = 10;

    public Parser[] getDelegates() {
    	return new Parser[]{};
    }

    // constructor
    public TransactionParser(TokenStream input) {
        this(input, new RecognizerSharedState());
    }
    
    public TransactionParser(TokenStream input, RecognizerSharedState state) {
        super(input, state);
    }

    
	public String[] getTokenNames() {
		return tokenNames;
	}

	public String getGrammarFileName() {
		return "/Users/user/Documents/Projects/quicklogging/src/com/pelnovia/apps/md/grammar/Transaction.g";
	}
    

    // $ANTLR start "transaction"
    // transaction : ( DESCRIPTION AMOUNT | AMOUNT DESCRIPTION );
    public final void transaction() throws RecognitionException {
        try {
            // ( DESCRIPTION AMOUNT | AMOUNT DESCRIPTION )
            int alt1=2;
            // LA(1) only peeks at the next token type; nothing is consumed until match.
            int LA1_0 = input.LA(1);

            if ( (LA1_0==DESCRIPTION) ) {
                alt1=1;
            }
            else if ( (LA1_0==AMOUNT) ) {
                alt1=2;
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("", 1, 0, input);

                // It is thrown inside the try, so the catch below handles it and the caller never
                // sees it.
                throw nvae;
            }
            switch (alt1) {
                case 1 :
                    // DESCRIPTION AMOUNT
                    {
                    // Each match consumes the token if it has the expected type and throws a
                    // RecognitionException otherwise; the follow set is passed to the runtime for
                    // recovery.
                    match(input,DESCRIPTION,FOLLOW_DESCRIPTION_in_transaction40); 
                    match(input,AMOUNT,FOLLOW_AMOUNT_in_transaction42); 

                    }
                    break;
                case 2 :
                    // AMOUNT DESCRIPTION
                    {
                    match(input,AMOUNT,FOLLOW_AMOUNT_in_transaction48); 
                    match(input,DESCRIPTION,FOLLOW_DESCRIPTION_in_transaction50); 

                    }
                    break;

            }
        }
        catch (RecognitionException re) {
            // reportError and recover handle the error, and recover may consume tokens; the method
            // then returns normally, so its return does not tell success from failure.
            reportError(re);
            recover(input,re);
        }
        return ;
    }
    // $ANTLR end "transaction"


    public static final BitSet FOLLOW_DESCRIPTION_in_transaction40 = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_AMOUNT_in_transaction42 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_AMOUNT_in_transaction48 = new BitSet(new long[]{0x0000000000000040L});
    public static final BitSet FOLLOW_DESCRIPTION_in_transaction50 = new BitSet(new long[]{0x0000000000000002L});

}
