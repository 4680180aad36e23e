/*
 * Builds the table of OFX tags this class knows, entirely inside one constructor. Each tag name is
 * passed to initTag with a numeric code, a size figure and either null or an array of strings.
 * Each parent is then linked to its children through addValidChild, with a flag and a count. The
 * calls run top-down: first OFX, then every request message set, then every response message set,
 * so a parent usually names children whose own initTag comes further down. Shared tags such as
 * USERID, BANKACCTFROM or TRNAMT are registered at one place and named under many parents. Two
 * switch methods map a numeric status code to a severity level and to a message text, and both
 * cover the same set of codes.
 */
package com.pelnovia.apps.md.controller.olb.ofx;

/**
 * Sets up the OFX message tree. The constructor registers each tag with its value type,
 * length limit and any allowed values, and lists the valid child tags for each aggregate.
 */
public class OFXInfo102 extends OFXInfo {
    /**
     * Every initTag and addValidChild call runs in this constructor, so the whole table exists
     * once an instance is built. The calls come in blocks. Each block starts with initTag for a
     * parent, then lists that parent's children with addValidChild, then calls initTag for any of
     * those children not registered earlier. A tag shared by many parents, such as TRNUID, is
     * registered in the first block that uses it. Later blocks only name it as a child, so its
     * code and figures are set at that one place.
     */
    public OFXInfo102() {
        // OFX is the root. Its children are the eleven request message sets followed by the eleven
        // response message sets. In each half the first child, the signon set, is passed true with
        // 99999999, and every other set is passed false with 1. The sets are registered further
        // down in the same order they are listed here, request sets first.
        initTag("OFX",0x7530,99999999,null);
        addValidChild("OFX","SIGNONMSGSRQV1",true,99999999);
        addValidChild("OFX","SIGNUPMSGSRQV1",false,1);
        addValidChild("OFX","BANKMSGSRQV1",false,1);
        addValidChild("OFX","CREDITCARDMSGSRQV1",false,1);
        addValidChild("OFX","INVSTMTMSGSRQV1",false,1);
        addValidChild("OFX","INTERXFERMSGSRQV1",false,1);
        addValidChild("OFX","WIREXFERMSGSRQV1",false,1);
        addValidChild("OFX","BILLPAYMSGSRQV1",false,1);
        addValidChild("OFX","EMAILMSGSRQV1",false,1);
        addValidChild("OFX","SECLISTMSGSRQV1",false,1);
        addValidChild("OFX","PROFMSGSRQV1",false,1);
        // The response half mirrors the request half name for name, with RS in place of RQ. A new
        // message set therefore needs one entry in each half here, plus its own block in each half
        // further down.
        addValidChild("OFX","SIGNONMSGSRSV1",true,99999999);
        addValidChild("OFX","SIGNUPMSGSRSV1",false,1);
        addValidChild("OFX","BANKMSGSRSV1",false,1);
        addValidChild("OFX","CREDITCARDMSGSRSV1",false,1);
        addValidChild("OFX","INVSTMTMSGSRSV1",false,1);
        addValidChild("OFX","INTERXFERMSGSRSV1",false,1);
        addValidChild("OFX","WIREXFERMSGSRSV1",false,1);
        addValidChild("OFX","BILLPAYMSGSRSV1",false,1);
        addValidChild("OFX","EMAILMSGSRSV1",false,1);
        addValidChild("OFX","SECLISTMSGSRSV1",false,1);
        addValidChild("OFX","PROFMSGSRSV1",false,1);
        // In the signon request set, SONRQ is passed true with 99999999, and the PIN change and
        // challenge transactions are passed false with 1. This is the same split the root uses
        // between the signon set and its siblings.
        initTag("SIGNONMSGSRQV1",0x7530,99999999,null);
        addValidChild("SIGNONMSGSRQV1","SONRQ",true,99999999);
        addValidChild("SIGNONMSGSRQV1","PINCHTRNRQ",false,1);
        addValidChild("SIGNONMSGSRQV1","CHALLENGETRNRQ",false,1);
        // SONRQ lists ten children: seven with true, 99999999, and GENUSERKEY, FI and SESSCOOKIE
        // with false, 1. USERKEY is true here but false, 1 under SONRS. The flag belongs to the
        // parent-child pair, not to the tag.
        initTag("SONRQ",0x7530,99999999,null);
        addValidChild("SONRQ","DTCLIENT",true,99999999);
        addValidChild("SONRQ","USERID",true,99999999);
        addValidChild("SONRQ","USERPASS",true,99999999);
        addValidChild("SONRQ","USERKEY",true,99999999);
        addValidChild("SONRQ","GENUSERKEY",false,1);
        addValidChild("SONRQ","LANGUAGE",true,99999999);
        addValidChild("SONRQ","FI",false,1);
        addValidChild("SONRQ","SESSCOOKIE",false,1);
        addValidChild("SONRQ","APPID",true,99999999);
        addValidChild("SONRQ","APPVER",true,99999999);
        // DTCLIENT is registered with 0x7533, the code every DT-prefixed tag in this table gets,
        // along with TSKEYEXPIRE and PROCENDTM. Text fields such as USERID use 0x7531, APPVER uses
        // 0x7532 like CODE and NINSTS, and GENUSERKEY uses 0x7534.
        initTag("DTCLIENT",0x7533,99999999,null);
        // USERID, with figure 32, is named under SONRQ, PINCHRQ, CHALLENGERQ, ENROLLRQ, MAIL,
        // PINCHRS, CHALLENGERS and ENROLLRS. Changing this single call changes it for all eight
        // parents.
        initTag("USERID",0x7531,32,null);
        // USERPASS and NEWUSERPASS, registered further down under PINCHRQ, both take 171. They are
        // separate registrations, so editing one figure does not move the other.
        initTag("USERPASS",0x7531,171,null);
        initTag("USERKEY",0x7531,64,null);
        initTag("GENUSERKEY",0x7534,99999999,null);
        // LANGUAGE takes 3, the same figure as COUNTRY, CURDEF and CURSYM. Besides SONRQ it is a
        // child of SONRS and MSGSETCORE, so this one figure bounds all three uses.
        initTag("LANGUAGE",0x7531,3,null);
        // FI is nested under both SONRQ and SONRS. ORG is required as true, 99999999 and FID is
        // false, 1; both leaves take 32.
        initTag("FI",0x7530,99999999,null);
        addValidChild("FI","ORG",true,99999999);
        addValidChild("FI","FID",false,1);
        initTag("ORG",0x7531,32,null);
        initTag("FID",0x7531,32,null);
        // SESSCOOKIE takes 1000 and APPID 5. SESSCOOKIE is also a child of SONRS, so the response
        // side shares these figures.
        initTag("SESSCOOKIE",0x7531,1000,null);
        initTag("APPID",0x7531,5,null);
        initTag("APPVER",0x7532,99999999,null);
        // PINCHTRNRQ is the first transaction wrapper. It lists TRNUID as true, CLTCOOKIE and TAN
        // as false, 1, then the wrapped request as true. Every TRNRQ block further down starts
        // with these three entries in this order, so a change to the wrapper shape must be
        // repeated in each block.
        initTag("PINCHTRNRQ",0x7530,99999999,null);
        addValidChild("PINCHTRNRQ","TRNUID",true,99999999);
        addValidChild("PINCHTRNRQ","CLTCOOKIE",false,1);
        addValidChild("PINCHTRNRQ","TAN",false,1);
        addValidChild("PINCHTRNRQ","PINCHRQ",true,99999999);
        // TRNUID takes 99999999, CLTCOOKIE 32 and TAN 80. All three are registered only here.
        // TRNUID and CLTCOOKIE are reused by every request and response wrapper, and TAN only by
        // the request wrappers.
        initTag("TRNUID",0x7531,99999999,null);
        initTag("CLTCOOKIE",0x7531,32,null);
        initTag("TAN",0x7531,80,null);
        // PINCHRQ reuses the USERID registered earlier, so NEWUSERPASS is the only new leaf in
        // this block.
        initTag("PINCHRQ",0x7530,99999999,null);
        addValidChild("PINCHRQ","USERID",true,99999999);
        addValidChild("PINCHRQ","NEWUSERPASS",true,99999999);
        initTag("NEWUSERPASS",0x7531,171,null);
        // CHALLENGERQ pairs USERID with an optional FICERTID. CHALLENGERS on the response side
        // lists FICERTID as true, 99999999, so the same leaf is optional in one parent and
        // required in the other.
        initTag("CHALLENGETRNRQ",0x7530,99999999,null);
        addValidChild("CHALLENGETRNRQ","TRNUID",true,99999999);
        addValidChild("CHALLENGETRNRQ","CLTCOOKIE",false,1);
        addValidChild("CHALLENGETRNRQ","TAN",false,1);
        addValidChild("CHALLENGETRNRQ","CHALLENGERQ",true,99999999);
        initTag("CHALLENGERQ",0x7530,99999999,null);
        addValidChild("CHALLENGERQ","USERID",true,99999999);
        addValidChild("CHALLENGERQ","FICERTID",false,1);
        initTag("FICERTID",0x7531,99999999,null);
        // All six signup children are true, but ACCTSYNCRQ, the last one, is passed 999999 rather
        // than 99999999. The final child of BANKMSGSRQV1, CREDITCARDMSGSRQV1, INVSTMTMSGSRQV1 and
        // PROFMSGSRQV1 gets the same 999999.
        initTag("SIGNUPMSGSRQV1",0x7530,99999999,null);
        addValidChild("SIGNUPMSGSRQV1","ENROLLTRNRQ",true,99999999);
        addValidChild("SIGNUPMSGSRQV1","ACCTINFOTRNRQ",true,99999999);
        addValidChild("SIGNUPMSGSRQV1","CHGUSERINFOTRNRQ",true,99999999);
        addValidChild("SIGNUPMSGSRQV1","CHGUSERINFOSYNCRQ",true,99999999);
        addValidChild("SIGNUPMSGSRQV1","ACCTTRNRQ",true,99999999);
        addValidChild("SIGNUPMSGSRQV1","ACCTSYNCRQ",true,999999);
        // ENROLLTRNRQ follows the wrapper pattern set by PINCHTRNRQ, with ENROLLRQ as the wrapped
        // request.
        initTag("ENROLLTRNRQ",0x7530,99999999,null);
        addValidChild("ENROLLTRNRQ","TRNUID",true,99999999);
        addValidChild("ENROLLTRNRQ","CLTCOOKIE",false,1);
        addValidChild("ENROLLTRNRQ","TAN",false,1);
        addValidChild("ENROLLTRNRQ","ENROLLRQ",true,99999999);
        // ENROLLRQ lists twenty children. ADDR3, USERID and INVACCTFROM are false, 1, and all the
        // others, including both BANKACCTFROM and CCACCTFROM, are true. The run from FIRSTNAME to
        // EMAIL is repeated for CHGUSERINFORQ and CHGUSERINFORS, where every entry except ADDR1
        // and ADDR2 becomes false, 1.
        initTag("ENROLLRQ",0x7530,99999999,null);
        addValidChild("ENROLLRQ","FIRSTNAME",true,99999999);
        addValidChild("ENROLLRQ","MIDDLENAME",true,99999999);
        addValidChild("ENROLLRQ","LASTNAME",true,99999999);
        addValidChild("ENROLLRQ","ADDR1",true,99999999);
        addValidChild("ENROLLRQ","ADDR2",true,99999999);
        addValidChild("ENROLLRQ","ADDR3",false,1);
        addValidChild("ENROLLRQ","CITY",true,99999999);
        addValidChild("ENROLLRQ","STATE",true,99999999);
        addValidChild("ENROLLRQ","POSTALCODE",true,99999999);
        addValidChild("ENROLLRQ","COUNTRY",true,99999999);
        addValidChild("ENROLLRQ","DAYPHONE",true,99999999);
        addValidChild("ENROLLRQ","EVEPHONE",true,99999999);
        addValidChild("ENROLLRQ","EMAIL",true,99999999);
        addValidChild("ENROLLRQ","USERID",false,1);
        addValidChild("ENROLLRQ","TAXID",true,99999999);
        addValidChild("ENROLLRQ","SECURITYNAME",true,99999999);
        addValidChild("ENROLLRQ","DATEBIRTH",true,99999999);
        addValidChild("ENROLLRQ","BANKACCTFROM",true,99999999);
        addValidChild("ENROLLRQ","CCACCTFROM",true,99999999);
        addValidChild("ENROLLRQ","INVACCTFROM",false,1);
        // Name and address leaves take 32, except STATE at 5, POSTALCODE at 11, COUNTRY at 3 and
        // EMAIL at 80. The same leaves are reused by the CHGUSERINFO blocks, EXTBANKDESC, PAYEE
        // and PROFRS, so an edit here moves the figure for all of them.
        initTag("FIRSTNAME",0x7531,32,null);
        initTag("MIDDLENAME",0x7531,32,null);
        initTag("LASTNAME",0x7531,32,null);
        initTag("ADDR1",0x7531,32,null);
        initTag("ADDR2",0x7531,32,null);
        initTag("ADDR3",0x7531,32,null);
        initTag("CITY",0x7531,32,null);
        initTag("STATE",0x7531,5,null);
        initTag("POSTALCODE",0x7531,11,null);
        initTag("COUNTRY",0x7531,3,null);
        initTag("DAYPHONE",0x7531,32,null);
        initTag("EVEPHONE",0x7531,32,null);
        initTag("EMAIL",0x7531,80,null);
        initTag("TAXID",0x7531,32,null);
        initTag("SECURITYNAME",0x7531,32,null);
        // DATEBIRTH uses the date code 0x7533 like the other DT-prefixed tags, even though its
        // name does not start with DT.
        initTag("DATEBIRTH",0x7533,99999999,null);
        // BANKACCTFROM requires BANKID, ACCTID and ACCTTYPE, with BRANCHID and ACCTKEY as false,
        // 1. BANKACCTTO further down lists the same five children with the same flags and counts,
        // so the two blocks have to be kept in step.
        initTag("BANKACCTFROM",0x7530,99999999,null);
        addValidChild("BANKACCTFROM","BANKID",true,99999999);
        addValidChild("BANKACCTFROM","BRANCHID",false,1);
        addValidChild("BANKACCTFROM","ACCTID",true,99999999);
        addValidChild("BANKACCTFROM","ACCTTYPE",true,99999999);
        addValidChild("BANKACCTFROM","ACCTKEY",false,1);
        // BANKID, BRANCHID, ACCTID and ACCTKEY all take 22. ACCTID is also a child of every card
        // and investment account aggregate, so 22 bounds the account number in each of those
        // forms.
        initTag("BANKID",0x7531,22,null);
        initTag("BRANCHID",0x7531,22,null);
        initTag("ACCTID",0x7531,22,null);
        // ACCTTYPE takes 99999999 with a four-string array. The same four strings are written out
        // again as a separate literal for INVALIDACCTTYPE under BANKMSGSETV1, so a new account
        // type has to be added to both arrays.
        initTag("ACCTTYPE",0x7531,99999999,new String[]{"CHECKING","SAVINGS","MONEYMRKT","CREDITLINE"});
        initTag("ACCTKEY",0x7531,22,null);
        // The card account form has only ACCTID and an optional ACCTKEY. INVACCTFROM pairs
        // BROKERID with ACCTID. Each FROM form has a TO twin with identical children, registered
        // under SVCADD.
        initTag("CCACCTFROM",0x7530,99999999,null);
        addValidChild("CCACCTFROM","ACCTID",true,99999999);
        addValidChild("CCACCTFROM","ACCTKEY",false,1);
        initTag("INVACCTFROM",0x7530,99999999,null);
        addValidChild("INVACCTFROM","BROKERID",true,99999999);
        addValidChild("INVACCTFROM","ACCTID",true,99999999);
        // BROKERID takes 22, the same figure as the bank account identifiers.
        initTag("BROKERID",0x7531,22,null);
        // ACCTINFORQ carries a single required DTACCTUP. That date is reused as an optional child
        // of SONRS and a required child of ACCTINFORS.
        initTag("ACCTINFOTRNRQ",0x7530,99999999,null);
        addValidChild("ACCTINFOTRNRQ","TRNUID",true,99999999);
        addValidChild("ACCTINFOTRNRQ","CLTCOOKIE",false,1);
        addValidChild("ACCTINFOTRNRQ","TAN",false,1);
        addValidChild("ACCTINFOTRNRQ","ACCTINFORQ",true,99999999);
        initTag("ACCTINFORQ",0x7530,99999999,null);
        addValidChild("ACCTINFORQ","DTACCTUP",true,99999999);
        initTag("DTACCTUP",0x7533,99999999,null);
        // CHGUSERINFOTRNRQ wraps CHGUSERINFORQ, whose children are all false, 1 except ADDR1 and
        // ADDR2.
        initTag("CHGUSERINFOTRNRQ",0x7530,99999999,null);
        addValidChild("CHGUSERINFOTRNRQ","TRNUID",true,99999999);
        addValidChild("CHGUSERINFOTRNRQ","CLTCOOKIE",false,1);
        addValidChild("CHGUSERINFOTRNRQ","TAN",false,1);
        addValidChild("CHGUSERINFOTRNRQ","CHGUSERINFORQ",true,99999999);
        initTag("CHGUSERINFORQ",0x7530,99999999,null);
        addValidChild("CHGUSERINFORQ","FIRSTNAME",false,1);
        addValidChild("CHGUSERINFORQ","MIDDLENAME",false,1);
        addValidChild("CHGUSERINFORQ","LASTNAME",false,1);
        addValidChild("CHGUSERINFORQ","ADDR1",true,99999999);
        addValidChild("CHGUSERINFORQ","ADDR2",true,99999999);
        addValidChild("CHGUSERINFORQ","ADDR3",false,1);
        addValidChild("CHGUSERINFORQ","CITY",false,1);
        addValidChild("CHGUSERINFORQ","STATE",false,1);
        addValidChild("CHGUSERINFORQ","POSTALCODE",false,1);
        addValidChild("CHGUSERINFORQ","COUNTRY",false,1);
        addValidChild("CHGUSERINFORQ","DAYPHONE",false,1);
        addValidChild("CHGUSERINFORQ","EVEPHONE",false,1);
        addValidChild("CHGUSERINFORQ","EMAIL",false,1);
        // This is the first sync request. It lists TOKEN, TOKENONLY, REFRESH and REJECTIFMISSING,
        // all true, then the wrapped transaction as false with 9999999. Every SYNCRQ block further
        // down opens with the same four entries, and some then add an account aggregate or mail
        // flags before the wrapped transaction.
        initTag("CHGUSERINFOSYNCRQ",0x7530,99999999,null);
        addValidChild("CHGUSERINFOSYNCRQ","TOKEN",true,99999999);
        addValidChild("CHGUSERINFOSYNCRQ","TOKENONLY",true,99999999);
        addValidChild("CHGUSERINFOSYNCRQ","REFRESH",true,99999999);
        addValidChild("CHGUSERINFOSYNCRQ","REJECTIFMISSING",true,99999999);
        addValidChild("CHGUSERINFOSYNCRQ","CHGUSERINFOTRNRQ",false,9999999);
        // TOKEN takes 32, and the other three sync fields use 0x7534. All four are registered only
        // here and reused by every sync request.
        initTag("TOKEN",0x7531,32,null);
        initTag("TOKENONLY",0x7534,99999999,null);
        initTag("REFRESH",0x7534,99999999,null);
        initTag("REJECTIFMISSING",0x7534,99999999,null);
        // ACCTTRNRQ follows the same wrapper pattern, with ACCTRQ as the wrapped request.
        initTag("ACCTTRNRQ",0x7530,99999999,null);
        addValidChild("ACCTTRNRQ","TRNUID",true,99999999);
        addValidChild("ACCTTRNRQ","CLTCOOKIE",false,1);
        addValidChild("ACCTTRNRQ","TAN",false,1);
        addValidChild("ACCTTRNRQ","ACCTRQ",true,99999999);
        // ACCTRQ lists SVCADD, SVCCHG, SVCDEL and SVC, all true. ACCTRS on the response side
        // repeats these four and adds SVCSTATUS.
        initTag("ACCTRQ",0x7530,99999999,null);
        addValidChild("ACCTRQ","SVCADD",true,99999999);
        addValidChild("ACCTRQ","SVCCHG",true,99999999);
        addValidChild("ACCTRQ","SVCDEL",true,99999999);
        addValidChild("ACCTRQ","SVC",true,99999999);
        // SVCADD names only the TO forms, SVCCHG names both FROM and TO forms, and SVCDEL names
        // only the FROM forms. Each account TO aggregate is registered inside this block.
        initTag("SVCADD",0x7530,99999999,null);
        addValidChild("SVCADD","BANKACCTTO",true,99999999);
        addValidChild("SVCADD","CCACCTTO",true,99999999);
        addValidChild("SVCADD","INVACCTTO",true,99999999);
        initTag("BANKACCTTO",0x7530,99999999,null);
        addValidChild("BANKACCTTO","BANKID",true,99999999);
        addValidChild("BANKACCTTO","BRANCHID",false,1);
        addValidChild("BANKACCTTO","ACCTID",true,99999999);
        addValidChild("BANKACCTTO","ACCTTYPE",true,99999999);
        addValidChild("BANKACCTTO","ACCTKEY",false,1);
        initTag("CCACCTTO",0x7530,99999999,null);
        addValidChild("CCACCTTO","ACCTID",true,99999999);
        addValidChild("CCACCTTO","ACCTKEY",false,1);
        initTag("INVACCTTO",0x7530,99999999,null);
        addValidChild("INVACCTTO","BROKERID",true,99999999);
        addValidChild("INVACCTTO","ACCTID",true,99999999);
        // SVCCHG lists all six account aggregates as true, three FROM forms then three TO forms.
        // All six are registered earlier in this constructor.
        initTag("SVCCHG",0x7530,99999999,null);
        addValidChild("SVCCHG","BANKACCTFROM",true,99999999);
        addValidChild("SVCCHG","CCACCTFROM",true,99999999);
        addValidChild("SVCCHG","INVACCTFROM",true,99999999);
        addValidChild("SVCCHG","BANKACCTTO",true,99999999);
        addValidChild("SVCCHG","CCACCTTO",true,99999999);
        addValidChild("SVCCHG","INVACCTTO",true,99999999);
        initTag("SVCDEL",0x7530,99999999,null);
        addValidChild("SVCDEL","BANKACCTFROM",true,99999999);
        addValidChild("SVCDEL","CCACCTFROM",true,99999999);
        addValidChild("SVCDEL","INVACCTFROM",true,99999999);
        // SVC is text with a three-string array. It sits under both ACCTRQ and ACCTRS.
        initTag("SVC",0x7531,99999999,new String[]{"BANKSVC","BPSVC","INVSVC"});
        // ACCTSYNCRQ has the four sync entries followed directly by ACCTTRNRQ, with no account
        // aggregate between them.
        initTag("ACCTSYNCRQ",0x7530,99999999,null);
        addValidChild("ACCTSYNCRQ","TOKEN",true,99999999);
        addValidChild("ACCTSYNCRQ","TOKENONLY",true,99999999);
        addValidChild("ACCTSYNCRQ","REFRESH",true,99999999);
        addValidChild("ACCTSYNCRQ","REJECTIFMISSING",true,99999999);
        addValidChild("ACCTSYNCRQ","ACCTTRNRQ",false,9999999);
        // The bank request set has ten children, all true. The last one, RECINTRASYNCRQ, is passed
        // 999999.
        initTag("BANKMSGSRQV1",0x7530,99999999,null);
        addValidChild("BANKMSGSRQV1","STMTTRNRQ",true,99999999);
        addValidChild("BANKMSGSRQV1","STMTENDTRNRQ",true,99999999);
        addValidChild("BANKMSGSRQV1","INTRATRNRQ",true,99999999);
        addValidChild("BANKMSGSRQV1","RECINTRATRNRQ",true,99999999);
        addValidChild("BANKMSGSRQV1","STPCHKTRNRQ",true,99999999);
        addValidChild("BANKMSGSRQV1","BANKMAILTRNRQ",true,99999999);
        addValidChild("BANKMSGSRQV1","BANKMAILSYNCRQ",true,99999999);
        addValidChild("BANKMSGSRQV1","STPCHKSYNCRQ",true,99999999);
        addValidChild("BANKMSGSRQV1","INTRASYNCRQ",true,99999999);
        addValidChild("BANKMSGSRQV1","RECINTRASYNCRQ",true,999999);
        // STMTRQ asks by BANKACCTFROM with an optional INCTRAN. CCSTMTRQ further down has the same
        // shape with CCACCTFROM, and both share the INCTRAN block registered next.
        initTag("STMTTRNRQ",0x7530,99999999,null);
        addValidChild("STMTTRNRQ","TRNUID",true,99999999);
        addValidChild("STMTTRNRQ","CLTCOOKIE",false,1);
        addValidChild("STMTTRNRQ","TAN",false,1);
        addValidChild("STMTTRNRQ","STMTRQ",true,99999999);
        initTag("STMTRQ",0x7530,99999999,null);
        addValidChild("STMTRQ","BANKACCTFROM",true,99999999);
        addValidChild("STMTRQ","INCTRAN",false,1);
        // In INCTRAN, DTSTART and DTEND are false, 1 and INCLUDE is true. The same two dates are
        // reused by STMTENDRQ and CCSTMTENDRQ as optional, and by BANKTRANLIST and INVTRANLIST as
        // required.
        initTag("INCTRAN",0x7530,99999999,null);
        addValidChild("INCTRAN","DTSTART",false,1);
        addValidChild("INCTRAN","DTEND",false,1);
        addValidChild("INCTRAN","INCLUDE",true,99999999);
        initTag("DTSTART",0x7533,99999999,null);
        initTag("DTEND",0x7533,99999999,null);
        // INCLUDE is a flag-like leaf registered with the 0x7534 code. It is also reused by
        // INCPOS.
        initTag("INCLUDE",0x7534,99999999,null);
        // STMTENDRQ takes the bank account plus the optional DTSTART and DTEND, with no INCTRAN.
        initTag("STMTENDTRNRQ",0x7530,99999999,null);
        addValidChild("STMTENDTRNRQ","TRNUID",true,99999999);
        addValidChild("STMTENDTRNRQ","CLTCOOKIE",false,1);
        addValidChild("STMTENDTRNRQ","TAN",false,1);
        addValidChild("STMTENDTRNRQ","STMTENDRQ",true,99999999);
        initTag("STMTENDRQ",0x7530,99999999,null);
        addValidChild("STMTENDRQ","BANKACCTFROM",true,99999999);
        addValidChild("STMTENDRQ","DTSTART",false,1);
        addValidChild("STMTENDRQ","DTEND",false,1);
        // INTRATRNRQ lists three inner requests, INTRARQ, INTRAMODRQ and INTRACANRQ, each true,
        // after the usual three wrapper entries.
        initTag("INTRATRNRQ",0x7530,99999999,null);
        addValidChild("INTRATRNRQ","TRNUID",true,99999999);
        addValidChild("INTRATRNRQ","CLTCOOKIE",false,1);
        addValidChild("INTRATRNRQ","TAN",false,1);
        addValidChild("INTRATRNRQ","INTRARQ",true,99999999);
        addValidChild("INTRATRNRQ","INTRAMODRQ",true,99999999);
        addValidChild("INTRATRNRQ","INTRACANRQ",true,99999999);
        // INTRARQ holds only XFERINFO. INTERRQ further down does the same, so intrabank and
        // interbank requests share one transfer description.
        initTag("INTRARQ",0x7530,99999999,null);
        addValidChild("INTRARQ","XFERINFO",true,99999999);
        // XFERINFO lists bank and card forms for both source and destination, all true, plus a
        // required TRNAMT and an optional DTDUE. It is reused by INTRAMODRQ, INTERRQ, INTERMODRQ
        // and the matching responses.
        initTag("XFERINFO",0x7530,99999999,null);
        addValidChild("XFERINFO","BANKACCTFROM",true,99999999);
        addValidChild("XFERINFO","CCACCTFROM",true,99999999);
        addValidChild("XFERINFO","BANKACCTTO",true,99999999);
        addValidChild("XFERINFO","CCACCTTO",true,99999999);
        addValidChild("XFERINFO","TRNAMT",true,99999999);
        addValidChild("XFERINFO","DTDUE",false,1);
        // TRNAMT is registered with 0x7535, the code shared by BALAMT, FEE, UNITS, CURRATE,
        // PERCENT and the other amount and price leaves.
        initTag("TRNAMT",0x7535,99999999,null);
        initTag("DTDUE",0x7533,99999999,null);
        // INTRAMODRQ identifies its target by SRVRTID and repeats the full XFERINFO. INTRACANRQ
        // needs only the SRVRTID.
        initTag("INTRAMODRQ",0x7530,99999999,null);
        addValidChild("INTRAMODRQ","SRVRTID",true,99999999);
        addValidChild("INTRAMODRQ","XFERINFO",true,99999999);
        // SRVRTID takes 10, as does RECSRVRTID further down. SRVRTID is reused by every modify,
        // cancel and inquiry block and by several responses.
        initTag("SRVRTID",0x7531,10,null);
        initTag("INTRACANRQ",0x7530,99999999,null);
        addValidChild("INTRACANRQ","SRVRTID",true,99999999);
        // The recurring transfer wraps a one-time INTRARQ together with RECURRINST, so a recurring
        // transfer carries the same XFERINFO as a single one.
        initTag("RECINTRATRNRQ",0x7530,99999999,null);
        addValidChild("RECINTRATRNRQ","TRNUID",true,99999999);
        addValidChild("RECINTRATRNRQ","CLTCOOKIE",false,1);
        addValidChild("RECINTRATRNRQ","TAN",false,1);
        addValidChild("RECINTRATRNRQ","RECINTRARQ",true,99999999);
        addValidChild("RECINTRATRNRQ","RECINTRAMODRQ",true,99999999);
        addValidChild("RECINTRATRNRQ","RECINTRACANRQ",true,99999999);
        initTag("RECINTRARQ",0x7530,99999999,null);
        addValidChild("RECINTRARQ","RECURRINST",true,99999999);
        addValidChild("RECINTRARQ","INTRARQ",true,99999999);
        // RECURRINST has an optional NINSTS and a required FREQ. It is reused by the recurring
        // interbank and bill-pay blocks on both the request and response sides.
        initTag("RECURRINST",0x7530,99999999,null);
        addValidChild("RECURRINST","NINSTS",false,1);
        addValidChild("RECURRINST","FREQ",true,99999999);
        initTag("NINSTS",0x7532,99999999,null);
        // FREQ takes a nine-string array. COUPONFREQ further down has its own, different array, so
        // the two are not interchangeable.
        initTag("FREQ",0x7531,99999999,new String[]{"WEEKLY","BIWEEKLY","TWICEMONTHLY","MONTHLY","FOURWEEKS","BIMONTHLY","QUARTERLY","SEMIANNUALLY","ANNUALLY"});
        // RECINTRAMODRQ needs RECSRVRTID, RECURRINST, INTRARQ and MODPENDING, all true. MODPENDING
        // uses 0x7534 and is reused by every recurring modify block.
        initTag("RECINTRAMODRQ",0x7530,99999999,null);
        addValidChild("RECINTRAMODRQ","RECSRVRTID",true,99999999);
        addValidChild("RECINTRAMODRQ","RECURRINST",true,99999999);
        addValidChild("RECINTRAMODRQ","INTRARQ",true,99999999);
        addValidChild("RECINTRAMODRQ","MODPENDING",true,99999999);
        initTag("RECSRVRTID",0x7531,10,null);
        initTag("MODPENDING",0x7534,99999999,null);
        // RECINTRACANRQ needs RECSRVRTID and CANPENDING. CANPENDING is reused by every recurring
        // cancel block on both sides.
        initTag("RECINTRACANRQ",0x7530,99999999,null);
        addValidChild("RECINTRACANRQ","RECSRVRTID",true,99999999);
        addValidChild("RECINTRACANRQ","CANPENDING",true,99999999);
        initTag("CANPENDING",0x7534,99999999,null);
        // STPCHKTRNRQ wraps STPCHKRQ in the standard three-entry wrapper.
        initTag("STPCHKTRNRQ",0x7530,99999999,null);
        addValidChild("STPCHKTRNRQ","TRNUID",true,99999999);
        addValidChild("STPCHKTRNRQ","CLTCOOKIE",false,1);
        addValidChild("STPCHKTRNRQ","TAN",false,1);
        addValidChild("STPCHKTRNRQ","STPCHKRQ",true,99999999);
        // STPCHKRQ lists BANKACCTFROM, CHKRANGE and CHKDESC, all true.
        initTag("STPCHKRQ",0x7530,99999999,null);
        addValidChild("STPCHKRQ","BANKACCTFROM",true,99999999);
        addValidChild("STPCHKRQ","CHKRANGE",true,99999999);
        addValidChild("STPCHKRQ","CHKDESC",true,99999999);
        // CHKNUMSTART is required and CHKNUMEND optional. Both are registered as text with 0x7531,
        // like CHECKNUM, not with the 0x7532 code used for NINSTS.
        initTag("CHKRANGE",0x7530,99999999,null);
        addValidChild("CHKRANGE","CHKNUMSTART",true,99999999);
        addValidChild("CHKRANGE","CHKNUMEND",false,1);
        initTag("CHKNUMSTART",0x7531,99999999,null);
        initTag("CHKNUMEND",0x7531,99999999,null);
        // CHKDESC requires NAME and leaves CHECKNUM, DTUSER and TRNAMT optional. NAME, with figure
        // 32, is reused by STMTTRN, PAYEE, WIREBENEFICIARY, EXTBANKDESC, BAL, EXTDPAYEE and
        // STPCHKNUM.
        initTag("CHKDESC",0x7530,99999999,null);
        addValidChild("CHKDESC","NAME",true,99999999);
        addValidChild("CHKDESC","CHECKNUM",false,1);
        addValidChild("CHKDESC","DTUSER",false,1);
        addValidChild("CHKDESC","TRNAMT",false,1);
        initTag("NAME",0x7531,32,null);
        initTag("CHECKNUM",0x7531,99999999,null);
        initTag("DTUSER",0x7533,99999999,null);
        // BANKMAILRQ lists both BANKACCTFROM and CCACCTFROM plus MAIL, all true.
        initTag("BANKMAILTRNRQ",0x7530,99999999,null);
        addValidChild("BANKMAILTRNRQ","TRNUID",true,99999999);
        addValidChild("BANKMAILTRNRQ","CLTCOOKIE",false,1);
        addValidChild("BANKMAILTRNRQ","TAN",false,1);
        addValidChild("BANKMAILTRNRQ","BANKMAILRQ",true,99999999);
        initTag("BANKMAILRQ",0x7530,99999999,null);
        addValidChild("BANKMAILRQ","BANKACCTFROM",true,99999999);
        addValidChild("BANKMAILRQ","CCACCTFROM",true,99999999);
        addValidChild("BANKMAILRQ","MAIL",true,99999999);
        // MAIL has eight children, all true. It is reused by BANKMAILRQ, INVMAILRQ, PMTMAILRQ and
        // MAILRQ, and by the BANKMAILRS, CHKMAILRS, DEPMAILRS, INVMAILRS, PMTMAILRS and MAILRS
        // responses.
        initTag("MAIL",0x7530,99999999,null);
        addValidChild("MAIL","USERID",true,99999999);
        addValidChild("MAIL","DTCREATED",true,99999999);
        addValidChild("MAIL","FROM",true,99999999);
        addValidChild("MAIL","TO",true,99999999);
        addValidChild("MAIL","SUBJECT",true,99999999);
        addValidChild("MAIL","MSGBODY",true,99999999);
        addValidChild("MAIL","INCIMAGES",true,99999999);
        addValidChild("MAIL","USEHTML",true,99999999);
        // FROM and TO take 32, SUBJECT takes 60 and MSGBODY takes 10000, the largest initTag
        // figure in the table apart from 99999999.
        initTag("DTCREATED",0x7533,99999999,null);
        initTag("FROM",0x7531,32,null);
        initTag("TO",0x7531,32,null);
        initTag("SUBJECT",0x7531,60,null);
        initTag("MSGBODY",0x7531,10000,null);
        initTag("INCIMAGES",0x7534,99999999,null);
        initTag("USEHTML",0x7534,99999999,null);
        // BANKMAILSYNCRQ adds INCIMAGES, USEHTML and both account forms after the four sync
        // entries. INCIMAGES and USEHTML are the same leaves that also sit inside MAIL.
        initTag("BANKMAILSYNCRQ",0x7530,99999999,null);
        addValidChild("BANKMAILSYNCRQ","TOKEN",true,99999999);
        addValidChild("BANKMAILSYNCRQ","TOKENONLY",true,99999999);
        addValidChild("BANKMAILSYNCRQ","REFRESH",true,99999999);
        addValidChild("BANKMAILSYNCRQ","REJECTIFMISSING",true,99999999);
        addValidChild("BANKMAILSYNCRQ","INCIMAGES",true,99999999);
        addValidChild("BANKMAILSYNCRQ","USEHTML",true,99999999);
        addValidChild("BANKMAILSYNCRQ","BANKACCTFROM",true,99999999);
        addValidChild("BANKMAILSYNCRQ","CCACCTFROM",true,99999999);
        addValidChild("BANKMAILSYNCRQ","BANKMAILTRNRQ",false,9999999);
        // STPCHKSYNCRQ, INTRASYNCRQ and RECINTRASYNCRQ differ only in the wrapped transaction.
        // Each is keyed by BANKACCTFROM alone.
        initTag("STPCHKSYNCRQ",0x7530,99999999,null);
        addValidChild("STPCHKSYNCRQ","TOKEN",true,99999999);
        addValidChild("STPCHKSYNCRQ","TOKENONLY",true,99999999);
        addValidChild("STPCHKSYNCRQ","REFRESH",true,99999999);
        addValidChild("STPCHKSYNCRQ","REJECTIFMISSING",true,99999999);
        addValidChild("STPCHKSYNCRQ","BANKACCTFROM",true,99999999);
        addValidChild("STPCHKSYNCRQ","STPCHKTRNRQ",false,9999999);
        initTag("INTRASYNCRQ",0x7530,99999999,null);
        addValidChild("INTRASYNCRQ","TOKEN",true,99999999);
        addValidChild("INTRASYNCRQ","TOKENONLY",true,99999999);
        addValidChild("INTRASYNCRQ","REFRESH",true,99999999);
        addValidChild("INTRASYNCRQ","REJECTIFMISSING",true,99999999);
        addValidChild("INTRASYNCRQ","BANKACCTFROM",true,99999999);
        addValidChild("INTRASYNCRQ","INTRATRNRQ",false,9999999);
        initTag("RECINTRASYNCRQ",0x7530,99999999,null);
        addValidChild("RECINTRASYNCRQ","TOKEN",true,99999999);
        addValidChild("RECINTRASYNCRQ","TOKENONLY",true,99999999);
        addValidChild("RECINTRASYNCRQ","REFRESH",true,99999999);
        addValidChild("RECINTRASYNCRQ","REJECTIFMISSING",true,99999999);
        addValidChild("RECINTRASYNCRQ","BANKACCTFROM",true,99999999);
        addValidChild("RECINTRASYNCRQ","RECINTRATRNRQ",false,9999999);
        // The credit card request set has two children. The second, CCSTMTENDTRNRQ, is passed
        // 999999.
        initTag("CREDITCARDMSGSRQV1",0x7530,99999999,null);
        addValidChild("CREDITCARDMSGSRQV1","CCSTMTTRNRQ",true,99999999);
        addValidChild("CREDITCARDMSGSRQV1","CCSTMTENDTRNRQ",true,999999);
        initTag("CCSTMTTRNRQ",0x7530,99999999,null);
        addValidChild("CCSTMTTRNRQ","TRNUID",true,99999999);
        addValidChild("CCSTMTTRNRQ","CLTCOOKIE",false,1);
        addValidChild("CCSTMTTRNRQ","TAN",false,1);
        addValidChild("CCSTMTTRNRQ","CCSTMTRQ",true,99999999);
        // CCSTMTRQ reuses the INCTRAN block registered for STMTRQ, also as false, 1.
        initTag("CCSTMTRQ",0x7530,99999999,null);
        addValidChild("CCSTMTRQ","CCACCTFROM",true,99999999);
        addValidChild("CCSTMTRQ","INCTRAN",false,1);
        // CCSTMTENDRQ uses the same optional DTSTART and DTEND as STMTENDRQ, keyed by the card
        // account.
        initTag("CCSTMTENDTRNRQ",0x7530,99999999,null);
        addValidChild("CCSTMTENDTRNRQ","TRNUID",true,99999999);
        addValidChild("CCSTMTENDTRNRQ","CLTCOOKIE",false,1);
        addValidChild("CCSTMTENDTRNRQ","TAN",false,1);
        addValidChild("CCSTMTENDTRNRQ","CCSTMTENDRQ",true,99999999);
        initTag("CCSTMTENDRQ",0x7530,99999999,null);
        addValidChild("CCSTMTENDRQ","CCACCTFROM",true,99999999);
        addValidChild("CCSTMTENDRQ","DTSTART",false,1);
        addValidChild("CCSTMTENDRQ","DTEND",false,1);
        // The investment request set lists statement, mail and mail sync children. The last one is
        // passed 999999.
        initTag("INVSTMTMSGSRQV1",0x7530,99999999,null);
        addValidChild("INVSTMTMSGSRQV1","INVSTMTTRNRQ",true,99999999);
        addValidChild("INVSTMTMSGSRQV1","INVMAILTRNRQ",true,99999999);
        addValidChild("INVSTMTMSGSRQV1","INVMAILSYNCRQ",true,999999);
        initTag("INVSTMTTRNRQ",0x7530,99999999,null);
        addValidChild("INVSTMTTRNRQ","TRNUID",true,99999999);
        addValidChild("INVSTMTTRNRQ","CLTCOOKIE",false,1);
        addValidChild("INVSTMTTRNRQ","TAN",false,1);
        addValidChild("INVSTMTTRNRQ","INVSTMTRQ",true,99999999);
        // INVSTMTRQ gives INCTRAN true, 99999999, where STMTRQ and CCSTMTRQ give it false, 1; the
        // INCTRAN block itself is shared. INCOO and INCBAL are 0x7534 leaves, and INCPOS is an
        // aggregate.
        initTag("INVSTMTRQ",0x7530,99999999,null);
        addValidChild("INVSTMTRQ","INVACCTFROM",true,99999999);
        addValidChild("INVSTMTRQ","INCTRAN",true,99999999);
        addValidChild("INVSTMTRQ","INCOO",true,99999999);
        addValidChild("INVSTMTRQ","INCPOS",true,99999999);
        addValidChild("INVSTMTRQ","INCBAL",true,99999999);
        initTag("INCOO",0x7534,99999999,null);
        // INCPOS has an optional DTASOF. DTASOF is reused by LEDGERBAL, AVAILBAL, INVSTMTRS,
        // SECINFO and BAL, and is required in several of them.
        initTag("INCPOS",0x7530,99999999,null);
        addValidChild("INCPOS","DTASOF",false,1);
        addValidChild("INCPOS","INCLUDE",true,99999999);
        initTag("DTASOF",0x7533,99999999,null);
        initTag("INCBAL",0x7534,99999999,null);
        // INVMAILRQ pairs the investment account with the shared MAIL aggregate.
        initTag("INVMAILTRNRQ",0x7530,99999999,null);
        addValidChild("INVMAILTRNRQ","TRNUID",true,99999999);
        addValidChild("INVMAILTRNRQ","CLTCOOKIE",false,1);
        addValidChild("INVMAILTRNRQ","TAN",false,1);
        addValidChild("INVMAILTRNRQ","INVMAILRQ",true,99999999);
        initTag("INVMAILRQ",0x7530,99999999,null);
        addValidChild("INVMAILRQ","INVACCTFROM",true,99999999);
        addValidChild("INVMAILRQ","MAIL",true,99999999);
        // INVMAILSYNCRQ has the same shape as BANKMAILSYNCRQ, with INVACCTFROM in place of the two
        // bank account forms.
        initTag("INVMAILSYNCRQ",0x7530,99999999,null);
        addValidChild("INVMAILSYNCRQ","TOKEN",true,99999999);
        addValidChild("INVMAILSYNCRQ","TOKENONLY",true,99999999);
        addValidChild("INVMAILSYNCRQ","REFRESH",true,99999999);
        addValidChild("INVMAILSYNCRQ","REJECTIFMISSING",true,99999999);
        addValidChild("INVMAILSYNCRQ","INCIMAGES",true,99999999);
        addValidChild("INVMAILSYNCRQ","USEHTML",true,99999999);
        addValidChild("INVMAILSYNCRQ","INVACCTFROM",true,99999999);
        addValidChild("INVMAILSYNCRQ","INVMAILTRNRQ",false,9999999);
        // The interbank set mirrors the intrabank one. INTERRQ, INTERMODRQ and INTERCANRQ reuse
        // XFERINFO and SRVRTID, and the recurring forms reuse RECURRINST, MODPENDING and
        // CANPENDING from the bank block.
        initTag("INTERXFERMSGSRQV1",0x7530,99999999,null);
        addValidChild("INTERXFERMSGSRQV1","INTERTRNRQ",true,99999999);
        addValidChild("INTERXFERMSGSRQV1","RECINTERTRNRQ",true,99999999);
        addValidChild("INTERXFERMSGSRQV1","INTERSYNCRQ",true,99999999);
        addValidChild("INTERXFERMSGSRQV1","RECINTERSYNCRQ",true,999999);
        initTag("INTERTRNRQ",0x7530,99999999,null);
        addValidChild("INTERTRNRQ","TRNUID",true,99999999);
        addValidChild("INTERTRNRQ","CLTCOOKIE",false,1);
        addValidChild("INTERTRNRQ","TAN",false,1);
        addValidChild("INTERTRNRQ","INTERRQ",true,99999999);
        addValidChild("INTERTRNRQ","INTERMODRQ",true,99999999);
        addValidChild("INTERTRNRQ","INTERCANRQ",true,99999999);
        initTag("INTERRQ",0x7530,99999999,null);
        addValidChild("INTERRQ","XFERINFO",true,99999999);
        initTag("INTERMODRQ",0x7530,99999999,null);
        addValidChild("INTERMODRQ","SRVRTID",true,99999999);
        addValidChild("INTERMODRQ","XFERINFO",true,99999999);
        initTag("INTERCANRQ",0x7530,99999999,null);
        addValidChild("INTERCANRQ","SRVRTID",true,99999999);
        // RECINTERTRNRQ lists the recurring add, modify and cancel requests as true after the
        // wrapper entries.
        initTag("RECINTERTRNRQ",0x7530,99999999,null);
        addValidChild("RECINTERTRNRQ","TRNUID",true,99999999);
        addValidChild("RECINTERTRNRQ","CLTCOOKIE",false,1);
        addValidChild("RECINTERTRNRQ","TAN",false,1);
        addValidChild("RECINTERTRNRQ","RECINTERRQ",true,99999999);
        addValidChild("RECINTERTRNRQ","RECINTERMODRQ",true,99999999);
        addValidChild("RECINTERTRNRQ","RECINTERCANRQ",true,99999999);
        initTag("RECINTERRQ",0x7530,99999999,null);
        addValidChild("RECINTERRQ","RECURRINST",true,99999999);
        addValidChild("RECINTERRQ","INTERRQ",true,99999999);
        initTag("RECINTERMODRQ",0x7530,99999999,null);
        addValidChild("RECINTERMODRQ","RECSRVRTID",true,99999999);
        addValidChild("RECINTERMODRQ","RECURRINST",true,99999999);
        addValidChild("RECINTERMODRQ","INTERRQ",true,99999999);
        addValidChild("RECINTERMODRQ","MODPENDING",true,99999999);
        initTag("RECINTERCANRQ",0x7530,99999999,null);
        addValidChild("RECINTERCANRQ","RECSRVRTID",true,99999999);
        addValidChild("RECINTERCANRQ","CANPENDING",true,99999999);
        // INTERSYNCRQ and RECINTERSYNCRQ key on BANKACCTFROM, like their intrabank counterparts.
        initTag("INTERSYNCRQ",0x7530,99999999,null);
        addValidChild("INTERSYNCRQ","TOKEN",true,99999999);
        addValidChild("INTERSYNCRQ","TOKENONLY",true,99999999);
        addValidChild("INTERSYNCRQ","REFRESH",true,99999999);
        addValidChild("INTERSYNCRQ","REJECTIFMISSING",true,99999999);
        addValidChild("INTERSYNCRQ","BANKACCTFROM",true,99999999);
        addValidChild("INTERSYNCRQ","INTERTRNRQ",false,9999999);
        initTag("RECINTERSYNCRQ",0x7530,99999999,null);
        addValidChild("RECINTERSYNCRQ","TOKEN",true,99999999);
        addValidChild("RECINTERSYNCRQ","TOKENONLY",true,99999999);
        addValidChild("RECINTERSYNCRQ","REFRESH",true,99999999);
        addValidChild("RECINTERSYNCRQ","REJECTIFMISSING",true,99999999);
        addValidChild("RECINTERSYNCRQ","BANKACCTFROM",true,99999999);
        addValidChild("RECINTERSYNCRQ","RECINTERTRNRQ",false,9999999);
        // The wire set has WIRETRNRQ and WIRESYNCRQ, and the second is passed 999999.
        initTag("WIREXFERMSGSRQV1",0x7530,99999999,null);
        addValidChild("WIREXFERMSGSRQV1","WIRETRNRQ",true,99999999);
        addValidChild("WIREXFERMSGSRQV1","WIRESYNCRQ",true,999999);
        initTag("WIRETRNRQ",0x7530,99999999,null);
        addValidChild("WIRETRNRQ","TRNUID",true,99999999);
        addValidChild("WIRETRNRQ","CLTCOOKIE",false,1);
        addValidChild("WIRETRNRQ","TAN",false,1);
        addValidChild("WIRETRNRQ","WIRERQ",true,99999999);
        addValidChild("WIRETRNRQ","WIRECANRQ",true,99999999);
        // WIRERQ draws only from BANKACCTFROM, with no card form. It carries its own beneficiary
        // and an optional destination bank, and reuses TRNAMT and DTDUE from XFERINFO.
        initTag("WIRERQ",0x7530,99999999,null);
        addValidChild("WIRERQ","BANKACCTFROM",true,99999999);
        addValidChild("WIRERQ","WIREBENEFICIARY",true,99999999);
        addValidChild("WIRERQ","WIREDESTBANK",false,1);
        addValidChild("WIRERQ","TRNAMT",true,99999999);
        addValidChild("WIRERQ","DTDUE",false,1);
        addValidChild("WIRERQ","PAYINSTRUCT",false,1);
        // WIREBENEFICIARY requires NAME and BANKACCTTO, with MEMO optional. MEMO takes 255 and is
        // reused by PMTINFO, INVTRAN, INVPOS, OO, SECINFO and STMTTRN.
        initTag("WIREBENEFICIARY",0x7530,99999999,null);
        addValidChild("WIREBENEFICIARY","NAME",true,99999999);
        addValidChild("WIREBENEFICIARY","BANKACCTTO",true,99999999);
        addValidChild("WIREBENEFICIARY","MEMO",false,1);
        initTag("MEMO",0x7531,255,null);
        // EXTBANKDESC lists an address like PAYEE does, but here COUNTRY and PHONE are both
        // optional, while PAYEE requires PHONE.
        initTag("WIREDESTBANK",0x7530,99999999,null);
        addValidChild("WIREDESTBANK","EXTBANKDESC",true,99999999);
        initTag("EXTBANKDESC",0x7530,99999999,null);
        addValidChild("EXTBANKDESC","NAME",true,99999999);
        addValidChild("EXTBANKDESC","BANKID",true,99999999);
        addValidChild("EXTBANKDESC","ADDR1",true,99999999);
        addValidChild("EXTBANKDESC","ADDR2",true,99999999);
        addValidChild("EXTBANKDESC","ADDR3",false,1);
        addValidChild("EXTBANKDESC","CITY",true,99999999);
        addValidChild("EXTBANKDESC","STATE",true,99999999);
        addValidChild("EXTBANKDESC","POSTALCODE",true,99999999);
        addValidChild("EXTBANKDESC","COUNTRY",false,1);
        addValidChild("EXTBANKDESC","PHONE",false,1);
        // PHONE takes 32 and is reused by PAYEE and ACCTINFO. PAYINSTRUCT takes 255.
        initTag("PHONE",0x7531,32,null);
        initTag("PAYINSTRUCT",0x7531,255,null);
        // WIRECANRQ needs only the SRVRTID. WIRESYNCRQ wraps WIRETRNRQ after BANKACCTFROM.
        initTag("WIRECANRQ",0x7530,99999999,null);
        addValidChild("WIRECANRQ","SRVRTID",true,99999999);
        initTag("WIRESYNCRQ",0x7530,99999999,null);
        addValidChild("WIRESYNCRQ","TOKEN",true,99999999);
        addValidChild("WIRESYNCRQ","TOKENONLY",true,99999999);
        addValidChild("WIRESYNCRQ","REFRESH",true,99999999);
        addValidChild("WIRESYNCRQ","REJECTIFMISSING",true,99999999);
        addValidChild("WIRESYNCRQ","BANKACCTFROM",true,99999999);
        addValidChild("WIRESYNCRQ","WIRETRNRQ",false,9999999);
        // The bill-pay request set has nine children. PAYEESYNCRQ and PMTMAILSYNCRQ are passed
        // false with 999999, and the other seven true with 99999999.
        initTag("BILLPAYMSGSRQV1",0x7530,99999999,null);
        addValidChild("BILLPAYMSGSRQV1","PAYEETRNRQ",true,99999999);
        addValidChild("BILLPAYMSGSRQV1","PAYEESYNCRQ",false,999999);
        addValidChild("BILLPAYMSGSRQV1","PMTTRNRQ",true,99999999);
        addValidChild("BILLPAYMSGSRQV1","RECPMTTRNRQ",true,99999999);
        addValidChild("BILLPAYMSGSRQV1","PMTINQTRNRQ",true,99999999);
        addValidChild("BILLPAYMSGSRQV1","PMTMAILTRNRQ",true,99999999);
        addValidChild("BILLPAYMSGSRQV1","PMTSYNCRQ",true,99999999);
        addValidChild("BILLPAYMSGSRQV1","RECPMTSYNCRQ",true,99999999);
        addValidChild("BILLPAYMSGSRQV1","PMTMAILSYNCRQ",false,999999);
        // PAYEETRNRQ offers add, modify and delete requests, each true.
        initTag("PAYEETRNRQ",0x7530,99999999,null);
        addValidChild("PAYEETRNRQ","TRNUID",true,99999999);
        addValidChild("PAYEETRNRQ","CLTCOOKIE",false,1);
        addValidChild("PAYEETRNRQ","TAN",false,1);
        addValidChild("PAYEETRNRQ","PAYEERQ",true,99999999);
        addValidChild("PAYEETRNRQ","PAYEEMODRQ",true,99999999);
        addValidChild("PAYEETRNRQ","PAYEEDELRQ",true,99999999);
        // PAYEERQ lists both PAYEEID and PAYEE as true. BANKACCTTO is false, 1 and PAYACCT is
        // false, 9999999.
        initTag("PAYEERQ",0x7530,99999999,null);
        addValidChild("PAYEERQ","PAYEEID",true,99999999);
        addValidChild("PAYEERQ","PAYEE",true,99999999);
        addValidChild("PAYEERQ","BANKACCTTO",false,1);
        addValidChild("PAYEERQ","PAYACCT",false,9999999);
        // PAYEEID takes 12, the same figure as PAYEELSTID further down.
        initTag("PAYEEID",0x7531,12,null);
        // PAYEE requires NAME, both address lines, CITY, STATE, POSTALCODE and PHONE. ADDR3 and
        // COUNTRY are optional.
        initTag("PAYEE",0x7530,99999999,null);
        addValidChild("PAYEE","NAME",true,99999999);
        addValidChild("PAYEE","ADDR1",true,99999999);
        addValidChild("PAYEE","ADDR2",true,99999999);
        addValidChild("PAYEE","ADDR3",false,1);
        addValidChild("PAYEE","CITY",true,99999999);
        addValidChild("PAYEE","STATE",true,99999999);
        addValidChild("PAYEE","POSTALCODE",true,99999999);
        addValidChild("PAYEE","COUNTRY",false,1);
        addValidChild("PAYEE","PHONE",true,99999999);
        // PAYACCT takes 32 and appears under PAYEERQ, PAYEEMODRQ, PMTINFO and the payee responses.
        initTag("PAYACCT",0x7531,32,null);
        // PAYEEMODRQ identifies the entry by PAYEELSTID rather than PAYEEID, and otherwise repeats
        // the PAYEERQ children.
        initTag("PAYEEMODRQ",0x7530,99999999,null);
        addValidChild("PAYEEMODRQ","PAYEELSTID",true,99999999);
        addValidChild("PAYEEMODRQ","PAYEE",true,99999999);
        addValidChild("PAYEEMODRQ","BANKACCTTO",false,1);
        addValidChild("PAYEEMODRQ","PAYACCT",false,9999999);
        initTag("PAYEELSTID",0x7531,12,null);
        // PAYEEDELRQ needs only PAYEELSTID.
        initTag("PAYEEDELRQ",0x7530,99999999,null);
        addValidChild("PAYEEDELRQ","PAYEELSTID",true,99999999);
        // PAYEESYNCRQ has no account aggregate, unlike PMTSYNCRQ and RECPMTSYNCRQ, which key on
        // BANKACCTFROM.
        initTag("PAYEESYNCRQ",0x7530,99999999,null);
        addValidChild("PAYEESYNCRQ","TOKEN",true,99999999);
        addValidChild("PAYEESYNCRQ","TOKENONLY",true,99999999);
        addValidChild("PAYEESYNCRQ","REFRESH",true,99999999);
        addValidChild("PAYEESYNCRQ","REJECTIFMISSING",true,99999999);
        addValidChild("PAYEESYNCRQ","PAYEETRNRQ",false,9999999);
        // PMTTRNRQ lists payment add, modify and cancel requests as true after the wrapper
        // entries.
        initTag("PMTTRNRQ",0x7530,99999999,null);
        addValidChild("PMTTRNRQ","TRNUID",true,99999999);
        addValidChild("PMTTRNRQ","CLTCOOKIE",false,1);
        addValidChild("PMTTRNRQ","TAN",false,1);
        addValidChild("PMTTRNRQ","PMTRQ",true,99999999);
        addValidChild("PMTTRNRQ","PMTMODRQ",true,99999999);
        addValidChild("PMTTRNRQ","PMTCANCRQ",true,99999999);
        initTag("PMTRQ",0x7530,99999999,null);
        addValidChild("PMTRQ","PMTINFO",true,99999999);
        // PMTINFO is reused by PMTRQ, PMTMODRQ, RECPMTRQ, RECPMTMODRQ, PMTMAILRQ and their
        // responses. Of its eleven children, six are true: BANKACCTFROM, TRNAMT, PAYEEID, PAYEE,
        // PAYACCT and DTDUE. EXTDPMT is passed false with 9999999.
        initTag("PMTINFO",0x7530,99999999,null);
        addValidChild("PMTINFO","BANKACCTFROM",true,99999999);
        addValidChild("PMTINFO","TRNAMT",true,99999999);
        addValidChild("PMTINFO","PAYEEID",true,99999999);
        addValidChild("PMTINFO","PAYEE",true,99999999);
        addValidChild("PMTINFO","PAYEELSTID",false,1);
        addValidChild("PMTINFO","BANKACCTTO",false,1);
        addValidChild("PMTINFO","EXTDPMT",false,9999999);
        addValidChild("PMTINFO","PAYACCT",true,99999999);
        addValidChild("PMTINFO","DTDUE",true,99999999);
        addValidChild("PMTINFO","MEMO",false,1);
        addValidChild("PMTINFO","BILLREFINFO",false,1);
        // EXTDPMT carries an optional EXTDPMTFOR and EXTDPMTCHK, a required EXTDPMTDSC at 255, and
        // EXTDPMTINV, an aggregate of INVOICE entries.
        initTag("EXTDPMT",0x7530,99999999,null);
        addValidChild("EXTDPMT","EXTDPMTFOR",false,1);
        addValidChild("EXTDPMT","EXTDPMTCHK",false,1);
        addValidChild("EXTDPMT","EXTDPMTDSC",true,99999999);
        addValidChild("EXTDPMT","EXTDPMTINV",false,1);
        addValidChild("EXTDPMT","EXTDPMTINV",true,99999999);
        // EXTDPMTFOR is text, EXTDPMTCHK uses 0x7532 and EXTDPMTDSC takes 255.
        initTag("EXTDPMTFOR",0x7531,99999999,null);
        initTag("EXTDPMTCHK",0x7532,99999999,null);
        initTag("EXTDPMTDSC",0x7531,255,null);
        initTag("EXTDPMTINV",0x7530,99999999,null);
        addValidChild("EXTDPMTINV","INVOICE",true,9999999);
        // INVOICE requires its number, both amounts, date and description. DISCOUNT and ADJUSTMENT
        // are false, 1, and LINEITEM is false, 9999999.
        initTag("INVOICE",0x7530,99999999,null);
        addValidChild("INVOICE","INVNO",true,99999999);
        addValidChild("INVOICE","INVTOTALAMT",true,99999999);
        addValidChild("INVOICE","INVPAIDAMT",true,99999999);
        addValidChild("INVOICE","INVDATE",true,99999999);
        addValidChild("INVOICE","INVDESC",true,99999999);
        addValidChild("INVOICE","DISCOUNT",false,1);
        addValidChild("INVOICE","ADJUSTMENT",false,1);
        addValidChild("INVOICE","LINEITEM",false,9999999);
        initTag("INVNO",0x7531,32,null);
        // INVTOTALAMT and INVPAIDAMT use the amount code 0x7535, INVDATE uses the date code, and
        // INVNO and INVDESC take 32 and 80.
        initTag("INVTOTALAMT",0x7535,99999999,null);
        initTag("INVPAIDAMT",0x7535,99999999,null);
        initTag("INVDATE",0x7533,99999999,null);
        initTag("INVDESC",0x7531,80,null);
        // DISCOUNT requires rate, amount and description, with DSCDATE optional. DSCRATE and
        // DSCAMT both use 0x7535.
        initTag("DISCOUNT",0x7530,99999999,null);
        addValidChild("DISCOUNT","DSCRATE",true,99999999);
        addValidChild("DISCOUNT","DSCAMT",true,99999999);
        addValidChild("DISCOUNT","DSCDATE",false,1);
        addValidChild("DISCOUNT","DSCDESC",true,99999999);
        initTag("DSCRATE",0x7535,99999999,null);
        initTag("DSCAMT",0x7535,99999999,null);
        initTag("DSCDATE",0x7533,99999999,null);
        initTag("DSCDESC",0x7531,99999999,null);
        // ADJUSTMENT requires a description and amount, and leaves ADJNO and ADJDATE optional.
        initTag("ADJUSTMENT",0x7530,99999999,null);
        addValidChild("ADJUSTMENT","ADJNO",false,1);
        addValidChild("ADJUSTMENT","ADJDESC",true,99999999);
        addValidChild("ADJUSTMENT","ADJAMT",true,99999999);
        addValidChild("ADJUSTMENT","ADJDATE",false,1);
        initTag("ADJNO",0x7531,32,null);
        initTag("ADJDESC",0x7531,80,null);
        initTag("ADJAMT",0x7535,99999999,null);
        initTag("ADJDATE",0x7533,99999999,null);
        // LINEITEM requires both an amount and an 80-character description.
        initTag("LINEITEM",0x7530,99999999,null);
        addValidChild("LINEITEM","LITMAMT",true,99999999);
        addValidChild("LINEITEM","LITMDESC",true,99999999);
        initTag("LITMAMT",0x7535,99999999,null);
        initTag("LITMDESC",0x7531,80,null);
        // BILLREFINFO takes 80, the last leaf of PMTINFO.
        initTag("BILLREFINFO",0x7531,80,null);
        // PMTMODRQ repeats the full PMTINFO keyed by SRVRTID. PMTCANCRQ needs only SRVRTID.
        initTag("PMTMODRQ",0x7530,99999999,null);
        addValidChild("PMTMODRQ","SRVRTID",true,99999999);
        addValidChild("PMTMODRQ","PMTINFO",true,99999999);
        initTag("PMTCANCRQ",0x7530,99999999,null);
        addValidChild("PMTCANCRQ","SRVRTID",true,99999999);
        // RECPMTTRNRQ wraps the recurring payment add, modify and cancel requests.
        initTag("RECPMTTRNRQ",0x7530,99999999,null);
        addValidChild("RECPMTTRNRQ","TRNUID",true,99999999);
        addValidChild("RECPMTTRNRQ","CLTCOOKIE",false,1);
        addValidChild("RECPMTTRNRQ","TAN",false,1);
        addValidChild("RECPMTTRNRQ","RECPMTRQ",true,99999999);
        addValidChild("RECPMTTRNRQ","RECPMTMODRQ",true,99999999);
        addValidChild("RECPMTTRNRQ","RECPMTCANCRQ",true,99999999);
        // RECPMTRQ combines RECURRINST with PMTINFO, and adds optional INITIALAMT and FINALAMT,
        // both 0x7535.
        initTag("RECPMTRQ",0x7530,99999999,null);
        addValidChild("RECPMTRQ","RECURRINST",true,99999999);
        addValidChild("RECPMTRQ","PMTINFO",true,99999999);
        addValidChild("RECPMTRQ","INITIALAMT",false,1);
        addValidChild("RECPMTRQ","FINALAMT",false,1);
        initTag("INITIALAMT",0x7535,99999999,null);
        initTag("FINALAMT",0x7535,99999999,null);
        // RECPMTMODRQ repeats the RECPMTRQ children, keyed by RECSRVRTID, with MODPENDING
        // required.
        initTag("RECPMTMODRQ",0x7530,99999999,null);
        addValidChild("RECPMTMODRQ","RECSRVRTID",true,99999999);
        addValidChild("RECPMTMODRQ","RECURRINST",true,99999999);
        addValidChild("RECPMTMODRQ","PMTINFO",true,99999999);
        addValidChild("RECPMTMODRQ","INITIALAMT",false,1);
        addValidChild("RECPMTMODRQ","FINALAMT",false,1);
        addValidChild("RECPMTMODRQ","MODPENDING",true,99999999);
        // RECPMTCANCRQ follows the same shape as the other recurring cancels, RECSRVRTID plus
        // CANPENDING.
        initTag("RECPMTCANCRQ",0x7530,99999999,null);
        addValidChild("RECPMTCANCRQ","RECSRVRTID",true,99999999);
        addValidChild("RECPMTCANCRQ","CANPENDING",true,99999999);
        // PMTINQRQ asks about a single payment by SRVRTID.
        initTag("PMTINQTRNRQ",0x7530,99999999,null);
        addValidChild("PMTINQTRNRQ","TRNUID",true,99999999);
        addValidChild("PMTINQTRNRQ","CLTCOOKIE",false,1);
        addValidChild("PMTINQTRNRQ","TAN",false,1);
        addValidChild("PMTINQTRNRQ","PMTINQRQ",true,99999999);
        initTag("PMTINQRQ",0x7530,99999999,null);
        addValidChild("PMTINQRQ","SRVRTID",true,99999999);
        // PMTMAILRQ requires MAIL and SRVRTID, and takes an optional PMTINFO.
        initTag("PMTMAILTRNRQ",0x7530,99999999,null);
        addValidChild("PMTMAILTRNRQ","TRNUID",true,99999999);
        addValidChild("PMTMAILTRNRQ","CLTCOOKIE",false,1);
        addValidChild("PMTMAILTRNRQ","TAN",false,1);
        addValidChild("PMTMAILTRNRQ","PMTMAILRQ",true,99999999);
        initTag("PMTMAILRQ",0x7530,99999999,null);
        addValidChild("PMTMAILRQ","MAIL",true,99999999);
        addValidChild("PMTMAILRQ","SRVRTID",true,99999999);
        addValidChild("PMTMAILRQ","PMTINFO",false,1);
        // PMTSYNCRQ and RECPMTSYNCRQ key on BANKACCTFROM after the four sync entries.
        initTag("PMTSYNCRQ",0x7530,99999999,null);
        addValidChild("PMTSYNCRQ","TOKEN",true,99999999);
        addValidChild("PMTSYNCRQ","TOKENONLY",true,99999999);
        addValidChild("PMTSYNCRQ","REFRESH",true,99999999);
        addValidChild("PMTSYNCRQ","REJECTIFMISSING",true,99999999);
        addValidChild("PMTSYNCRQ","BANKACCTFROM",true,99999999);
        addValidChild("PMTSYNCRQ","PMTTRNRQ",false,9999999);
        initTag("RECPMTSYNCRQ",0x7530,99999999,null);
        addValidChild("RECPMTSYNCRQ","TOKEN",true,99999999);
        addValidChild("RECPMTSYNCRQ","TOKENONLY",true,99999999);
        addValidChild("RECPMTSYNCRQ","REFRESH",true,99999999);
        addValidChild("RECPMTSYNCRQ","REJECTIFMISSING",true,99999999);
        addValidChild("RECPMTSYNCRQ","BANKACCTFROM",true,99999999);
        addValidChild("RECPMTSYNCRQ","RECPMTTRNRQ",false,9999999);
        // PMTMAILSYNCRQ carries the mail flags INCIMAGES and USEHTML but no account aggregate.
        initTag("PMTMAILSYNCRQ",0x7530,99999999,null);
        addValidChild("PMTMAILSYNCRQ","TOKEN",true,99999999);
        addValidChild("PMTMAILSYNCRQ","TOKENONLY",true,99999999);
        addValidChild("PMTMAILSYNCRQ","REFRESH",true,99999999);
        addValidChild("PMTMAILSYNCRQ","REJECTIFMISSING",true,99999999);
        addValidChild("PMTMAILSYNCRQ","INCIMAGES",true,99999999);
        addValidChild("PMTMAILSYNCRQ","USEHTML",true,99999999);
        addValidChild("PMTMAILSYNCRQ","PMTMAILTRNRQ",false,9999999);
        // The e-mail request set lists MAILTRNRQ, MAILSYNCRQ and GETMIMETRNRQ. The last one is
        // passed 999999.
        initTag("EMAILMSGSRQV1",0x7530,99999999,null);
        addValidChild("EMAILMSGSRQV1","MAILTRNRQ",true,99999999);
        addValidChild("EMAILMSGSRQV1","MAILSYNCRQ",true,99999999);
        addValidChild("EMAILMSGSRQV1","GETMIMETRNRQ",true,999999);
        initTag("MAILTRNRQ",0x7530,99999999,null);
        addValidChild("MAILTRNRQ","TRNUID",true,99999999);
        addValidChild("MAILTRNRQ","CLTCOOKIE",false,1);
        addValidChild("MAILTRNRQ","TAN",false,1);
        addValidChild("MAILTRNRQ","MAILRQ",true,99999999);
        initTag("MAILRQ",0x7530,99999999,null);
        addValidChild("MAILRQ","MAIL",true,99999999);
        initTag("MAILSYNCRQ",0x7530,99999999,null);
        addValidChild("MAILSYNCRQ","TOKEN",true,99999999);
        addValidChild("MAILSYNCRQ","TOKENONLY",true,99999999);
        addValidChild("MAILSYNCRQ","REFRESH",true,99999999);
        addValidChild("MAILSYNCRQ","REJECTIFMISSING",true,99999999);
        addValidChild("MAILSYNCRQ","INCIMAGES",true,99999999);
        addValidChild("MAILSYNCRQ","USEHTML",true,99999999);
        addValidChild("MAILSYNCRQ","MAILTRNRQ",false,9999999);
        // GETMIMERQ holds a single URL. URL takes 255 and is reused by GETMIMERS, WEBENROLL,
        // MSGSETCORE and PROFRS.
        initTag("GETMIMETRNRQ",0x7530,99999999,null);
        addValidChild("GETMIMETRNRQ","TRNUID",true,99999999);
        addValidChild("GETMIMETRNRQ","CLTCOOKIE",false,1);
        addValidChild("GETMIMETRNRQ","TAN",false,1);
        addValidChild("GETMIMETRNRQ","GETMIMERQ",true,99999999);
        initTag("GETMIMERQ",0x7530,99999999,null);
        addValidChild("GETMIMERQ","URL",true,99999999);
        initTag("URL",0x7531,255,null);
        // SECLISTMSGSRQV1 lists SECLISTTRNRQ as true with 9999999. SECLISTRQ does the same for
        // SECRQ.
        initTag("SECLISTMSGSRQV1",0x7530,99999999,null);
        addValidChild("SECLISTMSGSRQV1","SECLISTTRNRQ",true,9999999);
        initTag("SECLISTTRNRQ",0x7530,99999999,null);
        addValidChild("SECLISTTRNRQ","TRNUID",true,99999999);
        addValidChild("SECLISTTRNRQ","CLTCOOKIE",false,1);
        addValidChild("SECLISTTRNRQ","TAN",false,1);
        addValidChild("SECLISTTRNRQ","SECLISTRQ",true,99999999);
        initTag("SECLISTRQ",0x7530,99999999,null);
        addValidChild("SECLISTRQ","SECRQ",true,9999999);
        // SECRQ lists SECID, TICKER and FIID, all true.
        initTag("SECRQ",0x7530,99999999,null);
        addValidChild("SECRQ","SECID",true,99999999);
        addValidChild("SECRQ","TICKER",true,99999999);
        addValidChild("SECRQ","FIID",true,99999999);
        // SECID pairs UNIQUEID, at 32, with UNIQUEIDTYPE, at 10. SECID itself is a child of every
        // investment transaction, position, open order and security info block.
        initTag("SECID",0x7530,99999999,null);
        addValidChild("SECID","UNIQUEID",true,99999999);
        addValidChild("SECID","UNIQUEIDTYPE",true,99999999);
        initTag("UNIQUEID",0x7531,32,null);
        initTag("UNIQUEIDTYPE",0x7531,10,null);
        initTag("TICKER",0x7531,32,null);
        initTag("FIID",0x7531,32,null);
        // PROFRQ requires CLIENTROUTING, a three-string array, and DTPROFUP.
        initTag("PROFMSGSRQV1",0x7530,99999999,null);
        addValidChild("PROFMSGSRQV1","PROFTRNRQ",true,999999);
        initTag("PROFTRNRQ",0x7530,99999999,null);
        addValidChild("PROFTRNRQ","TRNUID",true,99999999);
        addValidChild("PROFTRNRQ","CLTCOOKIE",false,1);
        addValidChild("PROFTRNRQ","TAN",false,1);
        addValidChild("PROFTRNRQ","PROFRQ",true,99999999);
        initTag("PROFRQ",0x7530,99999999,null);
        addValidChild("PROFRQ","CLIENTROUTING",true,99999999);
        addValidChild("PROFRQ","DTPROFUP",true,99999999);
        initTag("CLIENTROUTING",0x7531,99999999,new String[]{"NONE","SERVICE","MSGSET"});
        initTag("DTPROFUP",0x7533,99999999,null);
        // From here on the blocks describe responses. Response wrappers put STATUS right after
        // TRNUID, keep CLTCOOKIE and drop TAN. In single-response wrappers such as PINCHTRNRS the
        // inner response is false, 1.
        initTag("SIGNONMSGSRSV1",0x7530,99999999,null);
        addValidChild("SIGNONMSGSRSV1","SONRS",true,99999999);
        addValidChild("SIGNONMSGSRSV1","PINCHTRNRS",false,1);
        addValidChild("SIGNONMSGSRSV1","CHALLENGETRNRS",false,1);
        // SONRS requires STATUS, DTSERVER and LANGUAGE. USERKEY, TSKEYEXPIRE, DTPROFUP, DTACCTUP,
        // FI and SESSCOOKIE are optional.
        initTag("SONRS",0x7530,99999999,null);
        addValidChild("SONRS","STATUS",true,99999999);
        addValidChild("SONRS","DTSERVER",true,99999999);
        addValidChild("SONRS","USERKEY",false,1);
        addValidChild("SONRS","TSKEYEXPIRE",false,1);
        addValidChild("SONRS","LANGUAGE",true,99999999);
        addValidChild("SONRS","DTPROFUP",false,1);
        addValidChild("SONRS","DTACCTUP",false,1);
        addValidChild("SONRS","FI",false,1);
        addValidChild("SONRS","SESSCOOKIE",false,1);
        // STATUS requires CODE, registered with 0x7532, and SEVERITY, with MESSAGE optional at 80.
        // getStatusSeverity further down returns 0, 1 or 2, which match the positions of INFO,
        // WARN and ERROR in the SEVERITY array.
        initTag("STATUS",0x7530,99999999,null);
        addValidChild("STATUS","CODE",true,99999999);
        addValidChild("STATUS","SEVERITY",true,99999999);
        addValidChild("STATUS","MESSAGE",false,1);
        initTag("CODE",0x7532,99999999,null);
        initTag("SEVERITY",0x7531,99999999,new String[]{"INFO","WARN","ERROR"});
        initTag("MESSAGE",0x7531,80,null);
        // DTSERVER and TSKEYEXPIRE both use the date code 0x7533.
        initTag("DTSERVER",0x7533,99999999,null);
        initTag("TSKEYEXPIRE",0x7533,99999999,null);
        // PINCHRS returns USERID with an optional DTCHANGED.
        initTag("PINCHTRNRS",0x7530,99999999,null);
        addValidChild("PINCHTRNRS","TRNUID",true,99999999);
        addValidChild("PINCHTRNRS","STATUS",true,99999999);
        addValidChild("PINCHTRNRS","CLTCOOKIE",false,1);
        addValidChild("PINCHTRNRS","PINCHRS",false,1);
        initTag("PINCHRS",0x7530,99999999,null);
        addValidChild("PINCHRS","USERID",true,99999999);
        addValidChild("PINCHRS","DTCHANGED",false,1);
        initTag("DTCHANGED",0x7533,99999999,null);
        // CHALLENGERS requires USERID, NONCE and FICERTID. NONCE is text with no bound tighter
        // than 99999999.
        initTag("CHALLENGETRNRS",0x7530,99999999,null);
        addValidChild("CHALLENGETRNRS","TRNUID",true,99999999);
        addValidChild("CHALLENGETRNRS","STATUS",true,99999999);
        addValidChild("CHALLENGETRNRS","CLTCOOKIE",false,1);
        addValidChild("CHALLENGETRNRS","CHALLENGERS",false,1);
        initTag("CHALLENGERS",0x7530,99999999,null);
        addValidChild("CHALLENGERS","USERID",true,99999999);
        addValidChild("CHALLENGERS","NONCE",true,99999999);
        addValidChild("CHALLENGERS","FICERTID",true,99999999);
        initTag("NONCE",0x7531,99999999,null);
        // The signup response set mirrors the signup request set, and its last child is again
        // passed 999999.
        initTag("SIGNUPMSGSRSV1",0x7530,99999999,null);
        addValidChild("SIGNUPMSGSRSV1","ENROLLTRNRS",true,99999999);
        addValidChild("SIGNUPMSGSRSV1","ACCTINFOTRNRS",true,99999999);
        addValidChild("SIGNUPMSGSRSV1","CHGUSERINFOTRNRS",true,99999999);
        addValidChild("SIGNUPMSGSRSV1","CHGUSERINFOSYNCRS",true,99999999);
        addValidChild("SIGNUPMSGSRSV1","ACCTTRNRS",true,99999999);
        addValidChild("SIGNUPMSGSRSV1","ACCTSYNCRS",true,999999);
        // ENROLLRS makes all three children optional. TEMPPASS takes 32 and DTEXPIRE is later
        // reused by OPTINFO.
        initTag("ENROLLTRNRS",0x7530,99999999,null);
        addValidChild("ENROLLTRNRS","TRNUID",true,99999999);
        addValidChild("ENROLLTRNRS","STATUS",true,99999999);
        addValidChild("ENROLLTRNRS","CLTCOOKIE",false,1);
        addValidChild("ENROLLTRNRS","ENROLLRS",false,1);
        initTag("ENROLLRS",0x7530,99999999,null);
        addValidChild("ENROLLRS","TEMPPASS",false,1);
        addValidChild("ENROLLRS","USERID",false,1);
        addValidChild("ENROLLRS","DTEXPIRE",false,1);
        initTag("TEMPPASS",0x7531,32,null);
        initTag("DTEXPIRE",0x7533,99999999,null);
        // ACCTINFORS requires DTACCTUP and lists ACCTINFO as false, 9999999.
        initTag("ACCTINFOTRNRS",0x7530,99999999,null);
        addValidChild("ACCTINFOTRNRS","TRNUID",true,99999999);
        addValidChild("ACCTINFOTRNRS","STATUS",true,99999999);
        addValidChild("ACCTINFOTRNRS","CLTCOOKIE",false,1);
        addValidChild("ACCTINFOTRNRS","ACCTINFORS",false,1);
        initTag("ACCTINFORS",0x7530,99999999,null);
        addValidChild("ACCTINFORS","DTACCTUP",true,99999999);
        addValidChild("ACCTINFORS","ACCTINFO",false,9999999);
        // ACCTINFO lists bank, card, bill-pay and investment account info forms as true, with the
        // last passed 999999. DESC, at 80, and PHONE are optional.
        initTag("ACCTINFO",0x7530,99999999,null);
        addValidChild("ACCTINFO","DESC",false,1);
        addValidChild("ACCTINFO","PHONE",false,1);
        addValidChild("ACCTINFO","BANKACCTINFO",true,99999999);
        addValidChild("ACCTINFO","CCACCTINFO",true,99999999);
        addValidChild("ACCTINFO","BPACCTINFO",true,99999999);
        addValidChild("ACCTINFO","INVACCTINFO",true,999999);
        initTag("DESC",0x7531,80,null);
        // BANKACCTINFO and CCACCTINFO both list SUPTXDL, XFERSRC, XFERDEST and SVCSTATUS after
        // their account form. SVCSTATUS takes 8.
        initTag("BANKACCTINFO",0x7530,99999999,null);
        addValidChild("BANKACCTINFO","BANKACCTFROM",true,99999999);
        addValidChild("BANKACCTINFO","SUPTXDL",true,99999999);
        addValidChild("BANKACCTINFO","XFERSRC",true,99999999);
        addValidChild("BANKACCTINFO","XFERDEST",true,99999999);
        addValidChild("BANKACCTINFO","SVCSTATUS",true,99999999);
        initTag("SUPTXDL",0x7534,99999999,null);
        initTag("XFERSRC",0x7534,99999999,null);
        initTag("XFERDEST",0x7534,99999999,null);
        initTag("SVCSTATUS",0x7531,8,null);
        initTag("CCACCTINFO",0x7530,99999999,null);
        addValidChild("CCACCTINFO","CCACCTFROM",true,99999999);
        addValidChild("CCACCTINFO","SUPTXDL",true,99999999);
        addValidChild("CCACCTINFO","XFERSRC",true,99999999);
        addValidChild("CCACCTINFO","XFERDEST",true,99999999);
        addValidChild("CCACCTINFO","SVCSTATUS",true,99999999);
        // BPACCTINFO has only BANKACCTFROM and SVCSTATUS.
        initTag("BPACCTINFO",0x7530,99999999,null);
        addValidChild("BPACCTINFO","BANKACCTFROM",true,99999999);
        addValidChild("BPACCTINFO","SVCSTATUS",true,99999999);
        // In INVACCTINFO, CHECKING is a tag registered with 0x7534. It is unrelated to the string
        // CHECKING in the ACCTTYPE array. USPRODUCTTYPE takes 6 and OPTIONLEVEL 40.
        initTag("INVACCTINFO",0x7530,99999999,null);
        addValidChild("INVACCTINFO","INVACCTFROM",true,99999999);
        addValidChild("INVACCTINFO","USPRODUCTTYPE",true,99999999);
        addValidChild("INVACCTINFO","CHECKING",true,99999999);
        addValidChild("INVACCTINFO","SVCSTATUS",true,99999999);
        addValidChild("INVACCTINFO","INVACCTTYPE",false,1);
        addValidChild("INVACCTINFO","OPTIONLEVEL",false,1);
        initTag("USPRODUCTTYPE",0x7531,6,null);
        initTag("CHECKING",0x7534,99999999,null);
        // INVACCTTYPE is text with a four-string array. It is optional under INVACCTINFO.
        initTag("INVACCTTYPE",0x7531,99999999,new String[]{"INDIVIDUAL","JOINT","TRUST","CORPORATE"});
        initTag("OPTIONLEVEL",0x7531,40,null);
        // CHGUSERINFORS repeats the CHGUSERINFORQ children and adds DTINFOCHG as required.
        initTag("CHGUSERINFOTRNRS",0x7530,99999999,null);
        addValidChild("CHGUSERINFOTRNRS","TRNUID",true,99999999);
        addValidChild("CHGUSERINFOTRNRS","STATUS",true,99999999);
        addValidChild("CHGUSERINFOTRNRS","CLTCOOKIE",false,1);
        addValidChild("CHGUSERINFOTRNRS","CHGUSERINFORS",false,1);
        initTag("CHGUSERINFORS",0x7530,99999999,null);
        addValidChild("CHGUSERINFORS","FIRSTNAME",false,1);
        addValidChild("CHGUSERINFORS","MIDDLENAME",false,1);
        addValidChild("CHGUSERINFORS","LASTNAME",false,1);
        addValidChild("CHGUSERINFORS","ADDR1",true,99999999);
        addValidChild("CHGUSERINFORS","ADDR2",true,99999999);
        addValidChild("CHGUSERINFORS","ADDR3",false,1);
        addValidChild("CHGUSERINFORS","CITY",false,1);
        addValidChild("CHGUSERINFORS","STATE",false,1);
        addValidChild("CHGUSERINFORS","POSTALCODE",false,1);
        addValidChild("CHGUSERINFORS","COUNTRY",false,1);
        addValidChild("CHGUSERINFORS","DAYPHONE",false,1);
        addValidChild("CHGUSERINFORS","EVEPHONE",false,1);
        addValidChild("CHGUSERINFORS","EMAIL",false,1);
        addValidChild("CHGUSERINFORS","DTINFOCHG",true,99999999);
        initTag("DTINFOCHG",0x7533,99999999,null);
        // Sync responses keep TOKEN but drop TOKENONLY, REFRESH and REJECTIFMISSING. They add
        // LOSTSYNC as false, 1 and list the wrapped responses as false, 9999999. Every SYNCRS
        // block further down follows this shape.
        initTag("CHGUSERINFOSYNCRS",0x7530,99999999,null);
        addValidChild("CHGUSERINFOSYNCRS","TOKEN",true,99999999);
        addValidChild("CHGUSERINFOSYNCRS","LOSTSYNC",false,1);
        addValidChild("CHGUSERINFOSYNCRS","CHGUSERINFOTRNRS",false,9999999);
        initTag("LOSTSYNC",0x7534,99999999,null);
        // ACCTRS lists SVCADD, SVCCHG, SVCDEL, SVC and SVCSTATUS, all true.
        initTag("ACCTTRNRS",0x7530,99999999,null);
        addValidChild("ACCTTRNRS","TRNUID",true,99999999);
        addValidChild("ACCTTRNRS","STATUS",true,99999999);
        addValidChild("ACCTTRNRS","CLTCOOKIE",false,1);
        addValidChild("ACCTTRNRS","ACCTRS",false,1);
        initTag("ACCTRS",0x7530,99999999,null);
        addValidChild("ACCTRS","SVCADD",true,99999999);
        addValidChild("ACCTRS","SVCCHG",true,99999999);
        addValidChild("ACCTRS","SVCDEL",true,99999999);
        addValidChild("ACCTRS","SVC",true,99999999);
        addValidChild("ACCTRS","SVCSTATUS",true,99999999);
        initTag("ACCTSYNCRS",0x7530,99999999,null);
        addValidChild("ACCTSYNCRS","TOKEN",true,99999999);
        addValidChild("ACCTSYNCRS","LOSTSYNC",false,1);
        addValidChild("ACCTSYNCRS","ACCTTRNRS",false,9999999);
        // The bank response set has ten children, matching the bank request set in order, with the
        // last passed 999999.
        initTag("BANKMSGSRSV1",0x7530,99999999,null);
        addValidChild("BANKMSGSRSV1","STMTTRNRS",true,99999999);
        addValidChild("BANKMSGSRSV1","STMTENDTRNRS",true,99999999);
        addValidChild("BANKMSGSRSV1","INTRATRNRS",true,99999999);
        addValidChild("BANKMSGSRSV1","RECINTRATRNRS",true,99999999);
        addValidChild("BANKMSGSRSV1","STPCHKTRNRS",true,99999999);
        addValidChild("BANKMSGSRSV1","BANKMAILTRNRS",true,99999999);
        addValidChild("BANKMSGSRSV1","BANKMAILSYNCRS",true,99999999);
        addValidChild("BANKMSGSRSV1","STPCHKSYNCRS",true,99999999);
        addValidChild("BANKMSGSRSV1","INTRASYNCRS",true,99999999);
        addValidChild("BANKMSGSRSV1","RECINTRASYNCRS",true,999999);
        // STMTTRNRS has the standard response wrapper, with STMTRS as false, 1.
        initTag("STMTTRNRS",0x7530,99999999,null);
        addValidChild("STMTTRNRS","TRNUID",true,99999999);
        addValidChild("STMTTRNRS","STATUS",true,99999999);
        addValidChild("STMTTRNRS","CLTCOOKIE",false,1);
        addValidChild("STMTTRNRS","STMTRS",false,1);
        // STMTRS requires CURDEF, BANKACCTFROM and LEDGERBAL. BANKTRANLIST, AVAILBAL and MKTGINFO
        // are optional. CCSTMTRS further down is identical except for the card account.
        initTag("STMTRS",0x7530,99999999,null);
        addValidChild("STMTRS","CURDEF",true,99999999);
        addValidChild("STMTRS","BANKACCTFROM",true,99999999);
        addValidChild("STMTRS","BANKTRANLIST",false,1);
        addValidChild("STMTRS","LEDGERBAL",true,99999999);
        addValidChild("STMTRS","AVAILBAL",false,1);
        addValidChild("STMTRS","MKTGINFO",false,1);
        initTag("CURDEF",0x7531,3,null);
        // BANKTRANLIST requires DTSTART and DTEND, unlike INCTRAN, and lists STMTTRN as false,
        // 9999999. CCSTMTRS reuses this block too.
        initTag("BANKTRANLIST",0x7530,99999999,null);
        addValidChild("BANKTRANLIST","DTSTART",true,99999999);
        addValidChild("BANKTRANLIST","DTEND",true,99999999);
        addValidChild("BANKTRANLIST","STMTTRN",false,9999999);
        // STMTTRN has twenty children, eight of them true: TRNTYPE, DTPOSTED, TRNAMT, FITID,
        // CORRECTFITID, NAME, BANKACCTTO and CURRENCY. INVBANKTRAN wraps this same block, so
        // changes here reach investment statements as well.
        initTag("STMTTRN",0x7530,99999999,null);
        addValidChild("STMTTRN","TRNTYPE",true,99999999);
        addValidChild("STMTTRN","DTPOSTED",true,99999999);
        addValidChild("STMTTRN","DTUSER",false,1);
        addValidChild("STMTTRN","DTAVAIL",false,1);
        addValidChild("STMTTRN","TRNAMT",true,99999999);
        addValidChild("STMTTRN","FITID",true,99999999);
        addValidChild("STMTTRN","CORRECTFITID",true,99999999);
        addValidChild("STMTTRN","CORRECTACTION",false,1);
        addValidChild("STMTTRN","SRVRTID",false,1);
        addValidChild("STMTTRN","CHECKNUM",false,1);
        addValidChild("STMTTRN","REFNUM",false,1);
        addValidChild("STMTTRN","SIC",false,1);
        addValidChild("STMTTRN","PAYEEID",false,1);
        addValidChild("STMTTRN","NAME",true,99999999);
        addValidChild("STMTTRN","PAYEE",false,1);
        addValidChild("STMTTRN","BANKACCTTO",true,99999999);
        addValidChild("STMTTRN","CCACCTTO",false,1);
        addValidChild("STMTTRN","MEMO",false,1);
        addValidChild("STMTTRN","CURRENCY",true,99999999);
        addValidChild("STMTTRN","ORIGCURRENCY",false,1);
        // TRNTYPE is registered as text with null for the array, so unlike ACCTTYPE it lists no
        // strings here.
        initTag("TRNTYPE",0x7531,99999999,null);
        initTag("DTPOSTED",0x7533,99999999,null);
        initTag("DTAVAIL",0x7533,99999999,null);
        // FITID and CORRECTFITID take 255, CORRECTACTION 7 and REFNUM 32. SIC uses 0x7532.
        initTag("FITID",0x7531,255,null);
        initTag("CORRECTFITID",0x7531,255,null);
        initTag("CORRECTACTION",0x7531,7,null);
        initTag("REFNUM",0x7531,32,null);
        initTag("SIC",0x7532,99999999,null);
        // CURRENCY and ORIGCURRENCY each require CURRATE, with code 0x7535, and CURSYM, with
        // figure 3.
        initTag("CURRENCY",0x7530,99999999,null);
        addValidChild("CURRENCY","CURRATE",true,99999999);
        addValidChild("CURRENCY","CURSYM",true,99999999);
        initTag("CURRATE",0x7535,99999999,null);
        initTag("CURSYM",0x7531,3,null);
        initTag("ORIGCURRENCY",0x7530,99999999,null);
        addValidChild("ORIGCURRENCY","CURRATE",true,99999999);
        addValidChild("ORIGCURRENCY","CURSYM",true,99999999);
        // LEDGERBAL and AVAILBAL share the same two children, BALAMT and DTASOF.
        initTag("LEDGERBAL",0x7530,99999999,null);
        addValidChild("LEDGERBAL","BALAMT",true,99999999);
        addValidChild("LEDGERBAL","DTASOF",true,99999999);
        initTag("BALAMT",0x7535,99999999,null);
        initTag("AVAILBAL",0x7530,99999999,null);
        addValidChild("AVAILBAL","BALAMT",true,99999999);
        addValidChild("AVAILBAL","DTASOF",true,99999999);
        // MKTGINFO takes 360 and is optional under STMTRS, CCSTMTRS, CLOSING, CCCLOSING and
        // INVSTMTRS.
        initTag("MKTGINFO",0x7531,360,null);
        // STMTENDRS lists CLOSING as false, 9999999 after CURDEF and the bank account.
        initTag("STMTENDTRNRS",0x7530,99999999,null);
        addValidChild("STMTENDTRNRS","TRNUID",true,99999999);
        addValidChild("STMTENDTRNRS","STATUS",true,99999999);
        addValidChild("STMTENDTRNRS","CLTCOOKIE",false,1);
        addValidChild("STMTENDTRNRS","STMTENDRS",false,1);
        initTag("STMTENDRS",0x7530,99999999,null);
        addValidChild("STMTENDRS","CURDEF",true,99999999);
        addValidChild("STMTENDRS","BANKACCTFROM",true,99999999);
        addValidChild("STMTENDRS","CLOSING",false,9999999);
        // CLOSING has sixteen children, six of them true: FITID, DTCLOSE, BALCLOSE, DTPOSTSTART,
        // DTPOSTEND and CURRENCY. CCCLOSING shares its opening and closing entries but swaps the
        // middle balances for card fields.
        initTag("CLOSING",0x7530,99999999,null);
        addValidChild("CLOSING","FITID",true,99999999);
        addValidChild("CLOSING","DTOPEN",false,1);
        addValidChild("CLOSING","DTCLOSE",true,99999999);
        addValidChild("CLOSING","DTNEXT",false,1);
        addValidChild("CLOSING","BALOPEN",false,1);
        addValidChild("CLOSING","BALCLOSE",true,99999999);
        addValidChild("CLOSING","BALMIN",false,1);
        addValidChild("CLOSING","DEPANDCREDIT",false,1);
        addValidChild("CLOSING","CHKANDDEB",false,1);
        addValidChild("CLOSING","TOTALFEES",false,1);
        addValidChild("CLOSING","TOTALINT",false,1);
        addValidChild("CLOSING","DTPOSTSTART",true,99999999);
        addValidChild("CLOSING","DTPOSTEND",true,99999999);
        addValidChild("CLOSING","MKTGINFO",false,1);
        addValidChild("CLOSING","CURRENCY",true,99999999);
        addValidChild("CLOSING","ORIGCURRENCY",false,1);
        // The closing dates use 0x7533 and the closing balances use 0x7535. DTOPEN, DTCLOSE,
        // DTNEXT, BALOPEN, BALCLOSE, DTPOSTSTART and DTPOSTEND are shared with CCCLOSING.
        initTag("DTOPEN",0x7533,99999999,null);
        initTag("DTCLOSE",0x7533,99999999,null);
        initTag("DTNEXT",0x7533,99999999,null);
        initTag("BALOPEN",0x7535,99999999,null);
        initTag("BALCLOSE",0x7535,99999999,null);
        initTag("BALMIN",0x7535,99999999,null);
        initTag("DEPANDCREDIT",0x7535,99999999,null);
        initTag("CHKANDDEB",0x7535,99999999,null);
        initTag("TOTALFEES",0x7535,99999999,null);
        initTag("TOTALINT",0x7535,99999999,null);
        initTag("DTPOSTSTART",0x7533,99999999,null);
        initTag("DTPOSTEND",0x7533,99999999,null);
        // INTRATRNRS lists INTRARS and INTRAMODRS as true and INTRACANRS as false, 1.
        initTag("INTRATRNRS",0x7530,99999999,null);
        addValidChild("INTRATRNRS","TRNUID",true,99999999);
        addValidChild("INTRATRNRS","STATUS",true,99999999);
        addValidChild("INTRATRNRS","CLTCOOKIE",false,1);
        addValidChild("INTRATRNRS","INTRARS",true,99999999);
        addValidChild("INTRATRNRS","INTRAMODRS",true,99999999);
        addValidChild("INTRATRNRS","INTRACANRS",false,1);
        // INTRARS requires CURDEF, SRVRTID, XFERINFO and DTXFERPRJ. DTPOSTED, RECSRVRTID and
        // XFERPRCSTS are optional. INTERRS adds an optional REFNUM to this set.
        initTag("INTRARS",0x7530,99999999,null);
        addValidChild("INTRARS","CURDEF",true,99999999);
        addValidChild("INTRARS","SRVRTID",true,99999999);
        addValidChild("INTRARS","XFERINFO",true,99999999);
        addValidChild("INTRARS","DTXFERPRJ",true,99999999);
        addValidChild("INTRARS","DTPOSTED",false,1);
        addValidChild("INTRARS","RECSRVRTID",false,1);
        addValidChild("INTRARS","XFERPRCSTS",false,1);
        initTag("DTXFERPRJ",0x7533,99999999,null);
        // XFERPRCSTS pairs a code from the array on the next call with DTXFERPRC. It is optional
        // under INTRARS, INTRAMODRS, INTERRS and INTERMODRS.
        initTag("XFERPRCSTS",0x7530,99999999,null);
        addValidChild("XFERPRCSTS","XFERPRCCODE",true,99999999);
        addValidChild("XFERPRCSTS","DTXFERPRC",true,99999999);
        // XFERPRCCODE accepts the PMTPRCCODE strings except PROCESSEDON. Update both lists together.
        initTag("XFERPRCCODE",0x7531,99999999,new String[]{"WILLPROCESSON","POSTEDON","NOFUNDSON","CANCELEDON","FAILEDON"});
        initTag("DTXFERPRC",0x7533,99999999,null);
        // INTRAMODRS echoes SRVRTID and XFERINFO, with an optional XFERPRCSTS. INTRACANRS echoes
        // only SRVRTID.
        initTag("INTRAMODRS",0x7530,99999999,null);
        addValidChild("INTRAMODRS","SRVRTID",true,99999999);
        addValidChild("INTRAMODRS","XFERINFO",true,99999999);
        addValidChild("INTRAMODRS","XFERPRCSTS",false,1);
        initTag("INTRACANRS",0x7530,99999999,null);
        addValidChild("INTRACANRS","SRVRTID",true,99999999);
        // RECINTRATRNRS follows the same layout as INTRATRNRS, with the recurring responses.
        initTag("RECINTRATRNRS",0x7530,99999999,null);
        addValidChild("RECINTRATRNRS","TRNUID",true,99999999);
        addValidChild("RECINTRATRNRS","STATUS",true,99999999);
        addValidChild("RECINTRATRNRS","CLTCOOKIE",false,1);
        addValidChild("RECINTRATRNRS","RECINTRARS",true,99999999);
        addValidChild("RECINTRATRNRS","RECINTRAMODRS",true,99999999);
        addValidChild("RECINTRATRNRS","RECINTRACANRS",false,1);
        // RECINTRARS nests a full INTRARS beside RECSRVRTID and RECURRINST.
        initTag("RECINTRARS",0x7530,99999999,null);
        addValidChild("RECINTRARS","RECSRVRTID",true,99999999);
        addValidChild("RECINTRARS","RECURRINST",true,99999999);
        addValidChild("RECINTRARS","INTRARS",true,99999999);
        initTag("RECINTRAMODRS",0x7530,99999999,null);
        addValidChild("RECINTRAMODRS","RECSRVRTID",true,99999999);
        addValidChild("RECINTRAMODRS","RECURRINST",true,99999999);
        addValidChild("RECINTRAMODRS","INTRARS",true,99999999);
        addValidChild("RECINTRAMODRS","MODPENDING",true,99999999);
        initTag("RECINTRACANRS",0x7530,99999999,null);
        addValidChild("RECINTRACANRS","RECSRVRTID",true,99999999);
        addValidChild("RECINTRACANRS","CANPENDING",true,99999999);
        // STPCHKRS is optional under STPCHKTRNRS.
        initTag("STPCHKTRNRS",0x7530,99999999,null);
        addValidChild("STPCHKTRNRS","TRNUID",true,99999999);
        addValidChild("STPCHKTRNRS","STATUS",true,99999999);
        addValidChild("STPCHKTRNRS","CLTCOOKIE",false,1);
        addValidChild("STPCHKTRNRS","STPCHKRS",false,1);
        // STPCHKRS requires CURDEF, BANKACCTFROM, FEE and FEEMSG, and lists STPCHKNUM as true with
        // 9999999.
        initTag("STPCHKRS",0x7530,99999999,null);
        addValidChild("STPCHKRS","CURDEF",true,99999999);
        addValidChild("STPCHKRS","BANKACCTFROM",true,99999999);
        addValidChild("STPCHKRS","STPCHKNUM",true,9999999);
        addValidChild("STPCHKRS","FEE",true,99999999);
        addValidChild("STPCHKRS","FEEMSG",true,99999999);
        // STPCHKNUM requires CHECKNUM, CHKSTATUS and CURRENCY. NAME, DTUSER, TRNAMT, CHKERROR and
        // ORIGCURRENCY are optional.
        initTag("STPCHKNUM",0x7530,99999999,null);
        addValidChild("STPCHKNUM","CHECKNUM",true,99999999);
        addValidChild("STPCHKNUM","NAME",false,1);
        addValidChild("STPCHKNUM","DTUSER",false,1);
        addValidChild("STPCHKNUM","TRNAMT",false,1);
        addValidChild("STPCHKNUM","CHKSTATUS",true,99999999);
        addValidChild("STPCHKNUM","CHKERROR",false,1);
        addValidChild("STPCHKNUM","CURRENCY",true,99999999);
        addValidChild("STPCHKNUM","ORIGCURRENCY",false,1);
        // CHKSTATUS uses 0x7532 and still gives its allowed values as strings, so any comparison
        // against this array is a string comparison.
        initTag("CHKSTATUS",0x7532,99999999,new String[]{"0","1","100","101"});
        // CHKERROR takes 255, FEE uses 0x7535 and FEEMSG takes 80. FEE is reused by CHKMAILRS,
        // DEPMAILRS and WIRERS.
        initTag("CHKERROR",0x7531,255,null);
        initTag("FEE",0x7535,99999999,null);
        initTag("FEEMSG",0x7531,80,null);
        // BANKMAILTRNRS lists BANKMAILRS and CHKMAILRS as true and DEPMAILRS as false, 1.
        initTag("BANKMAILTRNRS",0x7530,99999999,null);
        addValidChild("BANKMAILTRNRS","TRNUID",true,99999999);
        addValidChild("BANKMAILTRNRS","STATUS",true,99999999);
        addValidChild("BANKMAILTRNRS","CLTCOOKIE",false,1);
        addValidChild("BANKMAILTRNRS","BANKMAILRS",true,99999999);
        addValidChild("BANKMAILTRNRS","CHKMAILRS",true,99999999);
        addValidChild("BANKMAILTRNRS","DEPMAILRS",false,1);
        initTag("BANKMAILRS",0x7530,99999999,null);
        addValidChild("BANKMAILRS","BANKACCTFROM",true,99999999);
        addValidChild("BANKMAILRS","CCACCTFROM",true,99999999);
        addValidChild("BANKMAILRS","MAIL",true,99999999);
        // CHKMAILRS requires BANKACCTFROM, MAIL and CHECKNUM, and leaves TRNAMT, DTUSER and FEE
        // optional.
        initTag("CHKMAILRS",0x7530,99999999,null);
        addValidChild("CHKMAILRS","BANKACCTFROM",true,99999999);
        addValidChild("CHKMAILRS","MAIL",true,99999999);
        addValidChild("CHKMAILRS","CHECKNUM",true,99999999);
        addValidChild("CHKMAILRS","TRNAMT",false,1);
        addValidChild("CHKMAILRS","DTUSER",false,1);
        addValidChild("CHKMAILRS","FEE",false,1);
        // DEPMAILRS requires TRNAMT, where CHKMAILRS leaves it optional.
        initTag("DEPMAILRS",0x7530,99999999,null);
        addValidChild("DEPMAILRS","BANKACCTFROM",true,99999999);
        addValidChild("DEPMAILRS","MAIL",true,99999999);
        addValidChild("DEPMAILRS","TRNAMT",true,99999999);
        addValidChild("DEPMAILRS","DTUSER",false,1);
        addValidChild("DEPMAILRS","FEE",false,1);
        // BANKMAILSYNCRS keeps both account forms, matching BANKMAILSYNCRQ.
        initTag("BANKMAILSYNCRS",0x7530,99999999,null);
        addValidChild("BANKMAILSYNCRS","TOKEN",true,99999999);
        addValidChild("BANKMAILSYNCRS","LOSTSYNC",false,1);
        addValidChild("BANKMAILSYNCRS","BANKACCTFROM",true,99999999);
        addValidChild("BANKMAILSYNCRS","CCACCTFROM",true,99999999);
        addValidChild("BANKMAILSYNCRS","BANKMAILTRNRS",false,9999999);
        // The stop-check, intrabank and recurring intrabank sync responses each key on
        // BANKACCTFROM.
        initTag("STPCHKSYNCRS",0x7530,99999999,null);
        addValidChild("STPCHKSYNCRS","TOKEN",true,99999999);
        addValidChild("STPCHKSYNCRS","LOSTSYNC",false,1);
        addValidChild("STPCHKSYNCRS","BANKACCTFROM",true,99999999);
        addValidChild("STPCHKSYNCRS","STPCHKTRNRS",false,9999999);
        initTag("INTRASYNCRS",0x7530,99999999,null);
        addValidChild("INTRASYNCRS","TOKEN",true,99999999);
        addValidChild("INTRASYNCRS","LOSTSYNC",false,1);
        addValidChild("INTRASYNCRS","BANKACCTFROM",true,99999999);
        addValidChild("INTRASYNCRS","INTRATRNRS",false,9999999);
        initTag("RECINTRASYNCRS",0x7530,99999999,null);
        addValidChild("RECINTRASYNCRS","TOKEN",true,99999999);
        addValidChild("RECINTRASYNCRS","LOSTSYNC",false,1);
        addValidChild("RECINTRASYNCRS","BANKACCTFROM",true,99999999);
        addValidChild("RECINTRASYNCRS","RECINTRATRNRS",false,9999999);
        // The credit card response set has two children, and the second is passed 999999.
        initTag("CREDITCARDMSGSRSV1",0x7530,99999999,null);
        addValidChild("CREDITCARDMSGSRSV1","CCSTMTTRNRS",true,99999999);
        addValidChild("CREDITCARDMSGSRSV1","CCSTMTENDTRNRS",true,999999);
        initTag("CCSTMTTRNRS",0x7530,99999999,null);
        addValidChild("CCSTMTTRNRS","TRNUID",true,99999999);
        addValidChild("CCSTMTTRNRS","STATUS",true,99999999);
        addValidChild("CCSTMTTRNRS","CLTCOOKIE",false,1);
        addValidChild("CCSTMTTRNRS","CCSTMTRS",false,1);
        // CCSTMTRS repeats the STMTRS children with CCACCTFROM in place of the bank account.
        initTag("CCSTMTRS",0x7530,99999999,null);
        addValidChild("CCSTMTRS","CURDEF",true,99999999);
        addValidChild("CCSTMTRS","CCACCTFROM",true,99999999);
        addValidChild("CCSTMTRS","BANKTRANLIST",false,1);
        addValidChild("CCSTMTRS","LEDGERBAL",true,99999999);
        addValidChild("CCSTMTRS","AVAILBAL",false,1);
        addValidChild("CCSTMTRS","MKTGINFO",false,1);
        initTag("CCSTMTENDTRNRS",0x7530,99999999,null);
        addValidChild("CCSTMTENDTRNRS","TRNUID",true,99999999);
        addValidChild("CCSTMTENDTRNRS","STATUS",true,99999999);
        addValidChild("CCSTMTENDTRNRS","CLTCOOKIE",false,1);
        addValidChild("CCSTMTENDTRNRS","CCSTMTENDRS",false,1);
        // CCSTMTENDRS lists CCCLOSING as false, 9999999.
        initTag("CCSTMTENDRS",0x7530,99999999,null);
        addValidChild("CCSTMTENDRS","CURDEF",true,99999999);
        addValidChild("CCSTMTENDRS","CCACCTFROM",true,99999999);
        addValidChild("CCSTMTENDRS","CCCLOSING",false,9999999);
        // CCCLOSING requires FITID, DTCLOSE, BALCLOSE, DTPOSTSTART, DTPOSTEND and CURRENCY. Its
        // optional middle fields are card-specific, from DTPMTDUE to CREDITLIMIT.
        initTag("CCCLOSING",0x7530,99999999,null);
        addValidChild("CCCLOSING","FITID",true,99999999);
        addValidChild("CCCLOSING","DTOPEN",false,1);
        addValidChild("CCCLOSING","DTCLOSE",true,99999999);
        addValidChild("CCCLOSING","DTNEXT",false,1);
        addValidChild("CCCLOSING","BALOPEN",false,1);
        addValidChild("CCCLOSING","BALCLOSE",true,99999999);
        addValidChild("CCCLOSING","DTPMTDUE",false,1);
        addValidChild("CCCLOSING","MINPMTDUE",false,1);
        addValidChild("CCCLOSING","FINCHG",false,1);
        addValidChild("CCCLOSING","PAYANDCREDIT",false,1);
        addValidChild("CCCLOSING","PURANDADV",false,1);
        addValidChild("CCCLOSING","DEBADJ",false,1);
        addValidChild("CCCLOSING","CREDITLIMIT",false,1);
        addValidChild("CCCLOSING","DTPOSTSTART",true,99999999);
        addValidChild("CCCLOSING","DTPOSTEND",true,99999999);
        addValidChild("CCCLOSING","MKTGINFO",false,1);
        addValidChild("CCCLOSING","CURRENCY",true,99999999);
        addValidChild("CCCLOSING","ORIGCURRENCY",false,1);
        // DTPMTDUE uses the date code, and the card amounts from MINPMTDUE to CREDITLIMIT use
        // 0x7535.
        initTag("DTPMTDUE",0x7533,99999999,null);
        initTag("MINPMTDUE",0x7535,99999999,null);
        initTag("FINCHG",0x7535,99999999,null);
        initTag("PAYANDCREDIT",0x7535,99999999,null);
        initTag("PURANDADV",0x7535,99999999,null);
        initTag("DEBADJ",0x7535,99999999,null);
        initTag("CREDITLIMIT",0x7535,99999999,null);
        // The investment response set lists three children, with the last passed 999999.
        initTag("INVSTMTMSGSRSV1",0x7530,99999999,null);
        addValidChild("INVSTMTMSGSRSV1","INVSTMTTRNRS",true,99999999);
        addValidChild("INVSTMTMSGSRSV1","INVMAILTRNRS",true,99999999);
        addValidChild("INVSTMTMSGSRSV1","INVMAILSYNCRS",true,999999);
        initTag("INVSTMTTRNRS",0x7530,99999999,null);
        addValidChild("INVSTMTTRNRS","TRNUID",true,99999999);
        addValidChild("INVSTMTTRNRS","STATUS",true,99999999);
        addValidChild("INVSTMTTRNRS","CLTCOOKIE",false,1);
        addValidChild("INVSTMTTRNRS","INVSTMTRS",false,1);
        // INVSTMTRS requires DTASOF, CURDEF and INVACCTFROM. The transaction, position, balance
        // and open-order lists and MKTGINFO are optional.
        initTag("INVSTMTRS",0x7530,99999999,null);
        addValidChild("INVSTMTRS","DTASOF",true,99999999);
        addValidChild("INVSTMTRS","CURDEF",true,99999999);
        addValidChild("INVSTMTRS","INVACCTFROM",true,99999999);
        addValidChild("INVSTMTRS","INVTRANLIST",false,1);
        addValidChild("INVSTMTRS","INVPOSLIST",false,1);
        addValidChild("INVSTMTRS","INVBAL",false,1);
        addValidChild("INVSTMTRS","INVOOLIST",false,1);
        addValidChild("INVSTMTRS","MKTGINFO",false,1);
        // INVTRANLIST requires DTSTART and DTEND, then lists nineteen transaction kinds as true,
        // 99999999. TRANSFER comes next as false, 999999, and INVBANKTRAN last as false, 9999999.
        initTag("INVTRANLIST",0x7530,99999999,null);
        addValidChild("INVTRANLIST","DTSTART",true,99999999);
        addValidChild("INVTRANLIST","DTEND",true,99999999);
        addValidChild("INVTRANLIST","BUYDEBT",true,99999999);
        addValidChild("INVTRANLIST","BUYMF",true,99999999);
        addValidChild("INVTRANLIST","BUYOPT",true,99999999);
        addValidChild("INVTRANLIST","BUYOTHER",true,99999999);
        addValidChild("INVTRANLIST","BUYSTOCK",true,99999999);
        addValidChild("INVTRANLIST","CLOSUREOPT",true,99999999);
        addValidChild("INVTRANLIST","INCOME",true,99999999);
        addValidChild("INVTRANLIST","INVEXPENSE",true,99999999);
        addValidChild("INVTRANLIST","JRNLFUND",true,99999999);
        addValidChild("INVTRANLIST","JRNLSEC",true,99999999);
        addValidChild("INVTRANLIST","MARGININTEREST",true,99999999);
        addValidChild("INVTRANLIST","REINVEST",true,99999999);
        addValidChild("INVTRANLIST","RETOFCAP",true,99999999);
        addValidChild("INVTRANLIST","SELLDEBT",true,99999999);
        addValidChild("INVTRANLIST","SELLMF",true,99999999);
        addValidChild("INVTRANLIST","SELLOPT",true,99999999);
        addValidChild("INVTRANLIST","SELLOTHER",true,99999999);
        addValidChild("INVTRANLIST","SELLSTOCK",true,99999999);
        addValidChild("INVTRANLIST","SPLIT",true,99999999);
        addValidChild("INVTRANLIST","TRANSFER",false,999999);
        addValidChild("INVTRANLIST","INVBANKTRAN",false,9999999);
        // Each BUY aggregate wraps the shared INVBUY and adds its own fields. BUYDEBT adds
        // ACCRDINT, BUYMF adds BUYTYPE and RELFITID, BUYOPT adds OPTBUYTYPE and SHPERCTRCT,
        // BUYSTOCK adds BUYTYPE, and BUYOTHER adds nothing.
        initTag("BUYDEBT",0x7530,99999999,null);
        addValidChild("BUYDEBT","INVBUY",true,99999999);
        addValidChild("BUYDEBT","ACCRDINT",false,1);
        // INVBUY has fourteen children, seven of them true: INVTRAN, SECID, UNITS, UNITPRICE,
        // TOTAL, SUBACCTSEC and SUBACCTFUND. INVSELL further down has MARKDOWN in place of MARKUP
        // and adds WITHHOLDING, TAXEXEMPT and GAIN.
        initTag("INVBUY",0x7530,99999999,null);
        addValidChild("INVBUY","INVTRAN",true,99999999);
        addValidChild("INVBUY","SECID",true,99999999);
        addValidChild("INVBUY","UNITS",true,99999999);
        addValidChild("INVBUY","UNITPRICE",true,99999999);
        addValidChild("INVBUY","MARKUP",false,1);
        addValidChild("INVBUY","COMMISSION",false,1);
        addValidChild("INVBUY","TAXES",false,1);
        addValidChild("INVBUY","FEES",false,1);
        addValidChild("INVBUY","LOAD",false,1);
        addValidChild("INVBUY","TOTAL",true,99999999);
        addValidChild("INVBUY","CURRENCY",false,1);
        addValidChild("INVBUY","ORIGCURRENCY",false,1);
        addValidChild("INVBUY","SUBACCTSEC",true,99999999);
        addValidChild("INVBUY","SUBACCTFUND",true,99999999);
        // INVTRAN requires FITID and DTTRADE, with SRVRTID, DTSETTLE and MEMO optional. Every
        // investment transaction kind starts with it or with INVBUY or INVSELL, which contain it.
        initTag("INVTRAN",0x7530,99999999,null);
        addValidChild("INVTRAN","FITID",true,99999999);
        addValidChild("INVTRAN","SRVRTID",false,1);
        addValidChild("INVTRAN","DTTRADE",true,99999999);
        addValidChild("INVTRAN","DTSETTLE",false,1);
        addValidChild("INVTRAN","MEMO",false,1);
        initTag("DTTRADE",0x7533,99999999,null);
        initTag("DTSETTLE",0x7533,99999999,null);
        // UNITS, UNITPRICE and the cost leaves use 0x7535. OLDUNITS, NEWUNITS, UNITSSTREET and
        // UNITSUSER further down use 0x7532 instead.
        initTag("UNITS",0x7535,99999999,null);
        initTag("UNITPRICE",0x7535,99999999,null);
        initTag("MARKUP",0x7535,99999999,null);
        initTag("COMMISSION",0x7535,99999999,null);
        initTag("TAXES",0x7535,99999999,null);
        initTag("FEES",0x7535,99999999,null);
        initTag("LOAD",0x7535,99999999,null);
        initTag("TOTAL",0x7535,99999999,null);
        // The CASH, MARGIN, SHORT, OTHER array is written out six separate times: for SUBACCTSEC,
        // SUBACCTFUND, SUBACCTTO, SUBACCTFROM, HELDINACCT and SUBACCT. A new sub-account value has
        // to be added to every one of them.
        initTag("SUBACCTSEC",0x7531,99999999,new String[]{"CASH","MARGIN","SHORT","OTHER"});
        initTag("SUBACCTFUND",0x7531,99999999,new String[]{"CASH","MARGIN","SHORT","OTHER"});
        initTag("ACCRDINT",0x7535,99999999,null);
        // BUYTYPE takes 10 with no array, and RELFITID takes 255 like FITID.
        initTag("BUYMF",0x7530,99999999,null);
        addValidChild("BUYMF","INVBUY",true,99999999);
        addValidChild("BUYMF","BUYTYPE",true,99999999);
        addValidChild("BUYMF","RELFITID",false,1);
        initTag("BUYTYPE",0x7531,10,null);
        initTag("RELFITID",0x7531,255,null);
        // OPTBUYTYPE takes a two-string array, and SHPERCTRCT uses 0x7532. SHPERCTRCT is reused by
        // CLOSUREOPT, SELLOPT and OPTINFO.
        initTag("BUYOPT",0x7530,99999999,null);
        addValidChild("BUYOPT","INVBUY",true,99999999);
        addValidChild("BUYOPT","OPTBUYTYPE",true,99999999);
        addValidChild("BUYOPT","SHPERCTRCT",true,99999999);
        initTag("OPTBUYTYPE",0x7531,99999999,new String[]{"BUYTOOPEN","BUYTOCLOSE"});
        initTag("SHPERCTRCT",0x7532,99999999,null);
        initTag("BUYOTHER",0x7530,99999999,null);
        addValidChild("BUYOTHER","INVBUY",true,99999999);
        initTag("BUYSTOCK",0x7530,99999999,null);
        addValidChild("BUYSTOCK","INVBUY",true,99999999);
        addValidChild("BUYSTOCK","BUYTYPE",true,99999999);
        // CLOSUREOPT does not use INVBUY or INVSELL. It lists INVTRAN, SECID, OPTACTION, UNITS,
        // SHPERCTRCT and SUBACCTSEC directly, with RELFITID and GAIN optional.
        initTag("CLOSUREOPT",0x7530,99999999,null);
        addValidChild("CLOSUREOPT","INVTRAN",true,99999999);
        addValidChild("CLOSUREOPT","SECID",true,99999999);
        addValidChild("CLOSUREOPT","OPTACTION",true,99999999);
        addValidChild("CLOSUREOPT","UNITS",true,99999999);
        addValidChild("CLOSUREOPT","SHPERCTRCT",true,99999999);
        addValidChild("CLOSUREOPT","SUBACCTSEC",true,99999999);
        addValidChild("CLOSUREOPT","RELFITID",false,1);
        addValidChild("CLOSUREOPT","GAIN",false,1);
        initTag("OPTACTION",0x7531,99999999,new String[]{"EXERCISE","ASSIGN","EXPIRE"});
        initTag("GAIN",0x7535,99999999,null);
        // INCOME requires INCOMETYPE, TOTAL and both sub-account fields. INCOMETYPE's five-string
        // array is reused by REINVEST.
        initTag("INCOME",0x7530,99999999,null);
        addValidChild("INCOME","INVTRAN",true,99999999);
        addValidChild("INCOME","SECID",true,99999999);
        addValidChild("INCOME","INCOMETYPE",true,99999999);
        addValidChild("INCOME","TOTAL",true,99999999);
        addValidChild("INCOME","SUBACCTSEC",true,99999999);
        addValidChild("INCOME","SUBACCTFUND",true,99999999);
        addValidChild("INCOME","TAXEXEMPT",false,1);
        addValidChild("INCOME","WITHHOLDING",false,1);
        addValidChild("INCOME","CURRENCY",false,1);
        addValidChild("INCOME","ORIGCURRENCY",false,1);
        initTag("INCOMETYPE",0x7531,99999999,new String[]{"CGLONG","CGSHORT","DIV","INTEREST","MISC"});
        initTag("TAXEXEMPT",0x7534,99999999,null);
        initTag("WITHHOLDING",0x7535,99999999,null);
        // INVEXPENSE has the same required children as RETOFCAP.
        initTag("INVEXPENSE",0x7530,99999999,null);
        addValidChild("INVEXPENSE","INVTRAN",true,99999999);
        addValidChild("INVEXPENSE","SECID",true,99999999);
        addValidChild("INVEXPENSE","TOTAL",true,99999999);
        addValidChild("INVEXPENSE","SUBACCTSEC",true,99999999);
        addValidChild("INVEXPENSE","SUBACCTFUND",true,99999999);
        addValidChild("INVEXPENSE","CURRENCY",false,1);
        addValidChild("INVEXPENSE","ORIGCURRENCY",false,1);
        // JRNLFUND moves TOTAL between SUBACCTFROM and SUBACCTTO. Both of these carry the same
        // four-string array.
        initTag("JRNLFUND",0x7530,99999999,null);
        addValidChild("JRNLFUND","INVTRAN",true,99999999);
        addValidChild("JRNLFUND","SUBACCTTO",true,99999999);
        addValidChild("JRNLFUND","SUBACCTFROM",true,99999999);
        addValidChild("JRNLFUND","TOTAL",true,99999999);
        initTag("SUBACCTTO",0x7531,99999999,new String[]{"CASH","MARGIN","SHORT","OTHER"});
        initTag("SUBACCTFROM",0x7531,99999999,new String[]{"CASH","MARGIN","SHORT","OTHER"});
        // JRNLSEC moves UNITS of one SECID between sub-accounts.
        initTag("JRNLSEC",0x7530,99999999,null);
        addValidChild("JRNLSEC","INVTRAN",true,99999999);
        addValidChild("JRNLSEC","SECID",true,99999999);
        addValidChild("JRNLSEC","SUBACCTTO",true,99999999);
        addValidChild("JRNLSEC","SUBACCTFROM",true,99999999);
        addValidChild("JRNLSEC","UNITS",true,99999999);
        // MARGININTEREST has no SECID. It uses SUBACCTFUND only.
        initTag("MARGININTEREST",0x7530,99999999,null);
        addValidChild("MARGININTEREST","INVTRAN",true,99999999);
        addValidChild("MARGININTEREST","TOTAL",true,99999999);
        addValidChild("MARGININTEREST","SUBACCTFUND",true,99999999);
        addValidChild("MARGININTEREST","CURRENCY",false,1);
        addValidChild("MARGININTEREST","ORIGCURRENCY",false,1);
        // REINVEST requires seven children, including both UNITS and UNITPRICE, and has seven
        // optional ones.
        initTag("REINVEST",0x7530,99999999,null);
        addValidChild("REINVEST","INVTRAN",true,99999999);
        addValidChild("REINVEST","SECID",true,99999999);
        addValidChild("REINVEST","INCOMETYPE",true,99999999);
        addValidChild("REINVEST","TOTAL",true,99999999);
        addValidChild("REINVEST","SUBACCTSEC",true,99999999);
        addValidChild("REINVEST","UNITS",true,99999999);
        addValidChild("REINVEST","UNITPRICE",true,99999999);
        addValidChild("REINVEST","COMMISSION",false,1);
        addValidChild("REINVEST","TAXES",false,1);
        addValidChild("REINVEST","FEES",false,1);
        addValidChild("REINVEST","LOAD",false,1);
        addValidChild("REINVEST","TAXEXEMPT",false,1);
        addValidChild("REINVEST","CURRENCY",false,1);
        addValidChild("REINVEST","ORIGCURRENCY",false,1);
        // RETOFCAP has the same required children as INVEXPENSE.
        initTag("RETOFCAP",0x7530,99999999,null);
        addValidChild("RETOFCAP","INVTRAN",true,99999999);
        addValidChild("RETOFCAP","SECID",true,99999999);
        addValidChild("RETOFCAP","TOTAL",true,99999999);
        addValidChild("RETOFCAP","SUBACCTSEC",true,99999999);
        addValidChild("RETOFCAP","SUBACCTFUND",true,99999999);
        addValidChild("RETOFCAP","CURRENCY",false,1);
        addValidChild("RETOFCAP","ORIGCURRENCY",false,1);
        // SELLDEBT wraps INVSELL and requires SELLREASON, with ACCRDINT optional.
        initTag("SELLDEBT",0x7530,99999999,null);
        addValidChild("SELLDEBT","INVSELL",true,99999999);
        addValidChild("SELLDEBT","SELLREASON",true,99999999);
        addValidChild("SELLDEBT","ACCRDINT",false,1);
        // INVSELL has seventeen children, seven of them true: INVTRAN, SECID, UNITS, UNITPRICE,
        // TOTAL, SUBACCTSEC and SUBACCTFUND.
        initTag("INVSELL",0x7530,99999999,null);
        addValidChild("INVSELL","INVTRAN",true,99999999);
        addValidChild("INVSELL","SECID",true,99999999);
        addValidChild("INVSELL","UNITS",true,99999999);
        addValidChild("INVSELL","UNITPRICE",true,99999999);
        addValidChild("INVSELL","MARKDOWN",false,1);
        addValidChild("INVSELL","COMMISSION",false,1);
        addValidChild("INVSELL","TAXES",false,1);
        addValidChild("INVSELL","FEES",false,1);
        addValidChild("INVSELL","LOAD",false,1);
        addValidChild("INVSELL","WITHHOLDING",false,1);
        addValidChild("INVSELL","TAXEXEMPT",false,1);
        addValidChild("INVSELL","TOTAL",true,99999999);
        addValidChild("INVSELL","GAIN",false,1);
        addValidChild("INVSELL","CURRENCY",false,1);
        addValidChild("INVSELL","ORIGCURRENCY",false,1);
        addValidChild("INVSELL","SUBACCTSEC",true,99999999);
        addValidChild("INVSELL","SUBACCTFUND",true,99999999);
        initTag("MARKDOWN",0x7535,99999999,null);
        // SELLREASON takes a three-string array. MARKDOWN just before it uses 0x7535 like MARKUP.
        initTag("SELLREASON",0x7531,99999999,new String[]{"CALL","SELL","MATURITY"});
        // SELLMF requires SELLTYPE and leaves AVGCOSTBASIS and RELFITID optional. SELLTYPE's
        // two-string array is reused by SELLSTOCK, OOSELLMF and OOSELLSTOCK.
        initTag("SELLMF",0x7530,99999999,null);
        addValidChild("SELLMF","INVSELL",true,99999999);
        addValidChild("SELLMF","SELLTYPE",true,99999999);
        addValidChild("SELLMF","AVGCOSTBASIS",false,1);
        addValidChild("SELLMF","RELFITID",false,1);
        initTag("SELLTYPE",0x7531,99999999,new String[]{"SELL","SELLSHORT"});
        initTag("AVGCOSTBASIS",0x7535,99999999,null);
        // SELLOPT adds OPTSELLTYPE and SHPERCTRCT as required, with RELFITID, RELTYPE and SECURED
        // optional.
        initTag("SELLOPT",0x7530,99999999,null);
        addValidChild("SELLOPT","INVSELL",true,99999999);
        addValidChild("SELLOPT","OPTSELLTYPE",true,99999999);
        addValidChild("SELLOPT","SHPERCTRCT",true,99999999);
        addValidChild("SELLOPT","RELFITID",false,1);
        addValidChild("SELLOPT","RELTYPE",false,1);
        addValidChild("SELLOPT","SECURED",false,1);
        initTag("OPTSELLTYPE",0x7531,99999999,new String[]{"SELLTOCLOSE","SELLTOOPEN"});
        initTag("RELTYPE",0x7531,99999999,new String[]{"SPREAD","STRADDLE","NONE","OTHER"});
        // SECURED takes 7 with no array. It is also optional under POSOPT.
        initTag("SECURED",0x7531,7,null);
        initTag("SELLOTHER",0x7530,99999999,null);
        addValidChild("SELLOTHER","INVSELL",true,99999999);
        initTag("SELLSTOCK",0x7530,99999999,null);
        addValidChild("SELLSTOCK","INVSELL",true,99999999);
        addValidChild("SELLSTOCK","SELLTYPE",true,99999999);
        // SPLIT requires INVTRAN, SECID, SUBACCTSEC, OLDUNITS, NEWUNITS, NUMERATOR and
        // DENOMINATOR. The four count fields use 0x7532.
        initTag("SPLIT",0x7530,99999999,null);
        addValidChild("SPLIT","INVTRAN",true,99999999);
        addValidChild("SPLIT","SECID",true,99999999);
        addValidChild("SPLIT","SUBACCTSEC",true,99999999);
        addValidChild("SPLIT","OLDUNITS",true,99999999);
        addValidChild("SPLIT","NEWUNITS",true,99999999);
        addValidChild("SPLIT","NUMERATOR",true,99999999);
        addValidChild("SPLIT","DENOMINATOR",true,99999999);
        addValidChild("SPLIT","CURRENCY",false,1);
        addValidChild("SPLIT","ORIGCURRENCY",false,1);
        addValidChild("SPLIT","FRACCASH",false,1);
        addValidChild("SPLIT","SUBACCTFUND",false,1);
        initTag("OLDUNITS",0x7532,99999999,null);
        initTag("NEWUNITS",0x7532,99999999,null);
        initTag("NUMERATOR",0x7532,99999999,null);
        initTag("DENOMINATOR",0x7532,99999999,null);
        initTag("FRACCASH",0x7535,99999999,null);
        // TRANSFER requires TFERACTION, at 3, and POSTYPE. POSTYPE's two-string array is reused by
        // INVPOS.
        initTag("TRANSFER",0x7530,99999999,null);
        addValidChild("TRANSFER","INVTRAN",true,99999999);
        addValidChild("TRANSFER","SECID",true,99999999);
        addValidChild("TRANSFER","SUBACCTSEC",true,99999999);
        addValidChild("TRANSFER","UNITS",true,99999999);
        addValidChild("TRANSFER","TFERACTION",true,99999999);
        addValidChild("TRANSFER","POSTYPE",true,99999999);
        addValidChild("TRANSFER","INVACCTFROM",false,1);
        addValidChild("TRANSFER","AVGCOSTBASIS",false,1);
        addValidChild("TRANSFER","UNITPRICE",false,1);
        addValidChild("TRANSFER","DTPURCHASE",false,1);
        initTag("TFERACTION",0x7531,3,null);
        initTag("POSTYPE",0x7531,99999999,new String[]{"LONG","SHORT"});
        initTag("DTPURCHASE",0x7533,99999999,null);
        // INVBANKTRAN wraps the same STMTTRN block as bank statements, with SUBACCTFUND required
        // beside it.
        initTag("INVBANKTRAN",0x7530,99999999,null);
        addValidChild("INVBANKTRAN","STMTTRN",true,99999999);
        addValidChild("INVBANKTRAN","SUBACCTFUND",true,99999999);
        // INVPOSLIST lists four position kinds as true and POSOTHER as false, 999999.
        initTag("INVPOSLIST",0x7530,99999999,null);
        addValidChild("INVPOSLIST","POSMF",true,99999999);
        addValidChild("INVPOSLIST","POSSTOCK",true,99999999);
        addValidChild("INVPOSLIST","POSDEBT",true,99999999);
        addValidChild("INVPOSLIST","POSOPT",true,99999999);
        addValidChild("INVPOSLIST","POSOTHER",false,999999);
        // POSMF wraps INVPOS and leaves UNITSSTREET, UNITSUSER, REINVDIV and REINVCG optional.
        // POSSTOCK takes the first three of these.
        initTag("POSMF",0x7530,99999999,null);
        addValidChild("POSMF","INVPOS",true,99999999);
        addValidChild("POSMF","UNITSSTREET",false,1);
        addValidChild("POSMF","UNITSUSER",false,1);
        addValidChild("POSMF","REINVDIV",false,1);
        addValidChild("POSMF","REINVCG",false,1);
        // INVPOS requires seven children, from SECID to DTPRICEASOF, with CURRENCY and MEMO
        // optional.
        initTag("INVPOS",0x7530,99999999,null);
        addValidChild("INVPOS","SECID",true,99999999);
        addValidChild("INVPOS","HELDINACCT",true,99999999);
        addValidChild("INVPOS","POSTYPE",true,99999999);
        addValidChild("INVPOS","UNITS",true,99999999);
        addValidChild("INVPOS","UNITPRICE",true,99999999);
        addValidChild("INVPOS","MKTVAL",true,99999999);
        addValidChild("INVPOS","DTPRICEASOF",true,99999999);
        addValidChild("INVPOS","CURRENCY",false,1);
        addValidChild("INVPOS","MEMO",false,1);
        initTag("HELDINACCT",0x7531,99999999,new String[]{"CASH","MARGIN","SHORT","OTHER"});
        initTag("MKTVAL",0x7535,99999999,null);
        initTag("DTPRICEASOF",0x7533,99999999,null);
        // UNITSSTREET and UNITSUSER use 0x7532, unlike UNITS. REINVDIV and REINVCG use 0x7534.
        initTag("UNITSSTREET",0x7532,99999999,null);
        initTag("UNITSUSER",0x7532,99999999,null);
        initTag("REINVDIV",0x7534,99999999,null);
        initTag("REINVCG",0x7534,99999999,null);
        // POSSTOCK, POSDEBT, POSOPT and POSOTHER all wrap INVPOS. Only POSSTOCK and POSOPT add
        // extra children.
        initTag("POSSTOCK",0x7530,99999999,null);
        addValidChild("POSSTOCK","INVPOS",true,99999999);
        addValidChild("POSSTOCK","UNITSSTREET",false,1);
        addValidChild("POSSTOCK","UNITSUSER",false,1);
        addValidChild("POSSTOCK","REINVDIV",false,1);
        initTag("POSDEBT",0x7530,99999999,null);
        addValidChild("POSDEBT","INVPOS",true,99999999);
        initTag("POSOPT",0x7530,99999999,null);
        addValidChild("POSOPT","INVPOS",true,99999999);
        addValidChild("POSOPT","SECURED",false,1);
        initTag("POSOTHER",0x7530,99999999,null);
        addValidChild("POSOTHER","INVPOS",true,99999999);
        // INVBAL requires AVAILCASH, MARGINBALANCE and SHORTBALANCE, with BUYPOWER and BALLIST
        // optional. All four amounts use 0x7535.
        initTag("INVBAL",0x7530,99999999,null);
        addValidChild("INVBAL","AVAILCASH",true,99999999);
        addValidChild("INVBAL","MARGINBALANCE",true,99999999);
        addValidChild("INVBAL","SHORTBALANCE",true,99999999);
        addValidChild("INVBAL","BUYPOWER",false,1);
        addValidChild("INVBAL","BALLIST",false,1);
        initTag("AVAILCASH",0x7535,99999999,null);
        initTag("MARGINBALANCE",0x7535,99999999,null);
        initTag("SHORTBALANCE",0x7535,99999999,null);
        initTag("BUYPOWER",0x7535,99999999,null);
        // BALLIST holds BAL entries as false, 9999999. BAL requires NAME, DESC, BALTYPE and VALUE.
        // BALTYPE takes 10 and VALUE uses 0x7535.
        initTag("BALLIST",0x7530,99999999,null);
        addValidChild("BALLIST","BAL",false,9999999);
        initTag("BAL",0x7530,99999999,null);
        addValidChild("BAL","NAME",true,99999999);
        addValidChild("BAL","DESC",true,99999999);
        addValidChild("BAL","BALTYPE",true,99999999);
        addValidChild("BAL","VALUE",true,99999999);
        addValidChild("BAL","DTASOF",false,1);
        addValidChild("BAL","CURRENCY",false,1);
        initTag("BALTYPE",0x7531,10,null);
        initTag("VALUE",0x7535,99999999,null);
        // INVOOLIST lists ten open-order kinds as true and OOSWITCHMF as false, 999999.
        initTag("INVOOLIST",0x7530,99999999,null);
        addValidChild("INVOOLIST","OOBUYDEBT",true,99999999);
        addValidChild("INVOOLIST","OOBUYMF",true,99999999);
        addValidChild("INVOOLIST","OOBUYOPT",true,99999999);
        addValidChild("INVOOLIST","OOBUYOTHER",true,99999999);
        addValidChild("INVOOLIST","OOBUYSTOCK",true,99999999);
        addValidChild("INVOOLIST","OOSELLDEBT",true,99999999);
        addValidChild("INVOOLIST","OOSELLMF",true,99999999);
        addValidChild("INVOOLIST","OOSELLOPT",true,99999999);
        addValidChild("INVOOLIST","OOSELLOTHER",true,99999999);
        addValidChild("INVOOLIST","OOSELLSTOCK",true,99999999);
        addValidChild("INVOOLIST","OOSWITCHMF",false,999999);
        // Each OO-prefixed aggregate wraps the shared OO block. OOBUYDEBT adds AUCTION as required
        // and DTAUCTION as optional.
        initTag("OOBUYDEBT",0x7530,99999999,null);
        addValidChild("OOBUYDEBT","OO",true,99999999);
        addValidChild("OOBUYDEBT","AUCTION",true,99999999);
        addValidChild("OOBUYDEBT","DTAUCTION",false,1);
        // OO has thirteen children, seven of them true: FITID, SECID, DTPLACED, UNITS, SUBACCT,
        // DURATION and RESTRICTION.
        initTag("OO",0x7530,99999999,null);
        addValidChild("OO","FITID",true,99999999);
        addValidChild("OO","SRVRTID",false,1);
        addValidChild("OO","SECID",true,99999999);
        addValidChild("OO","DTPLACED",true,99999999);
        addValidChild("OO","UNITS",true,99999999);
        addValidChild("OO","SUBACCT",true,99999999);
        addValidChild("OO","DURATION",true,99999999);
        addValidChild("OO","RESTRICTION",true,99999999);
        addValidChild("OO","MINUNITS",false,1);
        addValidChild("OO","LIMITPRICE",false,1);
        addValidChild("OO","STOPPRICE",false,1);
        addValidChild("OO","MEMO",false,1);
        addValidChild("OO","CURRENCY",false,1);
        initTag("DTPLACED",0x7533,99999999,null);
        // SUBACCT, DURATION and RESTRICTION each carry their own array. MINUNITS appears both as a
        // RESTRICTION string and as a separate 0x7535 tag registered next.
        initTag("SUBACCT",0x7531,99999999,new String[]{"CASH","MARGIN","SHORT","OTHER"});
        initTag("DURATION",0x7531,99999999,new String[]{"DAY","GOODTILCANCEL","IMMEDIATE"});
        initTag("RESTRICTION",0x7531,99999999,new String[]{"ALLORNONE","MINUNITS","NONE"});
        initTag("MINUNITS",0x7535,99999999,null);
        initTag("LIMITPRICE",0x7535,99999999,null);
        initTag("STOPPRICE",0x7535,99999999,null);
        initTag("AUCTION",0x7534,99999999,null);
        initTag("DTAUCTION",0x7533,99999999,null);
        // OOBUYMF adds BUYTYPE and UNITTYPE. UNITTYPE's two-string array is reused by OOBUYOTHER,
        // OOSELLMF, OOSELLOTHER and OOSWITCHMF.
        initTag("OOBUYMF",0x7530,99999999,null);
        addValidChild("OOBUYMF","OO",true,99999999);
        addValidChild("OOBUYMF","BUYTYPE",true,99999999);
        addValidChild("OOBUYMF","UNITTYPE",true,99999999);
        initTag("UNITTYPE",0x7531,99999999,new String[]{"SHARES","CURRENCY"});
        initTag("OOBUYOPT",0x7530,99999999,null);
        addValidChild("OOBUYOPT","OO",true,99999999);
        addValidChild("OOBUYOPT","OPTBUYTYPE",true,99999999);
        initTag("OOBUYOTHER",0x7530,99999999,null);
        addValidChild("OOBUYOTHER","OO",true,99999999);
        addValidChild("OOBUYOTHER","UNITTYPE",true,99999999);
        initTag("OOBUYSTOCK",0x7530,99999999,null);
        addValidChild("OOBUYSTOCK","OO",true,99999999);
        addValidChild("OOBUYSTOCK","BUYTYPE",true,99999999);
        initTag("OOSELLDEBT",0x7530,99999999,null);
        addValidChild("OOSELLDEBT","OO",true,99999999);
        // OOSELLMF requires SELLTYPE, UNITTYPE and SELLALL, and SELLALL uses 0x7534.
        initTag("OOSELLMF",0x7530,99999999,null);
        addValidChild("OOSELLMF","OO",true,99999999);
        addValidChild("OOSELLMF","SELLTYPE",true,99999999);
        addValidChild("OOSELLMF","UNITTYPE",true,99999999);
        addValidChild("OOSELLMF","SELLALL",true,99999999);
        initTag("SELLALL",0x7534,99999999,null);
        initTag("OOSELLOPT",0x7530,99999999,null);
        addValidChild("OOSELLOPT","OO",true,99999999);
        addValidChild("OOSELLOPT","OPTSELLTYPE",true,99999999);
        initTag("OOSELLOTHER",0x7530,99999999,null);
        addValidChild("OOSELLOTHER","OO",true,99999999);
        addValidChild("OOSELLOTHER","UNITTYPE",true,99999999);
        initTag("OOSELLSTOCK",0x7530,99999999,null);
        addValidChild("OOSELLSTOCK","OO",true,99999999);
        addValidChild("OOSELLSTOCK","SELLTYPE",true,99999999);
        // OOSWITCHMF names a second SECID beside the one inside OO, plus UNITTYPE and SWITCHALL.
        initTag("OOSWITCHMF",0x7530,99999999,null);
        addValidChild("OOSWITCHMF","OO",true,99999999);
        addValidChild("OOSWITCHMF","SECID",true,99999999);
        addValidChild("OOSWITCHMF","UNITTYPE",true,99999999);
        addValidChild("OOSWITCHMF","SWITCHALL",true,99999999);
        initTag("SWITCHALL",0x7534,99999999,null);
        // INVMAILRS mirrors INVMAILRQ: the investment account plus MAIL.
        initTag("INVMAILTRNRS",0x7530,99999999,null);
        addValidChild("INVMAILTRNRS","TRNUID",true,99999999);
        addValidChild("INVMAILTRNRS","STATUS",true,99999999);
        addValidChild("INVMAILTRNRS","CLTCOOKIE",false,1);
        addValidChild("INVMAILTRNRS","INVMAILRS",false,1);
        initTag("INVMAILRS",0x7530,99999999,null);
        addValidChild("INVMAILRS","INVACCTFROM",true,99999999);
        addValidChild("INVMAILRS","MAIL",true,99999999);
        initTag("INVMAILSYNCRS",0x7530,99999999,null);
        addValidChild("INVMAILSYNCRS","TOKEN",true,99999999);
        addValidChild("INVMAILSYNCRS","LOSTSYNC",false,1);
        addValidChild("INVMAILSYNCRS","INVACCTFROM",true,99999999);
        addValidChild("INVMAILSYNCRS","INVMAILTRNRS",false,9999999);
        // The interbank response set mirrors its request set, with the last child passed 999999.
        initTag("INTERXFERMSGSRSV1",0x7530,99999999,null);
        addValidChild("INTERXFERMSGSRSV1","INTERTRNRS",true,99999999);
        addValidChild("INTERXFERMSGSRSV1","RECINTERTRNRS",true,99999999);
        addValidChild("INTERXFERMSGSRSV1","INTERSYNCRS",true,99999999);
        addValidChild("INTERXFERMSGSRSV1","RECINTERSYNCRS",true,999999);
        initTag("INTERTRNRS",0x7530,99999999,null);
        addValidChild("INTERTRNRS","TRNUID",true,99999999);
        addValidChild("INTERTRNRS","STATUS",true,99999999);
        addValidChild("INTERTRNRS","CLTCOOKIE",false,1);
        addValidChild("INTERTRNRS","INTERRS",true,99999999);
        addValidChild("INTERTRNRS","INTERMODRS",true,99999999);
        addValidChild("INTERTRNRS","INTERCANRS",false,1);
        // INTERRS has the same children as INTRARS, plus an optional REFNUM.
        initTag("INTERRS",0x7530,99999999,null);
        addValidChild("INTERRS","CURDEF",true,99999999);
        addValidChild("INTERRS","SRVRTID",true,99999999);
        addValidChild("INTERRS","XFERINFO",true,99999999);
        addValidChild("INTERRS","DTXFERPRJ",true,99999999);
        addValidChild("INTERRS","DTPOSTED",false,1);
        addValidChild("INTERRS","REFNUM",false,1);
        addValidChild("INTERRS","RECSRVRTID",false,1);
        addValidChild("INTERRS","XFERPRCSTS",false,1);
        initTag("INTERMODRS",0x7530,99999999,null);
        addValidChild("INTERMODRS","SRVRTID",true,99999999);
        addValidChild("INTERMODRS","XFERINFO",true,99999999);
        addValidChild("INTERMODRS","XFERPRCSTS",false,1);
        initTag("INTERCANRS",0x7530,99999999,null);
        addValidChild("INTERCANRS","SRVRTID",true,99999999);
        // RECINTERRS nests a full INTERRS beside RECSRVRTID and RECURRINST.
        initTag("RECINTERTRNRS",0x7530,99999999,null);
        addValidChild("RECINTERTRNRS","TRNUID",true,99999999);
        addValidChild("RECINTERTRNRS","STATUS",true,99999999);
        addValidChild("RECINTERTRNRS","CLTCOOKIE",false,1);
        addValidChild("RECINTERTRNRS","RECINTERRS",true,99999999);
        addValidChild("RECINTERTRNRS","RECINTERMODRS",true,99999999);
        addValidChild("RECINTERTRNRS","RECINTERCANRS",false,1);
        initTag("RECINTERRS",0x7530,99999999,null);
        addValidChild("RECINTERRS","RECSRVRTID",true,99999999);
        addValidChild("RECINTERRS","RECURRINST",true,99999999);
        addValidChild("RECINTERRS","INTERRS",true,99999999);
        initTag("RECINTERMODRS",0x7530,99999999,null);
        addValidChild("RECINTERMODRS","RECSRVRTID",true,99999999);
        addValidChild("RECINTERMODRS","RECURRINST",true,99999999);
        addValidChild("RECINTERMODRS","INTERRS",true,99999999);
        addValidChild("RECINTERMODRS","MODPENDING",true,99999999);
        initTag("RECINTERCANRS",0x7530,99999999,null);
        addValidChild("RECINTERCANRS","RECSRVRTID",true,99999999);
        addValidChild("RECINTERCANRS","CANPENDING",true,99999999);
        // INTERSYNCRS and RECINTERSYNCRS key on BANKACCTFROM, matching their requests.
        initTag("INTERSYNCRS",0x7530,99999999,null);
        addValidChild("INTERSYNCRS","TOKEN",true,99999999);
        addValidChild("INTERSYNCRS","LOSTSYNC",false,1);
        addValidChild("INTERSYNCRS","BANKACCTFROM",true,99999999);
        addValidChild("INTERSYNCRS","INTERTRNRS",false,9999999);
        initTag("RECINTERSYNCRS",0x7530,99999999,null);
        addValidChild("RECINTERSYNCRS","TOKEN",true,99999999);
        addValidChild("RECINTERSYNCRS","LOSTSYNC",false,1);
        addValidChild("RECINTERSYNCRS","BANKACCTFROM",true,99999999);
        addValidChild("RECINTERSYNCRS","RECINTERTRNRS",false,9999999);
        // The wire response set lists WIRETRNRS and WIRESYNCRS, and the second is passed 999999.
        initTag("WIREXFERMSGSRSV1",0x7530,99999999,null);
        addValidChild("WIREXFERMSGSRSV1","WIRETRNRS",true,99999999);
        addValidChild("WIREXFERMSGSRSV1","WIRESYNCRS",true,999999);
        initTag("WIRETRNRS",0x7530,99999999,null);
        addValidChild("WIRETRNRS","TRNUID",true,99999999);
        addValidChild("WIRETRNRS","STATUS",true,99999999);
        addValidChild("WIRETRNRS","CLTCOOKIE",false,1);
        addValidChild("WIRETRNRS","WIRERS",true,99999999);
        addValidChild("WIRETRNRS","WIRECANRS",false,1);
        // WIRERS has twelve children, six of them true. It echoes the WIRERQ fields after CURDEF
        // and SRVRTID, and adds DTXFERPRJ as required plus DTPOSTED, FEE and CONFMSG as optional.
        initTag("WIRERS",0x7530,99999999,null);
        addValidChild("WIRERS","CURDEF",true,99999999);
        addValidChild("WIRERS","SRVRTID",true,99999999);
        addValidChild("WIRERS","BANKACCTFROM",true,99999999);
        addValidChild("WIRERS","WIREBENEFICIARY",true,99999999);
        addValidChild("WIRERS","WIREDESTBANK",false,1);
        addValidChild("WIRERS","TRNAMT",true,99999999);
        addValidChild("WIRERS","DTDUE",false,1);
        addValidChild("WIRERS","PAYINSTRUCT",false,1);
        addValidChild("WIRERS","DTXFERPRJ",true,99999999);
        addValidChild("WIRERS","DTPOSTED",false,1);
        addValidChild("WIRERS","FEE",false,1);
        addValidChild("WIRERS","CONFMSG",false,1);
        // CONFMSG takes 255.
        initTag("CONFMSG",0x7531,255,null);
        initTag("WIRECANRS",0x7530,99999999,null);
        addValidChild("WIRECANRS","SRVRTID",true,99999999);
        initTag("WIRESYNCRS",0x7530,99999999,null);
        addValidChild("WIRESYNCRS","TOKEN",true,99999999);
        addValidChild("WIRESYNCRS","LOSTSYNC",false,1);
        addValidChild("WIRESYNCRS","BANKACCTFROM",true,99999999);
        addValidChild("WIRESYNCRS","WIRETRNRS",false,9999999);
        // The bill-pay response set uses the same flags and counts as the bill-pay request set,
        // child for child.
        initTag("BILLPAYMSGSRSV1",0x7530,99999999,null);
        addValidChild("BILLPAYMSGSRSV1","PAYEETRNRS",true,99999999);
        addValidChild("BILLPAYMSGSRSV1","PAYEESYNCRS",false,999999);
        addValidChild("BILLPAYMSGSRSV1","PMTTRNRS",true,99999999);
        addValidChild("BILLPAYMSGSRSV1","RECPMTTRNRS",true,99999999);
        addValidChild("BILLPAYMSGSRSV1","PMTINQTRNRS",true,99999999);
        addValidChild("BILLPAYMSGSRSV1","PMTMAILTRNRS",true,99999999);
        addValidChild("BILLPAYMSGSRSV1","PMTSYNCRS",true,99999999);
        addValidChild("BILLPAYMSGSRSV1","RECPMTSYNCRS",true,99999999);
        addValidChild("BILLPAYMSGSRSV1","PMTMAILSYNCRS",false,999999);
        initTag("PAYEETRNRS",0x7530,99999999,null);
        addValidChild("PAYEETRNRS","TRNUID",true,99999999);
        addValidChild("PAYEETRNRS","STATUS",true,99999999);
        addValidChild("PAYEETRNRS","CLTCOOKIE",false,1);
        addValidChild("PAYEETRNRS","PAYEERS",true,99999999);
        addValidChild("PAYEETRNRS","PAYEEMODRS",true,99999999);
        addValidChild("PAYEETRNRS","PAYEEDELRS",false,1);
        // PAYEERS identifies the entry by PAYEELSTID and adds an optional EXTDPAYEE.
        initTag("PAYEERS",0x7530,99999999,null);
        addValidChild("PAYEERS","PAYEELSTID",true,99999999);
        addValidChild("PAYEERS","PAYEE",true,99999999);
        addValidChild("PAYEERS","BANKACCTTO",false,1);
        addValidChild("PAYEERS","EXTDPAYEE",false,1);
        addValidChild("PAYEERS","PAYACCT",false,9999999);
        // EXTDPAYEE requires PAYEEID, IDSCOPE and DAYSTOPAY. IDSCOPE takes a two-string array and
        // DAYSTOPAY uses 0x7532.
        initTag("EXTDPAYEE",0x7530,99999999,null);
        addValidChild("EXTDPAYEE","PAYEEID",true,99999999);
        addValidChild("EXTDPAYEE","IDSCOPE",true,99999999);
        addValidChild("EXTDPAYEE","NAME",false,1);
        addValidChild("EXTDPAYEE","DAYSTOPAY",true,99999999);
        initTag("IDSCOPE",0x7531,99999999,new String[]{"GLOBAL","USER"});
        initTag("DAYSTOPAY",0x7532,99999999,null);
        initTag("PAYEEMODRS",0x7530,99999999,null);
        addValidChild("PAYEEMODRS","PAYEELSTID",true,99999999);
        addValidChild("PAYEEMODRS","PAYEE",true,99999999);
        addValidChild("PAYEEMODRS","BANKACCTTO",false,1);
        addValidChild("PAYEEMODRS","PAYACCT",false,9999999);
        addValidChild("PAYEEMODRS","EXTDPAYEE",false,1);
        initTag("PAYEEDELRS",0x7530,99999999,null);
        addValidChild("PAYEEDELRS","PAYEELSTID",true,99999999);
        initTag("PAYEESYNCRS",0x7530,99999999,null);
        addValidChild("PAYEESYNCRS","TOKEN",true,99999999);
        addValidChild("PAYEESYNCRS","LOSTSYNC",false,1);
        addValidChild("PAYEESYNCRS","PAYEETRNRS",false,9999999);
        initTag("PMTTRNRS",0x7530,99999999,null);
        addValidChild("PMTTRNRS","TRNUID",true,99999999);
        addValidChild("PMTTRNRS","STATUS",true,99999999);
        addValidChild("PMTTRNRS","CLTCOOKIE",false,1);
        addValidChild("PMTTRNRS","PMTRS",true,99999999);
        addValidChild("PMTTRNRS","PMTMODRS",true,99999999);
        addValidChild("PMTTRNRS","PMTCANCRS",false,1);
        // PMTRS requires SRVRTID, PAYEELSTID, CURDEF, PMTINFO and PMTPRCSTS. EXTDPAYEE, CHECKNUM
        // and RECSRVRTID are optional.
        initTag("PMTRS",0x7530,99999999,null);
        addValidChild("PMTRS","SRVRTID",true,99999999);
        addValidChild("PMTRS","PAYEELSTID",true,99999999);
        addValidChild("PMTRS","CURDEF",true,99999999);
        addValidChild("PMTRS","PMTINFO",true,99999999);
        addValidChild("PMTRS","EXTDPAYEE",false,1);
        addValidChild("PMTRS","CHECKNUM",false,1);
        addValidChild("PMTRS","PMTPRCSTS",true,99999999);
        addValidChild("PMTRS","RECSRVRTID",false,1);
        // PMTPRCSTS pairs PMTPRCCODE with DTPMTPRC. It is reused by PMTMODRS, as optional, and by
        // PMTINQRS, as required.
        initTag("PMTPRCSTS",0x7530,99999999,null);
        addValidChild("PMTPRCSTS","PMTPRCCODE",true,99999999);
        addValidChild("PMTPRCSTS","DTPMTPRC",true,99999999);
        initTag("PMTPRCCODE",0x7531,99999999,new String[]{"WILLPROCESSON","PROCESSEDON","POSTEDON","NOFUNDSON","CANCELEDON","FAILEDON"});
        initTag("DTPMTPRC",0x7533,99999999,null);
        initTag("PMTMODRS",0x7530,99999999,null);
        addValidChild("PMTMODRS","SRVRTID",true,99999999);
        addValidChild("PMTMODRS","PMTINFO",true,99999999);
        addValidChild("PMTMODRS","PMTPRCSTS",false,1);
        initTag("PMTCANCRS",0x7530,99999999,null);
        addValidChild("PMTCANCRS","SRVRTID",true,99999999);
        // RECPMTRS adds PAYEELSTID, CURDEF and an optional EXTDPAYEE to the RECPMTRQ children.
        initTag("RECPMTTRNRS",0x7530,99999999,null);
        addValidChild("RECPMTTRNRS","TRNUID",true,99999999);
        addValidChild("RECPMTTRNRS","STATUS",true,99999999);
        addValidChild("RECPMTTRNRS","CLTCOOKIE",false,1);
        addValidChild("RECPMTTRNRS","RECPMTRS",true,99999999);
        addValidChild("RECPMTTRNRS","RECPMTMODRS",true,99999999);
        addValidChild("RECPMTTRNRS","RECPMTCANCRS",false,1);
        initTag("RECPMTRS",0x7530,99999999,null);
        addValidChild("RECPMTRS","RECSRVRTID",true,99999999);
        addValidChild("RECPMTRS","PAYEELSTID",true,99999999);
        addValidChild("RECPMTRS","CURDEF",true,99999999);
        addValidChild("RECPMTRS","RECURRINST",true,99999999);
        addValidChild("RECPMTRS","PMTINFO",true,99999999);
        addValidChild("RECPMTRS","INITIALAMT",false,1);
        addValidChild("RECPMTRS","FINALAMT",false,1);
        addValidChild("RECPMTRS","EXTDPAYEE",false,1);
        initTag("RECPMTMODRS",0x7530,99999999,null);
        addValidChild("RECPMTMODRS","RECSRVRTID",true,99999999);
        addValidChild("RECPMTMODRS","RECURRINST",true,99999999);
        addValidChild("RECPMTMODRS","PMTINFO",true,99999999);
        addValidChild("RECPMTMODRS","INITIALAMT",false,1);
        addValidChild("RECPMTMODRS","FINALAMT",false,1);
        addValidChild("RECPMTMODRS","MODPENDING",true,99999999);
        initTag("RECPMTCANCRS",0x7530,99999999,null);
        addValidChild("RECPMTCANCRS","RECSRVRTID",true,99999999);
        addValidChild("RECPMTCANCRS","CANPENDING",true,99999999);
        // PMTINQRS returns SRVRTID, PMTPRCSTS and an optional CHECKNUM.
        initTag("PMTINQTRNRS",0x7530,99999999,null);
        addValidChild("PMTINQTRNRS","TRNUID",true,99999999);
        addValidChild("PMTINQTRNRS","STATUS",true,99999999);
        addValidChild("PMTINQTRNRS","CLTCOOKIE",false,1);
        addValidChild("PMTINQTRNRS","PMTINQRS",false,1);
        initTag("PMTINQRS",0x7530,99999999,null);
        addValidChild("PMTINQRS","SRVRTID",true,99999999);
        addValidChild("PMTINQRS","PMTPRCSTS",true,99999999);
        addValidChild("PMTINQRS","CHECKNUM",false,1);
        // PMTMAILRS mirrors PMTMAILRQ.
        initTag("PMTMAILTRNRS",0x7530,99999999,null);
        addValidChild("PMTMAILTRNRS","TRNUID",true,99999999);
        addValidChild("PMTMAILTRNRS","STATUS",true,99999999);
        addValidChild("PMTMAILTRNRS","CLTCOOKIE",false,1);
        addValidChild("PMTMAILTRNRS","PMTMAILRS",false,1);
        initTag("PMTMAILRS",0x7530,99999999,null);
        addValidChild("PMTMAILRS","MAIL",true,99999999);
        addValidChild("PMTMAILRS","SRVRTID",true,99999999);
        addValidChild("PMTMAILRS","PMTINFO",false,1);
        // PMTSYNCRS and RECPMTSYNCRS keep BANKACCTFROM, and PMTMAILSYNCRS has no account form.
        initTag("PMTSYNCRS",0x7530,99999999,null);
        addValidChild("PMTSYNCRS","TOKEN",true,99999999);
        addValidChild("PMTSYNCRS","LOSTSYNC",false,1);
        addValidChild("PMTSYNCRS","BANKACCTFROM",true,99999999);
        addValidChild("PMTSYNCRS","PMTTRNRS",false,9999999);
        initTag("RECPMTSYNCRS",0x7530,99999999,null);
        addValidChild("RECPMTSYNCRS","TOKEN",true,99999999);
        addValidChild("RECPMTSYNCRS","LOSTSYNC",false,1);
        addValidChild("RECPMTSYNCRS","BANKACCTFROM",true,99999999);
        addValidChild("RECPMTSYNCRS","RECPMTTRNRS",false,9999999);
        initTag("PMTMAILSYNCRS",0x7530,99999999,null);
        addValidChild("PMTMAILSYNCRS","TOKEN",true,99999999);
        addValidChild("PMTMAILSYNCRS","LOSTSYNC",false,1);
        addValidChild("PMTMAILSYNCRS","PMTMAILTRNRS",false,9999999);
        // The e-mail response set mirrors its request set, with GETMIMETRNRS passed 999999.
        initTag("EMAILMSGSRSV1",0x7530,99999999,null);
        addValidChild("EMAILMSGSRSV1","MAILTRNRS",true,99999999);
        addValidChild("EMAILMSGSRSV1","MAILSYNCRS",true,99999999);
        addValidChild("EMAILMSGSRSV1","GETMIMETRNRS",true,999999);
        initTag("MAILTRNRS",0x7530,99999999,null);
        addValidChild("MAILTRNRS","TRNUID",true,99999999);
        addValidChild("MAILTRNRS","STATUS",true,99999999);
        addValidChild("MAILTRNRS","CLTCOOKIE",false,1);
        addValidChild("MAILTRNRS","MAILRS",false,1);
        initTag("MAILRS",0x7530,99999999,null);
        addValidChild("MAILRS","MAIL",true,99999999);
        initTag("MAILSYNCRS",0x7530,99999999,null);
        addValidChild("MAILSYNCRS","TOKEN",true,99999999);
        addValidChild("MAILSYNCRS","LOSTSYNC",false,1);
        addValidChild("MAILSYNCRS","MAILTRNRS",false,9999999);
        initTag("GETMIMETRNRS",0x7530,99999999,null);
        addValidChild("GETMIMETRNRS","TRNUID",true,99999999);
        addValidChild("GETMIMETRNRS","STATUS",true,99999999);
        addValidChild("GETMIMETRNRS","CLTCOOKIE",false,1);
        addValidChild("GETMIMETRNRS","GETMIMERS",false,1);
        initTag("GETMIMERS",0x7530,99999999,null);
        addValidChild("GETMIMERS","URL",true,99999999);
        // On the response side SECLISTTRNRS is false, 9999999 and SECLIST is false, 1. SECLISTRS
        // is registered with 0x7531 and 255, like a text leaf, and no children are listed for it.
        initTag("SECLISTMSGSRSV1",0x7530,99999999,null);
        addValidChild("SECLISTMSGSRSV1","SECLISTTRNRS",false,9999999);
        addValidChild("SECLISTMSGSRSV1","SECLIST",false,1);
        initTag("SECLISTTRNRS",0x7530,99999999,null);
        addValidChild("SECLISTTRNRS","TRNUID",true,99999999);
        addValidChild("SECLISTTRNRS","STATUS",true,99999999);
        addValidChild("SECLISTTRNRS","CLTCOOKIE",false,1);
        addValidChild("SECLISTTRNRS","SECLISTRS",false,1);
        initTag("SECLISTRS",0x7531,255,null);
        // SECLIST lists four security info kinds as true and OTHERINFO as false, 999999.
        initTag("SECLIST",0x7530,99999999,null);
        addValidChild("SECLIST","MFINFO",true,99999999);
        addValidChild("SECLIST","STOCKINFO",true,99999999);
        addValidChild("SECLIST","OPTINFO",true,99999999);
        addValidChild("SECLIST","DEBTINFO",true,99999999);
        addValidChild("SECLIST","OTHERINFO",false,999999);
        // MFINFO wraps SECINFO and leaves MFTYPE, the yield fields and both asset class aggregates
        // optional.
        initTag("MFINFO",0x7530,99999999,null);
        addValidChild("MFINFO","SECINFO",true,99999999);
        addValidChild("MFINFO","MFTYPE",false,1);
        addValidChild("MFINFO","YIELD",false,1);
        addValidChild("MFINFO","DTYIELDASOF",false,1);
        addValidChild("MFINFO","MFASSETCLASS",false,1);
        addValidChild("MFINFO","FIMFASSETCLASS",false,1);
        // SECINFO requires SECID and SECNAME and has seven optional children. It is shared by
        // MFINFO, STOCKINFO, OPTINFO, DEBTINFO and OTHERINFO.
        initTag("SECINFO",0x7530,99999999,null);
        addValidChild("SECINFO","SECID",true,99999999);
        addValidChild("SECINFO","SECNAME",true,99999999);
        addValidChild("SECINFO","TICKER",false,1);
        addValidChild("SECINFO","FIID",false,1);
        addValidChild("SECINFO","RATING",false,1);
        addValidChild("SECINFO","UNITPRICE",false,1);
        addValidChild("SECINFO","DTASOF",false,1);
        addValidChild("SECINFO","CURRENCY",false,1);
        addValidChild("SECINFO","MEMO",false,1);
        initTag("SECNAME",0x7531,99999999,null);
        initTag("RATING",0x7531,10,null);
        // MFTYPE takes a three-string array, and YIELD uses 0x7535.
        initTag("MFTYPE",0x7531,99999999,new String[]{"OPENEND","CLOSEEND","OTHER"});
        initTag("YIELD",0x7535,99999999,null);
        initTag("DTYIELDASOF",0x7533,99999999,null);
        // MFASSETCLASS holds PORTION entries, each an ASSETCLASS with a PERCENT. ASSETCLASS is
        // also a direct optional child of STOCKINFO, OPTINFO, DEBTINFO and OTHERINFO.
        initTag("MFASSETCLASS",0x7530,99999999,null);
        addValidChild("MFASSETCLASS","PORTION",true,9999999);
        initTag("PORTION",0x7530,99999999,null);
        addValidChild("PORTION","ASSETCLASS",true,99999999);
        addValidChild("PORTION","PERCENT",true,99999999);
        initTag("ASSETCLASS",0x7531,99999999,new String[]{"DOMESTICBOND","INTLBOND","LARGESTOCK","SMALLSTOCK","INTLSTOCK","OTHER"});
        initTag("PERCENT",0x7535,99999999,null);
        // FIMFASSETCLASS mirrors MFASSETCLASS with FIPORTION and FIASSETCLASS. FIASSETCLASS takes
        // 32 and has no array.
        initTag("FIMFASSETCLASS",0x7530,99999999,null);
        addValidChild("FIMFASSETCLASS","FIPORTION",true,9999999);
        initTag("FIPORTION",0x7530,99999999,null);
        addValidChild("FIPORTION","FIASSETCLASS",true,99999999);
        addValidChild("FIPORTION","PERCENT",true,99999999);
        initTag("FIASSETCLASS",0x7531,32,null);
        // STOCKINFO adds STOCKTYPE, the yield fields and both asset class forms as optional.
        initTag("STOCKINFO",0x7530,99999999,null);
        addValidChild("STOCKINFO","SECINFO",true,99999999);
        addValidChild("STOCKINFO","STOCKTYPE",false,1);
        addValidChild("STOCKINFO","YIELD",false,1);
        addValidChild("STOCKINFO","DTYIELDASOF",false,1);
        addValidChild("STOCKINFO","ASSETCLASS",false,1);
        addValidChild("STOCKINFO","FIASSETCLASS",false,1);
        initTag("STOCKTYPE",0x7531,99999999,new String[]{"COMMON","PERFERRED","CONVERTIBLE","OTHER"});
        // OPTINFO requires OPTTYPE, STRIKEPRICE, DTEXPIRE and SHPERCTRCT. DTEXPIRE is the leaf
        // first registered for ENROLLRS.
        initTag("OPTINFO",0x7530,99999999,null);
        addValidChild("OPTINFO","SECINFO",true,99999999);
        addValidChild("OPTINFO","OPTTYPE",true,99999999);
        addValidChild("OPTINFO","STRIKEPRICE",true,99999999);
        addValidChild("OPTINFO","DTEXPIRE",true,99999999);
        addValidChild("OPTINFO","SHPERCTRCT",true,99999999);
        addValidChild("OPTINFO","SECID",false,1);
        addValidChild("OPTINFO","ASSETCLASS",false,1);
        addValidChild("OPTINFO","FIASSETCLASS",false,1);
        initTag("OPTTYPE",0x7531,99999999,new String[]{"PUT","CALL"});
        initTag("STRIKEPRICE",0x7535,99999999,null);
        // DEBTINFO requires PARVALUE and DEBTTYPE and has thirteen optional fields. Rates and
        // prices use 0x7535 and dates use 0x7533.
        initTag("DEBTINFO",0x7530,99999999,null);
        addValidChild("DEBTINFO","SECINFO",true,99999999);
        addValidChild("DEBTINFO","PARVALUE",true,99999999);
        addValidChild("DEBTINFO","DEBTTYPE",true,99999999);
        addValidChild("DEBTINFO","DEBTCLASS",false,1);
        addValidChild("DEBTINFO","COUPONRT",false,1);
        addValidChild("DEBTINFO","DTCOUPON",false,1);
        addValidChild("DEBTINFO","COUPONFREQ",false,1);
        addValidChild("DEBTINFO","CALLPRICE",false,1);
        addValidChild("DEBTINFO","YIELDTOCALL",false,1);
        addValidChild("DEBTINFO","DTCALL",false,1);
        addValidChild("DEBTINFO","CALLTYPE",false,1);
        addValidChild("DEBTINFO","YIELDTOMAT",false,1);
        addValidChild("DEBTINFO","DTMAT",false,1);
        addValidChild("DEBTINFO","ASSETCLASS",false,1);
        addValidChild("DEBTINFO","FIASSETCLASS",false,1);
        initTag("PARVALUE",0x7535,99999999,null);
        initTag("DEBTTYPE",0x7531,99999999,new String[]{"COUPON","ZERO"});
        initTag("DEBTCLASS",0x7531,99999999,new String[]{"TREASURY","MUNICIPAL","CORPORATE","OTHER"});
        initTag("COUPONRT",0x7535,99999999,null);
        initTag("DTCOUPON",0x7533,99999999,null);
        initTag("COUPONFREQ",0x7531,99999999,new String[]{"MONTHLY","QUARTERLY","SEMIANNUAL","ANNUAL","OTHER"});
        initTag("CALLPRICE",0x7535,99999999,null);
        initTag("YIELDTOCALL",0x7535,99999999,null);
        initTag("DTCALL",0x7533,99999999,null);
        initTag("CALLTYPE",0x7531,99999999,new String[]{"CALL","PUT","PREFUND","MATURITY"});
        initTag("YIELDTOMAT",0x7535,99999999,null);
        initTag("DTMAT",0x7533,99999999,null);
        // OTHERINFO adds an optional TYPEDESC, which takes 32.
        initTag("OTHERINFO",0x7530,99999999,null);
        addValidChild("OTHERINFO","SECINFO",true,99999999);
        addValidChild("OTHERINFO","TYPEDESC",false,1);
        addValidChild("OTHERINFO","ASSETCLASS",false,1);
        addValidChild("OTHERINFO","FIASSETCLASS",false,1);
        initTag("TYPEDESC",0x7531,32,null);
        // The profile response set has a single child, PROFTRNRS, passed 999999.
        initTag("PROFMSGSRSV1",0x7530,99999999,null);
        addValidChild("PROFMSGSRSV1","PROFTRNRS",true,999999);
        initTag("PROFTRNRS",0x7530,99999999,null);
        addValidChild("PROFTRNRS","TRNUID",true,99999999);
        addValidChild("PROFTRNRS","STATUS",true,99999999);
        addValidChild("PROFTRNRS","CLTCOOKIE",false,1);
        addValidChild("PROFTRNRS","PROFRS",false,1);
        // PROFRS requires MSGSETLIST, SIGNONINFOLIST, DTPROFUP, FINAME and the main address
        // fields. Its phone numbers, URL and EMAIL are optional.
        initTag("PROFRS",0x7530,99999999,null);
        addValidChild("PROFRS","MSGSETLIST",true,99999999);
        addValidChild("PROFRS","SIGNONINFOLIST",true,99999999);
        addValidChild("PROFRS","DTPROFUP",true,99999999);
        addValidChild("PROFRS","FINAME",true,99999999);
        addValidChild("PROFRS","ADDR1",true,99999999);
        addValidChild("PROFRS","ADDR2",true,99999999);
        addValidChild("PROFRS","ADDR3",false,1);
        addValidChild("PROFRS","CITY",true,99999999);
        addValidChild("PROFRS","STATE",true,99999999);
        addValidChild("PROFRS","POSTALCODE",true,99999999);
        addValidChild("PROFRS","COUNTRY",true,99999999);
        addValidChild("PROFRS","CSPHONE",false,1);
        addValidChild("PROFRS","TSPHONE",false,1);
        addValidChild("PROFRS","FAXPHONE",false,1);
        addValidChild("PROFRS","URL",false,1);
        addValidChild("PROFRS","EMAIL",false,1);
        // MSGSETLIST names one optional wrapper per message set, each false, 1, except the last,
        // PROFMSGSET, which is false, 999999.
        initTag("MSGSETLIST",0x7530,99999999,null);
        addValidChild("MSGSETLIST","SIGNONMSGSET",false,1);
        addValidChild("MSGSETLIST","SIGNUPMSGSET",false,1);
        addValidChild("MSGSETLIST","BANKMSGSET",false,1);
        addValidChild("MSGSETLIST","CREDITCARDMSGSET",false,1);
        addValidChild("MSGSETLIST","INVSTMTMSGSET",false,1);
        addValidChild("MSGSETLIST","INTERXFERMSGSET",false,1);
        addValidChild("MSGSETLIST","WIREXFERMSGSET",false,1);
        addValidChild("MSGSETLIST","BILLPAYMSGSET",false,1);
        addValidChild("MSGSETLIST","EMAILMSGSET",false,1);
        addValidChild("MSGSETLIST","SECLISTMSGSET",false,1);
        addValidChild("MSGSETLIST","PROFMSGSET",false,999999);
        // Each message-set wrapper holds a single versioned child, and every versioned child
        // starts with the shared MSGSETCORE.
        initTag("SIGNONMSGSET",0x7530,99999999,null);
        addValidChild("SIGNONMSGSET","SIGNONMSGSETV1",true,99999999);
        initTag("SIGNONMSGSETV1",0x7530,99999999,null);
        addValidChild("SIGNONMSGSETV1","MSGSETCORE",true,99999999);
        // MSGSETCORE requires eight children and leaves SPNAME optional. LANGUAGE is listed here
        // as true with 9999999.
        initTag("MSGSETCORE",0x7530,99999999,null);
        addValidChild("MSGSETCORE","VER",true,99999999);
        addValidChild("MSGSETCORE","URL",true,99999999);
        addValidChild("MSGSETCORE","OFXSEC",true,99999999);
        addValidChild("MSGSETCORE","TRANSPSEC",true,99999999);
        addValidChild("MSGSETCORE","SIGNONREALM",true,99999999);
        addValidChild("MSGSETCORE","LANGUAGE",true,9999999);
        addValidChild("MSGSETCORE","SYNCMODE",true,99999999);
        addValidChild("MSGSETCORE","RESPFILEER",true,99999999);
        addValidChild("MSGSETCORE","SPNAME",false,1);
        // VER and OFXSEC use 0x7532, TRANSPSEC and RESPFILEER use 0x7534, SIGNONREALM takes 32 and
        // SYNCMODE takes 4.
        initTag("VER",0x7532,99999999,null);
        initTag("OFXSEC",0x7532,99999999,null);
        initTag("TRANSPSEC",0x7534,99999999,null);
        initTag("SIGNONREALM",0x7531,32,null);
        initTag("SYNCMODE",0x7531,4,null);
        initTag("RESPFILEER",0x7534,99999999,null);
        initTag("SPNAME",0x7531,99999999,null);
        // SIGNUPMSGSETV1 adds three enrollment options and three 0x7534 leaves after MSGSETCORE.
        // CLIENTENROLL and WEBENROLL are aggregates holding a single child each.
        initTag("SIGNUPMSGSET",0x7530,99999999,null);
        addValidChild("SIGNUPMSGSET","SIGNUPMSGSETV1",true,99999999);
        initTag("SIGNUPMSGSETV1",0x7530,99999999,null);
        addValidChild("SIGNUPMSGSETV1","MSGSETCORE",true,99999999);
        addValidChild("SIGNUPMSGSETV1","CLIENTENROLL",true,99999999);
        addValidChild("SIGNUPMSGSETV1","WEBENROLL",true,99999999);
        addValidChild("SIGNUPMSGSETV1","OTHERENROLL",true,99999999);
        addValidChild("SIGNUPMSGSETV1","CHGUSERINFO",true,99999999);
        addValidChild("SIGNUPMSGSETV1","AVAILACCTS",true,99999999);
        addValidChild("SIGNUPMSGSETV1","CLIENTACTREQ",true,99999999);
        initTag("CLIENTENROLL",0x7530,99999999,null);
        addValidChild("CLIENTENROLL","ACCTREQUIRED",true,99999999);
        initTag("ACCTREQUIRED",0x7534,99999999,null);
        initTag("WEBENROLL",0x7530,99999999,null);
        addValidChild("WEBENROLL","URL",true,99999999);
        // OTHERENROLL reuses MESSAGE, the 80-character leaf registered for STATUS.
        initTag("OTHERENROLL",0x7530,99999999,null);
        addValidChild("OTHERENROLL","MESSAGE",true,99999999);
        initTag("CHGUSERINFO",0x7534,99999999,null);
        initTag("AVAILACCTS",0x7534,99999999,null);
        initTag("CLIENTACTREQ",0x7534,99999999,null);
        // BANKMSGSETV1 lists INVALIDACCTTYPE as false, 9999999, with the same four strings as
        // ACCTTYPE.
        initTag("BANKMSGSET",0x7530,99999999,null);
        addValidChild("BANKMSGSET","BANKMSGSETV1",true,99999999);
        initTag("BANKMSGSETV1",0x7530,99999999,null);
        addValidChild("BANKMSGSETV1","MSGSETCORE",true,99999999);
        addValidChild("BANKMSGSETV1","INVALIDACCTTYPE",false,9999999);
        addValidChild("BANKMSGSETV1","CLOSINGAVAIL",true,99999999);
        addValidChild("BANKMSGSETV1","XFERPROF",false,1);
        addValidChild("BANKMSGSETV1","STPCHKPROF",false,1);
        addValidChild("BANKMSGSETV1","EMAILPROF",true,99999999);
        initTag("INVALIDACCTTYPE",0x7531,99999999,new String[]{"CHECKING","SAVINGS","MONEYMRKT","CREDITLINE"});
        initTag("CLOSINGAVAIL",0x7534,99999999,null);
        // XFERPROF lists PROCDAYSOFF as false, 9999999, then eight required settings. PROCDAYSOFF
        // and PROCENDTM are reused by STPCHKPROF, WIREXFERMSGSETV1 and BILLPAYMSGSETV1.
        initTag("XFERPROF",0x7530,99999999,null);
        addValidChild("XFERPROF","PROCDAYSOFF",false,9999999);
        addValidChild("XFERPROF","PROCENDTM",true,99999999);
        addValidChild("XFERPROF","CANSCHED",true,99999999);
        addValidChild("XFERPROF","CANRECUR",true,99999999);
        addValidChild("XFERPROF","CANMODXFERS",true,99999999);
        addValidChild("XFERPROF","CANMODMDLS",true,99999999);
        addValidChild("XFERPROF","MODELWND",true,99999999);
        addValidChild("XFERPROF","DAYSWITH",true,99999999);
        addValidChild("XFERPROF","DFLTDAYSTOPAY",true,99999999);
        // PROCDAYSOFF takes seven day-name strings. MODELWND, DAYSWITH and DFLTDAYSTOPAY use
        // 0x7532.
        initTag("PROCDAYSOFF",0x7531,99999999,new String[]{"SUNDAY","MONDAY","TUESDAY","WEDNESDAY","THURSDAY","FRIDAY","SATURDAY"});
        initTag("PROCENDTM",0x7533,99999999,null);
        initTag("CANSCHED",0x7534,99999999,null);
        initTag("CANRECUR",0x7534,99999999,null);
        initTag("CANMODXFERS",0x7534,99999999,null);
        initTag("CANMODMDLS",0x7534,99999999,null);
        initTag("MODELWND",0x7532,99999999,null);
        initTag("DAYSWITH",0x7532,99999999,null);
        initTag("DFLTDAYSTOPAY",0x7532,99999999,null);
        // STPCHKPROF shares PROCDAYSOFF and PROCENDTM with XFERPROF, and adds two 0x7534 leaves
        // plus STPCHKFEE, which uses 0x7535.
        initTag("STPCHKPROF",0x7530,99999999,null);
        addValidChild("STPCHKPROF","PROCDAYSOFF",false,9999999);
        addValidChild("STPCHKPROF","PROCENDTM",true,99999999);
        addValidChild("STPCHKPROF","CANUSERANGE",true,99999999);
        addValidChild("STPCHKPROF","CANUSEDESC",true,99999999);
        addValidChild("STPCHKPROF","STPCHKFEE",true,99999999);
        initTag("CANUSERANGE",0x7534,99999999,null);
        initTag("CANUSEDESC",0x7534,99999999,null);
        initTag("STPCHKFEE",0x7535,99999999,null);
        // EMAILPROF requires CANEMAIL and CANNOTIFY. CANEMAIL is also reused directly under
        // INVSTMTMSGSETV1.
        initTag("EMAILPROF",0x7530,99999999,null);
        addValidChild("EMAILPROF","CANEMAIL",true,99999999);
        addValidChild("EMAILPROF","CANNOTIFY",true,99999999);
        initTag("CANEMAIL",0x7534,99999999,null);
        initTag("CANNOTIFY",0x7534,99999999,null);
        // CREDITCARDMSGSETV1 reuses CLOSINGAVAIL from the bank profile.
        initTag("CREDITCARDMSGSET",0x7530,99999999,null);
        addValidChild("CREDITCARDMSGSET","CREDITCARDMSGSETV1",true,99999999);
        initTag("CREDITCARDMSGSETV1",0x7530,99999999,null);
        addValidChild("CREDITCARDMSGSETV1","MSGSETCORE",true,99999999);
        addValidChild("CREDITCARDMSGSETV1","CLOSINGAVAIL",true,99999999);
        // INVSTMTMSGSETV1 adds four download flags, all 0x7534, and CANEMAIL.
        initTag("INVSTMTMSGSET",0x7530,99999999,null);
        addValidChild("INVSTMTMSGSET","INVSTMTMSGSETV1",true,99999999);
        initTag("INVSTMTMSGSETV1",0x7530,99999999,null);
        addValidChild("INVSTMTMSGSETV1","MSGSETCORE",true,99999999);
        addValidChild("INVSTMTMSGSETV1","TRANDNLD",true,99999999);
        addValidChild("INVSTMTMSGSETV1","OODNLD",true,99999999);
        addValidChild("INVSTMTMSGSETV1","POSDNLD",true,99999999);
        addValidChild("INVSTMTMSGSETV1","BALDNLD",true,99999999);
        addValidChild("INVSTMTMSGSETV1","CANEMAIL",true,99999999);
        initTag("TRANDNLD",0x7534,99999999,null);
        initTag("OODNLD",0x7534,99999999,null);
        initTag("POSDNLD",0x7534,99999999,null);
        initTag("BALDNLD",0x7534,99999999,null);
        // INTERXFERMSGSETV1 lists XFERPROF as true, 99999999, where BANKMSGSETV1 has it as false,
        // 1. DOMXFERFEE and INTLXFERFEE use 0x7532, unlike STPCHKFEE.
        initTag("INTERXFERMSGSET",0x7530,99999999,null);
        addValidChild("INTERXFERMSGSET","INTERXFERMSGSETV1",true,99999999);
        initTag("INTERXFERMSGSETV1",0x7530,99999999,null);
        addValidChild("INTERXFERMSGSETV1","MSGSETCORE",true,99999999);
        addValidChild("INTERXFERMSGSETV1","XFERPROF",true,99999999);
        addValidChild("INTERXFERMSGSETV1","CANBILLPAY",true,99999999);
        addValidChild("INTERXFERMSGSETV1","CANCELWND",true,99999999);
        addValidChild("INTERXFERMSGSETV1","DOMXFERFEE",true,99999999);
        addValidChild("INTERXFERMSGSETV1","INTLXFERFEE",true,99999999);
        initTag("CANBILLPAY",0x7534,99999999,null);
        initTag("CANCELWND",0x7532,99999999,null);
        initTag("DOMXFERFEE",0x7532,99999999,null);
        initTag("INTLXFERFEE",0x7532,99999999,null);
        // WIREXFERMSGSETV1 repeats PROCDAYSOFF, PROCENDTM and CANSCHED directly instead of nesting
        // XFERPROF.
        initTag("WIREXFERMSGSET",0x7530,99999999,null);
        addValidChild("WIREXFERMSGSET","WIREXFERMSGSETV1",true,99999999);
        initTag("WIREXFERMSGSETV1",0x7530,99999999,null);
        addValidChild("WIREXFERMSGSETV1","MSGSETCORE",true,99999999);
        addValidChild("WIREXFERMSGSETV1","PROCDAYSOFF",false,9999999);
        addValidChild("WIREXFERMSGSETV1","PROCENDTM",true,99999999);
        addValidChild("WIREXFERMSGSETV1","CANSCHED",true,99999999);
        addValidChild("WIREXFERMSGSETV1","DOMXFERFEE",true,99999999);
        addValidChild("WIREXFERMSGSETV1","INTLXFERFEE",true,99999999);
        // BILLPAYMSGSETV1 lists eighteen settings after MSGSETCORE. It reuses several XFERPROF
        // leaves directly and adds its own 0x7532 and 0x7534 leaves.
        initTag("BILLPAYMSGSET",0x7530,99999999,null);
        addValidChild("BILLPAYMSGSET","BILLPAYMSGSETV1",true,99999999);
        initTag("BILLPAYMSGSETV1",0x7530,99999999,null);
        addValidChild("BILLPAYMSGSETV1","MSGSETCORE",true,99999999);
        addValidChild("BILLPAYMSGSETV1","DAYSWITH",true,99999999);
        addValidChild("BILLPAYMSGSETV1","DFLTDAYSTOPAY",true,99999999);
        addValidChild("BILLPAYMSGSETV1","XFERDAYSWITH",true,99999999);
        addValidChild("BILLPAYMSGSETV1","XFERDFLTDAYSTOPAY",true,99999999);
        addValidChild("BILLPAYMSGSETV1","PROCDAYSOFF",false,9999999);
        addValidChild("BILLPAYMSGSETV1","PROCENDTM",true,99999999);
        addValidChild("BILLPAYMSGSETV1","MODELWND",true,99999999);
        addValidChild("BILLPAYMSGSETV1","POSTPROCWND",true,99999999);
        addValidChild("BILLPAYMSGSETV1","STSVIAMODS",true,99999999);
        addValidChild("BILLPAYMSGSETV1","PMTBYADDR",true,99999999);
        addValidChild("BILLPAYMSGSETV1","PMTBYXFER",true,99999999);
        addValidChild("BILLPAYMSGSETV1","PMTBYPAYEEID",true,99999999);
        addValidChild("BILLPAYMSGSETV1","CANADDPAYEE",true,99999999);
        addValidChild("BILLPAYMSGSETV1","HASEXTDPMT",true,99999999);
        addValidChild("BILLPAYMSGSETV1","CANMODPMTS",true,99999999);
        addValidChild("BILLPAYMSGSETV1","CANMODMDLS",true,99999999);
        addValidChild("BILLPAYMSGSETV1","DIFFFIRSTPMT",true,99999999);
        addValidChild("BILLPAYMSGSETV1","DIFFLASTPMT",true,99999999);
        initTag("XFERDAYSWITH",0x7532,99999999,null);
        initTag("XFERDFLTDAYSTOPAY",0x7532,99999999,null);
        initTag("POSTPROCWND",0x7532,99999999,null);
        initTag("STSVIAMODS",0x7534,99999999,null);
        initTag("PMTBYADDR",0x7534,99999999,null);
        initTag("PMTBYXFER",0x7534,99999999,null);
        initTag("PMTBYPAYEEID",0x7534,99999999,null);
        initTag("CANADDPAYEE",0x7534,99999999,null);
        initTag("HASEXTDPMT",0x7534,99999999,null);
        initTag("CANMODPMTS",0x7534,99999999,null);
        initTag("DIFFFIRSTPMT",0x7534,99999999,null);
        initTag("DIFFLASTPMT",0x7534,99999999,null);
        // EMAILMSGSETV1 adds MAILSUP and GETMIMESUP, both 0x7534.
        initTag("EMAILMSGSET",0x7530,99999999,null);
        addValidChild("EMAILMSGSET","EMAILMSGSETV1",true,99999999);
        initTag("EMAILMSGSETV1",0x7530,99999999,null);
        addValidChild("EMAILMSGSETV1","MSGSETCORE",true,99999999);
        addValidChild("EMAILMSGSETV1","MAILSUP",true,99999999);
        addValidChild("EMAILMSGSETV1","GETMIMESUP",true,99999999);
        initTag("MAILSUP",0x7534,99999999,null);
        initTag("GETMIMESUP",0x7534,99999999,null);
        // SECLISTMSGSETV1 adds SECLISTRQDNLD, a 0x7534 leaf.
        initTag("SECLISTMSGSET",0x7530,99999999,null);
        addValidChild("SECLISTMSGSET","SECLISTMSGSETV1",true,99999999);
        initTag("SECLISTMSGSETV1",0x7530,99999999,null);
        addValidChild("SECLISTMSGSETV1","MSGSETCORE",true,99999999);
        addValidChild("SECLISTMSGSETV1","SECLISTRQDNLD",true,99999999);
        initTag("SECLISTRQDNLD",0x7534,99999999,null);
        // PROFMSGSETV1 holds only MSGSETCORE.
        initTag("PROFMSGSET",0x7530,99999999,null);
        addValidChild("PROFMSGSET","PROFMSGSETV1",true,99999999);
        initTag("PROFMSGSETV1",0x7530,99999999,null);
        addValidChild("PROFMSGSETV1","MSGSETCORE",true,99999999);
        // SIGNONINFOLIST holds SIGNONINFO entries as false, 9999999. Each entry requires a realm,
        // the MIN and MAX figures, CHARTYPE and five 0x7534 leaves.
        initTag("SIGNONINFOLIST",0x7530,99999999,null);
        addValidChild("SIGNONINFOLIST","SIGNONINFO",false,9999999);
        initTag("SIGNONINFO",0x7530,99999999,null);
        addValidChild("SIGNONINFO","SIGNONREALM",true,99999999);
        addValidChild("SIGNONINFO","MIN",true,99999999);
        addValidChild("SIGNONINFO","MAX",true,99999999);
        addValidChild("SIGNONINFO","CHARTYPE",true,99999999);
        addValidChild("SIGNONINFO","CASESEN",true,99999999);
        addValidChild("SIGNONINFO","SPECIAL",true,99999999);
        addValidChild("SIGNONINFO","SPACES",true,99999999);
        addValidChild("SIGNONINFO","PINCH",true,99999999);
        addValidChild("SIGNONINFO","CHGPINFIRST",true,99999999);
        // MIN and MAX use 0x7532 with figure 6. CHARTYPE is text with no array.
        initTag("MIN",0x7532,6,null);
        initTag("MAX",0x7532,6,null);
        initTag("CHARTYPE",0x7531,99999999,null);
        initTag("CASESEN",0x7534,99999999,null);
        initTag("SPECIAL",0x7534,99999999,null);
        initTag("SPACES",0x7534,99999999,null);
        initTag("PINCH",0x7534,99999999,null);
        initTag("CHGPINFIRST",0x7534,99999999,null);
        // The last leaves are FINAME and the three PROFRS phone numbers, each at 32 like PHONE.
        // PROFRS names them well before this point.
        initTag("FINAME",0x7531,32,null);
        initTag("CSPHONE",0x7531,32,null);
        initTag("TSPHONE",0x7531,32,null);
        initTag("FAXPHONE",0x7531,32,null);
    }

