package com.zaltaria.pelnovia.online;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencySnapshot;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.zaltaria.pelnovia.model.OnlineTxn;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Contains logic for figuring out how to process online banking
 * transactions that come from the financial institution */

public class OnlineTxnMerger {
  
  
  /*=============
   * PUBLIC CONSTANTS
   *=============*/
  public static boolean DEBUG = false;
  
  /**
   * These patterns mark a payee as a generic check or cheque, matched in any case with an optional
   * "#" and digits.
   */
  private static final List<Pattern> skipMatchingPatterns = new ArrayList<Pattern>(); //in payee for check or cheque
  
  static {
    skipMatchingPatterns.add(Pattern.compile("(C|c)(H|h)(E|e)(C|c)(K|k) *#? *\\d*"));
    skipMatchingPatterns.add(Pattern.compile("(C|c)(H|h)(E|e)(Q|q)(U|u)(E|e) *#? *\\d*"));
  }
  
  /** Transaction parameter key for where we store the type of match we 
   * did when importing */
  public static final String MATCH_TYPE_TAG = "ol.match-type";

  /** Transaction parameter key for where we store the original payee name from an 
   * online import */
  public static final String ORIG_PAYEE_TAG = "ol.orig-payee";

  /** Transaction parameter key for where we store the original payee memo from an 
   * online import */
  public static final String ORIG_MEMO_TAG = "ol.orig-memo";
  
  /** Minimum similarity score for a previous txn to be suggested */
  public static final int SIMILARITY_SUGGESTION_THRESHOLD = 60;

  /** Similarity score at or above which a suggestion becomes the default action */
  public static final int SIMILARITY_DEFAULT_THRESHOLD = 90;
  
  /** Minimum similarity score for a suggested txn whose category is a transfer
   * account (not an income or expense category) to be used as the best match.
   */
  public static final int XFR_MATCH_THRESHHOLD = 105;

  /**
   * This is static and is overwritten by every findMatches call from this instance's threshold.
   */
  public static int OLDER_ONLINE_TXN_DATE_THRESHOLD = 14; //<- default

  public static int NEWER_ONLINE_TXN_DATE_THRESHOLD = 100; //<- default

  /*============
   * TYPES
   *============*/
  public enum TxnMatchType {
    NO_MATCH(0),
    SIMILAR_MATCH(1),
    POSSIBLE_MERGE(2),
    EXACT_MERGE(3),
    CORRECTION(4),
    DELETION(5),
    REVERT(6);
    private final int matchTypeCode;
    private TxnMatchType(int matchTypeCode) {
      this.matchTypeCode = matchTypeCode;
    }
    public int matchTypeCode() { return matchTypeCode; }
    public static TxnMatchType valueForString(String matchTypeStr) {
      if (StringUtils.isInteger(matchTypeStr)) {
        // find the matching value
        int matchTypeInt = Integer.parseInt(matchTypeStr);
        for (TxnMatchType matchType : TxnMatchType.values()) {
          if (matchType.matchTypeCode == matchTypeInt) {
            return matchType;
          }
        }
      }
      // A missing or unknown code gives NO_MATCH, never null.
      return NO_MATCH;
    }
  }
  
  /* config */
  private boolean shouldMergeTransactions = false;
  /**
   * A negative value means the default window of 90 days newer and 14 days older is used.
   */
  private int onlineDateThreshold = -1;
  private boolean markConfirmedTxnsAsCleared = false;
  private boolean preferBankProvidedDates = false;
  private boolean shouldConfirmTransactions = false;
  private boolean autocreateCategories;
  
  /** If we compute a score equal to or above AUTO_MATCH_THRESHOLD for a possible match,
   *  then we set that as the default action */
  private static final int AUTO_MATCH_THRESHOLD = 40;
  
  /** Score given to exact matches, corrections and deletions found by FI txn ID */
  private static final float PERFECT_MATCH_SCORE = 1000;
  
  /** max # of similar txns to look for when finding suggestions */
  private static final int MAX_SIMILAR_TXNS = 10;

  /** the account we are merging into */
  private Account account;
  
  /** our UI proxy */
  private OnlineBankingUI uiProxy;
  
  private AccountBook book;

  public OnlineTxnMerger(OnlineBankingUI uiProxy, Account account) {
    this.account = account;
    this.uiProxy = uiProxy;
    this.book = account.getBook();
  }
  
  /* CONFIGURATION */

  public boolean getShouldMergeTransactions() {
    return shouldMergeTransactions;
  }

  public void setShouldMergeTransactions(boolean shouldMergeTransactions) {
    this.shouldMergeTransactions = shouldMergeTransactions;
  }

  public boolean getShouldConfirmTransactions() {
    return shouldConfirmTransactions;
  }

  public void setShouldConfirmTransactions(boolean autoconfirmTxns) {
    this.shouldConfirmTransactions = autoconfirmTxns;
  }

  public int getOnlineDateThreshold() {
    return this.onlineDateThreshold;
  }
  
  public void setOnlineDateThreshold(int onlineDateThreshold) {
    this.onlineDateThreshold = onlineDateThreshold;
  }
  
  public boolean isMarkConfirmedTxnsAsCleared() {
    return this.markConfirmedTxnsAsCleared;
  }

  public void setMarkConfirmedTxnsAsCleared(boolean markConfirmedTxnsAsCleared) {
    this.markConfirmedTxnsAsCleared = markConfirmedTxnsAsCleared;
  }

  public boolean isPreferBankProvidedDates() {
    return this.preferBankProvidedDates;
  }
  
  public void setPreferBankProvidedDates(boolean preferBankProvidedDates) {
    this.preferBankProvidedDates = preferBankProvidedDates;    
  }

  public void setShouldAutocreateCategories(boolean autocreateCategories) {
    this.autocreateCategories = autocreateCategories;
  }

  public boolean getShouldAutocreateCategories() {
    return autocreateCategories;
  }

  /* CORE HELPER METHODS */

  public List<OnlineTxn> mergeTransactionsIntoRegister(List<OnlineTxn> onlineTxns) {
    // wrap all adds so things aren't too slow
    List<OnlineTxn> mergedTxns = new ArrayList<OnlineTxn>();
    // Balance recalculation is paused for the whole batch and turned back on in finally, so an
    // exception partway through still leaves it enabled.
    book.setRecalcBalances(false);
    try {
      for (OnlineTxn txn : onlineTxns) {
        // corrections (action 1) and deletions (action 2) are always merged
        if (shouldMergeTransactions || txn.getCorrectionAction() == 1 || txn.getCorrectionAction() == 2) {
          mergeOnlineTxn(txn);
        } else {
          addOnlineTxnWithoutMerging(txn, false);
        }
        mergedTxns.add(txn);
      }
      account.downloadedTxnsUpdated();
    } finally {
      book.setRecalcBalances(true);
    }
    return mergedTxns;
  }
  
  private String getNiceCheckNum(String chkNum) {
    if (chkNum == null) { return ""; }
    chkNum = chkNum.trim();
    // strip leading zeros from numeric check numbers, being careful not
    // to strip leading zeros from alphanumeric codes.
    if (chkNum.startsWith("0") && StringUtils.isInteger(chkNum)) {
      try {
        chkNum = String.valueOf(Integer.parseInt(chkNum));        
      } catch (Exception e) {
        System.err.println("Warning: incorrectly formatted number: "+chkNum);
      }
    }
    return chkNum;
  }
  
