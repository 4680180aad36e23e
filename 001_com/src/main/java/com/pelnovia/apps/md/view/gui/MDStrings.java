package com.pelnovia.apps.md.view.gui;

import com.zaltaria.util.StreamTable;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jetbrains.annotations.NotNull;

/**
 * Public String fields holding the user-facing text labels, messages and prompts
 * used by the GUI.
 */
public class MDStrings {
  /**
   * A dictionary key "#_pmts_rem" reaches this field, because encodeVariableName replaces "#_"
   * with "num_". A Java identifier cannot contain '#', so without that rewrite loadFromInfo would
   * find no field for such a key and would only log a NoSuchField line.
   */
  public java.lang.String num_pmts_rem = "# of Payments Remaining";
  /**
   * A key "1_unconfirmed_txn" lands here, since encodeVariableName turns a leading "1_" into
   * "one_" and an identifier cannot start with a digit. This is the single form;
   * n_unconfirmed_txns holds the counted form with a '{count}' token, and this class fills
   * neither.
   */
  public java.lang.String one_unconfirmed_txn = "1 Unconfirmed Transaction";
  /**
   * Reached from a key starting "1st_", which encodeVariableName rewrites to "first_". These first
   * three fields stand in the order a plain string sort of their raw keys gives, as
   * mainPrintCodeForStrings sorts them: '#' (code 35) sorts before '1' (49), and "1_" before "1st"
   * because '_' (95) is below 's' (115).
   */
  public java.lang.String first_chk_num = "First Check Number";
  /**
   * All-capital names come next because a string sort puts 'A' to 'Z' (65 to 90) before 'a' to 'z'
   * (97 to 122). Lookups are case sensitive: getString("BUDGETS", d) returns "BUDGETS", while
   * getString("budgets", d) finds the separate budgets field and returns "Budgets".
   */
  public java.lang.String BUDGETS = "BUDGETS";
  public java.lang.String CATEGORIES = "CATEGORIES";
  public java.lang.String EXPENSE_CAT = "EXPENSE CATEGORIES";
  public java.lang.String GRAPHS = "GRAPHS";
  public java.lang.String INCOME_CAT = "INCOME CATEGORIES";
  public java.lang.String LLIDP = "Lot-Matching";
  public java.lang.String LT_cap_gains = "Long-Term Capital Gains";
  public java.lang.String MT_cap_gains = "Mid-Term Capital Gains";
  /**
   * Reached from the key "Memorized" through the replacements table, which lowers its first
   * letter. The field sits between MT_cap_gains and REPGRAPHS because a sort on the raw key places
   * it there: "MT" precedes "Me" since 'T' is 84 and 'e' is 101, and 'M' precedes 'R'.
   */
  public java.lang.String memorized = "Memorized";
  public java.lang.String REPGRAPHS = "GRAPHS & REPORTS";
  public java.lang.String REPORTS = "REPORTS";
  public java.lang.String ST_cap_gains = "Short-Term Capital Gains";
  public java.lang.String TRANSFERS_IN = "TRANSFERS IN";
  public java.lang.String TRANSFERS_OUT = "TRANSFERS OUT";
  public java.lang.String a_s = "Perform autosave";
  public java.lang.String a_s_every = "Perform autosave every";
  public java.lang.String a_s_question = "Your autosave file is newer than your data file.  Would you like to use the autosave instead?";
  /**
   * The value begins with a newline and then holds one language name and one credit per line, each
   * line ending in a newline. Despite the field name it contains no HTML tags, and getString
   * returns it as written. A dictionary entry with this key replaces the whole block at once, not
   * single lines.
   */
  public java.lang.String about_html = "\nBrazilian/Portuguese\tPaulo Ferreira\n" +
    "Spanish\tCarlos T Ruiz\n" +
    "Italian\tMarco Bianchi\n" +
    "Italian\tLuca Rossi\n" +
    "French\tPierre Martin\n" +
    "French\tLouis Bernard\n" +
    "French  Marc Dubois\n" +
    "German\tHans Weber\n" +
    "German\tKarl Fischer\n" +
    "German\tPeter M. Wagner\n" +
    "German\tKlaus Becker\n";
  
  public java.lang.String about_pelnovia = "About Pelnovia";
  public java.lang.String about_trans = "Translations";
  public java.lang.String accept_all_txns = "Confirm All";
  /**
   * Singular counterpart of accept_oltxns_label. The token '{keystroke}' is plain text in the
   * value and nothing in this class substitutes it, so a translated value that renames the token
   * changes what any substitution on '{keystroke}' can find.
   */
  public java.lang.String accept_oltxn_label = "Press {keystroke} to confirm the selected transaction";
  /**
   * Carries two tokens, '{keystroke}' and '{numtxns}'. Keeping the singular and plural wording
   * under separate keys lets a translation word each form on its own, since loadFromInfo sets
   * fields key by key and leaves keys it does not see at their English values.
   */
  public java.lang.String accept_oltxns_label = "Press {keystroke} to confirm the {numtxns} selected transactions";
  public java.lang.String accept_txn = "Confirm";
  public java.lang.String account = "Account";
  public java.lang.String account_book_already_exists = "Sorry, an account set with this name already exists";
  public java.lang.String account_book_name = "Account Set Name";
  public java.lang.String account_description = "Description";
  public java.lang.String account_details = "Account Details";
  public java.lang.String account_info_title = "Account Info";
  public java.lang.String account_is_inactive = "Inactive";
  public java.lang.String account_name = "Account Name";
  public java.lang.String account_number = "Account Number";
  public java.lang.String account_sets = "Account Sets";
  public java.lang.String account_type = "Account Type";
  public java.lang.String account_type_Investment = "Investment";
  public java.lang.String account_type_bank = "Bank";
  public java.lang.String account_type_expense = "Expense";
  public java.lang.String account_type_income = "Income";
  public java.lang.String account_url = "Website";
  public java.lang.String accounts = "Accounts";
  public java.lang.String accountselect_accountnotfound = "Attempt to process an unknown account. Data may be invalid.";
  public java.lang.String acct_book_delete_confirmation = "The Account Set has been successfully deleted";
  public java.lang.String acct_book_delete_failed = "The Account Set couldn't be deleted";
  public java.lang.String acct_list = "Edit Accounts";
  public java.lang.String acct_num_with_payee = "Account # with payee";
  /**
   * Account type labels come in threes per number: the plain field, a field ending in capital 'S'
   * with a capitalised word, and a field ending in small 's' with a short word, for example
   * acct_type1000 "Bank Account", acct_type1000S "BANK" and acct_type1000s "Bank". The suffix
   * letter is part of the name, and getString matches names case-sensitively.
   */
  public java.lang.String acct_type0 = "Base Account";
  public java.lang.String acct_type0S = "BASE";
  public java.lang.String acct_type0s = "Base";
  public java.lang.String acct_type1000 = "Bank Account";
  /**
   * This block sits between acct_type1000 and acct_type1000S because a string sort compares
   * character by character: after "acct_type1000" the next character '0' (48) sorts below 'S' (83)
   * and 's' (115), so the five-digit names come before the suffixed four-digit ones.
   */
  public java.lang.String acct_type10000 = "Watch List";
  public java.lang.String acct_type10000S = "WATCH LIST";
  public java.lang.String acct_type10000s = "Watch List";
  public java.lang.String acct_type1000S = "BANK";
  public java.lang.String acct_type1000s = "Bank";
  public java.lang.String acct_type2000 = "Credit Card Account";
  public java.lang.String acct_type2000S = "CREDIT CARDS";
  public java.lang.String acct_type2000s = "Credit Card";
  public java.lang.String acct_type3000 = "Investment Account";
  public java.lang.String acct_type3000S = "INVESTMENTS";
  public java.lang.String acct_type3000s = "Investment";
  public java.lang.String acct_type4000 = "Security Account";
  public java.lang.String acct_type4000S = "SECURITY";
  public java.lang.String acct_type4000s = "Security";
  public java.lang.String acct_type4300 = "Asset Account";
  public java.lang.String acct_type4300S = "ASSET";
  public java.lang.String acct_type4300s = "Asset";
  public java.lang.String acct_type4600 = "Liability Account";
  public java.lang.String acct_type4600S = "LIABILITY";
  public java.lang.String acct_type4600s = "Liability";
  public java.lang.String acct_type5000 = "Loan Account";
  public java.lang.String acct_type5000S = "LOAN";
  public java.lang.String acct_type5000s = "Loan";
  public java.lang.String acct_type6000 = "Expense Account";
  public java.lang.String acct_type6000S = "EXPENSES";
  public java.lang.String acct_type6000s = "Expense";
  public java.lang.String acct_type7000 = "Income Account";
  public java.lang.String acct_type7000S = "INCOME";
  public java.lang.String acct_type7000s = "Income";
  /**
   * The value already ends with a colon, so adding labelColon to it would give two colons;
   * bp_payee_state is another value here that carries its own colon.
   */
  public java.lang.String acct_types_to_include = "Account Types to Include:";
  public java.lang.String acct_value = "Account Value";
  public java.lang.String action_menu = "Actions";
  public java.lang.String add = "Add";
  /**
   * A key ending in "..." reaches this name: encodeVariableName turns each '.' into '_', so
   * "add..." becomes "add___". The earlier rewrite of "_." into "_dot" does not fire here, because
   * no underscore stands before the dots.
   */
  public java.lang.String add___ = "Add...";
  public java.lang.String add_attachment = "Add Attachment";
  public java.lang.String add_ext_desc = "Please select the source from which you would like to acquire an extension";
  public java.lang.String add_from_file___ = "Add From File...";
  public java.lang.String add_module = "Add Extension";
  public java.lang.String add_payee = "Pay someone who is not on the list";
  public java.lang.String add_payee_header = "Please fill in the following information for your payee.";
  public java.lang.String add_payee_title = "Add Online Payee";
  public java.lang.String add_payment = "New Payment";
  public java.lang.String add_sidebar_dlg_title = "Add Items";
  public java.lang.String add_to = "Add to";
  public java.lang.String additional_olb_info = "Additional information from the server:";
  public java.lang.String addr_sel_tooltip = "Click here to select an address";
  public java.lang.String address = "Address";
  public java.lang.String address1 = "Address1";
  public java.lang.String address2 = "Address2";
  public java.lang.String adjust_local_amount = "Adjust local amount when updating rates/prices";
  public java.lang.String adjust_other_amount = "Adjust foreign amount when updating rates/prices";
  public java.lang.String adjust_vat = "Would you like Pelnovia to recalculate the VAT/GST portion of this transaction?";
  public java.lang.String advanced_search = "Advanced Search...";
  /**
   * One of the encryption option labels, with des_crypto_option. encodeVariableName returns null
   * for the key "3des_crypto_option", so that key has no field: mainPrintCodeForStrings skips it
   * and loadFromInfo cannot set it.
   */
  public java.lang.String aes128_crypto_option = "AES-128 (Recommended)";
  public java.lang.String agree = "I Accept";
  public java.lang.String allOutOfDate = "All budget items are out of date.";
  public java.lang.String all_accounts = "All Accounts";
  public java.lang.String all_accts = "All Investment Accounts";
  public java.lang.String all_categories = "All Categories";
  public java.lang.String all_checks = "All Checks";
  public java.lang.String all_dates = "All dates";
  public java.lang.String all_expenses = "All Expenses";
  public java.lang.String all_fields = "All Fields";
  public java.lang.String all_securities = "All Securities";
  public java.lang.String allocated_too_many_shares = "You have allocated an incorrect number of shares.";
  public java.lang.String already_changed_pin = "Tick this box and click the 'Next' button if you have already changed your password from the temporary one that was assigned by your financial institution and do not wish to change it again";
  public java.lang.String alternatives = "Alternative Actions";
  public java.lang.String amex = "AMEX";
  public java.lang.String amount = "Amount";
  public java.lang.String amt_borrowed = "Amount Borrowed";
  public java.lang.String any_acct = "<Any Account>";
  public java.lang.String any_category = "<Any Category>";
  public java.lang.String apply = "Apply";
  public java.lang.String apply_dates = "Apply date range to items";
  public java.lang.String apply_vat = "Apply VAT";
  public java.lang.String apr = "APR";
  public java.lang.String apr_rate = "Interest Rate";
  public java.lang.String apr_then = "then";
  public java.lang.String apr_until = "until";
  public java.lang.String april = "April";
  public java.lang.String archive___ = "Archive...";
  public java.lang.String archive_error = "Archive Error";
  public java.lang.String archive_file = "Archive File";
  public java.lang.String archive_only_clrd = "Only archive cleared transactions";
  public java.lang.String archive_only_remove_cleared = "Only remove cleared transactions";
  public java.lang.String archive_txns = "Archive Old Transactions";
  public java.lang.String archiving_data = "Archiving...";
  public java.lang.String as_downloaded_txn = "Transaction as Downloaded";
  public java.lang.String as_downloaded_txn_description = "Revert the transaction to the state it was in when downloaded.";
  public java.lang.String as_of = "As of";
  /**
   * The "\n\n" escape puts a blank line between the warning and its explanation. Those breaks are
   * part of the value; wrapping inside each paragraph is left to whatever displays the text.
   */
  public java.lang.String ask_delete_cleared_txn = "Warning: You are attempting to delete a transaction that has already been marked as 'Cleared'.\n\nDeleting this transaction could result in an incorrect 'Cleared Balance.' This may affect your 'Beginning Statement Balance' the next time you attempt to reconcile this account.  Would you like to record this change?";
  public java.lang.String ask_save_cleared_other = "Warning: The other side of this transaction has already been marked as 'Cleared'.\n\nChanging the amount of this transaction could result in an incorrect 'Cleared Balance' on that account. This may affect your 'Beginning Statement Balance' the next time you attempt to reconcile the other account.  Would you like to record this change?";
  public java.lang.String ask_save_cleared_txn = "Warning: This transaction has already been marked as 'Cleared'.\n\nChanging the amount of this transaction could result in an incorrect 'Cleared Balance.' This may affect your 'Beginning Statement Balance' the next time you attempt to reconcile this account.  Would you like to record this change?";
  /**
   * Unlike the three warnings above, this value has line breaks inside sentences as well as a
   * blank line, so its line lengths are fixed by the text itself. A translated value keeps or
   * drops such breaks according to what its own text contains.
   */
  public java.lang.String ask_save_cleared_xfer = "Warning: This transaction has already been marked as 'cleared'\nin one of the accounts to which it is connected.\n\nChanging the amount of this transaction could cause your\n'cleared balance' in another account to be incorrect and\ncause problems the next time you attempt to reconcile\nthat account.  Are you sure that you would like to record\nthis change?";
  public java.lang.String attachment_error = "Attachment error";
  public java.lang.String attachments = "Attachments";
  public java.lang.String august = "August";
  public java.lang.String authenticated_proxy = "Proxy Requires Authentication";
  public java.lang.String autoRollUp_text = "Roll up child categories";
  public java.lang.String auto_matchmerge_downloaded_txns = "Automatically Merge Downloaded Transactions";
  public java.lang.String auto_merge_txns = "Automatically Merge Duplicates";
  public java.lang.String autosave_option_auto = "Save Changes Automatically";
  public java.lang.String autosave_option_onexit = "Save Changes only on Exit";
  public java.lang.String autosync_pref = "Automatically Download in Background";
  public java.lang.String avail_items = "Available Items";
  public java.lang.String available_extensions = "Available";
  public java.lang.String avg_cost = "Avg. Cost";
  public java.lang.String back = "Back";
  public java.lang.String backing_up = "Backing up file";
  public java.lang.String backup_finished = "Finished backing up file";
  public java.lang.String backup_loc_in_root_err = "Error: Backup location can not be within data set";
  public java.lang.String backup_loc_not_folder_err = "Error: Backup location must be a folder";
  public java.lang.String backup_loc_not_writable_err = "Error: Backup location must be writable";
  public java.lang.String bad_addr = "The address you have entered is invalid. It may be longer than the service will accept.";
  public java.lang.String bad_anwp = "The account number you have entered is invalid. It may be longer than the service will accept.";
  public java.lang.String bad_country = "The state you have entered is invalid. It may be longer than the service will accept.";
  /**
   * First of five fragments, bad_field_0 to bad_field_4, that form one sentence when values are
   * placed between them in index order. With "Memo", "Memo", 1 and 32 in the gaps they read:
   * Invalid "Memo" field.  The "Memo" field must be between 1 and 32 characters. The quote marks
   * and edge spaces live inside the fragments, so a translation has to keep them at the same ends.
   */
  public java.lang.String bad_field_0 = "Invalid \"";
  public java.lang.String bad_field_1 = "\" field.  The \"";
  public java.lang.String bad_field_2 = "\" field must be between ";
  public java.lang.String bad_field_3 = " and ";
  public java.lang.String bad_field_4 = " characters.";
  public java.lang.String bad_format_file = "Error: No valid data found in file";
  public java.lang.String bad_memo = "The memo you have entered is invalid. It may be longer than the service will accept.";
  public java.lang.String bad_name = "The name you have entered is invalid. It may be longer than the service will accept.";
  public java.lang.String bad_password = "The password you have entered is invalid.  Please try again.";
  public java.lang.String bad_payeeID = "The payee ID you have entered is invalid. It may be longer than the service will accept.";
  public java.lang.String bad_phone = "The phone number you have entered is invalid. It may be longer than the service will accept.";
  public java.lang.String bad_state = "The state you have entered is invalid. It may be longer than the service will accept.";
  public java.lang.String bad_zip = "The state you have entered is invalid. It may be longer than the service will accept.";
  public java.lang.String balance = "Balance";
  public java.lang.String balance_type = "Balance Type";
  public java.lang.String bank_account = "Bank Account";
  public java.lang.String bank_name = "Bank Name";
  public java.lang.String base_currency = "Base Currency";
  public java.lang.String batch_change = "Batch Change";
  /**
   * The '{field}' token stays literal; getString returns it unchanged, so filling it belongs to
   * the code that shows the message. batch_msg carries the same token.
   */
  public java.lang.String batch_change_txns_msg = "Change {field} for all selected transactions";
  public java.lang.String batch_date_increment_days = "Add days";
  public java.lang.String batch_date_increment_months = "Add months";
  public java.lang.String batch_date_increment_years = "Add years";
  public java.lang.String batch_date_set = "Absolute date";
  public java.lang.String batch_msg = "Change {field} to";
  /**
   * Three tokens, '{amt}', '{interval}' and '{cat}', the same set bdgt_item_desc uses; this text
   * says "to account" where that one says "for everything under category".
   */
  public java.lang.String bdgt_acct_item_desc = "{amt} {interval} to account {cat}";
  public java.lang.String bdgt_active = "Active";
  /**
   * Budget labels come in long and short forms, the short one named with "_s": bdgt_actual "Actual
   * Amount" against bdgt_actual_s "Actual". Each form is its own key, so a translation can shorten
   * one without touching the other.
   */
  public java.lang.String bdgt_actual = "Actual Amount";
  public java.lang.String bdgt_actual_s = "Actual";
  public java.lang.String bdgt_all = "All";
  public java.lang.String bdgt_amt = "Budgeted Amount";
  public java.lang.String bdgt_amt_s = "Budgeted";
  public java.lang.String bdgt_calc = "Calculate...";
  public java.lang.String bdgt_calc_desc = "Pelnovia will calculate a budget based on income and expenses for the time period of your choice.\n\nPlease select a date range that you would like to use in calculating this budget.";
  public java.lang.String bdgt_calc_nodates = "There are not enough days in the selected period to get a useful estimate";
  public java.lang.String bdgt_class = "Class";
  public java.lang.String bdgt_class_d = "Discretionary";
  public java.lang.String bdgt_class_i = "Income";
  public java.lang.String bdgt_class_m = "Misc";
  public java.lang.String bdgt_class_r = "Required";
  /**
   * Leading fragment of a two-part conflict message: "Item " + "Rent" + " overlaps item " + "Food"
   * reads "Item Rent overlaps item Food". The spaces at the fragment edges supply the word breaks
   * around the inserted names.
   */
  public java.lang.String bdgt_conflict_0 = "Item ";
  public java.lang.String bdgt_conflict_1 = " overlaps item ";
  public java.lang.String bdgt_diff = "Difference";
  /**
   * Same text as bdgt_diff, but under a separate key; since loadFromInfo sets fields one key at a
   * time, a dictionary can give the short and long forms different words.
   */
  public java.lang.String bdgt_diff_s = "Difference";
  public java.lang.String bdgt_effective_date = "Effective On";
  public java.lang.String bdgt_from = "from";
  public java.lang.String bdgt_int_m = "Monthly";
  public java.lang.String bdgt_int_q = "Quarterly";
  public java.lang.String bdgt_int_w = "Weekly";
  public java.lang.String bdgt_int_y = "Yearly";
  public java.lang.String bdgt_item_desc = "{amt} {interval} for everything under category {cat}";
  /**
   * Extends bdgt_item_desc with a fourth token, '{exc_cat_list}', after "except for"; the first
   * three tokens and their order match that field.
   */
  public java.lang.String bdgt_item_desc_wsubcats = "{amt} {interval} for everything under category {cat} except for {exc_cat_list}";
  public java.lang.String bdgt_name = "Budget Name";
  public java.lang.String bdgt_per_acct = "Account-Specific";
  public java.lang.String bdgt_prorated_amt = "Prorated Amount";
  public java.lang.String bdgt_title = "Budget Manager";
  public java.lang.String bdgt_to = "to";
  public java.lang.String bdgti_annually = "Annually";
  public java.lang.String bdgti_bimonthly = "Bi-Monthly";
  public java.lang.String bdgti_biweekly = "Bi-Weekly";
  public java.lang.String bdgti_daily = "Daily";
  public java.lang.String bdgti_interval = "Interval";
  public java.lang.String bdgti_monthly = "Monthly";
  public java.lang.String bdgti_norepeat = "Don't Repeat";
  public java.lang.String bdgti_once_annually = "Annually (not prorated)";
  public java.lang.String bdgti_once_bimonthly = "Bi-Monthly (not prorated)";
  public java.lang.String bdgti_once_biweekly = "Bi-Weekly (not prorated)";
  public java.lang.String bdgti_once_monthly = "Monthly (not prorated)";
  public java.lang.String bdgti_once_semiannually = "Semi-Annually (not prorated)";
  public java.lang.String bdgti_once_semimonthly = "Semi-Monthly (not prorated)";
  public java.lang.String bdgti_once_trimonthly = "Tri-Monthly (not prorated)";
  public java.lang.String bdgti_once_triweekly = "Tri-Weekly (not prorated)";
  public java.lang.String bdgti_once_weekly = "Weekly (not prorated)";
  public java.lang.String bdgti_semiannually = "Semi-Annually";
  public java.lang.String bdgti_semimonthly = "Semi-Monthly";
  public java.lang.String bdgti_trimonthly = "Tri-Monthly";
  public java.lang.String bdgti_triweekly = "Tri-Weekly";
  public java.lang.String bdgti_weekly = "Weekly";
  public java.lang.String beep_on_txn_change = "Beep when Transactions Change";
  public java.lang.String beg_for_review = "Thanks for using Pelnovia! Do you have a moment to rate this version so that others can find us?";
  public java.lang.String between_dates_x_and_y = "between {x} and {y}";
  public java.lang.String biller_ref_info = "Biller Reference Information";
  /**
   * One of six single-letter colour selector labels, with redLabel, grnLabel, hueLabel, satLabel
   * and lumLabel. loadFromInfo puts no length limit on values, so an override may replace the
   * letter with a longer word.
   */
  public java.lang.String bluLabel = "B";
  public java.lang.String bondSubType_corp = "Corporate";
  public java.lang.String bondSubType_junk = "Junk";
  public java.lang.String bondSubType_muni = "Municipal";
  public java.lang.String bondSubType_revenue = "Revenue";
  public java.lang.String bond_broker = "Bank/Broker";
  public java.lang.String bond_coupon = "Coupon Rate";
  public java.lang.String bond_type = "Bond Type";
  public java.lang.String bp_acct_bankbranch = "Branch";
  public java.lang.String bp_acct_bankcity = "City";
  public java.lang.String bp_acct_bankname = "Bank Name";
  public java.lang.String bp_acct_bankpostal = "Postal Code";
  public java.lang.String bp_acct_id = "Account ID";
  public java.lang.String bp_acct_key = "Account Key";
  public java.lang.String bp_acct_pttacctid = "PTT Account ID";
  public java.lang.String bp_acct_type = "Account Type";
  public java.lang.String bp_amount = "Amount";
  public java.lang.String bp_bankid = "Bank ID";
  public java.lang.String bp_branch_id = "Branch ID";
  public java.lang.String bp_cust_acct = "Account#";
  public java.lang.String bp_dt_due = "Date Due";
  public java.lang.String bp_memo = "Memo";
  public java.lang.String bp_payee_addr1 = "Address Line 1";
  public java.lang.String bp_payee_addr2 = "Address Line 2";
  public java.lang.String bp_payee_addr3 = "Address Line 3";
  public java.lang.String bp_payee_city = "City";
  public java.lang.String bp_payee_country = "Country";
  public java.lang.String bp_payee_name = "Name";
  public java.lang.String bp_payee_phone = "Phone";
  public java.lang.String bp_payee_postal = "Postal Code";
  /**
   * Carries its own trailing colon, like acct_types_to_include, where most labels in this class
   * have none.
   */
  public java.lang.String bp_payee_state = "State Abbr:";
  public java.lang.String bpto_bank_acct = "To Bank Account";
  public java.lang.String bpto_newpayee = "To New Payee";
  public java.lang.String bpto_predefpayee = "To Predefined Payee";
  public java.lang.String browse_files = "Browse...";
  public java.lang.String budget = "Budget";
  /**
   * This is a java.lang.String.format pattern with exactly four "%s" slots for one table row.
   * Passing fewer arguments throws MissingFormatArgumentException. A literal percent sign added to
   * the text must be written "%%". The row has no enclosing table tag, so it only renders
   * correctly inside one. "&nbsp;" is an HTML entity, not plain text.
   */
  public java.lang.String budgetAmountTip_format = "<tr><td> %s </td><td align='right'> %s &nbsp;&nbsp; </td><td> %s </td><td align='right'> %s </td></tr>";
  public java.lang.String budget_already_exists = "A budget with the same name already exists";
  public java.lang.String budget_class = "Expense Type";
  public java.lang.String budget_copy_and_rollover_prev_period = "Copy and rollover previous period";
  public java.lang.String budget_copy_prev_period = "Copy previous period";
  public java.lang.String budget_item = "Budget Item";
  public java.lang.String budget_list_win_title = "Edit Budget List";
  /**
   * Ends in a colon and a space, so text appended straight after it reads "Budgeted amount for
   * time period: ..." without an added separator.
   */
  public java.lang.String budget_tip_title = "Budgeted amount for time period: ";
  public java.lang.String budget_use_prev_actual = "Use actual spending from previous period";
  public java.lang.String budgets = "Budgets";
  public java.lang.String budgets___ = "Budget Manager";
  public java.lang.String build = "Build";
  public java.lang.String buy_now = "Purchase";
  public java.lang.String buy_upgrade = "Upgrade";
  public java.lang.String by_inv_acct = "By Investment Account";
  public java.lang.String by_sec = "By Security";
  public java.lang.String cal = "Calendar";
  public java.lang.String calc_budget = "Calculate";
  /**
   * The value wraps its text in <html> and </html> and uses <br> and <i> tags; to this class the
   * tags are ordinary characters, and getString returns them unchanged.
   */
  public java.lang.String calc_expl_html = "<html>Enter your calculation in the field below.  The result of any mathematical expression will be displayed as you type.<br><br><i>Note:  Virtually all entry fields in Pelnovia can interpret complex mathematical expressions.</i></html>";
  public java.lang.String calculate_pmt = "Calculate Payment";
  public java.lang.String calibrate_printer = "Calibrate Printer";
  public java.lang.String calibrate_printer_title = "Calibrate Printer";
  public java.lang.String call = "Call";
  public java.lang.String cancel = "Cancel";
  public java.lang.String cancel_payment = "Cancel Payment";
  public java.lang.String cancel_txn = "Cancel";
  public java.lang.String canceled = "Canceled";
  public java.lang.String cannot_open_book_file = "The selected account set appears to be invalid";
  public java.lang.String cannot_remove_currency1 = "Cannot remove currency that is being used";
  public java.lang.String cannot_remove_currency2 = "Cannot remove base currency";
  public java.lang.String cannot_remove_security = "Cannot remove security that is being used";
  public java.lang.String cant_delete_nonempty_acct = "Security accounts that are referenced by transactions or reminders cannot be deleted.";
  public java.lang.String cant_delete_root_acct = "You cannot delete the base account!";
  public java.lang.String cant_edit_splits = "Split transactions can only be edited via their parent transaction";
  public java.lang.String casestv_ac = "Case Sensitive Auto-Completion";
  public java.lang.String cash = "Cash";
  public java.lang.String cashflow_dest = "To";
  public java.lang.String cashflow_source = "From";
  public java.lang.String categories = "Categories";
  public java.lang.String category = "Category";
  public java.lang.String category_info_title = "Category Info";
  public java.lang.String category_is_inactive = "Inactive";
  public java.lang.String category_list = "Edit Categories";
  public java.lang.String category_name = "Category Name";
  public java.lang.String catsHelp = "A budget bar is displayed for each category selected.";
  public java.lang.String catsHelpSelected = "Number of budget bars";
  public java.lang.String catsLabel = "Categories";
  public java.lang.String cc_exp = "Expires";
  public java.lang.String cc_start_bal = "Initial Debt";
  public java.lang.String ccard_number = "Card Number";
  public java.lang.String cdSubType_broker = "Brokered";
  public java.lang.String cdSubType_bumpup = "Bump Up";
  public java.lang.String cdSubType_callable = "Callable";
  public java.lang.String cdSubType_fixed = "Fixed Rate";
  public java.lang.String cdSubType_liquid = "Liquid";
  public java.lang.String cdSubType_variable = "Variable Rate";
  public java.lang.String cdSubType_zerocoupon = "Zero Coupon";
  public java.lang.String cd_apr = "APR";
  public java.lang.String cd_name = "Bank Name";
  public java.lang.String cd_price = "Amount";
  public java.lang.String certificate_error = "Unable to establish a trusted connection to a service";
  public java.lang.String check_num_tags = "Check# Items";
  public java.lang.String check_type = "Check Type";
  public java.lang.String check_version_at_startup = "Check Version During Startup";
  public java.lang.String check_versions_ext = "Check for new updates/extensions";
  public java.lang.String checks_on_1st_page = "Checks on First Page";
  public java.lang.String checks_per_page = "Checks Per Page";
  public java.lang.String checks_through_date = "Checks Through";
  public java.lang.String checks_with_stubs = "Checks with Stubs";
  public java.lang.String chg_curr_msg1 = "You cannot change the currency for a non-empty account";
  public java.lang.String chg_pin_win_title = "Change Online Access PIN";
  /**
   * chknum_atm, chknum_ckcard, chknum_dep and chknum_transfer hold the same four words that
   * deflt_chknum_list joins into one value, but they are separate keys: overriding one of them
   * leaves deflt_chknum_list as it was.
   */
  public java.lang.String chknum_atm = "ATM";
  public java.lang.String chknum_buy = "Buy";
  public java.lang.String chknum_buyx = "Buy/Transfer";
  public java.lang.String chknum_ckcard = "CkCrd";
  public java.lang.String chknum_dep = "Dep";
  public java.lang.String chknum_nextchecknum = "Next Check#";
  public java.lang.String chknum_print = "Print";
  public java.lang.String chknum_sell = "Sell";
  public java.lang.String chknum_sellx = "Sell/Transfer";
  public java.lang.String chknum_split = "Stock Split";
  public java.lang.String chknum_transfer = "Trn";
  public java.lang.String choose_acct_file_title = "Choose Account File";
  public java.lang.String choose_archive_file_title = "Choose Archive File";
  public java.lang.String choose_documents_dir = "Select the directory that Pelnovia will use to save your documents";
  public java.lang.String choose_exp_file_title = "Choose destination file for export";
  public java.lang.String choose_ext_file = "Select an Extension File";
  public java.lang.String choose_file = "Choose File";
  public java.lang.String choose_folder = "Choose Folder";
  public java.lang.String choose_graph_file_title = "Choose GIF file name";
  public java.lang.String choose_import_file = "Select a File to Import";
  public java.lang.String choose_location = "Choose Folder...";
  public java.lang.String choose_pelnovia_file = "Select a Pelnovia File";
  public java.lang.String choose_ofx_file_title = "Select an OFX File";
  public java.lang.String choose_ol_account = "Please choose the account that you wish to use: ";
  public java.lang.String choose_png_file = "Choose PNG File";
  public java.lang.String choose_qem_file = "Select the Quicken Essentials file (.quickendata)";
  public java.lang.String choose_qif_file_title = "Choose QIF File to Import";
  public java.lang.String choose_report_file_title = "Select a file for the report";
  public java.lang.String choose_security = "Please choose the security that matches the information below.  Your selection will be used to match downloaded transactions with the appropriate security.";
  public java.lang.String city = "City";
  public java.lang.String clear = "Clear";
  public java.lang.String jump_top = "Clear";
  public java.lang.String clear_all = "Clear All";
  public java.lang.String clear_all_auth = "Forget Online Passwords";
  public java.lang.String clear_menu = "Clear Menu";
  public java.lang.String cleared = "Cleared";
  public java.lang.String cleared_balance = "Cleared Balance";
  public java.lang.String downloaded_balance = "Downloaded Balance";
  public java.lang.String click2update = "Click here to update";
  public java.lang.String close_edit_script = "Close Editor";
  public java.lang.String closing_and_syncing_changes = "Closing file and syncing changes";
  public java.lang.String coa = "Account List";
  public java.lang.String color_accountIconTint = "Icon color for register accounts";
  /**
   * This field and the next three hold an empty string. An empty value still counts as present:
   * defaultMap holds the key, so getString returns "" here rather than the caller's defaultValue,
   * and a dictionary entry of "" is non-null and gets applied by loadFromInfo.
   */
  public java.lang.String color_budgetAcceptableColor = "";
  public java.lang.String color_budgetAlertColor = "";
  public java.lang.String color_budgetGraphWarning = "";
  public java.lang.String color_budgetHealthyColor = "";
  public java.lang.String color_budgetIconTint = "Icon color for budgets";

