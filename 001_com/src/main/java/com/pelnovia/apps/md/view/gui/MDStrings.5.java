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

public class MDStrings {
  /**
   * Each public String field name is the lookup key after encodeVariableName, and its initializer
   * is the built-in English text. Renaming a field changes which dictionary key fills it and which
   * name getString accepts.
   */
  public String name = "Name";
  public String put = "Put";
  public String welcome_get_help_desc = "Visit The Infinite Kind's support site to get help using Pelnovia or trade tips with other customers";
  public String welcome_import_file = "Import new account set";
  public String welcome_import_file_desc = "Transfer accounts, transactions and securities from a QIF or Pelnovia file";
  public String welcome_import_qem = "Migrate from Quicken Essentials";
  public String welcome_import_qem_desc = "Automatically migrate your accounts and transactions from an existing Quicken Essentials for Mac data file";
  public String welcome_subscribe = "Subscribe to newsletter";
  public String welcome_subscribe_desc = "Register to receive infrequent updates related to Pelnovia and other products from The Infinite Kind Limited";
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
   * Static fields are not String instance values, so getMapOfStrings never picks them up despite
   * their place among the strings.
   */
  private static MDStrings singleton = null;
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
  /**
   * The escape is a UTF-16 surrogate pair, so both halves have to stay together to form one
   * character.
   */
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
  public String latest_build = "Latest Version: ";
  public String no_info_about_features = "Detailed release notes not available";
  public String bytes = "bytes";
  public String error_during_download = "Unable to download file";
  public String check_for_updates = "Check For Updates";
  public String check_on_startup = "Check For Updates When Starting";
  public String up_to_date_msg = "Congratulations, you have the latest version of Pelnovia!";
  public String new_updater_msg = "There is a new version ({new_buildnum}) of the updater extension available. You have version {old_buildnum}.\nPlease select the Extensions->Manage Extensions menu to get the latest version of the updater.";
  public String update_available_msg = "An update to Pelnovia is available!  You are currently using Pelnovia {old_version}, and the latest is version {new_version}.";
  public String free_update_msg = "This update is a free upgrade for you.";
  public String discounted_update_msg = "This upgrade is non-free but is available at a discount.";
  public String paid_update_msg = "This upgrade is non-free.";
  public String latest_licensed_msg = "The latest version which will work with your current license is {latest_licensed_version}.";
  public String ignore_this_version = "Ignore Version";
  public String changelog_title = "The following changes have been made between {old_version} and {new_version}:";
  public String update_dont_check = "Don't check for updates";
  public String check_for_updates_q = "\nWould you like Pelnovia to check for updates when starting?\n";
  public String stable_releases = "Stable Updates Only";
  public String preview_releases = "Preview/Beta Updates";
  public String manually_open_url_message = "Please open the URL below in a browser:\n  {url}\n\nThe URL has also been copied to your clipboard. I'm sorry I couldn't open it automatically.";
  public String mdplus_item_relink_needed = "Account Re-link Needed";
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
  public String processing_downloaded_txns = "Processed {n} of {of} downloaded transactions";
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
  public String adjustment_win_title = "Adjust Balance {account_name}";
  public String adjustment_save = "Save Adjustment";
  public String adjust_acct_balance = "Adjust Account Balance...";
  public String adjust_to_match = "Adjust to Match...";
  public String adjustment_including_future_txns = "Including Future Transactions";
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

  /**
   * The first check skips the lock once the instance exists. The second check under the lock makes
   * sure two racing callers still create only one instance.
   */
  public static MDStrings getSingleton() {
    if (singleton != null) {
      return singleton;
    }
    synchronized (singletonLock) {
      if (singleton != null) {
        return singleton;
      }
      singleton = new MDStrings();
      return singleton;
    }
  }

  /**
   * This initial map is replaced in the constructor and never used.
   */
  private Map<String, String> defaultMap = new HashMap<>();
  private final Map<String, String> overrideMap = new HashMap<>();

  /**
   * Every field initializer above has already run when this body starts, so the snapshot holds the
   * built-in English text; defaultMap is never refreshed after translations overwrite the fields.
   */
  private MDStrings() {
    defaultMap = getMapOfStrings();
  }

  /**
   * Overrides from an earlier load are dropped first, so a null stream leaves getString returning
   * defaults only.
   */
  public void loadFromStream(InputStream in) {
    overrideMap.clear();
    if(in == null) return;
    StreamTable info = new StreamTable();
    // The charset is given explicitly so decoding does not depend on the platform default; closing
    // the reader also closes the caller's stream.
    try (Reader rdr = new InputStreamReader(in, StandardCharsets.UTF_8)) {
      info.readFrom(rdr);
    } catch(Exception e) { e.printStackTrace(System.err); return; }
    loadFromInfo(info);
  }

  /**
   * Each key is logged and skipped on any failure, so one bad entry never stops the rest. Keys
   * that encode to null ("**" and "3des_crypto_option") make getDeclaredField throw, and that
   * lands in the last catch.
   */
  public void loadFromInfo(StreamTable info) {
    for(String key : info.keySet()) {
      String name = encodeVariableName(key);
      try {
        Field field = MDStrings.class.getDeclaredField(name);
        // This accepts any field whose type a String can be assigned to, including private ones
        // found by getDeclaredField.
        if(field.getType().isAssignableFrom(String.class)) {
          String val = info.getStr(key, null);
          // An entry with no string value leaves the built-in text in place.
          if(val != null) {
            // The field and overrideMap are updated together so direct field reads and getString
            // return the same text.
            field.set(this, val);
            overrideMap.put(name, val);
          }
        } else System.err.println("String resource loader tried to set non-string field '"+key+"'");
      } catch(NoSuchFieldException e) { System.err.println("String loader: NoSuchField: "+key); }
      catch(Exception e) { System.err.println("Cannot load field '"+key+"' string resource. Reason: "+e); }
    }
  }