  /** 
   * finds all possible matches of "type 2": committed transactions in the
   * account that could potentially be merged with the downloaded txn.
   * 
   * returned matches are appended into the passed-in 'matches' array list. */
  public void findMatches(OnlineTxn txn, AbstractTxn registerTxn, ArrayList matches) {
    Account acct = account;
    if (acct == null) { return; }
    
    if (registerTxn == null) {
      // add a "create new transaction: default match"
      matches.add(new TxnMatch(txn, TxnMatchType.NO_MATCH, createDefaultNewTxn(txn), registerTxn, -100));
    }

    if (acct.getAccountType() == Account.AccountType.INVESTMENT) {
      return; // investment txns are not matched here
    }
    
    /**
     * Scoring in this method follows these guidelines.
     * Various scores are added up for different criteria; a match whose
     * score is at or above AUTO_MATCH_THRESHOLD becomes the default.
     * 
     * +   4 non-numeric check numbers are equal
     * + 100 check numbers match (if both txn and download have check #s)
     * - 100 check numbers mismatch
     * -  20 only one of the two has a numeric check number
     * +  55 minus days of variance for older txns, 80 minus days of variance for newer txns
     * -  15 if the txn is cleared
     * +100  if FI and FI txn IDs match
     * -150  if same FI but different FI txn IDs (only for protocol type 2; otherwise skipped)
     * -600  different FI txn IDs
     * +   5 matching memo
     * +   5 matching payee
     * 
     * Transactions outside of the date thresholds are skipped.
     */      
    String fiTxnID = txn.getFITxnId();
    if (DEBUG) System.err.println(" finding matches for ID: "+fiTxnID);
    
    // A blank FI txn ID is treated as absent, so an ID of spaces is never compared.
    if (fiTxnID != null && fiTxnID.trim().length() <= 0)
      fiTxnID = null;
    
    int postDate = txn.getDatePostedInt();
    long amount = txn.getAmount(acct);

    String fiID = txn.getFIID();
    String payee = txn.getName().trim().toUpperCase();
    String memo = txn.getMemo().trim().toUpperCase();
    int checkNum = -1;
    String checkNumStr = txn.getCheckNum().trim();
    if (StringUtils.isInteger(checkNumStr)) {
      try {
        checkNum = Integer.parseInt(checkNumStr);
      } catch (Exception e) {
        // not a valid number; checkNum stays -1
      }
    }
    
    book.getTransactionSet();
    // look at all transactions in this acct
    {
      // These fields are static, so this call resets the window for every merger in the process,
      // not just this one.
      if(this.onlineDateThreshold < 0){
        // default thresholds
        NEWER_ONLINE_TXN_DATE_THRESHOLD = 90;
        OLDER_ONLINE_TXN_DATE_THRESHOLD = 14;
      }else{
        NEWER_ONLINE_TXN_DATE_THRESHOLD = this.onlineDateThreshold;
        OLDER_ONLINE_TXN_DATE_THRESHOLD = this.onlineDateThreshold;
      }
      
      for (final AbstractTxn tmpTxn : book.getTransactionSet().getTransactionsForAccount(acct)) {

        // look for amounts being the same and the txn being recorded
        if (tmpTxn.getValue() != amount) continue;
        // Uncommitted txns and the register txn itself are skipped, so a download can never merge
        // with itself or with another pending download.
        if (tmpTxn.isNew() || tmpTxn == registerTxn) continue; //must be committed, and not the register txn
        
        int matchLevel = 0;
        int newerDateMultiplier = 1;
        
        // check numbers being the same is a strong indicator
        if (checkNum != -1) {
          if (StringUtils.isInteger(tmpTxn.getCheckNumber())) {
            int tmpCheckNum = -1;
            try {
              tmpCheckNum = Integer.parseInt(tmpTxn.getCheckNumber());
            } catch (Exception e) {
              //should do nothing; value is set above in tmpCheckNum
            }
            // A local check number that fails to parse stays at -1. It then takes neither the
            // bonus nor the mismatch penalty, because the penalty applies only when tmpCheckNum >
            // 0.
            if (tmpCheckNum == checkNum) {
              matchLevel += 100;
              newerDateMultiplier = 3;
            } else if (tmpCheckNum > 0) {
              matchLevel -= 100;
            }
          } else { 
            matchLevel -= 20; 
          }
        } else if (StringUtils.isInteger(tmpTxn.getCheckNumber())) { 
          // downloaded txn has no check #, local txn does
          matchLevel -= 20; //heavily discourage match
        } else if (checkNumStr.length() > 0 && checkNumStr.equalsIgnoreCase(tmpTxn.getCheckNumber())) { 
          // downloaded txn and local txn both have check #, but they're not numeric
          matchLevel += 4; 
        }
        
        int dateDiff = DateUtil.calculateDaysBetween(tmpTxn.getDateInt(), postDate);
        // The window depends on direction. A register txn can be dated up to NEWER days after the
        // posted date (three times that when the check numbers agree) but only OLDER days before
        // it. With a negative config value that is 90 and 14.
        if (dateDiff > NEWER_ONLINE_TXN_DATE_THRESHOLD * newerDateMultiplier || 
            dateDiff < -OLDER_ONLINE_TXN_DATE_THRESHOLD) {
          // different by too many days, so we bail early
          continue; 
        }
        
        // As a worked example, a check-number match (multiplier 3) dated 30 days after posting
        // scores 100 + (80 - 30/3) = 170 before any other adjustment.
        long dayDiff = Math.abs(dateDiff);
        if (dateDiff < 0) {
          // older, so dv is lower
          matchLevel += (int) (55 - dayDiff);
        } else {
          // newer, so more favorable variance
          matchLevel += (int) (80 - dayDiff / newerDateMultiplier);
        }
        
        if (tmpTxn.getStatus() == 20) {
          // penalize cleared txns
          matchLevel -= 15;
        }
        
        // compare the FI and FI txn IDs
        if(fiTxnID != null) {
          String tmpTxnFI = tmpTxn.getFIID() ;
          String tmpFITxnID = tmpTxn.getFiTxnId(txn.getProtocolType());
          boolean sameFI = tmpTxnFI != null && fiID != null && tmpTxnFI.equals(fiID);
          boolean diffFI = tmpTxnFI != null && fiID != null && !tmpTxnFI.equals(fiID);
          boolean sameTxnID = tmpFITxnID != null && !StringUtils.isEmpty(fiTxnID) && tmpFITxnID.equals(fiTxnID);
          boolean diffTxnID = tmpFITxnID != null && !StringUtils.isEmpty(fiTxnID) && !tmpFITxnID.equals(fiTxnID);
          // A different txn ID from the same institution rules the txn out, except under protocol
          // type 2, where it only costs 150 points.
          if (sameFI && diffTxnID) {
            if (txn.getProtocolType() == 2) {
              // protocol type 2: penalize instead of skipping
              matchLevel -= 150;
            } else {
              continue;
            }
          } else if(diffTxnID) { 
            // A different ID from another institution, or from an unknown one, is heavily
            // penalised but still listed as an option.
            matchLevel -= 600;
          } else if(sameFI && sameTxnID) { 
            matchLevel += 100; 
          }
        }
        
        // give points if memo and payee match (using the original payee if it was changed)
        String tmpPayee = tmpTxn.getParameter(ORIG_PAYEE_TAG, null);
        if (tmpPayee == null) {
          // if a previous payee was never set, assume its the same as the current payee
          tmpPayee = tmpTxn.getDescription();
        }
        tmpPayee = tmpPayee.toUpperCase();
        
        String tmpMemo = tmpTxn instanceof ParentTxn ? ((ParentTxn)tmpTxn).getMemo().trim().toUpperCase() : "";
        if (memo.length() > 2 && tmpMemo.length() > 2) {
          if (memo.indexOf(tmpMemo) >= 0 || tmpMemo.indexOf(memo) >= 0) {
            matchLevel += 5;  // moderate weight
          }
        }
        if (payee.length() > 2 && tmpPayee.length() > 2) {
          if (payee.indexOf(tmpPayee) >= 0 || tmpPayee.indexOf(payee) >= 0) {
            matchLevel += 5;  // moderate weight
          }
        }
        
        // The +400 offset ranks every possible merge far above the -100 "create new" option when
        // matches are sorted, even if the match level is negative.
        TxnMatch match = new TxnMatch(txn, TxnMatchType.POSSIBLE_MERGE, tmpTxn, registerTxn, matchLevel+400);
        // The raw level, not the offset score, is what decides whether a merge becomes the
        // default.
        if(matchLevel >= AUTO_MATCH_THRESHOLD) {
          match.isDefault = true;
        }
        matches.add(match);
      }
    }
  }
  
  public void addOnlineTxnWithoutMerging(OnlineTxn onlineTxn, boolean markAsRead) {
    ParentTxn txn = createDefaultNewTxn(onlineTxn);
    TxnMatch match = new TxnMatch(onlineTxn, TxnMatchType.NO_MATCH, txn, -100);
    match.record(markAsRead);
  }
  
  
  private TxnCleanup getBestMatchCleanUpFor(AbstractTxn txn) {
    // find similar previously recorded txns
    ArrayList matches = new ArrayList();
    findSimilarPreviousTxns(txn, matches);

    // the best match is the highest-scoring one that has only one split and, if its
    // category is a transfer account, scores at least XFR_MATCH_THRESHHOLD
    Collections.sort(matches);
    TxnCleanup bestMatch = null;
    for (int i = 0; matches != null && i < matches.size(); i++) {
      TxnCleanup match = (TxnCleanup) matches.get(i);
      // Split txns are never used as a best category match. A transfer category has to reach
      // XFR_MATCH_THRESHHOLD to count as best.
      if (match.suggestedSimilarTxn.getOtherTxnCount() == 1) {
        // this is NOT a split txn
        if (!isTransfer(match.suggestedSimilarTxn) || match.getScore() >= XFR_MATCH_THRESHHOLD) {
          if (bestMatch == null) {
            bestMatch = match;
          } else {
            if (match.score > bestMatch.score) {
              bestMatch = match;
            }
          }
        }
      }
    }
    return bestMatch;
  }

  private boolean isTransfer(AbstractTxn txn) {
    // we determine a transfer by seeing if the category account is either an income or an expense account
    Account otherSide = txn.getOtherTxn(0).getAccount();
    return otherSide.getAccountType() != Account.AccountType.INCOME && otherSide.getAccountType() != Account.AccountType.EXPENSE;
  }

  public void mergeOnlineTxn(OnlineTxn txn) {
    if (txn == null) {
      return;
    }
    if (DEBUG) {
      System.err.println("merging online txn:" +txn);
    }

    ArrayList matches = new ArrayList();

    gatherMyOptions(txn, null, matches);

    Collections.sort(matches);
    TxnMatch defaultMatch = null;

    if (DEBUG) {
      System.err.println("matches for " + txn);
    }
    for (int i = 0; i < matches.size(); i++) {
      TxnMatch match = (TxnMatch) matches.get(i);
      if (DEBUG) {
        System.err.println(" --> " + match.toDetailedString());
      }
      // Matches are sorted highest score first. The first default match wins, and if none is a
      // default, the highest-scoring one is recorded.
      if(match.shouldRecordUponImport()) {
        defaultMatch = match;
        break;
      } else if(defaultMatch == null) {
        defaultMatch = match;
      }
    }
    if(DEBUG) System.err.println("using match: "+defaultMatch);
    if(defaultMatch != null) {
      defaultMatch.record(defaultMatch.shouldMarkAsRead());
    }
  }

