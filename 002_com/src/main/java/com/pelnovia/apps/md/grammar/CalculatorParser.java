/*
 * Parses and evaluates arithmetic over decimal numbers in a single pass, giving back a double
 * rather than building a tree. start calls expr, which calls additionExp. additionExp folds
 * multiplyExp results with '+' and '-', and multiplyExp folds atomExp results with '*' and '/', so
 * multiplication and division bind tighter and each level is left-associative. atomExp reads a
 * Number, or recurses into additionExp between parentheses. Each rule call is bracketed by
 * pushFollow and state._fsp-- on the shared recognizer state, and any recognition error leaves the
 * parser as an InvalidTokenException raised by reportError.
 */
package com.pelnovia.apps.md.grammar;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

/**
 ANTLR generated parser for the calculator grammar
 */
public class CalculatorParser extends Parser {
    /**
     * Indexed by token type, so entry 10 is '+' and entry 12 is '/'; the bare numbers 7 to 12 used
     * in the rules below are these indexes.
     */
    public static final String[] tokenNames = new String[] {
            "<invalid>", "<EOR>", "<DOWN>", "<UP>", "ID", "Number", "WS", "'('", "')'", "'*'", "'+'", "'-'", "'/'"
    };
    public static final int EOF=-1;
    public static final int T__7=7;
    public static final int T__8=8;
    public static final int T__9=9;
    public static final int T__10=10;
    public static final int T__11=11;
    public static final int T__12=12;
    public static final int ID=4;
    public static final int Number=5;
    public static final int WS=6;
    
    /**
     * No other grammars are imported, so the delegate list is empty.
     */
    public Parser[] getDelegates() {
        return new Parser[] {};
    }

    /**
     * Starts with a fresh RecognizerSharedState, which holds the follow-set stack that every rule
     * pushes and pops.
     */
    public CalculatorParser(TokenStream input) {
        this(input, new RecognizerSharedState());
    }
    public CalculatorParser(TokenStream input, RecognizerSharedState state) {
        super(input, state);
         
    }
        
