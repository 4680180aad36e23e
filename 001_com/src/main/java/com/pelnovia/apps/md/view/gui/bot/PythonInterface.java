/*
 * Connects script code to the account book. getField and setField read and write named values
 * under keys starting with mnynet., and accountsWithType and getAccountForID look up accounts in
 * the book. The object argument sets the scope: a String, PyString, syncable item or Python dict
 * with an id entry supplies an object ID that is appended to the key. A syncable item instead
 * keeps non-secure values as its own parameters. Secure values go to the local storage's cached
 * authentication and others to its string store. When nothing is stored and a label is given,
 * getField asks the user through GUIQuestioner.
 */
package com.pelnovia.apps.md.view.gui.bot;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.LocalStorage;
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.pelnovia.apps.md.controller.bot.MoneybotInterface;
import com.pelnovia.apps.md.controller.bot.RobotWebSession;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.util.List;

import javax.swing.SwingUtilities;

import org.python.core.PyDictionary;
import org.python.core.PyObject;
import org.python.core.PyString;

public class PythonInterface implements MoneybotInterface {
	
	private PelnoviaGUI mdGUI;
	private AccountBook book;
	
	private static final String FIELD_PREFIX = "mnynet.";

	public PythonInterface(PelnoviaGUI mdGUI, AccountBook book)
	{
		this.mdGUI = mdGUI;
		this.book = book;
	}
	
	public RobotWebSession getWebBot()
	{
		return null;
	}
	
	public void closeWebBot()
	{
	}
	
	public String getField(Object object, String fieldID, String fieldLabel, String fieldDescription, String dflt, boolean secure)
	{
		// A null fieldID leaves cachedKey null, so no lookup or write-back happens and only the
		// prompt or dflt can supply the result.
		String cachedKey = fieldID == null ? null : FIELD_PREFIX+fieldID;
		String objectID = null;
		PelnoviaSyncableItem objectMD = null;
		if (object != null) {
			if (object instanceof String) {
				objectID = (String) object;
			}
			else if (object instanceof PyString) {
				objectID = ((PyString) object).getString();
			}
			else if (object instanceof PelnoviaSyncableItem) {
				objectMD = (PelnoviaSyncableItem) object;
				objectID = objectMD.getUUID();
			}
			else if (object instanceof PyDictionary) {
				PyObject pyObjectID = ((PyDictionary) object).get(PyString.fromInterned("id"));
				if (pyObjectID != null) {
					objectID = pyObjectID.asString();
				}
			}
			else {
				System.err.println("tikmoneynet: unrecognized object type "+object+" getting field "+fieldID);
			}
		}
		LocalStorage storage = book.getLocalStorage();
		String resultValue = null;
		if (fieldID != null) {
			String cachedVal = null;
			if (secure) {
				// Example: fieldID "user" with object "abc" gives the key mnynet.user.abc; with no
				// object ID the key stays mnynet.user.
				cachedKey = objectID == null ? cachedKey : cachedKey+"."+objectID;
				resultValue = storage.getCachedAuthentication(cachedKey);
			}
			else {
				if (objectMD != null) {
					// An item's parameter key has no ID suffix, because the value is stored on the
					// item itself.
					resultValue = objectMD.getParameter(cachedKey);
				}
				else {
					cachedKey = objectID == null ? cachedKey : cachedKey+"."+objectID;
					resultValue = storage.getString(cachedKey, null);
				}
			}
		}
		if (resultValue != null) {
			return resultValue;
		}
		if (fieldLabel != null) {
			// The prompt is built from fieldLabel, so passing a null label turns off asking the
			// user.
			GUIQuestioner questioner = new GUIQuestioner(fieldLabel, fieldDescription, dflt, secure);
			questioner.askQuestion();
			resultValue = questioner.resultValue;
		}
		// Only non-secure answers are written back. setField is called with the original object,
		// so the same key rules apply; secure answers are returned without being cached.
		if (cachedKey != null && resultValue != null && !secure) {
			setField(object, fieldID, resultValue, secure);
		}
		// With no stored value and no answer, the caller's dflt is returned.
		return (resultValue == null) ? dflt : resultValue;
	}
	