  // ---- from MDStrings.2 ----
  /**
   * String constants used when building the UI.
   */

	public String	color_calEventBG = 					"Calendar future event background";
	/**
	 * This section declares its fields as String, the first one as java.lang.String; both are the
	 * same type, so getMapOfStrings and loadFromInfo handle them alike, and both work by name
	 * rather than by position in the class.
	 */
	public String	color_calPastEventBG = 				"Calendar overdue event background";
	public String	color_dashboardFG = 					"";
	public String	color_defaultBackground = 				"Default Background";
	public String	color_defaultTextForeground = 			"Default Foreground";
	public String	color_errorMessageForeground = 			"";
	public String	color_expenseIconTint = "Icon color for expense categories";
	public String	color_filterBarBG = 					"Filter bar background";
	public String	color_filterBarBtnBG = 					"Filter button background";
	public String	color_filterBarFG = 					"Filter button text";
	public String	color_filterBarSelBG = 					"Filter button selected background";
	public String	color_filterBarSelFG = 					"Filter button selected text";
	public String	color_filterBarShadow = 				"Filter button shadow";
	public String	color_futureTxn2BG = 					"Future transaction background (alternating)";
	public String	color_futureTxnBG = 					"Future transaction background";
	public String	color_futureTxnIndicator = 				"Future transaction flag indicator";
	/**
	 * Twenty-three graph data set descriptions run 1, 10 to 19, 2, 20 to 23, then 3 to 9, the
	 * order of a string sort: "graphData10" comes before "graphData2" because '1' sorts below '2'
	 * at the first character where they differ.
	 */
	public String	color_graphBG1 = 						"Graph background gradient 1";
	public String	color_graphBG2 = 						"Graph background gradient 2";
	public String	color_graphData1 = 						"Graph data set 1";
	public String	color_graphData10 = 					"Graph data set 10";
	public String	color_graphData11 = 					"Graph data set 11";
	public String	color_graphData12 = 					"Graph data set 12";
	public String	color_graphData13 = 					"Graph data set 13";
	public String	color_graphData14 = 					"Graph data set 14";
	public String	color_graphData15 = 					"Graph data set 15";
	public String	color_graphData16 = 					"Graph data set 16";
	public String	color_graphData17 = 					"Graph data set 17";
	public String	color_graphData18 = 					"Graph data set 18";
	public String	color_graphData19 = 					"Graph data set 19";
	public String	color_graphData2 = 						"Graph data set 2";
	public String	color_graphData20 = 					"Graph data set 20";
	public String	color_graphData21 = 					"Graph data set 21";
	public String	color_graphData22 = 					"Graph data set 22";
	public String	color_graphData23 = 					"Graph data set 23";
	public String	color_graphData3 = 						"Graph data set 3";
	public String	color_graphData4 = 						"Graph data set 4";
	public String	color_graphData5 = 						"Graph data set 5";
	public String	color_graphData6 = 						"Graph data set 6";
	public String	color_graphData7 = 						"Graph data set 7";
	public String	color_graphData8 = 						"Graph data set 8";
	public String	color_graphData9 = 						"Graph data set 9";
	public String	color_graphIconTint =	 				"Icon color for graphs";
	public String	color_headerBG = 						"Main header/toolbar background";
	public String	color_headerBG1 = 						"Header background gradient 1";
	public String	color_headerBG2 = 						"Header background gradient 2";
	public String 	color_headerBorder = 					"Color of border around header items";
	public String 	color_homepageSectionBG = 				"Background color for summary screen panels";
	public String	color_headerFG = 						"Text Color for header items incl graph in header";
	public String 	color_homeIconTint = 					"Icon color for the summary";
	public String	color_homePageAltBG = 					"Summary view alternating rows background";
	public String	color_homePageBG = 						"Summary view background";
	public String	color_homePageFG = 						"";
	public String	color_hudBG = 							"Heads-up/X-ray view background";
	public String	color_hudBG1 = 							"";
	public String	color_hudBG2 = 							"";
	public String	color_hudBorderColor = 					"Heads-up/X-ray view border";
	public String	color_hudFG = 							"Heads-up/X-ray text";
	public String	color_incomeIconTint =	 				"Icon color for income categories";
	public String	color_listBackground = 					"Lists and tables background";
	public String	color_listSelectioBG = 					"Lists and tables selected background";
	public String	color_mainDivider = 					"Color of main divider eg on summary page";
	public String	color_mainPanelBorderColor = 			"";
	public String 	color_negativeBalFG =					"text color of negative balances in summary and registers"; 
	public String	color_popoverBG = 						"Popup window background";
	public String	color_popoverBorder = 					"Popup window border";
	public String	color_popoverTriangleBG = 				"Popup window triangle/pointer";
	public String	color_positiveBalFG = 					"text color of positive balances in summary and registers";
	public String	color_registerBG1 = 					"Background of register transactions";
	public String	color_registerBG2 = 					"Background of alternating register rows";
	public String	color_registerGrid = 					"Register grid lines";
	public String	color_registerSelectedBG = 				"Register selected row background";
	public String	color_registerSelectedFG = 				"Register selected row foreground";
	public String	color_registerTextFG = 					"Register foreground text"; 
	public String	color_registerUnconfirmedIconFG = 		"Downloaded transaction indicator"; 
	public String	color_registerUnfocusedSelectedBG = 	"Register selected unfocused row";
	public String	color_reminderHomeInnerLine	= 			"Internal line separator in reminders view";
	public String	color_reminderIconTint = 				"Icon color for reminders";
	public String	color_reportBlueFG = 					"Color to be used for text when report calls for 'Blue'";
	public String	color_reportIconTint = "Icon color for reports";
	public String	color_reportRedFG =						"Color to be used for text when report calls for 'Red'"; 
	public String 	color_scrollThumb = 					"Scroll bar color";
	public String	color_secondaryTextFG = 				"Secondary text color: subtitles, descriptive text, summary section titles";
	public String	color_selectedRowGradient1 = 			"";
	public String	color_selectedRowGradient2 = 			"";
	public String	color_sidebarBackground = 				"Sidebar background";
	public String	color_sidebarHeader = 					"Text color for sidebar headers";
	public String	color_sidebarNegativeBalanceFG = 		"Sidebar negative balances";
	public String	color_sidebarPositiveBalanceFG = 		"Sidebar positive balances";
	public String	color_sidebarSecondaryTextFG = 			"Sidebar secondary text";
	public String	color_sidebarSelectedBG = 				"Sidebar selected item background";
	public String	color_sidebarSelectedFG = 				"Sidebar selected item text";
	public String	color_sidebarUFSelectedBG = 			"Sidebar selected unfocused item background";
	public String	color_tableHeaderBG = 					"Table header background";
	public String	color_tertiaryTextFG = 					"Tertiary text color, subtitles, dimmed text";
	public String	color_text =							"Color"; 
	public String	colorSelect_hueTip = 					"Click to select the hue of the color";
	public String	colorSelect_lumTip = 					"Adjust color from dark to bright";
	public String	colorSelect_satTip = 					"Adjust color from grayscale to rich color";
	public String	colorselect_label = 					"The selected color";
	public String	combine_criteria = 						"Combine Criteria";
	/**
	 * The '+' pieces are constant strings, so the compiler joins them into one value; the space at
	 * the end of each piece is what keeps the words apart after joining.
	 */
	public String	comm_error = 							"A communication or parsing error occurred.  This "+
															"could be the result of a network problem, a proxy error, "+
															"or misconfigured server.";
	public String	compounding = 							"Compounding";
	public String	confirm = 								"Please Confirm";
	public String	confirm_clear_snapshots = 				"Are you sure you want to completely clear the price history?";
	/**
	 * Tells the user to type 'yes', the same text confirm_yes holds. They are separate keys, so a
	 * translation that changes one and not the other leaves the prompt naming a word different
	 * from confirm_yes.
	 */
	public String	confirm_del_acct_book_q = 				"Deleting this file will remove all accounts in an irreversible manner.\n\n"+
															"If you would like to continue with the operation, enter 'yes' in the box below.";
	public String	confirm_del_acct_q = 					"The account you would like to delete either contains transactions "+
															"or is referenced in one or more reminders.  Deleting this account will "+
															"remove all transactions and reminders that reference this account.  "+
															"If you would like to delete this account, enter 'yes' in the box below.";
	public String	confirm_del_currencies = 				"Are you sure you'd like to delete the selected currencies?";
	/**
	 * '{currency}' is the token here, '{payee}' in confirm_del_payee, where single quotes around
	 * it are text, and '{security}' in confirm_del_security; each field names its own token.
	 */
	public String	confirm_del_currency = 					"Are you sure you'd like to delete the currency {currency}?";
	public String	confirm_del_payee = 					"Are you sure you'd like to delete the payee: '{payee}'?";
	public String	confirm_del_payment = 					"Are you sure you'd like to delete the selected payment?";
	public String	confirm_del_securities = 				"Are you sure you'd like to delete the selected securities?";
	public String	confirm_del_security = 					"Are you sure you'd like to delete {security}?";
	/**
	 * Ends with a colon and a space and has no braces token, unlike confirm_del_payee with
	 * '{payee}'; nothing in the value marks a slot, so whatever follows has to be appended after
	 * it.
	 */
	public String	confirm_del_tag	= 						"Are you sure you want to delete tag: ";
	public String	confirm_delete_acct = 					"Are you sure you want to delete account: ";
	public String	confirm_delete_addrbkentry = 			"Are you sure you want to delete the selected address book entry?";
	public String	confirm_delete_reminder = 				"Are you sure you want to delete reminder: ";
	public String	confirm_delete_txn = 					"Are you sure you want to delete this transaction?";
	public String	confirm_clear_all_auth =				"Are you sure you want to forget online passwords?";
	public String	confirm_no_match = 						"The confirmation you entered does not match the required value.";
	public String	confirm_pos_rec_cc_bal = 				"Usually credit or liability accounts have a negative balance.\n"+
															"Are you sure the balance should be positive?";
	public String	confirm_txn_changes = 					"Confirm Transaction Changes";
	/**
	 * A reply word rather than a label. confirm_del_acct_book_q and confirm_del_acct_q show the
	 * same 'yes' in quotes, and changing this value through a dictionary does not change theirs.
	 */
	public String	confirm_yes = 							"yes";
	public String	confirmed_balance = 					"Confirmed Balance";
	public String	conn_state_authorising =  				"Authorizing";
	public String	conn_state_connected =    				"Connected";
	public String	conn_state_connecting =   				"Connecting";
	public String	conn_state_disconnected = 				"Not connected";
	public String 	console_window = 						"Console Window";
	public String	console_window_title =					"Console Messages";
	/**
	 * "continue" is a Java keyword and cannot name a field, so the replacements table maps that
	 * key to "_continue"; getString("continue", d) encodes the name the same way and so finds this
	 * field and returns "Continue".
	 */
	public String	_continue =								"Continue";
	public String	copied =								"Copied";
	public String	copy_of =					 			"Copy of";
	public String	copy_to_clipboard =						"Copy";
	/**
	 * The '{x}' token here and '{number}' in copy_n_items stay literal; getString does no
	 * substitution, so both reach the caller exactly as written.
	 */
	public String	copy_x =								"Copy {x}";
	public String	copy_n_items =							"Copy {number} Items";
	public String	copy_item =								"Copy Item";
	public String	copy_to_clipboard_excel_with_bom =		"Copy to Clipboard (Encoded for Excel)";
	public String	copyright =								"";
	public String	corp_bond = 							"Corporate";
	public String	cost_basis = 							"Cost Basis";
	public String	cost_basis_invalid = 					"Cost Basis Invalid";
	public String	cost_per_share = 						"Cost/Share";
	public String	country = 								"Country";
	public String	create = 								"Create";
	public String	create_acct = 							"Create Account";
	public String	create_cat =							"Create Category";
	public String	create_init_tfr = 						"Would you like transfer the amount of this loan into an account?";
	public String	create_loan_rem = 						"Would you like to create a reminder for your loan payment at this time?";
	public String	create_new_file = 						"Create New File";
	public String	create_new_file_expl =					"Click this button to create a new set of accounts.  The accounts can "+
															"then be customized to your needs.";
	public String	create_reminder = 						"Payment Reminder...";
	public String	create_sec = 							"Create Security";
	public String	create_txn_tag = 						"Create Transaction Tag";
	public String	create_txn_tag_msg = 					"Please enter the new tag name";
	public String	create_watch_list = 					"Create Watch List";
	public String	credit_amount = 						"Credit Amount";
	public String	credit_limit = 							"Credit Limit";
	public String	credit_remaining =					 	"Credit Remaining";
	public String	crypto_level = 							"Encryption Level";
	public String	cumulative = 							"Cumulative";
	public String	curr_del =								"Remove";
	public String	curr_hist_download =					"Download";
	public String	curr_hist_title =						"Currency/Security History";
	public String	curr_new =								"New";
	public String	curr_splits = 							"Splits";
	public String	curr_type_curr = 						"Currency";
	public String	curr_type_sec = 						"Security";
	public String	currencies = 							"Currencies";
	public String	currency = 								"Currency";
	public String	currency_id = 							"Currency ID";
	public String	currency_id_exists_msg = 				"A currency type with that ID already exists";
	public String	currency_name = 						"Currency Name";
	public String	currency_num_decimal_points = 			"Max. Decimal Places";
	public String	price_display_decimals =				"Price Display Decimal Places";
	public String 	show_decimals = 						"Show Decimal Values";
	public String	currency_qty_dec_places = 				"Amount Decimal Places";
	public String	currency_price_dec_places = 			"Price Decimal Places";
	public String	currency_prefix =						"Value Prefix";
	public String	currency_rate = 						"Exchange Rate";
	public String	currency_rate_history = 				"Currency Rate History";
	public String	currency_suffix	= 						"Value Suffix";
	public String	currency_ticker = 						"Ticker Symbol";
	public String	currency_type = 						"Currency Type";
	public String	current_period =						"Current Period";
	public String	custom = 								"Custom";
	public String	custom_date = 							"Custom dates";
	public String	customer_id_num = 						"Customer ID";
	public String	customize_theme = 						"Customize...";
	public String	cutoff_date =							"Archive Transactions Before";
	public String	date_due = 								"Date Due";
	public String	date_fmt = 								"Date Format";
	public String	date_format = 							"Date Format";
	public String	day =									"Day";
	/**
	 * Seven single characters in one value, not a list of separate names; an override replaces the
	 * whole string, and nothing in this class checks its length.
	 */
	public String	day_headers =							"SMTWRFS";
	public String	days_to_sync = 							"Days to Sync";
	public String	db_blank =								"Hide Status Graph";
	public String	db_budget_status =						"Show Budget Status";
	public String	db_networth =							"Show Net Worth Graph";
	public String	debit_amount = 							"Debit Amount";
	public String	debt_payment_bal = 				"Balance";
	public String	debt_payment_clearedbal = 				"Cleared Balance";
	public String	debt_payment_currentbal =				"Current Balance";
	public String	debt_payment_fixed = 					"Fixed";
	public String	debt_payment_pctclearedbal = 			"% of Cleared Balance";
	public String	debt_payment_pctcurrentbal = 			"% of Current Balance";
	public String	debt_payment_pctbal = 			"% of Balance";
	public String	december =								"December";
	public String	decimal_char = 							"Decimal Character";
	public String	decimal_point = 						"Decimal Point";
	/**
	 * A key "decimal_point_," reaches this name because encodeVariableName replaces "_," with
	 * "_comma". Without that rule the comma would stay in the name and getDeclaredField would find
	 * no field.
	 */
	public String 	decimal_point_comma = 					"Comma (,)";
	/**
	 * From a key ending "_.": the "_." to "_dot" rewrite runs before the general '.' to '_'
	 * rewrite, which would otherwise turn the key into "decimal_point__", a name no field has.
	 */
	public String 	decimal_point_dot =						"Period (.)";
	public String	decrease = 								"Decrease";
	/**
	 * "default" is a Java keyword, hence the leading underscore from the replacements table;
	 * getString with "default" or "_default" reaches this field, since "_default" passes through
	 * encodeVariableName unchanged.
	 */
	public String	_default = 								"Default";
	/**
	 * Sixteen names joined by '|' in a single value, built from constant pieces the compiler
	 * joins. The separators are part of the text, and loadFromInfo replaces the whole value, '|'
	 * characters included.
	 */
	public String	default_account_book_names =			"Personal Finances|Business Finances|My Finances|My Money|Moolah|"+
															"Personal Accounts|Pirate Treasure|Business Accounts|All My Money|"+
															"My Bank Stuff|My Wealth|Personal Wealth|The Green Stuff|Cash Hoards|"+
															"Offshore Books|Jason Bourne's Safety Deposit Details";
	/**
	 * A file name rather than display text; it is still a public String field, so a dictionary
	 * entry with this key replaces it like any label.
	 */
	public String	default_archive_file = 					"mdarchive.md";
	public String	default_browser = 						"Default Browser";
	public String	default_category = 						"Default Category";
	public String	default_fee_category = 					"Default Fee Category";
	/**
	 * Holds a currency code, not a sentence; getString and loadFromInfo treat it like the other
	 * public String fields, so a translation dictionary with this key changes it.
	 */
	public String	default_currency =                      "USD";
	public String	default_price_rounding = 				"Default price rounding";
	public String	default_new_budget_name = 				"Budget";
	/**
	 * In source "\\t" is an escaped backslash, so the value holds a backslash followed by 't'
	 * between the four entries, not a tab character. encodeStringValue writes a dictionary value
	 * containing a backslash in exactly this doubled form.
	 */
	public String	deflt_chknum_list = 					"CkCrd\\tDep\\tTrn\\tATM";
	public String	del_msg = 								"Delete Message";
	public String	del_reminder_ques = 					"Are you sure you want to delete this reminder?";
	/**
	 * A key ending '?' maps to a name ending "_q": "del_reminders?" becomes "del_reminders_q". The
	 * '{num_reminders}' token is left as text for the caller.
	 */
	public String	del_reminders_q = 						"Are you sure you want to delete {num_reminders} reminders?";
	public String	del_sec_txt =							"Please select the security that you would like to remove";
	public String	del_sec_win = 							"Remove Security";
	public String	del_sel_txns = 							"Delete";
	public String	del_splits = 							"Delete Splits";
	public String 	also_del_security =						"Also Remove Security from File";
	public String	delete = 								"Delete";
	public String	delete___ = 							"Delete...";
	public String	delete_acct___ =						"Delete Account...";
	public String	delete_cat___ =							"Delete Category...";
	public String 	delete_attachment_message = 			"Are you sure you'd like to delete the selected attachment?";
	public String 	delete_attachment_title = 				"Delete Attachment";
	public String	delete_book___ =						"Delete...";
	public String	delete_budget_q =						"Are you sure you want to delete the selected budget?";
	public String	delete_mem_report_q = 					"Are you sure you want to delete this memorized report?";
	public String	delete_mem_graph_q = 					"Are you sure you want to delete this memorized graph?";
	public String	delete_split =							"Delete Split";
	public String	delete_txn = 							"Delete";
	/**
	 * '{num_txns}' is literal here, and the wording "(s)" covers one and many in a single value
	 * instead of a singular and plural pair of keys.
	 */
	public String	delete_txns_q = 						"Delete {num_txns} currently selected transaction(s)?";
	public String	des_crypto_option = 					"56-bit DES (Legacy)";
	public String	desc = 									"Description";
	public String	desc_memo_same_line = 					"Show memo on same line as transaction";
	public String	destination_of_funds =					"Destination";
	public String	did_save_data =	 						"Finished saving data";
	public String	diff_bet_expenses_income =				"Difference between expenses and income";
	public String	disagree = 								"I Decline";
	public String	div_inc = 								"Dividend Income";
	public String	dividend = 								"Dividend";
	public String	dling_fi_list = 						"Downloading List... Please Wait";
	public String	dling_from = 							"Downloading from";
	public String	dling_module = 							"Downloading Extension...";
	public String	dling_versions = 						"Downloading version and extension information";
	public String	done = 									"Done";
	public String	dont_adjust_rate=						"Don't automatically adjust rates or prices";
	public String	dont_bother = 							"Please don't bother me with this notice anymore";
	public String	dont_repeat = 							"Don't repeat";
	public String	down =									"Down";
	public String	download = 								"Download";
	public String	download___ =							"Download...";
	public String	install_ext_error =						"There was an error installing the extension";
	public String	download_ext_error =					"There was a problem downloading the extension";
	public String	download_sync_reset_msg = 				"The synchronization date used for downloading transactions in this account has been reset";
	public String	download_txns_for_acct = 				"Download {acct} Transactions";
	/**
	 * Three count forms of one message: this one uses '{n}' and '{acct}', while
	 * downloaded_one_txn_for_acct and downloaded_zero_txns_for_acct use only '{acct}' and spell
	 * the count in words. Separate keys let a translation give each count its own grammar.
	 */
	public String	downloaded_n_txns_for_acct =			"Downloaded {n} transactions for {acct}";
	public String	downloaded_one_txn_for_acct =			"Downloaded one transaction for {acct}";
	public String	downloaded_zero_txns_for_acct =			"Downloaded zero transactions for {acct}";
	public String	downloading_acct_x =					"Downloading {acctname}";
	public String	downloading_all_done =					"Downloading for all accounts complete.";
	public String	downloading_extension_list =			"Downloading Extension List...";
	public String	dropbox =								"Dropbox";
	public String	dropbox_auth_err = 						"Authorization Error";
	public String	dropbox_auth_msg = 						"Pelnovia will open a web page where you can authorize Pelnovia to sync using your Dropbox account.";
	public String	dropbox_auth_wait_msg =					"Waiting for authorization...";
	public String	dropbox_authorize =						"Authorize";
	public String	dropbox_connect =						"Connect";
	public String	dropbox_disconnect =					"Disconnect";
	public String	dropbox_login =							"Authorize with Dropbox";
	public String	dropbox_syncing =						"Dropbox Syncing";
	public String	dropboxapi_sync_instructions = 			"Sync by connecting to your Dropbox account. Pelnovia will "+
															"communicate with the Dropbox service if you authorise it to "+
															"access your files.";
	public String	dropboxfolder_sync_instructions = 		"Sync using the Dropbox folder on this computer. This will allow "+
															"Pelnovia to process synced data even if you're not connected "+
															"to the Internet at the time.";
	public String	duplicate_chknum = 						"Duplicate Check Number";
	public String	duplicate_txn = 						"Duplicate Transaction";
	public String	edit = 									"Edit";
	public String	edit___ = 								"Edit...";
	public String	edit_acct___ =							"Edit Account...";
	public String	edit_category___ =						"Edit Category...";
	public String	edit_budget_win_title = 				"Edit Budget";
	public String	edit_copy =								"Copy";
	public String	edit_currencies___ =					"Currencies/Exchange Rates...";
	public String	edit_currency = 						"Edit Currency";
	public String	edit_currency_win_title = 				"Currencies";
	public String	edit_custom_filter = 					"Edit Custom Filter";
	public String	edit_cut =								"Cut";
	public String	edit_history = 							"Edit History...";
	public String	edit_lots = 							"Edit Lots";
	public String	edit_paste = 							"Paste";
	public String	edit_payee_title = 						"Edit Online Payee";
	public String	edit_payment = 							"Modify Payment";
	public String	edit_payment_title = 					"Edit Online Payment";
	public String	edit_reminders_win_title = 				"Edit Reminders";
	public String	edit_script =							"Edit Script";
	public String	edit_securities___ =					"Edit Securities";
	public String	edit_securities_win_title = 			"Securities";
	public String	edit_select_all =						"Select All";
	public String	edit_them_overwrite_warning = 			"Note: changing these settings will overwrite your customized theme";
	public String	edit_theme =							"Customize Theme";
	public String	edit_txn =								"Edit Transaction";
	public String	edit_txn_tag =							"Edit Transaction Tag";
	public String	edit_txn_tag_msg =						"Please enter the new tag name";
	public String	edit_txn_tag_prompt =					"Transaction Tag";
	public String	edit_txn_tags =							"Edit Transaction Tags";
	public String	edited_txn = 							"Current Transaction";
	public String	edited_txn_description = 				"Confirm the transaction as it appears in the register.";
	public String	editlist_error =						"Please ensure all items in the list have unique names before proceeding. Blank names are not allowed.";
	public String	editlist_inuse_msg = 					"The selected item is in use and could not be deleted.";
	/**
	 * A String.format pattern with one '%s' slot, unlike the braces tokens elsewhere. A second
	 * '%s' formatted with one argument throws MissingFormatArgumentException, and a literal
	 * percent has to be written "%%".
	 */
	public String	editlist_prompt_fmt = 					"Edit selected %s";
	public String	editlist_title =						"Edit List";
	public String	email = 								"Email";
	public String	email_address = 						"E-mail Address";
	public String	empty_currency_id_msg = 				"You must enter the currency ID";
	/**
	 * The "\n\n" separates the setup explanation from the warning about a forgotten pass phrase;
	 * all pieces are constants joined at compile time into one value.
	 */
	public String	encrypt_desc = 							"To set a master password, select the check box below and enter a pass "+
															"phrase.  This phrase will be requested when opening the file. Once "+
															"you set a master password, you will also have the option to save "+
															"your online banking passwords in your file.\n\n"+
															"If you forget your pass phrase, there is no way to decrypt your data! " +
															"It is not possible to recover a forgotten pass phrase, so please use " +
															"this feature carefully.";
	public String	encrypt_file = 							"Set Master Password";
	public String	encrypt_not_available = 				"Sorry, it is not possible to encrypt your data at this time.  This "+
															"is probably because the encryption support was not installed along with "+
															"Pelnovia.\n\nIf this is a problem, please contact support@vendor.example "+
															"to resolve the issue.";
	public String	encryption___ =							"Passwords...";
	public String	encryption_error = 						"Invalid password or other decryption error";
	public String	enter_bp_acct_num = 					"Enter your account number with the payee";
	public String	enter_budget_name =						"Please enter a new name for this budget";
	public String	enter_graph_name = 						"Please enter a name for this graph";
	public String	enter_license_key = 					"Enter License";
	public String	enter_passwd =							"Please Enter Your Password";
	public String	enter_passwd_desc =						"Enter the password to decrypt this file";
	public String	enter_rpt_name =						"Please enter a name for this report";
	public String 	err_bad_mod_sig = 						"Invalid or missing signature on extension";
	public String	err_copy_report_clipboard = 			"Error copying report to clipboard";
	public String	err_internal =							"Internal Error";
	public String 	err_save_graph =						"Error saving graph";
	public String 	err_save_report = 						"Error saving report";
	public String 	err_unknown =							"Unknown Error";
	public String	error =									"Error";
	/**
	 * Ends with ": ", so a reason appended straight after it is separated from the colon;
	 * save_graph_err follows the same pattern.
	 */
	public String	error_backing_up_file = 				"Unable to save backup: ";
	public String 	error_checking_version = 				"Error checking version";
	public String	error_creating_file =					"Sorry, there was a problem creating the file";
	public String 	error_desc = 							"Error Description";
	public String 	error_getting_ext_list = 				"Error retrieving the extension list";
	public String 	error_loading_ext_file = 				"There was an error loading the extension file";
	public String	error_loading_module =					"Error loading extension";
	public String 	error_loading_msg = 					"There was an error loading your data";
	public String 	error_loading_title = 					"Error loading data";
	public String 	error_module_name = 					"There was an error loading the extension. " +
															"You may need to rename the MXT file you " +
															"downloaded to remove any version numbers. " +
															"Please try again after renaming the file. " +
															"If you need support, please contact us at " +
															"support@vendor.example.";
	public String	error_opening_file = 					"There was an error loading your file. " +
															"Please contact support at support@vendor.example " +
															"for further assistance.";
	public String 	error_saving_currency_data = 			"Error saving currency data";
	public String	error_saving_file = 					"Error saving file";
	public String 	error_saving_theme = 					"There was an error saving the theme file";
	public String	escrow = 								"Escrow";
	public String	escrow_acct = 							"Escrow Account";
	public String	escrow_pmt = 							"Escrow Payment";
	public String	ex_month = 								"Exercise Month";
	public String	exact_match =							"Match transaction dates exactly";
	public String	except_type = 							"Except Type";
	public String	exchange_as = 							"Amsterdam Stock Exchange";
	public String	exchange_ase = 							"American Stock Exchange";
	public String	exchange_ax = 							"Australian Stock Exchange";
	public String	exchange_ba =							"Buenos Aires Stock Exchange";
	public String	exchange_bc = 							"Barcelona Stock Exchange";
	public String	exchange_be =							"Berlin Stock Exchange";
	public String	exchange_bi =							"Bilbao Stock Exchange";
	public String	exchange_bm =							"Bremen Stock Exchange";
	public String	exchange_bo =							"Bombay Stock Exchange";
	public String	exchange_cbt = 							"Chicago Board of Trade";
	public String	exchange_cme = 							"Chicago Mercantile Exchange";
	public String	exchange_co =							"Copenhagen Stock Exchange";
	public String	exchange_de =							"XETRA Stock Exchange";
	public String	exchange_du =							"Dusseldorf Stock Exchange";
	public String	exchange_f = 							"Frankfurt Stock Exchange";
	public String	exchange_ha =							"Hanover Stock Exchange";
	public String	exchange_hk = 							"Hong Kong Stock Exchange";
	public String	exchange_hm =							"Hamburg Stock Exchange";
	public String	exchange_jk =							"Jakarta Stock Exchange";
	public String	exchange_kq =							"KOSDAQ";
	public String	exchange_ks =							"Korea Stock Exchange";
	public String	exchange_l =							"London Stock Exchange";
	public String	exchange_ma =							"Madrid Stock Exchange";
	public String	exchange_mc =							"Madrid SE C.A.T.S.";
	public String	exchange_mf =							"Madrid Fixed Income Market";
	public String	exchange_mi =							"Milan Stock Exchange";
	public String	exchange_mu =							"Munich Stock Exchange";
	public String	exchange_mx =							"Mexico Stock Exchange";

