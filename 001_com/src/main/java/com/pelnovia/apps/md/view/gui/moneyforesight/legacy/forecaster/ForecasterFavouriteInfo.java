package com.pelnovia.apps.md.view.gui.moneyforesight.legacy.forecaster;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.view.gui.moneyforesight.FuturePeriod;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Info used to reconstitute Forecaster favourite forecasts
 */
public final class ForecasterFavouriteInfo {
  
  /**
   * Immutable after construction; the cached toString below relies on that.
   */
  private final String name;
  private final Set<Account> accounts = new HashSet<>();
  private final FuturePeriod futurePeriod;
  
  private String toString;
  
  public ForecasterFavouriteInfo(String name, Collection<Account> accounts, FuturePeriod futurePeriod) {
    
    NullArgumentException.throwIfNull(name, "name");
    NullArgumentException.throwIfNull(accounts, "accounts");
    NullArgumentException.throwIfNull(futurePeriod, "futurePeriod");
    
    this.name = name;
    // Copied into a set, so duplicate accounts collapse and the caller's collection can change
    // later without effect.
    this.accounts.addAll(accounts);
    this.futurePeriod = futurePeriod;
  }
  
  @Override
  public String toString() {
    if (toString == null) {
      // Built lazily and cached.
      toString = "Favourite Forecast: name=" + name + ", " + futurePeriod + ", accountNames=" + accounts;
    }
    
    return toString;
  }
  
  public final String getName() {
    return name;
  }
  
  public final Set<String> getAccountNames() {
    Set<String> result = new HashSet<>();
    for (Account account : accounts) {
      result.add(account.getFullAccountName());
    }
    
    return result;
  }
  
  public final List<Account> getAccounts() {
    // Returns a fresh list each call, so callers cannot alter the internal set; order follows the
    // HashSet and is not stable.
    return new ArrayList<>(accounts);
  }
  
  public final FuturePeriod getFuturePeriod() {
    return futurePeriod;
  }
  
  /**
   * Format is "name|quantity_UNIT|num,num". For example, a name "A,B" with quantity 3 gives
   * "A\,B|3_" + unit name + "|101,102". Only the name is escaped; the account list is empty when
   * there are no accounts.
   */
  public String getMemento() {
    StringBuilder sbuf = new StringBuilder();
    
    // Name
    sbuf.append(ForecasterMementoHelper.addEscapeChars(name));
    sbuf.append("|");
    
    // Future period
    sbuf.append(futurePeriod.getQuantity());
    sbuf.append("_");
    sbuf.append(futurePeriod.getUnit().name());
    sbuf.append("|");
    
    // Account numbers
    Iterator<Account> itr = accounts.iterator();
    while (itr.hasNext()) {
      Account account = itr.next();
      
      sbuf.append(account.getAccountNum());
      
      if (itr.hasNext()) {
        sbuf.append(",");
      }
    }
    
    return sbuf.toString();
  }
  
  /**
   * Factory method to create a new instance from a memento.
   */
  public static ForecasterFavouriteInfo getInstance(String memento, Account rootAccount) {
    NullArgumentException.throwIfNull(memento, "memento");
    
    // Expects at least three tokens; fewer makes the get calls below throw
    // IndexOutOfBoundsException.
    List<String> tokens = tokenizeRawString(memento, '|');
    
    // Name
    String rawName = tokens.get(0);
    String name = ForecasterMementoHelper.removeEscapeChars(rawName);
    
    // Future time period
    String rawFuturePeriodString = tokens.get(1);
    FuturePeriod futurePeriod = parseFuturePeriod(rawFuturePeriodString);
    
    // Accounts
    String accountNamesRawString = tokens.get(2);
    // Accounts that no longer resolve are dropped silently, so the result can hold fewer accounts
    // than were saved.
    Set<Account> accounts = parseAccounts(accountNamesRawString, rootAccount);
    
    return new ForecasterFavouriteInfo(name, accounts, futurePeriod);
  }
  
  /**
   * Escaping backslashes are kept in the tokens; removeEscapeChars strips them afterwards. The
   * last token is always added, so a string with no delimiter gives one token.
   */
  private static List<String> tokenizeRawString(String rawString, char delimiter) {
    
    List<String> tokens = new ArrayList<>();
    char[] charArray = rawString.toCharArray();
    
    StringBuilder currentToken = new StringBuilder();
    for (int i = 0; i < charArray.length; i++) {
      char ch = charArray[i];
      
      if (ch == delimiter) {
        /**
         * Delimiter found, sample case: "\,|"
         * A delimiter after a backslash is escaped and does not end the current token.
         * A delimiter at the very start is kept as part of the token.
         */
        if (i == 0 || charArray[i - 1] == '\\') {
          currentToken.append(ch);
        } else {
          // An unescaped delimiter ends the current token.
          tokens.add(currentToken.toString());
          currentToken.setLength(0);
        }
      } else {
        currentToken.append(ch);
      }
    }
    
    // Add the last token.
    tokens.add(currentToken.toString());
    
    return tokens;
  }
  
  private static FuturePeriod parseFuturePeriod(String rawFuturePeriodString) {
    try {
      // Format: "<quantity>_<unit>"
      int separatorIndex = rawFuturePeriodString.indexOf("_");
      String quantityString = rawFuturePeriodString.substring(0, separatorIndex);
      String unitString = rawFuturePeriodString.substring(separatorIndex + 1);
      
      int quantity = Integer.parseInt(quantityString);
      FuturePeriod.Unit unit = FuturePeriod.Unit.valueOf(unitString);
      
      return new FuturePeriod(quantity, unit);
    } catch (RuntimeException e) {
      String message = "Invalid FuturePeriod string [" + rawFuturePeriodString + "]";
      // The original exception is not attached as the cause, so only this message says what
      // failed.
      throw new RuntimeException(message);
    }
  }
  
  private static Set<Account> parseAccounts(String rawString, Account rootAccount) {
    List<String> tokens = tokenizeRawString(rawString, ',');
    
    Set<Account> result = new HashSet<>(tokens.size());
    for (String token : tokens) {
      Account account = getAccountFromToken(token, rootAccount);
      
      if (account != null) {
        result.add(account);
      }
    }
    
    return result;
  }
  
  /**
   * The token is either an account number or an account full name.
   */
  private static Account getAccountFromToken(String token, Account rootAccount) {
    try {
      // If this succeeds, then it's an account number token.
      int id = Integer.valueOf(token);
      
      // All accounts below the root are searched by number, at any depth.
      return findAccountByNum(rootAccount, id);
    } catch (NumberFormatException e) {
      // token is the account full name.
      return rootAccount.getAccountByName(token);
    }
  }
  
  private static Account findAccountByNum(Account parent, int id) {
    for (Account acct : parent.getSubAccounts()) {
      if (acct.getAccountNum() == id) {
        return acct;
      }
      Account found = findAccountByNum(acct, id);
      if (found != null) {
        return found;
      }
    }
    return null;
  }
  
}