  public DownloadedTxnAction unmergeTxn(AbstractTxn txn, DownloadedTxnAction followupAction) {
    OnlineTxn onlineTxn = txn.getOriginalOnlineTxn();
    TxnMatchType txnMatchTag = TxnMatchType.valueForString(txn.getParameter(MATCH_TYPE_TAG, ""));
    // Only merges are undone here. Txns imported another way are cleaned up in the last branch
    // instead.
    boolean wasMerged = txnMatchTag == TxnMatchType.POSSIBLE_MERGE || txnMatchTag == TxnMatchType.EXACT_MERGE;
    if (wasMerged && onlineTxn != null) {
      txn.setFiTxnId(onlineTxn.getProtocolType(), null);
      txn.setIsNew(false);
      txn.removeParameter(MATCH_TYPE_TAG);
      txn.setOriginalOnlineTxn(null);
      txn.removeParameter(ORIG_PAYEE_TAG);
      txn.removeParameter(ORIG_MEMO_TAG);
      txn.setFIID(null);
      
      // wipe out the check number, if it looks like we set it
      if (txn instanceof ParentTxn && 
          StringUtils.isNumeric(onlineTxn.getCheckNum()) && 
          txn.getCheckNumber().trim().equals(onlineTxn.getCheckNum())) {
        // The check number is cleared only when it equals the downloaded one, so a number the user
        // typed survives.
        txn.getParentTxn().setCheckNumber("");
      }
      
      // wipe out the memo, if it looks like we set it
      if (txn instanceof ParentTxn && 
          txn.getParentTxn().getMemo().equals(onlineTxn.getMemo())) {
        ((ParentTxn)txn).setMemo("");
      }
      
      book.getTransactionSet().txnModified(txn);
      return followupAction != null ? followupAction : new TxnMatch(onlineTxn, TxnMatchType.NO_MATCH, createDefaultNewTxn(onlineTxn), -100);
    } else if (onlineTxn != null) {
      // we can revert online transaction here:
      return followupAction != null ? followupAction : new TxnMatch(onlineTxn, TxnMatchType.NO_MATCH, createDefaultNewTxn(onlineTxn), -100);
    } else {
      // the transaction was not merged, but we can fix it up anyway
      System.err.println("warning: attempting to de-cleanup incorrectly imported txn: "+txn);
      txn.setDescription(txn.getParameter(ORIG_PAYEE_TAG, txn.getDescription()));
      if (txn instanceof ParentTxn) {
        ParentTxn ptxn = txn.getParentTxn();
        ptxn.setMemo(txn.getParameter(ORIG_MEMO_TAG, ptxn.getMemo()));
      }
      txn.setIsNew(false);
      book.getTransactionSet().txnModified(txn);
      // The returned action does nothing when recorded, because the txn was already fixed up
      // above.
      return followupAction != null ? followupAction : new TxnMatch(onlineTxn, TxnMatchType.NO_MATCH, txn, -100) {
        @Override public void record() { /* ignore; we already cleaned up the txn above */ }
        @Override public void record(boolean markAsRead) { /* ignore; we already cleaned up the txn above */ } 
      };
    }
  }

  /** Given a description, check it for generic prefixes that should be skipped when
   * comparing descriptions */
  private static String stripGenericDescription(String desc) {
    if (StringUtils.isBlank(desc)) return desc; // wasn't a legit string, whatever
    
    String[] genericPrefixes = new String[] {
        "electronic payment to ",
    };
    String lowerDesc = desc.toLowerCase();
    for (String genericPrefix : genericPrefixes) {
      if (lowerDesc.startsWith(genericPrefix)) {
        // Each prefix is removed from the original text. The lower-case copy is used only for
        // comparing, so the remaining text keeps its case.
        desc = desc.substring(genericPrefix.length());
        lowerDesc = desc.toLowerCase();
      }
    }
    return desc;
  }

  /** Checks the description to see if it's indicating that it's generic such as a cheque or check */

  private static boolean isPayeeGeneric(String payee) {
    for(Pattern p: skipMatchingPatterns) {
      Matcher m = p.matcher(payee);
      if( m.matches()) {
        return true;
      }
    }
    return false;
  }
  
  private static String getMemo(AbstractTxn txn) {
    return txn instanceof ParentTxn ? ((ParentTxn)txn).getMemo() : "";
  }
  
  /**
   * Find similar transactions to this txn (this can find transactions that are already recorded)
   */
  public void findSimilarPreviousTxns(AbstractTxn txn, ArrayList matches) {
    // get the current category
    Account currentCategory = txn.getOtherTxnCount() == 1 ? txn.getOtherTxn(0).getAccount() : null;
    Account currentAccount = txn.getAccount();
    String currentDescription = txn.getDescription();
    
    if (currentAccount.getAccountType() == Account.AccountType.INVESTMENT ||
         currentAccount.getAccountType() == Account.AccountType.SECURITY) {
      return;
    }
 
    // check for previous descriptions
    String origPayee = stripGenericDescription(txn.getParameter(ORIG_PAYEE_TAG, txn.getDescription()));
    String origMemo = txn.getParameter(ORIG_MEMO_TAG, getMemo(txn));
    if (DEBUG) { System.err.println("looking for match to desc="+origPayee+";   memo="+origMemo); }

    // setup a list of old matches, loop through old matches comparing to current match
    TreeSet<TxnCleanup> newMatches = new TreeSet<TxnCleanup>(); float lowScore = 0f;
    // A generic check or cheque payee gets a multiplier of 4 instead of 80, so a payee like "CHECK
    // 1234" hardly adds to similarity.
    final float newPayeeMatchMultiplier =  isPayeeGeneric(origPayee) ? 4f : 80f;

    if (DEBUG) { System.err.println("finding potential similar txns to "+txn); }
    for (final AbstractTxn matchTxn : book.getTransactionSet().getTransactionsForAccount(currentAccount)) {
      if (matchTxn == txn) { continue; }  // don't allow matching with ourself
      if (matchTxn.isNew()) { continue; } // don't allow matching with a transaction that is not committed to db
      boolean manualEntry = false;
        
      String txnOLPayee = matchTxn.getParameter(ORIG_PAYEE_TAG, "").trim();
      String txnOLMemo = matchTxn.getParameter(ORIG_MEMO_TAG, getMemo(matchTxn)).trim();
      if (StringUtils.isBlank(txnOLPayee)) {
        // if we don't have a payee, we just consider the description to be the payee/memo
        manualEntry = true; // flag for bias in next stage
        txnOLPayee = matchTxn.getDescription();
        txnOLMemo = getMemo(matchTxn);
      }
      
      // strip generic prefixes before comparing
      txnOLPayee = stripGenericDescription(txnOLPayee);
      
      // skip txns that already have the same category and description
      if (matchTxn.getOtherTxnCount() == 1 && matchTxn.getOtherTxn(0).getAccount() == currentCategory && matchTxn.getDescription().equals(currentDescription)) {
        continue;
      }
      
      // generic payees (checks/cheques) get a much lower weight
      float existingPayeeMatchMultiplier = isPayeeGeneric(txnOLPayee) ? 3f: 20f;
      // compare current OL description/MEMO with existing txn OL description/MEMO
      int payeeScore = Math.round((newPayeeMatchMultiplier+existingPayeeMatchMultiplier)*getMatchScore(origPayee, txnOLPayee));
      int memoScore = Math.round(10f*getMatchScore(origMemo, txnOLMemo));
      int score = payeeScore + memoScore;

      // The penalties apply only to imported txns whose description is still the raw bank payee.
      if (!manualEntry && matchTxn.getDescription().equals(txnOLPayee)) {
        score *= 0.9;  // minor penalty (10%) if matchTxn doesn't have its description correctly changed yet
        // if categories match too, downgrade another 5%
        if (currentCategory != null && matchTxn.isTransferTo(currentCategory)) {
          score *= 0.95; // minor penalty (5%) if matchTxn doesn't have its category updated yet 
        }
      }
      // compute days difference and penalize older dates
      final int dateDiff = Math.abs(DateUtil.calculateDaysBetween(txn.getDateInt(), matchTxn.getDateInt()));
      if (dateDiff > 90) {
        // beyond 90 days, penalize linearly up to 25% over the following 730 days
        int toPenalize = dateDiff - 90;
        // For example, a txn 455 days apart is 365 past the free 90 days, so it gets half of the
        // 25% penalty and score is multiplied by 0.875.
        double datePenaltyRatio = Math.min(1.0, (toPenalize / 730f)) * 0.25;  // add up to 25% penalty for an old date
        double dateMultiplier = 1.0 - datePenaltyRatio;
        score *= dateMultiplier;
      }
      // now, penalize inactive accounts
      for (int i = matchTxn.getOtherTxnCount()-1; i >= 0; i--) {
        AbstractTxn otherTxn = matchTxn.getOtherTxn(i);
        // Each split pointing at an inactive account cuts the score to 30%, so two such splits
        // leave 9%.
        if (otherTxn == null || otherTxn.getAccount().getAccountOrParentIsInactive()) {
          // penalize by 70%
          score *= 0.3; 
        }
      }
      if (score < SIMILARITY_SUGGESTION_THRESHOLD) { continue; }
      TxnCleanup newMatch = new TxnCleanup(txn, matchTxn, score);
      if (DEBUG) {
        System.err.println("  similar: "+newMatch);
      }
      // check to see if we have a duplicate previous match; if we do, and our score is higher, we just replace it.
      // if our score is lower, we ignore this.
      TxnCleanup duplicateMatch = newMatches.floor(newMatch);
      if (duplicateMatch != null && duplicateMatch.matchKey.equals(newMatch.matchKey)) {
        // we have a duplicate match; if my score is higher, we replace it
        if (newMatch.score > duplicateMatch.score) {
          if (DEBUG) {
            System.err.println("    replacing duplicate: "+duplicateMatch);
          }
          newMatches.remove(duplicateMatch);
        } else {
          // its a duplicate; but our score is the same or lower than what's in the list: ignore it
          newMatch = null;
        }
      }
      // for performance reasons, limit the number of matches to MAX_SIMILAR_TXNS
      if (newMatch != null) {
        // The set keeps growing once it is full, since nothing is removed there. lowScore only
        // stops weaker candidates from being added.
        if (newMatches.size() < MAX_SIMILAR_TXNS) {
          // still have room; add us
          newMatches.add(newMatch);
          lowScore = newMatches.first().score;
        } else if (score > lowScore) {
          newMatches.add(newMatch);
          lowScore = newMatches.first().score;
        }
        if (score >= SIMILARITY_DEFAULT_THRESHOLD) {
          newMatch.isDefault = true; // auto-merge is super-high score
        }
      }
    }
    matches.addAll(newMatches);
  }
  
