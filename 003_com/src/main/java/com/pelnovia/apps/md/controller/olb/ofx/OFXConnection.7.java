/*
 * Parses OFX response tag trees into the state of an OnlineService through four inner
 * OFXResponseHandler subclasses, one each for signon, email, signup account lists and the
 * financial institution profile. Each handler reads sub-tags by name and writes what it finds into
 * the shared service field. The signon handler uses the shared ofxInfo to decide whether
 * processing continues. The signup and profile handlers tag accounts and message sets with the
 * same numeric types, for example 4 for bank and 5 for credit card, so the two views line up.
 */
package com.pelnovia.apps.md.controller.olb.ofx;

import com.zaltaria.pelnovia.model.OnlineAccountInfo;
import com.zaltaria.pelnovia.model.OnlineService;
import com.pelnovia.util.StringUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OFXConnection
{
  /**
   * Supplies getStatusSeverity, which the signon handler uses to turn a status code into a
   * severity; severity 2 stops further handling.
   */
  private OFXInfo         ofxInfo;
  /**
   * Destination for everything parsed here: cookies, mail sync tokens, available accounts, realm
   * password rules and institution details.
   */
  private OnlineService   service;
  /**
   * Parses the DTPROFUP string in ProfileRSHandler; starts null, and any exception from parsing is
   * caught there.
   */
  private OFXDateFormatter dtFmt   = null;

  private class SignonRSHandler extends OFXResponseHandler
  {
    @Override
    public boolean handleResponseTag(OFXTag response) {
      boolean keepGoing = true;
      if (response.hasSubTag("SONRS")) {
        OFXTag signonRS = response.getSubTag("SONRS");
        int errCode = checkMsgStatus(signonRS, null);
        if (2 == ofxInfo.getStatusSeverity(errCode)) {
          keepGoing = false;
        }
        // The cookie is still read and stored when the status has severity 2, because only
        // keepGoing changes above.
        OFXTag sessCookieTag = signonRS.getSubTag("SESSCOOKIE");
        if (sessCookieTag != null) {
          String sessionCookie = sessCookieTag.getStrValue();
          // The cookie is stored under the signed-on user's id, and only when it is non-blank and
          // both service and authInfo are present. A missing piece skips storage silently.
          if (!StringUtils.isBlank(sessionCookie) && service != null && authInfo != null) {
            service.setSessionCookie(
                    authInfo.getUserId(),
                    sessionCookie
            );
          }
        }
      }
      // A PIN-change transaction can come in the same response, and its status can also end
      // handling.
      if (response.hasSubTag("PINCHTRNRS")) {
        int errCode = checkMsgStatus(response.getSubTag("PINCHTRNRS"), null);
        if (2 == ofxInfo.getStatusSeverity(errCode)) {
          keepGoing = false;
        }
      } // if

      return keepGoing;
    }
  }

  private class EmailRSHandler extends OFXResponseHandler
  {
    @Override
    public boolean handleResponseTag(OFXTag response) {
      for (int i=0; i<response.getSubTagCount(); i++) {
        OFXTag rsTag = response.getSubTag(i);
        String name = rsTag.getName().toUpperCase();
        if (name.equalsIgnoreCase("MAILSYNCRS")) {
          // A null token for the context account means there is no prior sync, so the local mail
          // store is cleared before the server's full list is applied.
          if(service.getMailListSyncToken(getContextAccount()) == null)
            service.getMail().clearAllMails();
          service.setMailListSyncToken(getContextAccount(), getToken(rsTag));
          // if we went out of sync then reset the sync token
          if(rsTag.getBoolSubTag("LOSTSYNC", false)) {
           service.setMailListSyncToken(getContextAccount(), null);
          }

          // Recurses into the sync response so that MAILTRNRS entries nested inside it are handled
          // by the branch below.
          handleResponseTag(rsTag);
        }
        else
          if (name.equalsIgnoreCase("MAILTRNRS")) {
            checkMsgStatus(rsTag, null);
            if (rsTag.hasSubTag("MAILRS")) {
              handleNewMail(rsTag.getSubTag("MAILRS"), service.getMail());
            }
          }
      }

      return true;
    }
  }

  private class SignupRSHandler extends OFXResponseHandler
  {
    @Override
    public boolean handleResponseTag(OFXTag signupMsgRS) {
      for (int subTagIdx = 0; subTagIdx < signupMsgRS.getSubTagCount(); subTagIdx++) {
        OFXTag signupTag = signupMsgRS.getSubTag(subTagIdx);
        if (!signupTag.getName().toUpperCase().equals("ACCTINFOTRNRS")) {
          continue;
        }

        int errCode = checkMsgStatus(signupTag, null);
        if (errCode == 1) {
          continue;
        }
        // A new list is built per transaction. A later transaction that yields accounts replaces
        // the list set by an earlier one.
        List<OnlineAccountInfo> availableAccts = new ArrayList<OnlineAccountInfo>();
        OFXTag aiRs = signupTag.getSubTag("ACCTINFORS");
        if (aiRs == null) {
          continue;
        }
        for (int i = 0; i < aiRs.getSubTagCount(); i++) {
          OFXTag acctInfoTag = aiRs.getSubTag(i);
					// Unlike the transaction name check, this comparison is case-sensitive and
					// only exact "ACCTINFO" entries are read.
					if(!"ACCTINFO".equals(acctInfoTag.getName())) continue;
					// DESC and PHONE sit at the ACCTINFO level, so every account entry inside one
					// ACCTINFO shares them.
					String desc = acctInfoTag.getStrSubTag("DESC", "");
					String phone = acctInfoTag.getStrSubTag("PHONE", "");
					// Iterates all children, including DESC and PHONE. A child whose name matches
					// none of the four account kinds builds an OnlineAccountInfo that is
					// discarded.
					for(int j=0;j<acctInfoTag.getSubTagCount();j++) {
						OFXTag acctTag = acctInfoTag.getSubTag(j);
						OnlineAccountInfo info = new OnlineAccountInfo();
						// SVCSTATUS is preferred and SVCSTATUS2 is the fallback. With neither
						// present the status is "", so active, pending and available all end up
						// false.
						String status = acctTag.getStrSubTag("SVCSTATUS", acctTag.getStrSubTag("SVCSTATUS2", ""));
						status = status.trim();
						if("BANKACCTINFO".equals(acctTag.getName())) {
							info.setDescription(desc);
							info.setPhone(phone);
							info.setHasTxnDownload(acctTag.getBoolSubTag("SUPTXDL", false));
							info.setCanXfrFrom(acctTag.getBoolSubTag("XFERSRC", false));
							info.setCanXfrTo(acctTag.getBoolSubTag("XFERDEST", false));
							// At most one of the three flags is true. For example, "PEND" gives
							// isPending true and the other two false.
							info.setIsActive(status.equals("ACTIVE"));
							info.setIsPending(status.equals("PEND"));
							info.setIsAvailable(status.equals("AVAIL"));
							OFXTag detailTag = acctTag.getSubTag("BANKACCTFROM");
							info.setRoutingNumber(detailTag.getStrSubTag("BANKID", ""));
							info.setBranchID(detailTag.getStrSubTag("BRANCHID", ""));
							info.setAccountNumber(detailTag.getStrSubTag("ACCTID", ""));
							info.setAccountType(detailTag.getStrSubTag("ACCTTYPE", ""));
							info.setAccountKey(detailTag.getStrSubTag("ACCTKEY", null));
							info.setIsBankAccount(true);
							// The message type matches the number the profile handler passes for
							// BANKMSGSET.
							info.setAccountMessageType(4);
						  availableAccts.add(info);
							continue;
						} else
						if("CCACCTINFO".equals(acctTag.getName())) {
							info.setDescription(desc);
							info.setPhone(phone);
							info.setHasTxnDownload(acctTag.getBoolSubTag("SUPTXDL", false));
							info.setCanXfrFrom(acctTag.getBoolSubTag("XFERSRC", false));
							info.setCanXfrTo(acctTag.getBoolSubTag("XFERDEST", false));
							info.setIsActive(status.equals("ACTIVE"));
							info.setIsPending(status.equals("PEND"));
							info.setIsAvailable(status.equals("AVAIL"));
							OFXTag detailTag = acctTag.getSubTag("CCACCTFROM");
							info.setAccountNumber(detailTag.getStrSubTag("ACCTID", ""));
							info.setAccountKey(detailTag.getStrSubTag("ACCTKEY", null));
							info.setIsCCAccount(true);
							// Credit card entries carry only ACCTID and ACCTKEY; routing, branch
							// and account type stay unset. The type 5 matches CREDITCARDMSGSET.
							info.setAccountMessageType(5);
							availableAccts.add(info);
							continue;
						} else
						if("BPACCTINFO".equals(acctTag.getName())) {
							info.setDescription(desc);
							info.setPhone(phone);
							info.setIsActive(status.equals("ACTIVE"));
							info.setIsPending(status.equals("PEND"));
							info.setIsAvailable(status.equals("AVAIL"));
							OFXTag detailTag = acctTag.getSubTag("BANKACCTFROM");
							info.setRoutingNumber(detailTag.getStrSubTag("BANKID", ""));
							info.setBranchID(detailTag.getStrSubTag("BRANCHID", ""));
							info.setAccountNumber(detailTag.getStrSubTag("ACCTID", ""));
							info.setAccountType(detailTag.getStrSubTag("ACCTTYPE", ""));
							info.setAccountKey(detailTag.getStrSubTag("ACCTKEY", null));
							info.setIsBillpayAccount(true);
							// Bill pay reads the same BANKACCTFROM block as a bank account but
							// uses type 9, the BILLPAYMSGSET number.
							info.setAccountMessageType(9);
							availableAccts.add(info);
							continue;
						} else
						if("INVACCTINFO".equals(acctTag.getName())) {
							info.setDescription(desc);
							info.setPhone(phone);
							info.setInvestmentProductType(acctTag.getStrSubTag("USPRODUCTTYPE", null));
							info.setInvestmentWithChecking(acctTag.getBoolSubTag("CHECKING", false));
							info.setInvestmentAccountType(acctTag.getStrSubTag("INVACCTTYPE", null));
							info.setInvestmentOptionLevel(acctTag.getStrSubTag("OPTIONLEVEL", null));
							info.setIsActive(status.equals("ACTIVE"));
							info.setIsPending(status.equals("PEND"));
							info.setIsAvailable(status.equals("AVAIL"));
							// Investment accounts take their number from INVACCTFROM together with
							// a broker id. Type 6 matches INVSTMTMSGSET.
							OFXTag detailTag = acctTag.getSubTag("INVACCTFROM");
							info.setAccountNumber(detailTag.getStrSubTag("ACCTID", ""));
							info.setInvestmentBrokerID(detailTag.getStrSubTag("BROKERID", ""));
							info.setIsInvestmentAccount(true);
							info.setAccountMessageType(6);
							availableAccts.add(info);
							continue;
						}
					} // for j
        } // for i
        // An empty result leaves the service's previous account list and date untouched. Otherwise
        // the list, the DTACCTUP string from ACCTINFORS and a syncItem call follow.
        if (availableAccts.size() > 0) {
          service.setAvailableAccounts(availableAccts);
          service.setDateAvailAcctsUpdated(aiRs.getStrSubTag("DTACCTUP", null));

          service.syncItem();
        }
      }

      return true;
    }
  }

  private class ProfileRSHandler extends OFXResponseHandler
  {
    @Override
    public boolean handleResponseTag(OFXTag profMsgRS) {
      OFXTag profTRNRS = profMsgRS.getSubTag("PROFTRNRS");
      if(profTRNRS==null) return true;

      checkMsgStatus(profTRNRS, null);
      OFXTag profRS = profTRNRS.getSubTag("PROFRS");
      if(profRS==null) return true;

      OFXTag messageSetList = profRS.getSubTag("MSGSETLIST");

      // Realm data is reset before any message set or SIGNONINFO is read, so realms from an older
      // profile do not linger.
      service.resetRealmInfo();

      OFXTag signonMsgSet = messageSetList.getSubTag("SIGNONMSGSET");
      // Signon sets only record core info under type 2. Unlike the other sets, there is no per-set
      // handler.
      if(signonMsgSet!=null) {
        OFXTag signonMsgSetV1 = signonMsgSet.getSubTag("SIGNONMSGSETV1");
        if(signonMsgSetV1!=null) {
          OFXTag core = signonMsgSetV1.getSubTag("MSGSETCORE");
          setMessageSetCoreInfo(core, 2);
        }
        OFXTag signonMsgSetV2 = signonMsgSet.getSubTag("SIGNONMSGSETV2");
        if(signonMsgSetV2!=null) {
          OFXTag core = signonMsgSetV2.getSubTag("MSGSETCORE");
          setMessageSetCoreInfo(core, 2);
        }
      }

      // Everything from here is wrapped so that notifyModified in the finally block runs even if a
      // later step throws. The reset and signon steps above run outside it.
      try {
        OFXTag signupMsgSet = messageSetList.getSubTag("SIGNUPMSGSET");
        if(signupMsgSet!=null) {
	  // For each message set, V1 is applied first and V2 second when both exist, so V2 values
	  // written to the same type override V1.
	  OFXTag signupMsgSetV1 = signupMsgSet.getSubTag("SIGNUPMSGSETV1");
          if(signupMsgSetV1!=null) {
            setMessageSetCoreInfo(signupMsgSetV1.getSubTag("MSGSETCORE"), 3);
            handleSignupMsgSet(signupMsgSetV1, 1);
	  }
          OFXTag signupMsgSetV2 = signupMsgSet.getSubTag("SIGNUPMSGSETV2");
          if(signupMsgSetV2!=null) {
            setMessageSetCoreInfo(signupMsgSetV2.getSubTag("MSGSETCORE"), 3);
            handleSignupMsgSet(signupMsgSetV2, 2);
	  }
	}

        OFXTag bankMsgSet = messageSetList.getSubTag("BANKMSGSET");
        if(bankMsgSet!=null) {
          OFXTag bankMsgSetV1 = bankMsgSet.getSubTag("BANKMSGSETV1");
          if(bankMsgSetV1!=null) {
            setMessageSetCoreInfo(bankMsgSetV1.getSubTag("MSGSETCORE"), 4);
            handleBankMsgSet(bankMsgSetV1, 1);
					}
          OFXTag bankMsgSetV2 = bankMsgSet.getSubTag("BANKMSGSETV2");
          if(bankMsgSetV2!=null) {
            setMessageSetCoreInfo(bankMsgSetV2.getSubTag("MSGSETCORE"), 4);
            handleBankMsgSet(bankMsgSetV2, 2);
					}
				}

        OFXTag creditCardMsgSet = messageSetList.getSubTag("CREDITCARDMSGSET");
        if(creditCardMsgSet!=null) {
          OFXTag creditCardMsgSetV1 = creditCardMsgSet.getSubTag("CREDITCARDMSGSETV1");
          if(creditCardMsgSetV1!=null) {
            setMessageSetCoreInfo(creditCardMsgSetV1.getSubTag("MSGSETCORE"), 5);
            handleCreditCardMsgSet(creditCardMsgSetV1, 1);
					}
          OFXTag creditCardMsgSetV2 = creditCardMsgSet.getSubTag("CREDITCARDMSGSETV2");
          if(creditCardMsgSetV2!=null) {
            setMessageSetCoreInfo(creditCardMsgSetV2.getSubTag("MSGSETCORE"), 5);
            handleCreditCardMsgSet(creditCardMsgSetV2, 2);
					}
				}

				OFXTag billPayMsgSet = messageSetList.getSubTag("BILLPAYMSGSET");
				if(billPayMsgSet!=null) {
					OFXTag billPayMsgSetV1 = billPayMsgSet.getSubTag("BILLPAYMSGSETV1");
					if(billPayMsgSetV1!=null) {
						setMessageSetCoreInfo(billPayMsgSetV1.getSubTag("MSGSETCORE"), 9);
						handleBillPayMsgSet(billPayMsgSetV1, 1);
					}
					OFXTag billPayMsgSetV2 = billPayMsgSet.getSubTag("BILLPAYMSGSETV2");
					if(billPayMsgSetV2!=null) {
						setMessageSetCoreInfo(billPayMsgSetV2.getSubTag("MSGSETCORE"), 9);
						handleBillPayMsgSet(billPayMsgSetV2, 2);
					}
				}

        OFXTag emailMsgSet = messageSetList.getSubTag("EMAILMSGSET");
        if(emailMsgSet!=null) {
          OFXTag emailMsgSetV1 = emailMsgSet.getSubTag("EMAILMSGSETV1");
          if(emailMsgSetV1!=null) {
            setMessageSetCoreInfo(emailMsgSetV1.getSubTag("MSGSETCORE"), 10);
            handleEmailMsgSet(emailMsgSetV1,1);
					}
          OFXTag emailMsgSetV2 = emailMsgSet.getSubTag("EMAILMSGSETV2");
          if(emailMsgSetV2!=null) {
            setMessageSetCoreInfo(emailMsgSetV2.getSubTag("MSGSETCORE"), 10);
            handleEmailMsgSet(emailMsgSetV2, 2);
					}	
				}

        OFXTag invstMsgSet = messageSetList.getSubTag("INVSTMTMSGSET");
        if(invstMsgSet!=null) {
          OFXTag invstMsgSetV1 = invstMsgSet.getSubTag("INVSTMTMSGSETV1");
          if(invstMsgSetV1!=null) {
            setMessageSetCoreInfo(invstMsgSetV1.getSubTag("MSGSETCORE"), 6);
	    handleInvstMsgSet(invstMsgSetV1, 1);
	  }
          OFXTag invstMsgSetV2 = invstMsgSet.getSubTag("INVSTMTMSGSETV2");
          if(invstMsgSetV2!=null) {
            setMessageSetCoreInfo(invstMsgSetV2.getSubTag("MSGSETCORE"), 6);
	    handleInvstMsgSet(invstMsgSetV2, 2);
	  }
	}

        OFXTag secMsgSet = messageSetList.getSubTag("SECLISTMSGSET");
        if(secMsgSet!=null) {
          OFXTag secMsgSetV1 = secMsgSet.getSubTag("SECLISTMSGSETV1");
          if(secMsgSetV1!=null) {
            setMessageSetCoreInfo(secMsgSetV1.getSubTag("MSGSETCORE"), 11);
	    handleSecMsgSet(secMsgSetV1, 1);
	  }
          OFXTag secMsgSetV2 = secMsgSet.getSubTag("SECLISTMSGSETV2");
          if(secMsgSetV2!=null) {
            setMessageSetCoreInfo(secMsgSetV2.getSubTag("MSGSETCORE"), 11);
	    handleSecMsgSet(secMsgSetV2, 2);
	  }
	}

        // The profile set gets core info under type 1 and nothing else.
        OFXTag profMsgSet = messageSetList.getSubTag("PROFMSGSET");
        if(profMsgSet!=null) {
          OFXTag profMsgSetV1 = profMsgSet.getSubTag("PROFMSGSETV1");
          if(profMsgSetV1!=null) {
            setMessageSetCoreInfo(profMsgSetV1.getSubTag("MSGSETCORE"), 1);
					}
          OFXTag profMsgSetV2 = profMsgSet.getSubTag("PROFMSGSETV2");
          if(profMsgSetV2!=null) {
            setMessageSetCoreInfo(profMsgSetV2.getSubTag("MSGSETCORE"), 1);
					}
				} // if

				// Each SIGNONINFO writes password rules keyed by its realm. A missing SIGNONREALM
				// becomes "DEFAULT", so several realm-less entries overwrite one another.
				OFXTag soInfoList = profRS.getSubTag("SIGNONINFOLIST");
				for(int i=0;i<soInfoList.getSubTagCount();i++) {
					OFXTag soInfo = soInfoList.getSubTag(i);
					if(!"SIGNONINFO".equals(soInfo.getName())) continue;
					String realm = soInfo.getStrSubTag("SIGNONREALM", "DEFAULT");
					// Defaults apply per missing tag. For example, an entry with MIN 6 and no MAX
					// gives a range of 6 to 8.
					service.setMinPasswdLength(realm, soInfo.getIntSubTag("MIN", 4));
					service.setMaxPasswdLength(realm, soInfo.getIntSubTag("MAX", 8));
					service.setPasswdCharType(realm, soInfo.getStrSubTag("CHARTYPE", ""));
					service.setPasswdCaseSensitive(realm, soInfo.getBoolSubTag("CASESEN", true));
					service.setPasswdCanHaveSpecialChars(
                                                realm,
						soInfo.getBoolSubTag("SPECIAL", false)
                                        );
					service.setPasswdCanHaveSpaces(realm, soInfo.getBoolSubTag("SPACES", false));
					service.setUserCanChangePIN(realm, soInfo.getBoolSubTag("PINCH", true));
					service.setMustChngPINFirst(realm, soInfo.getBoolSubTag("CHGPINFIRST", false));
					service.setPasswdType(realm, soInfo.getStrSubTag("PWTYPE", "FIXED"));
					service.setClientIDRequired(realm, soInfo.getBoolSubTag("CLIENTUIDREQ", false));
				} // for i

        // A name already on the service is kept; FINAME fills it only when it is blank.
        if(StringUtils.isBlank(service.getFIName()))
          service.setFIName(profRS.getStrSubTag("FINAME", ""));

        service.setFIAddress1(profRS.getStrSubTag("ADDR1", ""));
        service.setFIAddress2(profRS.getStrSubTag("ADDR2", ""));
        service.setFIAddress3(profRS.getStrSubTag("ADDR3", ""));

        service.setFICity(profRS.getStrSubTag("CITY", ""));
        service.setFIState(profRS.getStrSubTag("STATE", ""));
        service.setFIZip(profRS.getStrSubTag("POSTALCODE", ""));
        service.setFICountry(profRS.getStrSubTag("COUNTRY", ""));

        // URL2 wins over URL when present. Without either, the URL becomes "".
        if(profRS.hasSubTag("URL2"))
					service.setFIUrl(profRS.getStrSubTag("URL2", ""));
				else
					service.setFIUrl(profRS.getStrSubTag("URL", ""));
				service.setFIUrlIsRedirect(profRS.getBoolSubTag("URLGETREDIRECT", true));
				service.setCustServicePhone(profRS.getStrSubTag("CSPHONE", ""));
				service.setTechServicePhone(profRS.getStrSubTag("TSPHONE", ""));
				service.setFIEmail(profRS.getStrSubTag("EMAIL", ""));
				service.setInvstBrokerID(profRS.getStrSubTag("INTU.BROKERID", ""));
				try {
					// An empty or unparsable DTPROFUP throws. The handler prints it and leaves the
					// update date as it was instead of aborting the profile.
					Date dtUpdated = dtFmt.parseDate(profRS.getStrSubTag("DTPROFUP", ""));
           service.setDateUpdated(dtUpdated.getTime());
        } catch(Exception e) {
					System.err.println("Invalid profile update date: " + profRS.getStrSubTag("DTPROFUP", ""));
        }

        // Runs only when every step above succeeded. It persists the profile and is followed by
        // the notifyModified call in the finally block.
        service.syncItem();
      } // try
      finally {
        service.notifyModified();
      } // finally

      return true;
    } // handleResponseTag
  } // class ProfileRSHandler


} // class OFXConnection
