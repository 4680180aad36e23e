package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.BankAccount;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.ExpenseAccount;
import com.pelnovia.apps.md.model.IncomeAccount;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StreamVector;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * A dialog box for asking the user what new file he wants to create.
 */
public
class CreateFileWindow
  extends     SecondaryDialog
  implements  ActionListener, OKButtonListener, ItemListener
{
  private JButton               editCurrencyButton;
  private JComboBox             fileTypeChoice;
  private JComboBox             currencyTypeChoice;
  private JTextArea             fileDescriptionArea;

  private CurrencyTable         currencyTable;
  private CurrencyModel         currencyModel;
  private PelnoviaGUI         pelnoviaGUI;

  /**
   * Starts as cancelled so closing without pressing OK reads as a cancel.
   */
  private boolean               wasCancelled = true;
  private RootAccount           newAccount   = null;
  private Frame                 parentFrame;
  private ResourceBundle        resources;
  private Main                  main;

  public
  CreateFileWindow( Frame parentFrame,
		    PelnoviaGUI mdGUI )
  {
    super( mdGUI, parentFrame, mdGUI.getStr("new_file_win_title"), true);
    this.parentFrame  = parentFrame;
    pelnoviaGUI     = mdGUI;
    main              = mdGUI.getMain();
    resources         = mdGUI.getResources();

    // create a table of currencies
    boolean multiCurrency = main.getSourceInformation()
                                .getMultiCurrencyEnabled();
    // Multi-currency off passes true as the second argument, and the currency row below is then
    // left out of the layout.
    currencyTable =
      CurrencyTable.createDefaultTable(resources.getString("default_currency"),
                                       !multiCurrency);

    // create the GUI components that we need
    String[] fileTypes = { resources.getString("new_file_type0"),
			   resources.getString("new_file_type1") };
    fileTypeChoice = new JComboBox<String>(fileTypes);
    fileTypeChoice.setSelectedIndex(0);
    fileTypeChoice.addItemListener(this);
    
    editCurrencyButton = new JButton( resources.getString( "edit..." ) );
    fileDescriptionArea =
      new JTextArea( resources.getString( "new_file_desc0" ) );
    fileDescriptionArea.setEditable(false);
    fileDescriptionArea.setBorder(null);
    fileDescriptionArea.setOpaque(false);

    
    fileDescriptionArea.setLineWrap(true);
    fileDescriptionArea.setWrapStyleWord(true);
    
    // The combo box reads this model over currencyTable, so edits in the currency window appear
    // after resynchronize.
    currencyModel = new CurrencyModel(currencyTable, 0);
    currencyTypeChoice = new JComboBox<CurrencyType>(currencyModel);
    currencyTypeChoice.setSelectedItem(currencyTable.getBaseType());

    // set this up so we don't go away when the user closes this window.
    setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );

    // put together the final window, setup an OK/Cancel button panel
    GridBagLayout gridbag = new GridBagLayout();

    JPanel mainPanel = new JPanel(new BorderLayout());
    JPanel infoPanel = new JPanel(gridbag);

    mainPanel.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );
    mainPanel.add(infoPanel, BorderLayout.CENTER);

    // the OK/Cancel Buttons
    mainPanel.add( new OKButtonPanel( mdGUI,
				      this,
				      3),
		   BorderLayout.SOUTH );
    
    getContentPane().add(mainPanel, BorderLayout.CENTER);

    int	currentY = 0;

    JLabel              firstLabel =
      new JLabel( resources.getString( "new_file_header" ),
                  JLabel.CENTER);
    infoPanel.add( firstLabel, AwtUtil.getConstraints( 0, currentY++, 1.f, 2,
						       3, 1, true, true ) );
      infoPanel.add( Box.createVerticalStrut( 10 ),
		     AwtUtil.getConstraints( 0, currentY++, 0, 0, 1, 1,
					     true, true ) );
    if (multiCurrency) {
      infoPanel.add( new JLabel( resources.getString( "new_file_currency" ) + ": ",
                                 JLabel.RIGHT ),
                     AwtUtil.getConstraints( 0, currentY, 0.f, 0.f, 1, 1,
                                             true, true ) );
      infoPanel.add( currencyTypeChoice,
                     AwtUtil.getConstraints( 1, currentY, 1, 0, 1, 1,
                                             true, true ) );
      infoPanel.add( editCurrencyButton,
                     AwtUtil.getConstraints( 2, currentY++, 0, 0, 1, 1,
                                             true, true ) );
    } 
    infoPanel.add( Box.createVerticalStrut(10),
 		   AwtUtil.getConstraints( 0, currentY++, 0, 1, 1, 1, 
 					   true, false ) );
	   
    infoPanel.add( new JLabel( resources.getString( "new_file_type" ) + ": ", 
                               JLabel.RIGHT ),
                   AwtUtil.getConstraints( 0, currentY, 0.f, 0.f, 1, 1,
                                           true, true ) );
    infoPanel.add( fileTypeChoice,
                   AwtUtil.getConstraints( 1, currentY++, 1, 0, 2, 1,
                                           true, true ) );
    infoPanel.add( Box.createVerticalStrut( 10 ),
		   AwtUtil.getConstraints( 1, currentY++, 1, 0, 2, 1,
					   true, true ) );
    infoPanel.add( fileDescriptionArea,
                   AwtUtil.getConstraints( 1, currentY++, 1, 0, 2, 1,
                                           true, true ) );
    infoPanel.add( Box.createVerticalStrut( 10 ), 
 		   AwtUtil.getConstraints( 0, currentY++, (float)1, (float)1,
 					   3, 1, true, true ) );

    fileDescriptionArea.setFont(firstLabel.getFont());
    
    // setup listeners
    editCurrencyButton.addActionListener( this );

    // do any setup that needs to be done after we've added the components
    fileTypeSelected();

    AwtUtil.setupWindow( this, 530, 300, parentFrame );
  }

  private void
  fileTypeSelected() {
    int			selectedType;

    // Resource keys are built from the index, so item n must have matching "new_file_descn" and
    // "new_file_contentsn" entries.
    if( (selectedType = fileTypeChoice.getSelectedIndex()) < 0 )
      return;
    fileDescriptionArea.setText( resources.getString("new_file_desc"+
						     selectedType ) );
  }

  /**
   * Did the user decide to exit and not create a new account.
   */
  public boolean
  wasCancelled()
  {
    // A failed or skipped account build leaves newAccount null, which also counts as cancelled
    // even after OK.
    return wasCancelled || newAccount == null;
  }
  
  /**
   * Return the new account that was created.
   */
  public RootAccount
  getNewAccount()
  {
    return newAccount;
  }

  /**
   * We're done creating the account, generate a new file.
   */
  private void
  createNewAccount(File f)
  {
    // get the base currency
    CurrencyType	baseCurrency =
      (CurrencyType)currencyTypeChoice.getSelectedItem();
    currencyTable.setBaseType( baseCurrency );

    // get the type of file.
    int			fileType = fileTypeChoice.getSelectedIndex();
    
    StreamTable		accountsTable = new StreamTable();
    try {
      // try to add a source-specific extension to the resource path.
      String ext = pelnoviaGUI.getMain().getSourceInformation()
                                .getSourceKey("account_template_extension", null);
  
      // first see if the template is found with the extension
      InputStream in = null;
      // The source-specific template is tried first; any failure there falls through silently to
      // the plain template.
      if (ext != null) {
        try {
          in = this.getClass().getResourceAsStream(
              resources.getString("new_file_contents" + fileType) + ext);
        } catch (Exception e) { /* ignore */ }
      }
  
      if (in == null) {
        // otherwise default to the original template file
        in = this.getClass().getResourceAsStream(
           resources.getString("new_file_contents" + fileType));
      }

      // If neither template resource exists, the read fails and the error is reported through the
      // catch below, leaving newAccount null.
      accountsTable.readFrom(in);
      StreamTable	rootTable = (StreamTable)accountsTable.get("root");
      // The root is created with the chosen base currency after setBaseType, so new accounts using
      // "*DEFAULT*" share that currency.
      newAccount = new RootAccount( baseCurrency, currencyTable );

      // setup the base account name
      newAccount.setAccountName(String.valueOf((Object)rootTable.get("acct_name")));
      
      // recursively load the tables
      readAccountsFromTable( newAccount,
			     (StreamVector)rootTable.get("sub_accounts"),
			     baseCurrency );

      // set the sort order
      newAccount.sortAccounts();
      // f may be null when the user picks no file; it is passed on unchecked.
      newAccount.setDataFile( f );
    } catch( Exception e ) {
      e.printStackTrace(System.err);

      if( pelnoviaGUI != null ) {
	pelnoviaGUI.showErrorMessage(resources.getString("error") +
				       ": " + e );
      }
    }    
  }

  /** create a sub-accounts for the rootAccount */
  private void
  readAccountsFromTable( Account parent, StreamVector children,
			 CurrencyType baseCurr )
    throws Exception
  {
    // A missing "sub_accounts" entry ends the recursion for that branch.
    if( children == null ) return;
    
    Enumeration		en = children.elements();
    while( en.hasMoreElements() ) {
      StreamTable	acctTable = (StreamTable)en.nextElement();

      // read the data from the table
      String  acctName  = (String)acctTable.get("acct_name");
      String  acctType  = (String)acctTable.get("acct_type");
      String  currType  = (String)acctTable.get("currency_type");
      String  acctTaxC  = (String)acctTable.get("tax_cat", null);
      if( Main.DEBUG ) {
	System.err.println("reading account: ");
	System.err.println("  name:" + acctName);
	System.err.println("  type:" + acctType);
	System.err.println("  curr:" + currType);
	System.err.println("  taxc:" + acctTaxC);
      }
      
      // make sure we get the correct currency type
      if( currType==null ) {
	throw new Exception(resources.getString("new_file_inv_curr_type") +
			    ": " + currType);
      }

      CurrencyType curr = null;
      // check the account name, too
      if( acctName==null ) {
	throw new Exception(resources.getString("new_file_inv_acct_name") +
			    ": " + acctName);
      }

      // see if the currency is the default
      if( currType.equals("*DEFAULT*") ) {
	curr = baseCurr;
      } else {
	curr = currencyTable.getCurrencyByIDString( currType );
      }

      // make sure we got a currency
      if( curr==null ) {
	throw new Exception(resources.getString("new_file_inv_curr_type") +
			    ": " + currType);
      }
      
      // check what kind of account this is and handle appropriately
      Account	theAccount = null;
      // Only BANK, INCOME and EXPENSE are accepted; any other or missing type aborts the whole
      // template.
      if( acctType!=null && acctType.equals("BANK") ) {
	theAccount = new BankAccount( acctName, -1,
				      curr, null, null,
				      parent, 0L ); 
      } else if( acctType!=null && acctType.equals("INCOME") ) {
	theAccount = new IncomeAccount( acctName, -1,
					curr, null, null, parent ); 
      } else if( acctType!=null && acctType.equals("EXPENSE") ) {
	theAccount = new ExpenseAccount( acctName, -1,
					 curr, null, null, parent ); 
      } else {
	throw new Exception(resources.getString("new_file_inv_acct_type")
			    + ": " + acctType );
      }

      // in case we need to setup the tax category
      if( acctTaxC!=null ) {
	theAccount.setTaxCategory( acctTaxC );
      }

      // setup the parent to subaccount relationship
      parent.addSubAccount( theAccount );
      
      // recursively go through all sub trees
      readAccountsFromTable(theAccount,(StreamVector)acctTable.get("sub_accounts"),
			    baseCurr);
    }
  }

  /**
   * Call this to clean up any resources still in use by this class.
   */
  @Override
  public void
  goneAway()
  {
    currencyModel.goneAway();
  }

  /*************************************************************************
   ** OK button Listener Methods                                          **
   *************************************************************************/
  
  /**
   * The user pressed a button in the OK Button panel.
   */
  public void
  buttonPressed( int buttonNum )
  {
    // File creation happens on OK before the dialog goes away, so getNewAccount is ready when the
    // caller resumes.
    if( buttonNum == 0 ) {
      wasCancelled = false;

      // we're asking the file name now.
      File f = pelnoviaGUI.askForAccountFileToSave(parentFrame);
      
      // generate the corresponding new data
      createNewAccount(f);
      goAway();
    } else if ( buttonNum == 2 ) {
      wasCancelled = true;
      goAway();
    }
  }

  /*************************************************************************
   ** ActionListener Methods                                              **
   *************************************************************************/

  public void
  actionPerformed( ActionEvent evt )
  {
    if( evt.getSource() == editCurrencyButton ) {
      EditCurrencyWindow	ecw =
	new EditCurrencyWindow(parentFrame, currencyTable, resources,
                               pelnoviaGUI.getMain(), pelnoviaGUI);
      ecw.setVisible(true);
      // The currency window is shown modally, so the model is refreshed only after it closes, and
      // the combo then reflects added or changed currencies.
      currencyModel.resynchronize();
    }
  }

  /*************************************************************************
   ** ItemListener Methods                                                **
   *************************************************************************/

  /**
   * Called when the user picked a file type..
   */
  public void
  itemStateChanged( ItemEvent evt )
  {
    if( evt.getSource() == fileTypeChoice )
      fileTypeSelected();
  }
}