  public DownloadedTxnAction getRevertAction(OnlineTxn olTxn, AbstractTxn txn) {
    AbstractTxn newTxn = createDefaultNewTxn(olTxn);
    newTxn.setIsNew(true);
    return new TxnMatch(olTxn, TxnMatchType.REVERT, newTxn, txn, 0);
  }
  
  public abstract class DownloadedTxnAction implements Comparable {
    float score = 0;
    String matchKey = null;
    boolean isDefault = false;
    
    public float getScore() { return score; }
    public abstract AbstractTxn getMatchingTxn();
    public abstract void record(boolean markAsRead);
    public abstract String describeMatchOption(OnlineBankingUI uiProxy);
    public abstract TxnMatchType getMatchType();
    public abstract String toDetailedString();
    public boolean isDefault() { return isDefault; }
    public boolean isMergeAction() { return false; }
    
    @Override
    public int compareTo(Object o) {
      float otherScore = 0;
      String otherKey = null;
      if (o instanceof DownloadedTxnAction) {
        otherScore = ((DownloadedTxnAction)o).getScore();
        otherKey = ((DownloadedTxnAction)o).matchKey;
      }
      // The ordering is by descending score, with ties broken by matchKey and then by hash code.
      // TreeSets use this to decide equality, so two different actions are never treated as the
      // same element unless they are the same object.
      float diff = score - otherScore;
      if (diff < 0) {
        return 1;
      } else if(diff > 0) { 
        return -1;
      } else {
        String thisKey = matchKey;
        if (thisKey != null && otherKey != null) {
          return thisKey.compareTo(otherKey);
        } else {
          return this.hashCode()-o.hashCode();
        }
      }
    }
  }

  /** suggests cleaning up a txn using the description and category of a
   * similar previous txn */
  public class TxnCleanup extends DownloadedTxnAction {
    
    public AbstractTxn originalTxn;
    public AbstractTxn txn, suggestedSimilarTxn;
    
    public TxnCleanup(AbstractTxn txn, AbstractTxn suggestedSimilarTxn, float score) {
      this.originalTxn = txn;
      // Both txns are duplicated, so building a suggestion never changes the register. Only
      // record() touches the live txn.
      this.txn = TxnUtil.getCorrespondingDuplicate(txn.getParentTxn().duplicate(), txn);
      this.suggestedSimilarTxn = TxnUtil.getCorrespondingDuplicate(suggestedSimilarTxn.getParentTxn().duplicateAsNew(), suggestedSimilarTxn);
      this.score = score;
      this.matchKey = getReferenceIDForTxn(suggestedSimilarTxn);
    }
    
    public AbstractTxn getMatchingTxn() { return suggestedSimilarTxn; }
    public AbstractTxn getTxn() { return txn; }
    public TxnMatchType getMatchType() { return TxnMatchType.SIMILAR_MATCH; }
    
    public void record(boolean markAsRead) {
      txn.setIsNew(!markAsRead);
      txn.setDescription(suggestedSimilarTxn.getDescription());
      if (suggestedSimilarTxn.getOtherTxnCount() == 1) {
        txn.getOtherTxn(0).setDescription(suggestedSimilarTxn.getDescription());
      }
      if (markAsRead && markConfirmedTxnsAsCleared) { 
        txn.setStatus((byte) 20); 
      }
      
      // With a single category, only the account is copied. Split suggestions have their splits
      // scaled to this txn's amount instead.
      if (txn.getOtherTxnCount() == 1 && suggestedSimilarTxn.getOtherTxnCount() >= 1) {
        txn.getOtherTxn(0).setAccount(suggestedSimilarTxn.getOtherTxn(0).getAccount());
      }
      if (suggestedSimilarTxn.getOtherTxnCount() > 1 && suggestedSimilarTxn instanceof ParentTxn && txn instanceof ParentTxn) {
       // re-create the splits
        SplitTxnCopier.copySplits((ParentTxn)suggestedSimilarTxn, (ParentTxn)txn);
      }
      TxnUtil.setRatesInTxn(txn);
      
      // record the change so that it can be undone
      {
        ArrayList<PelnoviaSyncableItem> originalItems = new ArrayList<PelnoviaSyncableItem>();
        // The original is duplicated again here so the undo record holds a separate before-state.
        originalItems.add(originalTxn.getParentTxn().duplicate());
        ArrayList<PelnoviaSyncableItem> modifiedItems = new ArrayList<PelnoviaSyncableItem>();
        modifiedItems.add(txn.getParentTxn());
        uiProxy.recordUndoableChange(originalItems, modifiedItems);
      }
    }
    
    public String describeMatchOption(OnlineBankingUI uiProxy) {
      String actionStr = uiProxy.getResourceString("olb_similar_option");
      String shortDate = uiProxy.getShortDateFormat().format(DateUtil.convertIntDateToLong(suggestedSimilarTxn.getDateInt()));
      actionStr = StringUtils.replaceAll(actionStr, "{orig_desc}", txn.getDescription());
      actionStr = StringUtils.replaceAll(actionStr, "{matched_desc}", suggestedSimilarTxn.getDescription());
      actionStr = StringUtils.replaceAll(actionStr, "{matched_cat}", getCategoryString(uiProxy, suggestedSimilarTxn));
      actionStr = StringUtils.replaceAll(actionStr, "{matched_date}", shortDate);
      if (DEBUG) {
        actionStr = "(score="+getScore()+"; default="+isDefault()+"): "+actionStr;
      }
      return actionStr;
    }
    
    @Override
    public String toString() { return toAbbreviatedString(); }
    
    public String toAbbreviatedString() {
      OnlineTxn olTxn = suggestedSimilarTxn.getOriginalOnlineTxn();
      return "["+score+"]\t" + getMatchType() + " " + suggestedSimilarTxn.getDateInt() + " " + (olTxn == null ? txn.getDescription() : olTxn.getName()) + " " + suggestedSimilarTxn.getOtherTxn(0).getAccount().getFullAccountName() + " " + txn.getValue();
    }
    
    public String toDetailedString() {
      StringBuffer sb = new StringBuffer();
      sb.append("[ ");
      sb.append(score);
      sb.append(" ] ");
      sb.append("similar txn: ");
      sb.append(suggestedSimilarTxn);
      sb.append(" to clean up txn: ");
      sb.append(txn);
      return sb.toString();
    }
    
  }
  
  /** computes a match between two transactions (one from the passed-in
   * Transaction Set, the other from the passed-in OnlineTxn, where the
   * user can select which one wins */
  public class TxnMatch extends DownloadedTxnAction {
    
    public OnlineTxn onlineTxn;
    public AbstractTxn txn, registerTxn;
    public TxnMatchType matchType = TxnMatchType.NO_MATCH;
    
    TxnMatch(OnlineTxn olTxn, TxnMatchType matchType, AbstractTxn matchTxn, float matchScore){
      this(olTxn, matchType, matchTxn, null, matchScore);
    }

    TxnMatch(OnlineTxn olTxn, TxnMatchType matchType, AbstractTxn matchTxn, AbstractTxn registerTxn, float matchScore) {
      this.onlineTxn = olTxn;
      this.registerTxn = registerTxn;
      this.matchType = matchType;
      this.txn = matchTxn;
      this.score = matchScore;
      
      if (matchType == TxnMatchType.CORRECTION) {
        // corrections are always the default
        this.isDefault = true;
      }
    }
    
    @Override
    public String toString() {
      return "TxnMatch: online:"+onlineTxn+" -> match(type="+stringForMatchType(matchType)+"):"+txn+";  register:"+registerTxn;
    }
    
