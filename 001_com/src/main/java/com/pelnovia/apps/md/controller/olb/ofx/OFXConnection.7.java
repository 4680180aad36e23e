package com.pelnovia.apps.md.controller.olb.ofx;

import com.zaltaria.pelnovia.model.OnlineAccountInfo;
import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.util.AppDebug;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.olb.OLBConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * OFX connection whose handlers read each response message set and write the results into the
 * service's stored settings and account lists.
 */
public class OFXConnection extends OLBConnection {

    private OFXInfo ofxInfo;

    private OFXDateFormatter dtFmt = null;
    /**
     * Maps a lowercased, trimmed account ID to its OnlineAccountProxy for locateAccount.
     */
    private HashMap accountCache = new HashMap();

    /**
     * Response handler for signon messages
     */
    private class SignonRSHandler extends OFXResponseHandler {

        @Override
        public boolean handleResponseTag(OFXTag response) {
            boolean keepGoing = true;

            if (response.hasSubTag("SONRS")) {
                // Signon response
                OFXTag signonRS = response.getSubTag("SONRS");
                int errCode = checkMsgStatus(signonRS, null);
                // A status with severity 2 makes this handler return false. Lower severities let
                // processing continue.
                if (2 == ofxInfo.getStatusSeverity(errCode)) {
                    keepGoing = false;
                }
                OFXTag sessCookieTag = signonRS.getSubTag("SESSCOOKIE");
                if (sessCookieTag != null) {
                    String sessionCookie = sessCookieTag.getStrValue();
                    // The cookie is stored only when it is non-blank and both service and authInfo
                    // exist. It is keyed by the user ID.
                    if (!StringUtils.isBlank(sessionCookie) && service != null && authInfo != null) {
                        service.setSessionCookie(authInfo.getUserId(), sessionCookie);
                    }
                }
            }

            // The PIN change status is checked whether or not SONRS was present. Either check can
            // clear keepGoing, and neither sets it back to true.
            if (response.hasSubTag("PINCHTRNRS")) {
                // PIN Change transaction response
                int errCode = checkMsgStatus(response.getSubTag("PINCHTRNRS"), null);
                if (2 == ofxInfo.getStatusSeverity(errCode)) {
                    keepGoing = false;
                }
            }

            return keepGoing;
        }

    }

    /**
     * Response handler for e-mail messages
     */
    private class EmailRSHandler extends OFXResponseHandler {

        @Override
        public boolean handleResponseTag(OFXTag response) {
            for (int i = 0; i < response.getSubTagCount(); i++) {
                OFXTag rsTag = response.getSubTag(i);
                String name = rsTag.getName().toUpperCase();

                if (name.equalsIgnoreCase("MAILSYNCRS")) {
                    // An email sync response
                    if (service.getMailListSyncToken(getContextAccount()) == null) {
                        service.getMail().clearAllMails();
                    }
                    // The new token is saved first and then cleared if LOSTSYNC is true. The next
                    // sync then starts with no token, which makes the check above empty the local
                    // mail list.
                    service.setMailListSyncToken(getContextAccount(), getToken(rsTag));

                    if (rsTag.getBoolSubTag("LOSTSYNC", false)) {
                        service.setMailListSyncToken(getContextAccount(), null);
                    }

                    // Recursing lets the MAILTRNRS children inside MAILSYNCRS be handled by the
                    // same loop. Tag names are compared without regard to case.
                    handleResponseTag(rsTag);
                } else if (name.equalsIgnoreCase("MAILTRNRS")) {
                    checkMsgStatus(rsTag, null);
                    if (rsTag.hasSubTag("MAILRS")) {
                        handleNewMail(rsTag.getSubTag("MAILRS"), service.getMail());
                    }
                }
            }
            // Mail errors never stop processing, because this handler always returns true.
            return true;
        }

    }

    /**
     * Response handler for account signup
     */
    private class SignupRSHandler extends OFXResponseHandler {

