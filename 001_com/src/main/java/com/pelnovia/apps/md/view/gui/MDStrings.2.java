package com.pelnovia.apps.md.view.gui;

/**
 * String constants used when building the UI.
 */
public class MDStrings {

	/**
	 * These are public instance fields, neither static nor final. Each MDStrings object holds its
	 * own copy of every value, and any code with a reference can reassign them.
	 */
	public String	color_calEventBG = 					"Calendar future event background";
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
	public String	color_graphBG1 = 						"Graph background gradient 1";
	public String	color_graphBG2 = 						"Graph background gradient 2";
	public String	color_graphData1 = 						"Graph data set 1";
	/**
	 * The colour keys sort as strings, so "graphData10" to "graphData19" fall between "graphData1"
	 * and "graphData2". There are 23 data-set colours in all. A new one belongs in the same string
	 * order.
	 */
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
	/**
	 * This colour and color_positiveBalFG below cover balance text in both the summary and the
	 * registers. The sidebar balances have their own pair of keys further down.
	 */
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
	/**
	 * Despite the "Icon" name, the label describes the marker on downloaded transactions.
	 */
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
	/**
	 * The label overlaps with color_secondaryTextFG: both mention subtitles.
	 */
	public String	color_tertiaryTextFG = 					"Tertiary text color, subtitles, dimmed text";
	public String	color_text =							"Color"; 
	public String	colorSelect_hueTip = 					"Click to select the hue of the color";
	public String	colorSelect_lumTip = 					"Adjust color from dark to bright";
	public String	colorSelect_satTip = 					"Adjust color from grayscale to rich color";
	public String	colorselect_label = 					"The selected color";
	public String	combine_criteria = 						"Combine Criteria";
	/**
	 * The pieces are joined with "+" and no separator is added. Each fragment therefore ends with
	 * its own trailing space, or words run together at the joins.
	 */
	public String	comm_error = 							"A communication or parsing error occurred.  This "+
															"could be the result of a network problem, a proxy error, "+
															"or misconfigured server.";
	public String	compounding = 							"Compounding";
	public String	confirm = 								"Please Confirm";
	public String	confirm_clear_snapshots = 				"Are you sure you want to completely clear the price history?";
	/**
	 * This prompt also names 'yes' and must stay in step with confirm_yes. The "\n\n" puts the
	 * instruction in its own paragraph after the warning.
	 */
	public String	confirm_del_acct_book_q = 				"Deleting this file will remove all accounts in an irreversible manner.\n\n"+
															"If you would like to continue with the operation, enter 'yes' in the box below.";
	/**
	 * The prompt tells the user to type 'yes' literally, and confirm_yes below holds that same
	 * word. If one of the two strings is changed or translated without the other, the text asks
	 * for a word that no longer matches the expected value.
	 */
	public String	confirm_del_acct_q = 					"The account you would like to delete either contains transactions "+
															"or is referenced in one or more reminders.  Deleting this account will "+
															"remove all transactions and reminders that reference this account.  "+
															"If you would like to delete this account, enter 'yes' in the box below.";
	public String	confirm_del_currencies = 				"Are you sure you'd like to delete the selected currencies?";
	/**
	 * "{currency}" is a named placeholder filled in when the message is shown. A translation must
	 * keep the braces and the name exactly, though it may move them within the sentence.
	 */
	public String	confirm_del_currency = 					"Are you sure you'd like to delete the currency {currency}?";
	/**
	 * "{payee}" must survive unchanged, and the quotes around it belong to the displayed text.
	 */
	public String	confirm_del_payee = 					"Are you sure you'd like to delete the payee: '{payee}'?";
	public String	confirm_del_payment = 					"Are you sure you'd like to delete the selected payment?";
	public String	confirm_del_securities = 				"Are you sure you'd like to delete the selected securities?";
	public String	confirm_del_security = 					"Are you sure you'd like to delete {security}?";
	/**
	 * The trailing colon and space are part of the value, since the tag name appears straight
	 * after it. Trimming them would run the name into the question.
	 */
	public String	confirm_del_tag	= 						"Are you sure you want to delete tag: ";
	/**
	 * The trailing ": " separates the prompt from the account name that follows it.
	 */
	public String	confirm_delete_acct = 					"Are you sure you want to delete account: ";
	public String	confirm_delete_addrbkentry = 			"Are you sure you want to delete the selected address book entry?";
	/**
	 * The trailing ": " separates the prompt from the reminder name that follows it.
	 */
	public String	confirm_delete_reminder = 				"Are you sure you want to delete reminder: ";
	public String	confirm_delete_txn = 					"Are you sure you want to delete this transaction?";
	public String	confirm_clear_all_auth =				"Are you sure you want to forget online passwords?";
	/**
	 * This is the message for a typed confirmation that differs from the required word held in
	 * confirm_yes.
	 */
	public String	confirm_no_match = 						"The confirmation you entered does not match the required value.";
	/**
	 * The "\n" breaks the message into two lines. The first line gives the usual case, and the
	 * second asks the question.
	 */
	public String	confirm_pos_rec_cc_bal = 				"Usually credit or liability accounts have a negative balance.\n"+
															"Are you sure the balance should be positive?";
	public String	confirm_txn_changes = 					"Confirm Transaction Changes";
	/**
	 * This is the exact word the user is asked to type in the delete confirmations above. It is a
	 * value to match against, not a button label.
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
	 * The leading underscore is needed because "continue" is a reserved word in Java and cannot be
	 * a field name.
	 */
	public String	_continue =								"Continue";
	public String	copied =								"Copied";
	public String	copy_of =					 			"Copy of";
	public String	copy_to_clipboard =						"Copy";
	/**
	 * "{x}" is the name of the thing being copied, and "{number}" on the next line is a count.
	 * Each placeholder name must match what the caller fills in.
	 */
	public String	copy_x =								"Copy {x}";
	public String	copy_n_items =							"Copy {number} Items";
	public String	copy_item =								"Copy Item";
	/**
	 * The label promises clipboard text encoded for Excel, as the "bom" in the field name
	 * suggests.
	 */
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
	 * The value has seven characters, one per day column. A replacement must keep exactly seven
	 * single characters in the same order, or the headers no longer line up with the days.
	 */
	public String	day_headers =							"SMTWRFS";
	public String	days_to_sync = 							"Days to Sync";
	public String	db_blank =								"Hide Status Graph";
	public String	db_budget_status =						"Show Budget Status";
	public String	db_networth =							"Show Net Worth Graph";
	public String	debit_amount = 							"Debit Amount";
	public String	debt_payment_clearedbal = 				"Cleared Balance";
	public String	debt_payment_currentbal =				"Current Balance";
	public String	debt_payment_fixed = 					"Fixed";
	public String	debt_payment_pctclearedbal = 			"% of Cleared Balance";
	public String	debt_payment_pctcurrentbal = 			"% of Current Balance";
	public String	december =								"December";
	public String	decimal_char = 							"Decimal Character";
	public String	decimal_point = 						"Decimal Point";
	public String 	decimal_point_comma = 					"Comma (,)";
	public String 	decimal_point_dot =						"Period (.)";
	public String	decrease = 								"Decrease";
	/**
	 * The leading underscore is needed because "default" is a reserved word in Java and cannot be
	 * a field name.
	 */
	public String	_default = 								"Default";
	/**
	 * The book names form one string joined by "|", giving sixteen entries. Each concatenated
	 * fragment ends with "|" before the "+". Dropping that separator would fuse the last name of
	 * one fragment with the first name of the next into a single entry.
	 */
	public String	default_account_book_names =			"Personal Finances|Business Finances|My Finances|My Money|Moolah|"+
															"Personal Accounts|Pirate Treasure|Business Accounts|All My Money|"+
															"My Bank Stuff|My Wealth|Personal Wealth|The Green Stuff|Cash Hoards|"+
															"Offshore Books|Jason Bourne's Safety Deposit Details";
	/**
	 * This value is a file name, including its ".md" extension, not a label.
	 */
	public String	default_archive_file = 					"mdarchive.md";
	public String	default_browser = 						"Default Browser";
	public String	default_category = 						"Default Category";
	public String	default_fee_category = 					"Default Fee Category";
	/**
	 * This value is a currency code rather than display text. Changing it to a translated or
	 * descriptive label would no longer name a currency.
	 */
	public String	default_currency =                      "USD";
	public String	default_price_rounding = 				"Default price rounding";
	public String	default_new_budget_name = 				"Budget";
	/**
	 * The doubled backslash keeps a literal backslash followed by "t" in the value, not a tab
	 * character. The value is therefore "CkCrd\tDep\tTrn\tATM" as 21 plain characters, and the
	 * two-character sequence "\t" separates four entries.
	 */
	public String	deflt_chknum_list = 					"CkCrd\\tDep\\tTrn\\tATM";
	public String	del_msg = 								"Delete Message";
	public String	del_reminder_ques = 					"Are you sure you want to delete this reminder?";
	/**
	 * "{num_reminders}" must stay spelled exactly as written for the count to be filled in.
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
	 * "{num_txns}" must keep this exact spelling. The "(s)" covers both singular and plural,
	 * because one string serves every count.
	 */
	public String	delete_txns_q = 						"Delete {num_txns} currently selected transaction(s)?";
	/**
	 * This is only the label shown for the DES choice in the encryption options.
	 */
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
	 * Zero and one have their own strings just below. This form carries both "{n}" and "{acct}",
	 * and both names must stay as written.
	 */
	public String	downloaded_n_txns_for_acct =			"Downloaded {n} transactions for {acct}";
	public String	downloaded_one_txn_for_acct =			"Downloaded one transaction for {acct}";
	public String	downloaded_zero_txns_for_acct =			"Downloaded zero transactions for {acct}";
	/**
	 * This string uses "{acctname}" where the download messages above use "{acct}". The two names
	 * are not interchangeable.
	 */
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
	 * This string takes a "%s" format specifier, unlike the "{name}" placeholders used elsewhere
	 * in the class. It must keep exactly one "%s", or the value handed to it is lost or the
	 * formatting fails.
	 */
	public String	editlist_prompt_fmt = 					"Edit selected %s";
	public String	editlist_title =						"Edit List";
	public String	email = 								"Email";
	public String	email_address = 						"E-mail Address";
	public String	empty_currency_id_msg = 				"You must enter the currency ID";
	/**
	 * The "\n\n" splits this into two paragraphs. The second paragraph states that a forgotten
	 * pass phrase cannot be recovered.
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
	 * The trailing ": " leaves room for the error detail that comes after "backup".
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
	

}