    public TxnMatchType getMatchType() { return matchType; }
    public AbstractTxn getMatchingTxn() { return txn; }
    public boolean shouldRecordUponImport() { return isDefault; }
    public boolean isMergeAction() { 
      if (registerTxn != null && txn != null) { return !registerTxn.equals(txn); } 
      return false;
    }
    public boolean shouldMarkAsRead() {
      if (matchType == TxnMatchType.CORRECTION) {
        AbstractTxn txn = getMatchingTxn();
        OnlineTxn originalOLTxn = (txn == null || txn.isNew() ? null : txn.getOriginalOnlineTxn());
        if (originalOLTxn != null && originalOLTxn.containsSameFields(onlineTxn)) {
          // the correction is identical to the original download: treat it as confirmed
          return true;
        }
      }
      return false;
    }
    
    public void record() {
      record(getShouldConfirmTransactions());
    }
    
    public void record(boolean markAsRead) {
      // When the register txn is a different txn and was merged earlier, that merge is undone
      // first. The follow-up action, usually this one, is then recorded with the register txn
      // cleared.
      if(registerTxn != null && registerTxn != txn) {
        // if the register txn was merged before, undo that merge first
        TxnMatchType matchType = TxnMatchType.valueForString(registerTxn.getParameter(OnlineTxnMerger.MATCH_TYPE_TAG, ""));
        if(matchType == TxnMatchType.POSSIBLE_MERGE || matchType == TxnMatchType.EXACT_MERGE) {
          AbstractTxn regTxn = registerTxn;
          registerTxn = null;
          DownloadedTxnAction followup = unmergeTxn(regTxn, this);
          // A revert downgrades to a plain unread new txn instead of matching again.
          if(this.matchType == TxnMatchType.REVERT) {
            registerTxn = null;
            this.matchType = TxnMatchType.NO_MATCH;
            markAsRead = false;
          }
          followup.record(markAsRead);
          return;
        } else {
          // remove this transaction from the txn set
          book.getTransactionSet().removeTxn(registerTxn);
        }
      }
      if(this.matchType == TxnMatchType.DELETION) {
        // this is very simple
        book.getTransactionSet().removeTxn(txn);
        return;
      }
      txn.setIsNew(!markAsRead);
      if (markAsRead && markConfirmedTxnsAsCleared) {
        txn.setStatus((byte) 20);
      }
      txn.setParameter(MATCH_TYPE_TAG, matchType.matchTypeCode());
      // record a few handy things if we have an online txn
      if (onlineTxn != null) {
        String fiTxnID = onlineTxn.getFITxnId();
        if (matchType == TxnMatchType.CORRECTION) {
          // A correction takes on the corrected ID, so later corrections can find it by that ID.
          fiTxnID = onlineTxn.getCorrectedFITxnID();
        }
        if (fiTxnID != null && fiTxnID.trim().length() > 0) {
          txn.setFiTxnId(onlineTxn.getProtocolType(), fiTxnID);
        }
        txn.setOriginalOnlineTxn(onlineTxn);
        txn.setParameter(ORIG_PAYEE_TAG, onlineTxn.getName());
        txn.setParameter(ORIG_MEMO_TAG, onlineTxn.getMemo());
        txn.setFIID(onlineTxn.getFIID());
        // Check number, description and memo are filled in only where they are empty, so the
        // user's own entries win over downloaded ones.
        if (txn instanceof ParentTxn && txn.getCheckNumber().trim().length() <= 0) {
          ((ParentTxn)txn).setCheckNumber(getNiceCheckNum(onlineTxn.getCheckNum()));
        }
        if (txn.getDescription().trim().length() <= 0) {
          txn.setDescription(onlineTxn.getName());
        }
        if (txn instanceof ParentTxn && txn.getParentTxn().getMemo().trim().length() <= 0) {
          ((ParentTxn)txn).setMemo(onlineTxn.getMemo());        
        }
        if(preferBankProvidedDates) {
          txn.getParentTxn().setDateInt(onlineTxn.getDate());
          txn.getParentTxn().setTaxDateInt(onlineTxn.getDate());
        }
      }
      
      book.getTransactionSet().txnModified(txn);
      
      ParentTxn ptxn = txn.getParentTxn();
      // for investment transactions, also update the security price for the txn date
      if (ptxn.getAccount().getAccountType() == Account.AccountType.INVESTMENT) {
        InvestFields fields = new InvestFields();
        fields.setFieldStatus(txn); // mark which fields are set so we don't mess with things we shouldn't mess with
        ptxn.getAccount().getCurrencyType();
        // set a daily snapshot for this date
        if (fields.hasPrice && fields.hasSecurity && fields.security != null) {
          long longDate = DateUtil.convertIntDateToLong(ptxn.getDateInt()).getTime();
          
          double userPrice = CurrencyUtil.getUserRate(fields.curr, fields.secCurr, fields.price);
          // we only override the price if our price is more recent
          if (fields.secCurr.getLongParameter("price_date", 0) < longDate) {
            fields.secCurr.setRate(userPrice, fields.curr);
            fields.secCurr.setParameter("price_date", longDate);
          }
          boolean needSnapshot = true;
          int date = ptxn.getDateInt();
          for (CurrencySnapshot snap : fields.secCurr.getSnapshots()) {
            if(date == snap.getDateInt()) {
              needSnapshot = false;
              break;
            }
          }
          if(needSnapshot) {
            fields.secCurr.setSnapshotInt(date, userPrice, fields.curr).syncItem();
          }
        }
      }
    }
    
    public String describeMatchOption(OnlineBankingUI uiProxy) {
      String actionStr = "?";
      switch (matchType) {
        case NO_MATCH:
          actionStr = uiProxy.getResourceString("olb_accept_suggestion");
          break;
        case SIMILAR_MATCH:
          actionStr = uiProxy.getResourceString("olb_similar_option");
          break;
        case POSSIBLE_MERGE:
          actionStr = uiProxy.getResourceString("olb_match_option");
          break;
        case EXACT_MERGE:
          actionStr = uiProxy.getResourceString("olb_matched_option");
          break;
        case CORRECTION:
          actionStr = uiProxy.getResourceString("olb_match_correction");
          break;
        case DELETION:
          actionStr = uiProxy.getResourceString("olb_match_deletion");
          break;
        case REVERT:
          actionStr = uiProxy.getResourceString("olb_reject_suggestion");
          break;
        default:
          System.err.println("Unrecognized match type: "+this.matchType);
          actionStr = uiProxy.getResourceString("olb_accept_suggestion");
          break;
      }
      actionStr = StringUtils.replaceAll(actionStr, "{orig_desc}", onlineTxn.getName());
      actionStr = StringUtils.replaceAll(actionStr, "{matched_desc}", txn.getDescription());
      actionStr = StringUtils.replaceAll(actionStr, "{matched_cat}", getCategoryString(uiProxy, txn));
      if(txn != null) {
        String shortDate = uiProxy.getShortDateFormat().format(DateUtil.convertIntDateToLong(txn.getDateInt()));
        actionStr = StringUtils.replaceAll(actionStr, "{matched_date}", shortDate);
      } else {
        String shortDate = uiProxy.getShortDateFormat().format(DateUtil.convertIntDateToLong(onlineTxn.getDate()));
        actionStr = StringUtils.replaceAll(actionStr, "{matched_date}", shortDate);
      }
      if (DEBUG) {
        actionStr = "(matchtype="+matchType+"; score="+getScore()+"; default="+isDefault()+"): "+actionStr;
      }
      return actionStr;
    }

    public String toDetailedString() {
      StringBuffer sb = new StringBuffer();
      sb.append("[ ");
      sb.append(score);
      sb.append(" ] ");
      
      switch (matchType) {
        case NO_MATCH:
          sb.append("no_match");
          break;
        case SIMILAR_MATCH:
          sb.append("similar_to");
          break;
        case POSSIBLE_MERGE:
          sb.append("match");
          break;
        case EXACT_MERGE:
          sb.append("exact_match");
          break;
        case CORRECTION:
          sb.append("correction");
          break;
        case DELETION:
          sb.append("delete_txn");
          break;
        default:
          sb.append("???");
          break;
      }
      sb.append("  ");
      if(isDefault) {
        sb.append("[default]  ");
      }
      sb.append(onlineTxn);
      sb.append(" ");
      sb.append(txn);
      return sb.toString();
    }

  }
  
  private static String getCategoryString(OnlineBankingUI uiProxy, AbstractTxn txn) {
    if (txn.getOtherTxnCount() == 1) {
      return txn.getOtherTxn(0).getAccount().getFullAccountName();
    } else {
      return uiProxy.getResourceString("split_label");
    }
  }
  
  private Account findSecurityByID(String securityID, String securityIDType) {
    securityID = securityID.trim();
    securityIDType = securityIDType.trim();
    if ( securityID.length() <= 0 ) { return null; }
    
    CurrencyType secCurr = uiProxy.matchSecurity(null, securityID, securityIDType, securityID);
    
    // now find the subaccount
    for (Account subacct : account.getSubAccounts()) {
      if (secCurr == subacct.getCurrencyType()) {
        return subacct;
      }
    }
    // if we're here, we didn't find a match; so we need to create an account locally
    Account secAcct = Legacy.makeAccount(book, secCurr.getName(), 
        -1, Account.AccountType.SECURITY, secCurr, null, null, account);
    secAcct.syncItem();
    account.sortAccounts();
    return secAcct;
  }
  