	public void setField(Object object, String fieldID, String fieldValue, boolean secure)
	{
		if(fieldID == null) {
			System.err.println("warning: cannot store value to a null fieldID");
			return;
		}
		String cachedKey = FIELD_PREFIX+fieldID;
		String objectID = null;
		PelnoviaSyncableItem objectMD = null;
		if (object != null) {
			if (object instanceof String) {
				objectID = (String) object;
			}
			else if (object instanceof PyString) {
				objectID = ((PyString) object).getString();
			}
			else if (object instanceof PelnoviaSyncableItem) {
				objectMD = (PelnoviaSyncableItem) object;
				objectID = objectMD.getUUID();
			}
			else if (object instanceof PyDictionary) {
				PyObject pyObjectID = ((PyDictionary) object).get(PyString.fromInterned("id"));
				if (pyObjectID != null) {
					objectID = pyObjectID.asString();
				}
			}
			else {
				System.err.println("tikmoneynet: unrecognized object type "+object+" getting field "+fieldID);
			}
		}
		LocalStorage storage = book.getLocalStorage();
		// Secure values and plain keys are saved to local storage at once, while item parameters
		// are pushed with syncItem instead.
		if (secure) {
			cachedKey = objectID == null ? cachedKey : cachedKey+"."+objectID;
			storage.cacheAuthentication(cachedKey, fieldValue);
			storage.save();
		}
		else {
			if (objectMD != null) {
				objectMD.setParameter(cachedKey, fieldValue);
				objectMD.syncItem();
			}
			else {
				cachedKey = objectID == null ? cachedKey : cachedKey+"."+objectID;
				storage.put(cachedKey, fieldValue);
				storage.save();
			}
		}
	}

	public List<Account> accountsWithType(String accountTypeStr)
	{
		// An unrecognised type string, for which typeForSyncID gives null, falls back to BANK
		// accounts.
		Account.AccountType accountType = Account.AccountType.typeForSyncID(accountTypeStr);
		if (accountType == null) {
			accountType = Account.AccountType.BANK;
		}
		return AccountUtil.allMatchesForSearch(book, AccountUtil.getFilterForType(accountType));
	}
	
	public Account getAccountForID(String accountID)
	{
		return book.getAccountByUUID(accountID);
	}

	/**
	 * Holds one question and its answer. askQuestion runs the dialog on the event dispatch thread
	 * and blocks until it ends, so resultValue can be read right afterwards.
	 */
	private class GUIQuestioner implements Runnable {
		
		private String fieldLabel;
		private String fieldDescription;
		private String defaultValue;
		private String resultValue = null;
		private boolean isPassword = false;
		
		public GUIQuestioner(String fieldLabel, String fieldDescription, String defaultValue)
		{
			this(fieldLabel, fieldDescription, defaultValue, false);
		}

		public GUIQuestioner(String fieldLabel, String fieldDescription, String defaultValue, boolean isPassword)
		{
			this.fieldLabel = fieldLabel;
			this.fieldDescription = fieldDescription;
			this.defaultValue = defaultValue;
			this.isPassword = isPassword;
		}
		
		public void askQuestion()
		{
			// Calling invokeAndWait from the event thread itself would throw, so the dialog runs
			// directly in that case.
			if(SwingUtilities.isEventDispatchThread())
				run();
			else {
				try {
					SwingUtilities.invokeAndWait(this);
				}
				catch (Exception e) {
					// The exception is only logged; getField then reads resultValue as it stands
					// and returns dflt if it is null.
					System.err.println("Exception waiting for GUI thread in GUIQuestioner: "+e);
					e.printStackTrace();
				}
			}
		}
		
		public void run()
		{
			resultValue = mdGUI.askForInput(fieldLabel, fieldDescription, defaultValue, isPassword);
		}
	}

}
