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

/**
 * Implements the Pelnovia Python API features.  
 * This class implements MoneybotInterface, giving Python scripts access to the
 * embedded web browser, stored field values and the accounts of the current book.
 */
public class PythonInterface implements MoneybotInterface {
    
    private static final String FIELD_PREFIX = "mnynet.";
    
    private PelnoviaGUI mdGUI;
    private AccountBook book;
    private RobotBrowser webInterface = null;

    /**
     * Creates the MoneybotInterface for the Python interpreter.
     * @param mdGUI the Pelnovia GUI context
     * @param book the book in context
     */
    public PythonInterface(PelnoviaGUI mdGUI, AccountBook book) {
        this.mdGUI = mdGUI;
        this.book = book;
    }
    
    /**
     * Replacing the browser does not quit the one it replaces.
     */
    synchronized void setRobotBrowser(RobotBrowser browser) {
      webInterface = browser;
    }
    
    /**
     * Synchronized so that two callers can never create two browsers at once.
     */
    synchronized RobotBrowser getRobotBrowser() {
      if (webInterface!=null) return webInterface;
      webInterface = RobotBrowser.createBrowser();
      return webInterface;
    }
    
    /**
     * Gets the RobotWebSession object that represents the embedded web browser,
     * creating the browser if it doesn't exist yet.
     * @return the web interface to be used by the Python script.
     */
    public RobotWebSession getWebBot() {
      return getRobotBrowser().getSession();
    }
    
    /**
     * Closes the web browser, if one is open.
     */
    public synchronized void closeWebBot() {
      // Clearing the field after quitting lets the next getWebBot call create a fresh browser.
      RobotBrowser bot = webInterface;
      if (bot!=null) {
        bot.quit();
        webInterface = null;
      }
    }
    