  public static String stringForMatchType(TxnMatchType matchType) {
    switch (matchType) {
      case NO_MATCH: return "no match";        
      case SIMILAR_MATCH: return "similar";
      case POSSIBLE_MERGE: return "possible merge";
      case EXACT_MERGE: return "exact match";
      case CORRECTION: return "correction";
      case DELETION: return "delete";
      case REVERT: return "revert";
      default: return "invalid match type";
    }
  }
  
  static String getReferenceIDForTxn(AbstractTxn txn) {
    StringBuilder refBuilder = new StringBuilder();
    refBuilder.append(txn.getDescription().toLowerCase());
    refBuilder.append("^^^");
    // only the first category is part of the key
    int i = 0;
    // Only the first other txn's account goes into the key. Two suggestions with the same
    // description and first category therefore count as duplicates.
    if (i < txn.getOtherTxnCount()) {
      refBuilder.append("^");
      refBuilder.append(txn.getOtherTxn(i).getAccount().getUUID());
    }
    return refBuilder.toString();
  }
  
  private InvestTxnType getTransactionType(OnlineTxn olTxn) {
    String type = olTxn.getOFXTxnType().toUpperCase();
    boolean shortPos = olTxn.getPositionType().equalsIgnoreCase("SHORT");
    if (type.equals("SPLIT")) {
      // split transactions are not supported
      return null;
    }
    // sell transactions
    else if (type.equals("SELLSTOCK") ||
        type.equals("SELLOTHER") ||
        type.equals("SELLOPT") ||
        type.equals("SELLMF") ||
        type.equals("SELLDEBT")) {
      
      if (shortPos) {
        // opening a short position
        return InvestTxnType.SHORT;
      } else {
        // closing position
        return InvestTxnType.SELL;
      }
    }
    // dividend transactions
    else if (type.equals("RETOFCAP")) {
      return InvestTxnType.DIVIDEND;
    }
    else if (type.equals("REINVEST")) {
      return InvestTxnType.DIVIDEND_REINVEST;
    }
    // transfer transactions
    else if (type.equals("MARGININTEREST")) {
      return InvestTxnType.BANK;
    }
    else if (type.equals("JRNLSEC")) {
      // unsupported
      return null;
    }
    else if (type.equals("JRNLFUND")) {
      return InvestTxnType.BANK;
    }
    else if (type.equals("INVEXPENSE")) {
      return InvestTxnType.MISCEXP;
    } 
    // income transactions
    else if (type.equals("INCOME")) {
      if (olTxn.getIncomeType().equalsIgnoreCase("DIV")) {
        return InvestTxnType.DIVIDEND;
      } else {
        return InvestTxnType.MISCINC;
      }
    }
    // closing options, not supported
    else if (type.equals("CLOSUREOPT")) {
      return null;
    }
    // buy security transactions
    else if (type.equals("BUYSTOCK") || 
              type.equals("BUYOTHER") || 
              type.equals("BUYOPT") || 
              type.equals("BUYMF") || 
              type.equals("BUYDEBT")) {
      if (shortPos) {
        return InvestTxnType.COVER;
      } else {
        return InvestTxnType.BUY;
      }
    }
    else {
      String numShares = olTxn.getNumShares();
      if (numShares.trim().length() > 0) {
        // When the OFX type is unknown, the sign of the share count decides between a transfer out
        // and a transfer in. An empty share count means a cash-only txn.
        if (numShares.startsWith("-")) {
          return InvestTxnType.SELL_XFER;
        } else {
          return InvestTxnType.BUY_XFER;
        }
      } else {
        return InvestTxnType.BANK;
      }
    }
  }
  
  /** returns the suggested "default new transaction / suggested registry entry" for the
   * passed-in online transaction */
  public ParentTxn createDefaultNewTxn(OnlineTxn olTxn) {
    if (account.getAccountType() == Account.AccountType.INVESTMENT){
      // create new investment transaction
      return createInvestTxn(olTxn);
    } else {
      return createNormalTxn(olTxn, null);
    }
  }
  
  private ParentTxn createInvestTxn(OnlineTxn olTxn) {
    if (DEBUG) {
      System.err.println("online invest txn: "+olTxn);
    }
    
    int date = olTxn.getTradeDateInt();
    String niceCheckNum = getNiceCheckNum(olTxn.getCheckNum());
    // we use the full-on ParentTxn.makeParentTxn here to keep it simple
    ParentTxn ptxn = ParentTxn.makeParentTxn(book, date, date, 
        System.currentTimeMillis(), niceCheckNum, account, 
        olTxn.getName(), olTxn.getMemo(), -1, (byte) 40);
    InvestFields fields = new InvestFields();
    fields.txnType = getTransactionType(olTxn);
    if(DEBUG) System.err.println("txntype: "+fields.txnType);
    if (fields.txnType == null) {
      // unsupported txn
      return ptxn;
    }
    
    fields.setFieldStatus(fields.txnType, ptxn);

    fields.date = date;
    fields.taxDate = date;
    fields.checkNum = niceCheckNum;
    fields.payee = olTxn.getName();
    fields.memo = olTxn.getMemo();
    
    fields.amount = olTxn.getTotalAmount();
    // A total amount of zero falls back to the plain amount. When a security is present, the
    // amount is then made positive, since the txn type carries the direction.
    if (fields.amount == 0) { 
      fields.amount = olTxn.getAmount(account); 
    }
    
    fields.xfrAcct = AccountUtil.getDefaultTransferAcct(account);
    fields.fee = Math.abs(olTxn.getCommission()+olTxn.getTaxes()+olTxn.getFees()+olTxn.getLoad());
    fields.feeAcct = AccountUtil.getDefaultCategoryForAcct(account);
    fields.category = AccountUtil.getDefaultCategoryForAcct(account);
    fields.security = findSecurityByID(olTxn.getSecurityID(), olTxn.getSecurityIDType());
    
    if (fields.security != null) {
      if (fields.amount < 0) {
        fields.amount = -fields.amount;
      }
      fields.shares = Math.abs(fields.security.getCurrencyType().parse(olTxn.getNumShares(), '.'));
      double price = StringUtils.parseRate(olTxn.getSharePrice(), '.');
      String markupStr = olTxn.getMarkUp();
      if (markupStr.trim().length() > 0) {
        price += StringUtils.parseRate(markupStr, '.');
      }
      String markdownStr = olTxn.getMarkDown();
      if (markdownStr.trim().length() > 0) {
        price -= StringUtils.parseRate(markdownStr, '.');
      }
      fields.price = CurrencyUtil.getRawRate(fields.security.getCurrencyType(), account.getCurrencyType(), price);
    }
    fields.storeFields(ptxn);
    if (DEBUG) {
      System.err.println("stored fields "+fields+" as txn "+ptxn);
    }
    String fiTxnID = olTxn.getFITxnId();
    if (fiTxnID != null && fiTxnID.trim().length() > 0) {
      ptxn.setFiTxnId(olTxn.getProtocolType(), olTxn.getFITxnId().trim());
    }
    return ptxn;
  }
  
  private void findSimilarTxns(OnlineTxn olTxn, AbstractTxn registerTxn, ArrayList matches) {
    // keep the matches sorted, and never have more than MAX_SIMILAR_TXNS in the list
    // unless a new one scores higher than the lowest
    TreeSet<TxnMatch> newMatches = new TreeSet<>();
    float lowScore = 0;
    float highScore = 0;
    // look for matches and compute them to see if they're good enough
    String payee = olTxn.getName();
    payee = (payee == null ? "" : payee.trim());
    String memo = olTxn.getMemo();
    memo = (memo == null ? "" : memo.trim());
    
    AbstractTxn bestMatch = null;
    
    if (DEBUG) {
      System.err.println("finding potential similar txns to "+olTxn);
    }
    for (final AbstractTxn txn : book.getTransactionSet().getTransactionsForAccount(account)) {
      // if the transaction has not been committed to the db, or if the transaction is a match, we skip it
      if (txn.isNew() || txn == registerTxn) { continue; }
      String txnOLPayee = txn.getParameter(ORIG_PAYEE_TAG, "").trim();
      String txnOLMemo = txn.getParameter(ORIG_MEMO_TAG, "").trim();
      // compare against the original payee and memo of previously downloaded txns
      int score = Math.round(100f*getMatchScore(payee, txnOLPayee));
      score += Math.round(70f*getMatchScore(memo, txnOLMemo));
      // Payee is worth up to 100 and memo up to 70, and candidates below 85 are dropped. A perfect
      // payee with no memo match still qualifies.
      if (score < 85) { continue; }
      if (DEBUG) {
        System.err.println("  potential match with score "+score+": desc="+txnOLPayee+"; memo="+txnOLMemo+"; txn="+txn);
      }
        if (newMatches.size() < MAX_SIMILAR_TXNS) {
        // still have room; add us
          newMatches.add(new TxnMatch(olTxn, TxnMatchType.SIMILAR_MATCH, createNormalTxn(olTxn, txn), registerTxn, score));
        lowScore = newMatches.first().score;
        highScore = newMatches.last().score;
        bestMatch = newMatches.last().txn;
        } else if (score > lowScore) {
          newMatches.add(new TxnMatch(olTxn, TxnMatchType.SIMILAR_MATCH, createNormalTxn(olTxn, txn), registerTxn, score));
        lowScore = newMatches.first().score;
        highScore = newMatches.last().score;
        bestMatch = newMatches.last().txn;
      }
    }
    matches.addAll(newMatches);
  }
  