  // ---- from MDStrings.3 ----
  /**
   * Stores all of the Pelnovia string constants
   *
   */

  public String may = "May";
  public String md_files = "Pelnovia Files";
  public String memo = "Memo";
  public String memorize_txn = "Create Reminder from Transaction";
  public String memorized_graphs = "Memorized Graphs";
  public String memorized_reports = "Memorized Reports";
  public String merge_txn = "Merge";
  public String migrate_file_continue = "Convert and Import";
  public String migrate_file_continue_external = "Convert Only";
  public String migrate_file_internal_desc = "The file you selected will be added to your Pelnovia library and converted to the new format.  The original file will be moved to the Pelnovia backup folder.";
  public String minimize_window = "Minimize";
  public String misc_error = "I'm sorry, an error occurred.  The details of this error are below.";
  public String misc_exp = "Misc. Investment Expense";
  public String misc_inc = "Misc. Investment Income";
  public String missing_field = "A required field is missing.  Please fill in all required fields.";
  public String missing_r_desc = "Please enter a description for this reminder.";
  public String missing_r_desc_title = "Missing Description";
  public String mixed_interval_budget = "Mixed Intervals (old style)";
  public String mixed_cost_basis = "Mixed cost basis";
  /**
   * One of seven short weekday fields named with "_s": mon_s, tue_s, wed_s, thu_s, fri_s, sat_s
   * and sun_s, spread through the class rather than grouped; lookups are by name, so their
   * placement has no effect.
   */
  public String mon_s = "Mon";
  public String devcon = "Developer Console";
  public String month = "Month";
  public String month_to_date = "Month to date";
  public String monthly_pmt = "Payment Amount";
  public String more = "more";
  /**
   * From a key "more...": each '.' becomes '_', so more and more___ are two fields, with the texts
   * "more" and "more...".
   */
  public String more___ = "more...";
  public String more_fields = "More Fields";
  public String motif_laf = "Motif";
  public String moveDown = "Move Down";
  public String moveUp = "Move Up";
  public String move_file_from_dropbox = "Move to Local Folder";
  public String move_file_from_dropbox_msg = "Your file seems to be in a shared folder. We strongly recommend moving your file to this computer and using Pelnovia's built-in syncing to share across computers and devices.";
  public String move_internal_storage_failed = "There was an error importing the file, please try again.";
  /**
   * The HTML markup with <br> tags lives inside the value, and getString hands it over unchanged;
   * move_internal_storage_title and move_internal_storage_failed hold the title and failure texts.
   */
  public String move_internal_storage_message = "<html>You have selected a file to add to your Pelnovia Library.<br>The original file will be moved into the Pelnovia Archive folder.<br><br>Would you like to continue?</html>";
  public String move_internal_storage_title = "Convert and Import File";
  /**
   * The arrow is built from plain characters, "<-" at the start here and "->" at the end of
   * move_right_item; both are part of the text.
   */
  public String move_left_item = "<- Move Left";
  public String move_right_item = "Move Right ->";
  public String move_txn = "Move To Other Account";
  public String msg_from = "From";
  public String msg_subj = "Subject";
  public String msg_to = "To";
  public String multiple_selections = "Multiple Selections";
  public String multiple_selections_description = "Confirms all selected transactions in the state they were in as downloaded";
  public String multiple_txns_selected = "- Multiple Transactions Selected -";
  public String mun_bond = "Municipal";
  public String mutualSubType_US = "U.S. Stocks";
  public String mutualSubType_balanced = "Balanced / Targeted";
  public String mutualSubType_bond = "Bond";
  public String mutualSubType_etf = "Exchange Traded Fund";
  public String mutualSubType_intl = "International Stocks";
  public String mutualSubType_money = "Money Market";
  public String n_total = "Net Total";
  /**
   * '{count}' stays literal; this counted form sits apart from one_unconfirmed_txn, which has no
   * token.
   */
  public String n_unconfirmed_txns = "{count} Unconfirmed Transactions";
  public String name = "Name";
  public String nasdaq = "NASDAQ";
  public String net_worth = "Net Worth";
  public String netsync = "Download Information";
  public String netsync_at_startup = "Download Exchange Rates at Startup";
  public String netsync_wait = "Downloading exchange rates";
  public String network_error = "There was an error communicating with the server.  This could be the result of a network problem, or the server may be offline or not responding.  Please try the operation again later.";
  /**
   * "new" is a Java keyword, so the replacements table maps it to "_new"; new___ comes from a
   * different key, "new...", which is not in the table and becomes "new___" through the '.'
   * rewrite.
   */
  public String _new = "New";
  public String new___ = "New...";
  public String new_account = "New Account";
  public String new_account_book = "New Account Set";
  public String new_account_name = "New Account";
  public String new_account_url_text = "Enter the web address you use to download OFX/QFX/QIF files for this account.\nThis information will be stored in the settings for this account.";
  public String new_account_url_title = "Enter Website";
  public String new_acct___ = "New Account...";
  public String new_basic_reminder_on_date = "Create General Reminder on {date}";
  public String new_bond_win = "New Bond";
  public String new_budget = "New Budget";
  public String new_category = "New Category";
  public String new_category_name = "New Category";
  public String new_cd_win = "New CD";
  public String new_check_tag = "New Check Tag";
  public String new_currency_win_title = "New Currency";
  public String new_fi = "New Connection";
  /**
   * Holds a classpath resource path, not display text, and new_file_contents1 holds a second one.
   * The digit matches new_file_desc0 and new_file_type0; a dictionary entry with this key would
   * replace the path like any label.
   */
  public String new_file_contents0 = "/com/pelnovia/apps/md/view/resources/default_home.accts";
  public String new_file_contents1 = "/com/pelnovia/apps/md/view/resources/default_basic_home.accts";
  public String new_file_currency = "Primary Currency";
  public String new_file_desc = "Description";
  public String new_file_desc0 = "(Recommended)  This template contains one checking account and most common income and expense categories.";
  public String new_file_desc1 = "This template has a minimal set of categories, which is useful if you're importing data from another app, or if you'd just like to keep things simple.";
  public String new_file_from_import = "Import File...";
  public String new_file_from_import_expl = "Click this button to create a new set of accounts by importing a Pelnovia supported file.";
  public String new_file_header = "Create a New File";
  public String new_file_inv_acct_name = "Invalid account name";
  public String new_file_inv_acct_type = "Invalid account type";
  public String new_file_inv_curr_type = "Invalid currency type";
  public String new_file_location = "File Location";
  public String new_file_type = "File Type";
  public String new_file_type0 = "Standard Account Set";
  public String new_file_type1 = "Minimal Account Set";
  public String new_file_win_title = "New File";
  public String new_invest_txn_win = "New Investment Transaction";
  public String new_manual_fi = "Advanced Setup";
  public String new_msg = "New Message";
  public String new_mutual_win = "New Mutual Fund";
  public String new_payee = "Create Payee";
  public String new_payee_title = "Create New Payee";
  public String new_script = "New Script";
  public String new_script_title = "Save New Script File";
  public String new_sec_win = "New Security";
  public String new_split = "New Split";
  public String new_stock_win = "New Stock";
  public String new_transaction = "New Transaction";
  public String new_transaction_on_record = "Auto-create New Transactions";
  public String new_txn_reminder_on_date = "Create Transaction Reminder on {date}";
  public String new_version = "New version available!";
  public String new_watch_list_win = "New Watch List";
  public String newextavail = "There are some new extensions available:";
  public String next = "Next";
  public String next_check_num = "Next Check #";
  public String no = "No";
  public String noBudget = "Not in budget";
  public String noCategory = "Invalid Category";
  public String noEndDate = "No End Date";
  public String no_bdgt_selected = "No Budget Selected";
  public String no_investment_cash_found = "No investment cash found...";
  public String no_security_accounts_found = "No security accounts found...";
  public String no_checks_to_print = "No checks need to be printed";
  public String no_dldr_for_currtype = "Sorry, no downloaders are currently available for this item";
  public String no_emails = "No, I do not want to receive any e-mail.";
  public String no_fields_err = "Please select at least one field to import";
  public String no_file_opened_error = "You do not have a file open";
  public String no_files_selected = "No Files Selected";
  public String no_folder_selected = "No Folder Selected";
  public String no_new_online_txns = "Your account is currently up to date";
  public String no_online_banking_test = "Sorry, online banking has been disabled in \nthis version of Pelnovia.  Please visit \nhttps://vendor.example for information on when \nonline banking will be available";
  public String no_sec_selected_err = "You must first add a security";
  public String no_security_q = "No securities are associated with this account.  Would you like to add one now?";
  public String no_sells = "There are no stock sales to be matched.";
  public String no_shares_date = "There were no shares in this account prior to this sell date.  Please check the date of this transaction.";
  public String no_syncable_files_found = "No synced documents were found";
  public String no_txns = "There are no transactions for this account.";
  public String no_txns_selected = "No transactions are selected";
  public String all = "All";
  public String none = "None";
  public String none_of_the_above = "None of the above";
  public String notes = "Notes";
  public String nothing_to_download_msg = "There are no accounts to be downloaded";
  public String nothing_to_graph = "There is nothing to graph!";
  public String nothing_to_print = "There is nothing to print.";
  public String nothing_to_report = "There is nothing to report!";
  public String nothing_to_graph_report_not_available = "Report/Graph not available in this version of Pelnovia!";
  public String november = "November";
  public String null_pointer_exception = "An unexpected error occurred";
  public String num_payments = "Number of Payments";
  /**
   * '{num}' is the only token; the rest of the value, including the two spaces after the colon,
   * reaches the caller unchanged.
   */
  public String num_txns_left_in_demo = "Demo mode:  You may manually enter {num} more transactions as part of your free trial";
  public String num_years = "Number of Years";
  public String number_accounts = "#accts";
  public String number_splits = "#splits";
  public String nxt_pmt = "Next Payment";
  public String nyse = "NYSE";
  public String observe_bp_window = "Observe Online Payment Date Restrictions";
  public String october = "October";
  public String of_string = "of";
  public String of_the_month = "...of the month";
  public String ofc = "Open Financial Connectivity (OFC)";
  public String ofx = "Open Financial Exchange (OFX)";
  public String ofx_acct_type_cc = "Credit Card";
  public String ofx_acct_type_checking = "Checking";
  public String ofx_acct_type_lineofcredit = "Line of Credit";
  public String ofx_acct_type_loc = "Line of Credit";
  public String ofx_acct_type_moneymkt = "Money Market";
  public String ofx_acct_type_savings = "Savings";
  public String ofx_app_id = "OFX Application ID";
  public String ofx_app_version = "OFX App Version";
  /**
   * First of three fragments around two numbers: ofx_bad_pin1 + 4 + ofx_bad_pin2 + 32 +
   * ofx_bad_pin3 reads "Your password must be between 4 and 32 characters". The first two
   * fragments carry the edge spaces, and the third starts with its own.
   */
  public String ofx_bad_pin1 = "Your password must be between ";
  public String ofx_bad_pin2 = " and ";
  public String ofx_bad_pin3 = " characters";
  public String ofx_bank_fid = "OFX Institution ID";
  public String ofx_bank_id = "Routing Number";
  public String ofx_bank_org = "OFX Institution Org";
  public String ofx_bank_url = "OFX Connection URL";
  public String ofx_billpayment = "Bill Payment";
  public String ofx_broker_id = "Broker ID";
  public String ofx_changing_pin = "Requesting PIN Change...";
  public String ofx_chg_pin_desc = "To change your password, enter your current password/PIN below then enter your new password twice.";
  public String ofx_getting_fi_prof = "Retrieving financial institution profile...";
  public String ofx_manual_setup_html = "<html><b>WARNING: Advanced setup can cause connection problems if the incorrect settings are applied.  Please only use this form if specifically requested by a Pelnovia customer support person.  If you need assistance, please email us at support@vendor.example</b><br /><br />Enter the information for the OFX connection.  Make absolutely sure that the URL is the actual URL for your financial institution's OFX server.  If an error is made in this field, it could compromise the security of your account.</html>";
  public String ofx_newpass = "New Password";
  public String ofx_newpass2 = "Confirm";
  public String ofx_olbanking = "Online Banking";
  public String ofx_oldpass = "Current Password";
  public String ofx_pin_mismatch = "You entered two passwords that do not match";
  public String ofx_realm = "Signon Realm";
  public String ofx_signup_done = "Pelnovia now has most of the information needed to connect to your financial institution for this account.  Click the 'Finish' button below to complete the process.\n";
  public String ofx_signup_needs_pin_chg = "Your financial institution requires that you change your password before accessing your accounts.";
  public String ofx_userid = "User ID";
  public String ofx_win_title = "Online Account Access";
  public String ok = "OK";
  public String ol_avail_bal = "Available Balance";
  public String ol_ledger_bal = "Ledger Balance";
  /**
   * Two tokens, '{matched_desc}' and '{matched_cat}', with single quotes around them as text;
   * olb_accept_suggestions is the wording for several selected transactions and has no tokens.
   */
  public String olb_accept_suggestion = "Confirm description '{matched_desc}' and category '{matched_cat}'";
  public String olb_accept_suggestions = "Confirm suggestions for all selected transactions";
  public String olb_acct_not_found = "No online account was available or selected";
  public String olb_acct_type_mismatch = "The type of the online account is not compatible with the type of Pelnovia account";
  public String olb_best_match = "Best Match";
  public String olb_by_addr = "By Address";
  public String olb_by_id = "By ID";
  public String olb_change_pin = "Change PIN";
  public String olb_chg_conn = "Change...";
  public String olb_conn = "Set Up Online Banking";
  public String olb_correction_to = "Correction";
  public String olb_del_connection = "Remove";
  public String olb_delete_txn = "Delete";
  public String olb_disconnect = "Disable...";
  public String olb_disconnect_q = "Are you sure you want to disable online\nbanking for this account?";
  public String olb_enroll_msg1 = "To enroll in online financial services, please contact\nyour bank using the information below.  Once you have received\nyour user ID and password, click the 'Next' button to continue.";
  public String olb_enroll_web = "To enroll in online financial services, please open the\nURL below in your web browser.  Once you have received\nyour user ID and password, click on the 'Next' button\nto continue.";
  public String olb_exact_match = "Exact Match";
  public String olb_fi_addr = "Address";
  public String olb_fi_citystate = "City, State";
  public String olb_fi_ctry = "Country";
  public String olb_fi_cust_svc_phone = "Customer Service Phone";
  public String olb_fi_dateup = "Last Updated";
  /**
   * The "\n \n" leaves a single space on the line between the paragraphs; that space and both
   * breaks are part of the value.
   */
  public String olb_fi_lookup_instruct = "First, make sure that you are connected to the internet.\n \nThen enter all or part of the name of your financial institution in the field below and click on the 'Lookup' button.  To display all supported financial institutions, leave the entry field blank and click on the 'Lookup' button.";
  public String olb_fi_lookup_instruct2 = "If your institution is displayed in the list above,\nselect it and click the 'Next' button.  Before continuing\nto the next step, Pelnovia will contact the institution's\nservers in order to retrieve their capabilities.  This may\ntake a minute or two, so please be patient.";
  public String olb_fi_name = "Name";
  public String olb_fi_tech_svc_phone = "Technical Service Phone";
  public String olb_fi_url = "URL";
  public String olb_fi_zip = "Postal Code";
  public String olb_fitable_accesstype = "Protocol";
  public String olb_fitable_finame = "Name";
  public String olb_fitable_fitype = "Type";
  public String olb_lookup_fi = "Lookup";
  public String olb_match_correction = "Correction to '{matched_desc}' and category '{matched_cat}' on {matched_date}";
  public String olb_match_deletion = "Deletion of '{matched_desc}' and category '{matched_cat}' on {matched_date}";
  /**
   * olb_match_option and olb_matched_option hold identical text with four tokens; as separate keys
   * they can still be translated differently.
   */
  public String olb_match_option = "Merge '{orig_desc}' with '{matched_desc}' and category '{matched_cat}' on {matched_date}";
  public String olb_matched_option = "Merge '{orig_desc}' with '{matched_desc}' and category '{matched_cat}' on {matched_date}";
  public String olb_msg_set_not_supported = "This online service doesn't support banking at this time";
  public String olb_new_conn_expl = "To change the financial institution for this account, click on the 'Change' button below.  Click the 'Disable...' button to remove online access for this account.  Click the 'Refresh' button to reload the information associated with this financial institution.";
  public String olb_new_connection = "Select a Financial Institution";
  public String olb_new_txn = "New Transaction (No Match)";
  public String olb_no_match = "No Match";
  public String olb_payment_description = "Please enter the payment details";
  public String olb_possible_match = "Possible Match";
  public String olb_refresh_fi = "Refresh";
  public String olb_reject_suggestion = "Revert to original description '{orig_desc}'";
  public String olb_reject_suggestions = "Revert to downloaded names and categorizations";
  public String olb_reset_sync = "Reset Sync Date";
  public String olb_service = "Online Banking Service";
  public String olb_setup = "Set Up Online Banking";
  public String olb_signup_wizard = "Online Banking Signup";
  public String olb_similar_option = "Change description from '{orig_desc}' to '{matched_desc}' and category '{matched_cat}'";
  public String olb_similar_prev_txn = "Similar Payee";
  public String olb_wiz_retrieve_fi = "Retrieve Information";
  public String olb_wiz_youchose1 = "You chose the following financial institution:";
  public String olb_wiz_youchose2 = "Please make sure that your computer is connected to the\ninternet, then click on the 'Retrieve Information'\nbutton below.";
  public String olbp_conn = "Set Up Online Bill Payment";
  /**
   * Ends with ": " so a date appended after it stands apart from the colon.
   */
  public String olbp_date_too_early = "More time is required to process this payment.  The earliest possible payment date is: ";
  public String olbp_disconnect_q = "Are you sure you want to disable online\nbill payment for this account?";
  public String olbp_msg_set_not_supported = "This online service doesn't support bill payment";
  public String olbp_service = "Online Bill Payment Service";
  public String olbp_setup = "Set Up Online Bill Payment";
  public String olbp_signup_wizard = "Online Bill Payment Signup";
  public String olemail_msg_set_not_supported = "This online service doesn't support messaging";
  public String one = "One";
  public String one_line_mode = "Single Line Mode";
  public String onlbp_instr = "Select a payee or add a new payee to the list.";
  public String online_acct_bp_not_configured = "The selected account has not yet been\nconfigured for online bill payment.";
  public String online_acct_not_configured = "The selected account has not yet been\nconfigured for online banking.";
  public String online_all_txns_processed = "All transactions have been processed";
  public String online_amt_sign_overrides_txntype = "Ignore Transaction Types in Favor of Amount Signs";
  public String online_auth = "Online Banking Authentication";
  public String online_auth_anonymous = "Anonymous";
  public String online_auth_fixed = "Password/PIN";
  public String online_auth_hwtoken = "Hardware Token";
  public String online_auth_onetime = "One-time password";
  public String online_auth_type = "Authentication Type";
  public String online_billpay = "Pay Bills Online";
  public String online_bills_title = "Online Bill Payment";
  public String online_confirm_sel_txns = "Confirm Selected New Transactions";
  public String online_connect_to = "Connect To: ";
  public String online_connections = "Connections";
  public String online_downloading_txns = "Downloading Transactions...";
  /**
   * online_error_code, online_error_expl and online_error_msg each end with a space, so a server
   * value or explanation appended straight after is separated from the text.
   */
  public String online_error_code = "The error code reported by the server was: ";
  public String online_error_expl = "In English, this usually means ";
  public String online_error_msg = "The message reported by the server was: ";
  public String online_error_start = "There was an error communicating with your financial institution.  The details of this error are below.";
  public String online_error_title = "Online Error";
  public String online_menu = "Online";
  public String online_payees_title = "Online Payee List";
  public String online_removing_payee = "Removing payee...";
  public String online_retrieve_txns = "Update";
  public String online_submitting_payee = "Submitting payee...";
  public String online_submitting_pmt = "Submitting payment...";
  public String online_transfer = "Transfer Funds";
  public String online_txn_corrxn = "Correction for existing transaction";
  public String online_txn_delete = "DELETE transaction update!";
  public String online_txn_match_desc = "Matches existing transaction: ";
  public String online_txn_new_desc = "New transaction";
  public String online_update = "Download Transactions...";
  public String online_update_all = "Download All Accounts";
  public String online_update_txns_title = "Online Transactions";
  public String online_updating_payee = "Updating payee...";
  public String open = "Open";
  public String open___ = "Open...";
  public String open_existing_book = "Open an existing Account Set";
  public String open_file = "Open Existing File...";
  public String open_file_expl = "Click this button to load a previously created set of accounts from a file.";
  public String open_most_recent = "Re-open Last File";
  public String open_new_win = "Open in New Window";
  public String open_new_window = "Open New Window";
  public String open_other = "Open other...";
  public String open_recent = "Open Recent";
  public String open_script = "Open Script";
  public String open_script_title = "Open Script File";
  public String open_sync_new_local = "Create a new file on this device";
  public String open_sync_text_dropbox = "Open an existing data set that is synced to your Dropbox account or local Dropbox folder (if available)";
  public String open_sync_text_folder = "Open an existing data set that is synced using a folder that you specify";
  public String open_synced_file = "Open Synced File";
  public String no_sync_folder_found = "No sync folder was found, or at least it wasn't possible to display it";
  public String show_files_folders = "Files and Folders";
  public String general = "General";
  public String open_this_window = "Open This Window";
  public String open_website = "Open Account Website";
  public String optionSubType_incentive = "Incentive";
  public String optionSubType_nonqual = "Nonqualified";
  public String option_price = "Stock Price";
  /**
   * Three tokens, '{orig_date}', '{orig_desc}' and '{orig_memo}', each group separated by two
   * spaces; the label words before them are part of the value.
   */
  public String orig_oltxn_label = "Original date: {orig_date}  description: {orig_desc}  memo: {orig_memo}";
  public String original_memo = "Original Memo";
  public String original_payee = "Original Payee";
  public String otc = "OTC";
  public String other = "Other";
  public String otherSubType_gold = "Gold";
  public String otherSubType_oil = "Oil";
  public String otherSubType_realestate = "Real Estate";
  public String outOfDate = "Out of date";
  /**
   * A String.format pattern with three '%s' cells for one table row, one fewer than
   * budgetAmountTip_format, and no table tag of its own; a fourth '%s' formatted with three
   * arguments throws MissingFormatArgumentException.
   */
  public String outOfDateTip_format = "<tr><td>%s</td><td>%s</td><td>%s</td></tr>";
  public String outbox = "Outbox";
  public String outgoing_olp = "Outgoing Online Payments";
  /**
   * The letter V, which occurs in over_text's "Over". The two are separate keys, so overriding
   * over_text leaves this letter as it is.
   */
  public String over_mnemonic = "V";
  public String over_text = "Over";
  public String overdue = "Overdue";
  public String overdue_items = "Overdue Items";
  public String overwrite_theme_conf_text = "Customizing this theme will overwrite the settings in the existing custom theme with those from {theme}";
  public String overwrite_theme_conf_title = "Overwrite Custom Theme";
  public String p_b_destroy_msg1 = "Keep up to";
  public String p_b_destroy_msg2 = "days of backup files";
  public String p_b_destroy_u = "Infinity";
  public String p_bkup_no = "Do not perform backups";
  public String p_bkup_s_l = "Separate backup folder";
  public String p_total = "Period Total";
  /**
   * Ends with ": " so a page number appended directly is separated from the colon.
   */
  public String page = "Page: ";
  public String parent_acct = "Parent Account";
  public String parent_cat = "Parent Category";
  public String parse_error = "Invalid entry";
  public String password = "Password";
  public String password_confirm = "Confirm";
  public String password_pin = "Password/PIN";
  public String payee = "Payee";
  public String payee_id = "Payee ID";
  public String payees = "Payees";
  public String payment_plan = "Payment Plan";
  public String pending_txns_msg = "You have unconfirmed downloaded transactions";
  public String period = "Period";
  public String periodically_autosave = "Periodically Autosave";
  public String phone = "Phone";
  public String phone_number = "Phone Number";
  public String please_confirm = "Please Confirm";
  public String please_wait = "Please wait...";
  public String pls_enter_passwd = "Please enter a password to encrypt this file";
  public String pmt_amount = "Amount of P & I Payments";
  public String pmt_balance = "Balance";
  public String pmt_calc = "Payment Calculator";
  public String pmt_interest = "Interest";
  public String pmt_num = "Payment#";
  public String pmt_or_dep_q = "Is this a payment or a deposit?";
  public String pmt_principal = "Principal";
  public String pmt_total = "Total Paid";
  public String pmt_total_int = "Total Interest Paid";
  public String pmt_win = "Online Payment";
  public String pmt_xtra_princ = "Extra Principal";
  public String pmts_per_year = "Payments per Year";
  public String png_files = "PNG Files";
  public String pnts_vs_rate = "Points vs. Rates";
  /**
   * First of five fragments around four values: advice0 + 5 + advice1 + 3 + advice2 + "Scenario A"
   * + advice3 + "Scenario B" + advice4 gives "If you plan on keeping this loan for more than 5
   * years and 3 months, then you will be better off with Scenario A, otherwise your best choice is
   * Scenario B." The last fragment is only the closing period.
   */
  public String pnts_vs_rate_advice0 = "If you plan on keeping this loan for more than ";
  public String pnts_vs_rate_advice1 = " years and ";
  public String pnts_vs_rate_advice2 = " months, then you will be better off with ";
  public String pnts_vs_rate_advice3 = ", otherwise your best choice is ";
  public String pnts_vs_rate_advice4 = ".";
  public String portion_text = "Portion";
  public String potential_duplicate_txns = "Merge Choices";
  public String potential_duplicate_txns_description = "Merges the downloaded transaction with the duplicate in the register.";

