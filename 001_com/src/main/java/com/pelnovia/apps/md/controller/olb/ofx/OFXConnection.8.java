package com.pelnovia.apps.md.controller.olb.ofx;
import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlinePayee;
import com.zaltaria.pelnovia.model.OnlinePayeeList;
import com.zaltaria.pelnovia.model.OnlinePayment;
import com.zaltaria.pelnovia.model.OnlinePaymentList;
import com.zaltaria.util.AppDebug;
import com.zaltaria.util.AppLogger;
import com.pelnovia.apps.md.controller.olb.OLBConnection;
import java.util.Date;

public class OFXConnection extends OLBConnection {
    
  public static AppLogger LOG = AppDebug.logger(DEBUG_LOGGER_ID).friendlyName("OFX Messages");

    private OFXDateFormatter dtFmt = null;

    private class BankRSHandler extends OFXResponseHandler {

        @Override
        public boolean handleResponseTag( OFXTag response ) {
            for( int i=0; i<response.getSubTagCount(); i++ ) {
                OFXTag rsTag = response.getSubTag( i );
                // Names are upper-cased once so the tag comparisons that follow are
                // case-insensitive.
                String name = rsTag.getName().toUpperCase();
                // Any sub-tag whose name ends in TRNRS has its status checked before dispatch,
                // including wrappers that are only logged below.
                if( name.endsWith( "TRNRS" ) ) {
                    checkMsgStatus( rsTag, null );
                }
                if( name.equals( "STMTTRNRS" ) ) {
                    OFXTag stmtRS = rsTag.getSubTag( "STMTRS" );
                    if( stmtRS!=null ) {
                        //Get the account proxy for this statement
                        OnlineAccountProxy acct = locateAccount( stmtRS.getSubTag( "BANKACCTFROM" ) );
                        if( acct!=null ) {
                            processStatementResponse( stmtRS, acct );
                        }
                        else {
                            AppDebug.ALL.log( "Skipping statement data because no destination account was found!" );
                        }
                  }
                }
                else if( name.equals( "STMTENDTRNRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
                else if( name.equals( "INTRATRNRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
                else if( name.equals( "RECINTRATRNRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
                else if( name.equals( "STPCHKTRNRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
                else if( name.equals( "BANKMAILTRNRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
                else if( name.equals( "BANKMAILSYNCRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
                else if( name.equals( "STPCHKSYNCRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
                else if( name.equals( "INTRASYNCRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
                else if( name.equals( "RECINTRASYNCRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
            }
            // Always reports the response as handled, whether or not a statement was processed.
            return true;
        }
    }

    private class SecListRSHandler extends OFXResponseHandler {
        @Override
        public boolean handleResponseTag( OFXTag response ) {
            for( int i=0; i<response.getSubTagCount(); i++ ) {
                OFXTag rsTag = response.getSubTag( i );
                String name = rsTag.getName().toUpperCase();
                if( name.endsWith( "TRNRS" ) ) {
                  checkMsgStatus( rsTag, null);
                }
                if( name.equals( "SECLISTTRNRS" ) ) {
                    // The wrapper has already had its status checked above, so nothing more is
                    // done with it here.
                    continue;
                }
                else if( name.equals( "SECLIST" ) ) {
                    processSecurityList(rsTag);
                    continue;
                }
                else {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
            }
            return true;
        }        
    }
    
    /**
     * Extends the bank handler so that bank-level tags in the same response are still handled by
     * the superclass pass.
     */
    private class InvestRSHandler extends BankRSHandler {
        @Override
        public boolean handleResponseTag( OFXTag response ) {
            for( int i=0; i<response.getSubTagCount(); i++ ) {    
      OFXTag rsTag = response.getSubTag( i );
                String name = rsTag.getName().toUpperCase();
                if( name.endsWith( "TRNRS" ) ) {
                  checkMsgStatus( rsTag, null);
                }
                
                if( name.equals( "INVSTMTTRNRS" ) ) {
                    OFXTag stmtRS = rsTag.getSubTag( "INVSTMTRS" );
                    if( stmtRS!=null ) {
                        //Get the account proxy for this statement message
                        OnlineAccountProxy acct = locateAccount( stmtRS.getSubTag( "INVACCTFROM" ) );
                        if( acct!=null ) {
                            processInvestmentStatement( stmtRS, acct );
                        }
                        else {
                            AppDebug.ALL.log( "Skipping statement data because no destination account was found!" );
                        }
                  }
                }
                else if( name.equals( "INVMAILTRNRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
                else if( name.equals( "INVMAILSYNCRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
            }
            // The superclass walks every sub-tag again, so each TRNRS wrapper has its status
            // checked a second time.
            return super.handleResponseTag( response );
        }

        /**
   	  * Process a downloaded investment statement response, handing its transaction list on.
   	  */
      private void processInvestmentStatement( OFXTag stmtRS, OnlineAccountProxy account ) {
          // Returns without notifying the ui when there is no account.
          if( account==null ) {
              LOG.log( "No account selected for statement" );
              return;
          }
          // get the statement date from the response
          Date asofDate = new Date();
          for( int i=0; i<stmtRS.getSubTagCount(); i++ ) {
              OFXTag sub = stmtRS.getSubTag( i );
              if( sub.hasName( "DTASOF" ) ) {
                    try {
                        asofDate = dtFmt.parseDate( sub.getStrValue().trim() );
                    }
                    catch( Exception e ) {
                        // A bad date is logged and skipped; the rest of the statement is still
                        // processed.
                        AppDebug.ALL.log( "Invalid date tag: "+sub.getStrValue() );
                    }
              }
              else if( sub.hasName( "INVTRANLIST" ) ) {
                  processTransactionList( sub, account );
              }
              else if( sub.hasName( "INVPOSLIST" ) ) {
                  // positions are not processed here
              }
              else if( sub.hasName( "INVBAL" ) ) {
                  // balances are not processed here
              }
              else if( sub.hasName( "INVOOLIST" ) ) {
              }
              else if( sub.hasName( "MKTGINFO" ) ) {
              }
              else {
                 // The isEnabled test skips the name checks when logging is off. CURDEF and
                 // INVACCTFROM are expected here and are not logged.
                 if( LOG.isEnabled() && !(
                     sub.hasName( "CURDEF" ) ||
                     sub.hasName( "INVACCTFROM" )
                 )) { 
                     LOG.log( ()-> "Extra tag: "+sub );
                 }
              }
          }
          // Sent even when the statement had no INVTRANLIST.
          ui.receivedStatement( account );
      }
    }
    
    private class CCRSHandler extends OFXResponseHandler {
        @Override
        public boolean handleResponseTag( OFXTag response ) {
            for( int i=0; i<response.getSubTagCount(); i++ ) {
                OFXTag rsTag = response.getSubTag( i );
                String name = rsTag.getName().toUpperCase();
                if( name.endsWith( "TRNRS" ) ) {
                    checkMsgStatus( rsTag, null );
                }
                if( name.equals( "CCSTMTTRNRS" ) ) {
                    OFXTag stmtRS = rsTag.getSubTag( "CCSTMTRS" );
                    if( stmtRS!=null ) {
                        //Get the account proxy for this statement
                        OnlineAccountProxy acct = locateAccount( stmtRS.getSubTag( "CCACCTFROM" ) );
                        // Unlike the bank handler, a statement with no matching account is dropped
                        // without a log line.
                        if( acct!=null ) {
                            processStatementResponse( stmtRS, acct );
                        }
                    }
                }
                else if( name.equals( "CCSTMTENDTRNRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
            }
            return true;
        }
    }

    /**
     * Pairs a request tag with its response. The response can be replaced later. msgStatus starts
     * at 0, and payment and payee start null until a handler fills them in.
     */
    public class OFXTransaction {

        private OFXTag request;
        private OFXTag response;
        int msgStatus = 0;
        OnlinePayment payment = null;
        OnlinePayee payee = null;

        public OFXTransaction( OFXTag request, OFXTag response ) {
            this.request = request;
            this.response = response;
        }

        public void setResponse(OFXTag response) {
          this.response = response;
        }
        
        public OFXTag getResponse() {
          return this.response;
        }
        
    }

    private String getToken( OFXTag rsTag ) {
        String token = null;
        // prefer TOKEN2, falling back to TOKEN
        if( rsTag.hasSubTag( "TOKEN2" ) ) {
            token = rsTag.getStrSubTag( "TOKEN2", null );
        }
        else if( rsTag.hasSubTag( "TOKEN" ) ) {
            token = rsTag.getStrSubTag( "TOKEN", null );
        }
        // a token of "-1" is treated as no token
        if( token!=null && token.equals( "-1" ) ) {
            token = null;
        }
        return token;
    }
    
    private class BillRSHandler extends OFXResponseHandler {

        @Override
        public boolean handleResponseTag( OFXTag response ) {
            // May be null here. A PMTSYNCRS tag can fill it in, and the value then carries over to
            // the sub-tags that follow.
            OnlineAccountProxy account = getContextAccount();
            for( int i=0; i<response.getSubTagCount(); i++ ) {
                OFXTag rsTag = response.getSubTag( i );
                String name = rsTag.getName().toUpperCase();
                OFXTransaction ofxTransaction = null;
                if( name.endsWith( "TRNRS" ) ) {
                    // The returned transaction is kept so a PMTTRNRS result can attach its payment
                    // to it.
                    ofxTransaction = checkMsgStatusAndGetTxn( rsTag, account );
                }

                if( name.equalsIgnoreCase( "PAYEESYNCRS" ) ) {
                    OnlinePayeeList payees = service.getPayees( account );
                    // The old token is checked before the new one is stored at the next step.
                    // Reversing the order would mean the list is never cleared on a first sync.
                    if( service.getPayeeListSyncToken( account )==null ) {
                        // clear out all payees if there is no sync token yet
                        payees.clearAllPayees();
                    }
                    service.setPayeeListSyncToken( account, getToken( rsTag ) );
                    // if we've lost sync with server, remove previous token
                    if( rsTag.getBoolSubTag( "LOSTSYNC", false ) ) {
                        service.setPayeeListSyncToken( account, null );
                    }

                    // Recursing handles the nested PAYEETRNRS entries inside the sync response.
                    // The list is synced once after all of them.
                    handleResponseTag( rsTag );
                    payees.syncItem();

                }
                else if( name.equals( "PAYEETRNRS" ) ) {
                    OnlinePayeeList payeeList = service.getPayees( account );
                    if(rsTag.hasSubTag("PAYEERS") ) {
                        updatePayeeFromResponse(account, rsTag.getSubTag("PAYEERS"), true);
                    } else if(rsTag.hasSubTag("PAYEEMODRS") ) {
                        updatePayeeFromResponse(account, rsTag.getSubTag("PAYEEMODRS"), true);
                    } else if(rsTag.hasSubTag("PAYEEDELRS") ) {
                        OFXTag delRS = rsTag.getSubTag("PAYEEDELRS");
                        String payeeListID = delRS.getStrSubTag("PAYEELSTID", null);
                        // A delete with no list id, or with an id not in the list, leaves the list
                        // unchanged.
                        if(payeeListID != null) {
                            OnlinePayee oPayee = payeeList.getPayeeByListID(payeeListID);
                            if(oPayee != null) {
                                payeeList.removePayee(oPayee);
                            }
                        }
                    }
                    // Synced even when none of the three sub-responses was present.
                    payeeList.syncItem();

                }
                
                else if( name.equals( "PMTSYNCRS" ) ) {
                    if( account==null ) {
                        // no context account, so find the one the payment list belongs to
                        account = locateAccount( rsTag.getSubTag( "BANKACCTFROM" ) );
                        // Stores the located account as the context so the nested handling and
                        // later sub-tags use it.
                        setContext( account, service, authInfo );
                    }
                    if( account==null ) {
                        LOG.log( ()->"Unable to determine which account the payment list belongs to!" );
                        // Reported with code -1 and the fi_acct_assoc_error key, and the payment
                        // data is skipped.
                        addMessage( -1, 
                                    "Unable to determine account for payment list",
                                    "fi_acct_assoc_error",
                                    null
                        );
                    }
                    else {
                        // Cleared before recursing so that the nested payments from the server
                        // repopulate an empty list.
                        if( service.getPaymentListSyncToken( account )==null ) {
                            // clear out all payments if there is no sync token yet
                            service.getPayments( account ).clearAllPayments();
                        }
                        // Nested PMTTRNRS entries are handled before the new token is stored.
                        handleResponseTag( rsTag );
                        service.setPaymentListSyncToken( account, getToken( rsTag ) );
                        // if we've lost sync with server, remove previous token
                        if( rsTag.getBoolSubTag( "LOSTSYNC", false ) ) {
                            service.setPaymentListSyncToken( account, null );
                        }
                    }
                }

                else if( name.equals( "PMTTRNRS" ) ) {
                    OnlinePaymentList paymentList = service.getPayments( account );
                    OnlinePayment payment = null;
                    if(rsTag.hasSubTag("PMTRS") ) {
                        payment = handleNewPayment(account, rsTag.getSubTag("PMTRS"), paymentList);
                    } else if(rsTag.hasSubTag("PMTMODRS") ) {
                        payment = handleModifyPayment(account, rsTag.getSubTag("PMTMODRS"), paymentList);
                    } else if(rsTag.hasSubTag("PMTCANCRS") ) {
                        payment = handleCancelPayment(rsTag.getSubTag("PMTCANCRS"), paymentList);
                    }
                    // The payment is attached only when the wrapper produced a transaction and a
                    // payment handler returned one.
                    if(payment != null && ofxTransaction != null)  {
                        ofxTransaction.payment = payment;
                    }

                }

                else if( name.equals( "RECPMTTRNRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
                else if( name.equals( "PMTINQTRNRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
                else if( name.equals( "PMTMAILTRNRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
                else if( name.equals( "RECPMTSYNCRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
                else if( name.equals( "PMTMAILSYNCRS" ) ) {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
                else {
                    LOG.log( ()-> "Extra tag: "+rsTag );
                }
            }
            return true;
        }
    }
}