  /**
   * The name goes through the same encoding as the dictionary keys, so a caller may pass either a
   * raw key such as "check#" or the field name "checknum". An override wins over the built-in
   * text, and defaultValue is used only when neither has the name. A key that encodes to null,
   * such as "**", yields defaultValue. A null stringName throws in encodeVariableName.
   */
  public final String getString(String stringName, String defaultValue) {
    stringName = encodeVariableName(stringName);
    String val = overrideMap.get(stringName);
    return val != null ? val : defaultMap.getOrDefault(stringName, defaultValue);
  }

  /**
   * getFields returns public fields only, so the private maps and statics are never included.
   * Values are read as they are at call time: built-in text when called from the constructor,
   * translated text after a load.
   */
  private Map<String, String> getMapOfStrings() {
    HashMap<String, String> stringMap = new HashMap<>();
    for(Field field : getClass().getFields()) {
      if(String.class.isAssignableFrom(field.getType())) {
        try { stringMap.put(field.getName(), (String) field.get(this)); }
        catch(IllegalAccessException e) { e.printStackTrace(); }
      }
    }
    return stringMap;
  }

  /**
   * These are field names, not raw dictionary keys, and the set is backed by defaultMap.
   */
  public Set<String> getKeys() { return defaultMap.keySet(); }

  /**
   * Prints one field declaration per dictionary key, sorted by key, in the form used above. Keys
   * that encode to null are left out, and a key without a value becomes an empty string.
   */
  public static void mainPrintCodeForStrings(String[] args) throws Exception {
    // For generating the code in this file from the English strings.
    StreamTable info = new StreamTable();
    info.readFromFile("/Users/devuser/Projects/pelnovia/2019/res/localized/strings/english.dict");
    List<String> keys = Arrays.asList(info.getKeyArray());
    // Arrays.asList is backed by the key array, so this sorts that array in place.
    Collections.sort(keys);
    for(Object keyObj : keys) {
      String key = (String) keyObj;
      String val = info.getStr(key, "");
      String variableName = encodeVariableName(key);
      if(variableName == null) continue;
      System.out.println("  public String "+variableName+" = \""+encodeStringValue(val)+"\";");
    }
    System.out.println();
    System.out.println();
  }

  /**
   * Applies the translation over the English fields, then writes every String field. Keys the
   * translation lacks are written with their English text, so the output has a complete key set.
   */
  public static void main(String[] args) throws Exception {
    MDStrings strings = getSingleton();
    // getResourceAsStream gives null when the resource is absent; try-with-resources skips closing
    // a null resource, and loadFromStream treats null as an empty translation.
    try(InputStream translationIn = MDStrings.class.getResourceAsStream("/localized/strings/es_ES.dict")) {
      strings.loadFromStream(translationIn);
    }
    Map<String, String> stringMap = strings.getMapOfStrings();
    StreamTable languageTable = new StreamTable();
    languageTable.putAll(stringMap);
    try(FileWriter fout = new FileWriter("/Users/devuser/tmp/es_ES.dict", StandardCharsets.UTF_8)) {
      languageTable.writeTo(fout);
    }
    System.err.println("SUCCESS!");
  }

  /**
   * Keys that are Java keywords cannot be field names, so they get a leading underscore;
   * "Memorized" is lowercased to its field name.
   */
  private static final Map<String, String> replacements = Map.of(
    "continue", "_continue",
    "new", "_new",
    "default", "_default",
    "Memorized", "memorized",
    "import", "_import"
  );

  /**
   * Turns a dictionary key into the field name it maps to, or null for keys that have no field.
   * The order matters: "_." must become "_dot" before every "." becomes "_", or "a_.b" would end
   * up as "a__b" rather than "a_dotb". Likewise "#_" and "_#" are handled before "check#", so
   * "check#" on its own becomes "checknum".
   */
  private static String encodeVariableName(String varName) {
    if(varName.equals("**")) return null;
    if(varName.equals("3des_crypto_option")) return null;
    // String.replace changes every occurrence, not only the prefix, so "1st_x_1st_y" becomes
    // "first_x_first_y".
    if(varName.startsWith("1st_")) varName = varName.replace("1st_", "first_");
    if(varName.startsWith("1_")) varName = varName.replace("1_", "one_");
    if(varName.endsWith("?")) varName = varName.substring(0, varName.length()-1)+"_q";
    varName = varName.replace("_,", "_comma");
    varName = varName.replace("_.", "_dot");
    // The replacement table is consulted on the whole key after the "?", "_," and "_." rewrites
    // but before spaces and dots change, so only an exact match such as "new" is renamed.
    String replacementVal = replacements.get(varName);
    if(replacementVal != null) varName = replacementVal;
    varName = varName.replace(" ", "_");
    varName = varName.replace(".", "_");
    varName = varName.replace("#_", "num_");
    varName = varName.replace("_#", "_num");
    varName = varName.replace("check#", "checknum");
    return varName;
  }

  /**
   * Backslashes are escaped first so the backslashes added for newlines and quotes are not doubled
   * again. Only backslash, newline and double quote are escaped; a value holding a newline prints
   * as the two characters "\n".
   */
  private static String encodeStringValue(String str) {
    return str.replace("\\", "\\\\").replace("\n", "\\n").replace("\"", "\\\"");
  }
}