  // ---- from MDStrings.4 ----
  /**
   * User-interface string constants: preference, printing, reminder, report, registration,
   * reconciliation, redo, sync, security and related display strings, each as a public field.
   */

  // -----------------------------------------------------------------
  // Preferences
  public String pref_acct_bg_col             = "Account Bar Background";
  public String pref_acct_fg_col             = "Account Bar Foreground";
  public String pref_autocommit_reminders    = "Auto-commit Reminders (applies to current file on this computer)";
  public String pref_sync_mobile_data        = "Sync data with mobile devices (applies to current file on this computer)";
  public String pref_backup                  = "Backups";
  public String pref_cal_overdue_rmdr_col    = "Overdue Reminder Color in Calendar";
  public String pref_cal_past_rmdr_col       = "Past Reminder Color in Calendar";
  public String pref_cal_rmdr_col            = "Reminder Color in Calendar";
  public String pref_checkPrint              = "Check Printing";
  public String pref_col_chooser             = "Color Chooser";
  public String pref_colors                  = "Colors";
  public String pref_general                 = "General";
  public String pref_appearance              = "Appearance";
  public String pref_header                  = "Preferences";
  public String pref_homepage                = "Summary Page";
  public String pref_hp_altbg_col            = "Alternating Background";
  public String pref_hp_bg_col               = "Homepage Background";
  public String pref_network                 = "Network";
  public String pref_print                   = "Printing";
  public String pref_txn_edit_bg_col         = "Transaction Edit Background";
  public String pref_txn_list1_bg_col        = "Transaction List Background 1";
  public String pref_txn_list2_bg_col        = "Transaction List Background 2";
  public String pref_txn_list2_fut_col       = "Future Transaction Background 2";
  public String pref_txn_list_fut_col        = "Future Transaction Background";
  public String preferences___               = "Preferences...";
  public String preview_text                 = "Preview";
  public String previous                     = "Previous";
  public String primary_currency_type        = "Primary Currency Type";
  public String principal_rem                = "Principal Remaining";

  // -----------------------------------------------------------------
  // Printing
  public String print_all_checks             = "Print";
  public String print_api                    = "Printing Method";
  public String print_cal                    = "Print Calendar";
  public String print_checks                 = "Print Checks";
  public String print_checks___              = "Print Checks...";
  /**
   * Two constant pieces joined at compile time; the two spaces before the second sentence sit at
   * the end of the first piece.
   */
  public String print_font_desc              = "Please select a font and size from the list below.  " +
    "This font will be used when printing reports, checks, or lists of transactions.";
  public String print_graph_title            = "Print Pelnovia Graph";
  public String print_page_setup             = "Page Setup...";
  public String print_test_check             = "Print Test Page";
  public String print_transactions           = "Print Transactions";