  private ParentTxn createNormalTxn(OnlineTxn olTxn, AbstractTxn similarTxn) {
    int date = olTxn.getDatePostedInt();
    String memo = olTxn.getMemo();
    String payee = olTxn.getName();
    
    Account similarCat = null;
    if(similarTxn != null) {
      // The similar txn's first category and description are reused. Its other splits are ignored.
      similarCat = similarTxn.getOtherTxn(0).getAccount();
      payee = similarTxn.getDescription();
    } else {
      String autoCatName = olTxn.getCategoryName();
      if (autocreateCategories && !StringUtils.isBlank(autoCatName)) {
        // A zero or negative amount creates an expense category, and a positive one creates
        // income.
        similarCat = accountForName(book, null, autoCatName, account, "", 
            (olTxn.getAmount(account) <= 0 ? Account.AccountType.EXPENSE : Account.AccountType.INCOME));
      }
      if (similarCat == null) {
        similarCat = AccountUtil.getDefaultCategoryForAcct(account);
      }
    }
    
    ParentTxn ptxn = ParentTxn.makeParentTxn(book, date, date, 
        System.currentTimeMillis(), "", account, payee, memo, -1, (byte) 40);
    ptxn.addSplit(SplitTxn.makeSplitTxn(ptxn, olTxn.getAmount(account), 
        CurrencyUtil.getRawRate(account.getCurrencyType(), similarCat.getCurrencyType(), date), 
        similarCat, payee, -1, (byte) 40));

    if(similarTxn == null) {
      TxnCleanup bestCategoryMatch = getBestMatchCleanUpFor(ptxn);
      if (bestCategoryMatch != null) {
        // found a default category match for us
        ptxn.getOtherTxn(0).setAccount(bestCategoryMatch.suggestedSimilarTxn.getOtherTxn(0).getAccount());
      }
    }
    TxnUtil.setRatesInTxn(ptxn);  
    
    return ptxn;
  }
  
  private Account accountForName(AccountBook book, Account parentAcct, String accountName, Account fromAccount, String description, Account.AccountType defaultType) {
    if (parentAcct == null) {
      parentAcct = book.getRootAccount();
    }
  
    Account account = parentAcct.getAccountByName(accountName, defaultType);
    if (account != null) {
      return account;
    }
    
    // top-level lookup failed;
    String subName = accountName;
    
    // A name like "Auto:Fuel" is split at the last colon. The parent "Auto" is found or created
    // recursively first, then "Fuel" is created under it.
    int colIdx = accountName.lastIndexOf(':');
    if (colIdx >= 0) {
      String parentName = accountName.substring(0, colIdx);
      parentAcct = accountForName(book, parentAcct, parentName, fromAccount, description, defaultType);
      subName = accountName.substring(colIdx+1);
    }
    
    // create a new account
    account = Account.makeAccount(book, defaultType, parentAcct);
    account.setEditingMode();
    account.getUUID();
    account.setAccountName(subName);
    account.setCurrencyType(fromAccount.getCurrencyType());
    if (!StringUtils.isBlank(description)) {
      account.setBankName(description);
    }
    if (DEBUG) {
      System.err.println("Created account '"+account.getFullAccountName()+"' ("+account.getAccountType()+")");
    }
    account.syncItem();
    return account;
  }
  

  /* ============
   * HELPER METHODS
   * ============*/
  
  /** 
   * Return a number from 0 to 1 which indicates how well these two strings
   * match.  A perfect match returns 1, and lower numbers
   * indicate progressively weaker matches 
   */
  private float getMatchScore(String olStr, String matchStr) {
    float score = _getMatchScore(olStr,matchStr);
    if (DEBUG && score > 0.6 && matchStr.length() > 0) {
      System.err.println("   score: " + score + " '" + olStr + "' >>>> '" + matchStr + "'");
    }
    return score;
  }
  
  private float _getMatchScore(String olStr, String matchStr) {
    // Two empty strings never score 1 here. They fall through and end at 0, so a pair of blank
    // memos adds nothing to a score.
    if (olStr.length() > 0 && matchStr.equals(olStr)) { return 1.0f; }
    
    float maxScore = 0.0f;
    
    // a perfect match gets 1, lower scores if we only match the beginning, etc.
    int totLen = Math.min(olStr.length(),matchStr.length());
    int maxLen = Math.max(olStr.length(),matchStr.length());

    // note that if we have really short lengths, perfect match or otherwise, we handle it down below
    float score = 0f;
    // Strings of 4 or more characters get the prefix/suffix comparison. Shorter ones fall to the
    // containment check below, which also needs a length over 3, so very short strings always
    // score 0 unless they are identical.
    if (totLen > 3) {
      float prefixMatch = 0.0f;
      float suffixMatch = 0.0f;
      for (int i = 0; i < totLen; i++) {
        if (Character.toUpperCase(olStr.charAt(i)) == Character.toUpperCase(matchStr.charAt(i))) {
          prefixMatch++;
        } else if (Character.isDigit(olStr.charAt(i)) && Character.isDigit(matchStr.charAt(i))) {
          // if both are numbers, keep incrementing but by a lower amount
          prefixMatch += 0.5;
        } else {
          break;
        }
      }
      int olStrIdx = olStr.length()-1;
      int matchStrIdx = matchStr.length()-1;
      for (int i = 0; i < totLen; i++) {
        // safe to index from the end, since totLen is no longer than either string
        if (Character.toUpperCase(olStr.charAt(olStrIdx-i)) == Character.toUpperCase(matchStr.charAt(matchStrIdx-i))) {
          suffixMatch++;
        } else if (Character.isDigit(olStr.charAt(olStrIdx - i)) && Character.isDigit(matchStr.charAt(matchStrIdx - i))) {
          suffixMatch+=0.5f;
        } else {
          break;
        }
      }
      
      // combine the prefix and suffix match ratios, capped at 1
      score += Math.min(1.0f, (prefixMatch/maxLen + suffixMatch / maxLen));
    }
    
    // The containment check runs only when the ends matched nothing. It adds 0.3 when the online
    // string sits inside the other string and 0.2 for the reverse, so the best it can give is 0.5.
    if (score <= 0) {
      // either too short or neither prefix/suffix match... so check if either string is contained in the other
      if (olStr.length() > 3) {
        if (matchStr.indexOf(olStr) >= 0) {
          score += 0.3f;
        }
      }
      if (matchStr.length() > 3) {
        if (olStr.indexOf(matchStr) >= 0) {
          score += 0.2f;
        }
      }
    }
    return Math.min(1.0f, score);
  }
  
  private static float getIDLevel(int protocol, long amount, String fiID, String txnID, int date, AbstractTxn txn) {
    if(txn.getAccount().getAccountType() != Account.AccountType.INVESTMENT) {
      if(amount != txn.getValue()) {
        return 0f;
      }
    }
    // Txns more than 30 days apart never match by ID. Outside investment accounts the amounts must
    // also be equal.
    int daysBetween = DateUtil.calculateDaysBetween(txn.getDateInt(), date);
    if(Math.abs(daysBetween) > 30) {
      return 0f;
    }
    String testFIID = txn.getFIID();
    String testTxnID = txn.getFiTxnId(protocol);
    if(testTxnID == null) {
      return 0f;
    }
    boolean fiMatches = false;
    if(testFIID != null && fiID != null) {
      if(!testFIID.equals(fiID)) {
        return 0f;
      }
      fiMatches = true;
    }
    if(testTxnID != null && txnID != null && txnID.equals(testTxnID)) {
      // An ID match where either FI is unknown scores 0.7, so findMatchedTxn keeps looking for a
      // full 1.0 match with the same FI.
      return (fiMatches ? 1f : 0.7f);
    }
    return 0f;
  }
  
  /** finds the transaction in the passed-in account that best matches the 
   * passed-in online txn by FI txn ID.  returns null if none exists */
  public static AbstractTxn findMatchedTxn(OnlineTxn otxn, Account account) {
    if(otxn == null) {
      return null;
    }
    String fiTxnID = otxn.getFITxnId();
    int protocolType = otxn.getProtocolType();
    String fiID = otxn.getFIID();
    long otxnValue = otxn.getAmount(account);
    int otxnDate = otxn.getDate();
    if (StringUtils.isBlank(fiTxnID)) {
      return null;
    }
    TransactionSet tset = account.getBook().getTransactionSet();
    AbstractTxn bestMatch = null;
    float bestScore = 0f;
    
    for (AbstractTxn txn : tset.getTransactionsForAccount(account)) {
      float score = getIDLevel(protocolType, otxnValue, fiID, fiTxnID, otxnDate, txn);
      if (score <= 0) { continue; }
      if (score >= 1) { 
        return txn; 
      }
      else if(score > bestScore) {
        bestScore = score;
        bestMatch = txn;
      }
    }
    return bestMatch;
  }
  
  /** finds the transaction in the passed-in account that matches the 
   * passed-in fi id (if any).  returns null if none exists */
  public static AbstractTxn findTxnByFIID(String fiTxnId, int protocolType, Account account) {
    if (StringUtils.isBlank(fiTxnId)) { return null; }

    TransactionSet tset = account.getBook().getTransactionSet();
    for (AbstractTxn txn : tset.getTransactionsForAccount(account)) {
      String fitid = txn.getFiTxnId(protocolType);
      if (fitid != null && fitid.equals(fiTxnId)) {
        // found a match
        return txn;
      }
    }
    // no match
    return null;
  }
  