        @Override
        public boolean handleResponseTag(OFXTag signupMsgRS) {

            for (int subTagIdx = 0; subTagIdx < signupMsgRS.getSubTagCount(); subTagIdx++) {
                OFXTag signupTag = signupMsgRS.getSubTag(subTagIdx);
                int status;

                if (signupTag.getName().toUpperCase().equals("ACCTINFOTRNRS")) {
                    status = checkMsgStatus(signupTag, null);

                    // Status 1 skips this transaction. Any other status goes on to read the
                    // account list.
                    if (status == 1) {
                        // if there was a problem, try the next response tag
                        continue;
                    }

                    List<OnlineAccountInfo> availableAccts = new ArrayList<OnlineAccountInfo>();

                    OFXTag aiRs = signupTag.getSubTag("ACCTINFORS");

                    if (aiRs != null) {

                        for (int i = 0; i < aiRs.getSubTagCount(); i++) {
                            OFXTag acctInfoTag = aiRs.getSubTag(i);

                            // Only ACCTINFO children are read. Any other tags inside ACCTINFORS
                            // are ignored.
                            if ("ACCTINFO".equals(acctInfoTag.getName())) {

                                // DESC and PHONE belong to the enclosing ACCTINFO. They are copied
                                // onto every account entry built from it.
                                String desc = acctInfoTag.getStrSubTag("DESC", "");
                                String phone = acctInfoTag.getStrSubTag("PHONE", "");

                                // Each child of ACCTINFO gives at most one entry. Children such as
                                // DESC and PHONE match none of the branches below, so their
                                // OnlineAccountInfo is dropped.
                                for (int j = 0; j < acctInfoTag.getSubTagCount(); j++) {
                                    OFXTag acctTag = acctInfoTag.getSubTag(j);
                                    OnlineAccountInfo info = new OnlineAccountInfo();

                                    // SVCSTATUS is used if present, otherwise SVCSTATUS2,
                                    // otherwise blank. Only the exact values ACTIVE, PEND and
                                    // AVAIL set a flag. Any other value leaves all three flags
                                    // false.
                                    String status2 = acctTag.getStrSubTag("SVCSTATUS", acctTag.getStrSubTag("SVCSTATUS2", ""));
                                    status2 = status2.trim();

                                    if ("BANKACCTINFO".equals(acctTag.getName())) {
                                        info.setDescription(desc);
                                        info.setPhone(phone);
                                        info.setHasTxnDownload(acctTag.getBoolSubTag("SUPTXDL", false));
                                        info.setCanXfrFrom(acctTag.getBoolSubTag("XFERSRC", false));
                                        info.setCanXfrTo(acctTag.getBoolSubTag("XFERDEST", false));
                                        info.setIsActive(status2.equals("ACTIVE"));
                                        info.setIsPending(status2.equals("PEND"));
                                        info.setIsAvailable(status2.equals("AVAIL"));

                                        OFXTag detailTag = acctTag.getSubTag("BANKACCTFROM");
                                        info.setRoutingNumber(detailTag.getStrSubTag("BANKID", ""));
                                        info.setBranchID(detailTag.getStrSubTag("BRANCHID", ""));
                                        info.setAccountNumber(detailTag.getStrSubTag("ACCTID", ""));
                                        info.setAccountType(detailTag.getStrSubTag("ACCTTYPE", ""));
                                        // ACCTKEY defaults to null rather than an empty string,
                                        // unlike the other detail fields.
                                        info.setAccountKey(detailTag.getStrSubTag("ACCTKEY", null));
                                        info.setIsBankAccount(true);
                                        // These message-type codes (bank 4, credit card 5, bill
                                        // pay 9, investment 6) are the same numbers
                                        // ProfileRSHandler passes to setMessageSetCoreInfo for the
                                        // matching message sets. Change them together.
                                        info.setAccountMessageType(4);

                                        availableAccts.add(info);
                                    } else if ("CCACCTINFO".equals(acctTag.getName())) {
                                        info.setDescription(desc);
                                        info.setPhone(phone);
                                        info.setHasTxnDownload(acctTag.getBoolSubTag("SUPTXDL", false));
                                        info.setCanXfrFrom(acctTag.getBoolSubTag("XFERSRC", false));
                                        info.setCanXfrTo(acctTag.getBoolSubTag("XFERDEST", false));
                                        info.setIsActive(status2.equals("ACTIVE"));
                                        info.setIsPending(status2.equals("PEND"));
                                        info.setIsAvailable(status2.equals("AVAIL"));

                                        OFXTag detailTag = acctTag.getSubTag("CCACCTFROM");
                                        info.setAccountNumber(detailTag.getStrSubTag("ACCTID", ""));
                                        info.setAccountKey(detailTag.getStrSubTag("ACCTKEY", null));
                                        info.setIsCCAccount(true);
                                        info.setAccountMessageType(5);

                                        availableAccts.add(info);

                                    } else if ("BPACCTINFO".equals(acctTag.getName())) {
                                        // bill pay account info
                                        info.setDescription(desc);
                                        info.setPhone(phone);
                                        info.setIsActive(status2.equals("ACTIVE"));
                                        info.setIsPending(status2.equals("PEND"));
                                        info.setIsAvailable(status2.equals("AVAIL"));

                                        OFXTag detailTag = acctTag.getSubTag("BANKACCTFROM");
                                        info.setRoutingNumber(detailTag.getStrSubTag("BANKID", ""));
                                        info.setBranchID(detailTag.getStrSubTag("BRANCHID", ""));
                                        info.setAccountNumber(detailTag.getStrSubTag("ACCTID", ""));
                                        info.setAccountType(detailTag.getStrSubTag("ACCTTYPE", ""));
                                        info.setAccountKey(detailTag.getStrSubTag("ACCTKEY", null));
                                        info.setIsBillpayAccount(true);
                                        info.setAccountMessageType(9);

                                        availableAccts.add(info);

                                    } else if ("INVACCTINFO".equals(acctTag.getName())) {
                                        // investment account info
                                        info.setDescription(desc);
                                        info.setPhone(phone);
                                        info.setInvestmentProductType(acctTag.getStrSubTag("USPRODUCTTYPE", null));
                                        info.setInvestmentWithChecking(acctTag.getBoolSubTag("CHECKING", false));
                                        info.setInvestmentAccountType(acctTag.getStrSubTag("INVACCTTYPE", null));
                                        info.setInvestmentOptionLevel(acctTag.getStrSubTag("OPTIONLEVEL", null));
                                        info.setIsActive(status2.equals("ACTIVE"));
                                        info.setIsPending(status2.equals("PEND"));
                                        info.setIsAvailable(status2.equals("AVAIL"));

                                        OFXTag detailTag = acctTag.getSubTag("INVACCTFROM");
                                        info.setAccountNumber(detailTag.getStrSubTag("ACCTID", ""));
                                        info.setInvestmentBrokerID(detailTag.getStrSubTag("BROKERID", ""));
                                        info.setIsInvestmentAccount(true);
                                        info.setAccountMessageType(6);

                                        availableAccts.add(info);
                                    }

                                }

                            }
                        }

                        // if we got results, store and sync them (otherwise skip it)
                        if (availableAccts.size() > 0) {
                            service.setAvailableAccounts(availableAccts);
                            service.setDateAvailAcctsUpdated(aiRs.getStrSubTag("DTACCTUP", null));
                            service.syncItem();
                        }

                    }

                }
            }

            return true;
        }

    }