  /**
   * Check layout labels come in X and Y pairs under two naming styles: printadj_accountX says
   * "Stub: Account X", printadj_stub_acct_x says "Stub Account X". They are different keys with
   * different texts, so each needs its own dictionary entry to change.
   */
  public String printadj_accountX            = "Stub: Account X";
  public String printadj_accountY            = "Stub: Account Y";
  public String printadj_address_X           = "Check Address X";
  public String printadj_address_Y           = "Check Address Y";
  public String printadj_amount1numX         = "Stub: Amount 1 X";
  public String printadj_amount1numY         = "Stub: Amount 1 Y";
  public String printadj_amount2numX         = "Stub: Amount 2 X";
  public String printadj_amount2numY         = "Stub: Amount 2 Y";
  public String printadj_amtnumlocX          = "Amount Num X";
  public String printadj_amtnumlocY          = "Amount Num Y";
  public String printadj_amttextlocX         = "Amount Text X";
  public String printadj_amttextlocY         = "Amount Text Y";
  public String printadj_botmarg             = "Bottom Margin";
  public String printadj_categoryX           = "Stub: Category X";
  public String printadj_categoryY           = "Stub: Category Y";
  public String printadj_datelocX            = "Date X";
  public String printadj_datelocY            = "Date Y";
  public String printadj_leftmarg            = "Left Margin";
  public String printadj_memoX               = "Stub: Memo X";
  public String printadj_memoY               = "Stub: Memo Y";
  public String printadj_memolocX            = "Memo X";
  public String printadj_memolocY            = "Memo Y";
  /**
   * Same words as checks_per_page with different capitals, "per" against "Per"; the two fields are
   * independent keys.
   */
  public String printadj_num_checks          = "Checks per Page";
  public String printadj_payeelocX           = "Payee X";
  public String printadj_payeelocY           = "Payee Y";
  public String printadj_rightmarg           = "Right Margin";
  public String printadj_showaddress         = "Show Address";
  public String printadj_showbothvouchers    = "Print Both Vouchers";
  public String printadj_showmemo            = "Show Memo Field";
  public String printadj_stub_acct_x         = "Stub Account X";
  public String printadj_stub_acct_y         = "Stub Account Y";
  public String printadj_stub_amt_x          = "Stub Amount X";
  public String printadj_stub_amt_y          = "Stub Amount Y";
  public String printadj_stub_cat_x          = "Stub Category X";
  public String printadj_stub_cat_y          = "Stub Category Y";
  public String printadj_stub_date_x         = "Stub Date X";
  public String printadj_stub_date_y         = "Stub Date Y";
  public String printadj_stub_memo_x         = "Stub Memo X";
  public String printadj_stub_memo_y         = "Stub Memo Y";
  public String printadj_stub_payee_x        = "Stub Payee X";
  public String printadj_stub_payee_y        = "Stub Payee Y";
  public String printadj_stub_size           = "Stub Size";
  public String printadj_topmarg             = "Top Margin";
  public String printadj_v_datelocX          = "Stub: Date X";
  public String printadj_v_datelocY          = "Stub: Date Y";
  public String printadj_v_p_a_X             = "Voucher Address X";
  public String printadj_v_p_a_Y             = "Voucher Address Y";
  public String printadj_v_payeelocX         = "Stub: Payee X";
  public String printadj_v_payeelocY         = "Stub: Payee Y";

  /**
   * Three fragments around two check numbers: error1 + 101 + error2 + 150 + error3 gives "Error:
   * The check number must be", a line break, then "between 101 and 150". error3 is empty, so it
   * adds nothing in English, but as its own key it can carry trailing words in a translation.
   */
  public String printchk_first_err_error1    = "Error:  The check number must be\nbetween ";
  public String printchk_first_err_error2    = " and ";
  public String printchk_first_err_error3    = "";
  public String printchk_first_err_num       = "First Incorrectly Printed Check";
  /**
   * text1 + 101 + text2 + 108 + text3 reads "If checks 101 through 108 printed correctly, click OK
   * to continue.  Otherwise, ..."; text3 starts with a space so the number and "printed" stay
   * apart.
   */
  public String printchk_first_err_text1     = "If checks ";
  public String printchk_first_err_text2     = " through ";
  public String printchk_first_err_text3     = " printed correctly, click OK to continue.  " +
    "Otherwise, type the number of the first check which printed incorrectly and then click OK.";

  public String printchk_print_hdr           = "Pelnovia Checks";
  public String printchk_select_checks       = "Select checks to print";
  public String printchk_verify              = "Verify Printed Checks";
  public String printreg_print_hdr           = "Pelnovia Check Register";

  public String processed                    = "Processed";

  public String product_info                 = "Would you be interested in receiving occasional " +
    "information relating to this product.";

  public String proxy_host                   = "Host";
  public String proxy_port                   = "Port";
  public String put                          = "Put";
  public String python_snippet               = "Python Snippet";

  // -----------------------------------------------------------------
  // QEM import
  public String qem_import_title             = "Converting Quicken\u00AE Essentials for Mac to Pelnovia\u00AE";
  public String qem_reading_from             = "Reading from:";

  // -----------------------------------------------------------------
  // QIF import and export
  public String qif                          = "Quicken(TM) Interchange Format (QIF)";
  public String qif_datefmt                  = "Date Format";
  public String qif_datefmt_auto             = "Automatic";

  public String qif_err_nofilename           = "You have not chosen an output file";

  public String qif_export_error             = "Error exporting to file";
  public String qif_file_source              = "File Source";
  public String qif_import_error             = "Error reading file";

  public String quarter_to_date              = "Quarter to date";
  public String question                     = "Question";
  public String quit                         = "Quit";

  // -----------------------------------------------------------------
  // Reminders
  public String r_add_basic                  = "New General Reminder";
  public String r_add_txn                    = "New Transaction Reminder";
  public String r_annually                   = "Annually";
  /**
   * r_auto_commit_1 + 3 + r_auto_commit_2 reads "Auto-commit 3 days before scheduled"; the
   * trailing space of the first and the leading space of the second separate the number.
   */
  public String r_auto_commit_1              = "Auto-commit ";
  public String r_auto_commit_2              = " days before scheduled";
  public String r_b_ack                      = "Acknowledge";
  public String r_b_defer                    = "Defer Reminder";

  public String r_b_description1             = "Backup File";
  public String r_b_description2             = "Autosave File";
  /**
   * r_b_msg1 and r_b_msg2 surround a file name and have no edge spaces, unlike the bad_field_
   * fragments; any spacing between them and the name comes from outside these values.
   */
  public String r_b_msg1                     = "The file";
  public String r_b_msg2                     = "is corrupt or missing.  It can be restored from a backup.  Please select one from the following.";
  public String r_b_title                    = "Restore Backup";

  public String r_daily                      = "Daily";
  public String r_desc                       = "Description";
  public String r_e_1                        = "Repeat every";
  public String r_e_2                        = "days";
  public String r_e_y                        = "Repeat every year";
  public String r_edit                       = "Edit Reminder";
  public String r_f                          = "Starting on";
  public String r_gen_editwin                = "Edit General Reminder";
  public String r_l                          = "Last day: stop repeating on";
  public String r_m                          = "Repeat on the";
  /**
   * Thirty-one ordinal day labels run in string-sort order, 1, 10 to 19, 2, 20 to 29, 3, 30, 31,
   * then 4 to 9. The number in each name matches the ordinal in its value, and lookups go by name,
   * so the order has no effect.
   */
  public String r_m_1                        = "1st";
  public String r_m_10                       = "10th";
  public String r_m_11                       = "11th";
  public String r_m_12                       = "12th";
  public String r_m_13                       = "13th";
  public String r_m_14                       = "14th";
  public String r_m_15                       = "15th";
  public String r_m_16                       = "16th";
  public String r_m_17                       = "17th";
  public String r_m_18                       = "18th";
  public String r_m_19                       = "19th";
  public String r_m_2                        = "2nd";
  public String r_m_20                       = "20th";
  public String r_m_21                       = "21st";
  public String r_m_22                       = "22nd";
  public String r_m_23                       = "23rd";
  public String r_m_24                       = "24th";
  public String r_m_25                       = "25th";
  public String r_m_26                       = "26th";
  public String r_m_27                       = "27th";
  public String r_m_28                       = "28th";
  public String r_m_29                       = "29th";
  public String r_m_3                        = "3rd";
  public String r_m_30                       = "30th";
  public String r_m_31                       = "31st";
  public String r_m_4                        = "4th";
  public String r_m_5                        = "5th";
  public String r_m_6                        = "6th";
  public String r_m_7                        = "7th";
  public String r_m_8                        = "8th";
  public String r_m_9                        = "9th";
  public String r_m_every                    = "Every";
  public String r_m_every_fourth             = "Every Fourth";
  public String r_m_every_other              = "Every Other";
  public String r_m_every_sixth              = "Every Sixth";
  public String r_m_every_third              = "Every Third";
  public String r_m_last                     = "Last";
  public String r_memo                       = "Memo";
  public String r_monthly                    = "Monthly";
  public String r_new_b                      = "New General Reminder";
  public String r_new_t                      = "New Transaction Reminder";
  /**
   * The asterisks are characters of the value; they are unrelated to the "**" key for which
   * encodeVariableName returns null.
   */
  public String r_no_overdue                 = "**No Overdue Reminders**";
  public String r_no_upcoming                = "**No Upcoming Reminders**";
  public String r_not_win                    = "Reminder Notification";
  public String r_remove                     = "Delete Reminder";
  public String r_rpt_yearly                 = "Repeat Annually";
  public String r_t_ack                      = "Record Transaction";
  public String r_t_defer                    = "Defer Reminder";
  public String r_t_ign                      = "Skip Transaction";
  public String r_txn_editwin                = "Edit Transaction Reminder";
  public String r_txn_err1                   = "Error:  Account is not set - \n" +
    "this should not have been possible.  \n" +
    "Please report this error to support@vendor.example";
  public String r_txn_err2                   = "Error:  One of the split transactions has not been assigned an account.  " +
    "This may be a result of deleting an account that has been assigned to this scheduled transaction.";
  public String r_txn_err3                   = "Error:  The secondary account for this transaction has not been set.  " +
    "This may be a result of deleting an account that has been assigned to this scheduled transaction.";
  public String r_txn_primacct               = "Account";
  public String r_txn_secacct                = "Category";

  /**
   * The week-based repeat texts that follow end in "..." inside the value and are separate keys
   * from r_m_every and the other month-based texts.
   */
  public String r_w                          = "Repeat on";
  public String r_w_every                    = "every...";
  public String r_w_fifth                    = "every fifth...";
  public String r_w_first                    = "every first...";
  public String r_w_fourth                   = "every fourth...";
  public String r_w_last                     = "every last...";
  public String r_w_second                   = "every second...";
  public String r_w_third                    = "every third...";
  public String r_weekly                     = "Weekly";

  // -----------------------------------------------------------------
  // Rating prompt
  public String rating_no = "No Thanks";
  public String rating_no_never = "Never ask me again";
  public String rating_no_not_now = "Not now, please";
  public String rating_no_not_this_version = "Not for this version";
  public String rating_yes = "Rate Now";

  // -----------------------------------------------------------------
  // Reconciliation
  public String rec_as_of_desc               = "Selecting the 'as of' option will automatically mark " +
    "all downloaded transactions posted on or before the given date as 'reconciling'.  " +
    "This often results in an easier reconciliation process, however you should also double-check " +
    "your transactions as they are downloaded.";
  public String rec_begin_balance            = "Beginning Statement Balance";
  public String rec_cancel                   = "Finish Later";
  public String rec_credits                  = "Deposits";
  public String rec_curr_bal                 = "Current Balance";
  public String rec_debits                   = "Payments";
  public String rec_delete_txn               = "Delete";
  public String rec_delete_txn_q             = "Delete the current transaction?";
  public String rec_diff                     = "Difference";
  public String rec_done                     = "Done";
  public String rec_edit_txn                 = "Edit";
  public String rec_end_bal                  = "Ending Balance";
  public String rec_end_balance              = "End Statement Balance";
  public String rec_new_txn                  = "New";
  public String rec_start_bal                = "Beginning Balance";
  public String rec_target_bal               = "Target Balance";
  public String rec_txn_functions            = "Transaction Functions";

  public String received_sync_data           = "Received synced data";
  public String receiving_sync_data          = "Receiving synced data";
  public String reconcile                    = "Reconcile";
  public String reconcile_header             = "Reconcile Account";
  public String reconcile_win_title          = "Reconcile Account";
  public String reconciling                  = "Reconciling";
  /**
   * The parentheses are text; the only token is '{date}'.
   */
  public String record_next_occurrence       = "Record Next Occurrence ({date})";
  public String record_txn                   = "Record";
  /**
   * Single-letter colour label like bluLabel; R, G and B share that group with H, S and L.
   */
  public String redLabel                     = "R";
  /**
   * Redo texts come in singular and plural pairs, the plural carrying '{num}': redo_add_item and
   * redo_add_items, redo_del_txn and redo_del_txns, and so on; the undo_ item fields further on
   * follow the same pattern.
   */
  public String redo_add_item                = "Redo New Item";
  public String redo_add_items               = "Redo New {num} Items";
  public String redo_add_txn                 = "Redo New Transaction";
  public String redo_add_txns                = "Redo New {num} Transactions";
  public String redo_del_item                = "Redo Delete Item";
  public String redo_del_items               = "Redo Delete {num} items";
  public String redo_del_txn                 = "Redo Delete Transaction";
  public String redo_del_txns                = "Redo Delete {num} Transactions";
  public String redo_mod_item                = "Redo Modify Item";
  public String redo_mod_items               = "Redo Modify {num} Items";
  public String redo_mod_txn                 = "Redo Modify Transaction";
  public String redo_mod_txns                = "Redo Modify {num} Transactions";
  public String refresh                      = "Refresh";
  public String reg_later                    = "Sign Up Later";
  /**
   * Two constant pieces joined by the compiler; the double space after the first sentence ends the
   * first piece, and reg_message2 is built the same way.
   */
  public String reg_message                  = "Please let us know who you are!  " +
    "Registering a licensed version of Pelnovia entitles you to future updated versions and technical support.";
  public String reg_message2                 = "Please let us know who you are!  " +
    "Enter your name and email address below to receive infrequent messages regarding " +
    "Pelnovia updates and related issues. ";
  public String reg_never                    = "No Thanks";
  public String reg_no_response              = "Pelnovia was unable to contact the registration server.  " +
    "Please try again later.";
  public String reg_notice                   = "Registration Notice";
  public String reg_notice2                  = "Signup for Pelnovia News";
  public String reg_now                      = "Sign Up Now";
  public String reg_window                   = "Registration Window";
  public String reinvest                     = "Reinvest";
  public String reinvested                   = "Reinvested";
  public String remember_this_choice         = "Remember this Choice";
  public String reminders___                 = "Reminders...";
  public String remove                       = "Remove";
  public String remove___                    = "Remove";
  public String remove_archived_txns         = "Remove archived transactions from current file";
  public String remove_from_sidebar          = "Remove From Sidebar";
  public String add_to_sidebar               = "Add to Sidebar";
  public String remove_sidebar_dlg_title     = "Remove Items";
  public String rename___                    = "Rename...";
  public String repair                       = "Repair data";
  public String repeat                       = "Repeat";
  public String repeat_manually              = "Specify...";
  public String repeat_none                  = "None";
  public String repeat_until_end_of_year     = "Repeat until end of year";
  public String repeat_until_eoy             = "Until end of year";
  public String report                       = "Report";
  public String report___                    = "Report...";
  public String report_account               = "Account";
  public String report_asofdate              = "As of";
  public String report_balances              = "Account Balances";
  public String report_begindate             = "Start Date";
  public String report_offset_periods        = "Period offset";
  public String report_blank_category        = "Blank Category";
  public String report_blank_checknum        = "Blank Check#";
  public String report_blank_fee_category    = "Blank Fee Category";
  public String report_blank_payee           = "Blank Payee";
  public String report_blank_security        = "Blank Security";
  public String report_budget                = "Budget";
  public String report_budget_show_zeroes    = "Include items with zero actual and budgeted amounts";
  public String report_capital_gains         = "Capital Gains";
  public String report_cash_flow             = "Cash Flow";
  public String report_cat_transfers         = "Category Transfers";
  public String report_cost_basis            = "Cost Basis";
  public String report_detailed_cash_flow    = "Cash Flow, Detailed";
  public String report_detailed_income_expenses = "Income and Expenses, Detailed";
  public String report_detailed_transfers    = "Transfers, Detailed";
  public String report_done                  = "Done";
  public String report_enddate               = "End Date";
  public String report_expenses              = "Expenses";
  public String report_generated             = "Report Generated";
  public String report_ie_total              = "TOTAL INCOME - EXPENSES";
  public String report_include_allcats       = "Include categories not defined in budget";
  public String report_include_categories    = "Include income and expense categories";
  public String report_income                = "Income";
  public String report_income_expenses       = "Income and Expenses";
  public String report_incomes               = "Income";
  public String report_invest_perf           = "Investment Performance";
  public String report_invest_portfolio      = "Portfolio";
  public String report_invest_txn            = "Investment Transactions";
  public String report_landscape             = "Print in Landscape";
  public String report_memorize              = "Memorize";
  public String report_memorize_title        = "Memorize Report";
  public String report_missingchecks         = "Missing Checks";
  public String report_name                  = "Store this report as...";
  public String report_noncat_transfers      = "Non-Category Transfers";
  /**
   * Suffix texts: this one starts with a hyphen and no space, while report_total_suffix starts
   * with " - ", so appended straight after a name they read "Food-Other" and "Food - TOTAL".
   */
  public String report_other_suffix          = "-Other";
  /**
   * '{pagenum}' and '{numpages}' stay literal here; for page 2 of 5, substituting both gives "Page
   * 2 of 5".
   */
  public String report_page_footer           = "Page {pagenum} of {numpages}";
  public String report_print                 = "Print";
  public String report_reconciliation        = "Reconciliation";
  public String report_save                  = "Save";
  public String report_search                = "Search Report";
  public String report_show_all_acct_types   = "Show all account types";
  public String report_show_all_accts        = "Show all accounts";
  public String report_subtotal_cats         = "Subtotal categories in report";
  public String report_subtotal_for          = "Subtotal for";
  public String report_subtotalby_account    = "Subtotal by Account";
  public String report_subtotalby_action     = "Subtotal by Action";
  public String report_subtotalby_category   = "Subtotal by Category";
  public String report_subtotalby_chknum     = "Subtotal by Check#";
  public String report_subtotalby_day        = "Subtotal by Day";
  public String report_subtotalby_fee_category = "Subtotal by Fee Category";
  public String report_subtotalby_month      = "Subtotal by Month";
  public String report_subtotalby_none       = "Don't Subtotal";
  public String report_subtotalby_payee      = "Subtotal by Payee";
  public String report_subtotalby_quarter    = "Subtotal by Quarter";
  public String report_subtotalby_fquarter   = "Subtotal by Fiscal Quarter";
  public String report_subtotalby_security   = "Subtotal by Security";
  public String report_subtotalby_week       = "Subtotal by Week";
  public String report_subtotalby_year       = "Subtotal by Year";
  public String report_subtotalby_fyear      = "Subtotal by Fiscal Year";
  public String report_subtotallabel         = "Subtotal";
  public String report_total                 = "Total";
  public String report_total_suffix          = " - TOTAL";
  public String report_transactions          = "Transactions";
  
  public String report_transfers             = "Transfers";
  public String report_txn_search            = "Transaction Filter";
  public String report_txn_tag               = "Tag Summary";
  public String report_type                  = "Report Type";
  public String report_update                = "Update Report";
  public String report_vat                   = "VAT/GST";

  public String report_win_title             = "Report on Account";
  public String report_xfer_total            = "TOTAL TRANSFERS IN - TRANSFERS OUT";
  public String reports                      = "Reports";
  public String req_field                    = "* Required Fields";
  public String reset                        = "Reset";
  public String resource_error               = "Error viewing URL";
  public String restore_button               = "Restore from Backup";
  /**
   * The token '{acct_set_name}' appears twice, so a substitution has to replace both occurrences.
   * The \"Restore\" in source is an escaped quote and is a plain double quote in the value.
   */
  public String restore_message              = "The account set '{acct_set_name}' is corrupt or missing.  " +
    "The backups for account set '{acct_set_name}' are listed below.  " +
    "Selecting a backup from the list and clicking the \"Restore\" button " +
    "will restore the state of your accounts as of the specified date and time.";
  
  public String restore_settings_on_startup  = "Restore Settings at Startup";
  public String right_panels                 = "Right Panels";

  /**
   * Three fragments around two check numbers: "Missing checks", "through" and an empty
   * rpt_mischcks_2. None has edge spaces, so any spacing between them and the numbers comes from
   * outside these values.
   */
  public String rpt_mischcks_0               = "Missing checks";
  public String rpt_mischcks_1               = "through";
  public String rpt_mischcks_2               = "";

  public String run_python_title             = "Python Interpreter";
  public String run_script                   = "Run";
  public String run_snippet                  = "Run Snippet";
  public String clear_snippet                = "Clear Snippet";
  public String load_dev_api                 = "Load Developer Site";
  /**
   * Holds a web address instead of display text; as a public String field, a dictionary entry with
   * this key would replace it.
   */
  public String load_dev_api_site            = "https://vendor.example/developer";
  public String load_sample_snippet          = "Load Sample Snippet";
  public String clear_console_output         = "Clear Console Output";

  public String sale_txn_not_specified       = "Sale transaction not specified";
  public String sale_txn_posn_not_found      = "Sale transaction's position not found";

  public String satLabel                     = "S";
  public String sat_s                        = "Sat";
  public String save                         = "Save";
  public String save_as___                   = "Save As...";
  public String save_backup                  = "Export Backup...";
  public String save_changes                 = "Save Changes?";
  public String save_changes_question        = "Would you like to save your changes to this file?";
  public String save_done                    = "Save completed successfully";
  public String save_eq                      = "Save On Every Quit";
  public String save_graph_err               = "Unable to save graph: ";
  public String save_txn_changes_q           = "Save changes to transaction?";
  public String save_txn_title               = "Save Transaction?";
  public String saving_file                  = "Saving file";
  /**
   * The token is written with doubled braces, '{{data_src}}', unlike the single-brace tokens
   * elsewhere; the braces are plain characters to this class, so a substitution has to look for
   * the doubled form.
   */
  public String scanning_data                = "Scanning data from {{data_src}}";
  public String scenario_a                   = "Scenario A";
  public String scenario_b                   = "Scenario B";
  public String sch_f_d                      = "First date";
  public String sch_l_d                      = "Last date";
  public String scheduled_items              = "Reminders";
  public String screen_bottom                = "Bottom";
  public String screen_left                  = "Left";
  public String screen_right                 = "Right";
  public String screen_top                   = "Top";
  public String script_tool                  = "Script";
  public String search_this_acct             = "Search this account";
  public String sec                          = "Security";
  public String sec_account                  = "Account";
  public String sec_already_created          = "This security has already been created.";
  public String sec_amount                   = "Amount";
  public String sec_bal                      = "Security Balance";
  public String sec_bankregister_view        = "Bank Register";
  
  public String sec_bond                     = "Bond";
  public String sec_broker                   = "Broker";
  public String sec_buy                      = "Buy";
  public String sec_buy_txn                  = "Buy Shares";
  /**
   * This text, sec_overcover_msg and sec_oversell_msg start with "Error:" and two spaces; the
   * pieces of each are constants joined into one value by the compiler.
   */
  public String sec_buywhenshort_msg         = "Error:  You cannot buy shares when you have a short position.  " +
    "This transaction will be converted to a Cover Buy.";
  public String sec_cd                       = "CD";
  public String sec_comments                 = "Comments";
  public String sec_commission               = "Fees";
  public String sec_cost_basis               = "Cost Basis";
  public String sec_cover_txn                = "Buy to Cover";
  public String sec_current_price            = "Current Price";
  public String sec_dayhigh                  = "High";
  public String sec_daylow                   = "Low";
  public String sec_del                      = "Delete";
  public String sec_del_security             = "Remove Security";
  public String sec_divdnd_txn               = "Interest/Dividends";
  