    /**
     * Gets a stored field value, asking the user for it if it isn't stored yet.
     * @param object the object the field belongs to (e.g. an account, an ID string or a dictionary with an "id" entry)
     * @param fieldID a unique ID of the field
     * @param fieldLabel the text of the prompt that asks the user for this information
     * @param fieldDescription the description shown with the prompt
     * @param defaultValue the default value of the field if none is supplied
     * @param isPassword whether or not the field should be stored in the password database
     * @return the stored or entered value, or defaultValue if there is none
     */
    public String getField(
      Object object, String fieldID, String fieldLabel, String fieldDescription,
      String defaultValue, boolean isPassword)
  {
    // Keys are namespaced with the prefix, so a field ID "login" becomes "mnynet.login"; a null
    // field ID leaves no key, which skips both lookup and storage.
    String cachedKey = fieldID==null?null:(FIELD_PREFIX+fieldID);
    String objectID = null;
    PelnoviaSyncableItem objectMD = null;
    if(object != null) {
      if(object instanceof String) {
        objectID = (String) object;
      }
      else if(object instanceof PyString) {
        PyString str = (PyString) object;
        objectID = str.getString();
      }
      else if(object instanceof PelnoviaSyncableItem) {
        objectMD = (PelnoviaSyncableItem) object;
        objectID = objectMD.getUUID();
      }
      else if(object instanceof PyDictionary) {
        PyDictionary dict = (PyDictionary) object;
        PyObject pyObjectID = dict.get(PyString.fromInterned("id"));
        if(pyObjectID!=null)
        {
          objectID = pyObjectID.asString();
        }
      }
      else {
        System.err.println("tikmoneynet: unrecognized object type " + object
                                 + " getting field " + fieldID);
      }
    }
    LocalStorage storage = book.getLocalStorage();
    String resultValue = null;
    // first try to get the value stored in the database
    if (fieldID!=null) {
      String cachedVal = null;
      if(isPassword) {
        // Passwords are always keyed per object ID when one is known, even for syncable items, so
        // "login" for object "abc" is stored under "mnynet.login.abc".
        cachedKey = objectID==null?cachedKey:(cachedKey+"."+objectID);
        resultValue = storage.getCachedAuthentication(cachedKey);
      }
      else {
        if(objectMD != null) {
          // syncable objects keep the field as one of their own parameters
          resultValue = objectMD.getParameter(cachedKey);
        }
        else {
          // Without an object ID the bare prefixed key is shared by every caller that uses the
          // same field ID.
          cachedKey = objectID==null?cachedKey:(cachedKey+"."+objectID);
          resultValue = storage.getString(cachedKey, null);
        }
      }
    }
    if(resultValue!=null) {
      return resultValue;
    } 
    // if it's not available already, ask the user for it
    if(fieldLabel != null)
    {
      GUIQuestioner questioner = new GUIQuestioner(
        fieldLabel, fieldDescription, defaultValue, isPassword);
      // This blocks until the user answers, since the dialog runs on the event thread and the call
      // waits for it.
      questioner.askQuestion();
      resultValue = questioner.resultValue;
    }
    // if we have a good value for a field that's not a password, store the field
    if(cachedKey!=null && resultValue!=null && isPassword==false)
    {
      setField(object, fieldID, resultValue, isPassword);
    }
    // The default is returned only when nothing was stored or entered; an entered empty string is
    // kept as is.
    return ((resultValue == null) ? defaultValue : resultValue);      
  }

    
    /**
     * Stores a field under the same key getField would read it from, so the object argument must
     * match between the two calls.
     */
    public void setField(
      Object object, String fieldID, String fieldValue, boolean isPassword)
  {
    // Nothing is stored for a null field ID; a warning goes to standard error instead.
    if (fieldID==null) {
      // report error if you cannot set the value of the field
      System.err.println("warning: cannot store value to a null fieldID");
      return;
    }
    String cachedKey = FIELD_PREFIX+fieldID;
    String objectID = null;
    PelnoviaSyncableItem objectMD = null;
    if(object != null) {
      if(object instanceof String) {
        objectID = (String) object;
      }
      else if(object instanceof PyString) {
        PyString str = (PyString) object;
        objectID = str.getString();        
      }
      else if(object instanceof PelnoviaSyncableItem) {
        objectMD = (PelnoviaSyncableItem) object;
        objectID = objectMD.getUUID();
      }
      else if(object instanceof PyDictionary) {
        PyDictionary dict = (PyDictionary) object;
        PyObject pyObjectID = dict.get(PyString.fromInterned("id"));
        if(pyObjectID!=null) {
          objectID = pyObjectID.asString();
        }
      }
      else {
        System.err.println("tikmoneynet: unrecognized object type " + object
                                 + " getting field " + fieldID);
      }
    }
    LocalStorage storage = book.getLocalStorage();
    if (isPassword) {
      cachedKey = objectID==null?cachedKey:cachedKey+"."+objectID;
      storage.cacheAuthentication(cachedKey, fieldValue);
      // The storage is saved right away so the value outlasts the session.
      storage.save();
    }
    else if(objectMD != null) {
      objectMD.setParameter(cachedKey, fieldValue);
      // Syncable items keep the value as their own parameter under the prefixed key, without the
      // object ID, and are synced rather than saved to local storage.
      objectMD.syncItem();
    }
    else {
      cachedKey = objectID==null?cachedKey:cachedKey+"."+objectID;
      storage.put(cachedKey, fieldValue);
      storage.save();
    }
  }

    
    /**
     * Returns every account of the book whose type matches the given sync ID.
     */
    public List<Account> accountsWithType(String accountTypeStr)
    {
        Account.AccountType accountType = Account.AccountType.typeForSyncID(accountTypeStr);
        if (accountType==null) accountType = Account.AccountType.BANK; // unknown sync ID falls back to bank accounts
        return AccountUtil.allMatchesForSearch(
          book, AccountUtil.getFilterForType(accountType));
    }
    
    public Account getAccountForID(String accountID)
    {
        return book.getAccountByUUID(accountID);
    }

    /**
     * Asks the user for one value through the Pelnovia GUI and keeps the answer in resultValue,
     * which stays null if the question fails.
     */
    private class GUIQuestioner implements Runnable
    {
        private String fieldLabel;
        private String fieldDescription;
        private String defaultValue;
        private String resultValue = null;
        private boolean isPassword = false;

        public GUIQuestioner(String fieldLabel, String fieldDescription, String defaultValue)
        {
            this(fieldLabel, fieldDescription, defaultValue, false);
        }

        public GUIQuestioner(
          String fieldLabel, String fieldDescription, String defaultValue,  
          boolean isPassword)
        {
            this.fieldLabel = fieldLabel;
            this.fieldDescription = fieldDescription;
            this.defaultValue = defaultValue;
            this.isPassword = isPassword;
        }

        public void askQuestion() {
          // ensure that we make this request on the GUI thread
          if (SwingUtilities.isEventDispatchThread()) run();
          else {
            try {
              // Waits for the dialog to close so resultValue is set before askQuestion returns; if
              // waiting fails, resultValue stays null and the default is used.
              SwingUtilities.invokeAndWait(this);
            }
            catch(Exception e) {
              System.err.println("Exception waiting for GUI thread in "
                                   + "GUIQuestioner: " + e);
              e.printStackTrace();
            }
          }
        }
        public void run() {
          resultValue = mdGUI.askForInput(
            fieldLabel, fieldDescription, defaultValue, isPassword);
        }
    }
}