  /**
   * Returns a message severity level based on the status code returned.
   * @param code The code returned in a response from the OFX server
   * @return 0 (info), 1 (warning) or 2 (error); 2 for unknown codes
   */
  @Override
  public final int getStatusSeverity(final int code) {
    // The switch puts each known code into one of three groups. Codes 0, 1, 10000, 13000 and 15000
    // give 0, and codes 12250 to 12254 give 1. The error codes are listed as labels that fall
    // through to default, so they return exactly what an unknown code returns. For example, 12252
    // gives 1, 2001 gives 2 and 2013, which is not listed, also gives 2. getStatusMessage covers
    // the same code set, so a new code belongs in both switches.
    switch (code) {
      // These codes give 0. Besides 0 and 1, the group holds one code each from the 10000, 13000
      // and 15000 ranges.
      case 0:
      case 1:
      case 10000:
      case 13000:
      case 15000:
        return 0;
      // Only these five investment download codes give 1.
      case 12250:
      case 12251:
      case 12252:
      case 12253:
      case 12254:
        return 1;
      // The labels from here to default only document the error codes. Removing any of them would
      // not change a result, since default also returns 2.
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
      case 16500:
      case 16501:
      case 16502:
      case 16503:
      // Codes 2014 to 2022 come after 16503, but case order has no effect in a switch. Each label
      // must stay unique, or the class will not compile.
      case 2014:
      case 2015:
      case 2016:
      case 2017:
      case 2018:
      case 2019:
      case 2020:
      case 2021:
      case 2022:
      // An unknown code, such as 2013 or a negative value, gets the highest level, 2.
      default:
        return 2;
    }
  }

  /**
   * Returns a message corresponding to an OFX status code.
   * @param code The code returned in a response from the OFX server
   * @return the message text, or "Unknown error" for unknown codes
   */
  @Override
  public final String getStatusMessage(int code) {
    // Each known code maps to a fixed text. Every known text ends in a trailing space, so a caller
    // that compares or concatenates these strings must allow for it. For example, 15502 gives
    // "USERPASS lockout " with the space.
    switch (code) {
      case 0: return "OK ";
      case 1: return "Client is up-to-date ";
      case 2000: return "General error ";
      case 2001: return "Invalid account ";
      // These codes are listed out of numeric order, between 2001 and 2002, which has no effect on
      // the result.
      case 2014: return "Date too soon ";
      case 2015: return "Date too far in future ";
      case 2016: return "Already committed ";
      case 2017: return "Already canceled ";
      case 2018: return "Unknown server ID ";
      case 2019: return "Duplicate request ";
      case 2020: return "Invalid date ";
      case 2021: return "Unsupported version ";
      case 2022: return "Invalid TAN ";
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
      // Only this default text has no trailing space. Any code missing from the cases, such as
      // 2013, returns it.
      default: return "Unknown error";
    }
  }
}