  public String sec_divreinvest_txn          = "Dividend Reinvestment";
  public String sec_edit_security            = "Edit Security";
  public String sec_exchange                 = "Exchange";
  public String sec_gain_loss_pcnt           = "% Change";
  public String sec_hist                     = "History";
  public String sec_last_trade               = "Last Trade";
  public String sec_misc_inc_exp             = "Misc. Income/Expense";
  public String sec_miscexp_txn              = "Misc. Expense";
  public String sec_miscinc_txn              = "Misc. Income";
  public String sec_mutual                   = "Mutual";
  public String sec_name                     = "Security Name";
  public String sec_new_price                = "New Price";
  public String sec_new_security             = "Add Security";
  public String sec_news                     = "News";
  public String sec_nothing_to_split         = "There are no shares to split in your account!";
  public String sec_num_shares               = "Shares";
  public String sec_option                   = "Stock Option";
  public String sec_other                    = "Other";
  public String sec_overcover_msg            = "Error:  You cannot enter a Covered Buy for more shares " +
    "than were shorted.  The number of shares in this transaction will be adjusted accordingly.  " +
    "Use a separate Buy transaction to purchase more shares.";
  public String sec_oversell_msg             = "Error:  You cannot sell more shares than you own.  " +
    "The number of shares in this transaction will be adjusted accordingly.  " +
    "To sell more shares use a Short Sell transaction.";
  /** Appended to the text of a label (Resources.labelify, UiUtil.addLabelSuffix). */
  public String labelColon = ":";

  // budgets and budget bars
  public String graph_begindate = "Start Date";
  public String graph_enddate = "End Date";
  /**
   * Digits inside a name are left alone by encodeVariableName; only a leading "1_" or "1st_" is
   * rewritten, so last_30_days keeps its digits.
   */
  public String last_30_days = "Last 30 Days";
  public String last_365_days = "Last 365 Days";
  public String make_duplicate = "Duplicate";
  public String this_month = "This Month";
  public String this_year = "This Year";
  public String january = "January";
  public String february = "February";
  public String march = "March";
  public String june = "June";
  public String july = "July";
  public String september = "September";

  // ---- from MDStrings.5 ----
  public String welcome_get_help_desc = "Visit The Infinite Kind's support site to get help using Pelnovia or trade tips with other customers";
  public String welcome_import_file = "Import new account set";
  public String welcome_import_file_desc = "Transfer accounts, transactions and securities from a QIF or Pelnovia file";
  public String welcome_import_qem = "Migrate from Quicken Essentials";
  public String welcome_import_qem_desc = "Automatically migrate your accounts and transactions from an existing Quicken Essentials for Mac data file";
  public String welcome_subscribe = "Subscribe to newsletter";
  public String welcome_subscribe_desc = "Register to receive infrequent updates related to Pelnovia and other products from The Infinite Kind Limited";
  /**
   * '{appname}' here and '{version}' in welcome_version are literal tokens; getString returns them
   * as written.
   */
  public String welcome_to_xxx = "Welcome to {appname}";
  public String welcome_version = "Version {version}";
  public String will_process = "Will Process";
  public String window = "Window";
  public String window_menu = "Window";
  public String windows_laf = "Windows";
  public String wrong_encryption_password_or_data_version = "Incorrect passphrase.  Please try again";
  public String xtnsns = "Extensions";
  public String year = "Year";
  public String year_to_date = "Year to date";
  public String yes = "Yes";
  public String yes_emails = "Yes, I would like to receive information emails";
  public String zero_bal_asof_tip = "Account has a zero balance as of the given date.";
  public String zero_bal_preview_clear_tip = "Remove special markings on accounts";
  public String zero_bal_preview_tip = "Mark accounts in list that have a zero balance";
  public String zero_bond = "Zero-Coupon";
  public String zero_value = "One of the fields contains an invalid number.  All fields must contain positive numbers.";
  public String zip = "Postal Code";
  public String outgoing = "Outgoing";
  public String incoming = "Incoming";
  public String filter_label = "Filters";
  /**
   * '{x}' stays literal, as does '{tag}' in filter_has_tag, where the single quotes around the
   * token are part of the text.
   */
  public String filter_txns_x_label = "Showing: {x}";
  public String filter_has_tag = "Contains Tag '{tag}'";
  public String create_extension = "Create Extension";
  public String checknums_recents = "Recent Entries";
  public String checknums_recents_none = "Don't include";
  public String checknums_recents_from_account = "Include from same account";
  public String checknums_recents_all = "Include from all accounts";
  public String checknums_recents_max = "Max Entries";
  public String set_as_default = "Save as Default";
  public String reset_to_default = "Reset to Default";
  public String edit_list = "Edit List...";
  public String check_num_settings = "Items in the list below will appear, along with check numbers from any recent transactions, in the Check Number popup when editing a transaction";
  public String check_num_settings_title = "Check Number Settings";
  public String check_num_settings_show_nextnum = "Show Next-Check-Number Option";
  public String check_num_settings_show_print = "Show Print-Check Option";
  public String check_num_nextnum = "Next Check#";
  public String check_num_printnum = "Print";
  public String select_or_create_script = "Select or Create Script";
  public String use_default_settings = "Use Default Settings";
  public String account_specific_settings = "Account-specific Settings";
  public String check_num_settings_label = "Check Numbers";
  public String file_encoding = "Text Encoding";
  public String selection = "Selection";
  public String plaid_setup_msg = "To connect your accounts to Pelnovia, please find and connect to your bank below";
  public String bal_popup_selection_cash_value = "Cash value";
  public String bal_popup_selection_count = "Count";
  public String bal_popup_selection_average = "Average";
  public String bal_popup_selection_multi = "** MULTI **";
  public String bal_popup_selection_account = "Account";
  public String bal_popup_selection_category = "Category";
  public String bal_popup_selection_total_of_selected_txns = "Total of selected txns";
  public String bal_popup_selection_multi_currency_converted_to_base = "multi-currency converted to base";
  public String bal_popup_selection_base_value = "Base value";
  public String bal_popup_selection_shares = "Shares";
  public String bal_popup_selection_buys = "Buys";
  public String bal_popup_selection_sells = "Sells";
  public String bal_popup_selection_amounts_base = "Amounts (base)";
  public String bal_popup_selection_fees_base = "Fees (base)";
  public String bal_popup_selection_amounts_local = "Amounts (local)";
  public String bal_popup_selection_fees_local = "Fees (local)";
  public String bal_popup_selection_account_type = "Account type";
  public String bal_popup_selection_currency = "Currency";
  public String bal_popup_selection_original_base = "Original base";
  /**
   * The shared instance, set on the first getSingleton call. Being private and static, it is not
   * among the public fields getMapOfStrings reads; loadFromInfo can find it by name but rejects
   * it, since its type cannot take a String.
   */
  private static MDStrings singleton = null;
  /**
   * Monitor for the slow path of getSingleton, so that two threads arriving while singleton is
   * null cannot each construct an instance.
   */
  private static final Object singletonLock = new Object();
  public String ofx_service = "Connect to OFX Service";
  public String ofx_service_desc = "Connect via the standard OFX protocol directly to many financial institutions' services";
  public String mdplus = "Pelnovia+";
  public String mdplus_setup = "Set Up Pelnovia+";
  public String mdplus_service = "Connect using Pelnovia+";
  public String mdplus_service_desc = "Connect to thousands more financial institutions, seamlessly and securely. Note: requires a small monthly or annual fee";
  public String mdplus_signup_connect = "Connect to Pelnovia+";
  public String mdplus_signup_link_accounts = "Connect More Accounts";
  public String mdplus_signup_reconnect = "Re-send Confirmation";
  public String mdplus_signup_subscribe = "Subscribe to Pelnovia+";
  public String mdplus_signup_connect_accounts = "Connect Accounts";
  public String mdplus_signup_message = "Pelnovia+ is a premium service for downloading accounts and transactions from thousands of banks and brokerages.";
  public String mdplus_signup_message2 = "To complete the Pelnovia+ sign-up process, we'll open a customized sign-up form in a web browser.";
  public String mdplus_signup_preparing = "Preparing sign-up form...";
  public String mdplus_signup_extra_none = "To sync this file with tens of thousands of banks, enter your email address below and get connected!";
  public String mdplus_signup_extra_pending = "We've sent you a confirmation email. Please check your inbox to confirm your address.";
  public String mdplus_signup_extra_confirmed = "Thanks for confirming your email. The next step is to get connected with a Pelnovia+ subscription!";
  public String mdplus_signup_extra_expired = "Uh oh, it seems that the email confirmation has expired. Not to worry, hit the button below to send another.";
  public String mdplus_signup_extra_subscribed = "Thanks for joining Pelnovia+! The next step is to activate this file.";
  public String mdplus_signup_extra_activated = "The final step is to link your online accounts with Pelnovia. Hit the button below to add or update your accounts.";
  public String mdplus_signup_extra_unknown = "Retrieving Pelnovia+ status...";
  public String setup = "Setup";
  public String mdplus_setup_accounts = "Accounts";
  public String mdplus_signup_go_to_browser = "Please complete the signup process in the browser";
  public String mdplus_unable_to_register_key = "There was an error registering with Pelnovia+";
  public String mdplus_confirmation_pending = "Waiting for email confirmation. Please check your inbox";
  public String mdplus_pending_subscription = "Email confirmed; Not yet subscribed";
  public String mdplus_confirmation_expired = "Confirmation expired \ud83d\ude1e";
  public String mdplus_subscription_confirmed = "Thanks for subscribing! Now to connect your accounts!";
  public String mdplus_fully_connected = "You're fully connected!";
  public String mdplus_status_checking = "Checking status...";
  public String mdplus_manage_account = "Manage Account";
  public String mdplus_authentication_error = "Pelnovia was unable to authenticate the connection from this file.";
  public String match_online_accounts = "Match Online Accounts";
  public String match_online_name = "Online Name/Number";
  public String match_local_account = "Account";
  public String match_local_category = "Category";
  public String account_map_desc = "The table below defines which online accounts match your own accounts in Pelnovia. If any online accounts (on the left) don't have a corresponding account on the right, you might want to select one.";
  public String mdplus_table_desc = "The table below shows accounts linked through Pelnovia+ and the local accounts to which they are connected. You can click to change the local connections and also to link or unlink your financial institutions.";
  public String download_history_length_msg = "This is the first download of {account}. How far back would you like to download transactions for this account? Please keep in mind that different banks provide different amounts of historical transactions.";
  public String download_history_length_title = "Download History";
  public String download_all_available = "All Available";
  public String updater = "Pelnovia Updater";
  public String install = "Upgrade";
  /**
   * The trailing space after the colon separates a version number appended straight after it.
   */
  public String latest_build = "Latest Version: ";
  public String no_info_about_features = "Detailed release notes not available";
  public String bytes = "bytes";
  public String error_during_download = "Unable to download file";
  public String check_for_updates = "Check For Updates";
  public String check_on_startup = "Check For Updates When Starting";
  public String up_to_date_msg = "Congratulations, you have the latest version of Pelnovia!";
  /**
   * Two tokens, '{new_buildnum}' and '{old_buildnum}', and a "\n" that starts the second sentence
   * on a new line.
   */
  public String new_updater_msg = "There is a new version ({new_buildnum}) of the updater extension available. You have version {old_buildnum}.\nPlease select the Extensions->Manage Extensions menu to get the latest version of the updater.";
  /**
   * '{old_version}' and '{new_version}' are also the tokens of changelog_title, so both values
   * name the same two tokens.
   */
  public String update_available_msg = "An update to Pelnovia is available!  You are currently using Pelnovia {old_version}, and the latest is version {new_version}.";
  public String free_update_msg = "This update is a free upgrade for you.";
  public String discounted_update_msg = "This upgrade is non-free but is available at a discount.";
  public String paid_update_msg = "This upgrade is non-free.";
  public String latest_licensed_msg = "The latest version which will work with your current license is {latest_licensed_version}.";
  public String ignore_this_version = "Ignore Version";
  public String txtimport_ignore = "(Ignore)";
  public String changelog_title = "The following changes have been made between {old_version} and {new_version}:";
  public String update_dont_check = "Don't check for updates";
  /**
   * Starts and ends with "\n", so the question stands on a line of its own when placed between
   * other text.
   */
  public String check_for_updates_q = "\nWould you like Pelnovia to check for updates when starting?\n";
  public String stable_releases = "Stable Updates Only";
  public String preview_releases = "Preview/Beta Updates";
  /**
   * '{url}' follows a line break and two spaces of indent inside the value; "\n\n" then separates
   * the note about the clipboard.
   */
  public String manually_open_url_message = "Please open the URL below in a browser:\n  {url}\n\nThe URL has also been copied to your clipboard. I'm sorry I couldn't open it automatically.";
  public String mdplus_item_relink_needed = "Account Re-link Needed";
  /**
   * '{name}' appears here and in mdplus_item_needs_relink_prompt, which adds a question after the
   * same sentence.
   */
  public String mdplus_item_needs_relink = "Access to {name} has expired and needs to be re-linked";
  public String mdplus_item_needs_relink_prompt = "Access to {name} has expired and needs to be re-linked. Would you like to re-link the connection now?";
  public String mdplus_item_is_relinking_desc = "Please complete the linking process in your browser";
  public String olb_refresh_connection = "Re-link Connection";
  public String mdplus_update_link = "Update Link";
  public String imported_ofx = "Imported OFX/QFX Files";
  public String mdplus_item_status_connected = "Connected";
  public String mdplus_item_status_expiration_imminent = "Needs Update";
  public String mdplus_item_status_expired = "Expired; Please Re-link";
  public String mdplus_relink_error = "There was an error trying to re-link your connection";
  public String mdplus_item_status_unknown = "Status: Unknown";
  public String mdplus_disconnect_x = "Disconnect {x}";
  public String mdplus_expires_x = "Expires: {x}";
  public String mdplus_error_refreshing = "I'm sorry, Pelnovia was unable to refresh your connection";
  public String mdplus_unable_to_disconnect = "I'm sorry, Pelnovia was unable to remove the connection";
  public String mdplus_unable_to_add_connection = "I'm sorry, Pelnovia was unable to add a connection";
  public String synced_as_of_x = "Synced as of {x}";
  public String reset_sync_date = "Reset Sync Date";
  public String dont_download = "Don't Download";
  public String mdplus_doing_initial_download_msg = "The account you've connected is being scanned and will be ready for download shortly. Please retry your download a bit later, or contact Pelnovia support if it has been more than a few hours.";
  public String unable_to_update_extension_info = "Unable to retrieve the list of available extensions";
  public String close = "Close";
  public String copy_mdplus_settings = "Copy Pelnovia+ Settings to Clipboard";
  public String log_mdplus_settings = "Write Pelnovia+ Settings to Log";
  public String copy_sync_status = "Copy Sync Status to Clipboard";
  public String log_sync_status = "Write Sync Status to Log";
  public String sync_cleanup_title = "Clean up Sync Folder";
  /**
   * '{num_files}' is the only token in this long instruction; the rest reaches the caller as
   * written.
   */
  public String sync_cleanup_message = "Your sync folder contains {num_files} update files. To reduce the number of files in your sync folder, please select a date that is far enough in the past such that all other devices which sync with this file have updated more recently.";
  public String show_dataset_folder = "Data File";
  public String show_preferences_file_folder = "Settings File";
  public String show_custom_theme_file_folder = "Custom Theme File";
  public String show_console_file_folder = "Console Log";
  public String show_extensions_folder = "Extension Folder";
  public String show_auto_backup_folder = "Backup Folder";
  public String show_last_manual_backup_folder = "Last Exported Backup Folder";
  public String show_sync_folder = "Sync Folder";
  public String open_in_browser = "Open in Browser";
  public String write_to_console = "Write to Log";
  public String show_jvm_stats = "Write JVM Status to Log";
  public String jvm_stats_enable = "Enable Automatic JVM Status Logging";
  public String jvm_stats_disable = "Disable Automatic JVM Status Logging";
  public String latest_update = "Last Update";
  /**
   * '{n}' and '{of}' appear here, and received_n_new_txns_for_acct reuses both and adds '{acct}'.
   */
  public String processing_downloaded_txns = "Processed {n} of {of} downloaded transactions";
  /**
   * Count forms as separate keys, n, one and zero: the n form has '{n}', '{of}' and '{acct}',
   * while the other two drop '{n}' and spell the count out in words.
   */
  public String received_n_new_txns_for_acct = "{n} new transactions (of {of} downloaded) for {acct} after duplicates removed";
  public String received_one_new_txn_for_acct = "One new transaction (of {of} downloaded) for {acct} after duplicates removed";
  public String received_zero_new_txns_for_acct = "Zero new transactions (of {of} downloaded) for {acct} after duplicates removed";
  public String click_to_select_account = "Click to select account";
  public String click_to_select = "Click to Select";
  public String download_from_x = "Download from {x}";
  public String open_x_in_external_browser = "Open {x} in browser";
  public String open_archive_title = "Restore From Archive";
  public String open_archive_description = "To restore the data from this archive, please select a name for the new data set. Please also choose whether it should be treated as a new data set or continue syncing with the original's data and devices.";
  public String restore_keep_sync_settings = "Keep sync settings from original file";
  public String restore_keep_sync_settings_desc = "If selected, your restored file will continue syncing as the original file, including with any other devices. If not selected, you'll need to re-link any other devices that should sync with this file.";
  public String no_accounts_matching_type = "No Accounts of Required Type Found";
  public String adjustment_amount = "Adjustment Amount";
  public String balance_adjustment = "Balance Adjustment";
  public String adjustment_target = "New Balance";
  /**
   * '{account_name}' follows the words directly; the value has no colon or other separator before
   * it.
   */
  public String adjustment_win_title = "Adjust Balance {account_name}";
  public String adjustment_save = "Save Adjustment";
  public String adjust_acct_balance = "Adjust Account Balance...";
  public String adjust_to_match = "Adjust to Match...";
  public String adjustment_including_future_txns = "Including Future Transactions";
  /**
   * The annotation marks the field as not null for static analysis, and loadFromInfo skips null
   * dictionary values, so loading cannot put null here. The '{value}' tokens are text for the
   * caller, and the escaped quotes around "{value} * -1" become plain quotes in the value.
   */
  @NotNull
  public String batch_change_amount_desc = "To change the amount of a transaction, enter the new amount (or any math expression!) below. To make a math expression relative to the current value of the transaction use {value} to refer to the current transaction value. This means you can reverse the amount of a transaction with the expression \"{value} * -1\". You can also add a currency ID to the end of an expression to translate to each transaction's account currency";
  public String batch_change_amount = "Batch Change Amount";
  public String new_amount_label = "New Amount";
  public String new_amount_example_result_label = "Example Result";
  public String expand_all_tooltip = "Expand All";
  public String collapse_all_tooltip = "Collapse All";
  public String hide_inactive_accounts = "Hide Inactive Accounts";
  public String hide_inactive_categories = "Hide Inactive Categories";
  public String show_inactive_accounts = "Show Inactive Accounts";
  public String show_inactive_categories = "Show Inactive Categories";
  public String tooltip_show_split_register = "Show unconfirmed downloaded transactions in a split register";
  public String tooltip_hide_split_register = "Show unconfirmed downloaded transactions in the main register - not split";
  public String coa_quick_search_placeholder = "Filter by Name, Type, Currency, or Ticker";
  public String sec_quick_search_placeholder = "Filter Securities by Name or Ticker";
  public String backup_option_daily = "Once per day, when closing";
  public String backup_option_every_save = "On every close";
  public String backup_option_label = "Backup";
  public String daterange_previous_period_tooltip = "Shift date range backward by one period";
  public String daterange_next_period_tooltip = "Shift date range forward by one period";
  public String daterange_compress_period_tooltip = "Reduce the date range size";
  public String daterange_expand_period_tooltip = "Increase the date range size";
  public String daterange_reset_period_tooltip = "Reset period modifiers";
  public String daterange_params_tooltip = "Modifiers to the size and shift of the selected date period";
  public String identifier = "Identifier";
  public String open_in_mini_window = "Open in Mini Window";
  public String open_in_current_window = "Open in Current Window";
  public String no_more_dates = "No more dates";
  public String logging = "Logging";
  public String enabled = "Enabled";
  public String disabled = "Disabled";
  public String convert_file_to_secondary = "Convert to Secondary (currently primary)";
  public String convert_file_to_primary = "Convert to Primary (currently secondary)";
  /**
   * '{sync_name}' appears here and in reset_synced_from_local, where it sits in the middle of the
   * sentence.
   */
  public String reset_local_from_sync = "Reset This File from {sync_name} Sync Data";
  public String reset_synced_from_local = "Reset {sync_name} Sync Data from This File";
  public String confirm_update_primary_status = "Are you sure you would like to change this file's primary/secondary status?";
  public String confirm_reset_local_from_sync = "Are you sure you would like to reset the current file's data from the synced information on the net? This will erase the contents of the current file, and replace it with the synced data (on the net).";
  public String confirm_reset_sync_from_local = "Are you sure you would like to reset the synced data (on the net) from the current file? This will erase the synced data and replace it with the contents of the current file.";
  public String confirm_action_disclaimer = "Please only take this action if you know what you are doing, or have been specifically requested to do so by Pelnovia support.";
  public String please_restart_for_changes = "Please restart Pelnovia for the changes to take effect";
  public String utilities = "Utilities";
  public String include_memo = "Include Memo";
  public String analyze_sync_folder = "Analyze Sync Folder";
  public String first_day_of_week = "First Day of Week";
  public String include_future_txns = "Include Future Transactions";
  public String automatic = "Automatic";
  public String show_splash_screen = "Show Splash Screen When Starting";
  public String manage_extensions = "Manage Extensions";
  public String installed_extensions = "Installed";
  public String updateable_extensions = "Updates";
  public String excluded_extension_message = "This extension cannot be installed in this edition.";
  public String unable_to_read_file = "Unable to read file";
  public String update_ext_msg = "Install this extension?";
  public String install_extension = "Install";
  public String ext_install = "Install";
  public String ext_installed = "Installed";
  public String ext_upgrade = "Update";
  public String ext_uninstall = "Uninstall";
  public String ext_downloading = "Downloading...";
  public String install_extension_from_script_q = "The script defines an extension. Install it now?";
  public String web_view = "Web View";

  // registers, search, checks and reminders
  public String txn_filter_all = "All Transactions";
  /**
   * '{date}' here and '{x}' in last_x_days are literal; the second names a count of days only
   * through its surrounding words.
   */
  public String since_x = "Since {date}";
  public String last_x_days = "Last {x} Days";
  public String since_date = "Since Date...";
  public String untitled = "Untitled";
  public String to_be_printed = "To Be Printed";
  public String find_txn = "Find Transactions";
  public String findAnd_text = "All of";
  public String findOr_text = "Any of";
  public String findExact_text = "Exactly";
  public String home = "Home";
  public String srch_by_acct = "Account";
  public String srch_by_action = "Action";
  public String srch_by_amt = "Amount";
  public String srch_by_checknum = "Check#";
  public String srch_by_cleared = "Cleared Status";
  public String srch_by_date = "Date";
  public String srch_by_memo = "Memo";
  public String srch_by_tag = "Tags";
  public String srch_op_intersect = "Match all of the selected criteria";
  public String srch_op_union = "Match any of the selected criteria";
  /**
   * srch_range0, srch_range1 and srch_range2 surround two values as "From", "to" and an empty
   * string; the empty third piece adds nothing in English, and as its own key a translation can
   * give it words.
   */
  public String srch_range0 = "From";
  public String srch_range1 = "to";
  public String srch_range2 = "";
  public String srch_use_tax_date = "Use Tax Date";
  public String table_column_category = "Category";
  public String table_column_description = "Description";
  public String uncleared = "Uncleared";
  public String upcoming = "Upcoming";
  public String sec_sell_txn = "Sell Shares";
  public String sec_short_txn = "Sell Short";
  public String sec_xfrbuy_txn = "Buy Shares (Transfer)";
  public String sec_xfrsell_txn = "Sell Shares (Transfer)";
  public String sec_xfrin_txn = "Transfer In";
  public String sec_xfrout_txn = "Transfer Out";
  public String sec_xfrdivdnd_txn = "Dividend (Transfer)";

