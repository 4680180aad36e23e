/*
 * Translates integer status codes into a severity number and a message string through two separate
 * switch statements over the same set of codes. Neither method keeps state, so they can be called
 * in any order, and a caller wanting both values passes the same code to each. Codes absent from
 * the tables, such as negative numbers or gaps like 2013, fall through to severity 2 and the text
 * "Unknown error".
 */
package com.pelnovia.apps.md.controller.olb.ofx;

// Maps OFX status codes to their severity levels and to their human-readable messages.
public class OFXInfo103 extends OFXInfo {

  /**
   * Severity is chosen only from 0, 1 and 2. Every listed code in the 2000s, 10500s, 12500,
   * 13500s, 15500s and 16500s returns 2, so those explicit cases give the same result the default
   * would.
   */
  @Override
  public final int getStatusSeverity(int status) {
    switch(status) { 
    // Codes 0 and 1 both map to 0, as do 10000, 13000 and 15000 below; these five are the only
    // codes with severity 0.
    case 0: return 0; 
    case 1: return 0; 
    case 2000: return 2; 
    case 2001: return 2; 
    case 2002: return 2; 
    case 2003: return 2; 
    case 2004: return 2; 
    case 2005: return 2; 
    case 2006: return 2; 
    case 2007: return 2; 
    case 2008: return 2; 
    case 2009: return 2; 
    case 2010: return 2; 
    case 2011: return 2; 
    case 2012: return 2; 
    // No case for 2013 exists here or in getStatusMessage, so 2013 takes both defaults: severity 2
    // and the message "Unknown error".
    case 2014: return 2; 
    case 2015: return 2; 
    case 2016: return 2; 
    case 2017: return 2; 
    case 2018: return 2; 
    case 2019: return 2; 
    case 2020: return 2; 
    case 2021: return 2; 
    case 2022: return 2; 
    case 10000: return 0; 
    case 10500: return 2; 
    case 10501: return 2; 
    case 10502: return 2; 
    case 10503: return 2; 
    case 10504: return 2; 
    case 10505: return 2; 
    case 10506: return 2; 
    case 10507: return 2; 
    case 10508: return 2; 
    case 10509: return 2; 
    case 10510: return 2; 
    case 10511: return 2; 
    case 10512: return 2; 
    case 10513: return 2; 
    case 10514: return 2; 
    case 10515: return 2; 
    case 10516: return 2; 
    case 10517: return 2; 
    case 10518: return 2; 
    case 10519: return 2; 
    // Codes 12250 through 12254 are the only ones giving severity 1. For example, 12251 returns 1
    // here and "Investment position download not supported " from getStatusMessage.
    case 12250: return 1; 
    case 12251: return 1; 
    case 12252: return 1; 
    case 12253: return 1; 
    case 12254: return 1; 
    case 12500: return 2; 
    case 13000: return 0; 
    case 13500: return 2; 
    case 13501: return 2; 
    case 13502: return 2; 
    case 13503: return 2; 
    case 15000: return 0; 
    case 15500: return 2; 
    case 15501: return 2; 
    case 15502: return 2; 
    case 15503: return 2; 
    case 15504: return 2; 
    case 16500: return 2; 
    case 16501: return 2; 
    case 16502: return 2; 
    case 16503: return 2; 
    // An unlisted code, including a negative one, is treated as severity 2 rather than rejected,
    // and no exception is thrown.
    default: return 2; 
    } 
  }

  /**
   * Message text is looked up independently of severity, so the two switches must be edited
   * together. A code added to only one of them leaves the other method returning its default for
   * that code.
   */
  @Override
  public final String getStatusMessage(int status) {
    switch(status) { 
    // Each listed message ends with a trailing space, while the default text does not. Callers
    // that compare or concatenate these strings will see that difference.
    case 0: return "OK ";
    case 1: return "Client is up-to-date ";
    case 2000: return "General error ";
    case 2001: return "Invalid account ";
    case 2002: return "General account error ";
    case 2003: return "Account not found ";
    case 2004: return "Account closed ";
    case 2005: return "Account not authorized ";
    case 2006: return "Source account not found ";
    case 2007: return "Source account closed ";
    case 2008: return "Source account not authorized ";
    case 2009: return "Destination account not found ";
    case 2010: return "Destination account closed ";
    case 2011: return "Destination account not authorized ";
    case 2012: return "Invalid amount ";
    case 2014: return "Date too soon ";
    case 2015: return "Date too far in future ";
    case 2016: return "Already committed ";
    case 2017: return "Already canceled ";
    case 2018: return "Unknown server ID ";
    case 2019: return "Duplicate request ";
    case 2020: return "Invalid date ";
    case 2021: return "Unsupported version ";
    case 2022: return "Invalid TAN ";
    case 10000: return "Stop check in process ";
    case 10500: return "Too many checks to process ";
    case 10501: return "Invalid payee ";
    case 10502: return "Invalid payee address ";
    case 10503: return "Invalid payee account number ";
    case 10504: return "Insufficient funds ";
    case 10505: return "Cannot modify element ";
    case 10506: return "Cannot modify source account ";
    case 10507: return "Cannot modify destination account ";
    case 10508: return "Invalid frequency ";
    case 10509: return "Model already canceled ";
    case 10510: return "Invalid payee ID ";
    case 10511: return "Invalid payee city ";
    case 10512: return "Invalid payee state ";
    case 10513: return "Invalid payee postal code ";
    case 10514: return "Bank payment already processed ";
    case 10515: return "Payee not modifiable by client ";
    case 10516: return "Wire beneficiary invalid ";
    case 10517: return "Invalid payee name ";
    case 10518: return "Unknown model ID ";
    case 10519: return "Invalid payee list ID ";
    case 12250: return "Investment transaction download not supported ";
    case 12251: return "Investment position download not supported ";
    case 12252: return "Investment positions for specified date not available ";
    case 12253: return "Investment open order download not supported ";
    case 12254: return "Investment balances download not supported ";
    case 12500: return "One or more securities not found ";
    case 13000: return "User ID & password will be sent out-of-band ";
    case 13500: return "Unable to enroll user ";
    case 13501: return "User already enrolled ";
    case 13502: return "Invalid service ";
    case 13503: return "Cannot change user information ";
    case 15000: return "Must change USERPASS ";
    case 15500: return "Signon (for example, user ID or password) invalid ";
    case 15501: return "Customer account already in use ";
    case 15502: return "USERPASS lockout ";
    case 15503: return "Could not change USERPASS ";
    case 15504: return "Could not provide random data ";
    case 16500: return "HTML not allowed ";
    case 16501: return "Unknown mail To: ";
    case 16502: return "Invalid URL ";
    case 16503: return "Unable to get URL ";
    // Unknown codes yield this fixed text without the code number, so the status cannot be
    // recovered from the message alone.
    default: return "Unknown error";
  }
 }
}
