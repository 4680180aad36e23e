/*
 * Builds an OFX tag dictionary in the constructor by calling the inherited initTag and
 * addValidChild methods: one initTag per tag name and one addValidChild per parent-child pair. The
 * entries form a tree rooted at OFX. The request message sets (names ending RQV1 or RQV2) come
 * first, then the response sets (RSV1, RSV2), then the MSGSETLIST and SIGNONINFOLIST branches
 * under PROFRS. initTag takes only a name, so the type, cap and value list given for a shared tag
 * such as ADDR1, TRNUID or BANKACCTFROM are what that name carries under each parent that lists
 * it. A child is often named in addValidChild before its own initTag call appears further down.
 * Two final overrides, getStatusSeverity and getStatusMessage, turn a numeric status code into a
 * severity number and a message text; any code not listed gets 2 and "Unknown error".
 */
package com.pelnovia.apps.md.controller.olb.ofx;

/**
 * OFX dictionary: registers the OFX tags and the valid child tags for each message set and transaction.
 */
public class OFXInfo151
  extends OFXInfo
{

  /** Creates new OFX dictionary */
  public OFXInfo151()
  {
    // Java requires the explicit super() call to be the first statement, so the OFXInfo
    // constructor has finished before any initTag or addValidChild call in this constructor runs.
    super();

    // Each tag is registered with initTag(name, type, maximum length, valid values)
    // and its children with addValidChild(parent, child, flag, count).

    // -------------------------------------------------- <OFX> --------------------------------------------------
    initTag("OFX", 30000, 99999999, null);
    // The root lists 48 children. The first 24 are request sets ending in RQV1 or RQV2, and the
    // next 24 are the response sets ending in RSV1 or RSV2, in the same order. A new message set
    // must be added here and registered with its own initTag; otherwise it is not among OFX's
    // children.
    addValidChild("OFX", "SIGNONMSGSRQV1", true, 99999999);
    // SIGNONMSGSRQV2 gets the same true, 99999999 pair as SIGNONMSGSRQV1, unlike the later V2
    // sets, and SIGNONMSGSRSV2 does the same on the response side.
    addValidChild("OFX", "SIGNONMSGSRQV2", true, 99999999);
    addValidChild("OFX", "SIGNUPMSGSRQV1", true, 99999999);
    // From SIGNUPMSGSRQV2 on, each V2 request set is added with false and 1, while its V1 twin on
    // the line above gets true and 99999999.
    addValidChild("OFX", "SIGNUPMSGSRQV2", false, 1);
    addValidChild("OFX", "BANKMSGSRQV1", true, 99999999);
    addValidChild("OFX", "BANKMSGSRQV2", false, 1);
    addValidChild("OFX", "CREDITCARDMSGSRQV1", true, 99999999);
    addValidChild("OFX", "CREDITCARDMSGSRQV2", false, 1);
    addValidChild("OFX", "INVSTMTMSGSRQV1", true, 99999999);
    addValidChild("OFX", "INVSTMTMSGSRQV2", false, 1);
    addValidChild("OFX", "INTERXFERMSGSRQV1", true, 99999999);
    addValidChild("OFX", "INTERXFERMSGSRQV2", false, 1);
    addValidChild("OFX", "WIREXFERMSGSRQV1", true, 99999999);
    addValidChild("OFX", "WIREXFERMSGSRQV2", false, 1);
    addValidChild("OFX", "BILLPAYMSGSRQV1", true, 99999999);
    addValidChild("OFX", "BILLPAYMSGSRQV2", false, 1);
    addValidChild("OFX", "EMAILMSGSRQV1", true, 99999999);
    addValidChild("OFX", "EMAILMSGSRQV2", false, 1);
    addValidChild("OFX", "SECLISTMSGSRQV1", true, 99999999);
    addValidChild("OFX", "SECLISTMSGSRQV2", false, 1);
    // PRESDIRMSGSRQV1 and PRESDLVMSGSRQV1 have no V2 entry and, unlike the other V1 sets, are
    // added with false and 1.
    addValidChild("OFX", "PRESDIRMSGSRQV1", false, 1);
    addValidChild("OFX", "PRESDLVMSGSRQV1", false, 1);
    // PROFMSGSRQV1 closes the request half. The response half that follows repeats the same names
    // with RQ replaced by RS, and each line keeps the same flag and count as its request
    // counterpart.
    addValidChild("OFX", "PROFMSGSRQV1", true, 99999999);
    addValidChild("OFX", "PROFMSGSRQV2", false, 1);
    // First of the response sets. A set added to or changed in the request half above needs the
    // matching change in this half.
    addValidChild("OFX", "SIGNONMSGSRSV1", true, 99999999);
    addValidChild("OFX", "SIGNONMSGSRSV2", true, 99999999);
    addValidChild("OFX", "SIGNUPMSGSRSV1", true, 99999999);
    addValidChild("OFX", "SIGNUPMSGSRSV2", false, 1);
    addValidChild("OFX", "BANKMSGSRSV1", true, 99999999);
    addValidChild("OFX", "BANKMSGSRSV2", false, 1);
    addValidChild("OFX", "CREDITCARDMSGSRSV1", true, 99999999);
    addValidChild("OFX", "CREDITCARDMSGSRSV2", false, 1);
    addValidChild("OFX", "INVSTMTMSGSRSV1", true, 99999999);
    addValidChild("OFX", "INVSTMTMSGSRSV2", false, 1);
    addValidChild("OFX", "INTERXFERMSGSRSV1", true, 99999999);
    addValidChild("OFX", "INTERXFERMSGSRSV2", false, 1);
    addValidChild("OFX", "WIREXFERMSGSRSV1", true, 99999999);
    addValidChild("OFX", "WIREXFERMSGSRSV2", false, 1);
    addValidChild("OFX", "BILLPAYMSGSRSV1", true, 99999999);
    addValidChild("OFX", "BILLPAYMSGSRSV2", false, 1);
    addValidChild("OFX", "EMAILMSGSRSV1", true, 99999999);
    addValidChild("OFX", "EMAILMSGSRSV2", false, 1);
    addValidChild("OFX", "SECLISTMSGSRSV1", true, 99999999);
    addValidChild("OFX", "SECLISTMSGSRSV2", false, 1);
    // As on the request side, the two PRES response sets take false and 1 and have no V2
    // counterpart.
    addValidChild("OFX", "PRESDIRMSGSRSV1", false, 1);
    addValidChild("OFX", "PRESDLVMSGSRSV1", false, 1);
    addValidChild("OFX", "PROFMSGSRSV1", true, 99999999);
    addValidChild("OFX", "PROFMSGSRSV2", false, 1);

    // ------------------------------------------------ <SIGNONMSGSRQV1> ------------------------------------------------
    initTag("SIGNONMSGSRQV1", 30000, 99999999, null);
    // SONRQ gets true, 99999999, while the PINCHTRNRQ and CHALLENGETRNRQ wrappers get false, 1.
    // SIGNONMSGSRQV2 further down registers the same three children with the same arguments, so a
    // change here needs the same change there.
    addValidChild("SIGNONMSGSRQV1", "SONRQ", true, 99999999);
    addValidChild("SIGNONMSGSRQV1", "PINCHTRNRQ", false, 1);
    addValidChild("SIGNONMSGSRQV1", "CHALLENGETRNRQ", false, 1);
    
    // ---------------------------------------------------- <SONRQ> ----------------------------------------------------
    initTag("SONRQ", 30000, 99999999, null);
    // SONRQ lists twelve children. DTCLIENT is registered with type 30003, the same type as
    // DTSERVER and DTSTART, and has no cap below 99999999.
    addValidChild("SONRQ", "DTCLIENT", true, 99999999);
    // USERID is capped at 32 by its initTag below. The same entry serves PINCHRQ, CHALLENGERQ,
    // ENROLLRQ, MAIL, PRESACCTFROM, the PRES list wrappers and several responses, so raising the
    // cap affects all of them.
    addValidChild("SONRQ", "USERID", true, 99999999);
    // USERPASS is capped at 171, the same cap NEWUSERPASS gets under PINCHRQ.
    addValidChild("SONRQ", "USERPASS", true, 99999999);
    // ONETIMEPASS is added with false and 1 and is registered with cap 99999999 and no value list.
    addValidChild("SONRQ", "ONETIMEPASS", false, 1);
    // USERKEY is capped at 64 and sits here with true, 99999999. SONRS lists it again with false
    // and 1, and both parents use this one initTag entry.
    addValidChild("SONRQ", "USERKEY", true, 99999999);
    // GENUSERKEY is registered with type 30004, as INCIMAGES and REFRESH are.
    addValidChild("SONRQ", "GENUSERKEY", false, 1);
    // LANGUAGE and COUNTRY are each capped at 3 characters. LANGUAGE is also a child of SONRS and
    // MSGSETCORE, the latter with count 9999999, so the cap of 3 applies there too.
    addValidChild("SONRQ", "LANGUAGE", true, 99999999);
    // COUNTRY is added here with false and 1. ENROLLRQ and PROFRS list it with true and 99999999,
    // and MSGSETCORE with false and 9999999.
    addValidChild("SONRQ", "COUNTRY", false, 1);
    // FI is an aggregate of ORG and FID, each capped at 32; SONRS reuses it with the same false, 1
    // pair.
    addValidChild("SONRQ", "FI", false, 1);
    // SESSCOOKIE has a cap of 1000. Apart from 99999999, the only caps above 255 in this
    // constructor are this one, MKTGINFO's 360 and MSGBODY's 10000.
    addValidChild("SONRQ", "SESSCOOKIE", false, 1);
    // APPID is capped at 5. APPVER, on the next line, is the only tag in this constructor
    // registered with type 30002.
    addValidChild("SONRQ", "APPID", true, 99999999);
    addValidChild("SONRQ", "APPVER", true, 99999999);

    // --------------------------------------------------- <DTCLIENT> --------------------------------------------------
    initTag("DTCLIENT", 30003, 99999999, null);
    
    // --------------------------------------------------- <USERID> ----------------------------------------------------
    initTag("USERID", 30001, 32, null);

    // --------------------------------------------------- <USERPASS> --------------------------------------------------
    initTag("USERPASS", 30001, 171, null);

    // --------------------------------------------------- <ONETIMEPASS> -----------------------------------------------
    initTag("ONETIMEPASS", 30001, 99999999, null);
    
    // --------------------------------------------------- <USERKEY> ---------------------------------------------------
    initTag("USERKEY", 30001, 64, null);
    
    // --------------------------------------------------- <GENUSERKEY> ------------------------------------------------
    initTag("GENUSERKEY", 30004, 99999999, null);
    
    // --------------------------------------------------- <LANGUAGE> --------------------------------------------------
    initTag("LANGUAGE", 30001, 3, null);

    // --------------------------------------------------- <COUNTRY> ---------------------------------------------------
    initTag("COUNTRY", 30001, 3, null);

    // --------------------------------------------------- <FI> --------------------------------------------------------
    initTag("FI", 30000, 99999999, null);
    // ORG comes first with true, 99999999 and FID second with false, 1; both are capped at 32 by
    // their initTag calls below.
    addValidChild("FI", "ORG", true, 99999999);
    addValidChild("FI", "FID", false, 1);
    
    // --------------------------------------------------- <ORG> -------------------------------------------------------
    initTag("ORG", 30001, 32, null);

    // --------------------------------------------------- <FID> -------------------------------------------------------
    initTag("FID", 30001, 32, null);

    // --------------------------------------------------- <SESSCOOKIE> ------------------------------------------------
    initTag("SESSCOOKIE", 30001, 1000, null);
    
    // --------------------------------------------------- <APPID> -----------------------------------------------------
    initTag("APPID", 30001, 5, null);
    
    // --------------------------------------------------- <APPVER> ----------------------------------------------------
    initTag("APPVER", 30002, 99999999, null);

    // --------------------------------------------- <PINCHTRNRQ> ------------------------------------------------------
    initTag("PINCHTRNRQ", 30000, 99999999, null);
    // PINCHTRNRQ shows the request wrapper shape that each *TRNRQ below repeats: TRNUID with true,
    // then CLTCOOKIE and TAN each with false and 1, then the body. TRNUID has cap 99999999,
    // CLTCOOKIE is capped at 32 and TAN at 80.
    addValidChild("PINCHTRNRQ", "TRNUID", true, 99999999);
    addValidChild("PINCHTRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("PINCHTRNRQ", "TAN", false, 1);
    // The body PINCHRQ follows the three wrapper fields and is added with true and 99999999.
    addValidChild("PINCHTRNRQ", "PINCHRQ", true, 99999999);
    
    // --------------------------------------------- <TRNUID> ----------------------------------------------------------
    initTag("TRNUID", 30001, 99999999, null);

    // --------------------------------------------- <CLTCOOKIE> -------------------------------------------------------
    initTag("CLTCOOKIE", 30001, 32, null);

    // --------------------------------------------- <TAN> -------------------------------------------------------------
    initTag("TAN", 30001, 80, null);

    // --------------------------------------------- <PINCHRQ> ---------------------------------------------------------
    initTag("PINCHRQ", 30000, 99999999, null);
    // PINCHRQ lists USERID and NEWUSERPASS, both with true; NEWUSERPASS is capped at 171 like
    // USERPASS.
    addValidChild("PINCHRQ", "USERID", true, 99999999);
    addValidChild("PINCHRQ", "NEWUSERPASS", true, 99999999);

    // --------------------------------------------- <NEWUSERPASS> -----------------------------------------------------
    initTag("NEWUSERPASS", 30001, 171, null);

    // --------------------------------------------- <CHALLENGETRNRQ> --------------------------------------------------
    initTag("CHALLENGETRNRQ", 30000, 99999999, null);
    // Same wrapper layout as PINCHTRNRQ, with CHALLENGERQ as the body.
    addValidChild("CHALLENGETRNRQ", "TRNUID", true, 99999999);
    addValidChild("CHALLENGETRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("CHALLENGETRNRQ", "TAN", false, 1);
    addValidChild("CHALLENGETRNRQ", "CHALLENGERQ", true, 99999999);
    
    // --------------------------------------------- <CHALLENGERQ> ---------------------------------------------------------
    initTag("CHALLENGERQ", 30000, 99999999, null);
    // CHALLENGERQ lists USERID with true and FICERTID with false and 1. FICERTID has no cap below
    // 99999999 and is listed again under CHALLENGERS with true.
    addValidChild("CHALLENGERQ", "USERID", true, 99999999);
    addValidChild("CHALLENGERQ", "FICERTID", false, 1);

    // --------------------------------------------- <FICERTID> --------------------------------------------------------
    initTag("FICERTID", 30001, 99999999, null);

    // --------------------------------------------- <SIGNONMSGSRQV2> ------------------------------------------------
    initTag("SIGNONMSGSRQV2", 30000, 99999999, null);
    // Identical to SIGNONMSGSRQV1: the same three children with the same flags and counts.
    addValidChild("SIGNONMSGSRQV2", "SONRQ", true, 99999999);
    addValidChild("SIGNONMSGSRQV2", "PINCHTRNRQ", false, 1);
    addValidChild("SIGNONMSGSRQV2", "CHALLENGETRNRQ", false, 1);
    
    // ----------------------------------------------- <SIGNUPMSGSRQV1> ------------------------------------------------------
    initTag("SIGNUPMSGSRQV1", 30000, 99999999, null);
    // SIGNUPMSGSRQV1 lists six request kinds. The last, ACCTSYNCRQ, gets count 999999 rather than
    // 99999999. The final child of many message sets below uses the same 999999, and
    // SIGNUPMSGSRQV2 copies this one.
    addValidChild("SIGNUPMSGSRQV1", "ENROLLTRNRQ", true, 99999999);
    addValidChild("SIGNUPMSGSRQV1", "ACCTINFOTRNRQ", true, 99999999);
    addValidChild("SIGNUPMSGSRQV1", "CHGUSERINFOTRNRQ", true, 99999999);
    addValidChild("SIGNUPMSGSRQV1", "CHGUSERINFOSYNCRQ", true, 99999999);
    addValidChild("SIGNUPMSGSRQV1", "ACCTTRNRQ", true, 99999999);
    addValidChild("SIGNUPMSGSRQV1", "ACCTSYNCRQ", true, 999999);
    
    // -------------------------------------------------- <ENROLLTRNRQ> ---------------------------------------------------------
    initTag("ENROLLTRNRQ", 30000, 99999999, null);
    // Standard request wrapper around ENROLLRQ.
    addValidChild("ENROLLTRNRQ", "TRNUID", true, 99999999);
    addValidChild("ENROLLTRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("ENROLLTRNRQ", "TAN", false, 1);
    addValidChild("ENROLLTRNRQ", "ENROLLRQ", true, 99999999);
    
    // ------------------------------------------------------- <ENROLLRQ> -------------------------------------------------------
    initTag("ENROLLRQ", 30000, 99999999, null);
    // ENROLLRQ lists 21 children. FIRSTNAME, MIDDLENAME and LASTNAME are each capped at 32 and
    // added with true, 99999999.
    addValidChild("ENROLLRQ", "FIRSTNAME", true, 99999999);
    addValidChild("ENROLLRQ", "MIDDLENAME", true, 99999999);
    addValidChild("ENROLLRQ", "LASTNAME", true, 99999999);
    // ADDR1, ADDR2 and ADDR3 each have a 32-character cap. PAYEE, PAYEE2, EXTBANKDESC, BILLERINFO,
    // PROFRS and others reuse these entries, so the same cap holds under each of them.
    addValidChild("ENROLLRQ", "ADDR1", true, 99999999);
    addValidChild("ENROLLRQ", "ADDR2", true, 99999999);
    // ADDR3 gets false, 1 while ADDR1 and ADDR2 get true, 99999999; PAYEE, EXTBANKDESC and PROFRS
    // repeat this split.
    addValidChild("ENROLLRQ", "ADDR3", false, 1);
    addValidChild("ENROLLRQ", "CITY", true, 99999999);
    // STATE is capped at 5 characters and POSTALCODE, next, at 11; CONSUPOSTALCODE further down
    // also uses 11.
    addValidChild("ENROLLRQ", "STATE", true, 99999999);
    addValidChild("ENROLLRQ", "POSTALCODE", true, 99999999);
    // COUNTRY is added here with true, 99999999, unlike its false, 1 entry under SONRQ; its cap of
    // 3 is the same in both places.
    addValidChild("ENROLLRQ", "COUNTRY", true, 99999999);
    // DAYPHONE and EVEPHONE are each capped at 32, the same cap as PHONE and as the CSPHONE,
    // TSPHONE and FAXPHONE tags of PROFRS.
    addValidChild("ENROLLRQ", "DAYPHONE", true, 99999999);
    addValidChild("ENROLLRQ", "EVEPHONE", true, 99999999);
    // EMAIL is capped at 80, like TAN, DESC and MESSAGE.
    addValidChild("ENROLLRQ", "EMAIL", true, 99999999);
    // USERID gets false, 1 here, in contrast to its true, 99999999 entry under SONRQ.
    addValidChild("ENROLLRQ", "USERID", false, 1);
    // TAXID and SECURITYNAME are each capped at 32.
    addValidChild("ENROLLRQ", "TAXID", true, 99999999);
    addValidChild("ENROLLRQ", "SECURITYNAME", true, 99999999);
    // DATEBIRTH is registered with type 30003, as DTCLIENT is, and has no tighter cap.
    addValidChild("ENROLLRQ", "DATEBIRTH", true, 99999999);
    // BANKACCTFROM, CCACCTFROM and INVACCTFROM are each added with true, 99999999, while
    // PRESACCTFROM on the last line gets false, 1.
    addValidChild("ENROLLRQ", "BANKACCTFROM", true, 99999999);
    addValidChild("ENROLLRQ", "CCACCTFROM", true, 99999999);
    addValidChild("ENROLLRQ", "INVACCTFROM", true, 99999999);
    addValidChild("ENROLLRQ", "PRESACCTFROM", false, 1);
    
    // ------------------------------------------------- <FIRSTNAME> --------------------------------------------------------
    initTag("FIRSTNAME", 30001, 32, null);
    
    // ------------------------------------------------- <MIDDLENAME> -------------------------------------------------------
    initTag("MIDDLENAME", 30001, 32, null);
    
    // ------------------------------------------------- <LASTNAME> ---------------------------------------------------------
    initTag("LASTNAME", 30001, 32, null);
    
    // ------------------------------------------------- <ADDR1> ------------------------------------------------------------
    initTag("ADDR1", 30001, 32, null);
    
    // ------------------------------------------------- <ADDR2> ------------------------------------------------------------
    initTag("ADDR2", 30001, 32, null);
    
    // ------------------------------------------------- <ADDR3> ------------------------------------------------------------
    initTag("ADDR3", 30001, 32, null);
    
    // ------------------------------------------------- <CITY> -------------------------------------------------------------
    initTag("CITY", 30001, 32, null);
    
    // ------------------------------------------------- <STATE> ------------------------------------------------------------
    initTag("STATE", 30001, 5, null);
    
    // ------------------------------------------------- <POSTALCODE> -------------------------------------------------------
    initTag("POSTALCODE", 30001, 11, null);
    
    // ------------------------------------------------- <DAYPHONE> ---------------------------------------------------------
    initTag("DAYPHONE", 30001, 32, null);
    
    // ------------------------------------------------- <EVEPHONE> ---------------------------------------------------------
    initTag("EVEPHONE", 30001, 32, null);
    
    // ------------------------------------------------- <EMAIL> ------------------------------------------------------------
    initTag("EMAIL", 30001, 80, null);
    
    // ------------------------------------------------- <TAXID> ------------------------------------------------------------
    initTag("TAXID", 30001, 32, null);
    
    // ------------------------------------------------- <SECURITYNAME> -----------------------------------------------------
    initTag("SECURITYNAME", 30001, 32, null);
    
    // ------------------------------------------------- <DATEBIRTH> --------------------------------------------------------
    initTag("DATEBIRTH", 30003, 99999999, null);

    // -------------------------------------------------- <BANKACCTFROM> ----------------------------------------------------
    initTag("BANKACCTFROM", 30000, 99999999, null);
    // BANKACCTFROM has six children; BANKID, BRANCHID, ACCTID and ACCTKEY are each capped at 22.
    // BANKACCTTO repeats these six entries with the same flags and adds EXTBANKACCTTO, so an edit
    // here needs the matching edit there.
    addValidChild("BANKACCTFROM", "BANKID", true, 99999999);
    // BRANCHID and ACCTKEY are the two children added with false and 1.
    addValidChild("BANKACCTFROM", "BRANCHID", false, 1);
    addValidChild("BANKACCTFROM", "ACCTID", true, 99999999);
    // ACCTTYPE's initTag limits it to CHECKING, SAVINGS, MONEYMRKT and CREDITLINE; INVALIDACCTTYPE
    // in BANKMSGSETV1 carries the same four values in its own array.
    addValidChild("BANKACCTFROM", "ACCTTYPE", true, 99999999);
    // ACCTTYPE2 is registered with a null value list and cap 99999999.
    addValidChild("BANKACCTFROM", "ACCTTYPE2", true, 99999999);
    addValidChild("BANKACCTFROM", "ACCTKEY", false, 1);

    // -------------------------------------------------- <BANKID> ----------------------------------------------------------
    initTag("BANKID", 30001, 22, null);

    // -------------------------------------------------- <BRANCHID> --------------------------------------------------------
    initTag("BRANCHID", 30001, 22, null);

    // -------------------------------------------------- <ACCTID> ----------------------------------------------------------
    initTag("ACCTID", 30001, 22, null);

    // -------------------------------------------------- <ACCTTYPE> --------------------------------------------------------
    initTag("ACCTTYPE", 30001, 99999999, new String[]{"CHECKING", "SAVINGS", "MONEYMRKT", "CREDITLINE"});

    // -------------------------------------------------- <ACCTTYPE2> -------------------------------------------------------
    initTag("ACCTTYPE2", 30001, 99999999, null);

    // -------------------------------------------------- <ACCTKEY> ---------------------------------------------------------
    initTag("ACCTKEY", 30001, 22, null);

    // -------------------------------------------------- <CCACCTFROM> ------------------------------------------------------
    initTag("CCACCTFROM", 30000, 99999999, null);
    // CCACCTFROM lists only ACCTID and ACCTKEY, which keep the same 22-character caps as in
    // BANKACCTFROM because each name has one initTag.
    addValidChild("CCACCTFROM", "ACCTID", true, 99999999);
    addValidChild("CCACCTFROM", "ACCTKEY", false, 1);

    // -------------------------------------------------- <INVACCTFROM> -----------------------------------------------------
    initTag("INVACCTFROM", 30000, 99999999, null);
    // INVACCTFROM pairs BROKERID, capped at 22, with the shared ACCTID.
    addValidChild("INVACCTFROM", "BROKERID", true, 99999999);
    addValidChild("INVACCTFROM", "ACCTID", true, 99999999);

    // -------------------------------------------------- <BROKERID> --------------------------------------------------------
    initTag("BROKERID", 30001, 22, null);

    // -------------------------------------------------- <PRESACCTFROM> ----------------------------------------------------
    initTag("PRESACCTFROM", 30000, 99999999, null);
    // PRESACCTFROM lists BILLPUB (cap 32), BILLERID (cap 12), ACCTID and USERID with true, and
    // PRESNAMEADDRESS with false and 1. PRESACCTTO repeats the same five entries.
    addValidChild("PRESACCTFROM", "BILLPUB", true, 99999999);
    addValidChild("PRESACCTFROM", "BILLERID", true, 99999999);
    addValidChild("PRESACCTFROM", "ACCTID", true, 99999999);
    addValidChild("PRESACCTFROM", "PRESNAMEADDRESS", false, 1);
    addValidChild("PRESACCTFROM", "USERID", true, 99999999);

    // -------------------------------------------------- <BILLPUB> ---------------------------------------------------------
    initTag("BILLPUB", 30001, 32, null);

    // -------------------------------------------------- <BILLERID> --------------------------------------------------------
    initTag("BILLERID", 30001, 12, null);

    // -------------------------------------------------- <PRESNAMEADDRESS> -------------------------------------------------
    initTag("PRESNAMEADDRESS", 30000, 99999999, null);
    // Each of PRESNAMEADDRESS's ten children is added with false and 1, including ADDR1, CITY and
    // STATE, which ENROLLRQ lists with true. NAMEACCTHELD has cap 99999999.
    addValidChild("PRESNAMEADDRESS", "NAMEACCTHELD", false, 1);
    addValidChild("PRESNAMEADDRESS", "ADDR1", false, 1);
    addValidChild("PRESNAMEADDRESS", "ADDR2", false, 1);
    addValidChild("PRESNAMEADDRESS", "ADDR3", false, 1);
    addValidChild("PRESNAMEADDRESS", "CITY", false, 1);
    addValidChild("PRESNAMEADDRESS", "STATE", false, 1);
    addValidChild("PRESNAMEADDRESS", "POSTALCODE", false, 1);
    addValidChild("PRESNAMEADDRESS", "COUNTRY", false, 1);
    addValidChild("PRESNAMEADDRESS", "DAYPHONE", false, 1);
    addValidChild("PRESNAMEADDRESS", "EVEPHONE", false, 1);

    // -------------------------------------------------- <NAMEACCTHELD> ----------------------------------------------------
    initTag("NAMEACCTHELD", 30001, 99999999, null);

    // -------------------------------------------------- <ACCTINFOTRNRQ> ---------------------------------------------------
    initTag("ACCTINFOTRNRQ", 30000, 99999999, null);
    // Request wrapper for ACCTINFORQ; PRESGRPACCTINFOTRNRQ reuses the same body.
    addValidChild("ACCTINFOTRNRQ", "TRNUID", true, 99999999);
    addValidChild("ACCTINFOTRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("ACCTINFOTRNRQ", "TAN", false, 1);
    addValidChild("ACCTINFOTRNRQ", "ACCTINFORQ", true, 99999999);

    // -------------------------------------------------- <ACCTINFORQ> ------------------------------------------------------
    initTag("ACCTINFORQ", 30000, 99999999, null);
    // ACCTINFORQ has the single child DTACCTUP, a type 30003 tag that also appears under SONRS
    // with false, 1 and under ACCTINFORS with true.
    addValidChild("ACCTINFORQ", "DTACCTUP", true, 99999999);

    // -------------------------------------------------- <DTACCTUP> --------------------------------------------------------
    initTag("DTACCTUP", 30003, 99999999, null);

    // -------------------------------------------------- <CHGUSERINFOTRNRQ> ------------------------------------------------
    initTag("CHGUSERINFOTRNRQ", 30000, 99999999, null);
    // Standard request wrapper around CHGUSERINFORQ.
    addValidChild("CHGUSERINFOTRNRQ", "TRNUID", true, 99999999);
    addValidChild("CHGUSERINFOTRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("CHGUSERINFOTRNRQ", "TAN", false, 1);
    addValidChild("CHGUSERINFOTRNRQ", "CHGUSERINFORQ", true, 99999999);

    // -------------------------------------------------- <CHGUSERINFORQ> ---------------------------------------------------
    initTag("CHGUSERINFORQ", 30000, 99999999, null);
    // CHGUSERINFORQ lists the personal fields of ENROLLRQ but adds most of them with false and 1.
    // CHGUSERINFORS repeats these fourteen entries and appends DTINFOCHG.
    addValidChild("CHGUSERINFORQ", "USERID", false, 1);
    addValidChild("CHGUSERINFORQ", "FIRSTNAME", false, 1);
    addValidChild("CHGUSERINFORQ", "MIDDLENAME", false, 1);
    addValidChild("CHGUSERINFORQ", "LASTNAME", false, 1);
    // ADDR1 and ADDR2 are the only children of CHGUSERINFORQ added with true and 99999999.
    addValidChild("CHGUSERINFORQ", "ADDR1", true, 99999999);
    addValidChild("CHGUSERINFORQ", "ADDR2", true, 99999999);
    addValidChild("CHGUSERINFORQ", "ADDR3", false, 1);
    addValidChild("CHGUSERINFORQ", "CITY", false, 1);
    addValidChild("CHGUSERINFORQ", "STATE", false, 1);
    addValidChild("CHGUSERINFORQ", "POSTALCODE", false, 1);
    addValidChild("CHGUSERINFORQ", "COUNTRY", false, 1);
    addValidChild("CHGUSERINFORQ", "DAYPHONE", false, 1);
    addValidChild("CHGUSERINFORQ", "EVEPHONE", false, 1);
    addValidChild("CHGUSERINFORQ", "EMAIL", false, 1);

    // -------------------------------------------------- <CHGUSERINFOSYNCRQ> ---------------------------------------------
    initTag("CHGUSERINFOSYNCRQ", 30000, 99999999, null);
    // CHGUSERINFOSYNCRQ shows the request sync shape that each *SYNCRQ repeats. TOKEN (cap 32) and
    // TOKEN2 (cap 99999999) come first, then TOKENONLY, REFRESH and REJECTIFMISSING, all type
    // 30004; each of the five gets true.
    addValidChild("CHGUSERINFOSYNCRQ", "TOKEN", true, 99999999);
    addValidChild("CHGUSERINFOSYNCRQ", "TOKEN2", true, 99999999);
    addValidChild("CHGUSERINFOSYNCRQ", "TOKENONLY", true, 99999999);
    addValidChild("CHGUSERINFOSYNCRQ", "REFRESH", true, 99999999);
    addValidChild("CHGUSERINFOSYNCRQ", "REJECTIFMISSING", true, 99999999);
    // The wrapped CHGUSERINFOTRNRQ comes last with false and 9999999, the pair used for the
    // trailing transaction entry in most sync aggregates below.
    addValidChild("CHGUSERINFOSYNCRQ", "CHGUSERINFOTRNRQ", false, 9999999);

    // -------------------------------------------------- <TOKEN> -----------------------------------------------------------
    initTag("TOKEN", 30001, 32, null);

    // -------------------------------------------------- <TOKEN2> ----------------------------------------------------------
    initTag("TOKEN2", 30001, 99999999, null);

    // -------------------------------------------------- <TOKENONLY> -------------------------------------------------------
    initTag("TOKENONLY", 30004, 99999999, null);

    // -------------------------------------------------- <REFRESH> ---------------------------------------------------------
    initTag("REFRESH", 30004, 99999999, null);

    // -------------------------------------------------- <REJECTIFMISSING> -------------------------------------------------
    initTag("REJECTIFMISSING", 30004, 99999999, null);

    // -------------------------------------------------- <ACCTTRNRQ> -------------------------------------------------------
    initTag("ACCTTRNRQ", 30000, 99999999, null);
    // Standard request wrapper around ACCTRQ.
    addValidChild("ACCTTRNRQ", "TRNUID", true, 99999999);
    addValidChild("ACCTTRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("ACCTTRNRQ", "TAN", false, 1);
    addValidChild("ACCTTRNRQ", "ACCTRQ", true, 99999999);

    // -------------------------------------------------- <ACCTRQ> ----------------------------------------------------------
    initTag("ACCTRQ", 30000, 99999999, null);
    // ACCTRQ lists SVCADD, SVCCHG, SVCDEL, SVC and SVC2, all with true; ACCTRS in the response
    // half repeats them and adds SVCSTATUS.
    addValidChild("ACCTRQ", "SVCADD", true, 99999999);
    addValidChild("ACCTRQ", "SVCCHG", true, 99999999);
    addValidChild("ACCTRQ", "SVCDEL", true, 99999999);
    // SVC's initTag limits it to BANKSVC, BPSVC and INVSVC, while SVC2 on the next line has no
    // value list.
    addValidChild("ACCTRQ", "SVC", true, 99999999);
    addValidChild("ACCTRQ", "SVC2", true, 99999999);

    // -------------------------------------------------- <SVCADD> ----------------------------------------------------------
    initTag("SVCADD", 30000, 99999999, null);
    // SVCADD lists the four *ACCTTO aggregates with true and PREAUTHTOKEN, capped at 32, with
    // false and 1.
    addValidChild("SVCADD", "BANKACCTTO", true, 99999999);
    addValidChild("SVCADD", "CCACCTTO", true, 99999999);
    addValidChild("SVCADD", "INVACCTTO", true, 99999999);
    addValidChild("SVCADD", "PRESACCTTO", true, 99999999);
    addValidChild("SVCADD", "PREAUTHTOKEN", false, 1);

    // -------------------------------------------------- <BANKACCTTO> ------------------------------------------------------
    initTag("BANKACCTTO", 30000, 99999999, null);
    // BANKACCTTO mirrors BANKACCTFROM entry for entry, so the ACCTTYPE value list and the
    // 22-character caps apply on this side too.
    addValidChild("BANKACCTTO", "BANKID", true, 99999999);
    addValidChild("BANKACCTTO", "BRANCHID", false, 1);
    addValidChild("BANKACCTTO", "ACCTID", true, 99999999);
    addValidChild("BANKACCTTO", "ACCTTYPE", true, 99999999);
    addValidChild("BANKACCTTO", "ACCTTYPE2", true, 99999999);
    addValidChild("BANKACCTTO", "ACCTKEY", false, 1);
    // EXTBANKACCTTO is the one child BANKACCTFROM lacks and is added with false and 1.
    addValidChild("BANKACCTTO", "EXTBANKACCTTO", false, 1);

    // -------------------------------------------------- <EXTBANKACCTTO> ---------------------------------------------------
    initTag("EXTBANKACCTTO", 30000, 99999999, null);
    // Each of the five EXTBANKACCTTO children is added with false and 1 and registered with cap
    // 99999999 and no value list. CHE.PTTACCTID keeps its dot in both the addValidChild call and
    // its initTag call, so the two strings must stay identical.
    addValidChild("EXTBANKACCTTO", "BANKNAME", false, 1);
    addValidChild("EXTBANKACCTTO", "BANKBRANCH", false, 1);
    addValidChild("EXTBANKACCTTO", "BANKCITY", false, 1);
    addValidChild("EXTBANKACCTTO", "BANKPOSTALCODE", false, 1);
    addValidChild("EXTBANKACCTTO", "CHE.PTTACCTID", false, 1);

    // -------------------------------------------------- <BANKNAME> --------------------------------------------------------
    initTag("BANKNAME", 30001, 99999999, null);

    // -------------------------------------------------- <BANKBRANCH> ------------------------------------------------------
    initTag("BANKBRANCH", 30001, 99999999, null);

    // -------------------------------------------------- <BANKCITY> --------------------------------------------------------
    initTag("BANKCITY", 30001, 99999999, null);

    // -------------------------------------------------- <BANKPOSTALCODE> --------------------------------------------------
    initTag("BANKPOSTALCODE", 30001, 99999999, null);

    // -------------------------------------------------- <CHE.PTTACCTID> ---------------------------------------------------
    initTag("CHE.PTTACCTID", 30001, 99999999, null);

    // -------------------------------------------------- <CCACCTTO> --------------------------------------------------------
    initTag("CCACCTTO", 30000, 99999999, null);
    // CCACCTTO repeats CCACCTFROM's two entries.
    addValidChild("CCACCTTO", "ACCTID", true, 99999999);
    addValidChild("CCACCTTO", "ACCTKEY", false, 1);

    // -------------------------------------------------- <INVACCTTO> -------------------------------------------------------
    initTag("INVACCTTO", 30000, 99999999, null);
    // INVACCTTO repeats INVACCTFROM's two entries.
    addValidChild("INVACCTTO", "BROKERID", true, 99999999);
    addValidChild("INVACCTTO", "ACCTID", true, 99999999);

    // -------------------------------------------------- <PRESACCTTO> ------------------------------------------------------
    initTag("PRESACCTTO", 30000, 99999999, null);
    // PRESACCTTO repeats PRESACCTFROM's five entries with the same flags and counts.
    addValidChild("PRESACCTTO", "BILLPUB", true, 99999999);
    addValidChild("PRESACCTTO", "BILLERID", true, 99999999);
    addValidChild("PRESACCTTO", "ACCTID", true, 99999999);
    addValidChild("PRESACCTTO", "PRESNAMEADDRESS", false, 1);
    addValidChild("PRESACCTTO", "USERID", true, 99999999);

    // -------------------------------------------------- <PREAUTHTOKEN> ----------------------------------------------------
    initTag("PREAUTHTOKEN", 30001, 32, null);

    // -------------------------------------------------- <SVCCHG> ----------------------------------------------------------
    initTag("SVCCHG", 30000, 99999999, null);
    // SVCCHG lists the four FROM aggregates and then the four TO aggregates, all with true.
    addValidChild("SVCCHG", "BANKACCTFROM", true, 99999999);
    addValidChild("SVCCHG", "CCACCTFROM", true, 99999999);
    addValidChild("SVCCHG", "INVACCTFROM", true, 99999999);
    addValidChild("SVCCHG", "PRESACCTFROM", true, 99999999);
    addValidChild("SVCCHG", "BANKACCTTO", true, 99999999);
    addValidChild("SVCCHG", "CCACCTTO", true, 99999999);
    addValidChild("SVCCHG", "INVACCTTO", true, 99999999);
    addValidChild("SVCCHG", "PRESACCTTO", true, 99999999);

    // -------------------------------------------------- <SVCDEL> ----------------------------------------------------------
    initTag("SVCDEL", 30000, 99999999, null);
    // SVCDEL lists only the four FROM aggregates.
    addValidChild("SVCDEL", "BANKACCTFROM", true, 99999999);
    addValidChild("SVCDEL", "CCACCTFROM", true, 99999999);
    addValidChild("SVCDEL", "INVACCTFROM", true, 99999999);
    addValidChild("SVCDEL", "PRESACCTFROM", true, 99999999);

    // -------------------------------------------------- <SVC> -------------------------------------------------------------
    initTag("SVC", 30001, 99999999, new String[]{"BANKSVC", "BPSVC", "INVSVC"});

    // -------------------------------------------------- <SVC2> ------------------------------------------------------------
    initTag("SVC2", 30001, 99999999, null);

    // -------------------------------------------------- <ACCTSYNCRQ> ------------------------------------------------------
    initTag("ACCTSYNCRQ", 30000, 99999999, null);
    // Request sync aggregate for ACCTTRNRQ, laid out like CHGUSERINFOSYNCRQ.
    addValidChild("ACCTSYNCRQ", "TOKEN", true, 99999999);
    addValidChild("ACCTSYNCRQ", "TOKEN2", true, 99999999);
    addValidChild("ACCTSYNCRQ", "TOKENONLY", true, 99999999);
    addValidChild("ACCTSYNCRQ", "REFRESH", true, 99999999);
    addValidChild("ACCTSYNCRQ", "REJECTIFMISSING", true, 99999999);
    // The trailing ACCTTRNRQ gets false and 9999999.
    addValidChild("ACCTSYNCRQ", "ACCTTRNRQ", false, 9999999);

    // -------------------------------------------------- <SIGNUPMSGSRQV2> --------------------------------------------------
    initTag("SIGNUPMSGSRQV2", 30000, 99999999, null);
    // Same six entries as SIGNUPMSGSRQV1, including the 999999 count on ACCTSYNCRQ.
    addValidChild("SIGNUPMSGSRQV2", "ENROLLTRNRQ", true, 99999999);
    addValidChild("SIGNUPMSGSRQV2", "ACCTINFOTRNRQ", true, 99999999);
    addValidChild("SIGNUPMSGSRQV2", "CHGUSERINFOTRNRQ", true, 99999999);
    addValidChild("SIGNUPMSGSRQV2", "CHGUSERINFOSYNCRQ", true, 99999999);
    addValidChild("SIGNUPMSGSRQV2", "ACCTTRNRQ", true, 99999999);
    addValidChild("SIGNUPMSGSRQV2", "ACCTSYNCRQ", true, 999999);

    // -------------------------------------------------- <BANKMSGSRQV1> ----------------------------------------------------
    initTag("BANKMSGSRQV1", 30000, 99999999, null);
    // BANKMSGSRQV1 lists ten request kinds, four of them sync aggregates; BANKMSGSRQV2 repeats the
    // same ten entries.
    addValidChild("BANKMSGSRQV1", "STMTTRNRQ", true, 99999999);
    addValidChild("BANKMSGSRQV1", "STMTENDTRNRQ", true, 99999999);
    addValidChild("BANKMSGSRQV1", "INTRATRNRQ", true, 99999999);
    addValidChild("BANKMSGSRQV1", "RECINTRATRNRQ", true, 99999999);
    addValidChild("BANKMSGSRQV1", "STPCHKTRNRQ", true, 99999999);
    addValidChild("BANKMSGSRQV1", "BANKMAILTRNRQ", true, 99999999);
    addValidChild("BANKMSGSRQV1", "BANKMAILSYNCRQ", true, 99999999);
    addValidChild("BANKMSGSRQV1", "STPCHKSYNCRQ", true, 99999999);
    addValidChild("BANKMSGSRQV1", "INTRASYNCRQ", true, 99999999);
    // RECINTRASYNCRQ is last and uses count 999999.
    addValidChild("BANKMSGSRQV1", "RECINTRASYNCRQ", true, 999999);

    // -------------------------------------------------- <STMTTRNRQ> -------------------------------------------------------
    initTag("STMTTRNRQ", 30000, 99999999, null);
    // Standard request wrapper around STMTRQ.
    addValidChild("STMTTRNRQ", "TRNUID", true, 99999999);
    addValidChild("STMTTRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("STMTTRNRQ", "TAN", false, 1);
    addValidChild("STMTTRNRQ", "STMTRQ", true, 99999999);

    // -------------------------------------------------- <STMTRQ> ----------------------------------------------------------
    initTag("STMTRQ", 30000, 99999999, null);
    // STMTRQ lists BANKACCTFROM with true and INCTRAN with false and 1; CCSTMTRQ has the same
    // shape with CCACCTFROM.
    addValidChild("STMTRQ", "BANKACCTFROM", true, 99999999);
    addValidChild("STMTRQ", "INCTRAN", false, 1);

    // -------------------------------------------------- <INCTRAN> ---------------------------------------------------------
    initTag("INCTRAN", 30000, 99999999, null);
    // INCTRAN gives DTSTART and DTEND false and 1, and gives INCLUDE true. INCLUDE has no value
    // list and cap 99999999, and INCPOS reuses it.
    addValidChild("INCTRAN", "DTSTART", false, 1);
    addValidChild("INCTRAN", "DTEND", false, 1);
    addValidChild("INCTRAN", "INCLUDE", true, 99999999);
    
    // -------------------------------------------------- <DTSTART> ---------------------------------------------------------
    initTag("DTSTART", 30003, 99999999, null);
    
    // -------------------------------------------------- <DTEND> -----------------------------------------------------------
    initTag("DTEND", 30003, 99999999, null);
    
    // -------------------------------------------------- <INCLUDE> ---------------------------------------------------------
    initTag("INCLUDE", 30001, 99999999, null);

    // -------------------------------------------------- <STMTENDTRNRQ> ----------------------------------------------------
    initTag("STMTENDTRNRQ", 30000, 99999999, null);
    // Standard request wrapper around STMTENDRQ.
    addValidChild("STMTENDTRNRQ", "TRNUID", true, 99999999);
    addValidChild("STMTENDTRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("STMTENDTRNRQ", "TAN", false, 1);
    addValidChild("STMTENDTRNRQ", "STMTENDRQ", true, 99999999);

    // -------------------------------------------------- <STMTENDRQ> -------------------------------------------------------
    initTag("STMTENDRQ", 30000, 99999999, null);
    // STMTENDRQ reuses DTSTART and DTEND with false and 1, as INCTRAN does.
    addValidChild("STMTENDRQ", "BANKACCTFROM", true, 99999999);
    addValidChild("STMTENDRQ", "DTSTART", false, 1);
    addValidChild("STMTENDRQ", "DTEND", false, 1);

    // -------------------------------------------------- <INTRATRNRQ> ------------------------------------------------------
    initTag("INTRATRNRQ", 30000, 99999999, null);
    // After the three wrapper fields, INTRATRNRQ lists three bodies, INTRARQ, INTRAMODRQ and
    // INTRACANRQ, each with true.
    addValidChild("INTRATRNRQ", "TRNUID", true, 99999999);
    addValidChild("INTRATRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("INTRATRNRQ", "TAN", false, 1);
    addValidChild("INTRATRNRQ", "INTRARQ", true, 99999999);
    addValidChild("INTRATRNRQ", "INTRAMODRQ", true, 99999999);
    addValidChild("INTRATRNRQ", "INTRACANRQ", true, 99999999);

    // -------------------------------------------------- <INTRARQ> ---------------------------------------------------------
    initTag("INTRARQ", 30000, 99999999, null);
    // INTRARQ's only child is XFERINFO, which INTERRQ also uses.
    addValidChild("INTRARQ", "XFERINFO", true, 99999999);
    
    // -------------------------------------------------- <XFERINFO> --------------------------------------------------------
    initTag("XFERINFO", 30000, 99999999, null);
    // XFERINFO lists the bank and card account aggregates for both source and destination with
    // true. TRNAMT follows with true, and DTDUE, DTAVAIL and MEMO2 each get false and 1.
    addValidChild("XFERINFO", "BANKACCTFROM", true, 99999999);
    addValidChild("XFERINFO", "CCACCTFROM", true, 99999999);
    addValidChild("XFERINFO", "BANKACCTTO", true, 99999999);
    addValidChild("XFERINFO", "CCACCTTO", true, 99999999);
    // TRNAMT is registered with type 30005, as BALAMT, FEE and UNITS are.
    addValidChild("XFERINFO", "TRNAMT", true, 99999999);
    // DTDUE and DTAVAIL are type 30003 tags; DTAVAIL also appears under STMTTRN and PMTINFO2.
    addValidChild("XFERINFO", "DTDUE", false, 1);
    addValidChild("XFERINFO", "DTAVAIL", false, 1);
    // MEMO2 has cap 99999999, while MEMO is capped at 255.
    addValidChild("XFERINFO", "MEMO2", false, 1);
    
    // -------------------------------------------------- <TRNAMT> ----------------------------------------------------------
    initTag("TRNAMT", 30005, 99999999, null);
    
    // -------------------------------------------------- <DTDUE> -----------------------------------------------------------
    initTag("DTDUE", 30003, 99999999, null);
    
    // -------------------------------------------------- <DTAVAIL> ---------------------------------------------------------
    initTag("DTAVAIL", 30003, 99999999, null);
    
    // -------------------------------------------------- <MEMO2> -----------------------------------------------------------
    initTag("MEMO2", 30001, 99999999, null);
    
    // -------------------------------------------------- <INTRAMODRQ> ------------------------------------------------------
    initTag("INTRAMODRQ", 30000, 99999999, null);
    // INTRAMODRQ lists SRVRTID, capped at 10, SRVRTID2 with cap 99999999, and a full XFERINFO.
    addValidChild("INTRAMODRQ", "SRVRTID", true, 99999999);
    addValidChild("INTRAMODRQ", "SRVRTID2", true, 99999999);
    addValidChild("INTRAMODRQ", "XFERINFO", true, 99999999);

    // -------------------------------------------------- <SRVRTID> ---------------------------------------------------------
    initTag("SRVRTID", 30001, 10, null);
    
    // -------------------------------------------------- <SRVRTID2> --------------------------------------------------------
    initTag("SRVRTID2", 30001, 99999999, null);

    // -------------------------------------------------- <INTRACANRQ> ------------------------------------------------------
    initTag("INTRACANRQ", 30000, 99999999, null);
    // INTRACANRQ lists only SRVRTID and SRVRTID2.
    addValidChild("INTRACANRQ", "SRVRTID", true, 99999999);
    addValidChild("INTRACANRQ", "SRVRTID2", true, 99999999);

    // -------------------------------------------------- <RECINTRATRNRQ> ---------------------------------------------------
    initTag("RECINTRATRNRQ", 30000, 99999999, null);
    // Wrapper for the bodies RECINTRARQ, RECINTRAMODRQ and RECINTRACANRQ, each with true.
    addValidChild("RECINTRATRNRQ", "TRNUID", true, 99999999);
    addValidChild("RECINTRATRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("RECINTRATRNRQ", "TAN", false, 1);
    addValidChild("RECINTRATRNRQ", "RECINTRARQ", true, 99999999);
    addValidChild("RECINTRATRNRQ", "RECINTRAMODRQ", true, 99999999);
    addValidChild("RECINTRATRNRQ", "RECINTRACANRQ", true, 99999999);

    // -------------------------------------------------- <RECINTRARQ> ------------------------------------------------------
    initTag("RECINTRARQ", 30000, 99999999, null);
    // RECINTRARQ lists RECURRINST, INTRARQ and XFERINFO, all with true.
    addValidChild("RECINTRARQ", "RECURRINST", true, 99999999);
    addValidChild("RECINTRARQ", "INTRARQ", true, 99999999);
    addValidChild("RECINTRARQ", "XFERINFO", true, 99999999);

    // -------------------------------------------------- <RECURRINST> ------------------------------------------------------
    initTag("RECURRINST", 30000, 99999999, null);
    // RECURRINST lists NINSTS with false and 1 and FREQ with true. NINSTS is registered with no
    // value list and cap 99999999.
    addValidChild("RECURRINST", "NINSTS", false, 1);
    // FREQ accepts nine values: WEEKLY, BIWEEKLY, TWICEMONTHLY, MONTHLY, FOURWEEKS, BIMONTHLY,
    // QUARTERLY, SEMIANNUALLY and ANNUALLY. COUPONFREQ further down has its own, different list.
    addValidChild("RECURRINST", "FREQ", true, 99999999);

    // -------------------------------------------------- <NINSTS> ----------------------------------------------------------
    initTag("NINSTS", 30001, 99999999, null);

    // -------------------------------------------------- <FREQ> ------------------------------------------------------------
    initTag("FREQ", 30001, 99999999, new String[]{"WEEKLY", "BIWEEKLY", "TWICEMONTHLY", "MONTHLY", "FOURWEEKS", "BIMONTHLY", "QUARTERLY", "SEMIANNUALLY", "ANNUALLY"});

    // -------------------------------------------------- <RECINTRAMODRQ> ---------------------------------------------------
    initTag("RECINTRAMODRQ", 30000, 99999999, null);
    // RECSRVRTID is capped at 10 like SRVRTID; RECSRVRTID2 has cap 99999999.
    addValidChild("RECINTRAMODRQ", "RECSRVRTID", true, 99999999);
    addValidChild("RECINTRAMODRQ", "RECSRVRTID2", true, 99999999);
    addValidChild("RECINTRAMODRQ", "RECURRINST", true, 99999999);
    addValidChild("RECINTRAMODRQ", "INTRARQ", true, 99999999);
    addValidChild("RECINTRAMODRQ", "XFERINFO", true, 99999999);
    // MODPENDING is a type 30004 tag, as is CANPENDING under RECINTRACANRQ.
    addValidChild("RECINTRAMODRQ", "MODPENDING", true, 99999999);

    // -------------------------------------------------- <RECSRVRTID> -------------------------------------------------------
    initTag("RECSRVRTID", 30001, 10, null);
    
    // -------------------------------------------------- <RECSRVRTID2> ------------------------------------------------------
    initTag("RECSRVRTID2", 30001, 99999999, null);

    // -------------------------------------------------- <MODPENDING> -------------------------------------------------------
    initTag("MODPENDING", 30004, 99999999, null);

    // -------------------------------------------------- <RECINTRACANRQ> ---------------------------------------------------
    initTag("RECINTRACANRQ", 30000, 99999999, null);
    // RECINTRACANRQ lists RECSRVRTID, RECSRVRTID2 and CANPENDING, all with true.
    addValidChild("RECINTRACANRQ", "RECSRVRTID", true, 99999999);
    addValidChild("RECINTRACANRQ", "RECSRVRTID2", true, 99999999);
    addValidChild("RECINTRACANRQ", "CANPENDING", true, 99999999);

    // -------------------------------------------------- <CANPENDING> ------------------------------------------------------
    initTag("CANPENDING", 30004, 99999999, null);

    // -------------------------------------------------- <STPCHKTRNRQ> -----------------------------------------------------
    initTag("STPCHKTRNRQ", 30000, 99999999, null);
    // Standard request wrapper around STPCHKRQ.
    addValidChild("STPCHKTRNRQ", "TRNUID", true, 99999999);
    addValidChild("STPCHKTRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("STPCHKTRNRQ", "TAN", false, 1);
    addValidChild("STPCHKTRNRQ", "STPCHKRQ", true, 99999999);

    // -------------------------------------------------- <STPCHKRQ> --------------------------------------------------------
    initTag("STPCHKRQ", 30000, 99999999, null);
    // STPCHKRQ lists BANKACCTFROM, CHKRANGE and CHKDESC, all with true.
    addValidChild("STPCHKRQ", "BANKACCTFROM", true, 99999999);
    addValidChild("STPCHKRQ", "CHKRANGE", true, 99999999);
    addValidChild("STPCHKRQ", "CHKDESC", true, 99999999);

    // -------------------------------------------------- <CHKRANGE> --------------------------------------------------------
    initTag("CHKRANGE", 30000, 99999999, null);
    // CHKRANGE lists CHKNUMSTART with true and CHKNUMEND with false and 1; both are registered
    // with no value list and cap 99999999.
    addValidChild("CHKRANGE", "CHKNUMSTART", true, 99999999);
    addValidChild("CHKRANGE", "CHKNUMEND", false, 1);

    // -------------------------------------------------- <CHKNUMSTART> -----------------------------------------------------
    initTag("CHKNUMSTART", 30001, 99999999, null);
    
    // -------------------------------------------------- <CHKNUMEND> -------------------------------------------------------
    initTag("CHKNUMEND", 30001, 99999999, null);

    // -------------------------------------------------- <CHKDESC> ---------------------------------------------------------
    initTag("CHKDESC", 30000, 99999999, null);
    // CHKDESC lists NAME with true, then CHECKNUM, DTUSER and TRNAMT each with false and 1. NAME
    // is capped at 32, and the cap holds under PAYEE, STMTTRN, BAL, EXTBANKDESC and NAME's other
    // parents.
    addValidChild("CHKDESC", "NAME", true, 99999999);
    addValidChild("CHKDESC", "CHECKNUM", false, 1);
    addValidChild("CHKDESC", "DTUSER", false, 1);
    addValidChild("CHKDESC", "TRNAMT", false, 1);

    // -------------------------------------------------- <NAME> ------------------------------------------------------------
    initTag("NAME", 30001, 32, null);
    
    // -------------------------------------------------- <CHECKNUM> --------------------------------------------------------
    initTag("CHECKNUM", 30001, 99999999, null);
    
    // -------------------------------------------------- <DTUSER> ----------------------------------------------------------
    initTag("DTUSER", 30003, 99999999, null);

    // -------------------------------------------------- <BANKMAILTRNRQ> ---------------------------------------------------
    initTag("BANKMAILTRNRQ", 30000, 99999999, null);
    // Standard request wrapper around BANKMAILRQ.
    addValidChild("BANKMAILTRNRQ", "TRNUID", true, 99999999);
    addValidChild("BANKMAILTRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("BANKMAILTRNRQ", "TAN", false, 1);
    addValidChild("BANKMAILTRNRQ", "BANKMAILRQ", true, 99999999);

    // -------------------------------------------------- <BANKMAILRQ> ------------------------------------------------------
    initTag("BANKMAILRQ", 30000, 99999999, null);
    // BANKMAILRQ lists both BANKACCTFROM and CCACCTFROM with true, then MAIL.
    addValidChild("BANKMAILRQ", "BANKACCTFROM", true, 99999999);
    addValidChild("BANKMAILRQ", "CCACCTFROM", true, 99999999);
    addValidChild("BANKMAILRQ", "MAIL", true, 99999999);

    // -------------------------------------------------- <MAIL> ------------------------------------------------------------
    initTag("MAIL", 30000, 99999999, null);
    // MAIL lists eight children, all with true. BANKMAILRQ, INVMAILRQ, PMTMAILRQ, MAILRQ,
    // PRESMAILRQ and their response forms share it, so the caps below apply in each.
    addValidChild("MAIL", "USERID", true, 99999999);
    // DTCREATED is a type 30003 tag.
    addValidChild("MAIL", "DTCREATED", true, 99999999);
    // FROM and TO are each capped at 32, and SUBJECT, next, at 60.
    addValidChild("MAIL", "FROM", true, 99999999);
    addValidChild("MAIL", "TO", true, 99999999);
    addValidChild("MAIL", "SUBJECT", true, 99999999);
    // MSGBODY has a cap of 10000, the largest cap in this constructor other than 99999999.
    addValidChild("MAIL", "MSGBODY", true, 99999999);
    // INCIMAGES and USEHTML are type 30004 tags; the mail sync aggregates list them again.
    addValidChild("MAIL", "INCIMAGES", true, 99999999);
    addValidChild("MAIL", "USEHTML", true, 99999999);

    // -------------------------------------------------- <DTCREATED> -------------------------------------------------------
    initTag("DTCREATED", 30003, 99999999, null);
    
    // -------------------------------------------------- <FROM> ------------------------------------------------------------
    initTag("FROM", 30001, 32, null);
    
    // -------------------------------------------------- <TO> --------------------------------------------------------------
    initTag("TO", 30001, 32, null);
    
    // -------------------------------------------------- <SUBJECT> ---------------------------------------------------------
    initTag("SUBJECT", 30001, 60, null);
    
    // -------------------------------------------------- <MSGBODY> ---------------------------------------------------------
    initTag("MSGBODY", 30001, 10000, null);
    
    // -------------------------------------------------- <INCIMAGES> -------------------------------------------------------
    initTag("INCIMAGES", 30004, 99999999, null);
    
    // -------------------------------------------------- <USEHTML> ---------------------------------------------------------
    initTag("USEHTML", 30004, 99999999, null);

    // -------------------------------------------------- <BANKMAILSYNCRQ> --------------------------------------------------
    initTag("BANKMAILSYNCRQ", 30000, 99999999, null);
    // BANKMAILSYNCRQ follows the sync shape, then lists INCIMAGES, USEHTML, BANKACCTFROM and
    // CCACCTFROM before the trailing BANKMAILTRNRQ.
    addValidChild("BANKMAILSYNCRQ", "TOKEN", true, 99999999);
    addValidChild("BANKMAILSYNCRQ", "TOKEN2", true, 99999999);
    addValidChild("BANKMAILSYNCRQ", "TOKENONLY", true, 99999999);
    addValidChild("BANKMAILSYNCRQ", "REFRESH", true, 99999999);
    addValidChild("BANKMAILSYNCRQ", "REJECTIFMISSING", true, 99999999);
    addValidChild("BANKMAILSYNCRQ", "INCIMAGES", true, 99999999);
    addValidChild("BANKMAILSYNCRQ", "USEHTML", true, 99999999);
    addValidChild("BANKMAILSYNCRQ", "BANKACCTFROM", true, 99999999);
    addValidChild("BANKMAILSYNCRQ", "CCACCTFROM", true, 99999999);
    // Trailing transaction entry, with false and 9999999.
    addValidChild("BANKMAILSYNCRQ", "BANKMAILTRNRQ", false, 9999999);

    // -------------------------------------------------- <STPCHKSYNCRQ> ----------------------------------------------------
    initTag("STPCHKSYNCRQ", 30000, 99999999, null);
    // STPCHKSYNCRQ names only BANKACCTFROM as its account before STPCHKTRNRQ.
    addValidChild("STPCHKSYNCRQ", "TOKEN", true, 99999999);
    addValidChild("STPCHKSYNCRQ", "TOKEN2", true, 99999999);
    addValidChild("STPCHKSYNCRQ", "TOKENONLY", true, 99999999);
    addValidChild("STPCHKSYNCRQ", "REFRESH", true, 99999999);
    addValidChild("STPCHKSYNCRQ", "REJECTIFMISSING", true, 99999999);
    addValidChild("STPCHKSYNCRQ", "BANKACCTFROM", true, 99999999);
    addValidChild("STPCHKSYNCRQ", "STPCHKTRNRQ", false, 9999999);

    // -------------------------------------------------- <INTRASYNCRQ> -----------------------------------------------------
    initTag("INTRASYNCRQ", 30000, 99999999, null);
    // INTRASYNCRQ names both BANKACCTFROM and CCACCTFROM before INTRATRNRQ.
    addValidChild("INTRASYNCRQ", "TOKEN", true, 99999999);
    addValidChild("INTRASYNCRQ", "TOKEN2", true, 99999999);
    addValidChild("INTRASYNCRQ", "TOKENONLY", true, 99999999);
    addValidChild("INTRASYNCRQ", "REFRESH", true, 99999999);
    addValidChild("INTRASYNCRQ", "REJECTIFMISSING", true, 99999999);
    addValidChild("INTRASYNCRQ", "BANKACCTFROM", true, 99999999);
    addValidChild("INTRASYNCRQ", "CCACCTFROM", true, 99999999);
    addValidChild("INTRASYNCRQ", "INTRATRNRQ", false, 9999999);

    // -------------------------------------------------- <RECINTRASYNCRQ> --------------------------------------------------
    initTag("RECINTRASYNCRQ", 30000, 99999999, null);
    // RECINTRASYNCRQ has the same layout as INTRASYNCRQ, with RECINTRATRNRQ last.
    addValidChild("RECINTRASYNCRQ", "TOKEN", true, 99999999);
    addValidChild("RECINTRASYNCRQ", "TOKEN2", true, 99999999);
    addValidChild("RECINTRASYNCRQ", "TOKENONLY", true, 99999999);
    addValidChild("RECINTRASYNCRQ", "REFRESH", true, 99999999);
    addValidChild("RECINTRASYNCRQ", "REJECTIFMISSING", true, 99999999);
    addValidChild("RECINTRASYNCRQ", "BANKACCTFROM", true, 99999999);
    addValidChild("RECINTRASYNCRQ", "CCACCTFROM", true, 99999999);
    addValidChild("RECINTRASYNCRQ", "RECINTRATRNRQ", false, 9999999);

    // -------------------------------------------------- <BANKMSGSRQV2> ----------------------------------------------------
    initTag("BANKMSGSRQV2", 30000, 99999999, null);
    // BANKMSGSRQV2 repeats BANKMSGSRQV1's ten entries, including 999999 on RECINTRASYNCRQ.
    addValidChild("BANKMSGSRQV2", "STMTTRNRQ", true, 99999999);
    addValidChild("BANKMSGSRQV2", "STMTENDTRNRQ", true, 99999999);
    addValidChild("BANKMSGSRQV2", "INTRATRNRQ", true, 99999999);
    addValidChild("BANKMSGSRQV2", "RECINTRATRNRQ", true, 99999999);
    addValidChild("BANKMSGSRQV2", "STPCHKTRNRQ", true, 99999999);
    addValidChild("BANKMSGSRQV2", "BANKMAILTRNRQ", true, 99999999);
    addValidChild("BANKMSGSRQV2", "BANKMAILSYNCRQ", true, 99999999);
    addValidChild("BANKMSGSRQV2", "STPCHKSYNCRQ", true, 99999999);
    addValidChild("BANKMSGSRQV2", "INTRASYNCRQ", true, 99999999);
    addValidChild("BANKMSGSRQV2", "RECINTRASYNCRQ", true, 999999);

    // -------------------------------------------------- <CREDITCARDMSGSRQV1> ----------------------------------------------
    initTag("CREDITCARDMSGSRQV1", 30000, 99999999, null);
    // CREDITCARDMSGSRQV1 lists CCSTMTTRNRQ with 99999999 and CCSTMTENDTRNRQ with 999999; the V2
    // set copies both.
    addValidChild("CREDITCARDMSGSRQV1", "CCSTMTTRNRQ", true, 99999999);
    addValidChild("CREDITCARDMSGSRQV1", "CCSTMTENDTRNRQ", true, 999999);

    // -------------------------------------------------- <CCSTMTTRNRQ> -----------------------------------------------------
    initTag("CCSTMTTRNRQ", 30000, 99999999, null);
    // Standard request wrapper around CCSTMTRQ.
    addValidChild("CCSTMTTRNRQ", "TRNUID", true, 99999999);
    addValidChild("CCSTMTTRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("CCSTMTTRNRQ", "TAN", false, 1);
    addValidChild("CCSTMTTRNRQ", "CCSTMTRQ", true, 99999999);

    // -------------------------------------------------- <CCSTMTRQ> --------------------------------------------------------
    initTag("CCSTMTRQ", 30000, 99999999, null);
    // Same shape as STMTRQ, with CCACCTFROM in place of BANKACCTFROM.
    addValidChild("CCSTMTRQ", "CCACCTFROM", true, 99999999);
    addValidChild("CCSTMTRQ", "INCTRAN", false, 1);

    // -------------------------------------------------- <CCSTMTENDTRNRQ> --------------------------------------------------
    initTag("CCSTMTENDTRNRQ", 30000, 99999999, null);
    // Standard request wrapper around CCSTMTENDRQ.
    addValidChild("CCSTMTENDTRNRQ", "TRNUID", true, 99999999);
    addValidChild("CCSTMTENDTRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("CCSTMTENDTRNRQ", "TAN", false, 1);
    addValidChild("CCSTMTENDTRNRQ", "CCSTMTENDRQ", true, 99999999);

    // -------------------------------------------------- <CCSTMTENDRQ> -----------------------------------------------------
    initTag("CCSTMTENDRQ", 30000, 99999999, null);
    // Same shape as STMTENDRQ, with CCACCTFROM.
    addValidChild("CCSTMTENDRQ", "CCACCTFROM", true, 99999999);
    addValidChild("CCSTMTENDRQ", "DTSTART", false, 1);
    addValidChild("CCSTMTENDRQ", "DTEND", false, 1);

    // -------------------------------------------------- <CREDITCARDMSGSRQV2> ----------------------------------------------
    initTag("CREDITCARDMSGSRQV2", 30000, 99999999, null);
    // Copies CREDITCARDMSGSRQV1.
    addValidChild("CREDITCARDMSGSRQV2", "CCSTMTTRNRQ", true, 99999999);
    addValidChild("CREDITCARDMSGSRQV2", "CCSTMTENDTRNRQ", true, 999999);

    // -------------------------------------------------- <INVSTMTMSGSRQV1> -------------------------------------------------
    initTag("INVSTMTMSGSRQV1", 30000, 99999999, null);
    // INVSTMTMSGSRQV1 lists INVSTMTTRNRQ, INVMAILTRNRQ and INVMAILSYNCRQ, the last with 999999.
    addValidChild("INVSTMTMSGSRQV1", "INVSTMTTRNRQ", true, 99999999);
    addValidChild("INVSTMTMSGSRQV1", "INVMAILTRNRQ", true, 99999999);
    addValidChild("INVSTMTMSGSRQV1", "INVMAILSYNCRQ", true, 999999);

    // -------------------------------------------------- <INVSTMTTRNRQ> ----------------------------------------------------
    initTag("INVSTMTTRNRQ", 30000, 99999999, null);
    // Standard request wrapper around INVSTMTRQ.
    addValidChild("INVSTMTTRNRQ", "TRNUID", true, 99999999);
    addValidChild("INVSTMTTRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("INVSTMTTRNRQ", "TAN", false, 1);
    addValidChild("INVSTMTTRNRQ", "INVSTMTRQ", true, 99999999);

    // -------------------------------------------------- <INVSTMTRQ> -------------------------------------------------------
    initTag("INVSTMTRQ", 30000, 99999999, null);
    // INVSTMTRQ lists five children, all with true. INCTRAN gets true here, although STMTRQ and
    // CCSTMTRQ list it with false and 1.
    addValidChild("INVSTMTRQ", "INVACCTFROM", true, 99999999);
    addValidChild("INVSTMTRQ", "INCTRAN", true, 99999999);
    // INCOO and INCBAL are type 30004 tags, while INCPOS is an aggregate with its own children.
    addValidChild("INVSTMTRQ", "INCOO", true, 99999999);
    addValidChild("INVSTMTRQ", "INCPOS", true, 99999999);
    addValidChild("INVSTMTRQ", "INCBAL", true, 99999999);

    // -------------------------------------------------- <INCOO> -----------------------------------------------------------
    initTag("INCOO", 30004, 99999999, null);

    // -------------------------------------------------- <INCPOS> ----------------------------------------------------------
    initTag("INCPOS", 30000, 99999999, null);
    // INCPOS lists DTASOF with false and 1 and the shared INCLUDE with true.
    addValidChild("INCPOS", "DTASOF", false, 1);
    addValidChild("INCPOS", "INCLUDE", true, 99999999);
    
    // -------------------------------------------------- <DTASOF> ----------------------------------------------------------
    initTag("DTASOF", 30003, 99999999, null);
    
    // -------------------------------------------------- <INCBAL> ----------------------------------------------------------
    initTag("INCBAL", 30004, 99999999, null);

    // -------------------------------------------------- <INVMAILTRNRQ> ----------------------------------------------------
    initTag("INVMAILTRNRQ", 30000, 99999999, null);
    // Standard request wrapper around INVMAILRQ.
    addValidChild("INVMAILTRNRQ", "TRNUID", true, 99999999);
    addValidChild("INVMAILTRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("INVMAILTRNRQ", "TAN", false, 1);
    addValidChild("INVMAILTRNRQ", "INVMAILRQ", true, 99999999);

    // -------------------------------------------------- <INVMAILRQ> -------------------------------------------------------
    initTag("INVMAILRQ", 30000, 99999999, null);
    // INVMAILRQ pairs INVACCTFROM with MAIL.
    addValidChild("INVMAILRQ", "INVACCTFROM", true, 99999999);
    addValidChild("INVMAILRQ", "MAIL", true, 99999999);

    // -------------------------------------------------- <INVMAILSYNCRQ> ---------------------------------------------------
    initTag("INVMAILSYNCRQ", 30000, 99999999, null);
    // INVMAILSYNCRQ follows the mail sync layout, with INVACCTFROM as its only account.
    addValidChild("INVMAILSYNCRQ", "TOKEN", true, 99999999);
    addValidChild("INVMAILSYNCRQ", "TOKEN2", true, 99999999);
    addValidChild("INVMAILSYNCRQ", "TOKENONLY", true, 99999999);
    addValidChild("INVMAILSYNCRQ", "REFRESH", true, 99999999);
    addValidChild("INVMAILSYNCRQ", "REJECTIFMISSING", true, 99999999);
    addValidChild("INVMAILSYNCRQ", "INCIMAGES", true, 99999999);
    addValidChild("INVMAILSYNCRQ", "USEHTML", true, 99999999);
    addValidChild("INVMAILSYNCRQ", "INVACCTFROM", true, 99999999);
    addValidChild("INVMAILSYNCRQ", "INVMAILTRNRQ", false, 9999999);

    // -------------------------------------------------- <INVSTMTMSGSRQV2> -------------------------------------------------
    initTag("INVSTMTMSGSRQV2", 30000, 99999999, null);
    // Copies INVSTMTMSGSRQV1.
    addValidChild("INVSTMTMSGSRQV2", "INVSTMTTRNRQ", true, 99999999);
    addValidChild("INVSTMTMSGSRQV2", "INVMAILTRNRQ", true, 99999999);
    addValidChild("INVSTMTMSGSRQV2", "INVMAILSYNCRQ", true, 999999);

    // -------------------------------------------------- <INTERXFERMSGSRQV1> -----------------------------------------------
    initTag("INTERXFERMSGSRQV1", 30000, 99999999, null);
    // INTERXFERMSGSRQV1 lists four children, ending with RECINTERSYNCRQ at 999999. The V2 set
    // changes that count and adds MULTIINTERTRNRQ.
    addValidChild("INTERXFERMSGSRQV1", "INTERTRNRQ", true, 99999999);
    addValidChild("INTERXFERMSGSRQV1", "RECINTERTRNRQ", true, 99999999);
    addValidChild("INTERXFERMSGSRQV1", "INTERSYNCRQ", true, 99999999);
    addValidChild("INTERXFERMSGSRQV1", "RECINTERSYNCRQ", true, 999999);

    // -------------------------------------------------- <INTERTRNRQ> ------------------------------------------------------
    initTag("INTERTRNRQ", 30000, 99999999, null);
    // INTERTRNRQ has the same layout as INTRATRNRQ, with INTER bodies.
    addValidChild("INTERTRNRQ", "TRNUID", true, 99999999);
    addValidChild("INTERTRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("INTERTRNRQ", "TAN", false, 1);
    addValidChild("INTERTRNRQ", "INTERRQ", true, 99999999);
    addValidChild("INTERTRNRQ", "INTERMODRQ", true, 99999999);
    addValidChild("INTERTRNRQ", "INTERCANRQ", true, 99999999);

    // -------------------------------------------------- <INTERRQ> ---------------------------------------------------------
    initTag("INTERRQ", 30000, 99999999, null);
    // INTERRQ reuses XFERINFO, so an edit to XFERINFO's children changes both INTRARQ and INTERRQ.
    addValidChild("INTERRQ", "XFERINFO", true, 99999999);

    // -------------------------------------------------- <INTERMODRQ> ------------------------------------------------------
    initTag("INTERMODRQ", 30000, 99999999, null);
    // INTERMODRQ mirrors INTRAMODRQ.
    addValidChild("INTERMODRQ", "SRVRTID", true, 99999999);
    addValidChild("INTERMODRQ", "SRVRTID2", true, 99999999);
    addValidChild("INTERMODRQ", "XFERINFO", true, 99999999);

    // -------------------------------------------------- <INTERCANRQ> ------------------------------------------------------
    initTag("INTERCANRQ", 30000, 99999999, null);
    // INTERCANRQ mirrors INTRACANRQ.
    addValidChild("INTERCANRQ", "SRVRTID", true, 99999999);
    addValidChild("INTERCANRQ", "SRVRTID2", true, 99999999);

    // -------------------------------------------------- <RECINTERTRNRQ> ---------------------------------------------------
    initTag("RECINTERTRNRQ", 30000, 99999999, null);
    // RECINTERTRNRQ mirrors RECINTRATRNRQ, with INTER bodies.
    addValidChild("RECINTERTRNRQ", "TRNUID", true, 99999999);
    addValidChild("RECINTERTRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("RECINTERTRNRQ", "TAN", false, 1);
    addValidChild("RECINTERTRNRQ", "RECINTERRQ", true, 99999999);
    addValidChild("RECINTERTRNRQ", "RECINTERMODRQ", true, 99999999);
    addValidChild("RECINTERTRNRQ", "RECINTERCANRQ", true, 99999999);

    // -------------------------------------------------- <RECINTERRQ> ------------------------------------------------------
    initTag("RECINTERRQ", 30000, 99999999, null);
    // RECINTERRQ lists RECURRINST, INTERRQ and XFERINFO.
    addValidChild("RECINTERRQ", "RECURRINST", true, 99999999);
    addValidChild("RECINTERRQ", "INTERRQ", true, 99999999);
    addValidChild("RECINTERRQ", "XFERINFO", true, 99999999);

    // -------------------------------------------------- <RECINTERMODRQ> ---------------------------------------------------
    initTag("RECINTERMODRQ", 30000, 99999999, null);
    // RECINTERMODRQ mirrors RECINTRAMODRQ and ends with MODPENDING.
    addValidChild("RECINTERMODRQ", "RECSRVRTID", true, 99999999);
    addValidChild("RECINTERMODRQ", "RECSRVRTID2", true, 99999999);
    addValidChild("RECINTERMODRQ", "RECURRINST", true, 99999999);
    addValidChild("RECINTERMODRQ", "INTERRQ", true, 99999999);
    addValidChild("RECINTERMODRQ", "XFERINFO", true, 99999999);
    addValidChild("RECINTERMODRQ", "MODPENDING", true, 99999999);

    // -------------------------------------------------- <RECINTERCANRQ> ---------------------------------------------------
    initTag("RECINTERCANRQ", 30000, 99999999, null);
    // RECINTERCANRQ mirrors RECINTRACANRQ.
    addValidChild("RECINTERCANRQ", "RECSRVRTID", true, 99999999);
    addValidChild("RECINTERCANRQ", "RECSRVRTID2", true, 99999999);
    addValidChild("RECINTERCANRQ", "CANPENDING", true, 99999999);

    // -------------------------------------------------- <INTERSYNCRQ> -----------------------------------------------------
    initTag("INTERSYNCRQ", 30000, 99999999, null);
    // INTERSYNCRQ follows the sync shape with both account aggregates.
    addValidChild("INTERSYNCRQ", "TOKEN", true, 99999999);
    addValidChild("INTERSYNCRQ", "TOKEN2", true, 99999999);
    addValidChild("INTERSYNCRQ", "TOKENONLY", true, 99999999);
    addValidChild("INTERSYNCRQ", "REFRESH", true, 99999999);
    addValidChild("INTERSYNCRQ", "REJECTIFMISSING", true, 99999999);
    addValidChild("INTERSYNCRQ", "BANKACCTFROM", true, 99999999);
    addValidChild("INTERSYNCRQ", "CCACCTFROM", true, 99999999);
    // Unlike the other request sync aggregates, INTERSYNCRQ lists INTERTRNRQ with true and
    // 99999999, then MULTIINTERTRNRQ with false and 999999.
    addValidChild("INTERSYNCRQ", "INTERTRNRQ", true, 99999999);
    addValidChild("INTERSYNCRQ", "MULTIINTERTRNRQ", false, 999999);

    // -------------------------------------------------- <MULTIINTERTRNRQ> -------------------------------------------------
    initTag("MULTIINTERTRNRQ", 30000, 99999999, null);
    // MULTIINTERTRNRQ keeps the usual wrapper fields and lists INTERRQ with true and 9999999.
    addValidChild("MULTIINTERTRNRQ", "TRNUID", true, 99999999);
    addValidChild("MULTIINTERTRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("MULTIINTERTRNRQ", "TAN", false, 1);
    addValidChild("MULTIINTERTRNRQ", "INTERRQ", true, 9999999);

    // -------------------------------------------------- <RECINTERSYNCRQ> --------------------------------------------------
    initTag("RECINTERSYNCRQ", 30000, 99999999, null);
    // RECINTERSYNCRQ ends with RECINTERTRNRQ at false and 9999999.
    addValidChild("RECINTERSYNCRQ", "TOKEN", true, 99999999);
    addValidChild("RECINTERSYNCRQ", "TOKEN2", true, 99999999);
    addValidChild("RECINTERSYNCRQ", "TOKENONLY", true, 99999999);
    addValidChild("RECINTERSYNCRQ", "REFRESH", true, 99999999);
    addValidChild("RECINTERSYNCRQ", "REJECTIFMISSING", true, 99999999);
    addValidChild("RECINTERSYNCRQ", "BANKACCTFROM", true, 99999999);
    addValidChild("RECINTERSYNCRQ", "CCACCTFROM", true, 99999999);
    addValidChild("RECINTERSYNCRQ", "RECINTERTRNRQ", false, 9999999);

    // -------------------------------------------------- <INTERXFERMSGSRQV2> -----------------------------------------------
    initTag("INTERXFERMSGSRQV2", 30000, 99999999, null);
    // INTERXFERMSGSRQV2 repeats the V1 entries but gives RECINTERSYNCRQ 99999999, then appends
    // MULTIINTERTRNRQ with 999999.
    addValidChild("INTERXFERMSGSRQV2", "INTERTRNRQ", true, 99999999);
    addValidChild("INTERXFERMSGSRQV2", "RECINTERTRNRQ", true, 99999999);
    addValidChild("INTERXFERMSGSRQV2", "INTERSYNCRQ", true, 99999999);
    addValidChild("INTERXFERMSGSRQV2", "RECINTERSYNCRQ", true, 99999999);
    addValidChild("INTERXFERMSGSRQV2", "MULTIINTERTRNRQ", true, 999999);

    // -------------------------------------------------- <WIREXFERMSGSRQV1> ------------------------------------------------
    initTag("WIREXFERMSGSRQV1", 30000, 99999999, null);
    // WIREXFERMSGSRQV1 lists WIRETRNRQ and WIRESYNCRQ, the second with 999999.
    addValidChild("WIREXFERMSGSRQV1", "WIRETRNRQ", true, 99999999);
    addValidChild("WIREXFERMSGSRQV1", "WIRESYNCRQ", true, 999999);

    // -------------------------------------------------- <WIRETRNRQ> -------------------------------------------------------
    initTag("WIRETRNRQ", 30000, 99999999, null);
    // After the wrapper fields, WIRETRNRQ lists WIRERQ and WIRECANRQ as bodies; it has no modify
    // body.
    addValidChild("WIRETRNRQ", "TRNUID", true, 99999999);
    addValidChild("WIRETRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("WIRETRNRQ", "TAN", false, 1);
    addValidChild("WIRETRNRQ", "WIRERQ", true, 99999999);
    addValidChild("WIRETRNRQ", "WIRECANRQ", true, 99999999);

    // -------------------------------------------------- <WIRERQ> ----------------------------------------------------------
    initTag("WIRERQ", 30000, 99999999, null);
    // WIRERQ lists BANKACCTFROM, WIREBENEFICIARY and TRNAMT with true, and WIREDESTBANK, DTDUE and
    // PAYINSTRUCT with false and 1. PAYINSTRUCT is capped at 255.
    addValidChild("WIRERQ", "BANKACCTFROM", true, 99999999);
    addValidChild("WIRERQ", "WIREBENEFICIARY", true, 99999999);
    addValidChild("WIRERQ", "WIREDESTBANK", false, 1);
    addValidChild("WIRERQ", "TRNAMT", true, 99999999);
    addValidChild("WIRERQ", "DTDUE", false, 1);
    addValidChild("WIRERQ", "PAYINSTRUCT", false, 1);

    // -------------------------------------------------- <WIREBENEFICIARY> -------------------------------------------------
    initTag("WIREBENEFICIARY", 30000, 99999999, null);
    // WIREBENEFICIARY lists NAME, BANKACCTTO and MEMO with true and MEMO2 with false and 1.
    addValidChild("WIREBENEFICIARY", "NAME", true, 99999999);
    addValidChild("WIREBENEFICIARY", "BANKACCTTO", true, 99999999);
    // MEMO is capped at 255, and the cap also holds under its other parents STMTTRN, INVTRAN,
    // INVPOS, OO, SECINFO and PMTINFO.
    addValidChild("WIREBENEFICIARY", "MEMO", true, 99999999);
    addValidChild("WIREBENEFICIARY", "MEMO2", false, 1);

    // -------------------------------------------------- <MEMO> ------------------------------------------------------------
    initTag("MEMO", 30001, 255, null);

    // -------------------------------------------------- <WIREDESTBANK> ----------------------------------------------------
    initTag("WIREDESTBANK", 30000, 99999999, null);
    // WIREDESTBANK's single child is EXTBANKDESC.
    addValidChild("WIREDESTBANK", "EXTBANKDESC", true, 99999999);

    // -------------------------------------------------- <EXTBANKDESC> -----------------------------------------------------
    initTag("EXTBANKDESC", 30000, 99999999, null);
    // EXTBANKDESC lists NAME, BANKID and the address fields; ADDR3, COUNTRY and PHONE get false
    // and 1. PHONE is capped at 32.
    addValidChild("EXTBANKDESC", "NAME", true, 99999999);
    addValidChild("EXTBANKDESC", "BANKID", true, 99999999);
    addValidChild("EXTBANKDESC", "ADDR1", true, 99999999);
    addValidChild("EXTBANKDESC", "ADDR2", true, 99999999);
    addValidChild("EXTBANKDESC", "ADDR3", false, 1);
    addValidChild("EXTBANKDESC", "CITY", true, 99999999);
    addValidChild("EXTBANKDESC", "STATE", true, 99999999);
    addValidChild("EXTBANKDESC", "POSTALCODE", true, 99999999);
    addValidChild("EXTBANKDESC", "COUNTRY", false, 1);
    addValidChild("EXTBANKDESC", "PHONE", false, 1);

    // -------------------------------------------------- <PHONE> -----------------------------------------------------------
    initTag("PHONE", 30001, 32, null);

    // -------------------------------------------------- <PAYINSTRUCT> -----------------------------------------------------
    initTag("PAYINSTRUCT", 30001, 255, null);

    // -------------------------------------------------- <WIRECANRQ> -------------------------------------------------------
    initTag("WIRECANRQ", 30000, 99999999, null);
    // WIRECANRQ lists only SRVRTID and SRVRTID2.
    addValidChild("WIRECANRQ", "SRVRTID", true, 99999999);
    addValidChild("WIRECANRQ", "SRVRTID2", true, 99999999);

    // -------------------------------------------------- <WIRESYNCRQ> ------------------------------------------------------
    initTag("WIRESYNCRQ", 30000, 99999999, null);
    // WIRESYNCRQ names only BANKACCTFROM before WIRETRNRQ.
    addValidChild("WIRESYNCRQ", "TOKEN", true, 99999999);
    addValidChild("WIRESYNCRQ", "TOKEN2", true, 99999999);
    addValidChild("WIRESYNCRQ", "TOKENONLY", true, 99999999);
    addValidChild("WIRESYNCRQ", "REFRESH", true, 99999999);
    addValidChild("WIRESYNCRQ", "REJECTIFMISSING", true, 99999999);
    addValidChild("WIRESYNCRQ", "BANKACCTFROM", true, 99999999);
    addValidChild("WIRESYNCRQ", "WIRETRNRQ", false, 9999999);

    // -------------------------------------------------- <WIREXFERMSGSRQV2> ------------------------------------------------
    initTag("WIREXFERMSGSRQV2", 30000, 99999999, null);
    // Copies WIREXFERMSGSRQV1.
    addValidChild("WIREXFERMSGSRQV2", "WIRETRNRQ", true, 99999999);
    addValidChild("WIREXFERMSGSRQV2", "WIRESYNCRQ", true, 999999);

    // -------------------------------------------------- <BILLPAYMSGSRQV1> -------------------------------------------------
    initTag("BILLPAYMSGSRQV1", 30000, 99999999, null);
    // BILLPAYMSGSRQV1 lists nine request kinds. PAYEESYNCRQ and PMTMAILSYNCRQ get false and
    // 999999; the other seven get true and 99999999.
    addValidChild("BILLPAYMSGSRQV1", "PAYEETRNRQ", true, 99999999);
    addValidChild("BILLPAYMSGSRQV1", "PAYEESYNCRQ", false, 999999);
    addValidChild("BILLPAYMSGSRQV1", "PMTTRNRQ", true, 99999999);
    addValidChild("BILLPAYMSGSRQV1", "RECPMTTRNRQ", true, 99999999);
    addValidChild("BILLPAYMSGSRQV1", "PMTINQTRNRQ", true, 99999999);
    addValidChild("BILLPAYMSGSRQV1", "PMTMAILTRNRQ", true, 99999999);
    addValidChild("BILLPAYMSGSRQV1", "PMTSYNCRQ", true, 99999999);
    addValidChild("BILLPAYMSGSRQV1", "RECPMTSYNCRQ", true, 99999999);
    addValidChild("BILLPAYMSGSRQV1", "PMTMAILSYNCRQ", false, 999999);

    // -------------------------------------------------- <PAYEETRNRQ> ------------------------------------------------------
    initTag("PAYEETRNRQ", 30000, 99999999, null);
    // PAYEETRNRQ lists PAYEERQ, PAYEEMODRQ and PAYEEDELRQ as bodies.
    addValidChild("PAYEETRNRQ", "TRNUID", true, 99999999);
    addValidChild("PAYEETRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("PAYEETRNRQ", "TAN", false, 1);
    addValidChild("PAYEETRNRQ", "PAYEERQ", true, 99999999);
    addValidChild("PAYEETRNRQ", "PAYEEMODRQ", true, 99999999);
    addValidChild("PAYEETRNRQ", "PAYEEDELRQ", true, 99999999);

    // -------------------------------------------------- <PAYEERQ> ---------------------------------------------------------
    initTag("PAYEERQ", 30000, 99999999, null);
    // PAYEERQ lists PAYEEID (cap 12), PAYEEID2 (cap 99999999), PAYEE and PAYEE2 with true, then
    // BANKACCTTO with false and 1.
    addValidChild("PAYEERQ", "PAYEEID", true, 99999999);
    addValidChild("PAYEERQ", "PAYEEID2", true, 99999999);
    addValidChild("PAYEERQ", "PAYEE", true, 99999999);
    addValidChild("PAYEERQ", "PAYEE2", true, 99999999);
    addValidChild("PAYEERQ", "BANKACCTTO", false, 1);
    // PAYACCT, capped at 32, is added with false and 9999999. PAYEEMODRQ, PAYEERS and PAYEEMODRS
    // use the same pair, PMTINFO lists it with true, and PMTINFO2 lists it with false and 1.
    addValidChild("PAYEERQ", "PAYACCT", false, 9999999);

    // -------------------------------------------------- <PAYEEID> ---------------------------------------------------------
    initTag("PAYEEID", 30001, 12, null);
    
    // -------------------------------------------------- <PAYEEID2> --------------------------------------------------------
    initTag("PAYEEID2", 30001, 99999999, null);
    
    // -------------------------------------------------- <PAYEE> -----------------------------------------------------------
    initTag("PAYEE", 30000, 99999999, null);
    // PAYEE lists nine children; ADDR3 and COUNTRY get false and 1, the others true and 99999999.
    addValidChild("PAYEE", "NAME", true, 99999999);
    addValidChild("PAYEE", "ADDR1", true, 99999999);
    addValidChild("PAYEE", "ADDR2", true, 99999999);
    addValidChild("PAYEE", "ADDR3", false, 1);
    addValidChild("PAYEE", "CITY", true, 99999999);
    addValidChild("PAYEE", "STATE", true, 99999999);
    addValidChild("PAYEE", "POSTALCODE", true, 99999999);
    addValidChild("PAYEE", "COUNTRY", false, 1);
    addValidChild("PAYEE", "PHONE", true, 99999999);
    
    // -------------------------------------------------- <PAYEE2> ---------------------------------------------------------
    initTag("PAYEE2", 30000, 99999999, null);
    // PAYEE2 lists the same nine names as PAYEE, but only NAME, ADDR1 and ADDR2 get true; the rest
    // get false and 1.
    addValidChild("PAYEE2", "NAME", true, 99999999);
    addValidChild("PAYEE2", "ADDR1", true, 99999999);
    addValidChild("PAYEE2", "ADDR2", true, 99999999);
    addValidChild("PAYEE2", "ADDR3", false, 1);
    addValidChild("PAYEE2", "CITY", false, 1);
    addValidChild("PAYEE2", "STATE", false, 1);
    addValidChild("PAYEE2", "POSTALCODE", false, 1);
    addValidChild("PAYEE2", "COUNTRY", false, 1);
    addValidChild("PAYEE2", "PHONE", false, 1);
    
    // -------------------------------------------------- <PAYACCT> ---------------------------------------------------------
    initTag("PAYACCT", 30001, 32, null);

    // -------------------------------------------------- <PAYEEMODRQ> ------------------------------------------------------
    initTag("PAYEEMODRQ", 30000, 99999999, null);
    // PAYEEMODRQ uses PAYEELSTID (cap 12) and PAYEELSTID2 in place of PAYEEID and PAYEEID2 and
    // otherwise repeats PAYEERQ.
    addValidChild("PAYEEMODRQ", "PAYEELSTID", true, 99999999);
    addValidChild("PAYEEMODRQ", "PAYEELSTID2", true, 99999999);
    addValidChild("PAYEEMODRQ", "PAYEE", true, 99999999);
    addValidChild("PAYEEMODRQ", "PAYEE2", true, 99999999);
    addValidChild("PAYEEMODRQ", "BANKACCTTO", false, 1);
    addValidChild("PAYEEMODRQ", "PAYACCT", false, 9999999);

    // -------------------------------------------------- <PAYEELSTID> ------------------------------------------------------
    initTag("PAYEELSTID", 30001, 12, null);

    // -------------------------------------------------- <PAYEELSTID2> -----------------------------------------------------
    initTag("PAYEELSTID2", 30001, 99999999, null);

    // -------------------------------------------------- <PAYEEDELRQ> ------------------------------------------------------
    initTag("PAYEEDELRQ", 30000, 99999999, null);
    // PAYEEDELRQ lists only PAYEELSTID and PAYEELSTID2.
    addValidChild("PAYEEDELRQ", "PAYEELSTID", true, 99999999);
    addValidChild("PAYEEDELRQ", "PAYEELSTID2", true, 99999999);

    // -------------------------------------------------- <PAYEESYNCRQ> -----------------------------------------------------
    initTag("PAYEESYNCRQ", 30000, 99999999, null);
    // PAYEESYNCRQ has the five sync fields and PAYEETRNRQ but no account aggregate.
    addValidChild("PAYEESYNCRQ", "TOKEN", true, 99999999);
    addValidChild("PAYEESYNCRQ", "TOKEN2", true, 99999999);
    addValidChild("PAYEESYNCRQ", "TOKENONLY", true, 99999999);
    addValidChild("PAYEESYNCRQ", "REFRESH", true, 99999999);
    addValidChild("PAYEESYNCRQ", "REJECTIFMISSING", true, 99999999);
    addValidChild("PAYEESYNCRQ", "PAYEETRNRQ", false, 9999999);

    // -------------------------------------------------- <PMTTRNRQ> --------------------------------------------------------
    initTag("PMTTRNRQ", 30000, 99999999, null);
    // PMTTRNRQ lists PMTRQ, PMTMODRQ and PMTCANCRQ as bodies.
    addValidChild("PMTTRNRQ", "TRNUID", true, 99999999);
    addValidChild("PMTTRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("PMTTRNRQ", "TAN", false, 1);
    addValidChild("PMTTRNRQ", "PMTRQ", true, 99999999);
    addValidChild("PMTTRNRQ", "PMTMODRQ", true, 99999999);
    addValidChild("PMTTRNRQ", "PMTCANCRQ", true, 99999999);

    // -------------------------------------------------- <PMTRQ> -----------------------------------------------------------
    initTag("PMTRQ", 30000, 99999999, null);
    // PMTRQ lists PMTINFO and PMTINFO2, both with true.
    addValidChild("PMTRQ", "PMTINFO", true, 99999999);
    addValidChild("PMTRQ", "PMTINFO2", true, 99999999);

    // -------------------------------------------------- <PMTINFO> ---------------------------------------------------------
    initTag("PMTINFO", 30000, 99999999, null);
    // PMTINFO lists eleven children. BANKACCTFROM, TRNAMT, PAYEEID, PAYEE, PAYACCT and DTDUE get
    // true; PAYEELSTID, BANKACCTTO, EXTDPMT, MEMO and BILLREFINFO get false.
    addValidChild("PMTINFO", "BANKACCTFROM", true, 99999999);
    addValidChild("PMTINFO", "TRNAMT", true, 99999999);
    addValidChild("PMTINFO", "PAYEEID", true, 99999999);
    addValidChild("PMTINFO", "PAYEE", true, 99999999);
    addValidChild("PMTINFO", "PAYEELSTID", false, 1);
    addValidChild("PMTINFO", "BANKACCTTO", false, 1);
    // EXTDPMT is added with false and 9999999.
    addValidChild("PMTINFO", "EXTDPMT", false, 9999999);
    addValidChild("PMTINFO", "PAYACCT", true, 99999999);
    addValidChild("PMTINFO", "DTDUE", true, 99999999);
    addValidChild("PMTINFO", "MEMO", false, 1);
    // BILLREFINFO is capped at 80 and reused under PMTINFO2 and PRESBILLINFO.
    addValidChild("PMTINFO", "BILLREFINFO", false, 1);

    // -------------------------------------------------- <EXTDPMT> ---------------------------------------------------------
    initTag("EXTDPMT", 30000, 99999999, null);
    // EXTDPMTFOR and EXTDPMTCHK2 get false and 1, and EXTDPMTCHK and EXTDPMTDSC get true.
    // EXTDPMTDSC is capped at 255; EXTDPMTFOR, EXTDPMTCHK and EXTDPMTCHK2 have cap 99999999.
    addValidChild("EXTDPMT", "EXTDPMTFOR", false, 1);
    addValidChild("EXTDPMT", "EXTDPMTCHK", true, 99999999);
    addValidChild("EXTDPMT", "EXTDPMTCHK2", false, 1);
    addValidChild("EXTDPMT", "EXTDPMTDSC", true, 99999999);
    addValidChild("EXTDPMT", "EXTDPMTINV", false, 1);
    addValidChild("EXTDPMT", "EXTDPMTINV", true, 99999999);

    // -------------------------------------------------- <EXTDPMTFOR> ------------------------------------------------------
    initTag("EXTDPMTFOR", 30001, 99999999, null);

    // -------------------------------------------------- <EXTDPMTCHK> ------------------------------------------------------
    initTag("EXTDPMTCHK", 30001, 99999999, null);

    // -------------------------------------------------- <EXTDPMTCHK2> -----------------------------------------------------
    initTag("EXTDPMTCHK2", 30001, 99999999, null);

    // -------------------------------------------------- <EXTDPMTDSC> ------------------------------------------------------
    initTag("EXTDPMTDSC", 30001, 255, null);

    // -------------------------------------------------- <EXTDPMTINV> ------------------------------------------------------
    initTag("EXTDPMTINV", 30000, 99999999, null);
    // EXTDPMTINV holds INVOICE with true and count 9999999.
    addValidChild("EXTDPMTINV", "INVOICE", true, 9999999);

    // -------------------------------------------------- <INVOICE> ---------------------------------------------------------
    initTag("INVOICE", 30000, 99999999, null);
    // INVOICE lists INVNO (cap 32), INVTOTALAMT and INVPAIDAMT (type 30005), INVDATE (type 30003)
    // and INVDESC (cap 80), all with true. PRESBILLINFO reuses this INVOICE entry.
    addValidChild("INVOICE", "INVNO", true, 99999999);
    addValidChild("INVOICE", "INVTOTALAMT", true, 99999999);
    addValidChild("INVOICE", "INVPAIDAMT", true, 99999999);
    addValidChild("INVOICE", "INVDATE", true, 99999999);
    addValidChild("INVOICE", "INVDESC", true, 99999999);
    // DISCOUNT gets true; DISCOUNT2 and ADJUSTMENT each get false and 1, and LINEITEM gets false
    // and 9999999.
    addValidChild("INVOICE", "DISCOUNT", true, 99999999);
    addValidChild("INVOICE", "DISCOUNT2", false, 1);
    addValidChild("INVOICE", "ADJUSTMENT", false, 1);
    addValidChild("INVOICE", "LINEITEM", false, 9999999);

    // -------------------------------------------------- <INVNO> -----------------------------------------------------------
    initTag("INVNO", 30001, 32, null);
    
    // -------------------------------------------------- <INVTOTALAMT> -----------------------------------------------------
    initTag("INVTOTALAMT", 30005, 99999999, null);
    
    // -------------------------------------------------- <INVPAIDAMT> ------------------------------------------------------
    initTag("INVPAIDAMT", 30005, 99999999, null);
    
    // -------------------------------------------------- <INVDATE> ---------------------------------------------------------
    initTag("INVDATE", 30003, 99999999, null);
    
    // -------------------------------------------------- <INVDESC> ---------------------------------------------------------
    initTag("INVDESC", 30001, 80, null);

    // -------------------------------------------------- <DISCOUNT> --------------------------------------------------------
    initTag("DISCOUNT", 30000, 99999999, null);
    // DISCOUNT lists DSCRATE, DSCAMT and DSCDESC with true and DSCDATE with false and 1; DISCOUNT2
    // repeats the same four entries.
    addValidChild("DISCOUNT", "DSCRATE", true, 99999999);
    addValidChild("DISCOUNT", "DSCAMT", true, 99999999);
    addValidChild("DISCOUNT", "DSCDATE", false, 1);
    addValidChild("DISCOUNT", "DSCDESC", true, 99999999);
    
    // -------------------------------------------------- <DSCRATE> ---------------------------------------------------------
    initTag("DSCRATE", 30005, 99999999, null);
    
    // -------------------------------------------------- <DSCAMT> ----------------------------------------------------------
    initTag("DSCAMT", 30005, 99999999, null);
    
    // -------------------------------------------------- <DSCDATE> ---------------------------------------------------------
    initTag("DSCDATE", 30003, 99999999, null);
    
    // -------------------------------------------------- <DSCDESC> ---------------------------------------------------------
    initTag("DSCDESC", 30001, 99999999, null);

    // -------------------------------------------------- <DISCOUNT2> -------------------------------------------------------
    initTag("DISCOUNT2", 30000, 99999999, null);
    // Same four entries as DISCOUNT.
    addValidChild("DISCOUNT2", "DSCRATE", true, 99999999);
    addValidChild("DISCOUNT2", "DSCAMT", true, 99999999);
    addValidChild("DISCOUNT2", "DSCDATE", false, 1);
    addValidChild("DISCOUNT2", "DSCDESC", true, 99999999);

    // -------------------------------------------------- <ADJUSTMENT> ------------------------------------------------------
    initTag("ADJUSTMENT", 30000, 99999999, null);
    // ADJUSTMENT lists ADJNO (cap 32) and ADJDATE with false and 1, and ADJDESC (cap 80) and
    // ADJAMT with true.
    addValidChild("ADJUSTMENT", "ADJNO", false, 1);
    addValidChild("ADJUSTMENT", "ADJDESC", true, 99999999);
    addValidChild("ADJUSTMENT", "ADJAMT", true, 99999999);
    addValidChild("ADJUSTMENT", "ADJDATE", false, 1);
    
    // -------------------------------------------------- <ADJNO> -----------------------------------------------------------
    initTag("ADJNO", 30001, 32, null);
    
    // -------------------------------------------------- <ADJDESC> ---------------------------------------------------------
    initTag("ADJDESC", 30001, 80, null);
    
    // -------------------------------------------------- <ADJAMT> ----------------------------------------------------------
    initTag("ADJAMT", 30005, 99999999, null);
    
    // -------------------------------------------------- <ADJDATE> ---------------------------------------------------------
    initTag("ADJDATE", 30003, 99999999, null);

    // -------------------------------------------------- <LINEITEM> --------------------------------------------------------
    initTag("LINEITEM", 30000, 99999999, null);
    // LINEITEM lists LITMAMT and LITMDESC (cap 80) with true and LITMCODE with false and 1.
    addValidChild("LINEITEM", "LITMAMT", true, 99999999);
    addValidChild("LINEITEM", "LITMDESC", true, 99999999);
    addValidChild("LINEITEM", "LITMCODE", false, 1);
    
    // -------------------------------------------------- <LITMAMT> ---------------------------------------------------------
    initTag("LITMAMT", 30005, 99999999, null);
    
    // -------------------------------------------------- <LITMDESC> --------------------------------------------------------
    initTag("LITMDESC", 30001, 80, null);
    
    // -------------------------------------------------- <LITMCODE> --------------------------------------------------------
    initTag("LITMCODE", 30001, 99999999, null);

    // -------------------------------------------------- <BILLREFINFO> -----------------------------------------------------
    initTag("BILLREFINFO", 30001, 80, null);

    // -------------------------------------------------- <PMTINFO2> --------------------------------------------------------
    initTag("PMTINFO2", 30000, 99999999, null);
    // PMTINFO2 lists PMTTYPE first, with false and 1 and no value list, ahead of the account and
    // amount.
    addValidChild("PMTINFO2", "PMTTYPE", false, 1);
    addValidChild("PMTINFO2", "BANKACCTFROM", true, 99999999);
    addValidChild("PMTINFO2", "TRNAMT", true, 99999999);
    addValidChild("PMTINFO2", "PAYEELSTID2", true, 99999999);
    addValidChild("PMTINFO2", "PAYEEID2", true, 99999999);
    addValidChild("PMTINFO2", "PAYEE2", true, 99999999);
    addValidChild("PMTINFO2", "PAYEELSTID2", false, 1);
    // BANKACCTTO gets false and 1, EXTDPMT false and 9999999, and PAYACCT false and 1, although
    // PMTINFO lists PAYACCT with true.
    addValidChild("PMTINFO2", "BANKACCTTO", false, 1);
    addValidChild("PMTINFO2", "EXTDPMT", false, 9999999);
    addValidChild("PMTINFO2", "PAYACCT", false, 1);
    // DTDUE gets true and DTAVAIL false and 1.
    addValidChild("PMTINFO2", "DTDUE", true, 99999999);
    addValidChild("PMTINFO2", "DTAVAIL", false, 1);
    // ITA.CAUSALE, PMTFOR and BOOKINGTEXT are each added with false and 1 and registered with cap
    // 99999999. ITA.CAUSALE keeps its dot in both calls.
    addValidChild("PMTINFO2", "ITA.CAUSALE", false, 1);
    addValidChild("PMTINFO2", "PMTFOR", false, 1);
    addValidChild("PMTINFO2", "BOOKINGTEXT", false, 1);
    // MEMO2 and BILLREFINFO end the list with false and 1; PMTINFO2 has a MEMO2 entry but no MEMO
    // entry.
    addValidChild("PMTINFO2", "MEMO2", false, 1);
    addValidChild("PMTINFO2", "BILLREFINFO", false, 1);
    
    // -------------------------------------------------- <PMTTYPE> ---------------------------------------------------------
    initTag("PMTTYPE", 30001, 99999999, null);
    
    // -------------------------------------------------- <ITA.CAUSALE> -----------------------------------------------------
    initTag("ITA.CAUSALE", 30001, 99999999, null);
    
    // -------------------------------------------------- <PMTFOR> ----------------------------------------------------------
    initTag("PMTFOR", 30001, 99999999, null);
    
    // -------------------------------------------------- <BOOKINGTEXT> -----------------------------------------------------
    initTag("BOOKINGTEXT", 30001, 99999999, null);

    // -------------------------------------------------- <PMTMODRQ> --------------------------------------------------------
    initTag("PMTMODRQ", 30000, 99999999, null);
    // PMTMODRQ lists SRVRTID, SRVRTID2, PMTINFO and PMTINFO2, all with true.
    addValidChild("PMTMODRQ", "SRVRTID", true, 99999999);
    addValidChild("PMTMODRQ", "SRVRTID2", true, 99999999);
    addValidChild("PMTMODRQ", "PMTINFO", true, 99999999);
    addValidChild("PMTMODRQ", "PMTINFO2", true, 99999999);

    // -------------------------------------------------- <PMTCANCRQ> -------------------------------------------------------
    initTag("PMTCANCRQ", 30000, 99999999, null);
    // PMTCANCRQ lists only SRVRTID and SRVRTID2.
    addValidChild("PMTCANCRQ", "SRVRTID", true, 99999999);
    addValidChild("PMTCANCRQ", "SRVRTID2", true, 99999999);

    // -------------------------------------------------- <RECPMTTRNRQ> -----------------------------------------------------
    initTag("RECPMTTRNRQ", 30000, 99999999, null);
    // RECPMTTRNRQ lists RECPMTRQ, RECPMTMODRQ and RECPMTCANCRQ as bodies.
    addValidChild("RECPMTTRNRQ", "TRNUID", true, 99999999);
    addValidChild("RECPMTTRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("RECPMTTRNRQ", "TAN", false, 1);
    addValidChild("RECPMTTRNRQ", "RECPMTRQ", true, 99999999);
    addValidChild("RECPMTTRNRQ", "RECPMTMODRQ", true, 99999999);
    addValidChild("RECPMTTRNRQ", "RECPMTCANCRQ", true, 99999999);

    // -------------------------------------------------- <RECPMTRQ> --------------------------------------------------------
    initTag("RECPMTRQ", 30000, 99999999, null);
    // RECPMTRQ lists RECURRINST, PMTINFO and PMTINFO2 with true, and INITIALAMT and FINALAMT, both
    // type 30005, with false and 1.
    addValidChild("RECPMTRQ", "RECURRINST", true, 99999999);
    addValidChild("RECPMTRQ", "PMTINFO", true, 99999999);
    addValidChild("RECPMTRQ", "PMTINFO2", true, 99999999);
    addValidChild("RECPMTRQ", "INITIALAMT", false, 1);
    addValidChild("RECPMTRQ", "FINALAMT", false, 1);

    // -------------------------------------------------- <INITIALAMT> ------------------------------------------------------
    initTag("INITIALAMT", 30005, 99999999, null);

    // -------------------------------------------------- <FINALAMT> --------------------------------------------------------
    initTag("FINALAMT", 30005, 99999999, null);

    // -------------------------------------------------- <RECPMTMODRQ> -----------------------------------------------------
    initTag("RECPMTMODRQ", 30000, 99999999, null);
    // RECPMTMODRQ places RECSRVRTID and RECSRVRTID2 ahead of RECPMTRQ's fields and MODPENDING
    // after them.
    addValidChild("RECPMTMODRQ", "RECSRVRTID", true, 99999999);
    addValidChild("RECPMTMODRQ", "RECSRVRTID2", true, 99999999);
    addValidChild("RECPMTMODRQ", "RECURRINST", true, 99999999);
    addValidChild("RECPMTMODRQ", "PMTINFO", true, 99999999);
    addValidChild("RECPMTMODRQ", "PMTINFO2", true, 99999999);
    addValidChild("RECPMTMODRQ", "INITIALAMT", false, 1);
    addValidChild("RECPMTMODRQ", "FINALAMT", false, 1);
    addValidChild("RECPMTMODRQ", "MODPENDING", true, 99999999);

    // -------------------------------------------------- <RECPMTCANCRQ> ----------------------------------------------------
    initTag("RECPMTCANCRQ", 30000, 99999999, null);
    // RECPMTCANCRQ mirrors RECINTRACANRQ.
    addValidChild("RECPMTCANCRQ", "RECSRVRTID", true, 99999999);
    addValidChild("RECPMTCANCRQ", "RECSRVRTID2", true, 99999999);
    addValidChild("RECPMTCANCRQ", "CANPENDING", true, 99999999);

    // -------------------------------------------------- <PMTINQTRNRQ> -----------------------------------------------------
    initTag("PMTINQTRNRQ", 30000, 99999999, null);
    // Standard request wrapper around PMTINQRQ.
    addValidChild("PMTINQTRNRQ", "TRNUID", true, 99999999);
    addValidChild("PMTINQTRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("PMTINQTRNRQ", "TAN", false, 1);
    addValidChild("PMTINQTRNRQ", "PMTINQRQ", true, 99999999);

    // -------------------------------------------------- <PMTINQRQ> --------------------------------------------------------
    initTag("PMTINQRQ", 30000, 99999999, null);
    // PMTINQRQ lists SRVRTID and SRVRTID2.
    addValidChild("PMTINQRQ", "SRVRTID", true, 99999999);
    addValidChild("PMTINQRQ", "SRVRTID2", true, 99999999);

    // -------------------------------------------------- <PMTMAILTRNRQ> ----------------------------------------------------
    initTag("PMTMAILTRNRQ", 30000, 99999999, null);
    // Standard request wrapper around PMTMAILRQ.
    addValidChild("PMTMAILTRNRQ", "TRNUID", true, 99999999);
    addValidChild("PMTMAILTRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("PMTMAILTRNRQ", "TAN", false, 1);
    addValidChild("PMTMAILTRNRQ", "PMTMAILRQ", true, 99999999);

    // -------------------------------------------------- <PMTMAILRQ> -------------------------------------------------------
    initTag("PMTMAILRQ", 30000, 99999999, null);
    // PMTMAILRQ lists MAIL, SRVRTID, SRVRTID2 and PMTINFO with true and PMTINFO2 with false and 1;
    // PMTMAILRS repeats this layout.
    addValidChild("PMTMAILRQ", "MAIL", true, 99999999);
    addValidChild("PMTMAILRQ", "SRVRTID", true, 99999999);
    addValidChild("PMTMAILRQ", "SRVRTID2", true, 99999999);
    addValidChild("PMTMAILRQ", "PMTINFO", true, 99999999);
    addValidChild("PMTMAILRQ", "PMTINFO2", false, 1);

    // -------------------------------------------------- <PMTSYNCRQ> -------------------------------------------------------
    initTag("PMTSYNCRQ", 30000, 99999999, null);
    // PMTSYNCRQ names BANKACCTFROM before PMTTRNRQ.
    addValidChild("PMTSYNCRQ", "TOKEN", true, 99999999);
    addValidChild("PMTSYNCRQ", "TOKEN2", true, 99999999);
    addValidChild("PMTSYNCRQ", "TOKENONLY", true, 99999999);
    addValidChild("PMTSYNCRQ", "REFRESH", true, 99999999);
    addValidChild("PMTSYNCRQ", "REJECTIFMISSING", true, 99999999);
    addValidChild("PMTSYNCRQ", "BANKACCTFROM", true, 99999999);
    addValidChild("PMTSYNCRQ", "PMTTRNRQ", false, 9999999);

    // -------------------------------------------------- <RECPMTSYNCRQ> ----------------------------------------------------
    initTag("RECPMTSYNCRQ", 30000, 99999999, null);
    // RECPMTSYNCRQ has the same layout, with RECPMTTRNRQ last.
    addValidChild("RECPMTSYNCRQ", "TOKEN", true, 99999999);
    addValidChild("RECPMTSYNCRQ", "TOKEN2", true, 99999999);
    addValidChild("RECPMTSYNCRQ", "TOKENONLY", true, 99999999);
    addValidChild("RECPMTSYNCRQ", "REFRESH", true, 99999999);
    addValidChild("RECPMTSYNCRQ", "REJECTIFMISSING", true, 99999999);
    addValidChild("RECPMTSYNCRQ", "BANKACCTFROM", true, 99999999);
    addValidChild("RECPMTSYNCRQ", "RECPMTTRNRQ", false, 9999999);

    // -------------------------------------------------- <PMTMAILSYNCRQ> ---------------------------------------------------
    initTag("PMTMAILSYNCRQ", 30000, 99999999, null);
    // PMTMAILSYNCRQ adds INCIMAGES and USEHTML but names no account aggregate.
    addValidChild("PMTMAILSYNCRQ", "TOKEN", true, 99999999);
    addValidChild("PMTMAILSYNCRQ", "TOKEN2", true, 99999999);
    addValidChild("PMTMAILSYNCRQ", "TOKENONLY", true, 99999999);
    addValidChild("PMTMAILSYNCRQ", "REFRESH", true, 99999999);
    addValidChild("PMTMAILSYNCRQ", "REJECTIFMISSING", true, 99999999);
    addValidChild("PMTMAILSYNCRQ", "INCIMAGES", true, 99999999);
    addValidChild("PMTMAILSYNCRQ", "USEHTML", true, 99999999);
    addValidChild("PMTMAILSYNCRQ", "PMTMAILTRNRQ", false, 9999999);

    // -------------------------------------------------- <BILLPAYMSGSRQV2> -------------------------------------------------
    initTag("BILLPAYMSGSRQV2", 30000, 99999999, null);
    // BILLPAYMSGSRQV2 repeats BILLPAYMSGSRQV1's nine entries.
    addValidChild("BILLPAYMSGSRQV2", "PAYEETRNRQ", true, 99999999);
    addValidChild("BILLPAYMSGSRQV2", "PAYEESYNCRQ", false, 999999);
    addValidChild("BILLPAYMSGSRQV2", "PMTTRNRQ", true, 99999999);
    addValidChild("BILLPAYMSGSRQV2", "RECPMTTRNRQ", true, 99999999);
    addValidChild("BILLPAYMSGSRQV2", "PMTINQTRNRQ", true, 99999999);
    addValidChild("BILLPAYMSGSRQV2", "PMTMAILTRNRQ", true, 99999999);
    addValidChild("BILLPAYMSGSRQV2", "PMTSYNCRQ", true, 99999999);
    addValidChild("BILLPAYMSGSRQV2", "RECPMTSYNCRQ", true, 99999999);
    addValidChild("BILLPAYMSGSRQV2", "PMTMAILSYNCRQ", false, 999999);

    // -------------------------------------------------- <EMAILMSGSRQV1> ---------------------------------------------------
    initTag("EMAILMSGSRQV1", 30000, 99999999, null);
    // EMAILMSGSRQV1 lists MAILTRNRQ, MAILSYNCRQ and GETMIMETRNRQ, the last with 999999.
    addValidChild("EMAILMSGSRQV1", "MAILTRNRQ", true, 99999999);
    addValidChild("EMAILMSGSRQV1", "MAILSYNCRQ", true, 99999999);
    addValidChild("EMAILMSGSRQV1", "GETMIMETRNRQ", true, 999999);

    // -------------------------------------------------- <MAILTRNRQ> -------------------------------------------------------
    initTag("MAILTRNRQ", 30000, 99999999, null);
    // Standard request wrapper around MAILRQ.
    addValidChild("MAILTRNRQ", "TRNUID", true, 99999999);
    addValidChild("MAILTRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("MAILTRNRQ", "TAN", false, 1);
    addValidChild("MAILTRNRQ", "MAILRQ", true, 99999999);

    // -------------------------------------------------- <MAILRQ> ----------------------------------------------------------
    initTag("MAILRQ", 30000, 99999999, null);
    // MAILRQ's only child is MAIL.
    addValidChild("MAILRQ", "MAIL", true, 99999999);

    // -------------------------------------------------- <MAILSYNCRQ> ------------------------------------------------------
    initTag("MAILSYNCRQ", 30000, 99999999, null);
    // MAILSYNCRQ has the mail sync layout without an account aggregate.
    addValidChild("MAILSYNCRQ", "TOKEN", true, 99999999);
    addValidChild("MAILSYNCRQ", "TOKEN2", true, 99999999);
    addValidChild("MAILSYNCRQ", "TOKENONLY", true, 99999999);
    addValidChild("MAILSYNCRQ", "REFRESH", true, 99999999);
    addValidChild("MAILSYNCRQ", "REJECTIFMISSING", true, 99999999);
    addValidChild("MAILSYNCRQ", "INCIMAGES", true, 99999999);
    addValidChild("MAILSYNCRQ", "USEHTML", true, 99999999);
    addValidChild("MAILSYNCRQ", "MAILTRNRQ", false, 9999999);

    // -------------------------------------------------- <GETMIMETRNRQ> ----------------------------------------------------
    initTag("GETMIMETRNRQ", 30000, 99999999, null);
    addValidChild("GETMIMETRNRQ", "TRNUID", true, 99999999);
    addValidChild("GETMIMETRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("GETMIMETRNRQ", "TAN", false, 1);
    addValidChild("GETMIMETRNRQ", "GETMIMERQ", true, 99999999);

    // -------------------------------------------------- <GETMIMERQ> -------------------------------------------------------
    initTag("GETMIMERQ", 30000, 99999999, null);
    addValidChild("GETMIMERQ", "URL", true, 99999999);
    addValidChild("GETMIMERQ", "URL2", true, 99999999);

    // -------------------------------------------------- <URL> -------------------------------------------------------------
    initTag("URL", 30001, 255, null);
    
    // -------------------------------------------------- <URL2> ------------------------------------------------------------
    initTag("URL2", 30001, 99999999, null);

    // -------------------------------------------------- <EMAILMSGSRQV2> ---------------------------------------------------
    initTag("EMAILMSGSRQV2", 30000, 99999999, null);
    addValidChild("EMAILMSGSRQV2", "MAILTRNRQ", true, 99999999);
    addValidChild("EMAILMSGSRQV2", "MAILSYNCRQ", true, 99999999);
    addValidChild("EMAILMSGSRQV2", "GETMIMETRNRQ", true, 999999);

    // -------------------------------------------------- <SECLISTMSGSRQV1> -------------------------------------------------
    initTag("SECLISTMSGSRQV1", 30000, 99999999, null);
    addValidChild("SECLISTMSGSRQV1", "SECLISTTRNRQ", true, 9999999);

    // -------------------------------------------------- <SECLISTTRNRQ> ----------------------------------------------------
    initTag("SECLISTTRNRQ", 30000, 99999999, null);
    addValidChild("SECLISTTRNRQ", "TRNUID", true, 99999999);
    addValidChild("SECLISTTRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("SECLISTTRNRQ", "TAN", false, 1);
    addValidChild("SECLISTTRNRQ", "SECLISTRQ", true, 99999999);

    // -------------------------------------------------- <SECLISTRQ> -------------------------------------------------------
    initTag("SECLISTRQ", 30000, 99999999, null);
    addValidChild("SECLISTRQ", "SECRQ", true, 9999999);
    
    // -------------------------------------------------- <SECRQ> -----------------------------------------------------------
    initTag("SECRQ", 30000, 99999999, null);
    addValidChild("SECRQ", "SECID", true, 99999999);
    addValidChild("SECRQ", "TICKER", true, 99999999);
    addValidChild("SECRQ", "FIID", true, 99999999);
    
    // -------------------------------------------------- <SECID> -----------------------------------------------------------
    initTag("SECID", 30000, 99999999, null);
    addValidChild("SECID", "UNIQUEID", true, 99999999);
    addValidChild("SECID", "UNIQUEIDTYPE", true, 99999999);

    // -------------------------------------------------- <UNIQUEID> --------------------------------------------------------
    initTag("UNIQUEID", 30001, 32, null);
    
    // -------------------------------------------------- <UNIQUEIDTYPE> ----------------------------------------------------
    initTag("UNIQUEIDTYPE", 30001, 10, null);
    
    // -------------------------------------------------- <TICKER> ----------------------------------------------------------
    initTag("TICKER", 30001, 32, null);
    
    // -------------------------------------------------- <FIID> ------------------------------------------------------------
    initTag("FIID", 30001, 32, null);

    // -------------------------------------------------- <SECLISTMSGSRQV2> -------------------------------------------------
    initTag("SECLISTMSGSRQV2", 30000, 99999999, null);
    addValidChild("SECLISTMSGSRQV2", "SECLISTTRNRQ", true, 9999999);

    // -------------------------------------------------- <PRESDIRMSGSRQV1> -------------------------------------------------
    initTag("PRESDIRMSGSRQV1", 30000, 99999999, null);
    addValidChild("PRESDIRMSGSRQV1", "FINDBILLERTRNRQ", true, 99999999);

    // -------------------------------------------------- <FINDBILLERTRNRQ> -------------------------------------------------
    initTag("FINDBILLERTRNRQ", 30000, 99999999, null);
    addValidChild("FINDBILLERTRNRQ", "TRNUID", true, 99999999);
    addValidChild("FINDBILLERTRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("FINDBILLERTRNRQ", "TAN", false, 1);
    addValidChild("FINDBILLERTRNRQ", "FINDBILLERRQ", true, 99999999);

    // -------------------------------------------------- <FINDBILLERRQ> ----------------------------------------------------
    initTag("FINDBILLERRQ", 30000, 99999999, null);
    addValidChild("FINDBILLERRQ", "DTUPDATE", false, 1);
    addValidChild("FINDBILLERRQ", "BILLERID", false, 1);
    addValidChild("FINDBILLERRQ", "NAME", false, 1);
    addValidChild("FINDBILLERRQ", "ADDR1", false, 1);
    addValidChild("FINDBILLERRQ", "ADDR2", false, 1);
    addValidChild("FINDBILLERRQ", "ADDR3", false, 1);
    addValidChild("FINDBILLERRQ", "CITY", false, 1);
    addValidChild("FINDBILLERRQ", "STATE", false, 1);
    addValidChild("FINDBILLERRQ", "POSTALCODE", false, 1);
    addValidChild("FINDBILLERRQ", "COUNTRY", false, 1);
    addValidChild("FINDBILLERRQ", "SIC", false, 1);
    addValidChild("FINDBILLERRQ", "CONSUPOSTALCODE", false, 1);
    addValidChild("FINDBILLERRQ", "INCIMAGES", true, 99999999);

    // -------------------------------------------------- <DTUPDATE> --------------------------------------------------------
    initTag("DTUPDATE", 30003, 99999999, null);
    
    // -------------------------------------------------- <SIC> -------------------------------------------------------------
    initTag("SIC", 30001, 99999999, null);
    
    // -------------------------------------------------- <CONSUPOSTALCODE> -------------------------------------------------
    initTag("CONSUPOSTALCODE", 30001, 11, null);

    // -------------------------------------------------- <PRESDLVMSGSRQV1> -------------------------------------------------
    initTag("PRESDLVMSGSRQV1", 30000, 99999999, null);
    addValidChild("PRESDLVMSGSRQV1", "PRESLISTTRNRQ", true, 99999999);
    addValidChild("PRESDLVMSGSRQV1", "PRESGRPACCTINFOTRNRQ", true, 99999999);
    addValidChild("PRESDLVMSGSRQV1", "PRESDETAILTRNRQ", true, 99999999);
    addValidChild("PRESDLVMSGSRQV1", "BILLTBLSTRUCTTRNRQ", true, 99999999);
    addValidChild("PRESDLVMSGSRQV1", "PRESNOTIFYTRNRQ", true, 99999999);
    addValidChild("PRESDLVMSGSRQV1", "PRESMAILSYNCRQ", true, 99999999);
    addValidChild("PRESDLVMSGSRQV1", "PRESMAILTRNRQ", true, 999999);

    // -------------------------------------------------- <PRESLISTTRNRQ> ---------------------------------------------------
    initTag("PRESLISTTRNRQ", 30000, 99999999, null);
    addValidChild("PRESLISTTRNRQ", "TRNUID", true, 99999999);
    addValidChild("PRESLISTTRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("PRESLISTTRNRQ", "TAN", false, 1);
    addValidChild("PRESLISTTRNRQ", "USERID", true, 99999999);
    addValidChild("PRESLISTTRNRQ", "GROUPID", false, 1);
    addValidChild("PRESLISTTRNRQ", "PRESLISTRQ", true, 99999999);

    // -------------------------------------------------- <GROUPID> ---------------------------------------------------------
    initTag("GROUPID", 30001, 32, null);
    
    // -------------------------------------------------- <PRESLISTRQ> ------------------------------------------------------
    initTag("PRESLISTRQ", 30000, 99999999, null);
    addValidChild("PRESLISTRQ", "BILLPUB", true, 99999999);
    addValidChild("PRESLISTRQ", "DTSTART", false, 1);
    addValidChild("PRESLISTRQ", "DTEND", false, 1);
    addValidChild("PRESLISTRQ", "BILLID", false, 1);
    addValidChild("PRESLISTRQ", "NOTIFYWILLING", true, 99999999);
    addValidChild("PRESLISTRQ", "INCLUDEDETAIL", true, 99999999);
    
    // -------------------------------------------------- <BILLID> ----------------------------------------------------------
    initTag("BILLID", 30001, 99999999, null);
    
    // -------------------------------------------------- <NOTIFYWILLING> ---------------------------------------------------
    initTag("NOTIFYWILLING", 30004, 99999999, null);
    
    // -------------------------------------------------- <INCLUDEDETAIL> ---------------------------------------------------
    initTag("INCLUDEDETAIL", 30004, 99999999, null);

    // -------------------------------------------------- <PRESGRPACCTINFOTRNRQ> --------------------------------------------
    initTag("PRESGRPACCTINFOTRNRQ", 30000, 99999999, null);
    addValidChild("PRESGRPACCTINFOTRNRQ", "TRNUID", true, 99999999);
    addValidChild("PRESGRPACCTINFOTRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("PRESGRPACCTINFOTRNRQ", "TAN", false, 1);
    addValidChild("PRESGRPACCTINFOTRNRQ", "USERID", true, 99999999);
    addValidChild("PRESGRPACCTINFOTRNRQ", "GROUPID", false, 1);
    addValidChild("PRESGRPACCTINFOTRNRQ", "ACCTINFORQ", true, 99999999);

    // -------------------------------------------------- <PRESDETAILTRNRQ> -------------------------------------------------
    initTag("PRESDETAILTRNRQ", 30000, 99999999, null);
    addValidChild("PRESDETAILTRNRQ", "TRNUID", true, 99999999);
    addValidChild("PRESDETAILTRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("PRESDETAILTRNRQ", "TAN", false, 1);
    addValidChild("PRESDETAILTRNRQ", "PRESDETAILRQ", true, 99999999);

    // -------------------------------------------------- <PRESDETAILRQ> ----------------------------------------------------
    initTag("PRESDETAILRQ", 30000, 99999999, null);
    addValidChild("PRESDETAILRQ", "BILLID", true, 99999999);
    addValidChild("PRESDETAILRQ", "BILLDETAILTABLETYPE", false, 1);

    // -------------------------------------------------- <BILLDETAILTABLETYPE> ---------------------------------------------
    initTag("BILLDETAILTABLETYPE", 30001, 99999999, null);

    // -------------------------------------------------- <BILLTBLSTRUCTTRNRQ> ----------------------------------------------
    initTag("BILLTBLSTRUCTTRNRQ", 30000, 99999999, null);
    addValidChild("BILLTBLSTRUCTTRNRQ", "TRNUID", true, 99999999);
    addValidChild("BILLTBLSTRUCTTRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("BILLTBLSTRUCTTRNRQ", "TAN", false, 1);
    addValidChild("BILLTBLSTRUCTTRNRQ", "BILLTBLSTRUCTRQ", true, 99999999);

    // -------------------------------------------------- <BILLTBLSTRUCTRQ> -------------------------------------------------
    initTag("BILLTBLSTRUCTRQ", 30000, 99999999, null);
    addValidChild("BILLTBLSTRUCTRQ", "BILLID", true, 99999999);
    addValidChild("BILLTBLSTRUCTRQ", "BILLDETAILTABLETYPE", true, 99999999);

    // -------------------------------------------------- <PRESNOTIFYTRNRQ> -------------------------------------------------
    initTag("PRESNOTIFYTRNRQ", 30000, 99999999, null);
    addValidChild("PRESNOTIFYTRNRQ", "TRNUID", true, 99999999);
    addValidChild("PRESNOTIFYTRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("PRESNOTIFYTRNRQ", "TAN", false, 1);
    addValidChild("PRESNOTIFYTRNRQ", "PRESNOTIFYRQ", true, 99999999);

    // -------------------------------------------------- <PRESNOTIFYRQ> ----------------------------------------------------
    initTag("PRESNOTIFYRQ", 30000, 99999999, null);
    addValidChild("PRESNOTIFYRQ", "PRESDELIVERYID", true, 99999999);

    // -------------------------------------------------- <PRESDELIVERYID> --------------------------------------------------
    initTag("PRESDELIVERYID", 30000, 99999999, null);
    addValidChild("PRESDELIVERYID", "PRESACCTFROM", true, 99999999);
    addValidChild("PRESDELIVERYID", "BILLID", true, 99999999);
    addValidChild("PRESDELIVERYID", "DTSEEN", true, 99999999);
    
    // -------------------------------------------------- <DTSEEN> ----------------------------------------------------------
    initTag("DTSEEN", 30003, 99999999, null);

    // -------------------------------------------------- <PRESMAILSYNCRQ> --------------------------------------------------
    initTag("PRESMAILSYNCRQ", 30000, 99999999, null);
    addValidChild("PRESMAILSYNCRQ", "TOKEN", true, 99999999);
    addValidChild("PRESMAILSYNCRQ", "TOKEN2", true, 99999999);
    addValidChild("PRESMAILSYNCRQ", "TOKENONLY", true, 99999999);
    addValidChild("PRESMAILSYNCRQ", "REFRESH", true, 99999999);
    addValidChild("PRESMAILSYNCRQ", "REJECTIFMISSING", true, 99999999);
    addValidChild("PRESMAILSYNCRQ", "PRESMAILTRNRQ", false, 9999999);

    // -------------------------------------------------- <PRESMAILTRNRQ> ---------------------------------------------------
    initTag("PRESMAILTRNRQ", 30000, 99999999, null);
    addValidChild("PRESMAILTRNRQ", "TRNUID", true, 99999999);
    addValidChild("PRESMAILTRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("PRESMAILTRNRQ", "TAN", false, 1);
    addValidChild("PRESMAILTRNRQ", "PRESMAILRQ", true, 99999999);

    // -------------------------------------------------- <PRESMAILRQ> ------------------------------------------------------
    initTag("PRESMAILRQ", 30000, 99999999, null);
    addValidChild("PRESMAILRQ", "PRESACCTFROM", true, 99999999);
    addValidChild("PRESMAILRQ", "MAIL", true, 99999999);

    // -------------------------------------------------- <PROFMSGSRQV1> ----------------------------------------------------
    initTag("PROFMSGSRQV1", 30000, 99999999, null);
    addValidChild("PROFMSGSRQV1", "PROFTRNRQ", true, 999999);

    // -------------------------------------------------- <PROFTRNRQ> -------------------------------------------------------
    initTag("PROFTRNRQ", 30000, 99999999, null);
    addValidChild("PROFTRNRQ", "TRNUID", true, 99999999);
    addValidChild("PROFTRNRQ", "CLTCOOKIE", false, 1);
    addValidChild("PROFTRNRQ", "TAN", false, 1);
    addValidChild("PROFTRNRQ", "PROFRQ", true, 99999999);

    // -------------------------------------------------- <PROFRQ> ----------------------------------------------------------
    initTag("PROFRQ", 30000, 99999999, null);
    addValidChild("PROFRQ", "CLIENTROUTING", true, 99999999);
    addValidChild("PROFRQ", "DTPROFUP", true, 99999999);

    // -------------------------------------------------- <CLIENTROUTING> ---------------------------------------------------
    initTag("CLIENTROUTING", 30001, 99999999, new String[]{"NONE", "SERVICE", "MSGSET"});

    // -------------------------------------------------- <DTPROFUP> --------------------------------------------------------
    initTag("DTPROFUP", 30003, 99999999, null);

    // -------------------------------------------------- <PROFMSGSRQV2> ----------------------------------------------------
    initTag("PROFMSGSRQV2", 30000, 99999999, null);
    addValidChild("PROFMSGSRQV2", "PROFTRNRQ", true, 999999);

    // -------------------------------------------------- <SIGNONMSGSRSV1> --------------------------------------------------
    initTag("SIGNONMSGSRSV1", 30000, 99999999, null);
    addValidChild("SIGNONMSGSRSV1", "SONRS", true, 99999999);
    addValidChild("SIGNONMSGSRSV1", "PINCHTRNRS", false, 1);
    addValidChild("SIGNONMSGSRSV1", "CHALLENGETRNRS", false, 1);

    // -------------------------------------------------- <SONRS> -----------------------------------------------------------
    initTag("SONRS", 30000, 99999999, null);
    addValidChild("SONRS", "STATUS", true, 99999999);
    addValidChild("SONRS", "DTSERVER", true, 99999999);
    addValidChild("SONRS", "USERKEY", false, 1);
    addValidChild("SONRS", "TSKEYEXPIRE", false, 1);
    addValidChild("SONRS", "LANGUAGE", true, 99999999);
    addValidChild("SONRS", "COUNTRY", false, 1);
    addValidChild("SONRS", "DTPROFUP", false, 1);
    addValidChild("SONRS", "DTACCTUP", false, 1);
    addValidChild("SONRS", "FI", false, 1);
    addValidChild("SONRS", "SESSCOOKIE", false, 1);

    // -------------------------------------------------- <STATUS> ----------------------------------------------------------
    initTag("STATUS", 30000, 99999999, null);
    addValidChild("STATUS", "CODE", true, 99999999);
    addValidChild("STATUS", "SEVERITY", true, 99999999);
    addValidChild("STATUS", "MESSAGE", true, 99999999);
    addValidChild("STATUS", "MESSAGE2", false, 1);
    
    // -------------------------------------------------- <CODE> ------------------------------------------------------------
    initTag("CODE", 30001, 99999999, null);
    
    // -------------------------------------------------- <SEVERITY> --------------------------------------------------------
    initTag("SEVERITY", 30001, 99999999, new String[]{"INFO", "WARN", "ERROR"});
    
    // -------------------------------------------------- <MESSAGE> ---------------------------------------------------------
    initTag("MESSAGE", 30001, 80, null);
    
    // -------------------------------------------------- <MESSAGE2> --------------------------------------------------------
    initTag("MESSAGE2", 30001, 99999999, null);
    
    // -------------------------------------------------- <DTSERVER> --------------------------------------------------------
    initTag("DTSERVER", 30003, 99999999, null);
    
    // -------------------------------------------------- <TSKEYEXPIRE> -----------------------------------------------------
    initTag("TSKEYEXPIRE", 30003, 99999999, null);

    // -------------------------------------------------- <PINCHTRNRS> ------------------------------------------------------
    initTag("PINCHTRNRS", 30000, 99999999, null);
    addValidChild("PINCHTRNRS", "TRNUID", true, 99999999);
    addValidChild("PINCHTRNRS", "STATUS", true, 99999999);
    addValidChild("PINCHTRNRS", "CLTCOOKIE", false, 1);
    addValidChild("PINCHTRNRS", "PINCHRS", false, 1);

    // -------------------------------------------------- <PINCHRS> ---------------------------------------------------------
    initTag("PINCHRS", 30000, 99999999, null);
    addValidChild("PINCHRS", "USERID", true, 99999999);
    addValidChild("PINCHRS", "DTCHANGED", false, 1);
    
    // -------------------------------------------------- <DTCHANGED> -------------------------------------------------------
    initTag("DTCHANGED", 30003, 99999999, null);

    // -------------------------------------------------- <CHALLENGETRNRS> --------------------------------------------------
    initTag("CHALLENGETRNRS", 30000, 99999999, null);
    addValidChild("CHALLENGETRNRS", "TRNUID", true, 99999999);
    addValidChild("CHALLENGETRNRS", "STATUS", true, 99999999);
    addValidChild("CHALLENGETRNRS", "CLTCOOKIE", false, 1);
    addValidChild("CHALLENGETRNRS", "CHALLENGERS", false, 1);

    // -------------------------------------------------- <CHALLENGERS> -----------------------------------------------------
    initTag("CHALLENGERS", 30000, 99999999, null);
    addValidChild("CHALLENGERS", "USERID", true, 99999999);
    addValidChild("CHALLENGERS", "NONCE", true, 99999999);
    addValidChild("CHALLENGERS", "FICERTID", true, 99999999);
    
    // -------------------------------------------------- <NONCE> -----------------------------------------------------------
    initTag("NONCE", 30001, 99999999, null);

    // -------------------------------------------------- <SIGNONMSGSRSV2> --------------------------------------------------
    initTag("SIGNONMSGSRSV2", 30000, 99999999, null);
    addValidChild("SIGNONMSGSRSV2", "SONRS", true, 99999999);
    addValidChild("SIGNONMSGSRSV2", "PINCHTRNRS", false, 1);
    addValidChild("SIGNONMSGSRSV2", "CHALLENGETRNRS", false, 1);

    // -------------------------------------------------- <SIGNUPMSGSRSV1> --------------------------------------------------
    initTag("SIGNUPMSGSRSV1", 30000, 99999999, null);
    addValidChild("SIGNUPMSGSRSV1", "ENROLLTRNRS", true, 99999999);
    addValidChild("SIGNUPMSGSRSV1", "ACCTINFOTRNRS", true, 99999999);
    addValidChild("SIGNUPMSGSRSV1", "CHGUSERINFOTRNRS", true, 99999999);
    addValidChild("SIGNUPMSGSRSV1", "CHGUSERINFOSYNCRS", true, 99999999);
    addValidChild("SIGNUPMSGSRSV1", "ACCTTRNRS", true, 99999999);
    addValidChild("SIGNUPMSGSRSV1", "ACCTSYNCRS", true, 999999);

    // -------------------------------------------------- <ENROLLTRNRS> -----------------------------------------------------
    initTag("ENROLLTRNRS", 30000, 99999999, null);
    addValidChild("ENROLLTRNRS", "TRNUID", true, 99999999);
    addValidChild("ENROLLTRNRS", "STATUS", true, 99999999);
    addValidChild("ENROLLTRNRS", "CLTCOOKIE", false, 1);
    addValidChild("ENROLLTRNRS", "ENROLLRS", false, 1);

    // -------------------------------------------------- <ENROLLRS> --------------------------------------------------------
    initTag("ENROLLRS", 30000, 99999999, null);
    addValidChild("ENROLLRS", "TEMPPASS", false, 1);
    addValidChild("ENROLLRS", "USERID", false, 1);
    addValidChild("ENROLLRS", "DTEXPIRE", false, 1);

    // -------------------------------------------------- <TEMPPASS> --------------------------------------------------------
    initTag("TEMPPASS", 30001, 32, null);
    
    // -------------------------------------------------- <DTEXPIRE> -------------------------------------------------------
    initTag("DTEXPIRE", 30003, 99999999, null);

    // -------------------------------------------------- <ACCTINFOTRNRS> ---------------------------------------------------
    initTag("ACCTINFOTRNRS", 30000, 99999999, null);
    addValidChild("ACCTINFOTRNRS", "TRNUID", true, 99999999);
    addValidChild("ACCTINFOTRNRS", "STATUS", true, 99999999);
    addValidChild("ACCTINFOTRNRS", "CLTCOOKIE", false, 1);
    addValidChild("ACCTINFOTRNRS", "ACCTINFORS", false, 1);

    // -------------------------------------------------- <ACCTINFORS> ------------------------------------------------------
    initTag("ACCTINFORS", 30000, 99999999, null);
    addValidChild("ACCTINFORS", "DTACCTUP", true, 99999999);
    addValidChild("ACCTINFORS", "ACCTINFO", false, 9999999);

    // -------------------------------------------------- <ACCTINFO> --------------------------------------------------------
    initTag("ACCTINFO", 30000, 99999999, null);
    addValidChild("ACCTINFO", "DESC", false, 1);
    addValidChild("ACCTINFO", "PHONE", false, 1);
    addValidChild("ACCTINFO", "BANKACCTINFO", true, 99999999);
    addValidChild("ACCTINFO", "CCACCTINFO", true, 99999999);
    addValidChild("ACCTINFO", "BPACCTINFO", true, 99999999);
    addValidChild("ACCTINFO", "INVACCTINFO", true, 99999999);
    addValidChild("ACCTINFO", "PRESACCTINFO", true, 999999);

    // -------------------------------------------------- <DESC> ------------------------------------------------------------
    initTag("DESC", 30001, 80, null);

    // -------------------------------------------------- <BANKACCTINFO> ----------------------------------------------------
    initTag("BANKACCTINFO", 30000, 99999999, null);
    addValidChild("BANKACCTINFO", "BANKACCTFROM", true, 99999999);
    addValidChild("BANKACCTINFO", "SUPTXDL", true, 99999999);
    addValidChild("BANKACCTINFO", "XFERSRC", true, 99999999);
    addValidChild("BANKACCTINFO", "XFERDEST", true, 99999999);
    addValidChild("BANKACCTINFO", "SVCSTATUS", true, 99999999);

    // -------------------------------------------------- <SUPTXDL> ---------------------------------------------------------
    initTag("SUPTXDL", 30004, 99999999, null);
    
    // -------------------------------------------------- <XFERSRC> ---------------------------------------------------------
    initTag("XFERSRC", 30004, 99999999, null);
    
    // -------------------------------------------------- <XFERDEST> --------------------------------------------------------
    initTag("XFERDEST", 30004, 99999999, null);
    
    // -------------------------------------------------- <SVCSTATUS> -------------------------------------------------------
    initTag("SVCSTATUS", 30001, 8, null);

    // -------------------------------------------------- <CCACCTINFO> ------------------------------------------------------
    initTag("CCACCTINFO", 30000, 99999999, null);
    addValidChild("CCACCTINFO", "CCACCTFROM", true, 99999999);
    addValidChild("CCACCTINFO", "SUPTXDL", true, 99999999);
    addValidChild("CCACCTINFO", "XFERSRC", true, 99999999);
    addValidChild("CCACCTINFO", "XFERDEST", true, 99999999);
    addValidChild("CCACCTINFO", "SVCSTATUS", true, 99999999);

    // -------------------------------------------------- <BPACCTINFO> ------------------------------------------------------
    initTag("BPACCTINFO", 30000, 99999999, null);
    addValidChild("BPACCTINFO", "BANKACCTFROM", true, 99999999);
    addValidChild("BPACCTINFO", "SVCSTATUS", true, 99999999);

    // -------------------------------------------------- <INVACCTINFO> -----------------------------------------------------
    initTag("INVACCTINFO", 30000, 99999999, null);
    addValidChild("INVACCTINFO", "INVACCTFROM", true, 99999999);
    addValidChild("INVACCTINFO", "USPRODUCTTYPE", true, 99999999);
    addValidChild("INVACCTINFO", "CHECKING", true, 99999999);
    addValidChild("INVACCTINFO", "SVCSTATUS", true, 99999999);
    addValidChild("INVACCTINFO", "INVACCTTYPE", false, 1);
    addValidChild("INVACCTINFO", "OPTIONLEVEL", false, 1);

    // -------------------------------------------------- <USPRODUCTTYPE> ---------------------------------------------------
    initTag("USPRODUCTTYPE", 30001, 6, null);
    
    // -------------------------------------------------- <CHECKING> --------------------------------------------------------
    initTag("CHECKING", 30004, 99999999, null);
    
    // -------------------------------------------------- <INVACCTTYPE> -----------------------------------------------------
    initTag("INVACCTTYPE", 30001, 99999999, new String[]{"INDIVIDUAL", "JOINT", "TRUST", "CORPORATE"});
    
    // -------------------------------------------------- <OPTIONLEVEL> -----------------------------------------------------
    initTag("OPTIONLEVEL", 30001, 40, null);

    // -------------------------------------------------- <PRESACCTINFO> ----------------------------------------------------
    initTag("PRESACCTINFO", 30000, 99999999, null);
    addValidChild("PRESACCTINFO", "PRESACCTFROM", true, 99999999);
    addValidChild("PRESACCTINFO", "SVCSTATUS", true, 99999999);
    addValidChild("PRESACCTINFO", "REASON", false, 1);

    // -------------------------------------------------- <REASON> ----------------------------------------------------------
    initTag("REASON", 30001, 255, null);

    // -------------------------------------------------- <CHGUSERINFOTRNRS> ------------------------------------------------
    initTag("CHGUSERINFOTRNRS", 30000, 99999999, null);
    addValidChild("CHGUSERINFOTRNRS", "TRNUID", true, 99999999);
    addValidChild("CHGUSERINFOTRNRS", "STATUS", true, 99999999);
    addValidChild("CHGUSERINFOTRNRS", "CLTCOOKIE", false, 1);
    addValidChild("CHGUSERINFOTRNRS", "CHGUSERINFORS", false, 1);

    // -------------------------------------------------- <CHGUSERINFORS> ---------------------------------------------------
    initTag("CHGUSERINFORS", 30000, 99999999, null);
    addValidChild("CHGUSERINFORS", "USERID", false, 1);
    addValidChild("CHGUSERINFORS", "FIRSTNAME", false, 1);
    addValidChild("CHGUSERINFORS", "MIDDLENAME", false, 1);
    addValidChild("CHGUSERINFORS", "LASTNAME", false, 1);
    addValidChild("CHGUSERINFORS", "ADDR1", true, 99999999);
    addValidChild("CHGUSERINFORS", "ADDR2", true, 99999999);
    addValidChild("CHGUSERINFORS", "ADDR3", false, 1);
    addValidChild("CHGUSERINFORS", "CITY", false, 1);
    addValidChild("CHGUSERINFORS", "STATE", false, 1);
    addValidChild("CHGUSERINFORS", "POSTALCODE", false, 1);
    addValidChild("CHGUSERINFORS", "COUNTRY", false, 1);
    addValidChild("CHGUSERINFORS", "DAYPHONE", false, 1);
    addValidChild("CHGUSERINFORS", "EVEPHONE", false, 1);
    addValidChild("CHGUSERINFORS", "EMAIL", false, 1);
    addValidChild("CHGUSERINFORS", "DTINFOCHG", true, 99999999);

    // -------------------------------------------------- <DTINFOCHG> -------------------------------------------------------
    initTag("DTINFOCHG", 30003, 99999999, null);

    // -------------------------------------------------- <CHGUSERINFOSYNCRS> -----------------------------------------------
    initTag("CHGUSERINFOSYNCRS", 30000, 99999999, null);
    addValidChild("CHGUSERINFOSYNCRS", "TOKEN", true, 99999999);
    addValidChild("CHGUSERINFOSYNCRS", "TOKEN2", true, 99999999);
    addValidChild("CHGUSERINFOSYNCRS", "LOSTSYNC", false, 1);
    addValidChild("CHGUSERINFOSYNCRS", "SYNCERROR", false, 1);
    addValidChild("CHGUSERINFOSYNCRS", "CHGUSERINFOTRNRS", false, 9999999);

    // -------------------------------------------------- <LOSTSYNC> --------------------------------------------------------
    initTag("LOSTSYNC", 30004, 99999999, null);
    
    // -------------------------------------------------- <SYNCERROR> -------------------------------------------------------
    initTag("SYNCERROR", 30001, 99999999, null);

    // -------------------------------------------------- <ACCTTRNRS> -------------------------------------------------------
    initTag("ACCTTRNRS", 30000, 99999999, null);
    addValidChild("ACCTTRNRS", "TRNUID", true, 99999999);
    addValidChild("ACCTTRNRS", "STATUS", true, 99999999);
    addValidChild("ACCTTRNRS", "CLTCOOKIE", false, 1);
    addValidChild("ACCTTRNRS", "ACCTRS", false, 1);

    // -------------------------------------------------- <ACCTRS> ----------------------------------------------------------
    initTag("ACCTRS", 30000, 99999999, null);
    addValidChild("ACCTRS", "SVCADD", true, 99999999);
    addValidChild("ACCTRS", "SVCCHG", true, 99999999);
    addValidChild("ACCTRS", "SVCDEL", true, 99999999);
    addValidChild("ACCTRS", "SVC", true, 99999999);
    addValidChild("ACCTRS", "SVC2", true, 99999999);
    addValidChild("ACCTRS", "SVCSTATUS", true, 99999999);

    // -------------------------------------------------- <ACCTSYNCRS> ------------------------------------------------------
    initTag("ACCTSYNCRS", 30000, 99999999, null);
    addValidChild("ACCTSYNCRS", "TOKEN", true, 99999999);
    addValidChild("ACCTSYNCRS", "TOKEN2", true, 99999999);
    addValidChild("ACCTSYNCRS", "LOSTSYNC", false, 1);
    addValidChild("ACCTSYNCRS", "SYNCERROR", false, 1);
    addValidChild("ACCTSYNCRS", "ACCTTRNRS", false, 9999999);

    // -------------------------------------------------- <SIGNUPMSGSRSV2> --------------------------------------------------
    initTag("SIGNUPMSGSRSV2", 30000, 99999999, null);
    addValidChild("SIGNUPMSGSRSV2", "ENROLLTRNRS", true, 99999999);
    addValidChild("SIGNUPMSGSRSV2", "ACCTINFOTRNRS", true, 99999999);
    addValidChild("SIGNUPMSGSRSV2", "CHGUSERINFOTRNRS", true, 99999999);
    addValidChild("SIGNUPMSGSRSV2", "CHGUSERINFOSYNCRS", true, 99999999);
    addValidChild("SIGNUPMSGSRSV2", "ACCTTRNRS", true, 99999999);
    addValidChild("SIGNUPMSGSRSV2", "ACCTSYNCRS", true, 999999);

    // -------------------------------------------------- <BANKMSGSRSV1> ----------------------------------------------------
    initTag("BANKMSGSRSV1", 30000, 99999999, null);
    addValidChild("BANKMSGSRSV1", "STMTTRNRS", true, 99999999);
    addValidChild("BANKMSGSRSV1", "STMTENDTRNRS", true, 99999999);
    addValidChild("BANKMSGSRSV1", "INTRATRNRS", true, 99999999);
    addValidChild("BANKMSGSRSV1", "RECINTRATRNRS", true, 99999999);
    addValidChild("BANKMSGSRSV1", "STPCHKTRNRS", true, 99999999);
    addValidChild("BANKMSGSRSV1", "BANKMAILTRNRS", true, 99999999);
    addValidChild("BANKMSGSRSV1", "BANKMAILSYNCRS", true, 99999999);
    addValidChild("BANKMSGSRSV1", "STPCHKSYNCRS", true, 99999999);
    addValidChild("BANKMSGSRSV1", "INTRASYNCRS", true, 99999999);
    addValidChild("BANKMSGSRSV1", "RECINTRASYNCRS", true, 999999);

    // -------------------------------------------------- <STMTTRNRS> -------------------------------------------------------
    initTag("STMTTRNRS", 30000, 99999999, null);
    addValidChild("STMTTRNRS", "TRNUID", true, 99999999);
    addValidChild("STMTTRNRS", "STATUS", true, 99999999);
    addValidChild("STMTTRNRS", "CLTCOOKIE", false, 1);
    addValidChild("STMTTRNRS", "STMTRS", false, 1);

    // -------------------------------------------------- <STMTRS> ----------------------------------------------------------
    initTag("STMTRS", 30000, 99999999, null);
    addValidChild("STMTRS", "CURDEF", true, 99999999);
    addValidChild("STMTRS", "BANKACCTFROM", true, 99999999);
    addValidChild("STMTRS", "BANKTRANLIST", false, 1); // contains stmttrn
    addValidChild("STMTRS", "LEDGERBAL", true, 99999999);
    addValidChild("STMTRS", "AVAILBAL", false, 1);
    addValidChild("STMTRS", "MKTGINFO", false, 1);

    // -------------------------------------------------- <CURDEF> ----------------------------------------------------------
    initTag("CURDEF", 30001, 3, null);
    
    // -------------------------------------------------- <BANKTRANLIST> ----------------------------------------------------
    initTag("BANKTRANLIST", 30000, 99999999, null);
    addValidChild("BANKTRANLIST", "DTSTART", true, 99999999);
    addValidChild("BANKTRANLIST", "DTEND", true, 99999999);
    addValidChild("BANKTRANLIST", "STMTTRN", false, 9999999);

    // -------------------------------------------------- <STMTTRN> ---------------------------------------------------------
    initTag("STMTTRN", 30000, 99999999, null);
    // STMTTRN is one entry shared by BANKTRANLIST and INVBANKTRAN, so its children and caps apply
    // under STMTRS, CCSTMTRS and INVTRANLIST alike. TRNTYPE is uncapped and has no value list.
    // FITID and CORRECTFITID are capped at 255, CORRECTACTION at 7 and REFNUM at 32.
    addValidChild("STMTTRN", "TRNTYPE", true, 99999999);
    addValidChild("STMTTRN", "DTPOSTED", true, 99999999);
    addValidChild("STMTTRN", "DTUSER", false, 1);
    addValidChild("STMTTRN", "DTAVAIL", false, 1);
    addValidChild("STMTTRN", "TRNAMT", true, 99999999);
    addValidChild("STMTTRN", "FITID", true, 99999999);
    addValidChild("STMTTRN", "CORRECTFITID", true, 99999999);
    addValidChild("STMTTRN", "CORRECTACTION", false, 1);
    addValidChild("STMTTRN", "SRVRTID", true, 99999999);
    addValidChild("STMTTRN", "SRVRTID2", false, 1);
    addValidChild("STMTTRN", "CHECKNUM", false, 1);
    addValidChild("STMTTRN", "REFNUM", false, 1);
    addValidChild("STMTTRN", "SIC", false, 1);
    addValidChild("STMTTRN", "PAYEEID", true, 99999999);
    addValidChild("STMTTRN", "PAYEEID2", false, 1);
    addValidChild("STMTTRN", "NAME", true, 99999999);
    addValidChild("STMTTRN", "PAYEE", true, 99999999);
    addValidChild("STMTTRN", "PAYEE2", false, 1);
    addValidChild("STMTTRN", "BANKACCTTO", true, 99999999);
    addValidChild("STMTTRN", "CCACCTTO", false, 1);
    addValidChild("STMTTRN", "MEMO", true, 99999999);
    addValidChild("STMTTRN", "MEMO2", false, 1);
    addValidChild("STMTTRN", "CURRENCY", true, 99999999);
    addValidChild("STMTTRN", "ORIGCURRENCY", false, 1);

    // -------------------------------------------------- <TRNTYPE> ---------------------------------------------------------
    initTag("TRNTYPE", 30001, 99999999, null);
    
    // -------------------------------------------------- <DTPOSTED> --------------------------------------------------------
    initTag("DTPOSTED", 30003, 99999999, null);

    // -------------------------------------------------- <FITID> -----------------------------------------------------------
    initTag("FITID", 30001, 255, null);
    
    // -------------------------------------------------- <CORRECTFITID> ----------------------------------------------------
    initTag("CORRECTFITID", 30001, 255, null);
    
    // -------------------------------------------------- <CORRECTACTION> ---------------------------------------------------
    initTag("CORRECTACTION", 30001, 7, null);
    
    // -------------------------------------------------- <REFNUM> ----------------------------------------------------------
    initTag("REFNUM", 30001, 32, null);

    // -------------------------------------------------- <CURRENCY> --------------------------------------------------------
    initTag("CURRENCY", 30000, 99999999, null);
    addValidChild("CURRENCY", "CURRATE", true, 99999999);
    addValidChild("CURRENCY", "CURSYM", true, 99999999);
    
    // -------------------------------------------------- <CURRATE> ---------------------------------------------------------
    initTag("CURRATE", 30005, 99999999, null);
    
    // -------------------------------------------------- <CURSYM> ----------------------------------------------------------
    initTag("CURSYM", 30001, 3, null);

    // -------------------------------------------------- <ORIGCURRENCY> ----------------------------------------------------
    initTag("ORIGCURRENCY", 30000, 99999999, null);
    addValidChild("ORIGCURRENCY", "CURRATE", true, 99999999);
    addValidChild("ORIGCURRENCY", "CURSYM", true, 99999999);

    // -------------------------------------------------- <LEDGERBAL> -------------------------------------------------------
    initTag("LEDGERBAL", 30000, 99999999, null);
    addValidChild("LEDGERBAL", "BALAMT", true, 99999999);
    addValidChild("LEDGERBAL", "DTASOF", true, 99999999);
    
    // -------------------------------------------------- <BALAMT> ----------------------------------------------------------
    initTag("BALAMT", 30005, 99999999, null);
    
    // -------------------------------------------------- <AVAILBAL> --------------------------------------------------------
    initTag("AVAILBAL", 30000, 99999999, null);
    addValidChild("AVAILBAL", "BALAMT", true, 99999999);
    addValidChild("AVAILBAL", "DTASOF", true, 99999999);

    // -------------------------------------------------- <MKTGINFO> --------------------------------------------------------
    initTag("MKTGINFO", 30001, 360, null);

    // -------------------------------------------------- <STMTENDTRNRS> -----------------------------------------------------
    initTag("STMTENDTRNRS", 30000, 99999999, null);
    addValidChild("STMTENDTRNRS", "TRNUID", true, 99999999);
    addValidChild("STMTENDTRNRS", "STATUS", true, 99999999);
    addValidChild("STMTENDTRNRS", "CLTCOOKIE", false, 1);
    addValidChild("STMTENDTRNRS", "STMTENDRS", false, 1);

    // -------------------------------------------------- <STMTENDRS> -------------------------------------------------------
    initTag("STMTENDRS", 30000, 99999999, null);
    addValidChild("STMTENDRS", "CURDEF", true, 99999999);
    addValidChild("STMTENDRS", "BANKACCTFROM", true, 99999999);
    addValidChild("STMTENDRS", "CLOSING", false, 9999999);

    // -------------------------------------------------- <CLOSING> ---------------------------------------------------------
    initTag("CLOSING", 30000, 99999999, null);
    addValidChild("CLOSING", "FITID", true, 99999999);
    addValidChild("CLOSING", "DTOPEN", false, 1);
    addValidChild("CLOSING", "DTCLOSE", true, 99999999);
    addValidChild("CLOSING", "DTNEXT", false, 1);
    addValidChild("CLOSING", "BALOPEN", false, 1);
    addValidChild("CLOSING", "BALCLOSE", true, 99999999);
    addValidChild("CLOSING", "BALMIN", false, 1);
    addValidChild("CLOSING", "DEPANDCREDIT", false, 1);
    addValidChild("CLOSING", "CHKANDDEB", false, 1);
    addValidChild("CLOSING", "TOTALFEES", false, 1);
    addValidChild("CLOSING", "TOTALINT", false, 1);
    addValidChild("CLOSING", "DTPOSTSTART", true, 99999999);
    addValidChild("CLOSING", "DTPOSTEND", true, 99999999);
    addValidChild("CLOSING", "MKTGINFO", false, 1);
    addValidChild("CLOSING", "CURRENCY", true, 99999999);
    addValidChild("CLOSING", "ORIGCURRENCY", false, 1);
    
    // -------------------------------------------------- <DTOPEN> ----------------------------------------------------------
    initTag("DTOPEN", 30003, 99999999, null);
    
    // -------------------------------------------------- <DTCLOSE> ---------------------------------------------------------
    initTag("DTCLOSE", 30003, 99999999, null);
    
    // -------------------------------------------------- <DTNEXT> ----------------------------------------------------------
    initTag("DTNEXT", 30003, 99999999, null);
    
    // -------------------------------------------------- <BALOPEN> ---------------------------------------------------------
    initTag("BALOPEN", 30005, 99999999, null);
    
    // -------------------------------------------------- <BALCLOSE> --------------------------------------------------------
    initTag("BALCLOSE", 30005, 99999999, null);
    
    // -------------------------------------------------- <BALMIN> ----------------------------------------------------------
    initTag("BALMIN", 30005, 99999999, null);
    
    // -------------------------------------------------- <DEPANDCREDIT> ----------------------------------------------------
    initTag("DEPANDCREDIT", 30005, 99999999, null);
    
    // -------------------------------------------------- <CHKANDDEB> -------------------------------------------------------
    initTag("CHKANDDEB", 30005, 99999999, null);
    
    // -------------------------------------------------- <TOTALFEES> -------------------------------------------------------
    initTag("TOTALFEES", 30005, 99999999, null);
    
    // -------------------------------------------------- <TOTALINT> --------------------------------------------------------
    initTag("TOTALINT", 30005, 99999999, null);
    
    // -------------------------------------------------- <DTPOSTSTART> -----------------------------------------------------
    initTag("DTPOSTSTART", 30003, 99999999, null);
    
    // -------------------------------------------------- <DTPOSTEND> -------------------------------------------------------
    initTag("DTPOSTEND", 30003, 99999999, null);
  
    // -------------------------------------------------- <INTRATRNRS> ------------------------------------------------------
    initTag("INTRATRNRS", 30000, 99999999, null);
    addValidChild("INTRATRNRS", "TRNUID", true, 99999999);
    addValidChild("INTRATRNRS", "STATUS", true, 99999999);
    addValidChild("INTRATRNRS", "CLTCOOKIE", false, 1);
    addValidChild("INTRATRNRS", "INTRARS", true, 99999999);
    addValidChild("INTRATRNRS", "INTRAMODRS", true, 99999999);
    addValidChild("INTRATRNRS", "INTRACANRS", false, 1);

    // -------------------------------------------------- <INTRARS> ---------------------------------------------------------
    initTag("INTRARS", 30000, 99999999, null);
    addValidChild("INTRARS", "CURDEF", true, 99999999);
    addValidChild("INTRARS", "SRVRTID", true, 99999999);
    addValidChild("INTRARS", "SRVRTID2", true, 99999999);
    addValidChild("INTRARS", "XFERINFO", true, 99999999);
    addValidChild("INTRARS", "DTXFERPRJ", true, 99999999);
    addValidChild("INTRARS", "DTPOSTED", false, 1);
    addValidChild("INTRARS", "RECSRVRTID", true, 99999999);
    addValidChild("INTRARS", "RECSRVRTID2", false, 1);
    // XFERPRCSTS is shared by INTRARS, INTRAMODRS, INTERRS and INTERMODRS. XFERPRCCODE has the
    // values of PMTPRCCODE except PROCESSEDON, so keep the two lists in step.
    addValidChild("INTRARS", "XFERPRCSTS", false, 1);

    // -------------------------------------------------- <DTXFERPRJ> --------------------------------------------------------
    initTag("DTXFERPRJ", 30003, 99999999, null);

    // -------------------------------------------------- <XFERPRCSTS> -------------------------------------------------------
    initTag("XFERPRCSTS", 30000, 99999999, null);
    addValidChild("XFERPRCSTS", "XFERPRCCODE", true, 99999999);
    addValidChild("XFERPRCSTS", "DTXFERPRC", true, 99999999);

    // -------------------------------------------------- <XFERPRCCODE> ------------------------------------------------------
    initTag("XFERPRCCODE", 30001, 99999999, new String[]{"WILLPROCESSON", "POSTEDON", "NOFUNDSON", "CANCELEDON", "FAILEDON"});
    
    // -------------------------------------------------- <DTXFERPRC> --------------------------------------------------------
    initTag("DTXFERPRC", 30003, 99999999, null);

    // -------------------------------------------------- <INTRAMODRS> ------------------------------------------------------
    initTag("INTRAMODRS", 30000, 99999999, null);
    addValidChild("INTRAMODRS", "SRVRTID", true, 99999999);
    addValidChild("INTRAMODRS", "SRVRTID2", true, 99999999);
    addValidChild("INTRAMODRS", "XFERINFO", true, 99999999);
    addValidChild("INTRAMODRS", "XFERPRCSTS", false, 1);

    // -------------------------------------------------- <INTRACANRS> ------------------------------------------------------
    initTag("INTRACANRS", 30000, 99999999, null);
    addValidChild("INTRACANRS", "SRVRTID", true, 99999999);
    addValidChild("INTRACANRS", "SRVRTID2", true, 99999999);

    // -------------------------------------------------- <RECINTRATRNRS> ---------------------------------------------------
    initTag("RECINTRATRNRS", 30000, 99999999, null);
    addValidChild("RECINTRATRNRS", "TRNUID", true, 99999999);
    addValidChild("RECINTRATRNRS", "STATUS", true, 99999999);
    addValidChild("RECINTRATRNRS", "CLTCOOKIE", false, 1);
    addValidChild("RECINTRATRNRS", "RECINTRARS", true, 99999999);
    addValidChild("RECINTRATRNRS", "RECINTRAMODRS", true, 99999999);
    addValidChild("RECINTRATRNRS", "RECINTRACANRS", false, 1);

    // -------------------------------------------------- <RECINTRARS> ------------------------------------------------------
    initTag("RECINTRARS", 30000, 99999999, null);
    addValidChild("RECINTRARS", "RECSRVRTID", true, 99999999);
    addValidChild("RECINTRARS", "RECSRVRTID2", true, 99999999);
    addValidChild("RECINTRARS", "RECURRINST", true, 99999999);
    addValidChild("RECINTRARS", "INTRARS", true, 99999999);
    addValidChild("RECINTRARS", "XFERINFO", true, 99999999);

    // -------------------------------------------------- <RECINTRAMODRS> ---------------------------------------------------
    initTag("RECINTRAMODRS", 30000, 99999999, null);
    addValidChild("RECINTRAMODRS", "RECSRVRTID", true, 99999999);
    addValidChild("RECINTRAMODRS", "RECSRVRTID2", true, 99999999);
    addValidChild("RECINTRAMODRS", "RECURRINST", true, 99999999);
    addValidChild("RECINTRAMODRS", "INTRARS", true, 99999999);
    addValidChild("RECINTRAMODRS", "XFERINFO", true, 99999999);
    addValidChild("RECINTRAMODRS", "MODPENDING", true, 99999999);

    // -------------------------------------------------- <RECINTRACANRS> ---------------------------------------------------
    initTag("RECINTRACANRS", 30000, 99999999, null);
    addValidChild("RECINTRACANRS", "RECSRVRTID", true, 99999999);
    addValidChild("RECINTRACANRS", "RECSRVRTID2", true, 99999999);
    addValidChild("RECINTRACANRS", "CANPENDING", true, 99999999);

    // -------------------------------------------------- <STPCHKTRNRS> -----------------------------------------------------
    initTag("STPCHKTRNRS", 30000, 99999999, null);
    addValidChild("STPCHKTRNRS", "TRNUID", true, 99999999);
    addValidChild("STPCHKTRNRS", "STATUS", true, 99999999);
    addValidChild("STPCHKTRNRS", "CLTCOOKIE", false, 1);
    addValidChild("STPCHKTRNRS", "STPCHKRS", false, 1);

    // -------------------------------------------------- <STPCHKRS> --------------------------------------------------------
    initTag("STPCHKRS", 30000, 99999999, null);
    addValidChild("STPCHKRS", "CURDEF", true, 99999999);
    addValidChild("STPCHKRS", "BANKACCTFROM", true, 99999999);
    addValidChild("STPCHKRS", "STPCHKNUM", true, 9999999);
    addValidChild("STPCHKRS", "FEE", true, 99999999);
    addValidChild("STPCHKRS", "FEEMSG", true, 99999999);
    
    // -------------------------------------------------- <STPCHKNUM> -------------------------------------------------------
    initTag("STPCHKNUM", 30000, 99999999, null);
    addValidChild("STPCHKNUM", "CHECKNUM", true, 99999999);
    addValidChild("STPCHKNUM", "NAME", false, 1);
    addValidChild("STPCHKNUM", "DTUSER", false, 1);
    addValidChild("STPCHKNUM", "TRNAMT", false, 1);
    addValidChild("STPCHKNUM", "CHKSTATUS", true, 99999999);
    addValidChild("STPCHKNUM", "CHKERROR", false, 1);
    addValidChild("STPCHKNUM", "CURRENCY", true, 99999999);
    addValidChild("STPCHKNUM", "ORIGCURRENCY", false, 1);
    
    // -------------------------------------------------- <CHKSTATUS> -------------------------------------------------------
    initTag("CHKSTATUS", 30001, 99999999, new String[]{"0", "1", "100", "101"});
    
    // -------------------------------------------------- <CHKERROR> --------------------------------------------------------
    initTag("CHKERROR", 30001, 255, null);
    
    // -------------------------------------------------- <FEE> -------------------------------------------------------------
    initTag("FEE", 30005, 99999999, null);
    
    // -------------------------------------------------- <FEEMSG> ----------------------------------------------------------
    initTag("FEEMSG", 30001, 80, null);

    // -------------------------------------------------- <BANKMAILTRNRS> ---------------------------------------------------
    initTag("BANKMAILTRNRS", 30000, 99999999, null);
    addValidChild("BANKMAILTRNRS", "TRNUID", true, 99999999);
    addValidChild("BANKMAILTRNRS", "STATUS", true, 99999999);
    addValidChild("BANKMAILTRNRS", "CLTCOOKIE", false, 1);
    addValidChild("BANKMAILTRNRS", "BANKMAILRS", true, 99999999);
    addValidChild("BANKMAILTRNRS", "CHKMAILRS", true, 99999999);
    addValidChild("BANKMAILTRNRS", "DEPMAILRS", false, 1);

    // -------------------------------------------------- <BANKMAILRS> ------------------------------------------------------
    initTag("BANKMAILRS", 30000, 99999999, null);
    addValidChild("BANKMAILRS", "BANKACCTFROM", true, 99999999);
    addValidChild("BANKMAILRS", "CCACCTFROM", true, 99999999);
    addValidChild("BANKMAILRS", "MAIL", true, 99999999);

    // -------------------------------------------------- <CHKMAILRS> -------------------------------------------------------
    initTag("CHKMAILRS", 30000, 99999999, null);
    addValidChild("CHKMAILRS", "BANKACCTFROM", true, 99999999);
    addValidChild("CHKMAILRS", "MAIL", true, 99999999);
    addValidChild("CHKMAILRS", "CHECKNUM", true, 99999999);
    addValidChild("CHKMAILRS", "TRNAMT", false, 1);
    addValidChild("CHKMAILRS", "DTUSER", false, 1);
    addValidChild("CHKMAILRS", "FEE", false, 1);

    // -------------------------------------------------- <DEPMAILRS> -------------------------------------------------------
    initTag("DEPMAILRS", 30000, 99999999, null);
    addValidChild("DEPMAILRS", "BANKACCTFROM", true, 99999999);
    addValidChild("DEPMAILRS", "MAIL", true, 99999999);
    addValidChild("DEPMAILRS", "TRNAMT", true, 99999999);
    addValidChild("DEPMAILRS", "DTUSER", false, 1);
    addValidChild("DEPMAILRS", "FEE", false, 1);

    // -------------------------------------------------- <BANKMAILSYNCRS> --------------------------------------------------
    initTag("BANKMAILSYNCRS", 30000, 99999999, null);
    addValidChild("BANKMAILSYNCRS", "TOKEN", true, 99999999);
    addValidChild("BANKMAILSYNCRS", "TOKEN2", true, 99999999);
    addValidChild("BANKMAILSYNCRS", "LOSTSYNC", false, 1);
    addValidChild("BANKMAILSYNCRS", "SYNCERROR", false, 1);
    addValidChild("BANKMAILSYNCRS", "BANKACCTFROM", true, 99999999);
    addValidChild("BANKMAILSYNCRS", "CCACCTFROM", true, 99999999);
    addValidChild("BANKMAILSYNCRS", "BANKMAILTRNRS", false, 9999999);

    // -------------------------------------------------- <STPCHKSYNCRS> ----------------------------------------------------
    initTag("STPCHKSYNCRS", 30000, 99999999, null);
    addValidChild("STPCHKSYNCRS", "TOKEN", true, 99999999);
    addValidChild("STPCHKSYNCRS", "TOKEN2", true, 99999999);
    addValidChild("STPCHKSYNCRS", "LOSTSYNC", false, 1);
    addValidChild("STPCHKSYNCRS", "SYNCERROR", false, 1);
    addValidChild("STPCHKSYNCRS", "BANKACCTFROM", true, 99999999);
    addValidChild("STPCHKSYNCRS", "STPCHKTRNRS", false, 9999999);

    // -------------------------------------------------- <INTRASYNCRS> -----------------------------------------------------
    initTag("INTRASYNCRS", 30000, 99999999, null);
    addValidChild("INTRASYNCRS", "TOKEN", true, 99999999);
    addValidChild("INTRASYNCRS", "TOKEN2", true, 99999999);
    addValidChild("INTRASYNCRS", "LOSTSYNC", false, 1);
    addValidChild("INTRASYNCRS", "SYNCERROR", false, 1);
    addValidChild("INTRASYNCRS", "BANKACCTFROM", true, 99999999);
    addValidChild("INTRASYNCRS", "CCACCTFROM", true, 99999999);
    addValidChild("INTRASYNCRS", "INTRATRNRS", false, 9999999);

    // -------------------------------------------------- <RECINTRASYNCRS> --------------------------------------------------
    initTag("RECINTRASYNCRS", 30000, 99999999, null);
    addValidChild("RECINTRASYNCRS", "TOKEN", true, 99999999);
    addValidChild("RECINTRASYNCRS", "TOKEN2", true, 99999999);
    addValidChild("RECINTRASYNCRS", "LOSTSYNC", false, 1);
    addValidChild("RECINTRASYNCRS", "SYNCERROR", false, 1);
    addValidChild("RECINTRASYNCRS", "BANKACCTFROM", true, 99999999);
    addValidChild("RECINTRASYNCRS", "CCACCTFROM", true, 99999999);
    addValidChild("RECINTRASYNCRS", "RECINTRATRNRS", false, 9999999);

    // -------------------------------------------------- <BANKMSGSRSV2> ----------------------------------------------------
    initTag("BANKMSGSRSV2", 30000, 99999999, null);
    addValidChild("BANKMSGSRSV2", "STMTTRNRS", true, 99999999);
    addValidChild("BANKMSGSRSV2", "STMTENDTRNRS", true, 99999999);
    addValidChild("BANKMSGSRSV2", "INTRATRNRS", true, 99999999);
    addValidChild("BANKMSGSRSV2", "RECINTRATRNRS", true, 99999999);
    addValidChild("BANKMSGSRSV2", "STPCHKTRNRS", true, 99999999);
    addValidChild("BANKMSGSRSV2", "BANKMAILTRNRS", true, 99999999);
    addValidChild("BANKMSGSRSV2", "BANKMAILSYNCRS", true, 99999999);
    addValidChild("BANKMSGSRSV2", "STPCHKSYNCRS", true, 99999999);
    addValidChild("BANKMSGSRSV2", "INTRASYNCRS", true, 99999999);
    addValidChild("BANKMSGSRSV2", "RECINTRASYNCRS", true, 999999);

    // -------------------------------------------------- <CREDITCARDMSGSRSV1> ----------------------------------------------
    initTag("CREDITCARDMSGSRSV1", 30000, 99999999, null);
    addValidChild("CREDITCARDMSGSRSV1", "CCSTMTTRNRS", true, 99999999);
    addValidChild("CREDITCARDMSGSRSV1", "CCSTMTENDTRNRS", true, 999999);

    // -------------------------------------------------- <CCSTMTTRNRS> -----------------------------------------------------
    initTag("CCSTMTTRNRS", 30000, 99999999, null);
    addValidChild("CCSTMTTRNRS", "TRNUID", true, 99999999);
    addValidChild("CCSTMTTRNRS", "STATUS", true, 99999999);
    addValidChild("CCSTMTTRNRS", "CLTCOOKIE", false, 1);
    addValidChild("CCSTMTTRNRS", "CCSTMTRS", false, 1);

    // -------------------------------------------------- <CCSTMTRS> --------------------------------------------------------
    initTag("CCSTMTRS", 30000, 99999999, null);
    addValidChild("CCSTMTRS", "CURDEF", true, 99999999);
    addValidChild("CCSTMTRS", "CCACCTFROM", true, 99999999);
    addValidChild("CCSTMTRS", "BANKTRANLIST", false, 1);
    addValidChild("CCSTMTRS", "LEDGERBAL", true, 99999999);
    addValidChild("CCSTMTRS", "AVAILBAL", false, 1);
    addValidChild("CCSTMTRS", "MKTGINFO", false, 1);

    // -------------------------------------------------- <CCSTMTENDTRNRS> --------------------------------------------------
    initTag("CCSTMTENDTRNRS", 30000, 99999999, null);
    addValidChild("CCSTMTENDTRNRS", "TRNUID", true, 99999999);
    addValidChild("CCSTMTENDTRNRS", "STATUS", true, 99999999);
    addValidChild("CCSTMTENDTRNRS", "CLTCOOKIE", false, 1);
    addValidChild("CCSTMTENDTRNRS", "CCSTMTENDRS", false, 1);

    // -------------------------------------------------- <CCSTMTENDRS> -----------------------------------------------------
    initTag("CCSTMTENDRS", 30000, 99999999, null);
    addValidChild("CCSTMTENDRS", "CURDEF", true, 99999999);
    addValidChild("CCSTMTENDRS", "CCACCTFROM", true, 99999999);
    addValidChild("CCSTMTENDRS", "CCCLOSING", false, 9999999);

    // -------------------------------------------------- <CCCLOSING> -------------------------------------------------------
    initTag("CCCLOSING", 30000, 99999999, null);
    addValidChild("CCCLOSING", "FITID", true, 99999999);
    addValidChild("CCCLOSING", "DTOPEN", false, 1);
    addValidChild("CCCLOSING", "DTCLOSE", true, 99999999);
    addValidChild("CCCLOSING", "DTNEXT", false, 1);
    addValidChild("CCCLOSING", "BALOPEN", false, 1);
    addValidChild("CCCLOSING", "BALCLOSE", true, 99999999);
    addValidChild("CCCLOSING", "DTPMTDUE", false, 1);
    addValidChild("CCCLOSING", "MINPMTDUE", false, 1);
    addValidChild("CCCLOSING", "FINCHG", false, 1);
    addValidChild("CCCLOSING", "PAYANDCREDIT", false, 1);
    addValidChild("CCCLOSING", "PURANDADV", false, 1);
    addValidChild("CCCLOSING", "DEBADJ", false, 1);
    addValidChild("CCCLOSING", "CREDITLIMIT", false, 1);
    addValidChild("CCCLOSING", "DTPOSTSTART", true, 99999999);
    addValidChild("CCCLOSING", "DTPOSTEND", true, 99999999);
    addValidChild("CCCLOSING", "MKTGINFO", false, 1);
    addValidChild("CCCLOSING", "CURRENCY", true, 99999999);
    addValidChild("CCCLOSING", "ORIGCURRENCY", false, 1);
    
    // -------------------------------------------------- <DTPMTDUE> --------------------------------------------------------
    initTag("DTPMTDUE", 30003, 99999999, null);

    // -------------------------------------------------- <MINPMTDUE> -------------------------------------------------------
    initTag("MINPMTDUE", 30005, 99999999, null);

    // -------------------------------------------------- <FINCHG> ----------------------------------------------------------
    initTag("FINCHG", 30005, 99999999, null);

    // -------------------------------------------------- <PAYANDCREDIT> ----------------------------------------------------
    initTag("PAYANDCREDIT", 30005, 99999999, null);

    // -------------------------------------------------- <PURANDADV> -------------------------------------------------------
    initTag("PURANDADV", 30005, 99999999, null);
    
    // -------------------------------------------------- <DEBADJ> ----------------------------------------------------------
    initTag("DEBADJ", 30005, 99999999, null);
    
    // -------------------------------------------------- <CREDITLIMIT> ----------------------------------------------------
    initTag("CREDITLIMIT", 30005, 99999999, null);
    
    // -------------------------------------------------- <CREDITCARDMSGSRSV2> ----------------------------------------------
    initTag("CREDITCARDMSGSRSV2", 30000, 99999999, null);
    addValidChild("CREDITCARDMSGSRSV2", "CCSTMTTRNRS", true, 99999999);
    addValidChild("CREDITCARDMSGSRSV2", "CCSTMTENDTRNRS", true, 999999);

    // -------------------------------------------------- <INVSTMTMSGSRSV1> -------------------------------------------------
    initTag("INVSTMTMSGSRSV1", 30000, 99999999, null);
    addValidChild("INVSTMTMSGSRSV1", "INVSTMTTRNRS", true, 99999999);
    addValidChild("INVSTMTMSGSRSV1", "INVMAILTRNRS", true, 99999999);
    addValidChild("INVSTMTMSGSRSV1", "INVMAILSYNCRS", true, 999999);

    // -------------------------------------------------- <INVSTMTTRNRS> ----------------------------------------------------
    initTag("INVSTMTTRNRS", 30000, 99999999, null);
    addValidChild("INVSTMTTRNRS", "TRNUID", true, 99999999);
    addValidChild("INVSTMTTRNRS", "STATUS", true, 99999999);
    addValidChild("INVSTMTTRNRS", "CLTCOOKIE", false, 1);
    addValidChild("INVSTMTTRNRS", "INVSTMTRS", false, 1);

    // -------------------------------------------------- <INVSTMTRS> -------------------------------------------------------
    initTag("INVSTMTRS", 30000, 99999999, null);
    addValidChild("INVSTMTRS", "DTASOF", true, 99999999);
    addValidChild("INVSTMTRS", "CURDEF", true, 99999999);
    addValidChild("INVSTMTRS", "INVACCTFROM", true, 99999999);
    addValidChild("INVSTMTRS", "INVTRANLIST", false, 1);
    addValidChild("INVSTMTRS", "INVPOSLIST", false, 1);
    addValidChild("INVSTMTRS", "INVBAL", false, 1);
    addValidChild("INVSTMTRS", "INVOOLIST", false, 1);
    addValidChild("INVSTMTRS", "MKTGINFO", false, 1);

    // -------------------------------------------------- <INVTRANLIST> -----------------------------------------------------
    initTag("INVTRANLIST", 30000, 99999999, null);
    addValidChild("INVTRANLIST", "DTSTART", true, 99999999);
    addValidChild("INVTRANLIST", "DTEND", true, 99999999);
    addValidChild("INVTRANLIST", "BUYDEBT", true, 99999999);
    addValidChild("INVTRANLIST", "BUYMF", true, 99999999);
    addValidChild("INVTRANLIST", "BUYOPT", true, 99999999);
    addValidChild("INVTRANLIST", "BUYOTHER", true, 99999999);
    addValidChild("INVTRANLIST", "BUYSTOCK", true, 99999999);
    addValidChild("INVTRANLIST", "CLOSUREOPT", true, 99999999);
    addValidChild("INVTRANLIST", "INCOME", true, 99999999);
    addValidChild("INVTRANLIST", "INVEXPENSE", true, 99999999);
    addValidChild("INVTRANLIST", "JRNLFUND", true, 99999999);
    addValidChild("INVTRANLIST", "JRNLSEC", true, 99999999);
    addValidChild("INVTRANLIST", "MARGININTEREST", true, 99999999);
    addValidChild("INVTRANLIST", "REINVEST", true, 99999999);
    addValidChild("INVTRANLIST", "RETOFCAP", true, 99999999);
    addValidChild("INVTRANLIST", "SELLDEBT", true, 99999999);
    addValidChild("INVTRANLIST", "SELLMF", true, 99999999);
    addValidChild("INVTRANLIST", "SELLOPT", true, 99999999);
    addValidChild("INVTRANLIST", "SELLOTHER", true, 99999999);
    addValidChild("INVTRANLIST", "SELLSTOCK", true, 99999999);
    addValidChild("INVTRANLIST", "SPLIT", true, 99999999);
    addValidChild("INVTRANLIST", "TRANSFER", false, 999999);
    addValidChild("INVTRANLIST", "INVBANKTRAN", false, 9999999);

    // -------------------------------------------------- <BUYDEBT> ---------------------------------------------------------
    initTag("BUYDEBT", 30000, 99999999, null);
    addValidChild("BUYDEBT", "INVBUY", true, 99999999);
    addValidChild("BUYDEBT", "ACCRDINT", false, 1);

    // -------------------------------------------------- <INVBUY> ----------------------------------------------------------
    initTag("INVBUY", 30000, 99999999, null);
    addValidChild("INVBUY", "INVTRAN", true, 99999999);
    addValidChild("INVBUY", "SECID", true, 99999999);
    addValidChild("INVBUY", "UNITS", true, 99999999);
    addValidChild("INVBUY", "UNITPRICE", true, 99999999);
    addValidChild("INVBUY", "MARKUP", false, 1);
    addValidChild("INVBUY", "COMMISSION", false, 1);
    addValidChild("INVBUY", "TAXES", false, 1);
    addValidChild("INVBUY", "FEES", false, 1);
    addValidChild("INVBUY", "LOAD", false, 1);
    addValidChild("INVBUY", "TOTAL", true, 99999999);
    addValidChild("INVBUY", "REVERSALFEES", false, 1);
    addValidChild("INVBUY", "REVERSALFITID", false, 1);
    addValidChild("INVBUY", "CURRENCY", false, 1);
    addValidChild("INVBUY", "ORIGCURRENCY", false, 1);
    addValidChild("INVBUY", "SUBACCTSEC", true, 99999999);
    addValidChild("INVBUY", "SUBACCTFUND", true, 99999999);

    // -------------------------------------------------- <INVTRAN> ---------------------------------------------------------
    initTag("INVTRAN", 30000, 99999999, null);
    addValidChild("INVTRAN", "FITID", true, 99999999);
    addValidChild("INVTRAN", "SRVRTID", true, 99999999);
    addValidChild("INVTRAN", "SRVRTID2", false, 1);
    addValidChild("INVTRAN", "DTTRADE", true, 99999999);
    addValidChild("INVTRAN", "DTSETTLE", false, 1);
    addValidChild("INVTRAN", "MEMO", true, 99999999);
    addValidChild("INVTRAN", "MEMO2", false, 1);

    // -------------------------------------------------- <DTTRADE> ---------------------------------------------------------
    initTag("DTTRADE", 30003, 99999999, null);
    
    // -------------------------------------------------- <DTSETTLE> --------------------------------------------------------
    initTag("DTSETTLE", 30003, 99999999, null);

    // -------------------------------------------------- <UNITS> -----------------------------------------------------------
    initTag("UNITS", 30005, 99999999, null);
    
    // -------------------------------------------------- <UNITPRICE> -------------------------------------------------------
    initTag("UNITPRICE", 30005, 99999999, null);
    
    // -------------------------------------------------- <MARKUP> ----------------------------------------------------------
    initTag("MARKUP", 30005, 99999999, null);
    
    // -------------------------------------------------- <COMMISSION> ------------------------------------------------------
    initTag("COMMISSION", 30005, 99999999, null);
    
    // -------------------------------------------------- <TAXES> -----------------------------------------------------------
    initTag("TAXES", 30005, 99999999, null);
    
    // -------------------------------------------------- <FEES> ------------------------------------------------------------
    initTag("FEES", 30005, 99999999, null);
    
    // -------------------------------------------------- <LOAD> ------------------------------------------------------------
    initTag("LOAD", 30005, 99999999, null);

    // -------------------------------------------------- <TOTAL> -----------------------------------------------------------
    initTag("TOTAL", 30005, 99999999, null);
    
    // -------------------------------------------------- <REVERSALFEES> ----------------------------------------------------
    initTag("REVERSALFEES", 30005, 99999999, null);
    
    // -------------------------------------------------- <REVERSALFITID> ---------------------------------------------------
    initTag("REVERSALFITID", 30001, 99999999, null);
    
    // -------------------------------------------------- <SUBACCTSEC> ------------------------------------------------------
    initTag("SUBACCTSEC", 30001, 99999999, new String[]{"CASH", "MARGIN", "SHORT", "OTHER"});
    
    // -------------------------------------------------- <SUBACCTFUND> -----------------------------------------------------
    initTag("SUBACCTFUND", 30001, 99999999, new String[]{"CASH", "MARGIN", "SHORT", "OTHER"});
    
    // -------------------------------------------------- <ACCRDINT> --------------------------------------------------------
    initTag("ACCRDINT", 30005, 99999999, null);

    // -------------------------------------------------- <BUYMF> -----------------------------------------------------------
    initTag("BUYMF", 30000, 99999999, null);
    addValidChild("BUYMF", "INVBUY", true, 99999999);
    addValidChild("BUYMF", "BUYTYPE", true, 99999999);
    addValidChild("BUYMF", "RELFITID", false, 1);

    // -------------------------------------------------- <BUYTYPE> ---------------------------------------------------------
    initTag("BUYTYPE", 30001, 10, null);
    
    // -------------------------------------------------- <RELFITID> --------------------------------------------------------
    initTag("RELFITID", 30001, 255, null);

    // -------------------------------------------------- <BUYOPT> ----------------------------------------------------------
    initTag("BUYOPT", 30000, 99999999, null);
    addValidChild("BUYOPT", "INVBUY", true, 99999999);
    addValidChild("BUYOPT", "OPTBUYTYPE", true, 99999999);
    addValidChild("BUYOPT", "SHPERCTRCT", true, 99999999);

    // -------------------------------------------------- <OPTBUYTYPE> ------------------------------------------------------
    initTag("OPTBUYTYPE", 30001, 99999999, new String[]{"BUYTOOPEN", "BUYTOCLOSE"});
    
    // -------------------------------------------------- <SHPERCTRCT> ------------------------------------------------------
    initTag("SHPERCTRCT", 30001, 99999999, null);

    // -------------------------------------------------- <BUYOTHER> --------------------------------------------------------
    initTag("BUYOTHER", 30000, 99999999, null);
    addValidChild("BUYOTHER", "INVBUY", true, 99999999);
    addValidChild("BUYOTHER", "BUYTYPE", false, 1);

    // -------------------------------------------------- <BUYSTOCK> --------------------------------------------------------
    initTag("BUYSTOCK", 30000, 99999999, null);
    addValidChild("BUYSTOCK", "INVBUY", true, 99999999);
    addValidChild("BUYSTOCK", "BUYTYPE", true, 99999999);

    // -------------------------------------------------- <CLOSUREOPT> ------------------------------------------------------
    initTag("CLOSUREOPT", 30000, 99999999, null);
    addValidChild("CLOSUREOPT", "INVTRAN", true, 99999999);
    addValidChild("CLOSUREOPT", "SECID", true, 99999999);
    addValidChild("CLOSUREOPT", "OPTACTION", true, 99999999);
    addValidChild("CLOSUREOPT", "UNITS", true, 99999999);
    addValidChild("CLOSUREOPT", "SHPERCTRCT", true, 99999999);
    addValidChild("CLOSUREOPT", "SUBACCTSEC", true, 99999999);
    addValidChild("CLOSUREOPT", "RELFITID", false, 1);
    addValidChild("CLOSUREOPT", "GAIN", false, 1);

    // -------------------------------------------------- <OPTACTION> -------------------------------------------------------
    initTag("OPTACTION", 30001, 99999999, new String[]{"EXERCISE", "ASSIGN", "EXPIRE"});
    
    // -------------------------------------------------- <GAIN> ------------------------------------------------------------
    initTag("GAIN", 30005, 99999999, null);

    // -------------------------------------------------- <INCOME> ----------------------------------------------------------
    initTag("INCOME", 30000, 99999999, null);
    addValidChild("INCOME", "INVTRAN", true, 99999999);
    addValidChild("INCOME", "SECID", true, 99999999);
    addValidChild("INCOME", "INCOMETYPE", true, 99999999);
    addValidChild("INCOME", "TOTAL", true, 99999999);
    addValidChild("INCOME", "SUBACCTSEC", true, 99999999);
    addValidChild("INCOME", "SUBACCTFUND", true, 99999999);
    addValidChild("INCOME", "TAXEXEMPT", false, 1);
    addValidChild("INCOME", "WITHHOLDING", false, 1);
    addValidChild("INCOME", "CURRENCY", false, 1);
    addValidChild("INCOME", "ORIGCURRENCY", false, 1);

    // -------------------------------------------------- <INCOMETYPE> ------------------------------------------------------
    initTag("INCOMETYPE", 30001, 99999999, new String[]{"CGLONG", "CGSHORT", "DIV", "INTEREST", "MISC"});
    
    // -------------------------------------------------- <TAXEXEMPT> -------------------------------------------------------
    initTag("TAXEXEMPT", 30004, 99999999, null);
    
    // -------------------------------------------------- <WITHHOLDING> -----------------------------------------------------
    initTag("WITHHOLDING", 30005, 99999999, null);

    // -------------------------------------------------- <INVEXPENSE> ------------------------------------------------------
    initTag("INVEXPENSE", 30000, 99999999, null);
    addValidChild("INVEXPENSE", "INVTRAN", true, 99999999);
    addValidChild("INVEXPENSE", "SECID", true, 99999999);
    addValidChild("INVEXPENSE", "TOTAL", true, 99999999);
    addValidChild("INVEXPENSE", "SUBACCTSEC", true, 99999999);
    addValidChild("INVEXPENSE", "SUBACCTFUND", true, 99999999);
    addValidChild("INVEXPENSE", "CURRENCY", false, 1);
    addValidChild("INVEXPENSE", "ORIGCURRENCY", false, 1);

    // -------------------------------------------------- <JRNLFUND> --------------------------------------------------------
    initTag("JRNLFUND", 30000, 99999999, null);
    addValidChild("JRNLFUND", "INVTRAN", true, 99999999);
    addValidChild("JRNLFUND", "SUBACCTTO", true, 99999999);
    addValidChild("JRNLFUND", "SUBACCTFROM", true, 99999999);
    addValidChild("JRNLFUND", "TOTAL", true, 99999999);
    
    // -------------------------------------------------- <SUBACCTTO> -------------------------------------------------------
    initTag("SUBACCTTO", 30001, 99999999, new String[]{"CASH", "MARGIN", "SHORT", "OTHER"});
    
    // -------------------------------------------------- <SUBACCTFROM> -------------------------------------------------------
    initTag("SUBACCTFROM", 30001, 99999999, new String[]{"CASH", "MARGIN", "SHORT", "OTHER"});

    // -------------------------------------------------- <JRNLSEC> ---------------------------------------------------------
    initTag("JRNLSEC", 30000, 99999999, null);
    addValidChild("JRNLSEC", "INVTRAN", true, 99999999);
    addValidChild("JRNLSEC", "SECID", true, 99999999);
    addValidChild("JRNLSEC", "SUBACCTTO", true, 99999999);
    addValidChild("JRNLSEC", "SUBACCTFROM", true, 99999999);
    addValidChild("JRNLSEC", "UNITS", true, 99999999);

    // -------------------------------------------------- <MARGININTEREST> --------------------------------------------------
    initTag("MARGININTEREST", 30000, 99999999, null);
    addValidChild("MARGININTEREST", "INVTRAN", true, 99999999);
    addValidChild("MARGININTEREST", "TOTAL", true, 99999999);
    addValidChild("MARGININTEREST", "SUBACCTFUND", true, 99999999);
    addValidChild("MARGININTEREST", "CURRENCY", false, 1);
    addValidChild("MARGININTEREST", "ORIGCURRENCY", false, 1);

    // -------------------------------------------------- <REINVEST> --------------------------------------------------------
    initTag("REINVEST", 30000, 99999999, null);
    addValidChild("REINVEST", "INVTRAN", true, 99999999);
    addValidChild("REINVEST", "SECID", true, 99999999);
    addValidChild("REINVEST", "INCOMETYPE", true, 99999999);
    addValidChild("REINVEST", "TOTAL", true, 99999999);
    addValidChild("REINVEST", "SUBACCTSEC", true, 99999999);
    addValidChild("REINVEST", "UNITS", true, 99999999);
    addValidChild("REINVEST", "UNITPRICE", true, 99999999);
    addValidChild("REINVEST", "COMMISSION", false, 1);
    addValidChild("REINVEST", "TAXES", false, 1);
    addValidChild("REINVEST", "FEES", false, 1);
    addValidChild("REINVEST", "LOAD", false, 1);
    addValidChild("REINVEST", "TAXEXEMPT", false, 1);
    addValidChild("REINVEST", "CURRENCY", false, 1);
    addValidChild("REINVEST", "ORIGCURRENCY", false, 1);

    // -------------------------------------------------- <RETOFCAP> --------------------------------------------------------
    initTag("RETOFCAP", 30000, 99999999, null);
    addValidChild("RETOFCAP", "INVTRAN", true, 99999999);
    addValidChild("RETOFCAP", "SECID", true, 99999999);
    addValidChild("RETOFCAP", "TOTAL", true, 99999999);
    addValidChild("RETOFCAP", "SUBACCTSEC", true, 99999999);
    addValidChild("RETOFCAP", "SUBACCTFUND", true, 99999999);
    addValidChild("RETOFCAP", "CURRENCY", false, 1);
    addValidChild("RETOFCAP", "ORIGCURRENCY", false, 1);

    // -------------------------------------------------- <SELLDEBT> --------------------------------------------------------
    initTag("SELLDEBT", 30000, 99999999, null);
    addValidChild("SELLDEBT", "INVSELL", true, 99999999);
    addValidChild("SELLDEBT", "SELLREASON", true, 99999999);
    addValidChild("SELLDEBT", "ACCRDINT", false, 1);

    // -------------------------------------------------- <INVSELL> ---------------------------------------------------------
    initTag("INVSELL", 30000, 99999999, null);
    addValidChild("INVSELL", "INVTRAN", true, 99999999);
    addValidChild("INVSELL", "SECID", true, 99999999);
    addValidChild("INVSELL", "UNITS", true, 99999999);
    addValidChild("INVSELL", "UNITPRICE", true, 99999999);
    addValidChild("INVSELL", "MARKDOWN", false, 1);
    addValidChild("INVSELL", "COMMISSION", false, 1);
    addValidChild("INVSELL", "TAXES", false, 1);
    addValidChild("INVSELL", "FEES", false, 1);
    addValidChild("INVSELL", "LOAD", false, 1);
    addValidChild("INVSELL", "WITHHOLDING", false, 1);
    addValidChild("INVSELL", "TAXEXEMPT", false, 1);
    addValidChild("INVSELL", "TOTAL", true, 99999999);
    addValidChild("INVSELL", "REVERSALFEES", false, 1);
    addValidChild("INVSELL", "REVERSALFITID", false, 1);
    addValidChild("INVSELL", "GAIN", false, 1);
    addValidChild("INVSELL", "CURRENCY", false, 1);
    addValidChild("INVSELL", "ORIGCURRENCY", false, 1);
    addValidChild("INVSELL", "SUBACCTSEC", true, 99999999);
    addValidChild("INVSELL", "SUBACCTFUND", true, 99999999);

    // -------------------------------------------------- <MARKDOWN> --------------------------------------------------------
    initTag("MARKDOWN", 30005, 99999999, null);
    
    // -------------------------------------------------- <SELLREASON> ------------------------------------------------------
    initTag("SELLREASON", 30001, 99999999, new String[]{"CALL", "SELL", "MATURITY"});

    // -------------------------------------------------- <SELLMF> ----------------------------------------------------------
    initTag("SELLMF", 30000, 99999999, null);
    addValidChild("SELLMF", "INVSELL", true, 99999999);
    addValidChild("SELLMF", "SELLTYPE", true, 99999999);
    addValidChild("SELLMF", "AVGCOSTBASIS", false, 1);
    addValidChild("SELLMF", "RELFITID", false, 1);

    // -------------------------------------------------- <SELLTYPE> --------------------------------------------------------
    initTag("SELLTYPE", 30001, 99999999, new String[]{"SELL", "SELLSHORT"});

    // -------------------------------------------------- <AVGCOSTBASIS> --------------------------------------------------------
    initTag("AVGCOSTBASIS", 30005, 99999999, null);
    
    // -------------------------------------------------- <SELLOPT> ---------------------------------------------------------
    initTag("SELLOPT", 30000, 99999999, null);
    addValidChild("SELLOPT", "INVSELL", true, 99999999);
    addValidChild("SELLOPT", "OPTSELLTYPE", true, 99999999);
    addValidChild("SELLOPT", "SHPERCTRCT", true, 99999999);
    addValidChild("SELLOPT", "RELFITID", false, 1);
    addValidChild("SELLOPT", "RELTYPE", false, 1);
    addValidChild("SELLOPT", "SECURED", false, 1);

    // -------------------------------------------------- <OPTSELLTYPE> -----------------------------------------------------
    initTag("OPTSELLTYPE", 30001, 99999999, new String[]{"SELLTOCLOSE","SELLTOOPEN"});

    // -------------------------------------------------- <RELTYPE> ---------------------------------------------------------
    initTag("RELTYPE", 30001, 99999999, new String[]{"SPREAD", "STRADDLE", "NONE", "OTHER"});
    
    // -------------------------------------------------- <SECURED> ---------------------------------------------------------
    initTag("SECURED", 30001, 7, null);

    // -------------------------------------------------- <SELLOTHER> -------------------------------------------------------
    initTag("SELLOTHER", 30000, 99999999, null);
    addValidChild("SELLOTHER", "INVSELL", true, 99999999);
    addValidChild("SELLOTHER", "SELLTYPE", false, 1);

    // -------------------------------------------------- <SELLSTOCK> -------------------------------------------------------
    initTag("SELLSTOCK", 30000, 99999999, null);
    addValidChild("SELLSTOCK", "INVSELL", true, 99999999);
    addValidChild("SELLSTOCK", "SELLTYPE", true, 99999999);

    // -------------------------------------------------- <SPLIT> -----------------------------------------------------------
    initTag("SPLIT", 30000, 99999999, null);
    addValidChild("SPLIT", "INVTRAN", true, 99999999);
    addValidChild("SPLIT", "SECID", true, 99999999);
    addValidChild("SPLIT", "SUBACCTSEC", true, 99999999);
    addValidChild("SPLIT", "OLDUNITS", true, 99999999);
    addValidChild("SPLIT", "NEWUNITS", true, 99999999);
    addValidChild("SPLIT", "NUMERATOR", true, 99999999);
    addValidChild("SPLIT", "DENOMINATOR", true, 99999999);
    addValidChild("SPLIT", "CURRENCY", false, 1);
    addValidChild("SPLIT", "ORIGCURRENCY", false, 1);
    addValidChild("SPLIT", "FRACCASH", false, 1);
    addValidChild("SPLIT", "SUBACCTFUND", false, 1);

    // -------------------------------------------------- <OLDUNITS> --------------------------------------------------------
    initTag("OLDUNITS", 30005, 99999999, null);
    
    // -------------------------------------------------- <NEWUNITS> --------------------------------------------------------
    initTag("NEWUNITS", 30005, 99999999, null);
    
    // -------------------------------------------------- <NUMERATOR> -------------------------------------------------------
    initTag("NUMERATOR", 30005, 99999999, null);
    
    // -------------------------------------------------- <DENOMINATOR> -----------------------------------------------------
    initTag("DENOMINATOR", 30005, 99999999, null);
    
    // -------------------------------------------------- <FRACCASH> --------------------------------------------------------
    initTag("FRACCASH", 30005, 99999999, null);

    // -------------------------------------------------- <TRANSFER> --------------------------------------------------------
    initTag("TRANSFER", 30000, 99999999, null);
    addValidChild("TRANSFER", "INVTRAN", true, 99999999);
    addValidChild("TRANSFER", "SECID", true, 99999999);
    addValidChild("TRANSFER", "SUBACCTSEC", true, 99999999);
    addValidChild("TRANSFER", "UNITS", true, 99999999);
    addValidChild("TRANSFER", "TFERACTION", true, 99999999);
    addValidChild("TRANSFER", "POSTYPE", true, 99999999);
    addValidChild("TRANSFER", "INVACCTFROM", false, 1);
    addValidChild("TRANSFER", "AVGCOSTBASIS", false, 1);
    addValidChild("TRANSFER", "UNITPRICE", false, 1);
    addValidChild("TRANSFER", "DTPURCHASE", false, 1);
    
    // -------------------------------------------------- <TFERACTION> ------------------------------------------------------
    initTag("TFERACTION", 30001, 3, null);
    
    // -------------------------------------------------- <POSTYPE> ---------------------------------------------------------
    initTag("POSTYPE", 30001, 99999999, new String[]{"LONG", "SHORT"});
    
    // -------------------------------------------------- <DTPURCHASE> -----------------------------------------------------
    initTag("DTPURCHASE", 30003, 99999999, null);

    // -------------------------------------------------- <INVBANKTRAN> -----------------------------------------------------
    initTag("INVBANKTRAN", 30000, 99999999, null);
    addValidChild("INVBANKTRAN", "STMTTRN", true, 99999999);
    addValidChild("INVBANKTRAN", "SUBACCTFUND", true, 99999999);

    // -------------------------------------------------- <INVPOSLIST> ------------------------------------------------------
    initTag("INVPOSLIST", 30000, 99999999, null);
    addValidChild("INVPOSLIST", "POSMF", true, 99999999);
    addValidChild("INVPOSLIST", "POSSTOCK", true, 99999999);
    addValidChild("INVPOSLIST", "POSDEBT", true, 99999999);
    addValidChild("INVPOSLIST", "POSOPT", true, 99999999);
    addValidChild("INVPOSLIST", "POSOTHER", false, 999999);

    // -------------------------------------------------- <POSMF> -----------------------------------------------------------
    initTag("POSMF", 30000, 99999999, null);
    addValidChild("POSMF", "INVPOS", true, 99999999);
    addValidChild("POSMF", "UNITSSTREET", false, 1);
    addValidChild("POSMF", "UNITSUSER", false, 1);
    addValidChild("POSMF", "REINVDIV", false, 1);
    addValidChild("POSMF", "REINVCG", false, 1);

    // -------------------------------------------------- <INVPOS> ----------------------------------------------------------
    initTag("INVPOS", 30000, 99999999, null);
    addValidChild("INVPOS", "SECID", true, 99999999);
    addValidChild("INVPOS", "HELDINACCT", true, 99999999);
    addValidChild("INVPOS", "POSTYPE", true, 99999999);
    addValidChild("INVPOS", "UNITS", true, 99999999);
    addValidChild("INVPOS", "UNITPRICE", true, 99999999);
    addValidChild("INVPOS", "MKTVAL", true, 99999999);
    addValidChild("INVPOS", "DTPRICEASOF", true, 99999999);
    addValidChild("INVPOS", "CURRENCY", false, 1);
    addValidChild("INVPOS", "MEMO", true, 99999999);
    addValidChild("INVPOS", "MEMO2", false, 1);

    // -------------------------------------------------- <HELDINACCT> ------------------------------------------------------
    initTag("HELDINACCT", 30001, 99999999, new String[]{"CASH", "MARGIN", "SHORT", "OTHER"});
    
    // -------------------------------------------------- <MKTVAL> ----------------------------------------------------------
    initTag("MKTVAL", 30005, 99999999, null);
    
    // -------------------------------------------------- <DTPRICEASOF> -----------------------------------------------------
    initTag("DTPRICEASOF", 30003, 99999999, null);

    // -------------------------------------------------- <UNITSSTREET> -----------------------------------------------------
    initTag("UNITSSTREET", 30005, 99999999, null);
    
    // -------------------------------------------------- <UNITSUSER> -------------------------------------------------------
    initTag("UNITSUSER", 30005, 99999999, null);
    
    // -------------------------------------------------- <REINVDIV> --------------------------------------------------------
    initTag("REINVDIV", 30004, 99999999, null);
    
    // -------------------------------------------------- <REINVCG> ---------------------------------------------------------
    initTag("REINVCG", 30004, 99999999, null);

    // -------------------------------------------------- <POSSTOCK>---------------------------------------------------------
    initTag("POSSTOCK", 30000, 99999999, null);
    addValidChild("POSSTOCK", "INVPOS", true, 99999999);
    addValidChild("POSSTOCK", "UNITSSTREET", false, 1);
    addValidChild("POSSTOCK", "UNITSUSER", false, 1);
    addValidChild("POSSTOCK", "REINVDIV", false, 1);

    // -------------------------------------------------- <POSDEBT> ---------------------------------------------------------
    initTag("POSDEBT", 30000, 99999999, null);
    addValidChild("POSDEBT", "INVPOS", true, 99999999);
    
    // -------------------------------------------------- <POSOPT> ----------------------------------------------------------
    initTag("POSOPT", 30000, 99999999, null);
    addValidChild("POSOPT", "INVPOS", true, 99999999);
    addValidChild("POSOPT", "SECURED", false, 1);

    // -------------------------------------------------- <POSOTHER> --------------------------------------------------------
    initTag("POSOTHER", 30000, 99999999, null);
    addValidChild("POSOTHER", "INVPOS", true, 99999999);

    // -------------------------------------------------- <INVBAL> ----------------------------------------------------------
    initTag("INVBAL", 30000, 99999999, null);
    addValidChild("INVBAL", "AVAILCASH", true, 99999999);
    addValidChild("INVBAL", "MARGINBALANCE", true, 99999999);
    addValidChild("INVBAL", "SHORTBALANCE", true, 99999999);
    addValidChild("INVBAL", "BUYPOWER", false, 1);
    addValidChild("INVBAL", "BALLIST", false, 1);

    // -------------------------------------------------- <AVAILCASH> -------------------------------------------------------
    initTag("AVAILCASH", 30005, 99999999, null);
    
    // -------------------------------------------------- <MARGINBALANCE> ---------------------------------------------------
    initTag("MARGINBALANCE", 30005, 99999999, null);
    
    // -------------------------------------------------- <SHORTBALANCE> ----------------------------------------------------
    initTag("SHORTBALANCE", 30005, 99999999, null);
    
    // -------------------------------------------------- <BUYPOWER> --------------------------------------------------------
    initTag("BUYPOWER", 30005, 99999999, null);
    
    // -------------------------------------------------- <BALLIST> ---------------------------------------------------------
    initTag("BALLIST", 30000, 99999999, null);
    addValidChild("BALLIST", "BAL", false, 9999999);

    // -------------------------------------------------- <BAL> -------------------------------------------------------------
    initTag("BAL", 30000, 99999999, null);
    addValidChild("BAL", "NAME", true, 99999999);
    addValidChild("BAL", "DESC", true, 99999999);
    addValidChild("BAL", "BALTYPE", true, 99999999);
    addValidChild("BAL", "VALUE", true, 99999999);
    addValidChild("BAL", "DTASOF", false, 1);
    addValidChild("BAL", "CURRENCY", false, 1);

    // -------------------------------------------------- <BALTYPE> ---------------------------------------------------------
    initTag("BALTYPE", 30001, 10, null);

    // -------------------------------------------------- <VALUE> -----------------------------------------------------------
    initTag("VALUE", 30005, 99999999, null);

    // -------------------------------------------------- <INVOOLIST> -------------------------------------------------------
    initTag("INVOOLIST", 30000, 99999999, null);
    addValidChild("INVOOLIST", "OOBUYDEBT", true, 99999999);
    addValidChild("INVOOLIST", "OOBUYMF", true, 99999999);
    addValidChild("INVOOLIST", "OOBUYOPT", true, 99999999);
    addValidChild("INVOOLIST", "OOBUYOTHER", true, 99999999);
    addValidChild("INVOOLIST", "OOBUYSTOCK", true, 99999999);
    addValidChild("INVOOLIST", "OOSELLDEBT", true, 99999999);
    addValidChild("INVOOLIST", "OOSELLMF", true, 99999999);
    addValidChild("INVOOLIST", "OOSELLOPT", true, 99999999);
    addValidChild("INVOOLIST", "OOSELLOTHER", true, 99999999);
    addValidChild("INVOOLIST", "OOSELLSTOCK", true, 99999999);
    addValidChild("INVOOLIST", "OOSWITCHMF", false, 999999);

    // -------------------------------------------------- <OOBUYDEBT> -------------------------------------------------------
    initTag("OOBUYDEBT", 30000, 99999999, null);
    addValidChild("OOBUYDEBT", "OO", true, 99999999);
    addValidChild("OOBUYDEBT", "AUCTION", true, 99999999);
    addValidChild("OOBUYDEBT", "DTAUCTION", false, 1);

    // -------------------------------------------------- <OO> --------------------------------------------------------------
    initTag("OO", 30000, 99999999, null);
    addValidChild("OO", "FITID", true, 99999999);
    addValidChild("OO", "SRVRTID", true, 99999999);
    addValidChild("OO", "SRVRTID2", false, 1);
    addValidChild("OO", "SECID", true, 99999999);
    addValidChild("OO", "DTPLACED", true, 99999999);
    addValidChild("OO", "UNITS", true, 99999999);
    addValidChild("OO", "SUBACCT", true, 99999999);
    addValidChild("OO", "DURATION", true, 99999999);
    addValidChild("OO", "RESTRICTION", true, 99999999);
    addValidChild("OO", "MINUNITS", false, 1);
    addValidChild("OO", "LIMITPRICE", false, 1);
    addValidChild("OO", "STOPPRICE", false, 1);
    addValidChild("OO", "MEMO", true, 99999999);
    addValidChild("OO", "MEMO2", false, 1);
    addValidChild("OO", "CURRENCY", false, 1);
    
    // -------------------------------------------------- <DTPLACED> --------------------------------------------------------
    initTag("DTPLACED", 30003, 99999999, null);
    
    // -------------------------------------------------- <SUBACCT> ---------------------------------------------------------
    initTag("SUBACCT", 30001, 99999999, new String[]{"CASH", "MARGIN", "SHORT", "OTHER"});
    
    // -------------------------------------------------- <DURATION> --------------------------------------------------------
    initTag("DURATION", 30001, 99999999, new String[]{"DAY", "GOODTILCANCEL", "IMMEDIATE"});
    
    // -------------------------------------------------- <RESTRICTION> -----------------------------------------------------
    initTag("RESTRICTION", 30001, 99999999, new String[]{"ALLORNONE", "MINUNITS", "NONE"});
    
    // -------------------------------------------------- <MINUNITS> --------------------------------------------------------
    initTag("MINUNITS", 30005, 99999999, null);
    
    // -------------------------------------------------- <LIMITPRICE> ------------------------------------------------------
    initTag("LIMITPRICE", 30005, 99999999, null);
    
    // -------------------------------------------------- <STOPPRICE> ------------------------------------------------------
    initTag("STOPPRICE", 30005, 99999999, null);
    
    // -------------------------------------------------- <AUCTION> ---------------------------------------------------------
    initTag("AUCTION", 30004, 99999999, null);
    
    // -------------------------------------------------- <DTAUCTION> -------------------------------------------------------
    initTag("DTAUCTION", 30003, 99999999, null);

    // -------------------------------------------------- <OOBUYMF> ---------------------------------------------------------
    initTag("OOBUYMF", 30000, 99999999, null);
    addValidChild("OOBUYMF", "OO", true, 99999999);
    addValidChild("OOBUYMF", "BUYTYPE", true, 99999999);
    addValidChild("OOBUYMF", "UNITTYPE", true, 99999999);
    
    // -------------------------------------------------- <UNITTYPE> --------------------------------------------------------
    initTag("UNITTYPE", 30001, 99999999, new String[]{"SHARES", "CURRENCY"});

    // -------------------------------------------------- <OOBUYOPT> --------------------------------------------------------
    initTag("OOBUYOPT", 30000, 99999999, null);
    addValidChild("OOBUYOPT", "OO", true, 99999999);
    addValidChild("OOBUYOPT", "OPTBUYTYPE", true, 99999999);

    // -------------------------------------------------- <OOBUYOTHER> ------------------------------------------------------
    initTag("OOBUYOTHER", 30000, 99999999, null);
    addValidChild("OOBUYOTHER", "OO", true, 99999999);
    addValidChild("OOBUYOTHER", "UNITTYPE", true, 99999999);

    // -------------------------------------------------- <OOBUYSTOCK> ------------------------------------------------------
    initTag("OOBUYSTOCK", 30000, 99999999, null);
    addValidChild("OOBUYSTOCK", "OO", true, 99999999);
    addValidChild("OOBUYSTOCK", "BUYTYPE", true, 99999999);

    // -------------------------------------------------- <OOSELLDEBT> ------------------------------------------------------
    initTag("OOSELLDEBT", 30000, 99999999, null);
    addValidChild("OOSELLDEBT", "OO", true, 99999999);

    // -------------------------------------------------- <OOSELLMF> --------------------------------------------------------
    initTag("OOSELLMF", 30000, 99999999, null);
    addValidChild("OOSELLMF", "OO", true, 99999999);
    addValidChild("OOSELLMF", "SELLTYPE", true, 99999999);
    addValidChild("OOSELLMF", "UNITTYPE", true, 99999999);
    addValidChild("OOSELLMF", "SELLALL", true, 99999999);
    
    // -------------------------------------------------- <SELLALL> ---------------------------------------------------------
    initTag("SELLALL", 30004, 99999999, null);

    // -------------------------------------------------- <OOSELLOPT> -------------------------------------------------------
    initTag("OOSELLOPT", 30000, 99999999, null);
    addValidChild("OOSELLOPT", "OO", true, 99999999);
    addValidChild("OOSELLOPT", "OPTSELLTYPE", true, 99999999);

    // -------------------------------------------------- <OOSELLOTHER> -----------------------------------------------------
    initTag("OOSELLOTHER", 30000, 99999999, null);
    addValidChild("OOSELLOTHER", "OO", true, 99999999);
    addValidChild("OOSELLOTHER", "UNITTYPE", true, 99999999);

    // -------------------------------------------------- <OOSELLSTOCK> -----------------------------------------------------
    initTag("OOSELLSTOCK", 30000, 99999999, null);
    addValidChild("OOSELLSTOCK", "OO", true, 99999999);
    addValidChild("OOSELLSTOCK", "SELLTYPE", true, 99999999);

    // -------------------------------------------------- <OOSWITCHMF> ------------------------------------------------------
    initTag("OOSWITCHMF", 30000, 99999999, null);
    addValidChild("OOSWITCHMF", "OO", true, 99999999);
    addValidChild("OOSWITCHMF", "SECID", true, 99999999);
    addValidChild("OOSWITCHMF", "UNITTYPE", true, 99999999);
    addValidChild("OOSWITCHMF", "SWITCHALL", true, 99999999);

    // ----------------------------------------------- <SWITCHALL> ---------------------------------------------------------   
    initTag("SWITCHALL", 30004, 99999999, null);

    // -------------------------------------------------- <INVMAILTRNRS> ---------------------------------------------------
    initTag("INVMAILTRNRS", 30000, 99999999, null);
    addValidChild("INVMAILTRNRS", "TRNUID", true, 99999999);
    addValidChild("INVMAILTRNRS", "STATUS", true, 99999999);
    addValidChild("INVMAILTRNRS", "CLTCOOKIE", false, 1);
    addValidChild("INVMAILTRNRS", "INVMAILRS", false, 1);

    // -------------------------------------------------- <INVMAILRS> ------------------------------------------------------
    initTag("INVMAILRS", 30000, 99999999, null);
    addValidChild("INVMAILRS", "INVACCTFROM", true, 99999999);
    addValidChild("INVMAILRS", "MAIL", true, 99999999);

    // -------------------------------------------------- <INVMAILSYNCRS> --------------------------------------------------
    initTag("INVMAILSYNCRS", 30000, 99999999, null);
    addValidChild("INVMAILSYNCRS", "TOKEN", true, 99999999);
    addValidChild("INVMAILSYNCRS", "TOKEN2", true, 99999999);
    addValidChild("INVMAILSYNCRS", "LOSTSYNC", false, 1);
    addValidChild("INVMAILSYNCRS", "SYNCERROR", false, 1);
    addValidChild("INVMAILSYNCRS", "INVACCTFROM", true, 99999999);
    addValidChild("INVMAILSYNCRS", "INVMAILTRNRS", false, 9999999);

    // -------------------------------------------------- <INVSTMTMSGSRSV2> -------------------------------------------------
    initTag("INVSTMTMSGSRSV2", 30000, 99999999, null);
    addValidChild("INVSTMTMSGSRSV2", "INVSTMTTRNRS", true, 99999999);
    addValidChild("INVSTMTMSGSRSV2", "INVMAILTRNRS", true, 99999999);
    addValidChild("INVSTMTMSGSRSV2", "INVMAILSYNCRS", true, 999999);

    // -------------------------------------------------- <INTERXFERMSGSRSV1> -----------------------------------------------
    initTag("INTERXFERMSGSRSV1", 30000, 99999999, null);
    addValidChild("INTERXFERMSGSRSV1", "INTERTRNRS", true, 99999999);
    addValidChild("INTERXFERMSGSRSV1", "RECINTERTRNRS", true, 99999999);
    addValidChild("INTERXFERMSGSRSV1", "INTERSYNCRS", true, 99999999);
    addValidChild("INTERXFERMSGSRSV1", "RECINTERSYNCRS", true, 999999);

    // -------------------------------------------------- <INTERTRNRS> ------------------------------------------------------
    initTag("INTERTRNRS", 30000, 99999999, null);
    addValidChild("INTERTRNRS", "TRNUID", true, 99999999);
    addValidChild("INTERTRNRS", "STATUS", true, 99999999);
    addValidChild("INTERTRNRS", "CLTCOOKIE", false, 1);
    addValidChild("INTERTRNRS", "INTERRS", true, 99999999);
    addValidChild("INTERTRNRS", "INTERMODRS", true, 99999999);
    addValidChild("INTERTRNRS", "INTERCANRS", false, 1);

    // -------------------------------------------------- <INTERRS> ---------------------------------------------------------
    initTag("INTERRS", 30000, 99999999, null);
    addValidChild("INTERRS", "CURDEF", true, 99999999);
    addValidChild("INTERRS", "SRVRTID", true, 99999999);
    addValidChild("INTERRS", "SRVRTID2", true, 99999999);
    addValidChild("INTERRS", "XFERINFO", true, 99999999);
    addValidChild("INTERRS", "DTXFERPRJ", true, 99999999);
    addValidChild("INTERRS", "DTPOSTED", false, 1);
    addValidChild("INTERRS", "REFNUM", false, 1);
    addValidChild("INTERRS", "RECSRVRTID", true, 99999999);
    addValidChild("INTERRS", "RECSRVRTID2", false, 1);
    addValidChild("INTERRS", "XFERPRCSTS", false, 1);

    // -------------------------------------------------- <INTERMODRS> ------------------------------------------------------
    initTag("INTERMODRS", 30000, 99999999, null);
    addValidChild("INTERMODRS", "SRVRTID", true, 99999999);
    addValidChild("INTERMODRS", "SRVRTID2", true, 99999999);
    addValidChild("INTERMODRS", "XFERINFO", true, 99999999);
    addValidChild("INTERMODRS", "XFERPRCSTS", false, 1);

    // -------------------------------------------------- <INTERCANRS> ------------------------------------------------------
    initTag("INTERCANRS", 30000, 99999999, null);
    addValidChild("INTERCANRS", "SRVRTID", true, 99999999);
    addValidChild("INTERCANRS", "SRVRTID2", true, 99999999);

    // -------------------------------------------------- <RECINTERTRNRS> ---------------------------------------------------
    initTag("RECINTERTRNRS", 30000, 99999999, null);
    addValidChild("RECINTERTRNRS", "TRNUID", true, 99999999);
    addValidChild("RECINTERTRNRS", "STATUS", true, 99999999);
    addValidChild("RECINTERTRNRS", "CLTCOOKIE", false, 1);
    addValidChild("RECINTERTRNRS", "RECINTERRS", true, 99999999);
    addValidChild("RECINTERTRNRS", "RECINTERMODRS", true, 99999999);
    addValidChild("RECINTERTRNRS", "RECINTERCANRS", false, 1);

    // -------------------------------------------------- <RECINTERRS> ------------------------------------------------------
    initTag("RECINTERRS", 30000, 99999999, null);
    addValidChild("RECINTERRS", "RECSRVRTID", true, 99999999);
    addValidChild("RECINTERRS", "RECSRVRTID2", true, 99999999);
    addValidChild("RECINTERRS", "RECURRINST", true, 99999999);
    addValidChild("RECINTERRS", "INTERRS", true, 99999999);
    addValidChild("RECINTERRS", "XFERINFO", true, 99999999);

    // -------------------------------------------------- <RECINTERMODRS> ---------------------------------------------------
    initTag("RECINTERMODRS", 30000, 99999999, null);
    addValidChild("RECINTERMODRS", "RECSRVRTID", true, 99999999);
    addValidChild("RECINTERMODRS", "RECSRVRTID2", true, 99999999);
    addValidChild("RECINTERMODRS", "RECURRINST", true, 99999999);
    addValidChild("RECINTERMODRS", "INTERRS", true, 99999999);
    addValidChild("RECINTERMODRS", "XFERINFO", true, 99999999);
    addValidChild("RECINTERMODRS", "MODPENDING", true, 99999999);

    // -------------------------------------------------- <RECINTERCANRS> ---------------------------------------------------
    initTag("RECINTERCANRS", 30000, 99999999, null);
    addValidChild("RECINTERCANRS", "RECSRVRTID", true, 99999999);
    addValidChild("RECINTERCANRS", "RECSRVRTID2", true, 99999999);
    addValidChild("RECINTERCANRS", "CANPENDING", true, 99999999);

    // -------------------------------------------------- <INTERSYNCRS> -----------------------------------------------------
    initTag("INTERSYNCRS", 30000, 99999999, null);
    addValidChild("INTERSYNCRS", "TOKEN", true, 99999999);
    addValidChild("INTERSYNCRS", "TOKEN2", true, 99999999);
    addValidChild("INTERSYNCRS", "LOSTSYNC", false, 1);
    addValidChild("INTERSYNCRS", "SYNCERROR", false, 1);
    addValidChild("INTERSYNCRS", "BANKACCTFROM", true, 99999999);
    addValidChild("INTERSYNCRS", "CCACCTFROM", true, 99999999);
    addValidChild("INTERSYNCRS", "INTERTRNRS", true, 99999999);
    addValidChild("INTERSYNCRS", "MULTIINTERTRNRS", false, 999999);

    // -------------------------------------------------- <MULTIINTERTRNRS> -------------------------------------------------
    initTag("MULTIINTERTRNRS", 30000, 99999999, null);
    addValidChild("MULTIINTERTRNRS", "TRNUID", true, 99999999);
    addValidChild("MULTIINTERTRNRS", "STATUS", true, 99999999);
    addValidChild("MULTIINTERTRNRS", "CLTCOOKIE", false, 1);
    addValidChild("MULTIINTERTRNRS", "INTERRS", true, 9999999);

    // -------------------------------------------------- <RECINTERSYNCRS> --------------------------------------------------
    initTag("RECINTERSYNCRS", 30000, 99999999, null);
    addValidChild("RECINTERSYNCRS", "TOKEN", true, 99999999);
    addValidChild("RECINTERSYNCRS", "TOKEN2", true, 99999999);
    addValidChild("RECINTERSYNCRS", "LOSTSYNC", false, 1);
    addValidChild("RECINTERSYNCRS", "SYNCERROR", false, 1);
    addValidChild("RECINTERSYNCRS", "BANKACCTFROM", true, 99999999);
    addValidChild("RECINTERSYNCRS", "CCACCTFROM", true, 99999999);
    addValidChild("RECINTERSYNCRS", "RECINTERTRNRS", false, 9999999);

    // -------------------------------------------------- <INTERXFERMSGSRSV2> -----------------------------------------------
    initTag("INTERXFERMSGSRSV2", 30000, 99999999, null);
    addValidChild("INTERXFERMSGSRSV2", "INTERTRNRS", true, 99999999);
    addValidChild("INTERXFERMSGSRSV2", "RECINTERTRNRS", true, 99999999);
    addValidChild("INTERXFERMSGSRSV2", "INTERSYNCRS", true, 99999999);
    addValidChild("INTERXFERMSGSRSV2", "RECINTERSYNCRS", true, 99999999);
    addValidChild("INTERXFERMSGSRSV2", "MULTIINTERTRNRS", true, 999999);

    // -------------------------------------------------- <WIREXFERMSGSRSV1> ------------------------------------------------
    initTag("WIREXFERMSGSRSV1", 30000, 99999999, null);
    addValidChild("WIREXFERMSGSRSV1", "WIRETRNRS", true, 99999999);
    addValidChild("WIREXFERMSGSRSV1", "WIRESYNCRS", true, 999999);

    // -------------------------------------------------- <WIRETRNRS> -------------------------------------------------------
    initTag("WIRETRNRS", 30000, 99999999, null);
    addValidChild("WIRETRNRS", "TRNUID", true, 99999999);
    addValidChild("WIRETRNRS", "STATUS", true, 99999999);
    addValidChild("WIRETRNRS", "CLTCOOKIE", false, 1);
    addValidChild("WIRETRNRS", "WIRERS", true, 99999999);
    addValidChild("WIRETRNRS", "WIRECANRS", false, 1);

    // -------------------------------------------------- <WIRERS> ----------------------------------------------------------
    initTag("WIRERS", 30000, 99999999, null);
    addValidChild("WIRERS", "CURDEF", true, 99999999);
    addValidChild("WIRERS", "SRVRTID", true, 99999999);
    addValidChild("WIRERS", "SRVRTID2", true, 99999999);
    addValidChild("WIRERS", "BANKACCTFROM", true, 99999999);
    addValidChild("WIRERS", "WIREBENEFICIARY", true, 99999999);
    addValidChild("WIRERS", "WIREDESTBANK", false, 1);
    addValidChild("WIRERS", "TRNAMT", true, 99999999);
    addValidChild("WIRERS", "DTDUE", false, 1);
    addValidChild("WIRERS", "PAYINSTRUCT", false, 1);
    addValidChild("WIRERS", "DTXFERPRJ", true, 99999999);
    addValidChild("WIRERS", "DTPOSTED", false, 1);
    addValidChild("WIRERS", "FEE", false, 1);
    addValidChild("WIRERS", "CONFMSG", false, 1);
    
    // -------------------------------------------------- <CONFMSG> ---------------------------------------------------------
    initTag("CONFMSG", 30001, 255, null);

    // -------------------------------------------------- <WIRECANRS> -------------------------------------------------------
    initTag("WIRECANRS", 30000, 99999999, null);
    addValidChild("WIRECANRS", "SRVRTID", true, 99999999);
    addValidChild("WIRECANRS", "SRVRTID2", true, 99999999);

    // -------------------------------------------------- <WIRESYNCRS> ------------------------------------------------------
    initTag("WIRESYNCRS", 30000, 99999999, null);
    addValidChild("WIRESYNCRS", "TOKEN", true, 99999999);
    addValidChild("WIRESYNCRS", "TOKEN2", true, 99999999);
    addValidChild("WIRESYNCRS", "LOSTSYNC", false, 1);
    addValidChild("WIRESYNCRS", "SYNCERROR", false, 1);
    addValidChild("WIRESYNCRS", "BANKACCTFROM", true, 99999999);
    addValidChild("WIRESYNCRS", "CCACCTFROM", true, 99999999);
    addValidChild("WIRESYNCRS", "WIRETRNRS", false, 9999999);

    // -------------------------------------------------- <WIREXFERMSGSRSV2> ------------------------------------------------
    initTag("WIREXFERMSGSRSV2", 30000, 99999999, null);
    addValidChild("WIREXFERMSGSRSV2", "WIRETRNRS", true, 99999999);
    addValidChild("WIREXFERMSGSRSV2", "WIRESYNCRS", true, 999999);

    // -------------------------------------------------- <BILLPAYMSGSRSV1> -------------------------------------------------
    initTag("BILLPAYMSGSRSV1", 30000, 99999999, null);
    addValidChild("BILLPAYMSGSRSV1", "PAYEETRNRS", true, 99999999);
    addValidChild("BILLPAYMSGSRSV1", "PAYEESYNCRS", false, 999999);
    addValidChild("BILLPAYMSGSRSV1", "PMTTRNRS", true, 99999999);
    addValidChild("BILLPAYMSGSRSV1", "RECPMTTRNRS", true, 99999999);
    addValidChild("BILLPAYMSGSRSV1", "PMTINQTRNRS", true, 99999999);
    addValidChild("BILLPAYMSGSRSV1", "PMTMAILTRNRS", true, 99999999);
    addValidChild("BILLPAYMSGSRSV1", "PMTSYNCRS", true, 99999999);
    addValidChild("BILLPAYMSGSRSV1", "RECPMTSYNCRS", true, 99999999);
    addValidChild("BILLPAYMSGSRSV1", "PMTMAILSYNCRS", false, 999999);

    // -------------------------------------------------- <PAYEETRNRS> ------------------------------------------------------
    initTag("PAYEETRNRS", 30000, 99999999, null);
    addValidChild("PAYEETRNRS", "TRNUID", true, 99999999);
    addValidChild("PAYEETRNRS", "STATUS", true, 99999999);
    addValidChild("PAYEETRNRS", "CLTCOOKIE", false, 1);
    addValidChild("PAYEETRNRS", "PAYEERS", true, 99999999);
    addValidChild("PAYEETRNRS", "PAYEEMODRS", true, 99999999);
    addValidChild("PAYEETRNRS", "PAYEEDELRS", false, 1);

    // -------------------------------------------------- <PAYEERS> ---------------------------------------------------------
    initTag("PAYEERS", 30000, 99999999, null);
    addValidChild("PAYEERS", "PAYEELSTID", true, 99999999);
    addValidChild("PAYEERS", "PAYEELSTID2", true, 99999999);
    addValidChild("PAYEERS", "PAYEE", true, 99999999);
    addValidChild("PAYEERS", "PAYEE2", true, 99999999);
    addValidChild("PAYEERS", "BANKACCTTO", false, 1);
    addValidChild("PAYEERS", "EXTDPAYEE", false, 1);
    addValidChild("PAYEERS", "PAYACCT", false, 9999999);

    // -------------------------------------------------- <EXTDPAYEE> -------------------------------------------------------
    initTag("EXTDPAYEE", 30000, 99999999, null);
    addValidChild("EXTDPAYEE", "PAYEEID", true, 99999999);
    addValidChild("EXTDPAYEE", "PAYEEID2", true, 99999999);
    addValidChild("EXTDPAYEE", "IDSCOPE", true, 99999999);
    addValidChild("EXTDPAYEE", "NAME", false, 1);
    addValidChild("EXTDPAYEE", "DAYSTOPAY", true, 99999999);

    // -------------------------------------------------- <IDSCOPE> ---------------------------------------------------------
    initTag("IDSCOPE", 30001, 99999999, new String[]{"GLOBAL", "USER"});
    
    // -------------------------------------------------- <DAYSTOPAY> -------------------------------------------------------
    initTag("DAYSTOPAY", 30001, 99999999, null);

    // -------------------------------------------------- <PAYEEMODRS> ------------------------------------------------------
    initTag("PAYEEMODRS", 30000, 99999999, null);
    addValidChild("PAYEEMODRS", "PAYEELSTID", true, 99999999);
    addValidChild("PAYEEMODRS", "PAYEELSTID2", true, 99999999);
    addValidChild("PAYEEMODRS", "PAYEE", true, 99999999);
    addValidChild("PAYEEMODRS", "PAYEE2", true, 99999999);
    addValidChild("PAYEEMODRS", "BANKACCTTO", false, 1);
    addValidChild("PAYEEMODRS", "PAYACCT", false, 9999999);
    addValidChild("PAYEEMODRS", "EXTDPAYEE", false, 1);

    // -------------------------------------------------- <PAYEEDELRS> ------------------------------------------------------
    initTag("PAYEEDELRS", 30000, 99999999, null);
    addValidChild("PAYEEDELRS", "PAYEELSTID", true, 99999999);
    addValidChild("PAYEEDELRS", "PAYEELSTID2", true, 99999999);

    // -------------------------------------------------- <PAYEESYNCRS> -----------------------------------------------------
    initTag("PAYEESYNCRS", 30000, 99999999, null);
    addValidChild("PAYEESYNCRS", "TOKEN", true, 99999999);
    addValidChild("PAYEESYNCRS", "TOKEN2", true, 99999999);
    addValidChild("PAYEESYNCRS", "LOSTSYNC", false, 1);
    addValidChild("PAYEESYNCRS", "SYNCERROR", false, 1);
    addValidChild("PAYEESYNCRS", "PAYEETRNRS", false, 9999999);

    // -------------------------------------------------- <PMTTRNRS> --------------------------------------------------------
    initTag("PMTTRNRS", 30000, 99999999, null);
    addValidChild("PMTTRNRS", "TRNUID", true, 99999999);
    addValidChild("PMTTRNRS", "STATUS", true, 99999999);
    addValidChild("PMTTRNRS", "CLTCOOKIE", false, 1);
    addValidChild("PMTTRNRS", "PMTRS", true, 99999999);
    addValidChild("PMTTRNRS", "PMTMODRS", true, 99999999);
    addValidChild("PMTTRNRS", "PMTCANCRS", false, 1);

    // -------------------------------------------------- <PMTRS> -----------------------------------------------------------
    initTag("PMTRS", 30000, 99999999, null);
    addValidChild("PMTRS", "SRVRTID", true, 99999999);
    addValidChild("PMTRS", "SRVRTID2", true, 99999999);
    addValidChild("PMTRS", "PAYEELSTID", true, 99999999);
    addValidChild("PMTRS", "PAYEELSTID2", true, 99999999);
    addValidChild("PMTRS", "CURDEF", true, 99999999);
    addValidChild("PMTRS", "PMTINFO", true, 99999999);
    addValidChild("PMTRS", "PMTINFO2", true, 99999999);
    addValidChild("PMTRS", "EXTDPAYEE", false, 1);
    addValidChild("PMTRS", "CHECKNUM", false, 1);
    addValidChild("PMTRS", "PMTPRCSTS", true, 99999999);
    addValidChild("PMTRS", "RECSRVRTID", true, 99999999);
    addValidChild("PMTRS", "RECSRVRTID2", false, 1);
    
    // -------------------------------------------------- <PMTPRCSTS> ---------------------------------------------------------
    initTag("PMTPRCSTS", 30000, 99999999, null);
    addValidChild("PMTPRCSTS", "PMTPRCCODE", true, 99999999);
    addValidChild("PMTPRCSTS", "DTPMTPRC", true, 99999999);

    // -------------------------------------------------- <PMTPRCCODE> -------------------------------------------------------
    initTag("PMTPRCCODE", 30001, 99999999, new String[]{"WILLPROCESSON", "PROCESSEDON", "POSTEDON", "NOFUNDSON", "CANCELEDON", "FAILEDON"});
    
    // ------------------------------------------------- <DTPMTPRC> ----------------------------------------------------------
    initTag("DTPMTPRC", 30003, 99999999, null);

    // -------------------------------------------------- <PMTMODRS> ---------------------------------------------------------
    initTag("PMTMODRS", 30000, 99999999, null);
    addValidChild("PMTMODRS", "SRVRTID", true, 99999999);
    addValidChild("PMTMODRS", "SRVRTID2", true, 99999999);
    addValidChild("PMTMODRS", "PMTINFO", true, 99999999);
    addValidChild("PMTMODRS", "PMTINFO2", true, 99999999);
    addValidChild("PMTMODRS", "PMTPRCSTS", false, 1);

    // -------------------------------------------------- <PMTCANCRS> --------------------------------------------------------
    initTag("PMTCANCRS", 30000, 99999999, null);
    addValidChild("PMTCANCRS", "SRVRTID", true, 99999999);
    addValidChild("PMTCANCRS", "SRVRTID2", true, 99999999);

    // -------------------------------------------------- <RECPMTTRNRS> ------------------------------------------------------
    initTag("RECPMTTRNRS", 30000, 99999999, null);
    addValidChild("RECPMTTRNRS", "TRNUID", true, 99999999);
    addValidChild("RECPMTTRNRS", "STATUS", true, 99999999);
    addValidChild("RECPMTTRNRS", "CLTCOOKIE", false, 1);
    addValidChild("RECPMTTRNRS", "RECPMTRS", true, 99999999);
    addValidChild("RECPMTTRNRS", "RECPMTMODRS", true, 99999999);
    addValidChild("RECPMTTRNRS", "RECPMTCANCRS", false, 1);

    // -------------------------------------------------- <RECPMTRS> --------------------------------------------------------
    initTag("RECPMTRS", 30000, 99999999, null);
    addValidChild("RECPMTRS", "RECSRVRTID", true, 99999999);
    addValidChild("RECPMTRS", "RECSRVRTID2", true, 99999999);
    addValidChild("RECPMTRS", "PAYEELSTID", true, 99999999);
    addValidChild("RECPMTRS", "PAYEELSTID2", true, 99999999);
    addValidChild("RECPMTRS", "CURDEF", true, 99999999);
    addValidChild("RECPMTRS", "RECURRINST", true, 99999999);
    addValidChild("RECPMTRS", "PMTINFO", true, 99999999);
    addValidChild("RECPMTRS", "PMTINFO2", true, 99999999);
    addValidChild("RECPMTRS", "INITIALAMT", false, 1);
    addValidChild("RECPMTRS", "FINALAMT", false, 1);
    addValidChild("RECPMTRS", "EXTDPAYEE", false, 1);
    
    // -------------------------------------------------- <RECPMTMODRS> -----------------------------------------------------
    initTag("RECPMTMODRS", 30000, 99999999, null);
    addValidChild("RECPMTMODRS", "RECSRVRTID", true, 99999999);
    addValidChild("RECPMTMODRS", "RECSRVRTID2", true, 99999999);
    addValidChild("RECPMTMODRS", "RECURRINST", true, 99999999);
    addValidChild("RECPMTMODRS", "PMTINFO", true, 99999999);
    addValidChild("RECPMTMODRS", "PMTINFO2", true, 99999999);
    addValidChild("RECPMTMODRS", "INITIALAMT", false, 1);
    addValidChild("RECPMTMODRS", "FINALAMT", false, 1);
    addValidChild("RECPMTMODRS", "MODPENDING", true, 99999999);

    // -------------------------------------------------- <RECPMTCANCRS> ----------------------------------------------------
    initTag("RECPMTCANCRS", 30000, 99999999, null);
    addValidChild("RECPMTCANCRS", "RECSRVRTID", true, 99999999);
    addValidChild("RECPMTCANCRS", "RECSRVRTID2", true, 99999999);
    addValidChild("RECPMTCANCRS", "CANPENDING", true, 99999999);

    // -------------------------------------------------- <PMTINQTRNRS> -----------------------------------------------------
    initTag("PMTINQTRNRS", 30000, 99999999, null);
    addValidChild("PMTINQTRNRS", "TRNUID", true, 99999999);
    addValidChild("PMTINQTRNRS", "STATUS", true, 99999999);
    addValidChild("PMTINQTRNRS", "CLTCOOKIE", false, 1);
    addValidChild("PMTINQTRNRS", "PMTINQRS", false, 1);

    // -------------------------------------------------- <PMTINQRS> --------------------------------------------------------
    initTag("PMTINQRS", 30000, 99999999, null);
    addValidChild("PMTINQRS", "SRVRTID", true, 99999999);
    addValidChild("PMTINQRS", "SRVRTID2", true, 99999999);
    addValidChild("PMTINQRS", "PMTPRCSTS", true, 99999999);
    addValidChild("PMTINQRS", "CHECKNUM", false, 1);

    // -------------------------------------------------- <PMTMAILTRNRS> ----------------------------------------------------
    initTag("PMTMAILTRNRS", 30000, 99999999, null);
    addValidChild("PMTMAILTRNRS", "TRNUID", true, 99999999);
    addValidChild("PMTMAILTRNRS", "STATUS", true, 99999999);
    addValidChild("PMTMAILTRNRS", "CLTCOOKIE", false, 1);
    addValidChild("PMTMAILTRNRS", "PMTMAILRS", false, 1);

    // -------------------------------------------------- <PMTMAILRS> -------------------------------------------------------
    initTag("PMTMAILRS", 30000, 99999999, null);
    addValidChild("PMTMAILRS", "MAIL", true, 99999999);
    addValidChild("PMTMAILRS", "SRVRTID", true, 99999999);
    addValidChild("PMTMAILRS", "SRVRTID2", true, 99999999);
    addValidChild("PMTMAILRS", "PMTINFO", true, 99999999);
    addValidChild("PMTMAILRS", "PMTINFO2", false, 1);

    // -------------------------------------------------- <PMTSYNCRS> -------------------------------------------------------
    initTag("PMTSYNCRS", 30000, 99999999, null);
    addValidChild("PMTSYNCRS", "TOKEN", true, 99999999);
    addValidChild("PMTSYNCRS", "TOKEN2", true, 99999999);
    addValidChild("PMTSYNCRS", "LOSTSYNC", false, 1);
    addValidChild("PMTSYNCRS", "SYNCERROR", false, 1);
    addValidChild("PMTSYNCRS", "BANKACCTFROM", true, 99999999);
    addValidChild("PMTSYNCRS", "PMTTRNRS", false, 9999999);

    // -------------------------------------------------- <RECPMTSYNCRS> ----------------------------------------------------
    initTag("RECPMTSYNCRS", 30000, 99999999, null);
    addValidChild("RECPMTSYNCRS", "TOKEN", true, 99999999);
    addValidChild("RECPMTSYNCRS", "TOKEN2", true, 99999999);
    addValidChild("RECPMTSYNCRS", "LOSTSYNC", false, 1);
    addValidChild("RECPMTSYNCRS", "SYNCERROR", false, 1);
    addValidChild("RECPMTSYNCRS", "BANKACCTFROM", true, 99999999);
    addValidChild("RECPMTSYNCRS", "RECPMTTRNRS", false, 9999999);
 
    // -------------------------------------------------- <PMTMAILSYNCRS> --------------------------------------------------
    initTag("PMTMAILSYNCRS", 30000, 99999999, null);
    addValidChild("PMTMAILSYNCRS", "TOKEN", true, 99999999);
    addValidChild("PMTMAILSYNCRS", "TOKEN2", true, 99999999);
    addValidChild("PMTMAILSYNCRS", "LOSTSYNC", false, 1);
    addValidChild("PMTMAILSYNCRS", "SYNCERROR", false, 1);
    addValidChild("PMTMAILSYNCRS", "PMTMAILTRNRS", false, 9999999);

    // -------------------------------------------------- <BILLPAYMSGSRSV2> -------------------------------------------------
    initTag("BILLPAYMSGSRSV2", 30000, 99999999, null);
    addValidChild("BILLPAYMSGSRSV2", "PAYEETRNRS", true, 99999999);
    addValidChild("BILLPAYMSGSRSV2", "PAYEESYNCRS", false, 999999);
    addValidChild("BILLPAYMSGSRSV2", "PMTTRNRS", true, 99999999);
    addValidChild("BILLPAYMSGSRSV2", "RECPMTTRNRS", true, 99999999);
    addValidChild("BILLPAYMSGSRSV2", "PMTINQTRNRS", true, 99999999);
    addValidChild("BILLPAYMSGSRSV2", "PMTMAILTRNRS", true, 99999999);
    addValidChild("BILLPAYMSGSRSV2", "PMTSYNCRS", true, 99999999);
    addValidChild("BILLPAYMSGSRSV2", "RECPMTSYNCRS", true, 99999999);
    addValidChild("BILLPAYMSGSRSV2", "PMTMAILSYNCRS", false, 999999);

    // ------------------------------------------------- <EMAILMSGSRSV1> -----------------------------------------------------
    initTag("EMAILMSGSRSV1", 30000, 99999999, null);
    addValidChild("EMAILMSGSRSV1", "MAILTRNRS", true, 99999999);
    addValidChild("EMAILMSGSRSV1", "MAILSYNCRS", true, 99999999);
    addValidChild("EMAILMSGSRSV1", "GETMIMETRNRS", true, 999999);

    // -------------------------------------------------- <MAILTRNRS> ------------------------------------------------------
    initTag("MAILTRNRS", 30000, 99999999, null);
    addValidChild("MAILTRNRS", "TRNUID", true, 99999999);
    addValidChild("MAILTRNRS", "STATUS", true, 99999999);
    addValidChild("MAILTRNRS", "CLTCOOKIE", false, 1);
    addValidChild("MAILTRNRS", "MAILRS", false, 1);

    // -------------------------------------------------- <MAILRS> ---------------------------------------------------------
    initTag("MAILRS", 30000, 99999999, null);
    addValidChild("MAILRS", "MAIL", true, 99999999);

    // -------------------------------------------------- <MAILSYNCRS> -----------------------------------------------------
    initTag("MAILSYNCRS", 30000, 99999999, null);
    addValidChild("MAILSYNCRS", "TOKEN", true, 99999999);
    addValidChild("MAILSYNCRS", "TOKEN2", true, 99999999);
    addValidChild("MAILSYNCRS", "LOSTSYNC", false, 1);
    addValidChild("MAILSYNCRS", "SYNCERROR", false, 1);
    addValidChild("MAILSYNCRS", "MAILTRNRS", false, 9999999);

    // -------------------------------------------------- <GETMIMETRNRS> ----------------------------------------------------
    initTag("GETMIMETRNRS", 30000, 99999999, null);
    addValidChild("GETMIMETRNRS", "TRNUID", true, 99999999);
    addValidChild("GETMIMETRNRS", "STATUS", true, 99999999);
    addValidChild("GETMIMETRNRS", "CLTCOOKIE", false, 1);
    addValidChild("GETMIMETRNRS", "GETMIMERS", false, 1);

    // -------------------------------------------------- <GETMIMERS> -------------------------------------------------------
    initTag("GETMIMERS", 30000, 99999999, null);
    addValidChild("GETMIMERS", "URL", true, 99999999);
    addValidChild("GETMIMERS", "URL2", true, 99999999);

    // -------------------------------------------------- <EMAILMSGSRSV2> ---------------------------------------------------
    initTag("EMAILMSGSRSV2", 30000, 99999999, null);
    addValidChild("EMAILMSGSRSV2", "MAILTRNRS", true, 99999999);
    addValidChild("EMAILMSGSRSV2", "MAILSYNCRS", true, 99999999);
    addValidChild("EMAILMSGSRSV2", "GETMIMETRNRS", true, 999999);

    // -------------------------------------------------- <SECLISTMSGSRSV1> -------------------------------------------------
    initTag("SECLISTMSGSRSV1", 30000, 99999999, null);
    addValidChild("SECLISTMSGSRSV1", "SECLISTTRNRS", false, 9999999);
    addValidChild("SECLISTMSGSRSV1", "SECLIST", false, 1);

    // -------------------------------------------------- <SECLISTTRNRS> ----------------------------------------------------
    initTag("SECLISTTRNRS", 30000, 99999999, null);
    addValidChild("SECLISTTRNRS", "TRNUID", true, 99999999);
    addValidChild("SECLISTTRNRS", "STATUS", true, 99999999);
    addValidChild("SECLISTTRNRS", "CLTCOOKIE", false, 1);
    addValidChild("SECLISTTRNRS", "SECLISTRS", false, 1);

    // -------------------------------------------------- <SECLISTRS> -------------------------------------------------------
    initTag("SECLISTRS", 30001, 255, null);

    // -------------------------------------------------- <SECLIST> ---------------------------------------------------------
    initTag("SECLIST", 30000, 99999999, null);
    addValidChild("SECLIST", "MFINFO", true, 99999999);
    addValidChild("SECLIST", "STOCKINFO", true, 99999999);
    addValidChild("SECLIST", "OPTINFO", true, 99999999);
    addValidChild("SECLIST", "DEBTINFO", true, 99999999);
    addValidChild("SECLIST", "OTHERINFO", false, 999999);

    // -------------------------------------------------- <MFINFO> ----------------------------------------------------------
    initTag("MFINFO", 30000, 99999999, null);
    addValidChild("MFINFO", "SECINFO", true, 99999999);
    addValidChild("MFINFO", "MFTYPE", false, 1);
    addValidChild("MFINFO", "YIELD", false, 1);
    addValidChild("MFINFO", "DTYIELDASOF", false, 1);
    addValidChild("MFINFO", "MFASSETCLASS", false, 1);
    addValidChild("MFINFO", "FIMFASSETCLASS", false, 1);

    // -------------------------------------------------- <SECINFO> ---------------------------------------------------------
    initTag("SECINFO", 30000, 99999999, null);
    addValidChild("SECINFO", "SECID", true, 99999999);
    addValidChild("SECINFO", "SECNAME", true, 99999999);
    addValidChild("SECINFO", "TICKER", false, 1);
    addValidChild("SECINFO", "FIID", false, 1);
    addValidChild("SECINFO", "RATING", false, 1);
    addValidChild("SECINFO", "UNITPRICE", false, 1);
    addValidChild("SECINFO", "DTASOF", false, 1);
    addValidChild("SECINFO", "CURRENCY", false, 1);
    addValidChild("SECINFO", "MEMO", true, 99999999);
    addValidChild("SECINFO", "MEMO2", false, 1);

    // -------------------------------------------------- <SECNAME> ---------------------------------------------------------
    initTag("SECNAME", 30001, 99999999, null);
    
    // -------------------------------------------------- <RATING> ----------------------------------------------------------
    initTag("RATING", 30001, 10, null);

    // -------------------------------------------------- <MFTYPE> ----------------------------------------------------------
    initTag("MFTYPE", 30001, 99999999, new String[]{"OPENEND", "CLOSEEND", "OTHER"});

    // -------------------------------------------------- <YIELD> -----------------------------------------------------------
    initTag("YIELD", 30005, 99999999, null);

    // -------------------------------------------------- <DTYIELDASOF> -----------------------------------------------------
    initTag("DTYIELDASOF", 30003, 99999999, null);

    // -------------------------------------------------- <MFASSETCLASS> ---------------------------------------------------- 
    initTag("MFASSETCLASS", 30000, 99999999, null);
    addValidChild("MFASSETCLASS", "PORTION", true, 9999999);

    // -------------------------------------------------- <PORTION> ---------------------------------------------------------
    initTag("PORTION", 30000, 99999999, null);
    addValidChild("PORTION", "ASSETCLASS", true, 99999999);
    addValidChild("PORTION", "PERCENT", true, 99999999);

    // -------------------------------------------------- <ASSETCLASS> ------------------------------------------------------
    initTag("ASSETCLASS", 30001, 99999999, new String[]{"DOMESTICBOND", "INTLBOND", "LARGESTOCK", "SMALLSTOCK", "INTLSTOCK", "OTHER"});

    // -------------------------------------------------- <PERCENT> ---------------------------------------------------------
    initTag("PERCENT", 30005, 99999999, null);

    // -------------------------------------------------- <FIMFASSETCLASS> --------------------------------------------------
    initTag("FIMFASSETCLASS", 30000, 99999999, null);
    addValidChild("FIMFASSETCLASS", "FIPORTION", true, 9999999);

    // -------------------------------------------------- <FIPORTION> -------------------------------------------------------
    initTag("FIPORTION", 30000, 99999999, null);
    addValidChild("FIPORTION", "FIASSETCLASS", true, 99999999);
    addValidChild("FIPORTION", "PERCENT", true, 99999999);

    // -------------------------------------------------- <FIASSETCLASS> ----------------------------------------------------
    initTag("FIASSETCLASS", 30001, 32, null);

    // -------------------------------------------------- <STOCKINFO> -------------------------------------------------------
    initTag("STOCKINFO", 30000, 99999999, null);
    addValidChild("STOCKINFO", "SECINFO", true, 99999999);
    addValidChild("STOCKINFO", "STOCKTYPE", false, 1);
    addValidChild("STOCKINFO", "YIELD", false, 1);
    addValidChild("STOCKINFO", "DTYIELDASOF", false, 1);
    addValidChild("STOCKINFO", "ASSETCLASS", false, 1);
    addValidChild("STOCKINFO", "FIASSETCLASS", false, 1);

    // -------------------------------------------------- <STOCKTYPE> -------------------------------------------------------
    initTag("STOCKTYPE", 30001, 99999999, new String[]{"COMMON", "PERFERRED", "CONVERTIBLE", "OTHER"});

    // -------------------------------------------------- <OPTINFO> ---------------------------------------------------------
    initTag("OPTINFO", 30000, 99999999, null);
    addValidChild("OPTINFO", "SECINFO", true, 99999999);
    addValidChild("OPTINFO", "OPTTYPE", true, 99999999);
    addValidChild("OPTINFO", "STRIKEPRICE", true, 99999999);
    addValidChild("OPTINFO", "DTEXPIRE", true, 99999999);
    addValidChild("OPTINFO", "SHPERCTRCT", true, 99999999);
    addValidChild("OPTINFO", "SECID", false, 1);
    addValidChild("OPTINFO", "ASSETCLASS", false, 1);
    addValidChild("OPTINFO", "FIASSETCLASS", false, 1);

    // -------------------------------------------------- <OPTTYPE> ---------------------------------------------------------
    initTag("OPTTYPE", 30001, 99999999, new String[]{"PUT", "CALL"});

    // -------------------------------------------------- <STRIKEPRICE> -----------------------------------------------------
    initTag("STRIKEPRICE", 30005, 99999999, null);

    // -------------------------------------------------- <DEBTINFO> --------------------------------------------------------
    initTag("DEBTINFO", 30000, 99999999, null);
    addValidChild("DEBTINFO", "SECINFO", true, 99999999);
    addValidChild("DEBTINFO", "PARVALUE", true, 99999999);
    addValidChild("DEBTINFO", "DEBTTYPE", true, 99999999);
    addValidChild("DEBTINFO", "DEBTCLASS", false, 1);
    addValidChild("DEBTINFO", "COUPONRT", false, 1);
    addValidChild("DEBTINFO", "DTCOUPON", false, 1);
    addValidChild("DEBTINFO", "COUPONFREQ", false, 1);
    addValidChild("DEBTINFO", "CALLPRICE", false, 1);
    addValidChild("DEBTINFO", "YIELDTOCALL", false, 1);
    addValidChild("DEBTINFO", "DTCALL", false, 1);
    addValidChild("DEBTINFO", "CALLTYPE", false, 1);
    addValidChild("DEBTINFO", "YIELDTOMAT", false, 1);
    addValidChild("DEBTINFO", "DTMAT", false, 1);
    addValidChild("DEBTINFO", "ASSETCLASS", false, 1);
    addValidChild("DEBTINFO", "FIASSETCLASS", false, 1);

    // -------------------------------------------------- <PARVALUE> --------------------------------------------------------
    initTag("PARVALUE", 30005, 99999999, null);

    // -------------------------------------------------- <DEBTTYPE> --------------------------------------------------------
    initTag("DEBTTYPE", 30001, 99999999, new String[]{"COUPON", "ZERO"});

    // -------------------------------------------------- <DEBTCLASS> -------------------------------------------------------
    initTag("DEBTCLASS", 30001, 99999999, new String[]{"TREASURY", "MUNICIPAL", "CORPORATE", "OTHER"});

    // -------------------------------------------------- <COUPONRT> --------------------------------------------------------
    initTag("COUPONRT", 30005, 99999999, null);

    // -------------------------------------------------- <DTCOUPON> --------------------------------------------------------
    initTag("DTCOUPON", 30003, 99999999, null);

    // -------------------------------------------------- <COUPONFREQ> ------------------------------------------------------
    initTag("COUPONFREQ", 30001, 99999999, new String[]{"MONTHLY", "QUARTERLY", "SEMIANNUAL", "ANNUAL", "OTHER"});

    // -------------------------------------------------- <CALLPRICE> -------------------------------------------------------
    initTag("CALLPRICE", 30005, 99999999, null);
    
    // -------------------------------------------------- <YIELDTOCALL> -----------------------------------------------------
    initTag("YIELDTOCALL", 30005, 99999999, null);

    // -------------------------------------------------- <DTCALL> ----------------------------------------------------------
    initTag("DTCALL", 30003, 99999999, null);

    // -------------------------------------------------- <CALLTYPE> --------------------------------------------------------
    initTag("CALLTYPE", 30001, 99999999, new String[]{"CALL", "PUT", "PREFUND", "MATURITY"});
    
    // -------------------------------------------------- <YIELDTOMAT> ------------------------------------------------------
    initTag("YIELDTOMAT", 30005, 99999999, null);
    
    // -------------------------------------------------- <DTMAT> ----------------------------------------------------------
    initTag("DTMAT", 30003, 99999999, null);

    // -------------------------------------------------- <OTHERINFO> -------------------------------------------------------
    initTag("OTHERINFO", 30000, 99999999, null);
    addValidChild("OTHERINFO", "SECINFO", true, 99999999);
    addValidChild("OTHERINFO", "TYPEDESC", false, 1);
    addValidChild("OTHERINFO", "ASSETCLASS", false, 1);
    addValidChild("OTHERINFO", "FIASSETCLASS", false, 1);

    // -------------------------------------------------- <TYPEDESC> --------------------------------------------------------
    initTag("TYPEDESC", 30001, 32, null);

    // -------------------------------------------------- <SECLISTMSGSRSV2> -------------------------------------------------
    initTag("SECLISTMSGSRSV2", 30000, 99999999, null);
    addValidChild("SECLISTMSGSRSV2", "SECLISTTRNRS", false, 9999999);
    addValidChild("SECLISTMSGSRSV2", "SECLIST", false, 1);

    // -------------------------------------------------- <PRESDIRMSGSRSV1> -------------------------------------------------
    initTag("PRESDIRMSGSRSV1", 30000, 99999999, null);
    addValidChild("PRESDIRMSGSRSV1", "FINDBILLERTRNRS", true, 99999999);

    // -------------------------------------------------- <FINDBILLERTRNRS> -------------------------------------------------
    initTag("FINDBILLERTRNRS", 30000, 99999999, null);
    addValidChild("FINDBILLERTRNRS", "TRNUID", true, 99999999);
    addValidChild("FINDBILLERTRNRS", "STATUS", true, 99999999);
    addValidChild("FINDBILLERTRNRS", "CLTCOOKIE", false, 1);
    addValidChild("FINDBILLERTRNRS", "FINDBILLERRS", true, 99999999);

    // -------------------------------------------------- <FINDBILLERRS> ----------------------------------------------------
    initTag("FINDBILLERRS", 30000, 99999999, null);
    addValidChild("FINDBILLERRS", "DTUPDATE", true, 99999999);
    addValidChild("FINDBILLERRS", "BILLERINFO", false, 9999999);

    // -------------------------------------------------- <BILLERINFO> ------------------------------------------------------
    initTag("BILLERINFO", 30000, 99999999, null);
    addValidChild("BILLERINFO", "BILLPUB", true, 99999999);
    addValidChild("BILLERINFO", "BILLERID", true, 99999999);
    addValidChild("BILLERINFO", "NAME", true, 99999999);
    addValidChild("BILLERINFO", "ADDR1", true, 99999999);
    addValidChild("BILLERINFO", "ADDR2", false, 1);
    addValidChild("BILLERINFO", "ADDR3", false, 1);
    addValidChild("BILLERINFO", "CITY", true, 99999999);
    addValidChild("BILLERINFO", "STATE", true, 99999999);
    addValidChild("BILLERINFO", "POSTALCODE", true, 99999999);
    addValidChild("BILLERINFO", "COUNTRY", true, 99999999);
    addValidChild("BILLERINFO", "SIC", true, 99999999);
    addValidChild("BILLERINFO", "PHONE", true, 99999999);
    addValidChild("BILLERINFO", "PAYMENTINSTRUMENTS", false, 1);
    addValidChild("BILLERINFO", "ACCTFORMAT", false, 1);
    addValidChild("BILLERINFO", "ACCTEDITMASK", false, 1);
    addValidChild("BILLERINFO", "HELPMESSAGE", false, 1);
    addValidChild("BILLERINFO", "RESTRICT", false, 1);
    addValidChild("BILLERINFO", "LOGO", false, 1);
    addValidChild("BILLERINFO", "VALIDATE", false, 1);
    addValidChild("BILLERINFO", "BILLERINFOURL", false, 1);

    // -------------------------------------------------- <PAYMENTINSTRUMENTS> ----------------------------------------------
    initTag("PAYMENTINSTRUMENTS", 30000, 99999999, null);
    addValidChild("PAYMENTINSTRUMENTS", "PAYMENTINSTRUMENT", true, 9999999);

    // -------------------------------------------------- <PAYMENTINSTRUMENT> -----------------------------------------------
    initTag("PAYMENTINSTRUMENT", 30000, 99999999, null);
    addValidChild("PAYMENTINSTRUMENT", "PMTINSTRUMENTTYPE", true, 99999999);
    addValidChild("PAYMENTINSTRUMENT", "BRAND", false, 1);

    // -------------------------------------------------- <PMTINSTRUMENTTYPE> -----------------------------------------------
    initTag("PMTINSTRUMENTTYPE", 30001, 99999999, null);

    // -------------------------------------------------- <BRAND> -----------------------------------------------------------
    initTag("BRAND", 30001, 32, null);

    // -------------------------------------------------- <ACCTFORMAT> ------------------------------------------------------
    initTag("ACCTFORMAT", 30001, 255, null);

    // -------------------------------------------------- <ACCTEDITMASK> ----------------------------------------------------
    initTag("ACCTEDITMASK", 30001, 255, null);

    // -------------------------------------------------- <HELPMESSAGE> -----------------------------------------------------
    initTag("HELPMESSAGE", 30001, 255, null);

    // -------------------------------------------------- <RESTRICT> --------------------------------------------------------
    initTag("RESTRICT", 30001, 255, null);

    // -------------------------------------------------- <LOGO> ------------------------------------------------------------
    initTag("LOGO", 30001, 255, null);

    // -------------------------------------------------- <VALIDATE> --------------------------------------------------------
    initTag("VALIDATE", 30001, 255, null);

    // -------------------------------------------------- <BILLERINFOURL> ---------------------------------------------------
    initTag("BILLERINFOURL", 30001, 255, null);

    // -------------------------------------------------- <PRESDLVMSGSRSV1> -------------------------------------------------
    initTag("PRESDLVMSGSRSV1", 30000, 99999999, null);
    addValidChild("PRESDLVMSGSRSV1", "PRESLISTTRNRS", true, 99999999);
    addValidChild("PRESDLVMSGSRSV1", "PRESGRPACCTINFOTRNRS", true, 99999999);
    addValidChild("PRESDLVMSGSRSV1", "PRESDETAILTRNRS", true, 99999999);
    addValidChild("PRESDLVMSGSRSV1", "BILLTBLSTRUCTTRNRS", true, 99999999);
    addValidChild("PRESDLVMSGSRSV1", "PRESNOTIFYTRNRS", true, 99999999);
    addValidChild("PRESDLVMSGSRSV1", "PRESMAILSYNCRS", true, 99999999);
    addValidChild("PRESDLVMSGSRSV1", "PRESMAILTRNRS", true, 999999);

    // -------------------------------------------------- <PRESLISTTRNRS> ---------------------------------------------------
    initTag("PRESLISTTRNRS", 30000, 99999999, null);
    addValidChild("PRESLISTTRNRS", "TRNUID", true, 99999999);
    addValidChild("PRESLISTTRNRS", "STATUS", true, 99999999);
    addValidChild("PRESLISTTRNRS", "CLTCOOKIE", false, 1);
    addValidChild("PRESLISTTRNRS", "PRESLISTRS", true, 99999999);

    // -------------------------------------------------- <PRESLISTRS> ------------------------------------------------------
    initTag("PRESLISTRS", 30000, 99999999, null);
    addValidChild("PRESLISTRS", "BILLPUB", true, 99999999);
    addValidChild("PRESLISTRS", "USERID", true, 99999999);
    addValidChild("PRESLISTRS", "DTSTART", true, 99999999);
    addValidChild("PRESLISTRS", "DTEND", true, 99999999);
    addValidChild("PRESLISTRS", "PRESLIST", false, 1);

    // -------------------------------------------------- <PRESLIST> --------------------------------------------------------
    initTag("PRESLIST", 30000, 99999999, null);
    addValidChild("PRESLIST", "PRESBILLINFO", false, 9999999);

    // -------------------------------------------------- <PRESBILLINFO> ----------------------------------------------------
    initTag("PRESBILLINFO", 30000, 99999999, null);
    addValidChild("PRESBILLINFO", "BILLID", true, 99999999);
    addValidChild("PRESBILLINFO", "PRESACCTFROM", true, 99999999);
    addValidChild("PRESBILLINFO", "PAYEEID2", false, 1);
    addValidChild("PRESBILLINFO", "BILLREFINFO", false, 1);
    addValidChild("PRESBILLINFO", "AMTDUE", true, 99999999);
    addValidChild("PRESBILLINFO", "MINAMTDUE", false, 1);
    addValidChild("PRESBILLINFO", "DTPMTDUE", true, 99999999);
    addValidChild("PRESBILLINFO", "DTBILL", true, 99999999);
    addValidChild("PRESBILLINFO", "DTOPEN", false, 1);
    addValidChild("PRESBILLINFO", "DTCLOSE", false, 1);
    addValidChild("PRESBILLINFO", "PREVBAL", false, 1);
    addValidChild("PRESBILLINFO", "ACTIVITY", false, 1);
    addValidChild("PRESBILLINFO", "ACCTBAL", false, 1);
    addValidChild("PRESBILLINFO", "INVOICE", false, 1);
    addValidChild("PRESBILLINFO", "NOTIFYDESIRED", true, 99999999);
    addValidChild("PRESBILLINFO", "STMNTIMAGE", false, 1);
    addValidChild("PRESBILLINFO", "DETAILAVAILABLE", true, 99999999);
    addValidChild("PRESBILLINFO", "PRESDETAIL", true, 99999999);

    // -------------------------------------------------- <AMTDUE> ---------------------------------------------------------
    initTag("AMTDUE", 30005, 99999999, null);

    // -------------------------------------------------- <MINAMTDUE> -------------------------------------------------------
    initTag("MINAMTDUE", 30005, 99999999, null);

    // -------------------------------------------------- <DTBILL> ----------------------------------------------------------
    initTag("DTBILL", 30003, 99999999, null);

    // -------------------------------------------------- <PREVBAL> ---------------------------------------------------------
    initTag("PREVBAL", 30005, 99999999, null);

    // -------------------------------------------------- <ACTIVITY> --------------------------------------------------------
    initTag("ACTIVITY", 30005, 99999999, null);

    // -------------------------------------------------- <ACCTBAL> ---------------------------------------------------------
    initTag("ACCTBAL", 30005, 99999999, null);

    // -------------------------------------------------- <NOTIFYDESIRED> ---------------------------------------------------
    initTag("NOTIFYDESIRED", 30004, 99999999, null);

    // -------------------------------------------------- <STMNTIMAGE> ------------------------------------------------------
    initTag("STMNTIMAGE", 30000, 99999999, null);
    addValidChild("STMNTIMAGE", "IMAGEURL", true, 99999999);
    addValidChild("STMNTIMAGE", "PREFETCHURL", false, 1);
    addValidChild("STMNTIMAGE", "DTEXPIRE", false, 1);

    // -------------------------------------------------- <IMAGEURL> --------------------------------------------------------
    initTag("IMAGEURL", 30001, 255, null);

    // -------------------------------------------------- <PREFETCHURL> -----------------------------------------------------
    initTag("PREFETCHURL", 30001, 255, null);

    // -------------------------------------------------- <DETAILAVAILABLE> ---------------------------------------------------
    initTag("DETAILAVAILABLE", 30004, 99999999, null);

    // -------------------------------------------------- <PRESDETAIL> -------------------------------------------------------
    initTag("PRESDETAIL", 30000, 99999999, null);
    addValidChild("PRESDETAIL", "BILLID", true, 99999999);
    addValidChild("PRESDETAIL", "PRESACCTFROM", false, 1);
    addValidChild("PRESDETAIL", "BILLDETAILTABLE", false, 9999999);

    // -------------------------------------------------- <BILLDETAILTABLE> -------------------------------------------------
    initTag("BILLDETAILTABLE", 30000, 99999999, null);
    addValidChild("BILLDETAILTABLE", "TABLENAME", true, 99999999);
    addValidChild("BILLDETAILTABLE", "BILLDETAILTABLETYPE", true, 99999999);
    addValidChild("BILLDETAILTABLE", "BILLDETAILROW", false, 9999999);

    // -------------------------------------------------- <TABLENAME> -------------------------------------------------------
    initTag("TABLENAME", 30001, 32, null);

    // -------------------------------------------------- <BILLDETAILROW> ---------------------------------------------------
    initTag("BILLDETAILROW", 30000, 99999999, null);
    addValidChild("BILLDETAILROW", "C", true, 99999999);
    addValidChild("BILLDETAILROW", "N", false, 999999);
    
    // -------------------------------------------------- <C> -------------------------------------------------------
    initTag("C", 30001, 255, null);
    
    // -------------------------------------------------- <N> --------------------------------------------------------
    initTag("N", 30001, 99999999, null);

    // -------------------------------------------------- <PRESGRPACCTINFOTRNRS> --------------------------------------------
    initTag("PRESGRPACCTINFOTRNRS", 30000, 99999999, null);
    addValidChild("PRESGRPACCTINFOTRNRS", "TRNUID", true, 99999999);
    addValidChild("PRESGRPACCTINFOTRNRS", "STATUS", true, 99999999);
    addValidChild("PRESGRPACCTINFOTRNRS", "CLTCOOKIE", false, 1);
    addValidChild("PRESGRPACCTINFOTRNRS", "ACCTINFORS", true, 99999999);

    // -------------------------------------------------- <PRESDETAILTRNRS> -------------------------------------------------
    initTag("PRESDETAILTRNRS", 30000, 99999999, null);
    addValidChild("PRESDETAILTRNRS", "TRNUID", true, 99999999);
    addValidChild("PRESDETAILTRNRS", "STATUS", true, 99999999);
    addValidChild("PRESDETAILTRNRS", "CLTCOOKIE", false, 1);
    addValidChild("PRESDETAILTRNRS", "PRESDETAILRS", true, 99999999);

    // -------------------------------------------------- <PRESDETAILRS> ----------------------------------------------------
    initTag("PRESDETAILRS", 30000, 99999999, null);
    addValidChild("PRESDETAILRS", "PRESDETAIL", false, 9999999);

    // -------------------------------------------------- <BILLTBLSTRUCTTRNRS> ----------------------------------------------
    initTag("BILLTBLSTRUCTTRNRS", 30000, 99999999, null);
    addValidChild("BILLTBLSTRUCTTRNRS", "TRNUID", true, 99999999);
    addValidChild("BILLTBLSTRUCTTRNRS", "STATUS", true, 99999999);
    addValidChild("BILLTBLSTRUCTTRNRS", "CLTCOOKIE", false, 1);
    addValidChild("BILLTBLSTRUCTTRNRS", "BILLTBLSTRUCTRS", true, 99999999);

    // -------------------------------------------------- <BILLTBLSTRUCTRS> -------------------------------------------------
    initTag("BILLTBLSTRUCTRS", 30000, 99999999, null);
    addValidChild("BILLTBLSTRUCTRS", "BILLID", true, 99999999);
    addValidChild("BILLTBLSTRUCTRS", "BILLDETAILTABLETYPE", true, 99999999);
    addValidChild("BILLTBLSTRUCTRS", "COLDEF", false, 9999999);

    // -------------------------------------------------- <COLDEF> ----------------------------------------------------------
    initTag("COLDEF", 30000, 99999999, null);
    addValidChild("COLDEF", "COLNAME", true, 99999999);
    addValidChild("COLDEF", "COLTYPE", true, 99999999);
    
    // -------------------------------------------------- <COLNAME> ---------------------------------------------------------
    initTag("COLNAME", 30001, 99999999, null);
    
    // -------------------------------------------------- <COLTYPE> ---------------------------------------------------------
    initTag("COLTYPE", 30001, 99999999, null);

    // -------------------------------------------------- <PRESNOTIFYTRNRS> -------------------------------------------------
    initTag("PRESNOTIFYTRNRS", 30000, 99999999, null);
    addValidChild("PRESNOTIFYTRNRS", "TRNUID", true, 99999999);
    addValidChild("PRESNOTIFYTRNRS", "STATUS", true, 99999999);
    addValidChild("PRESNOTIFYTRNRS", "CLTCOOKIE", false, 1);
    addValidChild("PRESNOTIFYTRNRS", "PRESNOTIFYRS", true, 99999999);

    // -------------------------------------------------- <PRESNOTIFYRS> ----------------------------------------------------
    initTag("PRESNOTIFYRS", 30000, 99999999, null);
    addValidChild("PRESNOTIFYRS", "PRESDELIVERYID", false, 9999999);

    // -------------------------------------------------- <PRESMAILSYNCRS> --------------------------------------------------
    initTag("PRESMAILSYNCRS", 30000, 99999999, null);
    addValidChild("PRESMAILSYNCRS", "TOKEN", true, 99999999);
    addValidChild("PRESMAILSYNCRS", "TOKEN2", true, 99999999);
    addValidChild("PRESMAILSYNCRS", "LOSTSYNC", false, 1);
    addValidChild("PRESMAILSYNCRS", "SYNCERROR", false, 1);
    addValidChild("PRESMAILSYNCRS", "PRESMAILTRNRS", false, 9999999);

    // -------------------------------------------------- <PRESMAILTRNRS> ---------------------------------------------------
    initTag("PRESMAILTRNRS", 30000, 99999999, null);
    addValidChild("PRESMAILTRNRS", "TRNUID", true, 99999999);
    addValidChild("PRESMAILTRNRS", "STATUS", true, 99999999);
    addValidChild("PRESMAILTRNRS", "CLTCOOKIE", false, 1);
    addValidChild("PRESMAILTRNRS", "PRESMAILRS", true, 99999999);

    // -------------------------------------------------- <PRESMAILRS> ------------------------------------------------------
    initTag("PRESMAILRS", 30000, 99999999, null);
    addValidChild("PRESMAILRS", "PRESACCTFROM", true, 99999999);
    addValidChild("PRESMAILRS", "MAIL", true, 99999999);

    // -------------------------------------------------- <PROFMSGSRSV1> ----------------------------------------------------
    initTag("PROFMSGSRSV1", 30000, 99999999, null);
    addValidChild("PROFMSGSRSV1", "PROFTRNRS", true, 999999);

    // -------------------------------------------------- <PROFTRNRS> -------------------------------------------------------
    initTag("PROFTRNRS", 30000, 99999999, null);
    addValidChild("PROFTRNRS", "TRNUID", true, 99999999);
    addValidChild("PROFTRNRS", "STATUS", true, 99999999);
    addValidChild("PROFTRNRS", "CLTCOOKIE", false, 1);
    addValidChild("PROFTRNRS", "PROFRS", false, 1);

    // -------------------------------------------------- <PROFRS> ----------------------------------------------------------
    initTag("PROFRS", 30000, 99999999, null);
    addValidChild("PROFRS", "MSGSETLIST", true, 99999999);
    addValidChild("PROFRS", "SIGNONINFOLIST", true, 99999999);
    addValidChild("PROFRS", "DTPROFUP", true, 99999999);
    addValidChild("PROFRS", "FINAME", true, 99999999);
    addValidChild("PROFRS", "ADDR1", true, 99999999);
    addValidChild("PROFRS", "ADDR2", true, 99999999);
    addValidChild("PROFRS", "ADDR3", false, 1);
    addValidChild("PROFRS", "CITY", true, 99999999);
    addValidChild("PROFRS", "STATE", true, 99999999);
    addValidChild("PROFRS", "POSTALCODE", true, 99999999);
    addValidChild("PROFRS", "COUNTRY", true, 99999999);
    addValidChild("PROFRS", "CSPHONE", false, 1);
    addValidChild("PROFRS", "TSPHONE", false, 1);
    addValidChild("PROFRS", "FAXPHONE", false, 1);
    addValidChild("PROFRS", "URL", true, 99999999);
    addValidChild("PROFRS", "URL2", false, 1);
    addValidChild("PROFRS", "URLGETREDIRECT", false, 1);
    addValidChild("PROFRS", "EMAIL", false, 1);

    // -------------------------------------------------- <MSGSETLIST> ------------------------------------------------------
    initTag("MSGSETLIST", 30000, 99999999, null);
    addValidChild("MSGSETLIST", "SIGNONMSGSET", true, 99999999);
    addValidChild("MSGSETLIST", "SIGNUPMSGSET", false, 1);
    addValidChild("MSGSETLIST", "BANKMSGSET", false, 1);
    addValidChild("MSGSETLIST", "CREDITCARDMSGSET", false, 1);
    addValidChild("MSGSETLIST", "INVSTMTMSGSET", false, 1);
    addValidChild("MSGSETLIST", "INTERXFERMSGSET", false, 1);
    addValidChild("MSGSETLIST", "WIREXFERMSGSET", false, 1);
    addValidChild("MSGSETLIST", "BILLPAYMSGSET", false, 1);
    addValidChild("MSGSETLIST", "EMAILMSGSET", false, 1);
    addValidChild("MSGSETLIST", "SECLISTMSGSET", false, 1);
    addValidChild("MSGSETLIST", "PRESDIRMSGSET", false, 1);
    addValidChild("MSGSETLIST", "PRESDLVMSGSET", false, 1);
    addValidChild("MSGSETLIST", "PROFMSGSET", false, 999999);

    // -------------------------------------------------- <SIGNONMSGSET> -----------------------------------------------------
    initTag("SIGNONMSGSET", 30000, 99999999, null);
    addValidChild("SIGNONMSGSET", "SIGNONMSGSETV1", false, 1);
    addValidChild("SIGNONMSGSET", "SIGNONMSGSETV2", false, 1);

    // -------------------------------------------------- <SIGNONMSGSETV1> ---------------------------------------------------
    initTag("SIGNONMSGSETV1", 30000, 99999999, null);
    addValidChild("SIGNONMSGSETV1", "MSGSETCORE", true, 99999999);

    // -------------------------------------------------- <MSGSETCORE> ------------------------------------------------------
    initTag("MSGSETCORE", 30000, 99999999, null);
    addValidChild("MSGSETCORE", "VER", true, 99999999);
    addValidChild("MSGSETCORE", "URL", true, 99999999);
    addValidChild("MSGSETCORE", "URL2", true, 99999999);
    addValidChild("MSGSETCORE", "OFXSEC", true, 99999999);
    addValidChild("MSGSETCORE", "TRANSPSEC", true, 99999999);
    addValidChild("MSGSETCORE", "SIGNONREALM", true, 99999999);
    addValidChild("MSGSETCORE", "LANGUAGE", true, 9999999);
    addValidChild("MSGSETCORE", "COUNTRY", false, 9999999);
    addValidChild("MSGSETCORE", "SYNCMODE", true, 99999999);
    addValidChild("MSGSETCORE", "RESPFILEER", true, 99999999);
    addValidChild("MSGSETCORE", "SPNAME", false, 1);

    // -------------------------------------------------- <VER> -------------------------------------------------------------
    initTag("VER", 30001, 99999999, null);
    
    // -------------------------------------------------- <OFXSEC> ----------------------------------------------------------
    initTag("OFXSEC", 30001, 99999999, null);
    
    // -------------------------------------------------- <TRANSPSEC> -------------------------------------------------------
    initTag("TRANSPSEC", 30004, 99999999, null);
    
    // -------------------------------------------------- <SIGNONREALM> -----------------------------------------------------
    initTag("SIGNONREALM", 30001, 32, null);
    
    // -------------------------------------------------- <SYNCMODE> --------------------------------------------------------
    initTag("SYNCMODE", 30001, 4, null);
    
    // -------------------------------------------------- <RESPFILEER> ------------------------------------------------------
    initTag("RESPFILEER", 30004, 99999999, null);
    
    // -------------------------------------------------- <SPNAME> ----------------------------------------------------------
    initTag("SPNAME", 30001, 99999999, null);

    // -------------------------------------------------- <SIGNONMSGSETV2> ----------------------------------------------------
    initTag("SIGNONMSGSETV2", 30000, 99999999, null);
    addValidChild("SIGNONMSGSETV2", "MSGSETCORE", true, 99999999);

    // -------------------------------------------------- <SIGNUPMSGSET> ----------------------------------------------------
    initTag("SIGNUPMSGSET", 30000, 99999999, null);
    addValidChild("SIGNUPMSGSET", "SIGNUPMSGSETV1", false, 1);
    addValidChild("SIGNUPMSGSET", "SIGNUPMSGSETV2", false, 1);

    // -------------------------------------------------- <SIGNUPMSGSETV1> --------------------------------------------------
    initTag("SIGNUPMSGSETV1", 30000, 99999999, null);
    addValidChild("SIGNUPMSGSETV1", "MSGSETCORE", true, 99999999);
    addValidChild("SIGNUPMSGSETV1", "CLIENTENROLL", true, 99999999);
    addValidChild("SIGNUPMSGSETV1", "WEBENROLL", true, 99999999);
    addValidChild("SIGNUPMSGSETV1", "OTHERENROLL", true, 99999999);
    addValidChild("SIGNUPMSGSETV1", "CHGUSERINFO", true, 99999999);
    addValidChild("SIGNUPMSGSETV1", "AVAILACCTS", true, 99999999);
    addValidChild("SIGNUPMSGSETV1", "CLIENTACTREQ", true, 99999999);

    // -------------------------------------------------- <CLIENTENROLL> ----------------------------------------------------
    initTag("CLIENTENROLL", 30000, 99999999, null);
    addValidChild("CLIENTENROLL", "ACCTREQUIRED", true, 99999999);

    // -------------------------------------------------- <ACCTREQUIRED> ----------------------------------------------------
    initTag("ACCTREQUIRED", 30004, 99999999, null);

    // -------------------------------------------------- <WEBENROLL> -------------------------------------------------------
    initTag("WEBENROLL", 30000, 99999999, null);
    addValidChild("WEBENROLL", "URL", true, 99999999);
    addValidChild("WEBENROLL", "URL2", true, 99999999);

    // -------------------------------------------------- <OTHERENROLL> ----------------------------------------------------
    initTag("OTHERENROLL", 30000, 99999999, null);
    addValidChild("OTHERENROLL", "MESSAGE", true, 99999999);
    addValidChild("OTHERENROLL", "MESSAGE2", true, 99999999);

    // -------------------------------------------------- <CHGUSERINFO> ----------------------------------------------------
    initTag("CHGUSERINFO", 30004, 99999999, null);

    // -------------------------------------------------- <AVAILACCTS> ----------------------------------------------------
    initTag("AVAILACCTS", 30004, 99999999, null);

    // -------------------------------------------------- <CLIENTACTREQ> ----------------------------------------------------
    initTag("CLIENTACTREQ", 30004, 99999999, null);

    // -------------------------------------------------- <SIGNUPMSGSETV2> ----------------------------------------------------
    initTag("SIGNUPMSGSETV2", 30000, 99999999, null);
    addValidChild("SIGNUPMSGSETV2", "MSGSETCORE", true, 99999999);
    addValidChild("SIGNUPMSGSETV2", "CLIENTENROLL", true, 99999999);
    addValidChild("SIGNUPMSGSETV2", "WEBENROLL", true, 99999999);
    addValidChild("SIGNUPMSGSETV2", "OTHERENROLL", true, 99999999);
    addValidChild("SIGNUPMSGSETV2", "CHGUSERINFO", true, 99999999);
    addValidChild("SIGNUPMSGSETV2", "AVAILACCTS", true, 99999999);
    addValidChild("SIGNUPMSGSETV2", "CLIENTACTREQ", true, 99999999);
    addValidChild("SIGNUPMSGSETV2", "PREAUTH", true, 99999999);

    // -------------------------------------------------- <PREAUTH> ---------------------------------------------------------
    initTag("PREAUTH", 30004, 99999999, null);

    // -------------------------------------------------- <BANKMSGSET> -------------------------------------------------------
    initTag("BANKMSGSET", 30000, 99999999, null);
    addValidChild("BANKMSGSET", "BANKMSGSETV1", false, 1);
    addValidChild("BANKMSGSET", "BANKMSGSETV2", false, 1);

    // -------------------------------------------------- <BANKMSGSETV1> -----------------------------------------------------
    initTag("BANKMSGSETV1", 30000, 99999999, null);
    addValidChild("BANKMSGSETV1", "MSGSETCORE", true, 99999999);
    addValidChild("BANKMSGSETV1", "INVALIDACCTTYPE", false, 9999999);
    addValidChild("BANKMSGSETV1", "CLOSINGAVAIL", true, 99999999);
    addValidChild("BANKMSGSETV1", "XFERPROF", false, 1);
    addValidChild("BANKMSGSETV1", "STPCHKPROF", false, 1);
    addValidChild("BANKMSGSETV1", "EMAILPROF", true, 99999999);

    // -------------------------------------------------- <INVALIDACCTTYPE> -------------------------------------------------
    initTag("INVALIDACCTTYPE", 30001, 99999999, new String[]{"CHECKING", "SAVINGS", "MONEYMRKT", "CREDITLINE"});

    // -------------------------------------------------- <CLOSINGAVAIL> ----------------------------------------------------
    initTag("CLOSINGAVAIL", 30004, 99999999, null);

    // -------------------------------------------------- <XFERPROF> --------------------------------------------------------
    initTag("XFERPROF", 30000, 99999999, null);
    addValidChild("XFERPROF", "PROCDAYSOFF", false, 9999999);
    addValidChild("XFERPROF", "PROCENDTM", true, 99999999);
    addValidChild("XFERPROF", "CANSCHED", true, 99999999);
    addValidChild("XFERPROF", "CANRECUR", true, 99999999);
    addValidChild("XFERPROF", "CANMODXFERS", true, 99999999);
    addValidChild("XFERPROF", "CANMODMDLS", true, 99999999);
    addValidChild("XFERPROF", "MODELWND", true, 99999999);
    addValidChild("XFERPROF", "DAYSWITH", true, 99999999);
    addValidChild("XFERPROF", "DFLTDAYSTOPAY", true, 99999999);

    // -------------------------------------------------- <PROCDAYSOFF> -----------------------------------------------------
    initTag("PROCDAYSOFF", 30001, 99999999, new String[]{"SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY"});

    // -------------------------------------------------- <PROCENDTM> -------------------------------------------------------
    initTag("PROCENDTM", 30001, 99999999, null);

    // -------------------------------------------------- <CANSCHED> --------------------------------------------------------
    initTag("CANSCHED", 30004, 99999999, null);
    
    // -------------------------------------------------- <CANRECUR> --------------------------------------------------------
    initTag("CANRECUR", 30004, 99999999, null);
    
    // -------------------------------------------------- <CANMODXFERS> -----------------------------------------------------
    initTag("CANMODXFERS", 30004, 99999999, null);
    
    // -------------------------------------------------- <CANMODMDLS> ------------------------------------------------------
    initTag("CANMODMDLS", 30004, 99999999, null);
    
    // -------------------------------------------------- <MODELWND> --------------------------------------------------------
    initTag("MODELWND", 30001, 99999999, null);
    
    // -------------------------------------------------- <DAYSWITH> --------------------------------------------------------
    initTag("DAYSWITH", 30001, 99999999, null);
    
    // -------------------------------------------------- <DFLTDAYSTOPAY> ---------------------------------------------------
    initTag("DFLTDAYSTOPAY", 30001, 99999999, null);

    // -------------------------------------------------- <STPCHKPROF> ------------------------------------------------------
    initTag("STPCHKPROF", 30000, 99999999, null);
    addValidChild("STPCHKPROF", "PROCDAYSOFF", false, 9999999);
    addValidChild("STPCHKPROF", "PROCENDTM", true, 99999999);
    addValidChild("STPCHKPROF", "CANUSERANGE", true, 99999999);
    addValidChild("STPCHKPROF", "CANUSEDESC", true, 99999999);
    addValidChild("STPCHKPROF", "STPCHKFEE", true, 99999999);

    // -------------------------------------------------- <CANUSERANGE> -----------------------------------------------------
    initTag("CANUSERANGE", 30004, 99999999, null);

    // -------------------------------------------------- <CANUSEDESC> ------------------------------------------------------
    initTag("CANUSEDESC", 30004, 99999999, null);

    // -------------------------------------------------- <STPCHKFEE> -------------------------------------------------------
    initTag("STPCHKFEE", 30005, 99999999, null);

    // -------------------------------------------------- <EMAILPROF> -------------------------------------------------------
    initTag("EMAILPROF", 30000, 99999999, null);
    addValidChild("EMAILPROF", "CANEMAIL", true, 99999999);
    addValidChild("EMAILPROF", "CANNOTIFY", true, 99999999);

    // -------------------------------------------------- <CANEMAIL> --------------------------------------------------------
    initTag("CANEMAIL", 30004, 99999999, null);

    // -------------------------------------------------- <CANNOTIFY> -------------------------------------------------------
    initTag("CANNOTIFY", 30004, 99999999, null);

    // -------------------------------------------------- <BANKMSGSETV2> -----------------------------------------------------
    initTag("BANKMSGSETV2", 30000, 99999999, null);
    addValidChild("BANKMSGSETV2", "MSGSETCORE", true, 99999999);
    addValidChild("BANKMSGSETV2", "INVALIDACCTTYPE2", false, 9999999);
    addValidChild("BANKMSGSETV2", "CLOSINGAVAIL", true, 99999999);
    addValidChild("BANKMSGSETV2", "XFERPROF", false, 1);
    addValidChild("BANKMSGSETV2", "STPCHKPROF", false, 1);
    addValidChild("BANKMSGSETV2", "EMAILPROF", true, 99999999);

    // -------------------------------------------------- <INVALIDACCTTYPE2> ------------------------------------------------
    initTag("INVALIDACCTTYPE2", 30001, 99999999, null);

    // -------------------------------------------------- <CREDITCARDMSGSET> -------------------------------------------------
    initTag("CREDITCARDMSGSET", 30000, 99999999, null);
    addValidChild("CREDITCARDMSGSET", "CREDITCARDMSGSETV1", false, 1);
    addValidChild("CREDITCARDMSGSET", "CREDITCARDMSGSETV2", false, 1);

    // -------------------------------------------------- <CREDITCARDMSGSETV1> -----------------------------------------------
    initTag("CREDITCARDMSGSETV1", 30000, 99999999, null);
    addValidChild("CREDITCARDMSGSETV1", "MSGSETCORE", true, 99999999);
    addValidChild("CREDITCARDMSGSETV1", "CLOSINGAVAIL", true, 99999999);

    // -------------------------------------------------- <CREDITCARDMSGSETV2> -----------------------------------------------
    initTag("CREDITCARDMSGSETV2", 30000, 99999999, null);
    addValidChild("CREDITCARDMSGSETV2", "MSGSETCORE", true, 99999999);
    addValidChild("CREDITCARDMSGSETV2", "CLOSINGAVAIL", true, 99999999);

    // -------------------------------------------------- <INVSTMTMSGSET> -------------------------------------------------
    initTag("INVSTMTMSGSET", 30000, 99999999, null);
    addValidChild("INVSTMTMSGSET", "INVSTMTMSGSETV1", false, 1);
    addValidChild("INVSTMTMSGSET", "INVSTMTMSGSETV2", false, 1);

    // -------------------------------------------------- <INVSTMTMSGSETV1> -----------------------------------------------
    initTag("INVSTMTMSGSETV1", 30000, 99999999, null);
    addValidChild("INVSTMTMSGSETV1", "MSGSETCORE", true, 99999999);
    addValidChild("INVSTMTMSGSETV1", "TRANDNLD", true, 99999999);
    addValidChild("INVSTMTMSGSETV1", "OODNLD", true, 99999999);
    addValidChild("INVSTMTMSGSETV1", "POSDNLD", true, 99999999);
    addValidChild("INVSTMTMSGSETV1", "BALDNLD", true, 99999999);
    addValidChild("INVSTMTMSGSETV1", "CANEMAIL", true, 99999999);

    // -------------------------------------------------- <TRANDNLD> --------------------------------------------------------
    initTag("TRANDNLD", 30004, 99999999, null);

    // -------------------------------------------------- <OODNLD> ----------------------------------------------------------
    initTag("OODNLD", 30004, 99999999, null);
    
    // -------------------------------------------------- <POSDNLD> ---------------------------------------------------------
    initTag("POSDNLD", 30004, 99999999, null);
    
    // -------------------------------------------------- <BALDNLD> ---------------------------------------------------------
    initTag("BALDNLD", 30004, 99999999, null);

    // -------------------------------------------------- <INVSTMTMSGSETV2> ---------------------------------------------------
    initTag("INVSTMTMSGSETV2", 30000, 99999999, null);
    addValidChild("INVSTMTMSGSETV2", "MSGSETCORE", true, 99999999);
    addValidChild("INVSTMTMSGSETV2", "TRANDNLD", true, 99999999);
    addValidChild("INVSTMTMSGSETV2", "OODNLD", true, 99999999);
    addValidChild("INVSTMTMSGSETV2", "POSDNLD", true, 99999999);
    addValidChild("INVSTMTMSGSETV2", "BALDNLD", true, 99999999);
    addValidChild("INVSTMTMSGSETV2", "CANEMAIL", true, 99999999);

    // -------------------------------------------------- <INTERXFERMSGSET> ---------------------------------------------------
    initTag("INTERXFERMSGSET", 30000, 99999999, null);
    addValidChild("INTERXFERMSGSET", "INTERXFERMSGSETV1", false, 1);
    addValidChild("INTERXFERMSGSET", "INTERXFERMSGSETV2", false, 1);

    // -------------------------------------------------- <INTERXFERMSGSETV1> -------------------------------------------------
    initTag("INTERXFERMSGSETV1", 30000, 99999999, null);
    addValidChild("INTERXFERMSGSETV1", "MSGSETCORE", true, 99999999);
    addValidChild("INTERXFERMSGSETV1", "XFERPROF", true, 99999999);
    addValidChild("INTERXFERMSGSETV1", "CANBILLPAY", true, 99999999);
    addValidChild("INTERXFERMSGSETV1", "CANCELWND", true, 99999999);
    addValidChild("INTERXFERMSGSETV1", "DOMXFERFEE", true, 99999999);
    addValidChild("INTERXFERMSGSETV1", "INTLXFERFEE", true, 99999999);

    // -------------------------------------------------- <CANBILLPAY> ------------------------------------------------------
    initTag("CANBILLPAY", 30004, 99999999, null);
    
    // -------------------------------------------------- <CANCELWND> ------------------------------------------------------
    initTag("CANCELWND", 30001, 99999999, null);

    // -------------------------------------------------- <DOMXFERFEE> -----------------------------------------------------
    initTag("DOMXFERFEE", 30005, 99999999, null);
    
    // -------------------------------------------------- <INTLXFERFEE> ----------------------------------------------------
    initTag("INTLXFERFEE", 30005, 99999999, null);

    // -------------------------------------------------- <INTERXFERMSGSETV2> -------------------------------------------------
    initTag("INTERXFERMSGSETV2", 30000, 99999999, null);
    addValidChild("INTERXFERMSGSETV2", "MSGSETCORE", true, 99999999);
    addValidChild("INTERXFERMSGSETV2", "XFERPROF", true, 99999999);
    addValidChild("INTERXFERMSGSETV2", "CANBILLPAY", true, 99999999);
    addValidChild("INTERXFERMSGSETV2", "CANCELWND", true, 99999999);
    addValidChild("INTERXFERMSGSETV2", "DOMXFERFEE", true, 99999999);
    addValidChild("INTERXFERMSGSETV2", "INTLXFERFEE", true, 99999999);
    addValidChild("INTERXFERMSGSETV2", "CANMULTI", true, 99999999);

    // -------------------------------------------------- <CANMULTI> --------------------------------------------------------
    initTag("CANMULTI", 30004, 99999999, null);

    // -------------------------------------------------- <WIREXFERMSGSET> ------------------------------------------------
    initTag("WIREXFERMSGSET", 30000, 99999999, null);
    addValidChild("WIREXFERMSGSET", "WIREXFERMSGSETV1", false, 1);
    addValidChild("WIREXFERMSGSET", "WIREXFERMSGSETV2", false, 1);

    // -------------------------------------------------- <WIREXFERMSGSETV1> --------------------------------------------------
    initTag("WIREXFERMSGSETV1", 30000, 99999999, null);
    addValidChild("WIREXFERMSGSETV1", "MSGSETCORE", true, 99999999);
    addValidChild("WIREXFERMSGSETV1", "PROCDAYSOFF", false, 9999999);
    addValidChild("WIREXFERMSGSETV1", "PROCENDTM", true, 99999999);
    addValidChild("WIREXFERMSGSETV1", "CANSCHED", true, 99999999);
    addValidChild("WIREXFERMSGSETV1", "DOMXFERFEE", true, 99999999);
    addValidChild("WIREXFERMSGSETV1", "INTLXFERFEE", true, 99999999);

    // -------------------------------------------------- <WIREXFERMSGSETV2> --------------------------------------------------
    initTag("WIREXFERMSGSETV2", 30000, 99999999, null);
    addValidChild("WIREXFERMSGSETV2", "MSGSETCORE", true, 99999999);
    addValidChild("WIREXFERMSGSETV2", "PROCDAYSOFF", false, 9999999);
    addValidChild("WIREXFERMSGSETV2", "PROCENDTM", true, 99999999);
    addValidChild("WIREXFERMSGSETV2", "CANSCHED", true, 99999999);
    addValidChild("WIREXFERMSGSETV2", "DOMXFERFEE", true, 99999999);
    addValidChild("WIREXFERMSGSETV2", "INTLXFERFEE", true, 99999999);

    // -------------------------------------------------- <BILLPAYMSGSET> ---------------------------------------------------
    initTag("BILLPAYMSGSET", 30000, 99999999, null);
    addValidChild("BILLPAYMSGSET", "BILLPAYMSGSETV1", false, 1);
    addValidChild("BILLPAYMSGSET", "BILLPAYMSGSETV2", false, 1);

    // -------------------------------------------------- <BILLPAYMSGSETV1> -------------------------------------------------
    initTag("BILLPAYMSGSETV1", 30000, 99999999, null);
    addValidChild("BILLPAYMSGSETV1", "MSGSETCORE", true, 99999999);
    addValidChild("BILLPAYMSGSETV1", "DAYSWITH", true, 99999999);
    addValidChild("BILLPAYMSGSETV1", "DFLTDAYSTOPAY", true, 99999999);
    addValidChild("BILLPAYMSGSETV1", "XFERDAYSWITH", true, 99999999);
    addValidChild("BILLPAYMSGSETV1", "XFERDFLTDAYSTOPAY", true, 99999999);
    addValidChild("BILLPAYMSGSETV1", "PROCDAYSOFF", false, 9999999);
    addValidChild("BILLPAYMSGSETV1", "PROCENDTM", true, 99999999);
    addValidChild("BILLPAYMSGSETV1", "MODELWND", true, 99999999);
    addValidChild("BILLPAYMSGSETV1", "POSTPROCWND", true, 99999999);
    addValidChild("BILLPAYMSGSETV1", "STSVIAMODS", true, 99999999);
    addValidChild("BILLPAYMSGSETV1", "PMTBYADDR", true, 99999999);
    addValidChild("BILLPAYMSGSETV1", "PMTBYXFER", true, 99999999);
    addValidChild("BILLPAYMSGSETV1", "PMTBYPAYEEID", true, 99999999);
    addValidChild("BILLPAYMSGSETV1", "CANADDPAYEE", true, 99999999);
    addValidChild("BILLPAYMSGSETV1", "HASEXTDPMT", true, 99999999);
    addValidChild("BILLPAYMSGSETV1", "CANMODPMTS", true, 99999999);
    addValidChild("BILLPAYMSGSETV1", "CANMODMDLS", true, 99999999);
    addValidChild("BILLPAYMSGSETV1", "DIFFFIRSTPMT", true, 99999999);
    addValidChild("BILLPAYMSGSETV1", "DIFFLASTPMT", true, 99999999);

    // -------------------------------------------------- <XFERDAYSWITH> ----------------------------------------------------
    initTag("XFERDAYSWITH", 30001, 99999999, null);
    
    // -------------------------------------------------- <XFERDFLTDAYSTOPAY> -----------------------------------------------
    initTag("XFERDFLTDAYSTOPAY", 30001, 99999999, null);
    
    // -------------------------------------------------- <POSTPROCWND> -----------------------------------------------------
    initTag("POSTPROCWND", 30001, 99999999, null);
    
    // -------------------------------------------------- <STSVIAMODS> ------------------------------------------------------
    initTag("STSVIAMODS", 30004, 99999999, null);
    
    // -------------------------------------------------- <PMTBYADDR> -------------------------------------------------------
    initTag("PMTBYADDR", 30004, 99999999, null);
    
    // -------------------------------------------------- <PMTBYXFER> -------------------------------------------------------
    initTag("PMTBYXFER", 30004, 99999999, null);
    
    // -------------------------------------------------- <PMTBYPAYEEID> ----------------------------------------------------
    initTag("PMTBYPAYEEID", 30004, 99999999, null);
    
    // -------------------------------------------------- <CANADDPAYEE> ------------------------------------------------
    initTag("CANADDPAYEE", 30004, 99999999, null);
    
    // -------------------------------------------------- <HASEXTDPMT> ------------------------------------------------
    initTag("HASEXTDPMT", 30004, 99999999, null);
    
    // -------------------------------------------------- <CANMODPMTS> ------------------------------------------------
    initTag("CANMODPMTS", 30004, 99999999, null);
    
    // -------------------------------------------------- <DIFFFIRSTPMT> ----------------------------------------------
    initTag("DIFFFIRSTPMT", 30004, 99999999, null);
    
    // -------------------------------------------------- <DIFFLASTPMT> -----------------------------------------------
    initTag("DIFFLASTPMT", 30004, 99999999, null);

    // -------------------------------------------------- <BILLPAYMSGSETV2> -------------------------------------------------
    initTag("BILLPAYMSGSETV2", 30000, 99999999, null);
    addValidChild("BILLPAYMSGSETV2", "MSGSETCORE", true, 99999999);
    addValidChild("BILLPAYMSGSETV2", "DAYSWITH", true, 99999999);
    addValidChild("BILLPAYMSGSETV2", "DFLTDAYSTOPAY", true, 99999999);
    addValidChild("BILLPAYMSGSETV2", "XFERDAYSWITH", true, 99999999);
    addValidChild("BILLPAYMSGSETV2", "XFERDFLTDAYSTOPAY", true, 99999999);
    addValidChild("BILLPAYMSGSETV2", "PROCDAYSOFF", false, 9999999);
    addValidChild("BILLPAYMSGSETV2", "PROCENDTM", true, 99999999);
    addValidChild("BILLPAYMSGSETV2", "MODELWND", true, 99999999);
    addValidChild("BILLPAYMSGSETV2", "POSTPROCWND", true, 99999999);
    addValidChild("BILLPAYMSGSETV2", "STSVIAMODS", true, 99999999);
    addValidChild("BILLPAYMSGSETV2", "PMTBYADDR", true, 99999999);
    addValidChild("BILLPAYMSGSETV2", "PMTBYXFER", true, 99999999);
    addValidChild("BILLPAYMSGSETV2", "PMTBYPAYEEID", true, 99999999);
    addValidChild("BILLPAYMSGSETV2", "CANADDPAYEE", true, 99999999);
    addValidChild("BILLPAYMSGSETV2", "HASEXTDPMT", true, 99999999);
    addValidChild("BILLPAYMSGSETV2", "CANMODPMTS", true, 99999999);
    addValidChild("BILLPAYMSGSETV2", "CANMODMDLS", true, 99999999);
    addValidChild("BILLPAYMSGSETV2", "DIFFFIRSTPMT", true, 99999999);
    addValidChild("BILLPAYMSGSETV2", "DIFFLASTPMT", true, 99999999);
    addValidChild("BILLPAYMSGSETV2", "NEEDTANPMT", true, 99999999);
    addValidChild("BILLPAYMSGSETV2", "NEEDTANPAYEE", true, 99999999);
    addValidChild("BILLPAYMSGSETV2", "SUPPORTDTAVAIL", true, 99999999);

    // -------------------------------------------------- <NEEDTANPMT> ------------------------------------------------------
    initTag("NEEDTANPMT", 30004, 99999999, null);
    
    // -------------------------------------------------- <NEEDTANPAYEE> ----------------------------------------------------
    initTag("NEEDTANPAYEE", 30004, 99999999, null);
    
    // -------------------------------------------------- <SUPPORTDTAVAIL> --------------------------------------------------
    initTag("SUPPORTDTAVAIL", 30004, 99999999, null);

    // -------------------------------------------------- <EMAILMSGSET> -----------------------------------------------------
    initTag("EMAILMSGSET", 30000, 99999999, null);
    addValidChild("EMAILMSGSET", "EMAILMSGSETV1", false, 1);
    addValidChild("EMAILMSGSET", "EMAILMSGSETV2", false, 1);

    // -------------------------------------------------- <EMAILMSGSETV1> ---------------------------------------------------
    initTag("EMAILMSGSETV1", 30000, 99999999, null);
    addValidChild("EMAILMSGSETV1", "MSGSETCORE", true, 99999999);
    addValidChild("EMAILMSGSETV1", "MAILSUP", true, 99999999);
    addValidChild("EMAILMSGSETV1", "GETMIMESUP", true, 99999999);

    // -------------------------------------------------- <MAILSUP> ---------------------------------------------------------
    initTag("MAILSUP", 30004, 99999999, null);
    
    // -------------------------------------------------- <GETMIMESUP> ---------------------------------------------------------
    initTag("GETMIMESUP", 30004, 99999999, null);

    // -------------------------------------------------- <EMAILMSGSETV2> ---------------------------------------------------
    initTag("EMAILMSGSETV2", 30000, 99999999, null);
    addValidChild("EMAILMSGSETV2", "MSGSETCORE", true, 99999999);
    addValidChild("EMAILMSGSETV2", "MAILSUP", true, 99999999);
    addValidChild("EMAILMSGSETV2", "GETMIMESUP", true, 99999999);

    // -------------------------------------------------- <SECLISTMSGSET> ---------------------------------------------------
    initTag("SECLISTMSGSET", 30000, 99999999, null);
    addValidChild("SECLISTMSGSET", "SECLISTMSGSETV1", false, 1);
    addValidChild("SECLISTMSGSET", "SECLISTMSGSETV2", false, 1);

    // -------------------------------------------------- <SECLISTMSGSETV1> -------------------------------------------------
    initTag("SECLISTMSGSETV1", 30000, 99999999, null);
    addValidChild("SECLISTMSGSETV1", "MSGSETCORE", true, 99999999);
    addValidChild("SECLISTMSGSETV1", "SECLISTRQDNLD", true, 99999999);

    // -------------------------------------------------- <SECLISTRQDNLD> ---------------------------------------------------
    initTag("SECLISTRQDNLD", 30004, 99999999, null);

    // -------------------------------------------------- <SECLISTMSGSETV2> -------------------------------------------------
    initTag("SECLISTMSGSETV2", 30000, 99999999, null);
    addValidChild("SECLISTMSGSETV2", "MSGSETCORE", true, 99999999);
    addValidChild("SECLISTMSGSETV2", "SECLISTRQDNLD", true, 99999999);

    // -------------------------------------------------- <PRESDIRMSGSET> --------------------------------------------------
    initTag("PRESDIRMSGSET", 30000, 99999999, null);
    addValidChild("PRESDIRMSGSET", "PRESDIRMSGSETV1", true, 99999999);
    
    // -------------------------------------------------- <PRESDIRMSGSETV1> ------------------------------------------------
    initTag("PRESDIRMSGSETV1", 30000, 99999999, null);
    addValidChild("PRESDIRMSGSETV1", "MSGSETCORE", true, 99999999);
    addValidChild("PRESDIRMSGSETV1", "PRESDIRPROF", false, 1);
    
    // -------------------------------------------------- <PRESDIRPROF> ------------------------------------------------
    initTag("PRESDIRPROF", 30000, 99999999, null);
    addValidChild("PRESDIRPROF", "PROCDAYSOFF", false, 1);
    addValidChild("PRESDIRPROF", "CANSUPPORTIMAGES", true, 99999999);
    addValidChild("PRESDIRPROF", "PROCENDTM", true, 99999999);
    
    // -------------------------------------------------- <CANSUPPORTIMAGES> ----------------------------------------------
    initTag("CANSUPPORTIMAGES", 30004, 99999999, null);
    
    // -------------------------------------------------- <PRESDLVMSGSET> -------------------------------------------------
    initTag("PRESDLVMSGSET", 30000, 99999999, null);
    addValidChild("PRESDLVMSGSET", "PRESDLVMSGSETV1", true, 99999999);
    
    // -------------------------------------------------- <PRESDLVMSGSETV1> -------------------------------------------------
    initTag("PRESDLVMSGSETV1", 30000, 99999999, null);
    addValidChild("PRESDLVMSGSETV1", "MSGSETCORE", true, 99999999);
    addValidChild("PRESDLVMSGSETV1", "PRESDLVPROF", false, 1);
    addValidChild("PRESDLVMSGSETV1", "EMAILPROF", true, 99999999);
    
    // -------------------------------------------------- <PRESDLVPROF> ----------------------------------------------------
    initTag("PRESDLVPROF", 30000, 99999999, null);
    addValidChild("PRESDLVPROF", "GROUPID", true, 99999999);
    addValidChild("PRESDLVPROF", "PROCDAYSOFF", false, 1);
    addValidChild("PRESDLVPROF", "CANSUPPORTIMAGES", true, 99999999);
    addValidChild("PRESDLVPROF", "PROCENDTM", true, 99999999);

    // -------------------------------------------------- <PROFMSGSET> -----------------------------------------------------
    initTag("PROFMSGSET", 30000, 99999999, null);
    addValidChild("PROFMSGSET", "PROFMSGSETV1", false, 1);
    addValidChild("PROFMSGSET", "PROFMSGSETV2", false, 1);
    
    // -------------------------------------------------- <PROFMSGSETV1> ---------------------------------------------------
    initTag("PROFMSGSETV1", 30000, 99999999, null);
    addValidChild("PROFMSGSETV1", "MSGSETCORE", true, 99999999);
    
    // -------------------------------------------------- <PROFMSGSETV2> ---------------------------------------------------
    initTag("PROFMSGSETV2", 30000, 99999999, null);
    addValidChild("PROFMSGSETV2", "MSGSETCORE", true, 99999999);

    // -------------------------------------------------- <SIGNONINFOLIST> -------------------------------------------------
    initTag("SIGNONINFOLIST", 30000, 99999999, null);
    addValidChild("SIGNONINFOLIST", "SIGNONINFO", false, 9999999);

    // -------------------------------------------------- <SIGNONINFO> ------------------------------------------------------
    initTag("SIGNONINFO", 30000, 99999999, null);
    addValidChild("SIGNONINFO", "SIGNONREALM", true, 99999999);
    addValidChild("SIGNONINFO", "MIN", true, 99999999);
    addValidChild("SIGNONINFO", "MAX", true, 99999999);
    addValidChild("SIGNONINFO", "CHARTYPE", true, 99999999);
    addValidChild("SIGNONINFO", "CASESEN", true, 99999999);
    addValidChild("SIGNONINFO", "SPECIAL", true, 99999999);
    addValidChild("SIGNONINFO", "SPACES", true, 99999999);
    addValidChild("SIGNONINFO", "PINCH", true, 99999999);
    addValidChild("SIGNONINFO", "CHGPINFIRST", true, 99999999);
    addValidChild("SIGNONINFO", "PWTYPE", false, 1);

    // -------------------------------------------------- <MIN> -------------------------------------------------------------
    initTag("MIN", 30001, 6, null);
   
    // -------------------------------------------------- <MAX> -------------------------------------------------------------
    initTag("MAX", 30001, 6, null);

    // -------------------------------------------------- <CHARTYPE> --------------------------------------------------------
    initTag("CHARTYPE", 30001, 99999999, null);
    
    // -------------------------------------------------- <CASESEN> ---------------------------------------------------------
    initTag("CASESEN", 30004, 99999999, null);
    
    // -------------------------------------------------- <SPECIAL> ---------------------------------------------------------
    initTag("SPECIAL", 30004, 99999999, null);
    
    // -------------------------------------------------- <SPACES> ----------------------------------------------------------
    initTag("SPACES", 30004, 99999999, null);
    
    // -------------------------------------------------- <PINCH> -----------------------------------------------------------
    initTag("PINCH", 30004, 99999999, null);
    
    // -------------------------------------------------- <CHGPINFIRST> -----------------------------------------------------
    initTag("CHGPINFIRST", 30004, 99999999, null);
    
    // -------------------------------------------------- <PWTYPE> ----------------------------------------------------------
    initTag("PWTYPE", 30001, 99999999, null);

    // -------------------------------------------------- <FINAME> ----------------------------------------------------------
    initTag("FINAME", 30001, 32, null);
    
    // -------------------------------------------------- <CSPHONE> ---------------------------------------------------------
    initTag("CSPHONE", 30001, 32, null);
    
    // -------------------------------------------------- <TSPHONE> ---------------------------------------------------------
    initTag("TSPHONE", 30001, 32, null);
    
    // -------------------------------------------------- <FAXPHONE> --------------------------------------------------------
    initTag("FAXPHONE", 30001, 32, null);
    
    // -------------------------------------------------- <URLGETREDIRECT> --------------------------------------------------------
    initTag("URLGETREDIRECT", 30004, 99999999, null);

    // -------------------------------------------------- <PROFMSGSRSV2> --------------------------------------------------------
    initTag("PROFMSGSRSV2", 30000, 99999999, null);
    addValidChild("PROFMSGSRSV2", "PROFTRNRS", true, 999999);
  }

  // Maps OFX status codes to a severity level and to a human-readable status message.
  @Override
  public final int getStatusSeverity(int code) {

    switch (code) {
      case 0:
      case 1:
      case 10000:
      case 13000:
      case 15000:
        return 0;

      case 12250:
      case 12251:
      case 12252:
      case 12253:
      case 12254:
        return 1;

      case 2000:
      case 2001:
      case 2002:
      case 2003:
      case 2004:
      case 2005:
      case 2006:
      case 2007:
      case 2008:
      case 2009:
      case 2010:
      case 2011:
      case 2012:
      case 2014:
      case 2015:
      case 2016:
      case 2017:
      case 2018:
      case 2019:
      case 2020:
      case 2021:
      case 2022:
      case 2023:
      case 2024:
      case 2025:
      case 2026:
      case 10500:
      case 10501:
      case 10502:
      case 10503:
      case 10504:
      case 10505:
      case 10506:
      case 10507:
      case 10508:
      case 10509:
      case 10510:
      case 10511:
      case 10512:
      case 10513:
      case 10514:
      case 10515:
      case 10516:
      case 10517:
      case 10518:
      case 10519:
      case 10520:
      case 10600:
      case 12500:
      case 13500:
      case 13501:
      case 13502:
      case 13503:
      case 15500:
      case 15501:
      case 15502:
      case 15503:
      case 15504:
      case 15505:
      case 16500:
      case 16501:
      case 16502:
      case 16503:
        return 2;
    }


    return 2;
  }


  @Override
  public final String getStatusMessage(int code) {

    switch (code) {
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
        return "Unknown mail To: ";

      case 16502:
        return "Invalid URL ";

      case 16503:
        return "Unable to get URL ";
    }


    return "Unknown error";
  }
}
