/*
 * Escapes and unescapes the delimiter characters of forecaster memento strings, so free text such
 * as a favourite's name can sit inside a memento split on '|' and ',' and still be read back.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.legacy.forecaster;

public class ForecasterMementoHelper {
  
  /**
   * Escape what would be token-delimiter uses
   */
  public static StringBuilder addEscapeChars(String s) {
    char[] charArray = s.toCharArray();
    StringBuilder sbuf = new StringBuilder();
    
    for (char ch : charArray) {
      // Each '|', ',' or backslash gets a backslash in front, so a|b becomes a\|b.
      if (ch == '|' || ch == '\\' || ch == ',') {
        sbuf.append('\\');
      }
      
      sbuf.append(ch);
    }
    
    return sbuf;
  }
  
  /**
   * Used to remove escape characters added in for escaping token-delimiter uses
   */
  public static String removeEscapeChars(String rawString) {
    char[] charArray = rawString.toCharArray();
    StringBuilder sbuf = new StringBuilder();
    
    for (int i = 0; i < charArray.length; i++) {
      char ch = charArray[i];
      
      // A lone backslash is dropped and the character after it is appended on the next pass, so
      // a\|b reads back as a|b; a doubled backslash is emitted once and its second half skipped.
      if (ch == '\\') {
        char nextChar = charArray[i + 1];
        if (nextChar == '\\') {
          sbuf.append(nextChar);
          i++;
        }
      } else {
        sbuf.append(ch);
      }
    }
    
    return sbuf.toString();
  }
  
}