  /** gather options for merging the txn with those in the passed-in account */
  public void gatherMyOptions(OnlineTxn txn, AbstractTxn registerTxn, ArrayList matches) {
    
    boolean foundTheMatch = false;
    // Correction action 0 means a new txn, 1 a correction, and 2 a deletion. Any other value adds
    // no options at all.
    if (txn.getCorrectionAction() == 0) {
      // new txn: look for an exact match
      AbstractTxn txnMatch = findMatchedTxn(txn, account);
      if (DEBUG) {
        System.err.println("exact FI match: "+txnMatch);
      }
      if (txnMatch != null) {
        matches.add(new TxnMatch(txn, TxnMatchType.EXACT_MERGE, txnMatch, PERFECT_MATCH_SCORE));
        foundTheMatch = true;
      } else {
        
        if (registerTxn != null) {
          String origPayee = registerTxn.getParameter(ORIG_PAYEE_TAG, "");
          String origMemo = registerTxn.getParameter(ORIG_MEMO_TAG, "");
          // wasn't found; if its a cleanedup txn, we can add a "revert to original option"
          if (!registerTxn.getDescription().equals(origPayee) || !registerTxn.getParentTxn().getMemo().equals(origMemo)) {
            // there is a revert action we can show
            OnlineTxn olTxn = registerTxn.getOriginalOnlineTxn();
            if (olTxn != null) {
              matches.add(new TxnMatch(olTxn, TxnMatchType.REVERT, registerTxn, 0));
            }
          }
        }
        
        // look for possible merges with existing transactions in the register
        findMatches(txn, registerTxn, matches);
      }
    } else if (txn.getCorrectionAction() == 1) {
      // correction: look for an exact match by the *corrected* FITID
      AbstractTxn txnMatch = findTxnByFIID(txn.getCorrectedFITxnID(), txn.getProtocolType(), account);
      if (txnMatch == null) {
        // try by fi-id
        txnMatch = findTxnByFIID(txn.getFITxnId(), txn.getProtocolType(), account);
      }
      if (txnMatch != null) {
        matches.add(new TxnMatch(txn, TxnMatchType.CORRECTION, txnMatch, PERFECT_MATCH_SCORE));
        foundTheMatch = true;
        // This returns without looking for similar txns, because an exact correction needs nothing
        // more.
        return;
      } else {
        findMatches(txn, registerTxn, matches);
      }
    } else if(txn.getCorrectionAction() == 2) {
      // deletion: use the register txn, or look for an exact match by the *corrected* FITID
      AbstractTxn txnMatch = (registerTxn != null ? registerTxn : findTxnByFIID(txn.getCorrectedFITxnID(), txn.getProtocolType(), account));
      if (txnMatch == null) {
        // try by fi-id
        txnMatch = findTxnByFIID(txn.getFITxnId(), txn.getProtocolType(), account);
      }
      if (txnMatch == null) { 
        System.err.println("Error: cannot find txn to delete; ignoring "+txn);
        return;
      }
      matches.add(new TxnMatch(txn, TxnMatchType.DELETION, txnMatch, PERFECT_MATCH_SCORE));
      foundTheMatch = true;
    } else {
      System.err.println("Warning: unknown correction type in online transaction: "+txn.getCorrectionAction());
      return;
    }
    
    if (!foundTheMatch && account.getAccountType() != Account.AccountType.INVESTMENT) {
      // we couldn't find an FITID-based match; so now we go looking for transactions that are similar
      // to this one, so we can add a default suggestion for a transaction match
      findSimilarTxns(txn, registerTxn, matches);
    }
  }
  
  public DownloadedTxnAction getMatchingAction(AbstractTxn registerTxn) {
    OnlineTxn olTxn = registerTxn.getOriginalOnlineTxn();
    TxnMatchType matchType = TxnMatchType.NO_MATCH;
    try {
      String tag = registerTxn.getParameter(MATCH_TYPE_TAG, "");
      matchType = TxnMatchType.valueForString(tag);
    } catch (Throwable t) {
      System.err.println("invalid match type: '"+registerTxn.getParameter(MATCH_TYPE_TAG, "")+"'");
    }
    TxnMatch match = new TxnMatch(olTxn, matchType, registerTxn, registerTxn, 100); 
    // A stored match type other than NO_MATCH marks the existing action as the default.
    match.isDefault = (matchType != TxnMatchType.NO_MATCH);
    return match;
  }
  
  

  public static class SplitTxnCopier {
    public static void copySplits(ParentTxn source, ParentTxn target) {
      // scale the source splits so that they add up to the target's value
      long sourceTotal = 0;
      long sourceNeg = 0;
      long sourcePos = 0;
      for (int i = 0; i < source.getSplitCount(); i++) {
        SplitTxn sourceSplit = source.getSplit(i);
        if (sourceSplit.getAmount() <= 0) {
          sourceNeg += sourceSplit.getAmount();
        } else {
          sourcePos += sourceSplit.getAmount();
        }
      }
    
      // compute the sum of the new values
      // everything here is in raw units (we don't care about rates)
      sourceTotal = sourcePos + sourceNeg;
  
      CurrencyType currency = source.getAccount().getCurrencyType();
      double targetTotal = currency.getDoubleValue(target.getValue());
      // The ratio scales the source splits to the target total. For example, a source total of
      // 50.00 and a target of 75.00 gives 1.5. A zero source total falls back to 1.0 to avoid
      // dividing by zero.
      double totalRatio = sourceTotal != 0 ? targetTotal / currency.getDoubleValue(sourceTotal) : 1.0;
      // now compute the same for the proportions of the pos/neg split
      double targetPos = totalRatio*(currency.getDoubleValue(sourcePos));
      // The negative portion is whatever is left after the positive splits are scaled, so positive
      // and negative parts together always equal targetTotal before rounding.
      double targetNeg = targetTotal-targetPos;	// remainder is the negative part of the target
      // positive splits are scaled by posRatio, negative splits by negRatio
      double posRatio = totalRatio;
      // When the source has no negative splits, sourceNeg is 0 and this divides by zero in
      // floating point. The resulting ratio is then applied only to the negative splits.
      double negRatio = targetNeg / currency.getDoubleValue(sourceNeg);
      // keep negRatio the same sign as posRatio
      negRatio = (posRatio < 0 && negRatio > 0 ? -1*negRatio : negRatio);
      negRatio = (posRatio > 0 && negRatio < 0 ? -1*negRatio : negRatio);
  
      // remove all existing splits first
      while (target.getSplitCount() > 0) {
        target.removeSplit(0);
      }
      // add a split just like the source split, but with a scaled amount according to the algo above
      for (int i = 0; i < source.getSplitCount(); i++) {
        SplitTxn split = source.getSplit(i);
        SplitTxn newSplit = SplitTxn.makeSplitTxn(target, 0, 0, 1.0, split.getAccount(), split.getDescription(), -1, (byte) 40);
        double splitValue = currency.getDoubleValue(split.getAmount());
        long newSplitValue = currency.getLongValue(splitValue < 0 ? splitValue*negRatio : splitValue*posRatio);
        // convert the value into the split account's currency
        CurrencyType splitCurrency = split.getAccount().getCurrencyType();
        long newSplitAmount = CurrencyUtil.convertValue(newSplitValue, currency, splitCurrency);
        // The split amounts are negated because a split holds the opposite side of the parent's
        // value.
        newSplit.setAmount(-newSplitAmount, -newSplitValue);
        TxnUtil.copyVATInfo(split, newSplit); /* fix VAT stuff (splits) */
        target.addSplit(newSplit);
      }
      
      // do a final check and see if we didn't get exactly the target value (there could be roundoff),
      // if not, adjust the last line
      if (target.getValue() != currency.getLongValue(targetTotal)) {
        long diff = currency.getLongValue(targetTotal) - target.getValue();
        addAmount(target, diff);
      }
    }
    
    private static void addAmount(ParentTxn target, long amount) {
      boolean neg = amount < 0;
      if (target.getSplitCount() == 1) {
        SplitTxn split = target.getSplit(0);
        split.setAmount(split.getAmount() + amount);
      } else {
        // The search runs from the last split backward and adjusts the first split whose sign
        // matches the correction. If no split has that sign, nothing is changed.
        for (int i = target.getSplitCount()-1; i >= 0; i--) {
          SplitTxn split = target.getSplit(i);
          if (neg && split.getAmount() < 0) {
            split.setAmount(split.getAmount() + amount);
            break;
          } else if (!neg && split.getAmount() >= 0) {
            split.setAmount(split.getAmount() + amount);
            break;
          }
        }
      }
    }
    
    public static void adjustValue(ParentTxn target, long targetValue) {
      // The duplicate keeps the old split proportions. The target is then cut down to one split
      // carrying targetValue, so copySplits re-spreads the old proportions over the new total.
      ParentTxn source = target.duplicate();
      while (target.getSplitCount() > 1) {
        target.removeSplit(1);
      }
      target.getSplit(0).setAmount(targetValue);
      copySplits(source, target);
    }
    
  }

  
  
}
