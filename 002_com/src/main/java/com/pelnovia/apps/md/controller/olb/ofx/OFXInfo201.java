/*
 * Describes the OFX 2.0.1 response tag layout and status codes for the shared OFXInfo machinery.
 * The constructor builds a tag tree through the inherited initTag and addValidChild calls: the OFX
 * root, its message-set wrappers, and the transaction and sync response aggregates under them. The
 * two overrides turn a numeric status code into a severity number and a message text. Both
 * switches list exactly the same codes. So any code that gets a real message also gets an explicit
 * severity, and every other code falls to severity 2 and "Unknown error".
 */
package com.pelnovia.apps.md.controller.olb.ofx;

/**
 * OFX Version 2.0.1 specific tags
 */
public class OFXInfo201 extends OFXInfo {
  
  /**
   * Every registration happens here, so the table is complete once construction returns. A child
   * name is sometimes passed to addValidChild before that child's own initTag call; for example,
   * CCACCTFROM is listed under BANKMAILSYNCRS before it is initialised further down.
   */
  public OFXInfo201() {
    // Every initTag call in this constructor passes the same 30000, 99999999 and null arguments,
    // so tags differ only by name and by the children attached to them.
    initTag("OFX",30000, 99999999,null);
      addValidChild("OFX","SIGNONMSGSRSV1",true, 99999999);
      addValidChild("OFX","SIGNUPMSGSRSV1",false, 1);
      addValidChild("OFX","BANKMSGSRSV1",false, 1);
      addValidChild("OFX","CREDITCARDMSGSRSV1",false, 1);
      addValidChild("OFX","INVSTMTMSGSRSV1",false, 1);
      addValidChild("OFX","INTERXFERMSGSRSV1",false, 1);
      addValidChild("OFX","WIREXFERMSGSRSV1",false, 1);
      addValidChild("OFX","BILLPAYMSGSRSV1",false, 1);
      addValidChild("OFX","EMAILMSGSRSV1",false, 1);
      addValidChild("OFX","SECLISTMSGSRSV1",false, 1);
      addValidChild("OFX","PRESDIRMSGSRSV1",false, 1);
      addValidChild("OFX","PRESDLVMSGSRSV1",false, 1);
      addValidChild("OFX","PROFMSGSRSV1",false, 1);
      addValidChild("OFX","TAX1098MSGSRSV1",false, 1);
      addValidChild("OFX","TAX1099MSGSRSV1",false, 1);
      addValidChild("OFX","TAXW2MSGSRSV1",false, 1);
      // The ";" entry is the one non-tag name among the root's children. It gets the same true and
      // 99999999 arguments as SIGNONMSGSRSV1, while the other fifteen message sets all use false
      // and 1.
      addValidChild("OFX",";",true,99999999);


    
    // SIGNONMSGSRSV1 is initialised without any addValidChild calls, so this class declares no
    // children for it, even though it is the first child listed under OFX.
    initTag("SIGNONMSGSRSV1",30000,99999999,null);
    
    // The signup wrapper lists five response children; each is initialised as a plain tag on the
    // following lines, with no children of its own here.
    initTag("SIGNUPMSGSRSV1",30000, 99999999, null);
      addValidChild("SIGNUPMSGSRSV1","ACCTINFOTRNRS",true, 99999999);
      addValidChild("SIGNUPMSGSRSV1","CHGUSERINFOTRNRS",true, 99999999);
      addValidChild("SIGNUPMSGSRSV1","CHGUSERINFOSYNCRS",true, 99999999);
      addValidChild("SIGNUPMSGSRSV1","ACCTTRNRS",true, 99999999);
      addValidChild("SIGNUPMSGSRSV1","ACCTSYNCRS",true, 999999);


    // These five signup responses are leaves in this table: nothing is declared beneath them.
    initTag("ACCTINFOTRNRS",30000, 99999999,null);
    initTag("CHGUSERINFOTRNRS",30000, 99999999,null);
    initTag("CHGUSERINFOSYNCRS",30000, 99999999,null);
    initTag("ACCTTRNRS",30000, 99999999,null);
    initTag("ACCTSYNCRS",30000, 99999999,null);
    
    // The bank message set has nine children, a mix of transaction responses and sync responses.
    // Several of them get their own child lists below.
    initTag("BANKMSGSRSV1",30000, 99999999,null);
      addValidChild("BANKMSGSRSV1","STMTENDTRNRS",true, 99999999);
      addValidChild("BANKMSGSRSV1","INTRATRNRS",true, 99999999);
      addValidChild("BANKMSGSRSV1","RECINTRATRNRS",true, 99999999);
      addValidChild("BANKMSGSRSV1","STPCHKTRNRS",true, 99999999);
      addValidChild("BANKMSGSRSV1","BANKMAILTRNRS",true, 99999999);
      addValidChild("BANKMSGSRSV1","BANKMAILSYNCRS",true, 99999999);
      addValidChild("BANKMSGSRSV1","STPCHKSYNCRS",true, 99999999);
      addValidChild("BANKMSGSRSV1","INTRASYNCRS",true, 99999999);
      addValidChild("BANKMSGSRSV1","RECINTRASYNCRS",true, 999999);
    
    // STMTENDTRNRS is registered as a leaf, while INTRATRNRS follows the pattern used by each
    // transfer and payment transaction response here: a modify response passed true and 99999999,
    // then a cancel response passed false and 1.
    initTag("STMTENDTRNRS",30000,99999999,null);
    initTag("INTRATRNRS",30000, 99999999,null);
      addValidChild("INTRATRNRS","INTRAMODRS",true, 99999999);
      addValidChild("INTRATRNRS","INTRACANRS",false, 1);

     // The modify and cancel responses are initialised after their parent has already named them
     // as children.
     initTag("INTRAMODRS",30000, 99999999,null);
     initTag("INTRACANRS",30000, 99999999,null);
    
    // The recurring-transfer transaction repeats the modify/cancel shape of INTRATRNRS with its
    // own tag names.
    initTag("RECINTRATRNRS",30000, 99999999,null);
      addValidChild("RECINTRATRNRS","RECINTRAMODRS",true, 99999999);
      addValidChild("RECINTRATRNRS","RECINTRACANRS",false, 1);
    initTag("RECINTRAMODRS",30000, 99999999,null);
    initTag("RECINTRACANRS",30000, 99999999,null);
    initTag("STPCHKTRNRS",30000, 99999999,null);
    initTag("BANKMAILTRNRS",30000, 99999999,null);
      // BANKMAILTRNRS has the same two-child shape as the modify/cancel transactions, with
      // CHKMAILRS taking the true and 99999999 slot and DEPMAILRS the false and 1 slot.
      addValidChild("BANKMAILTRNRS","CHKMAILRS",true, 99999999);
      addValidChild("BANKMAILTRNRS","DEPMAILRS",false, 1);
    initTag("CHKMAILRS",30000, 99999999,null);
    initTag("DEPMAILRS",30000, 99999999,null);
    // BANKMAILSYNCRS uses the shape shared by every sync response below: CCACCTFROM passed true
    // and 99999999, then the matching transaction response passed false and 9999999.
    initTag("BANKMAILSYNCRS",30000, 99999999,null);
      addValidChild("BANKMAILSYNCRS","CCACCTFROM",true, 99999999);
      addValidChild("BANKMAILSYNCRS","BANKMAILTRNRS",false, 9999999);
    
    // CCACCTFROM is initialised once but named as a child of five sync responses: BANKMAILSYNCRS,
    // INTRASYNCRS, RECINTRASYNCRS, INTERSYNCRS and RECINTERSYNCRS.
    initTag("CCACCTFROM",30000, 99999999,null);
    initTag("STPCHKSYNCRS",30000, 99999999,null);
    initTag("INTRASYNCRS",30000, 99999999,null);
      addValidChild("INTRASYNCRS","CCACCTFROM",true, 99999999);
      addValidChild("INTRASYNCRS","INTRATRNRS",false, 9999999);
    
    initTag("RECINTRASYNCRS",30000, 99999999,null);
      addValidChild("RECINTRASYNCRS","CCACCTFROM",true, 99999999);
      addValidChild("RECINTRASYNCRS","RECINTRATRNRS",false, 9999999);
    
    
    // The credit card message set declares a single child, the statement-end transaction response,
    // which is a leaf here.
    initTag("CREDITCARDMSGSRSV1",30000,99999999,null);
      addValidChild("CREDITCARDMSGSRSV1","CCSTMTENDTRNRS",true, 999999);
      
    initTag("CCSTMTENDTRNRS",30000, 99999999,null);
    
    // The investment statement set lists only its two mail-related responses, both registered as
    // leaves.
    initTag("INVSTMTMSGSRSV1",30000, 99999999,null);
      addValidChild("INVSTMTMSGSRSV1","INVMAILTRNRS",true, 99999999);
      addValidChild("INVSTMTMSGSRSV1","INVMAILSYNCRS",true, 999999);
    initTag("INVMAILTRNRS",30000, 99999999,null);
    initTag("INVMAILSYNCRS",30000, 99999999,null);
    
    // Interbank transfers use the same two patterns as bank transfers: transaction responses
    // holding modify/cancel children, and sync responses holding CCACCTFROM plus their transaction
    // response.
    initTag("INTERXFERMSGSRSV1",30000, 99999999,null);
      addValidChild("INTERXFERMSGSRSV1","RECINTERTRNRS",true, 99999999);
      addValidChild("INTERXFERMSGSRSV1","INTERSYNCRS",true, 99999999);
      addValidChild("INTERXFERMSGSRSV1","RECINTERSYNCRS",true, 999999);
    initTag("RECINTERTRNRS",30000, 99999999,null);
      addValidChild("RECINTERTRNRS","RECINTERMODRS",true, 99999999);
      addValidChild("RECINTERTRNRS","RECINTERCANRS",false, 1);
    initTag("RECINTERMODRS",30000, 99999999,null);
    initTag("RECINTERCANRS",30000, 99999999,null);
    initTag("INTERSYNCRS",30000, 99999999,null);
      addValidChild("INTERSYNCRS","CCACCTFROM",true, 99999999);
      // INTERTRNRS is named here before its own initTag on the next line, and it is not listed
      // directly under INTERXFERMSGSRSV1; it is reachable only through INTERSYNCRS.
      addValidChild("INTERSYNCRS","INTERTRNRS",false, 9999999);
    initTag("INTERTRNRS",30000, 99999999,null);
      addValidChild("INTERTRNRS","INTERMODRS",true, 99999999);
      addValidChild("INTERTRNRS","INTERCANRS",false, 1);
      
    initTag("INTERMODRS",30000, 99999999,null);
    initTag("INTERCANRS",30000, 99999999,null);
    initTag("RECINTERSYNCRS",30000, 99999999,null);
      addValidChild("RECINTERSYNCRS","CCACCTFROM",true, 99999999);
      addValidChild("RECINTERSYNCRS","RECINTERTRNRS",false, 9999999);
    
    // The wire transfer set declares only its sync response, which has no children here.
    initTag("WIREXFERMSGSRSV1",30000, 99999999,null);
      addValidChild("WIREXFERMSGSRSV1","WIRESYNCRS",true, 999999);
    initTag("WIRESYNCRS",30000, 99999999,null);
    
    // The bill pay set has eight children. PAYEESYNCRS and PMTMAILSYNCRS are passed false, while
    // the six in between are passed true.
    initTag("BILLPAYMSGSRSV1",30000, 99999999,null);
      addValidChild("BILLPAYMSGSRSV1", "PAYEESYNCRS",false, 999999);
      addValidChild("BILLPAYMSGSRSV1", "PMTTRNRS",true, 99999999);
      addValidChild("BILLPAYMSGSRSV1", "RECPMTTRNRS",true, 99999999);
      addValidChild("BILLPAYMSGSRSV1", "PMTINQTRNRS",true, 99999999);
      addValidChild("BILLPAYMSGSRSV1", "PMTMAILTRNRS",true, 99999999);
      addValidChild("BILLPAYMSGSRSV1", "PMTSYNCRS",true, 99999999);
      addValidChild("BILLPAYMSGSRSV1", "RECPMTSYNCRS",true, 99999999);
      addValidChild("BILLPAYMSGSRSV1", "PMTMAILSYNCRS",false, 999999);
    initTag("PAYEESYNCRS",30000, 99999999,null);
    initTag("PMTTRNRS",30000, 99999999,null);
      // Both payment transaction responses follow the modify/cancel shape, with PMTCANCRS and
      // RECPMTCANCRS in the false and 1 slot.
      addValidChild("PMTTRNRS","PMTMODRS",true, 99999999);
      addValidChild("PMTTRNRS","PMTCANCRS",false, 1);
    initTag("PMTMODRS",30000, 99999999,null);
    initTag("PMTCANCRS",30000, 99999999,null);
    initTag("RECPMTTRNRS",30000, 99999999,null);
      addValidChild("RECPMTTRNRS","RECPMTMODRS",true, 99999999);
      addValidChild("RECPMTTRNRS","RECPMTCANCRS",false, 1);
    initTag("RECPMTMODRS",30000, 99999999,null);
    initTag("RECPMTCANCRS",30000, 99999999,null);
    initTag("PMTINQTRNRS",30000, 99999999,null);
    initTag("PMTMAILTRNRS",30000, 99999999,null);
    initTag("PMTSYNCRS",30000, 99999999,null);
    initTag("RECPMTSYNCRS",30000, 99999999,null);
    initTag("PMTMAILSYNCRS",30000, 99999999,null);
    
    // The email set holds a mail sync response and a MIME retrieval transaction, both registered
    // as leaves.
    initTag("EMAILMSGSRSV1",30000, 99999999,null);
      addValidChild("EMAILMSGSRSV1","MAILSYNCRS",true, 99999999);
      addValidChild("EMAILMSGSRSV1","GETMIMETRNRS",true, 999999);
    initTag("MAILSYNCRS",30000, 99999999,null);
    initTag("GETMIMETRNRS",30000, 99999999,null); 
    
    
    // SECLISTMSGSRSV1 and PRESDIRMSGSRSV1 are initialised without children, like SIGNONMSGSRSV1.
    initTag("SECLISTMSGSRSV1",30000, 99999999,null);
      
    initTag("PRESDIRMSGSRSV1",30000, 99999999,null);
    // The presentment delivery set lists seven response children, each initialised as a leaf right
    // after.
    initTag("PRESDLVMSGSRSV1",30000, 99999999,null);
      addValidChild("PRESDLVMSGSRSV1","PRESGRPACCTINFOTRNRS",true, 99999999);
      addValidChild("PRESDLVMSGSRSV1","PRESDETAILTRNRS",true, 99999999);
      addValidChild("PRESDLVMSGSRSV1","BILLTBLSTRUCTTRNRS",true, 99999999);
      addValidChild("PRESDLVMSGSRSV1","PRESNOTIFYTRNRS",true, 99999999);
      addValidChild("PRESDLVMSGSRSV1","BILLSTATUSMODTRNRS",true, 99999999);
      addValidChild("PRESDLVMSGSRSV1","PRESMAILSYNCRS",true, 99999999);
      addValidChild("PRESDLVMSGSRSV1","PRESMAILTRNRS",true, 999999);
      
    initTag("PRESGRPACCTINFOTRNRS",30000, 99999999,null);
    initTag("PRESDETAILTRNRS",30000, 99999999,null);
    initTag("BILLTBLSTRUCTTRNRS",30000, 99999999,null);
    initTag("PRESNOTIFYTRNRS",30000, 99999999,null);
    initTag("BILLSTATUSMODTRNRS",30000, 99999999,null);
    initTag("PRESMAILSYNCRS",30000, 99999999,null);
    initTag("PRESMAILTRNRS",30000, 99999999,null);
    // The profile and three tax message sets close the constructor as childless entries. With
    // these, every message set named under OFX has been initialised.
    initTag("PROFMSGSRSV1",30000, 99999999,null);
    initTag("TAX1098MSGSRSV1",30000, 99999999,null);
    initTag("TAX1099MSGSRSV1",30000, 99999999,null);
    initTag("TAXW2MSGSRSV1",30000, 99999999,null);
    
  }

  
  /**
   * Maps a status code to 0, 1 or 2 through one switch, so lookup cost does not grow with the
   * number of codes. The codes returning 0 are 0, 1, 10000, 13000 and 15000. The codes returning 1
   * are 12250 to 12254. Every other listed code returns 2. For example, 12252 gives 1 and 15000
   * gives 0.
   */
  @Override
  public final int getStatusSeverity(int status) {
    // Only codes listed in getStatusMessage appear here. 2013 is absent from both switches, so it
    // reaches the fallback below and gets 2 here and "Unknown error" there.
    switch(status) {
      case 0:
        return 0;
      case 1:
        return 0;
      case 2000:
        return 2;
      case 2001:
        return 2;
      case 2002:
        return 2;
      case 2003:
        return 2;
      case 2004:
        return 2;
      case 2005:
        return 2;
      case 2006:
        return 2;
      case 2007:
        return 2;
      case 2008:
        return 2;
      case 2009:
        return 2;
      case 2010:
        return 2;
      case 2011:
        return 2;
      case 2012:
        return 2;
      case 2014:
        return 2;
      case 2015:
        return 2;
      case 2016:
        return 2;
      case 2017:
        return 2;
      case 2018:
        return 2;
      case 2019:
        return 2;
      case 2020:
        return 2;
      case 2021:
        return 2;
      case 2022:
        return 2;
      case 2023:
        return 2;
      case 2024:
        return 2;
      case 2025:
        return 2;
      case 2026:
        return 2;
      // 10000 returns 0 even though it sits between 2026 and 10500, both of which return 2.
      // Severity is set per code, not by numeric range.
      case 10000:
        return 0;
      case 10500:
        return 2;
      case 10501:
        return 2;
      case 10502:
        return 2;
      case 10503:
        return 2;
      case 10504:
        return 2;
      case 10505:
        return 2;
      case 10506:
        return 2;
      case 10507:
        return 2;
      case 10508:
        return 2;
      case 10509:
        return 2;
      case 10510:
        return 2;
      case 10511:
        return 2;
      case 10512:
        return 2;
      case 10513:
        return 2;
      case 10514:
        return 2;
      case 10515:
        return 2;
      case 10516:
        return 2;
      case 10517:
        return 2;
      case 10518:
        return 2;
      case 10519:
        return 2;
      case 10520:
        return 2;
      case 10600:
        return 2;
      // The 12250 to 12254 block is the only group with severity 1; the neighbouring 12500 returns
      // 2.
      case 12250:
        return 1;
      case 12251:
        return 1;
      case 12252:
        return 1;
      case 12253:
        return 1;
      case 12254:
        return 1;
      case 12500:
        return 2;
      case 13000:
        return 0;
      case 13500:
        return 2;
      case 13501:
        return 2;
      case 13502:
        return 2;
      case 13503:
        return 2;
      case 15000:
        return 0;
      case 15500:
        return 2;
      case 15501:
        return 2;
      case 15502:
        return 2;
      case 15503:
        return 2;
      case 15504:
        return 2;
      case 15505:
        return 2;
      case 16500:
        return 2;
      case 16501:
        return 2;
      case 16502:
        return 2;
      case 16503:
        return 2;
    }
    // Any code without a case, including negative numbers and unlisted gaps such as 2013 or 11000,
    // is treated as severity 2 rather than 0.
    return 2;
  }
  
  
  /** 
   * Get the status message for a given error code
   */
  @Override
  public final String getStatusMessage(int status) {
    // Every listed text ends with a trailing space, and the texts for 2024 and 15505 end with two.
    // Callers that compare or join these strings get that whitespace unless they trim it.
    switch(status) {
      case 0:
        return "OK ";
      case 1:
        return "Client is up-to-date ";
      case 2000:
        return "General error ";
      case 2001:
        return "Invalid account ";
      case 2002:
        return "General account error ";
      case 2003:
        return "Account not found ";
      case 2004:
        return "Account closed ";
      case 2005:
        return "Account not authorized ";
      case 2006:
        return "Source account not found ";
      case 2007:
        return "Source account closed ";
      case 2008:
        return "Source account not authorized ";
      case 2009:
        return "Destination account not found ";
      case 2010:
        return "Destination account closed ";
      case 2011:
        return "Destination account not authorized ";
      case 2012:
        return "Invalid amount ";
      case 2014:
        return "Date too soon ";
      case 2015:
        return "Date too far in future ";
      case 2016:
        return "Already committed ";
      case 2017:
        return "Already canceled ";
      case 2018:
        return "Unknown server ID ";
      case 2019:
        return "Duplicate request ";
      case 2020:
        return "Invalid date ";
      case 2021:
        return "Unsupported version ";
      case 2022:
        return "Invalid TAN ";
      case 2023:
        return "Unknown FITID ";
      case 2024:
        return "Message set version not supported  ";
      case 2025:
        return "Branch ID missing ";
      case 2026:
        return "Bank name doesn't match bank ID ";
      case 10000:
        return "Stop check in process ";
      case 10500:
        return "Too many checks to process ";
      case 10501:
        return "Invalid payee ";
      case 10502:
        return "Invalid payee address ";
      case 10503:
        return "Invalid payee account number ";
      case 10504:
        return "Insufficient funds ";
      case 10505:
        return "Cannot modify element ";
      case 10506:
        return "Cannot modify source account ";
      case 10507:
        return "Cannot modify destination account ";
      case 10508:
        return "Invalid frequency ";
      case 10509:
        return "Model already canceled ";
      case 10510:
        return "Invalid payee ID ";
      case 10511:
        return "Invalid payee city ";
      case 10512:
        return "Invalid payee state ";
      case 10513:
        return "Invalid payee postal code ";
      case 10514:
        return "Bank payment already processed ";
      case 10515:
        return "Payee not modifiable by client ";
      case 10516:
        return "Wire beneficiary invalid ";
      case 10517:
        return "Invalid payee name ";
      case 10518:
        return "Unknown model ID ";
      case 10519:
        return "Invalid payee list ID ";
      case 10520:
        return "Payment type not supported ";
      case 10600:
        return "Unknown table type ";
      case 12250:
        return "Investment transaction download not supported ";
      case 12251:
        return "Investment position download not supported ";
      case 12252:
        return "Investment positions for specified date not available ";
      case 12253:
        return "Investment open order download not supported ";
      case 12254:
        return "Investment balances download not supported ";
      case 12500:
        return "One or more securities not found ";
      case 13000:
        return "User ID & password will be sent out-of-band ";
      case 13500:
        return "Unable to enroll user ";
      case 13501:
        return "User already enrolled ";
      case 13502:
        return "Invalid service ";
      case 13503:
        return "Cannot change user information ";
      case 15000:
        return "Must change USERPASS ";
      case 15500:
        return "Signon (for example, user ID or password) invalid ";
      case 15501:
        return "Customer account already in use ";
      case 15502:
        return "USERPASS lockout ";
      case 15503:
        return "Could not change USERPASS ";
      case 15504:
        return "Could not provide random data ";
      case 15505:
        return "Country system not supported  ";
      case 16500:
        return "HTML not allowed ";
      case 16501:
        // The text for 16501 ends in a colon and a space, so a recipient can be appended directly
        // after it.
        return "Unknown mail To: ";
      case 16502:
        return "Invalid URL ";
      case 16503:
        return "Unable to get URL ";
    }
    // The fallback text has no trailing space, unlike every listed message. Appending to this
    // string and appending to a listed one therefore give different spacing.
    return "Unknown error";
  }
}