    /**
     * Response handler for server profile requests.
     */
    private class ProfileRSHandler extends OFXResponseHandler {

        @Override
        public boolean handleResponseTag(OFXTag profMsgRS) {
            OFXTag profTRNRS = profMsgRS.getSubTag("PROFTRNRS");

            // A missing transaction or profile body returns without touching any stored service
            // information.
            if (profTRNRS == null) {
                return true;
            }

            checkMsgStatus(profTRNRS, null);

            OFXTag profRS = profTRNRS.getSubTag("PROFRS");

            if (profRS == null) {
                return true;
            }

            OFXTag messageSetList = profRS.getSubTag("MSGSETLIST");

            // Realm settings are cleared before SIGNONINFOLIST is read. Realms missing from this
            // profile therefore do not keep values from an earlier profile. This runs only once
            // both PROFTRNRS and PROFRS are present.
            service.resetRealmInfo();

            // handle supported signon message set
            OFXTag signonMsgSet = messageSetList.getSubTag("SIGNONMSGSET");

            if (signonMsgSet != null) {
                OFXTag signonMsgSetV1 = signonMsgSet.getSubTag("SIGNONMSGSETV1");

                if (signonMsgSetV1 != null) {
                    OFXTag core = signonMsgSetV1.getSubTag("MSGSETCORE");
                    // Each MSGSETCORE is stored under a numeric code: profile 1, signon 2, signup
                    // 3, bank 4, credit card 5, investment 6, bill pay 9, e-mail 10, security list
                    // 11. When both V1 and V2 are present, V2 is handled second under the same
                    // code.
                    setMessageSetCoreInfo(core, 2);
                }

                OFXTag signonMsgSetV2 = signonMsgSet.getSubTag("SIGNONMSGSETV2");

                if (signonMsgSetV2 != null) {
                    OFXTag core = signonMsgSetV2.getSubTag("MSGSETCORE");
                    setMessageSetCoreInfo(core, 2);
                }
            }

            try {
                // handle supported signup message set
                OFXTag signupMsgSet = messageSetList.getSubTag("SIGNUPMSGSET");

                if (signupMsgSet != null) {
                    // version 1
                    OFXTag signupMsgSetV1 = signupMsgSet.getSubTag("SIGNUPMSGSETV1");

                    if (signupMsgSetV1 != null) {
                        setMessageSetCoreInfo(signupMsgSetV1.getSubTag("MSGSETCORE"), 3);
                        handleSignupMsgSet(signupMsgSetV1, 1);
                    }

                    // version 2
                    OFXTag signupMsgSetV2 = signupMsgSet.getSubTag("SIGNUPMSGSETV2");

                    if (signupMsgSetV2 != null) {
                        setMessageSetCoreInfo(signupMsgSetV2.getSubTag("MSGSETCORE"), 3);
                        handleSignupMsgSet(signupMsgSetV2, 2);
                    }
                }

                // handle supported banking message set
                OFXTag bankMsgSet = messageSetList.getSubTag("BANKMSGSET");

                if (bankMsgSet != null) {
                    // version 1
                    OFXTag bankMsgSetV1 = bankMsgSet.getSubTag("BANKMSGSETV1");

                    if (bankMsgSetV1 != null) {
                        setMessageSetCoreInfo(bankMsgSetV1.getSubTag("MSGSETCORE"), 4);
                        handleBankMsgSet(bankMsgSetV1, 1);
                    }

                    // version 2
                    OFXTag bankMsgSetV2 = bankMsgSet.getSubTag("BANKMSGSETV2");

                    if (bankMsgSetV2 != null) {
                        setMessageSetCoreInfo(bankMsgSetV2.getSubTag("MSGSETCORE"), 4);
                        handleBankMsgSet(bankMsgSetV2, 2);
                    }
                }

                // handle supported credit card message set
                OFXTag creditCardMsgSet = messageSetList.getSubTag("CREDITCARDMSGSET");

                if (creditCardMsgSet != null) {
                    // version 1
                    OFXTag creditCardMsgSetV1 = creditCardMsgSet.getSubTag("CREDITCARDMSGSETV1");

                    if (creditCardMsgSetV1 != null) {
                        setMessageSetCoreInfo(creditCardMsgSetV1.getSubTag("MSGSETCORE"), 5);
                        handleCreditCardMsgSet(creditCardMsgSetV1, 1);
                    }

                    // version 2
                    OFXTag creditCardMsgSetV2 = creditCardMsgSet.getSubTag("CREDITCARDMSGETV2");

                    if (creditCardMsgSetV2 != null) {
                        setMessageSetCoreInfo(creditCardMsgSetV2.getSubTag("MSGSETCORE"), 5);
                        handleCreditCardMsgSet(creditCardMsgSetV2, 2);
                    }
                }

                // handle supported bill pay message set
                OFXTag billPayMsgSet = messageSetList.getSubTag("BILLPAYMSGSET");

                if (billPayMsgSet != null) {
                    // version 1
                    OFXTag billPayMsgSetV1 = billPayMsgSet.getSubTag("BILLPAYMSGSETV1");

                    if (billPayMsgSetV1 != null) {
                        setMessageSetCoreInfo(billPayMsgSetV1.getSubTag("MSGSETCORE"), 9);
                        handleBillPayMsgSet(billPayMsgSetV1, 1);
                    }

                    // version 2
                    OFXTag billPayMsgSetV2 = billPayMsgSet.getSubTag("BILLPAYMSGSETV2");

                    if (billPayMsgSetV2 != null) {
                        setMessageSetCoreInfo(billPayMsgSetV2.getSubTag("MSGSETCORE"), 9);
                        handleBillPayMsgSet(billPayMsgSetV2, 2);
                    }
                }

                // handle supported e-mail message set
                OFXTag emailMsgSet = messageSetList.getSubTag("EMAILMSGSET");

                if (emailMsgSet != null) {
                    // version 1
                    OFXTag emailMsgSetV1 = emailMsgSet.getSubTag("EMAILMSGSETV1");

                    if (emailMsgSetV1 != null) {
                        setMessageSetCoreInfo(emailMsgSetV1.getSubTag("MSGSETCORE"), 10);
                        handleEmailMsgSet(emailMsgSetV1, 1);
                    }

                    // version 2
                    OFXTag emailMsgSetV2 = emailMsgSet.getSubTag("EMAILMSGSETV2");

                    if (emailMsgSetV2 != null) {
                        setMessageSetCoreInfo(emailMsgSetV2.getSubTag("MSGSETCORE"), 10);
                        handleEmailMsgSet(emailMsgSetV2, 2);
                    }
                }

                // handle supported investment message set
                OFXTag invstMsgSet = messageSetList.getSubTag("INVSTMTMSGSET");

                if (invstMsgSet != null) {
                    // version 1
                    OFXTag invstMsgSetV1 = invstMsgSet.getSubTag("INVSTMTMSGSETV1");

                    if (invstMsgSetV1 != null) {
                        setMessageSetCoreInfo(invstMsgSetV1.getSubTag("MSGSETCORE"), 6);
                        handleInvstMsgSet(invstMsgSetV1, 1);
                    }

                    // version 2
                    OFXTag invstMsgSetV2 = invstMsgSet.getSubTag("INVSTMTMSGSETV2");

                    if (invstMsgSetV2 != null) {
                        setMessageSetCoreInfo(invstMsgSetV2.getSubTag("MSGSETCORE"), 6);
                        handleInvstMsgSet(invstMsgSetV2, 2);
                    }
                }

                // handle supported Security list message set
                OFXTag secMsgSet = messageSetList.getSubTag("SECLISTMSGSET");

                if (secMsgSet != null) {
                    // version 1
                    OFXTag secMsgSetV1 = secMsgSet.getSubTag("SECLISTMSGSETV1");

                    if (secMsgSetV1 != null) {
                        setMessageSetCoreInfo(secMsgSetV1.getSubTag("MSGSETCORE"), 11);
                        handleSecMsgSet(secMsgSetV1, 1);
                    }

                    // version 2
                    OFXTag secMsgSetV2 = secMsgSet.getSubTag("SECLISTMSGSETV2");

                    if (secMsgSetV2 != null) {
                        setMessageSetCoreInfo(secMsgSetV2.getSubTag("MSGSETCORE"), 11);
                        handleSecMsgSet(secMsgSetV2, 2);
                    }
                }

                // process the supported profile message set
                OFXTag profMsgSet = messageSetList.getSubTag("PROFMSGSET");

                if (profMsgSet != null) {
                    // version 1
                    OFXTag profMsgSetV1 = profMsgSet.getSubTag("PROFMSGSETV1");

                    if (profMsgSetV1 != null) {
                        setMessageSetCoreInfo(profMsgSetV1.getSubTag("MSGSETCORE"), 1);
                    }

                    // version 2
                    OFXTag profMsgSetV2 = profMsgSet.getSubTag("PROFMSGSETV2");

                    if (profMsgSetV2 != null) {
                        setMessageSetCoreInfo(profMsgSetV2.getSubTag("MSGSETCORE"), 1);
                    }
                }

                // handle all the signon realm info
                OFXTag soInfoList = profRS.getSubTag("SIGNONINFOLIST");

                for (int i = 0; i < soInfoList.getSubTagCount(); i++) {
                    OFXTag soInfo = soInfoList.getSubTag(i);

                    if ("SIGNONINFO".equals(soInfo.getName())) {
                        // Missing tags fall back to defaults. The realm becomes DEFAULT, length
                        // runs from 4 to 8, case sensitivity and PIN change are on, and the
                        // password type is FIXED.
                        String realm = soInfo.getStrSubTag("SIGNONREALM", "DEFAULT");
                        service.setMinPasswdLength(realm, soInfo.getIntSubTag("MIN", 4));
                        service.setMaxPasswdLength(realm, soInfo.getIntSubTag("MAX", 8));
                        service.setPasswdCharType(realm, soInfo.getStrSubTag("CHARTYPE", ""));
                        service.setPasswdCaseSensitive(realm, soInfo.getBoolSubTag("CASESEN", true));
                        service.setPasswdCanHaveSpecialChars(realm, soInfo.getBoolSubTag("SPECIAL", false));
                        service.setPasswdCanHaveSpaces(realm, soInfo.getBoolSubTag("SPACES", false));
                        service.setUserCanChangePIN(realm, soInfo.getBoolSubTag("PINCH", true));
                        service.setMustChngPINFirst(realm, soInfo.getBoolSubTag("CHGPINFIRST", false));
                        service.setPasswdType(realm, soInfo.getStrSubTag("PWTYPE", "FIXED"));
                        service.setClientIDRequired(realm, soInfo.getBoolSubTag("CLIENTUIDREQ", false));
                    }
                }

                // finally, store all the general OFX service information;
                // the FI name is only set if there isn't one already
                if (StringUtils.isBlank(service.getFIName())) {
                    service.setFIName(profRS.getStrSubTag("FINAME", ""));
                }
                service.setFIAddress1(profRS.getStrSubTag("ADDR1", ""));
                service.setFIAddress2(profRS.getStrSubTag("ADDR2", ""));
                service.setFIAddress3(profRS.getStrSubTag("ADDR3", ""));
                service.setFICity(profRS.getStrSubTag("CITY", ""));
                service.setFIState(profRS.getStrSubTag("STATE", ""));
                service.setFIZip(profRS.getStrSubTag("POSTALCODE", ""));
                service.setFICountry(profRS.getStrSubTag("COUNTRY", ""));

                // use the URL2 field if it's available, otherwise url
                if (profRS.hasSubTag("URL2")) {
                    service.setFIUrl(profRS.getStrSubTag("URL2", ""));
                } else // no Url2
                {
                    service.setFIUrl(profRS.getStrSubTag("URL", ""));
                }

                // update URL Get redirect option
                service.setFIUrlIsRedirect(profRS.getBoolSubTag("URLGETREDIRECT", true));

                service.setCustServicePhone(profRS.getStrSubTag("CSPHONE", ""));
                service.setTechServicePhone(profRS.getStrSubTag("TSPHONE", ""));
                service.setFIEmail(profRS.getStrSubTag("EMAIL", ""));

                service.setInvstBrokerID(profRS.getStrSubTag("INTU.BROKERID", ""));

                // A date that fails to parse is only logged. The stored update date is left as it
                // was, and the rest of the profile is still saved.
                try {
                    Date dtUpdated = dtFmt.parseDate(profRS.getStrSubTag("DTPROFUP", ""));
                    service.setDateUpdated(dtUpdated.getTime());
                } catch (Exception e) {
                    AppDebug.ALL.log("Invalid profile update date: " + profRS.getStrSubTag("DTPROFUP", ""));
                }

                service.syncItem();
            } finally {
                service.notifyModified();
            }
            return true;
        }

    }