  // graphs and reports
  public String invst_txntype_0 = "Buy";
  /**
   * Short and long names for investment transaction types pair by digit, invst_txntype_N with
   * invst_txntypel_N for N from 0 to 11. This block lists them by number; a string sort would put
   * 10 and 11 right after 1.
   */
  public String invst_txntypel_0 = "Buy Shares";
  public String invst_txntype_1 = "Sell";
  public String invst_txntypel_1 = "Sell Shares";
  public String invst_txntype_2 = "BuyXfr";
  public String invst_txntypel_2 = "Buy Shares with Transfer";
  public String invst_txntype_3 = "SellXfr";
  public String invst_txntypel_3 = "Sell Shares with Transfer";
  public String invst_txntype_4 = "Bank";
  public String invst_txntypel_4 = "Bank Transaction";
  public String invst_txntype_5 = "Div";
  public String invst_txntypel_5 = "Dividend";
  public String invst_txntype_6 = "Short";
  public String invst_txntypel_6 = "Short Sale";
  public String invst_txntype_7 = "Cover";
  public String invst_txntypel_7 = "Cover Short Sale";
  public String invst_txntype_8 = "DivXfr";
  public String invst_txntypel_8 = "Dividend with Transfer";
  public String invst_txntype_9 = "MiscInc";
  public String invst_txntypel_9 = "Miscellaneous Income";
  public String invst_txntype_10 = "MiscExp";
  public String invst_txntypel_10 = "Miscellaneous Expense";
  public String invst_txntype_11 = "DivReinvest";
  public String invst_txntypel_11 = "Reinvested Dividend";
  public String graph_account_balance = "Account Balances";
  public String graph_currency = "Exchange Rates";
  public String graph_top_expenses = "Top Expense Categories";
  public String exclude_inactive_accounts = "Exclude Inactive Accounts";
  public String export_format = "Export Format";
  public String format_commadel = "Comma-Delimited Text";
  public String format_commadel_with_bom = "Comma-Delimited Text (with BOM)";
  public String format_html = "HTML";
  public String format_tabdel = "Tab-Delimited Text";
  public String format_tabdel_with_bom = "Tab-Delimited Text (with BOM)";
  public String from_acct = "From Account";
  public String gen_graph_error = "There was an error generating the graph";
  public String gen_report_error = "There was an error generating the report";
  public String generating = "Generating";
  public String graph_asset_alloc = "Asset Allocation";
  public String graph_avg = "Average";
  public String graph_expenses = "Expenses";
  public String graph_income = "Income";
  public String graph_income_expenses = "Income and Expenses";
  public String graph_max = "Maximum";
  public String graph_min = "Minimum";
  public String graph_net_worth = "Net Worth";
  public String graph_security_performance = "Security Performance";
  public String graph_sel_incomes = "Selected Income Categories";
  public String graph_top_incomes = "Top Income Categories";
  public String ignore_acct_spec_nw_incl_setting = "Ignore Each Account's Net Worth Setting";
  public String inc_subaccts = "Include Sub-Accounts";
  public String invst_txntype_unreal = "Unrealized";
  public String invst_unrealised_gains = "Unrealized Gains";
  public String lot_average_flag = "Basis Method";
  public String lot_match = "Lot Matching";
  public String sec_price_share = "Price/Share";
  public String sec_sell = "Sell";
  public String sec_subtype = "Security Subtype";
  public String sec_type = "Security Type";
  public String security_details = "Security Details";
  public String security_details_subtitle = "As of {date}, in {currency}";
  public String security_id = "Security ID";
  public String security_price_history = "Security Price History";
  public String sel_categories = "Selected Categories";
  public String sell_long_term = "Long Term";
  public String sell_short_term = "Short Term";
  public String settings = "Settings";
  /**
   * A String.format pattern with two '%s' slots, long term first; shares_gains_total_fmt has the
   * same two-slot shape, and each needs two arguments.
   */
  public String shares_available_fmt = "Shares available: %s long term, %s short term";
  public String shares_gains_total_fmt = "Gains: %s long term, %s short term";
  public String show_all_columns = "Show All Columns";
  public String show_average_doublecat = "Show Average Cost and Double-Category Details";
  public String show_full_account_path = "Show Full Account Path";
  public String show_investment_cash_balances = "Show Investment Cash Balances";
  public String show_memo = "Show Memo";
  public String show_security_acct_rows = "Show Security Account Rows";
  public String show_splits = "Show Splits";
  public String show_st_lt_capital_gains = "Show Short and Long Term Capital Gains";
  public String show_unrealized = "Show Unrealized Gains";
  public String show_zero_bal_accts = "Show Accounts With Zero Balances";
  public String show_zero_bal_securities = "Show Securities With Zero Balances";
  public String split_label = "- Split -";
  /**
   * split_label1 + 3 + split_label2 gives "- 3 Splits -"; split_label is the fixed form with no
   * count.
   */
  public String split_label1 = "- ";
  public String split_label2 = " Splits -";
  public String summary = "Summary";
  public String table_column_account = "Account";
  public String table_column_account_action = "Account/Action";
  public String table_column_action = "Action";
  public String table_column_amount = "Amount";
  public String table_column_annual_return = "Annual Return";
  public String table_column_balance = "Balance";
  public String table_column_buys = "Buys";
  public String table_column_cashbal = "Cash Balance";
  public String table_column_checknum = "Check#";
  /**
   * A single character for a column header; loadFromInfo checks no length, so an override can
   * still be a longer word.
   */
  public String table_column_clearedchar = "C";
  public String table_column_cost_basis = "Cost Basis";
  public String table_column_credit = "Credit";
  public String table_column_date = "Date";
  public String table_column_debit = "Debit";
  public String table_column_gains = "Gains";
  public String table_column_gross = "Gross";
  public String table_column_memo = "Memo";
  public String table_column_net = "Net";
  public String table_column_price = "Price";
  public String table_column_rate = "Rate";
  public String table_column_rate_inverted = "Inverted Rate";
  public String table_column_return_period = "Period";
  public String table_column_return_rate = "Return";
  public String table_column_roi_1yr = "1 Year Return";
  public String table_column_roi_3yr = "3 Year Return";
  public String table_column_roi_5yr = "5 Year Return";
  public String table_column_roi_all = "Return Since Purchase";
  public String table_column_running_total = "Running Total";
  public String table_column_sale_curr_value = "Sale/Current Value";
  public String table_column_sales = "Sales";
  public String table_column_shares = "Shares";
  public String table_column_source_dest = "Source/Destination";
  public String table_column_tags = "Tags";
  public String table_column_taxdate = "Tax Date";
  public String table_column_ticker = "Ticker";
  public String table_column_vat = "VAT";
  public String tag = "Tag";
  public String to_acct = "To Account";
  public String total = "Total";
  public String total_expenses = "Total Expenses";
  public String total_income = "Total Income";
  public String total_to = "Total to";
  public String two_line_mode = "Two Line Mode";
  public String txn_filter_cleared = "Cleared";
  public String txn_filter_confirmed = "Confirmed";
  public String txn_filter_new = "Unconfirmed";
  public String txn_filter_uncleared = "Uncleared";
  public String unknown_graph_report = "unknown graph or report";

  /**
   * Returns the one shared instance, creating it on first use. The first null check skips locking
   * once the instance exists; the second, inside singletonLock, stops a thread that waited on the
   * lock from building another instance after a different thread has already set singleton.
   */
  public static MDStrings getSingleton() {
    if (singleton != null) {
      return singleton;
    }
    // Only the creating path takes the lock; once singleton is set, callers return from the check
    // above without entering it.
    synchronized (singletonLock) {
      if (singleton != null) {
        return singleton;
      }
      // Construction runs every field initialiser and then the constructor body, so the new
      // instance holds the English values, and defaultMap reflects them, before any loadFromStream
      // call can alter them.
      singleton = new MDStrings();
      return singleton;
    }
  }

  /**
   * Snapshot of the English values of all public String fields, keyed by field name. The HashMap
   * created here is replaced in the constructor by the result of getMapOfStrings, and no method in
   * this class writes to it afterwards, so getString can still give English text for names a
   * translation leaves out.
   */
  private Map<String, String> defaultMap = new HashMap<>();
  /**
   * Values applied by loadFromInfo, keyed by encoded field name. Being final, it is the same map
   * for the instance's lifetime; loadFromStream empties it and loadFromInfo adds to it.
   */
  private final Map<String, String> overrideMap = new HashMap<>();

  /**
   * Private, so instances come only from getSingleton; the class's own main also goes through
   * getSingleton.
   */
  private MDStrings() {
    // Runs after the field initialisers, so the map it builds holds the English values the fields
    // were declared with.
    defaultMap = getMapOfStrings();
  }

  /**
   * Replaces the current overrides with those in a dictionary stream. Because the map is emptied
   * before anything else, getString answers from the English snapshot alone after a null stream or
   * a read failure.
   */
  public void loadFromStream(InputStream in) {
    // Cleared before the null check, so passing null resets getString lookups to the English
    // values.
    overrideMap.clear();
    if(in == null) return;
    StreamTable info = new StreamTable();
    // Decodes as UTF-8 whatever the platform default is, so non-ASCII text in a translation
    // decodes the same on every system. Closing the reader at the end of the block also closes the
    // stream passed in.
    try (Reader rdr = new InputStreamReader(in, StandardCharsets.UTF_8)) {
      // Any exception while parsing is printed and ends the call before loadFromInfo, so a partly
      // read dictionary sets no fields and overrideMap stays empty.
      info.readFrom(rdr);
    } catch(Exception e) { e.printStackTrace(System.err); return; }
    // Runs after the reader has been closed; the parsed entries live on in info.
    loadFromInfo(info);
  }

  /**
   * Copies each entry of a parsed dictionary into the matching field and into overrideMap. It does
   * not clear overrideMap, so calling it directly adds to earlier overrides, and a later entry for
   * the same name replaces the earlier one. A key that matches no String field is reported on
   * System.err and skipped without stopping the loop.
   */
  public void loadFromInfo(StreamTable info) {
    for(String key : info.keySet()) {
      // Keys go through the same encoding getString uses, so a key "1st_chk_num" sets
      // first_chk_num, and a later getString("1st_chk_num", d) finds the value stored under
      // "first_chk_num".
      String name = encodeVariableName(key);
      try {
        // getDeclaredField looks only at fields declared by MDStrings itself, private ones
        // included; an unknown name throws NoSuchFieldException and is logged as NoSuchField.
        Field field = MDStrings.class.getDeclaredField(name);
        // Accepts a field whose type can hold a String; the text fields are declared String, while
        // singleton and the Map fields fail this test and are reported instead of set.
        if(field.getType().isAssignableFrom(String.class)) {
          // A null value leaves the field at its current text; an empty string is non-null and is
          // applied.
          String val = info.getStr(key, null);
          if(val != null) {
            // The text fields are public, so field.set can write them directly. The value goes
            // into the field first, then into overrideMap, so code that reads the field and code
            // that calls getString get the same text.
            field.set(this, val);
            overrideMap.put(name, val);
          }
        } else System.err.println("String resource loader tried to set non-string field '"+key+"'");
      } catch(NoSuchFieldException e) { System.err.println("String loader: NoSuchField: "+key); }
      catch(Exception e) { System.err.println("Cannot load field '"+key+"' string resource. Reason: "+e); }
    }
  }

  /**
   * Looks up a text by name without reading the fields: an override loaded for that name wins,
   * then the English value captured at construction, then defaultValue. Example:
   * getString("continue", "x") encodes the name to "_continue" and returns "Continue" when no
   * override is loaded, while a name with no field returns "x". Being final, subclasses cannot
   * change this order.
   */
  public final String getString(String stringName, String defaultValue) {
    stringName = encodeVariableName(stringName);
    String val = overrideMap.get(stringName);
    // getOrDefault falls back to defaultValue only when the name is absent, so a field whose
    // English value is "" returns "" here, not defaultValue.
    return val != null ? val : defaultMap.getOrDefault(stringName, defaultValue);
  }

  /**
   * Builds a name-to-value map of the public String fields by reflection. getFields lists public
   * fields only, so private members such as singleton are left out; field.get reads the current
   * values, which are the English ones during construction and include loaded overrides when main
   * calls it later.
   */
  private Map<String, String> getMapOfStrings() {
    HashMap<String, String> stringMap = new HashMap<>();
    for(Field field : getClass().getFields()) {
      // String.class.isAssignableFrom checks the declared type, so a public field of any type
      // other than String would be skipped.
      if(String.class.isAssignableFrom(field.getType())) {
        // An access failure prints its trace and leaves that one name out of the map; the loop
        // goes on with the remaining fields.
        try { stringMap.put(field.getName(), (String) field.get(this)); }
        catch(IllegalAccessException e) { e.printStackTrace(); }
      }
    }
    return stringMap;
  }

  /**
   * Returns defaultMap's own key set, a live view, listing the field names known at construction;
   * removing a key through it would also remove that name's English fallback from getString.
   */
  public Set<String> getKeys() { return defaultMap.keySet(); }

  /**
   * Prints one field declaration per dictionary key to standard output, in sorted key order, using
   * encodeVariableName for the name and encodeStringValue for the quoted text. Keys that encode to
   * null are skipped. Example: a key "1st_chk_num" with the value First Check Number prints a line
   * declaring first_chk_num with that text in quotes.
   */
  public static void mainPrintCodeForStrings(String[] args) throws Exception {
    // For generating the code in this file from the English strings.
    StreamTable info = new StreamTable();
    // The dictionary path is fixed in the code, and the method declares throws Exception, so any
    // exception the read throws ends the method.
    info.readFromFile("/Users/devuser/Projects/pelnovia/2019/res/localized/strings/english.dict");
    // Arrays.asList gives a list backed by the key array and fixed in size; sorting only reorders
    // elements in place, which such a list allows.
    List<String> keys = Arrays.asList(info.getKeyArray());
    // A plain String sort by char values: '#' and digits come before capitals, and capitals before
    // lower case, so "MT" precedes "Me" and "1_" precedes "1st".
    Collections.sort(keys);
    for(Object keyObj : keys) {
      String key = (String) keyObj;
      String val = info.getStr(key, "");
      String variableName = encodeVariableName(key);
      if(variableName == null) continue;
      // The value goes through encodeStringValue so that backslashes, quotes and newlines print as
      // escapes inside the quoted literal.
      System.out.println("  public String "+variableName+" = \""+encodeStringValue(val)+"\";");
    }
    System.out.println();
    System.out.println();
  }

  /**
   * Loads one translation from the classpath and writes every text, translated where the
   * translation set a value and English otherwise, back out as a dictionary file. It uses
   * getSingleton, so the shared instance's fields are changed by the load.
   */
  public static void main(String[] args) throws Exception {
    MDStrings strings = getSingleton();
    // getResourceAsStream returns null when the resource is missing; try-with-resources accepts a
    // null resource and skips closing it, and loadFromStream then only clears the overrides, so
    // the output holds the English values.
    try(InputStream translationIn = MDStrings.class.getResourceAsStream("/localized/strings/es_ES.dict")) {
      strings.loadFromStream(translationIn);
    }
    // Read after the load, so the map holds the field values as the translation left them, with
    // English for fields it did not set.
    Map<String, String> stringMap = strings.getMapOfStrings();
    StreamTable languageTable = new StreamTable();
    languageTable.putAll(stringMap);
    // This FileWriter constructor writes UTF-8, matching the UTF-8 decoding in loadFromStream; the
    // output path is fixed in the code.
    try(FileWriter fout = new FileWriter("/Users/devuser/tmp/es_ES.dict", StandardCharsets.UTF_8)) {
      languageTable.writeTo(fout);
    }
    // Printed after the writer has closed, so it appears only when writing finished without an
    // exception.
    System.err.println("SUCCESS!");
  }

  /**
   * Whole-name swaps for encodeVariableName, applied after the '?', ',' and '.' suffix rules: four
   * Java keywords get a leading underscore, and "Memorized" loses its capital. Map.of builds an
   * unmodifiable map.
   */
  private static final Map<String, String> replacements = Map.of(
    "continue", "_continue",
    "new", "_new",
    "default", "_default",
    "Memorized", "memorized",
    "import", "_import"
  );

  /**
   * Turns a dictionary key into a Java field name, or null for two keys that have no field. The
   * rules run in a fixed order that matters: "_," and "_." are rewritten before '.' becomes '_',
   * and "#_" before "check#". String.replace acts on every occurrence, so the "1_" and "1st_"
   * rules, though tested on the prefix, also rewrite later matches. Example: "file_exists?"
   * becomes "file_exists_q".
   */
  private static String encodeVariableName(String varName) {
    // "**" maps to null: mainPrintCodeForStrings skips it, and getString with that name finds no
    // entry and returns defaultValue.
    if(varName.equals("**")) return null;
    if(varName.equals("3des_crypto_option")) return null;
    // A leading digit cannot begin a Java name: "1st_chk_num" becomes "first_chk_num".
    if(varName.startsWith("1st_")) varName = varName.replace("1st_", "first_");
    // Checked after the "1st_" rule, which has already removed that prefix; "1_unconfirmed_txn"
    // becomes "one_unconfirmed_txn".
    if(varName.startsWith("1_")) varName = varName.replace("1_", "one_");
    // A trailing '?' is dropped and "_q" appended, so "item_exists?" becomes "item_exists_q"; only
    // one final '?' is handled.
    if(varName.endsWith("?")) varName = varName.substring(0, varName.length()-1)+"_q";
    // Runs before the '.' rule below, which would otherwise turn "decimal_point_." into
    // "decimal_point__".
    varName = varName.replace("_,", "_comma");
    varName = varName.replace("_.", "_dot");
    // Looked up after the suffix rules but before spaces and dots change, so only keys that equal
    // a table key exactly at this point are swapped: "new" becomes "_new", while "new..." is not
    // in the table and later becomes "new___".
    String replacementVal = replacements.get(varName);
    if(replacementVal != null) varName = replacementVal;
    // Spaces and dots both become underscores: "more..." ends as "more___".
    varName = varName.replace(" ", "_");
    varName = varName.replace(".", "_");
    // '#' cannot appear in a Java name: "#_pmts_rem" becomes "num_pmts_rem", "pmt_#" becomes
    // "pmt_num", and a "check#" left over becomes "checknum", as in "table_column_check#" giving
    // "table_column_checknum".
    varName = varName.replace("#_", "num_");
    varName = varName.replace("_#", "_num");
    varName = varName.replace("check#", "checknum");
    return varName;
  }

  /**
   * Escapes a value for a Java string literal. The backslash is doubled first, so the backslashes
   * added afterwards for newlines and quotes are not doubled again: a value holding a\b, a newline
   * and "x" prints as a\\b\n\"x\".
   */
  private static String encodeStringValue(String str) {
    return str.replace("\\", "\\\\").replace("\n", "\\n").replace("\"", "\\\"");
  }
  /** Security subtype label and list editor (SecurityAccountInfoPanel, EditSecuritySubtypes). */
  public String sec_subtype_inuse_tip = "Securities with this subtype";

