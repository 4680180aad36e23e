package com.pelnovia.apps.md.grammar;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;

/**
 * Lexer for the free-form transaction grammar (Transaction.g), with the token types of
 * TransactionParser. Each run of non-blank characters becomes one token:
 * a number with a currency sign is an AMOUNT ("$12.50", "-4,99€"), a plain number is a NUMBER
 * ("12.50", "-3", "7"), a lone currency sign is a CURRENCY, letters only are a DESCRIPTION ("Coffee")
 * and any other mix is a WORD ("abc12"). Blanks are WS tokens on the hidden channel.
 */
public class TransactionLexer extends Lexer {
    public static final int EOF = -1;
    public static final int AMOUNT = 4;
    public static final int CURRENCY = 5;
    public static final int DESCRIPTION = 6;
    public static final int DIGIT = 7;
    public static final int NUMBER = 8;
    public static final int WORD = 9;
    public static final int WS = 10;

    public TransactionLexer() {
    }

    public TransactionLexer(CharStream input) {
        this(input, new RecognizerSharedState());
    }

    public TransactionLexer(CharStream input, RecognizerSharedState state) {
        super(input, state);
    }

    public String getGrammarFileName() {
        return "Transaction.g";
    }

    private static boolean isWS(int c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }

    private static boolean isCurrencySign(int c) {
        // The c >= 0 test keeps EOF (-1) away from Character.getType.
        return c >= 0 && Character.getType(c) == Character.CURRENCY_SYMBOL;
    }

    public void mTokens() throws RecognitionException {
        int c = input.LA(1);
        if (isWS(c)) {
            while (isWS(input.LA(1))) input.consume();
            state.type = WS;
            state.channel = Token.HIDDEN_CHANNEL;
            return;
        }
        int digits = 0, letters = 0, signs = 0, others = 0, length = 0;
        while (c != CharStream.EOF && !isWS(c)) {
            if (Character.isDigit(c)) digits++;
            else if (Character.isLetter(c)) letters++;
            else if (isCurrencySign(c)) signs++;
            // separators and the leading minus or plus belong to a number
            else if (!(c == '.' || c == ',' || ((c == '-' || c == '+') && (length == 0 || signs == length)))) others++;
            input.consume();
            length++;
            c = input.LA(1);
        }
        // Separators alone, such as "." or "-", have no digits and so end up as a WORD.
        if (letters == 0 && others == 0 && digits > 0) {
            state.type = signs > 0 ? AMOUNT : NUMBER;
        } else if (letters == 0 && others == 0 && digits == 0 && signs > 0) {
            state.type = CURRENCY;
        } else if (letters == length) {
            state.type = DESCRIPTION;
        } else {
            state.type = WORD;
        }
    }
}