    /**
     * Find the account object associated with an account FROM or TO
     * tag. These tags specify the account information for bank, credit
     * card and investment accounts.
     * <P>
     * There are three types of accounts supported: BANK, CC and INV.
     * Accounts are looked up by account number only.
     */
    private OnlineAccountProxy locateAccount(OFXTag acctTag) {
        if (acctTag == null) {
            return null;
        }

        String name = acctTag.getName().toUpperCase();
        acctTag.getStrSubTag("ACCTTYPE", "BANK");
        // The cache key is the ACCTID trimmed and lowercased, so case and surrounding spaces do
        // not matter. A cache hit is returned whatever the tag type.
        String acctID = acctTag.getStrSubTag("ACCTID", "").trim().toLowerCase();
        OnlineAccountProxy acct = (OnlineAccountProxy) accountCache.get(acctID);

        if (acct != null) {
            return acct;
        }

        // On a cache miss, the tag name picks the UI selector. FROM and TO tags of the same kind
        // are treated alike. An unrecognized tag is logged and gives null.
        if (name.equals("CCACCTFROM") || name.equals("CCACCTTO")) {
            return ui.selectCreditCardAccount(service, acctTag.getStrSubTag("ACCTID", ""));
        } else if (name.equals("BANKACCTFROM") || name.equals("BANKACCTTO")) {
            return ui.selectBankAccount(service, acctID);
        } else if (name.equals("INVACCTFROM") || name.equals("INVACCTTO")) {
            return ui.selectInvestmentAccount(service, acctID);
        } else {
            AppDebug.ALL.log("Unrecognized account ID tag: " + acctTag);
            return null;
        }
    }

}
