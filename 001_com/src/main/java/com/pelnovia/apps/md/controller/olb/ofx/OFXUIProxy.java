package com.pelnovia.apps.md.controller.olb.ofx;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.online.ErrorMessage;
import com.zaltaria.pelnovia.online.OFXAuthInfo;

/**
 * Callbacks the OFX code uses to reach the user interface: login prompts, account and security
 * choice, storing statements and showing errors.
 */
public interface OFXUIProxy
{


	/**
	 * Authenticate the specified user
	 * @param s            - service we are authenticating the user for
	 * @param mdAcctNum    - asked for the account that we are adding the user for
	 * @param lastFail     - non-null if this is a retry and it provides an error message about the last attempt
	 * @return
	 * 			null - User aborted the process for some reason
	 * 			OFXAuthInfo = the user info, including password
	 */
	public OFXAuthInfo authenticateUser (OnlineService s, String lastFail, OnlineAccountProxy mdAcctNum);


	/**
	 * Select a bank account from a list of bank accounts
	 * @param s           - service being used
	 * @param acctKey     - account key stored in OnlineService
	 * @return
	 * 			null - user aborted
	 * 			the selected bank account
	 */
	OnlineAccountProxy selectBankAccount (OnlineService s, 
			String acctKey);

	/**
	 * Select a credit card from a list of credit cards
	 * @param s           - service being used
	 * @param acctKey     - account key stored in OnlineService
	 * @return
	 * 			null - user aborted
	 * 			the selected credit card account
	 */
	OnlineAccountProxy selectCreditCardAccount (OnlineService s, 
			String acctKey);

	/**
	 * Select an investment account from a list of investment accounts
	 * @param s           - service being used
	 * @param acctKey     - account key stored in OnlineService
	 * @return
	 * 			null - user aborted
	 * 			the selected investment account
	 */
	OnlineAccountProxy selectInvestmentAccount (OnlineService s, 
			String acctKey);

	
	/**
	 * Matches a security iwht one in the system or prompts to add it
	 * @param service
	 * @param ticker
	 * @param cusip
	 * @param secName
	 * @return
	 *           null - no match and they do not want to try a deeper security search
	 *           the matching security currency
	 */
	CurrencyType matchSecurity (OnlineService service, String ticker, String cusip, String secName);

	/**
	 * Store the statement in the Pelnovia register
	 * @param account
	 */
	void receivedStatement (OnlineAccountProxy account); 

	/**
	 * Show the error
	 * @param msg
	 */
	public void showOFXError(ErrorMessage msg);

    /**
     * Returns the client identifier string; the interface places no rule on its format here.
     */
    public String getClientUID ();
}
