package com.pelnovia.apps.md.view.gui;

/**
 * User-interface string constants: preference, printing, reminder, report, registration,
 * reconciliation, redo, sync, security and related display strings, each as a public field.
 */
public class MDStrings {

  // -----------------------------------------------------------------
  // Preferences
  public String pref_acct_bg_col             = "Account Bar Background";
  /**
   * Like every field in this class, this is a public, non-final instance field. Each MDStrings
   * object carries its own copy, and any code holding one can replace a value. Renaming a field
   * breaks every reference to it by name, while changing only the quoted text does not.
   */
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
   * The + joins the literals into one string when the class is compiled. The space before the join
   * is part of the text.
   */
  public String print_font_desc              = "Please select a font and size from the list below.  " +
    "This font will be used when printing reports, checks, or lists of transactions.";
  public String print_graph_title            = "Print Pelnovia Graph";
  public String print_page_setup             = "Page Setup...";
  public String print_test_check             = "Print Test Page";
  public String print_transactions           = "Print Transactions";

  /**
   * The printadj_ labels come in X/Y pairs, one pair per position on the check or stub. Two sets
   * name the stub fields: "Stub: ..." here and "Stub ..." further down. Each has its own fields,
   * so editing one set leaves the other unchanged.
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
   * These three fragments wrap two numbers and read as error1 + first + error2 + second + error3.
   * For 1 and 50 that gives "Error:  The check number must be" on one line and "between 1 and 50"
   * on the next, because the \n forces the break.
   */
  public String printchk_first_err_error1    = "Error:  The check number must be\nbetween ";
  public String printchk_first_err_error2    = " and ";
  /**
   * This is empty in this wording. It is still its own field, so a wording that needs words after
   * the second number can set it without touching error1 or error2.
   */
  public String printchk_first_err_error3    = "";
  public String printchk_first_err_num       = "First Incorrectly Printed Check";
  /**
   * The trailing spaces of text1 and text2 and the leading space of text3 supply the gaps around
   * the numbers. For checks 101 and 110 the parts read "If checks 101 through 110 printed
   * correctly, click OK to continue.  Otherwise, ...".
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
   * These fragments wrap a day count. "Auto-commit " + 3 + " days before scheduled" gives
   * "Auto-commit 3 days before scheduled". The edge spaces belong to the fragments, so keep them
   * when editing.
   */
  public String r_auto_commit_1              = "Auto-commit ";
  public String r_auto_commit_2              = " days before scheduled";
  public String r_b_ack                      = "Acknowledge";
  public String r_b_defer                    = "Defer Reminder";

  public String r_b_description1             = "Backup File";
  public String r_b_description2             = "Autosave File";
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
   * There is one ordinal per day of the month, from 1 to 31. The suffixes do not follow a single
   * rule (1st, 2nd, 3rd, 11th, 21st, 22nd, 23rd), so each is spelled out. Fields are declared in
   * name order, which puts r_m_10 before r_m_2.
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
  /**
   * This has the same text as r_add_basic, and r_new_t has the same text as r_add_txn. Each is a
   * separate field, so changing one leaves the other's text as it was.
   */
  public String r_new_b                      = "New General Reminder";
  public String r_new_t                      = "New Transaction Reminder";
  public String r_no_overdue                 = "**No Overdue Reminders**";
  public String r_no_upcoming                = "**No Upcoming Reminders**";
  public String r_not_win                    = "Reminder Notification";
  public String r_remove                     = "Delete Reminder";
  public String r_rpt_yearly                 = "Repeat Annually";
  public String r_t_ack                      = "Record Transaction";
  public String r_t_defer                    = "Defer Reminder";
  public String r_t_ign                      = "Skip Transaction";
  public String r_txn_editwin                = "Edit Transaction Reminder";
  /**
   * The \n breaks split this message over three lines. Each line keeps two spaces before its
   * break.
   */
  public String r_txn_err1                   = "Error:  Account is not set - \n" +
    "this should not have been possible.  \n" +
    "Please report this error to support@vendor.example";
  public String r_txn_err2                   = "Error:  One of the split transactions has not been assigned an account.  " +
    "This may be a result of deleting an account that has been assigned to this scheduled transaction.";
  public String r_txn_err3                   = "Error:  The secondary account for this transaction has not been set.  " +
    "This may be a result of deleting an account that has been assigned to this scheduled transaction.";
  public String r_txn_primacct               = "Account";
  public String r_txn_secacct                = "Category";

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
   * {date} marks where a date goes in the label. Keep the braces and the name exactly as written.
   */
  public String record_next_occurrence       = "Record Next Occurrence ({date})";
  public String record_txn                   = "Record";
  public String redLabel                     = "R";
  public String redo_add_item                = "Redo New Item";
  /**
   * {num} marks where the count goes, so 3 gives "Redo New 3 Items". The one-item forms, such as
   * redo_add_item, are separate fields with no placeholder.
   */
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
  /**
   * This sits beside remove_from_sidebar rather than in name order. The order of these independent
   * field initializers has no effect.
   */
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
   * This suffix has no leading space, so an entry named "Food" would read "Food-Other".
   */
  public String report_other_suffix          = "-Other";
  /**
   * There are two placeholders here. Page 2 of 5 reads "Page 2 of 5".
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
  /**
   * The leading space is part of the suffix, so "Food" becomes "Food - TOTAL".
   */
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
   * {acct_set_name} appears twice and stands for the same name both times. The escaped quotes show
   * as "Restore" in the text.
   */
  public String restore_message              = "The account set '{acct_set_name}' is corrupt or missing.  " +
    "The backups for account set '{acct_set_name}' are listed below.  " +
    "Selecting a backup from the list and clicking the \"Restore\" button " +
    "will restore the state of your accounts as of the specified date and time.";
  
  public String restore_settings_on_startup  = "Restore Settings at Startup";
  public String right_panels                 = "Right Panels";

  /**
   * These are three parts around two check numbers, as with the printchk_ fragments. Unlike those,
   * these parts carry no edge spaces, and the third part is empty.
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
   * This field holds a web address rather than a label, and it pairs with the load_dev_api label
   * above it.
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
   * This uses doubled braces around data_src, unlike the single-brace placeholders such as {date}
   * and {num} elsewhere in this class. Keep the form exactly as written.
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

}