    public String[] getTokenNames() { return tokenNames; }
    public String getGrammarFileName() { return "/Users/devuser/Documents/Projects/quicklogging/src/com/pelnovia/apps/md/grammar/Calculator.g"; }
    /**
     recognition errors are raised as InvalidTokenException
     */
    @Override
    public void reportError(RecognitionException e) {
         // Throwing here means a syntax error is not recovered from. It is wrapped as an unchecked
         // exception, which the enclosing rules' catch blocks do not catch, so it travels out of
         // the parser; callers must catch InvalidTokenException rather than RecognitionException.
         throw new InvalidTokenException(e);
    }
    // $ANTLR start "start"
    // start : expr ;
    public final void start() throws RecognitionException {
        // Evaluates one expression and discards its value. There is no EOF match, so tokens after
        // a complete expression stay unread: for "2)" parsing ends after 2 and the ')' remains in
        // the stream.
        try {
            {
                pushFollow(FOLLOW_expr_in_start33);
                expr();

                // Pops the follow set pushed before expr; each pushFollow in this class is paired
                // with this decrement so the stack stays balanced across nested rules.
                state._fsp--;


            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return ;
    }
    // $ANTLR end "start"



    // $ANTLR start "expr"
    // expr returns [double value] : e= additionExp ;
    public final double expr() throws RecognitionException {
        // Callers who need the number use expr, because start drops it.
        double value = 0.0;

        double e = 0.0;


        try {
            {
                pushFollow(FOLLOW_additionExp_in_expr55);
                e=additionExp();

                state._fsp--;


                value = e;

            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return value;
    }
    // $ANTLR end "expr"



    // $ANTLR start "additionExp"
    // additionExp returns [double value] : m1= multiplyExp ( '+' m2= multiplyExp | '-' m2= multiplyExp )* ;
    public final double additionExp() throws RecognitionException {
        double value = 0.0;

        double m1 = 0.0;

        double m2 = 0.0;


        try {
            {
                pushFollow(FOLLOW_multiplyExp_in_additionExp83);
                m1=multiplyExp();

                state._fsp--;


                // The first operand seeds the running total and each later operand is applied to
                // it in order, so "8-2-1" gives 8, then 6, then 5.
                value = m1;
                // ( '+' m2= multiplyExp | '-' m2= multiplyExp )*
                loop1:
                do {
                    // The value 3 selects no alternative: the loop ends at the first lookahead
                    // that is neither '+' (type 10) nor '-' (type 11), such as ')' or the end of
                    // input.
                    int alt1=3;
                    // LA(1) only peeks at the next token type; the operator itself is consumed
                    // later by match.
                    int LA1_0 = input.LA(1);

                    if ( (LA1_0==10) ) {
                        alt1=1;
                    }
                    else if ( (LA1_0==11) ) {
                        alt1=2;
                    }


                    switch (alt1) {
                        case 1 :
                            // '+' m2= multiplyExp
                        {
                            // Consumes the '+' the lookahead saw, then parses the right operand as
                            // a whole multiplyExp, so "2+3*4" adds 12 rather than 3 and gives 14.
                            match(input,10,FOLLOW_10_in_additionExp104);

                            pushFollow(FOLLOW_multiplyExp_in_additionExp108);
                            m2=multiplyExp();

                            state._fsp--;


                            value += m2;

                        }
                        break;
                        case 2 :
                            // '-' m2= multiplyExp
                        {
                            match(input,11,FOLLOW_11_in_additionExp123);

                            pushFollow(FOLLOW_multiplyExp_in_additionExp127);
                            m2=multiplyExp();

                            state._fsp--;


                            value -= m2;

                        }
                        break;

                        default :
                            break loop1;
                    }
                } while (true);


            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return value;
    }
    // $ANTLR end "additionExp"



    // $ANTLR start "multiplyExp"
    // multiplyExp returns [double value] : a1= atomExp ( '*' a2= atomExp | '/' a2= atomExp )* ;
    public final double multiplyExp() throws RecognitionException {
        double value = 0.0;

        double a1 = 0.0;

        double a2 = 0.0;


        try {
            {
                pushFollow(FOLLOW_atomExp_in_multiplyExp167);
                a1=atomExp();

                state._fsp--;


                // Same folding as additionExp, one precedence level down: "12/3*2" gives 4 and
                // then 8.
                value = a1;
                // ( '*' a2= atomExp | '/' a2= atomExp )*
                loop2:
                do {
                    // Ends the loop unless the next token is '*' (type 9) or '/' (type 12),
                    // leaving a '+' or '-' for additionExp to handle.
                    int alt2=3;
                    int LA2_0 = input.LA(1);

                    if ( (LA2_0==9) ) {
                        alt2=1;
                    }
                    else if ( (LA2_0==12) ) {
                        alt2=2;
                    }


                    switch (alt2) {
                        case 1 :
                            // '*' a2= atomExp
                        {
                            match(input,9,FOLLOW_9_in_multiplyExp188);

                            pushFollow(FOLLOW_atomExp_in_multiplyExp192);
                            a2=atomExp();

                            state._fsp--;


                            value *= a2;

                        }
                        break;
                        case 2 :
                            // '/' a2= atomExp
                        {
                            match(input,12,FOLLOW_12_in_multiplyExp207);

                            pushFollow(FOLLOW_atomExp_in_multiplyExp211);
                            a2=atomExp();

                            state._fsp--;


                            // This is double division, so dividing by zero gives Infinity or NaN
                            // instead of throwing.
                            value /= a2;

                        }
                        break;

                        default :
                            break loop2;
                    }
                } while (true);


            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return value;
    }
    // $ANTLR end "multiplyExp"



    // $ANTLR start "atomExp"
    // atomExp returns [double value] : ( n= Number | '(' exp= additionExp ')' );
    public final double atomExp() throws RecognitionException {
        double value = 0.0;

        Token n=null;

        double exp = 0.0;


        try {
            int alt3=2;
            // Chooses by one lookahead token: a Number or an opening parenthesis (type 7). Any
            // other token, such as ID or ')', raises NoViableAltException, which the catch below
            // passes to reportError.
            int LA3_0 = input.LA(1);

            if ( (LA3_0==Number) ) {
                alt3=1;
            }
            else if ( (LA3_0==7) ) {
                alt3=2;
            }
            else {
                NoViableAltException nvae =
                        new NoViableAltException("", 3, 0, input);

                throw nvae;

            }
            switch (alt3) {
                case 1 :
                    // n= Number
                {
                    // match returns the consumed token so that its text can be converted.
                    n=(Token)match(input,Number,FOLLOW_Number_in_atomExp251);

                    // Double.parseDouble throws NumberFormatException for text it cannot read.
                    // That is not a RecognitionException, so it passes through the catch block
                    // unchanged.
                    value = Double.parseDouble(n!=null?n.getText():null);

                }
                break;
                case 2 :
                    // '(' exp= additionExp ')'
                {
                    // Parenthesised input re-enters at additionExp, which resets precedence:
                    // "(2+3)*4" yields 5 here and 20 in multiplyExp.
                    match(input,7,FOLLOW_7_in_atomExp279);

                    pushFollow(FOLLOW_additionExp_in_atomExp283);
                    exp=additionExp();

                    state._fsp--;


                    // The closing parenthesis (type 8) must come straight after the inner
                    // expression.
                    match(input,8,FOLLOW_8_in_atomExp285);

                    value = exp;

                }
                break;

            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return value;
    }
    // $ANTLR end "atomExp"


    public static final BitSet FOLLOW_expr_in_start33 = new BitSet(new long[]{0x0000000000000002L});
    /**
     * Each follow set holds the token types that may come next after the named element. match and
     * error recovery use these sets.
     */
    public static final BitSet FOLLOW_additionExp_in_expr55 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_multiplyExp_in_additionExp83 = new BitSet(new long[]{0x0000000000000C02L});
    public static final BitSet FOLLOW_10_in_additionExp104 = new BitSet(new long[]{0x00000000000000A0L});
    public static final BitSet FOLLOW_multiplyExp_in_additionExp108 = new BitSet(new long[]{0x0000000000000C02L});
    public static final BitSet FOLLOW_11_in_additionExp123 = new BitSet(new long[]{0x00000000000000A0L});
    public static final BitSet FOLLOW_multiplyExp_in_additionExp127 = new BitSet(new long[]{0x0000000000000C02L});
    public static final BitSet FOLLOW_atomExp_in_multiplyExp167 = new BitSet(new long[]{0x0000000000001202L});
    public static final BitSet FOLLOW_9_in_multiplyExp188 = new BitSet(new long[]{0x00000000000000A0L});
    public static final BitSet FOLLOW_atomExp_in_multiplyExp192 = new BitSet(new long[]{0x0000000000001202L});
    public static final BitSet FOLLOW_12_in_multiplyExp207 = new BitSet(new long[]{0x00000000000000A0L});
    public static final BitSet FOLLOW_atomExp_in_multiplyExp211 = new BitSet(new long[]{0x0000000000001202L});
    public static final BitSet FOLLOW_Number_in_atomExp251 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_7_in_atomExp279 = new BitSet(new long[]{0x00000000000000A0L});
    public static final BitSet FOLLOW_additionExp_in_atomExp283 = new BitSet(new long[]{0x0000000000000100L});
    public static final BitSet FOLLOW_8_in_atomExp285 = new BitSet(new long[]{0x0000000000000002L});

}