  // ---- English strings that callers use and the first commit lacks ----
  public String _import = "Import";
  /**
   * Fields from here on follow no sort order; getMapOfStrings and loadFromInfo work by name, so
   * where a field stands in the class has no effect on lookup.
   */
  public String fc_location = "Choose Location";
  public String fi = "Financial Institution";
  public String file_not_found = "Error: File not found";
  public String file_read_error = "Error reading file";
  public String file_was_downloaded = "File was downloaded";
  public String filter_show_active = "Show Active Accounts";
  public String filter_show_all = "Show All Accounts";
  public String filter_show_inactive = "Show Inactive Accounts";
  public String filter_show_nonzero_bal = "Show Accounts With Non-Zero Balance";
  public String filter_show_zero_bal = "Show Accounts With Zero Balance";
  public String finding_syncable_files = "Looking for synced files...";
  public String folder_sync_instructions = "Choose a folder that is shared between your computers (for example a folder kept in sync by a file sharing service). Pelnovia will store encrypted sync data in that folder.";
  public String font = "Font";
  public String font_size = "Font Size";
  public String found_syncable_files = "Found synced files:";
  public String from_txn_primacct = "from transaction in account ";
  public String general_error_msg = "An error occurred. Please try again.";
  public String help_support_site = "Support Site";
  public String hideBudgetItemPrompt = "Select the categories to hide from the budget";
  public String hide_on_hp = "Hide on Home Page";
  public String hide_source_list = "Hide Sidebar";
  public String home_stocksprices = "Security Prices";
  public String icloud = "iCloud";
  public String iclouddrive = "iCloud Drive";
  public String import_csv_error_columns = "Error: The file needs at least a date column and a price column";
  public String import_csv_error_nodata = "Error: No data found in file";
  public String import_from_txns = "Import From Transactions";
  public String import_hist_desc = "Import the price history of this security or currency from a file with a date and a price on each line.";
  public String import_hist_from_file = "Import From File";
  public String import_hist_from_txns_desc = "Add a price for each date that this security was bought or sold.";
  public String import_into_acct = "Import Into Account";
  public String import_multiple_settings_desc = "The file holds several accounts. Choose how each is imported.";
  /**
   * Numbered tokens '{0}' and '{1}' here and '{0}' in import_success_fmt, unlike the named tokens
   * elsewhere; for 8 of 10 records, substituting gives "8 of 10 records were imported."
   */
  public String import_partial_fmt = "{0} of {1} records were imported.";
  public String import_price_hist = "Import Price History";
  public String import_price_hist_error = "Error importing price history";
  public String import_qif_header = "QIF Import";
  public String import_single_acct_desc = "Choose the account to import the transactions into.";
  public String import_success_fmt = "All {0} records were imported.";
  public String include_acct_nw_calcs = "Include in Net Worth Calculations";
  public String incomeAsMax_text = "Use income as the maximum";
  public String initial_sync_msg = "Preparing to sync...";
  public String insert_dec = "Insert Decimal Points Automatically";
  public String int_inc = "Interest Income";
  public String invalid_olb_signon_msg = "The sign-on information for online banking is not valid.";
  public String loading_file = "Loading file...";
  public String mark_confirmed_txns_cleared = "Mark Confirmed Transactions as Cleared";
  public String numeric_font = "Numeric Font";
  public String print_font = "Print Font";
  public String sec_portfolio_for = "Portfolio for";
  public String sec_price = "Price";
  public String sec_shares = "Shares";
  public String sec_shares_in = "shares in";
  public String sec_vol = "Volume";
  public String seek_to_recorded_txns = "Select Recorded Transactions in Register";
  public String select = "Select";
  public String select_acct_title = "Select Account";
  public String select_acct_type = "Select Account Type";
  public String select_acct_wnum = "Select the account for account number";
  public String select_backup_file = "Select Backup File";
  public String select_browser_executable = "Select Web Browser Program";
  public String select_cat_type = "Select Category Type";
  public String selection_details_view_inwindow = "Show Selection Details in Window";
  public String selection_details_view_separate = "Show Selection Details Separately";
  public String seprt_tax_date = "Separate Tax Date for Transactions";
  public String settingsTitle_text = "Settings";
  public String showFullCat_text = "Show full category names";
  public String show_file_location = "Show File Location";
  public String show_ie_in_popup = "Show Income and Expense Categories in Account Popups";
  public String show_in_finder = "Show in File Browser";
  public String show_on_hp = "Show on Home Page";
  public String show_source_list = "Show Sidebar";
  public String show_xml = "Show XML";
  public String sync_change_pass = "Change Sync Password";
  public String sync_change_pass_msg = "Enter a new password for encrypting the sync data.";
  public String sync_enc_pass = "Sync Encryption Password";
  public String sync_enter_pass_msg = "Enter the password used to encrypt the sync data.";
  public String sync_enter_pass_title = "Sync Password";
  public String sync_here_is_your_passwd = "This is your sync password:";
  public String sync_method = "Sync Method";
  public String sync_method_dropbox_api = "Dropbox";
  public String sync_method_dropbox_folder = "Dropbox Folder";
  public String sync_method_iclouddrive = "iCloud Drive";
  public String sync_method_shared_folder = "Shared Folder";
  public String sync_pass_label = "Password";
  public String sync_pass_show = "Show Password";
  public String sync_password_entry_msg = "The sync data is encrypted. Enter its password to continue.";
  public String sync_window_title = "Sync";
  public String table_column_splitratio = "Split Ratio";
  public String theme_change_msg = "Some changes to the theme take effect after Pelnovia is restarted.";
  public String table_column_decrease = "Decrease";
  public String txn_debit = "Payment";
  public String txn_credit = "Deposit";
  public String table_column_increase = "Increase";
  public String table_column_cc_charge = "Charge";
  public String table_column_cc_pmt = "Payment";
  public String table_column_fee = "Fee";
  public String table_column_feecat = "Fee Category";
  public String table_column_source = "Source";
  public String table_column_target = "Target";
  public String foreign_amt = "Foreign Amount";
  public String match_type_correction = "Correction";
  public String match_type_delete = "Deletion";
  public String match_type_duplicate = "Duplicate";
  public String match_type_merge = "Merge";
  public String match_type_orig = "New";
  public String match_type_revert = "Revert";
  public String match_type_similar = "Similar";
  public String sec_xfr_acct = "Transfer Account";
  public String similar_txns = "Similar Transactions";
  public String similar_txns_description = "Transactions that look like this one";
  public String split_txn = "Split Transaction";
  public String split_win_title = "Splits";
  public String txn_limit_msg2 = "This unregistered copy of Pelnovia has reached its limit of 100 new transactions. Please register to enter more.";
  public String theme_name_default = "Default";
  public String theme_name_darcula = "Dark";
  public String theme_name_high_contrast = "High Contrast";
  public String theme_name_classic = "Classic";
  public String theme_name_solarized_light = "Solarized Light";
  public String theme_name_solarized_dark = "Solarized Dark";
  public String theme_name_custom = "Custom";
  public String try_again = "Try Again";
  public String txn_account = "Account";
  /**
   * Placing 3 between txn_date_match_window_0 and txn_date_match_window_1 gives "Match downloaded
   * transactions within 3 days of the transaction date" only with spaces added, as neither value
   * has edge spaces.
   */
  public String txn_date_match_window_0 = "Match downloaded transactions within";
  public String txn_date_match_window_1 = "days of the transaction date";
  public String type = "Type";
  /**
   * Undo texts mirror the redo item pairs: the singular has no token and the plural carries
   * '{num}'.
   */
  public String undo_add_item = "Undo New Item";
  public String undo_add_items = "Undo New {num} Items";
  public String undo_del_item = "Undo Delete Item";
  public String undo_del_items = "Undo Delete {num} Items";
  public String undo_mod_item = "Undo Modify Item";
  public String undo_mod_items = "Undo Modify {num} Items";
  public String unknown = "Unknown";
  public String update = "Update";
  public String use_bank_clearance_dates = "Use Bank Clearance Dates";
  public String use_proxy = "Use Proxy Server";
  public String use_vat = "Use VAT";
  public String vat_acct = "VAT Account";
  public String vat_pct = "VAT %";
  public String warning_text = "Warning";
  public String error_archiving_data = "There was an error archiving the data";
  public String existing_account = "Existing Account";
  public String exp_vat_editor = "VAT Transactions";
  public String expenses_graph = "Expenses";
  public String export_done = "Export finished";
  public String export_qif_header = "Export QIF";
  public String ext_bad_sig_warning = "The signature of this extension could not be verified. Only install it if you trust where it came from.";
  public String ext_download = "Download an extension";
  public String ext_download_desc = "Choose an extension from the list of available extensions to download and install.";
  public String ext_file_desc = "Choose an extension file (.mxt) on your computer to install.";
  public String ext_from_file = "Install from a file";
  public String ext_info = "Extension Information";
  public String ext_name = "Name";
  public String ext_selectdl_desc = "Select the extension that you would like to download and install.";
  public String ext_selectfile_desc = "Select the extension file that you would like to install.";
  public String ext_src = "Source";
  public String failed = "Failed";
  public String fewer_fields = "Fewer Fields";
  public String field_exp = "Choose which field of the imported data goes into each field of the transactions.";
  public String fifo = "First In, First Out";
  public String file_exists_q = "A file with that name already exists. Do you want to replace it?";
  public String filter_by_tag = "Only transactions tagged with";
  public String format_qif = "QIF";
  public String format_raw_json = "Raw JSON";
  public String forward = "Forward";
  public String fri_s = "Fri";
  public String from_file = "From File";
  public String from_ofx_file = "From OFX File";
  public String from_qif_file = "From QIF File";
  public String gen_graph_report = "Generate";
  public String gen_report = "Generate Report";
  public String getting_started_win_title = "Getting Started";
  public String gov_bond = "Government";
  public String graph = "Graph";
  public String graph_memorize = "Memorize";
  public String graph_print = "Print";
  public String graph_save = "Save";
  public String have_most_recent_version = "You have the most recent version.";
  public String heavy_lot_panel = "Match Lots";
  /**
   * A resource folder path with a slash at each end, not display text; a dictionary entry with
   * this key would replace it.
   */
  public String help_dir = "/help/";
  public String help_win_title = "Help";
  public String hint = "Hint";
  public String home_calendar = "Calendar";
  public String home_exchangerates = "Exchange Rates";
  public String home_versions = "Versions";
  public String home_view_config_desc = "Choose the views that are shown on the home page and their order.";
  public String import_accts_only = "Import accounts only";
  /**
   * '{filename}' and '{error}' stay literal; the colon between them is part of the text.
   */
  public String import_error_msg = "There was an error importing the file {filename}: {error}";
  public String import_from_download = "Import downloaded transactions";
  public String import_from_program = "Import from another program";
  public String import_ofc_header = "Import OFC";
  public String import_ofx_header = "Import OFX";
  public String import_status_merging = "Merging imported data...";
  public String inc_liabilities = "Include Liabilities";
  public String inc_sec_bal = "Include Security Balances";
  public String include_reconciling = "Include Reconciling Transactions";
  public String increase = "Increase";
  public String index = "Index";
  public String input_error = "Input Error";
  public String int_acct = "Interest Category";
  public String int_rem = "Interest Remaining";
  public String interest = "Interest";
  public String invalid_key = "That license key is not valid.";
  public String invalid_value = "Invalid value";
  public String invst_cash_balance = "Cash Balance";
  public String invst_port_val = "Portfolio Value";
  public String keep_reminders_in_archive = "Keep reminders in the archive";
  public String key_title = "License Key";
  public String least_gain = "Least Gain";
  public String license_key = "License Key";
  public String loan_amt = "Loan Amount";
  public String loan_principal = "Principal";
  public String loan_pts = "Points";
  public String loan_rate = "Interest Rate";
  public String loan_term_yrs = "Term (years)";
  public String match_lots = "Choose the lots from which the shares are sold:";
  public String match_lots2 = "Enter the number of shares sold from each lot. The total must equal the number of shares in the sale.";
  public String msg_body = "Message";
  public String no_funds = "Insufficient funds";
  public String olb_acct_type_not_supported = "Online banking is not supported for this type of account.";
  public String sec_positivecover_msg = "Error:  The number of shares in a Covered Buy must be positive.";
  public String sec_positiveshort_msg = "Error:  The number of shares in a Short Sell must be positive.";
  public String sec_split = "Stock Split";
  public String sec_split_for = "Stock split for";
  public String sec_transfer_txn = "Transfer";
  public String sec_txn_type = "Transaction Type";
  public String sec_value = "Value";
  public String sec_xfr_to = "Transfer to";
  public String selby_acct_both = "Select by Account";
  public String selby_type_both = "Select by Type";
  public String select_or_add_security = "Please select or add a security.";
  public String select_payee = "Select Payee";
  public String send_payment = "Send Payment";
  public String shares_allocated = "Shares Allocated";
  public String shares_available = "Shares Available";
  public String shares_remaining = "Shares Remaining";
  public String shares_sold = "Shares Sold";
  public String shortcuts = "Shortcuts";
  public String show_3d = "Show 3D";
  public String show_all_accounts = "Show All Accounts";
  public String show_hint = "Show Hint";
  public String show_legend = "Show Legend";
  public String show_on_open_label = "Show on open";
  public String split = "Split";
  public String srch = "Search";
  public String stacked = "Stacked";
  public String state = "State";
  public String status = "Status";
  public String stockSubType_growth = "Growth";
  public String stockSubType_largecap = "Large Cap";
  public String stockSubType_midcap = "Mid Cap";
  public String stockSubType_smallcap = "Small Cap";
  public String stockSubType_value = "Value";
  public String store_passwords = "Store Passwords";
  public String sun_s = "Sun";
  public String sync_error_secondary_with_no_sync_method = "This file is set up as a secondary sync copy but has no sync method.";
  public String sync_method_select_shared_folder = "Choose Shared Folder";
  public String tax_related = "Tax Related";
  public String tfr_from_loan = "Transfer from Loan";
  public String thu_s = "Thu";
  public String title_text = "Budget Bars";
  public String to_payee = "To Payee";
  public String too_many_accts_wtype = "There are too many accounts of this type to list.";
  public String tools_loan_calc = "Loan Calculator";
  public String tools_normal_calc = "Calculator";
  public String tot_pmt = "Total Payment";
  public String transfers_in = "Transfers In";
  public String transfers_out = "Transfers Out";
  public String translate_currency_win_title = "Translate Currency";
  public String tue_s = "Tue";
  public String txn_amount = "Amount";
  public String txn_checknum = "Check Number";
  public String txn_date = "Date";
  public String txn_memo = "Memo";
  public String txn_numsplits = "Splits";
  public String txn_payee = "Payee";
  public String txn_rate = "Rate";
  public String txn_status = "Status";
  public String txn_tax_date = "Tax Date";
  public String unable_to_update_passphrase = "Unable to change the file's passphrase";
  public String unclear_all = "Unclear All";
  public String unregistered = "Unregistered";
  public String unsigned_ext_warning_short = "This extension is not signed.";
  public String up = "Up";
  public String upcoming_items = "Upcoming Items";
  public String upcoming_pmt = "Upcoming Payment";
  public String use_tax_related = "Use Tax Related";
  public String vat_config_exp = "Choose the VAT rate and the account that collects VAT for this category.";
  public String vat_txns_editor = "VAT Transactions";
  public String vat_txns_exp = "These transactions carry VAT.";
  public String version = "Version";
  public String warning = "Warning";
  public String wed_s = "Wed";
  public String welcome_create_file_desc = "Create a new set of accounts to track your finances";
  public String export_completed_message = "The export has finished.";
  public String exporting_file = "Exporting file...";
  public String field_delimiter = "Field Delimiter";
  /**
   * Same doubled-brace '{{data_src}}' token as scanning_data, followed by "...".
   */
  public String importing_data = "Importing data from {{data_src}}...";
  public String incl_items = "Included Items";
  public String information = "Information";
  /**
   * From a key ending '?', like file_exists_q; the two questions differ only in the words "item"
   * and "file".
   */
  public String item_exists_q = "An item with that name already exists. Do you want to replace it?";
  public String license = "License";
  public String license_agree = "License Agreement";
  public String selector_add = "Add";
  public String selector_addall = "Add All";
  public String selector_addexcept = "Add All Except";
  public String selector_advanced = "Advanced";
  public String selector_basic = "Basic";
  public String selector_remove = "Remove";
  public String selector_removeall = "Remove All";
  public String selector_removeexcept = "Remove All Except";
  public String selector_title = "Select Items";
  public String shutting_down = "Shutting down...";
  public String unknown_file_type = "The type of the file is not known.";
  public String tools_address_book = "Address Book";
  public String export_data___ = "Export...";
  public String file = "File";
  public String find___ = "Find...";
  public String graphs_and_reports = "Reports and Graphs";
  public String help = "Help";
  public String help_reg = "Register Pelnovia...";
  public String ignore = "Ignore";
  public String import_backup = "Restore from Backup...";
  public String import_data___ = "Import...";
  public String info = "Info";
  public String redo = "Redo";
  public String sec_portfolio_view = "Portfolio View";
  public String sec_register_view = "Register View";
  public String sec_secdetail_view = "Securities View";
  public String securities = "Securities";
  public String send_online_pmt = "Send Online Payment";
  public String set_base_currency = "Set as Base Currency";
  public String show_archive = "Show Archive Folder";
  public String show_developer_console = "Developer Console";
  public String show_docs_folder = "Show Documents Folder";
  public String show_onlbs = "Show Online Bill Payments";
  public String show_welcome_screen = "Show Welcome Window";
  public String sort_by = "Sort By";
  public String summary_page = "Home Page";
  public String syncing___ = "Syncing...";
  public String tools = "Tools";
  public String tools_exp_vat_editor = "VAT Transactions";
  public String translate_currencies___ = "Translate Currencies...";
  public String undo = "Undo";
  public String unsigned_ext_uninstall = "Uninstall";
  public String view = "View";
  public String welcome_create_file = "Create a new file";
  public String welcome_get_help = "Get help";
  public String face_value = "Face Value";
  public String fiscal_year_start = "Fiscal Year Starts";
  public String graph_account = "Account";
  public String graph_groupby = "Group By";
  public String graph_relative_to_currency = "Relative to Currency";
  public String inc_exp_include_xfer = "Include Transfers";
  public String initial_liability = "Initial Liability";
  public String initial_value = "Initial Value";
  public String is_child_of = "Is a subaccount of";
  public String maturity_date = "Maturity Date";
  public String sec_phone = "Phone";
  public String selection_details_view = "Selection Details";
  public String sidebar_balance = "Sidebar Balance";
  public String source_accounts = "Source Accounts";
  public String specify_pmt = "Specify Payment";
  public String start_bal = "Starting Balance";
  public String strike_price = "Strike Price";
  public String target_accounts = "Target Accounts";
  public String theme_name = "Theme";
  public String vendor_url = "Vendor Website";
  public String graph_expthismonth = "Expenses This Month";
  public String graph_explastmonth = "Expenses Last Month";
  public String graph_expthisyear = "Expenses This Year";
  public String graph_explast30days = "Expenses in the Last 30 Days";
  public String graph_explast365days = "Expenses in the Last 365 Days";
  public String graph_expnextmonth = "Expenses Next Month";
  public String graph_expnext30days = "Expenses in the Next 30 Days";
  public String graph_incthismonth = "Income This Month";
  public String graph_inclastmonth = "Income Last Month";
  public String graph_incthisyear = "Income This Year";
  public String graph_inclast30days = "Income in the Last 30 Days";
  public String graph_inclast365days = "Income in the Last 365 Days";
  public String graph_memorize_title = "Memorize Graph";
  public String graph_sel_expenses = "Selected Expenses";
  public String graph_top_expenses___ = "Top Expense Categories";
  public String home_bank_balances = "Bank Accounts";
  public String home_cc_balances = "Credit Cards";
  public String home_invst_balances = "Investments";
  public String home_asset_balances = "Assets";
  public String home_liability_balances = "Liabilities";
  public String home_loan_balances = "Loans";
  public String show_upcoming_two_weeks = "Show Next Two Weeks";
  public String show_upcoming_one_month = "Show Next Month";
  public String show_upcoming_this_month = "Show This Month";
  /**
   * Same text as txn_filter_all under a separate key, so a translation can set one without the
   * other.
   */
  public String txn_filter_none = "All Transactions";
  public String txn_filter_thismonth = "This Month";
  public String txn_filter_thisyear = "This Year";
  public String txn_filter_last30days = "Last 30 Days";
  public String txn_filter_last60days = "Last 60 Days";
  public String txn_filter_bank_invest = "Bank Transactions";
  public String update_all = "Update All";
  public String update_graph_tip = "Update the graph with the current settings";
  public String update_report_tip = "Update the report with the current settings";
  public String sec_xfr_from = "Transfer from";
  public String is_reg_desc = "This copy of Pelnovia is registered. Thank you!";
  public String key_desc = "Enter the license key that you received when you purchased Pelnovia.";
  public String sortby_date = "Date";
  public String sortby_date_entered = "Date Entered";
  public String sortby_description = "Description";
  public String sortby_account = "Account";
  public String sortby_category = "Category";
  public String sortby_amount = "Amount";
  public String sortby_date_amount = "Date, then Amount";
  public String sortby_date_status = "Date, then Status";
  public String sortby_date_checknum = "Date, then Check Number";
  public String sortby_taxdate_checknum = "Tax Date, then Check Number";
  public String sortby_checknum = "Check Number";
  public String sortby_checknum_parent = "Check Number (Parent)";
  public String sortby_checknum_numeric = "Check Number (Numeric)";
  public String sortby_status_checknum = "Status, then Check Number";
  public String sortby_status = "Status, then Date";
  public String sortby_action = "Action";
  /** Register context menu (TxnRegister): status and sort items. */
  public String set_cleared = "Mark as Cleared";
  public String set_uncleared = "Mark as Uncleared";
  public String set_reconciling = "Mark as Reconciling";
  public String show_other_side = "Show Other Side";
  public String sort_ascending = "Reverse Sort Order";
  /** Date range choices (DateRangeOption), shown in every date range list. */
  public String fiscal_year_to_date = "Fiscal year to date";
  public String this_fiscal_year = "This Fiscal Year";
  public String this_quarter = "This Quarter";
  /**
   * Some date range fields carry a "dr_" prefix and others none, as with dr_next_month beside
   * last_month; getString needs the exact name, with or without the prefix.
   */
  public String dr_next_month = "Next Month";
  public String last_year = "Last Year";
  public String dr_last_two_years = "Last Two Years";
  public String dr_last_three_years = "Last Three Years";
  public String dr_last_five_years = "Last Five Years";
  public String dr_last_ten_years = "Last Ten Years";
  public String last_fiscal_year = "Last Fiscal Year";
  public String dr_last_two_fiscal_years = "Last Two Fiscal Years";
  public String dr_last_three_fiscal_years = "Last Three Fiscal Years";
  public String dr_last_five_fiscal_years = "Last Five Fiscal Years";
  public String last_fiscal_quarter = "Last Fiscal Quarter";
  public String last_quarter = "Last Quarter";
  public String last_month = "Last Month";
  public String last_12_months = "Last 12 Months";
  public String dr_last_18_months = "Last 18 Months";
  public String dr_last_24_months = "Last 24 Months";
  public String this_week = "This Week";
  public String last_week = "Last Week";
  public String last_1_day = "Last 1 Day";
  public String dr_last_60_days = "Last 60 Days";
  public String dr_last_90_days = "Last 90 Days";
  public String dr_last_120_days = "Last 120 Days";
  public String dr_last_180_days = "Last 180 Days";
  public String dr_yesterday = "Yesterday";
  public String dr_today = "Today";
  /** A graph's Group By choices (TimeInterval group keys, IntervalChooser). */
  public String graph_groupby_none = "None";
  public String graph_groupby_day = "Day";
  public String graph_groupby_week = "Week";
  public String graph_groupby_month = "Month";
  public String graph_groupby_quarter = "Quarter";
  public String graph_groupby_fquarter = "Fiscal Quarter";
  public String graph_groupby_year = "Year";
  public String graph_groupby_fyear = "Fiscal Year";
  /** The income graph's check box (IncomeGraph), beside graph_top_expenses___; its caller adds the colon. */
  public String graph_top_incomes___ = "Top Income Categories";
  /** Security type (SecurityType), beside sec_bond, sec_cd, sec_mutual, sec_option, sec_other. */
  public String sec_stock = "Stock";
  /** Check styles in File > Print Checks (PrintChecksWindow), beside checks_with_stubs. */
  public String standard_checks = "Standard Checks";
  /**
   * voucher_checks and standard_checks sit beside checks_with_stubs as three separate keys.
   */
  public String voucher_checks = "Voucher Checks";
  /** Balance type (BalanceType), beside confirmed_balance. */
  public String unconfirmed_total = "Unconfirmed Total";
  /** Field labels: dividend editor, account list's mode toggle, extension info, preferences. */
  public String income_acct = "Income Category";
  public String show = "Show";
  public String vendor = "Vendor";
  public String locale = "Locale";
  public String username = "User Name";
  /** Import progress (QIFFileImporter, TextFileImporter), beside import_status_merging. */
  public String import_status_prescanning = "Scanning imported data...";
  public String import_status_reading = "Reading imported data...";
  /** Colour selector letters, beside satLabel, redLabel, bluLabel. */
  public String hueLabel = "H";
  public String lumLabel = "L";
  public String grnLabel = "G";
  /** Mnemonic of the category selector's Select button (AccountSelectComboView). */
  public String findCategoriesSelect_mnemonic = "S";
  /** Capital gains report notes (CapitalGainResult), beside sale_txn_not_specified. */
  public String sell_invalid = "Not a sale transaction";
  /**
   * Fixed sentences with no tokens, like sell_invalid before them.
   */
  public String sell_zero_shares_assume_no_gain = "Sale of zero shares; no gain assumed";
  public String sell_short = "Short sale: more shares sold than held";
  /** Theme editor names of MDColors fields that have no color_ string above. */
  public String color_listSelectionBG = "Lists and tables selected background";
  /**
   * Gradient descriptions numbered 1 and 2, like color_selectedRowGradient1 and
   * color_selectedRowGradient2, whose values are empty strings; these two have text.
   */
  public String color_selectedRowUFGradient1 = "Selected unfocused row gradient 1";
  public String color_selectedRowUFGradient2 = "Selected unfocused row gradient 2";
  public String color_errorPanelBG = "Error panel background";
  public String color_errorPanelFG = "Error panel text";
  public String color_remindersIconTint = "Icon color for reminders";
  /** Theme names ("theme_name_" + theme ID) of the macOS themes. */
  public String theme_name_light = "Light";
  /**
   * theme_name_dark and theme_name_darcula both hold "Dark"; as different keys, getString returns
   * the same English word for each, but a translation can set them apart.
   */
  public String theme_name_dark = "Dark";
  public String theme_name_mac_dark_mode = "Dark Mode";
  /** Budget period's calendar field (PeriodType), beside month and year. */
  public String week = "Week";
  /** Register keyboard actions (TxnRegister, RegParentTxnEditor, RegInvestTxnEditor). */
  public String arrow_down = "Move Down";
  /**
   * arrow_down and arrow_up hold the same words as moveDown and moveUp, but under separate keys.
   */
  public String arrow_up = "Move Up";
  public String shift_arrow_down = "Extend Selection Down";
  public String shift_arrow_up = "Extend Selection Up";
  public String pg_up = "Page Up";
  public String pg_down = "Page Down";
  public String begin = "Go to Beginning";
  public String end = "Go to End";
  public String scroll_to_today = "Scroll to Today";
  public String select_all = "Select All";
  public String edittxn = "Edit Transaction";
  /**
   * getMapOfStrings reads the public String fields by reflection, so this field and the others
   * added at the end are part of defaultMap without being listed anywhere else.
   */
  public String sync_tax_date = "Set Tax Date to Date";
}
