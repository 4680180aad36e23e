package com.pelnovia.apps.md.view.gui;

/**
 * Public String fields holding the user-facing text labels, messages and prompts
 * used by the GUI.
 */
public class MDStrings {
  /**
   * Every field here is public and non-final, so any code holding an instance can replace a label
   * at run time. Callers read values through an instance, never statically. Field names are
   * case-sensitive, and several differ only by letter case.
   */
  public java.lang.String num_pmts_rem = "# of Payments Remaining";
  /**
   * This singular wording is a complete sentence with the count already written in, so it needs no
   * count inserted.
   */
  public java.lang.String one_unconfirmed_txn = "1 Unconfirmed Transaction";
  public java.lang.String first_chk_num = "First Check Number";
  public java.lang.String BUDGETS = "BUDGETS";
  public java.lang.String CATEGORIES = "CATEGORIES";
  public java.lang.String EXPENSE_CAT = "EXPENSE CATEGORIES";
  public java.lang.String GRAPHS = "GRAPHS";
  public java.lang.String INCOME_CAT = "INCOME CATEGORIES";
  /**
   * The field name is kept as it stands. Code refers to the field by this exact name, so changing
   * the visible text is safe but renaming the field is not.
   */
  public java.lang.String LLIDP = "Lot-Matching";
  /**
   * The long-, mid- and short-term labels share one naming pattern, with a prefix in front of
   * "_cap_gains".
   */
  public java.lang.String LT_cap_gains = "Long-Term Capital Gains";
  public java.lang.String MT_cap_gains = "Mid-Term Capital Gains";
  public java.lang.String memorized = "Memorized";
  public java.lang.String REPGRAPHS = "GRAPHS & REPORTS";
  public java.lang.String REPORTS = "REPORTS";
  public java.lang.String ST_cap_gains = "Short-Term Capital Gains";
  public java.lang.String TRANSFERS_IN = "TRANSFERS IN";
  public java.lang.String TRANSFERS_OUT = "TRANSFERS OUT";
  /**
   * This is the checkbox text on its own. The "every" variant below is a separate string, so a
   * change to one wording does not carry over to the other.
   */
  public java.lang.String a_s = "Perform autosave";
  public java.lang.String a_s_every = "Perform autosave every";
  /**
   * This is a yes/no question. Its wording should stay a question that "yes" and "no" answer
   * sensibly.
   */
  public java.lang.String a_s_question = "Your autosave file is newer than your data file.  Would you like to use the autosave instead?";
  /**
   * Each credit line is a language, a tab, then a name, ending with a newline. The text starts
   * with a newline, so the first entry begins on a new line. A reader that splits on tab depends
   * on that single tab between the columns.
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
   * "{keystroke}" is a literal brace token in this text. Whatever fills it in must use the same
   * name, so do not translate or rename the token.
   */
  public java.lang.String accept_oltxn_label = "Press {keystroke} to confirm the selected transaction";
  /**
   * This is the plural form of the label above. It adds "{numtxns}" for the count. Both tokens
   * must survive any rewording.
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
   * Each numeric suffix has three variants. With no letter it is the full name, for example "Bank
   * Account". With "S" it is the upper-case heading, for example "BANK". With "s" it is the short
   * name, for example "Bank". Code that builds these names from the suffix needs all three to
   * exist for every suffix.
   */
  public java.lang.String acct_type0 = "Base Account";
  /**
   * The "S" and "s" fields differ only by case. Swapping them would put a heading where a short
   * name belongs.
   */
  public java.lang.String acct_type0S = "BASE";
  public java.lang.String acct_type0s = "Base";
  public java.lang.String acct_type1000 = "Bank Account";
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
  public java.lang.String acct_types_to_include = "Account Types to Include:";
  public java.lang.String acct_value = "Account Value";
  public java.lang.String action_menu = "Actions";
  public java.lang.String add = "Add";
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
  /**
   * The angle brackets are shown literally. This string holds no HTML marker, so Swing does not
   * parse it as markup.
   */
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
   * The embedded "\n\n" starts a blank-line paragraph break inside the dialog text.
   */
  public java.lang.String ask_delete_cleared_txn = "Warning: You are attempting to delete a transaction that has already been marked as 'Cleared'.\n\nDeleting this transaction could result in an incorrect 'Cleared Balance.' This may affect your 'Beginning Statement Balance' the next time you attempt to reconcile this account.  Would you like to record this change?";
  public java.lang.String ask_save_cleared_other = "Warning: The other side of this transaction has already been marked as 'Cleared'.\n\nChanging the amount of this transaction could result in an incorrect 'Cleared Balance' on that account. This may affect your 'Beginning Statement Balance' the next time you attempt to reconcile the other account.  Would you like to record this change?";
  public java.lang.String ask_save_cleared_txn = "Warning: This transaction has already been marked as 'Cleared'.\n\nChanging the amount of this transaction could result in an incorrect 'Cleared Balance.' This may affect your 'Beginning Statement Balance' the next time you attempt to reconcile this account.  Would you like to record this change?";
  /**
   * Unlike the three warnings above, this text breaks its lines by hand with single "\n".
   * Rewording it means moving the breaks too, or the lines will come out uneven.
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
   * Pieces 0 to 4 are joined in order with values between them. For a field "Memo" with limits 1
   * and 32, the result reads: Invalid "Memo" field.  The "Memo" field must be between 1 and 32
   * characters. The quote characters and the leading and trailing spaces at each joint are part of
   * that result.
   */
  public java.lang.String bad_field_0 = "Invalid \"";
  /**
   * This piece opens with the closing quote of the first name and ends with the opening quote of
   * the second. Dropping either quote leaves the quotes unbalanced.
   */
  public java.lang.String bad_field_1 = "\" field.  The \"";
  public java.lang.String bad_field_2 = "\" field must be between ";
  /**
   * The spaces on both sides separate the two numbers from " and ". Without them the numbers run
   * into the word.
   */
  public java.lang.String bad_field_3 = " and ";
  /**
   * The leading space separates the upper limit from "characters".
   */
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
   * "{field}" is a literal token. It must keep the exact name that the code replacing it looks
   * for.
   */
  public java.lang.String batch_change_txns_msg = "Change {field} for all selected transactions";
  public java.lang.String batch_date_increment_days = "Add days";
  public java.lang.String batch_date_increment_months = "Add months";
  public java.lang.String batch_date_increment_years = "Add years";
  public java.lang.String batch_date_set = "Absolute date";
  public java.lang.String batch_msg = "Change {field} to";
  /**
   * The three tokens "{amt}", "{interval}" and "{cat}" may be moved within the sentence for
   * grammar, but none may be dropped or renamed.
   */
  public java.lang.String bdgt_acct_item_desc = "{amt} {interval} to account {cat}";
  public java.lang.String bdgt_active = "Active";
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
   * This is joined as "Item " + first + " overlaps item " + second. The trailing space here and
   * the spaces around the next piece keep the names from running together.
   */
  public java.lang.String bdgt_conflict_0 = "Item ";
  public java.lang.String bdgt_conflict_1 = " overlaps item ";
  public java.lang.String bdgt_diff = "Difference";
  public java.lang.String bdgt_diff_s = "Difference";
  public java.lang.String bdgt_effective_date = "Effective On";
  public java.lang.String bdgt_from = "from";
  public java.lang.String bdgt_int_m = "Monthly";
  public java.lang.String bdgt_int_q = "Quarterly";
  public java.lang.String bdgt_int_w = "Weekly";
  public java.lang.String bdgt_int_y = "Yearly";
  /**
   * This is the plain form. The "_wsubcats" variant below repeats the same wording and adds
   * "{exc_cat_list}", so a reworded version should be changed in both.
   */
  public java.lang.String bdgt_item_desc = "{amt} {interval} for everything under category {cat}";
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
  /**
   * Each "once" interval pairs with the plain interval of the same name below. The only difference
   * is the "(not prorated)" note, which keeps the two choices apart in a list.
   */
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
  /**
   * "{x}" and "{y}" are the two ends of the range, in that order.
   */
  public java.lang.String between_dates_x_and_y = "between {x} and {y}";
  public java.lang.String biller_ref_info = "Biller Reference Information";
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
   * The trailing space separates this title from whatever is appended after it.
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
   * The leading "<html>" makes Swing render the text as HTML. That is why "<br>" and "<i>" work
   * here. Without it, the tags would show up as literal text.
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
  /**
   * The trailing space after the colon keeps any text appended afterwards from touching it.
   */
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
   * These budget colour labels are empty strings, unlike the two icon-tint labels around them. Any
   * code that shows them gets blank text.
   */
  public java.lang.String color_budgetAcceptableColor = "";
  public java.lang.String color_budgetAlertColor = "";
  public java.lang.String color_budgetGraphWarning = "";
  public java.lang.String color_budgetHealthyColor = "";
  public java.lang.String color_budgetIconTint = "Icon color for budgets";
}
