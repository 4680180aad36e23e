/*
 * Feeds hand-built ANTLR tokens to CalculatorParser and checks that expr honours operator
 * precedence and parentheses, folds - and / from the left, and throws InvalidTokenException on
 * incomplete or empty input.
 */
package com.pelnovia.apps.md.grammar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenSource;
import org.junit.jupiter.api.Test;

/** The amount calculator: a typed expression is evaluated by the calculator grammar's parser. */
class CalculatorParserTest {

  /** Splits the text into the parser's tokens (numbers and the six operator literals). */
  private static CalculatorParser parserFor(String text) {
    List<Token> tokens = new ArrayList<>();
    for (int i = 0; i < text.length(); ) {
      char c = text.charAt(i);
      if (Character.isWhitespace(c)) {
        i++;
      } else if (Character.isDigit(c) || c == '.') {
        int start = i;
        while (i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) i++;
        tokens.add(new CommonToken(CalculatorParser.Number, text.substring(start, i)));
      } else {
        // An operator's token type is 7 plus its position in "()*+-/", so ( is 7 and / is 12; any
        // other character gives 6.
        int type = 7 + "()*+-/".indexOf(c);
        tokens.add(new CommonToken(type, String.valueOf(c)));
        i++;
      }
    }
    TokenSource source = new TokenSource() {
      private int next = 0;
      public Token nextToken() {
        // After the last token the source keeps returning EOF, so the parser can look past the end
        // of the input.
        return next < tokens.size() ? tokens.get(next++) : new CommonToken(Token.EOF, "<EOF>");
      }
      public String getSourceName() { return "typed amount"; }
    };
    return new CalculatorParser(new CommonTokenStream(source));
  }

  @Test
  void evaluatesTypedAmountWithPrecedence() throws Exception {
    assertEquals(38.5, parserFor("12.50*3+1").expr(), 1e-9);
    assertEquals(14.0, parserFor("2+3*4").expr(), 1e-9);
    assertEquals(20.0, parserFor("(2+3)*4").expr(), 1e-9);
  }

  @Test
  void foldsLeftToRight() throws Exception {
    // Folding from the left gives (8-3)-2 = 3 and (8/4)/2 = 1, whereas folding from the right
    // would give 7 and 4.
    assertEquals(3.0, parserFor("8-3-2").expr(), 1e-9);
    assertEquals(1.0, parserFor("8/4/2").expr(), 1e-9);
  }

  @Test
  void refusesMalformedExpression() {
    assertThrows(InvalidTokenException.class, () -> parserFor("3*").expr());
    assertThrows(InvalidTokenException.class, () -> parserFor("(2+3").expr());
    assertThrows(InvalidTokenException.class, () -> parserFor("").expr());
  }
}
