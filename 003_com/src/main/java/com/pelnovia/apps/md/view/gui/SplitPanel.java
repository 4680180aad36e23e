/*
 * Edits a list of split transactions as a stack of rows, one TableRow per SplitTxn, with a
 * HeaderComponent that draws column titles and lets the user drag column borders. The shared
 * columnRects array is the single source of column geometry: adjustColumns fills it from a saved
 * preference or from defaults, calculateColumnPositions derives the x offsets, and each row copies
 * those rectangles onto its own fields. Edits stay in the fields until viewToModel writes them
 * back, which getSplits, getSplitAt, stopEditing and getTotalParentAmt trigger. Focus events from
 * the row fields drive the selected row, its gray highlight and arrow-key movement. Changes to an
 * amount notify the registered TotalListeners.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JRateField;
import com.pelnovia.util.Platform;
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ComboBoxEditor;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class SplitPanel
    extends JPanel
    implements KeyListener
{

    /**
     * Column codes double as indexes into columnRects and columnNames, so their order must match
     * the order of the names built in the constructor.
     */
    private static final int COL_PAYEE = 0,
                             COL_ACCOUNT = 1,
                             COL_STATUS = 2,
                             COL_AMOUNT = 3,
                             COL_RATE = 4;

    private static final byte ALIGN_RIGHT = 0,
                              ALIGN_LEFT = 1,
                              ALIGN_CENTER = 2;

    /**
     * Fixed height returned by getRowHeight; the row panels themselves report a height of 25.
     */
    private static final int rowHeight=24;

    /**
     * One rectangle per visible column, shared by the header and every row; widths start at 0
     * until the panel first gets a real width.
     */
    private Rectangle[]   columnRects = null;
    private String[]      columnNames = null;

    /**
     * TableRow objects in display order; each row's rowIndex must equal its position here.
     */
    private Vector        rows;
    private int           nextRow = 1;

    private int           lastWidth = 0;

    private CurrencyTable currencyTable = null;
    private CurrencyType  currencyType = null;
    private Account       containerAcct;
    private PelnoviaGUI mdGUI;
    private char          dec;
    private char          otherDecChar;
    private boolean       caseSensitiveAutoCompletion;
    /**
     * Grid row for the next appended row; it only grows.
     */
    private int           rowNum = 0;
    /**
     * Index of the highlighted row, or -1; it can go stale, so readers range-check it.
     */
    private int           selectedRow = -1;
    /**
     * Column code of the field that last gained focus, reused when the arrow keys move to another
     * row.
     */
    private int           currentColumn = -1;
    private boolean       showRates;
    private HeaderComponent             header = null;
    /**
     * TotalListener objects told when an amount may have changed.
     */
    private Vector        totalListeners;
    private JScrollPane   scrollPane = null;


    public SplitPanel(PelnoviaGUI mdGUI,
                      Account containerAcct,
                      boolean showRates)
    {
        this.containerAcct = containerAcct;
        this.mdGUI = mdGUI;
        currencyTable = containerAcct.getBook().getCurrencies();
        currencyType = containerAcct.getCurrencyType();
        this.showRates = showRates;

        totalListeners = new Vector();

        // The rate column exists only when showRates is true, so the array holds 4 or 5
        // rectangles.
        columnRects = new Rectangle[ showRates ? 5 : 4 ];
        for (int i = 0; i < columnRects.length; i++) {
            columnRects[ i ] = new Rectangle( 0, 0, 0, 24 );
        }
        ResourceBundle res = mdGUI.getResources();
        columnNames =
            new String[] {
                res.getString( "table_column_description" ),
                res.getString( "table_column_account" ),
                res.getString( "table_column_clearedchar" ),
                res.getString( "table_column_amount" ),
                res.getString( "table_column_rate" )
            };

        setLayout(new GridBagLayout());
        UserPreferences prefs = mdGUI.getMain().getPreferences();
        dec = prefs.getDecimalChar();
        // The alternate decimal character handed to the currency fields: ',' gives '.', anything
        // else gives ','.
        otherDecChar = (dec == ',')
                       ? '.'
                       : ',';
        caseSensitiveAutoCompletion = prefs.getBoolSetting(
            "gen.case_sensitive_ac",
            false );
        rows = new Vector();
        setLayout(new GridBagLayout());
        add( new JLabel( " " ),
            AwtUtil.getConstraints(0, 100,  1.0f, 1.0f, 1, 1, false, false)
        );
    }


    void setScroller(JScrollPane scrollPane) {
        this.scrollPane = scrollPane;
    }


    public int getRowHeight() {
        return rowHeight;
    }


    /**
     * Every field in every row registers this panel as its key listener, so up and down arrows
     * from any field move focus to the same column in the neighboring row.
     */
    public final void keyPressed(KeyEvent evt) {
        int kc = evt.getKeyCode();
        if( kc == KeyEvent.VK_UP ) {
            selectPreviousRow();
        } else if( kc == KeyEvent.VK_DOWN ) {
            selectNextRow();
        }
    }

    public final void	keyReleased(KeyEvent evt) {
    }

    public final void	keyTyped(KeyEvent evt) {
    }

    /**
     * Moves focus to the row's payee field; the selection itself changes later, when focusGained
     * calls editingStarted.
     */
    public synchronized void setSelectedRow( int selRow ) {
        ((TableRow)rows.elementAt( selRow )).requestFocus();
    }

    public synchronized int getNumSplits() {
        return rows.size();
    }

    /**
     * Writes each row's fields into its split before collecting it, so the vector holds the rows'
     * own SplitTxn objects with current edits applied.
     */
    public synchronized Vector getSplits() {
        Vector v = new Vector();
        for( int i = 0; i < rows.size(); i++ ) {
            TableRow row = (TableRow)rows.elementAt( i );
            row.viewToModel();
            v.addElement( ((TableRow)rows.elementAt( i )).split );
        }
        return v;
    }

    /**
     * Replaces the row at the given index with a new row for the split
     * and selects it.
     */
    public synchronized void setSplitAt( SplitTxn stxn, int row ) {
        // The new row takes the old row's index, so no other row needs renumbering. The removed
        // row's component is detached and the new row takes its layout position.
        TableRow oldRow = (TableRow)rows.elementAt( row );
        // The old row's constraints are read before it is removed, because after removal the
        // layout no longer holds them.
        GridBagConstraints gbc = ((GridBagLayout)getLayout()).getConstraints( oldRow );
        rows.removeElementAt( row );
        remove( oldRow );

        TableRow newRow = new TableRow( stxn, this, row );
        rows.insertElementAt( newRow, row );
        add( newRow, gbc );
        newRow.setFieldWidths();
        setSelectedRow( row );
        validate();
        repaint();
    }

    /**
     * Called when a split has been modified elsewhere and needs to be
     * redisplayed.
     */
    public synchronized void updateSplit( SplitTxn stxn ) {
        // Compares by identity, so only rows holding this exact SplitTxn object are refreshed from
        // it.
        for( int i = rows.size() - 1; i >= 0; i-- ) {
            TableRow row = (TableRow)rows.elementAt( i );
            if( row.split == stxn ) {
                row.modelToView();
            }
        }
    }

    /**
     * Validation, header repaint and recoloring run only for the last split added; an empty vector
     * removes the rows without revalidating.
     */
    public synchronized void setSplits( Vector splits ) {
        for( int i = 0; i < rows.size(); i++ ) {
            remove( (JPanel)rows.elementAt( i ) );
        }
        rows.removeAllElements();
        for( int i = 0; i < splits.size(); i++ ) {
            addSplit( (SplitTxn)splits.elementAt( i ), i == splits.size() - 1 );
        }

    }

    public synchronized void addSplit( SplitTxn split ) {
        addSplit( split, true );
    }

    /**
     * The new row's index is the vector size before insertion, which is its position once
     * appended.
     */
    private void addSplit( SplitTxn split, boolean validate ) {

        TableRow row = new TableRow( split, this, rows.size() );
        rows.addElement( row );
        // rowNum gives each appended row a fresh grid row below all earlier ones; it is not reset
        // when the rows are cleared.
        add( row,
             AwtUtil.getConstraints(0, rowNum++, 1.0f, 0, 5, 1, true, true) );
        row.setFieldWidths();
        if( validate ) {
            if( header != null ) {
                header.repaint();
            }
            validate();
            colorSelectedRow();
        }
        // Runs even when validate is false, so during setSplits every row is scrolled to in turn.
        scrollToRow( row );
    }


    /**
     * Scrolls the enclosing viewport so the row's bounds are visible; without a scroll pane or
     * viewport it does nothing, and any exception is printed and ignored.
     */
    void scrollToRow(TableRow row) {

        if( scrollPane == null ) {
            return;
        }
        JViewport viewPort = scrollPane.getViewport();
        if (viewPort == null) {
            return;
        }
        try {
            viewPort.scrollRectToVisible( row.bounds() );
        } catch( Exception e ) {
            e.printStackTrace( System.err );
        }
    }


    public synchronized void removeSplitAt( int index ) {
        TableRow row = (TableRow)rows.elementAt( index );
        rows.removeElementAt( index );
        remove( row );
        // Every remaining row is renumbered, since focus events report rowIndex back to
        // editingStarted and editingStopped.
        for( int i = 0; i < rows.size(); i++ ) {
            ((TableRow)rows.elementAt( i )).rowIndex = i;
        }
        // Keeps the selection on the same row when an earlier row goes away, and steps back when
        // the selected last row is removed. Example with 3 rows: selected 2 and remove 2 leaves
        // size 2, so selection becomes 1; selected 1 and remove 1 keeps 1, now the former third
        // row; removing the only row while it is selected gives -1.
        if( selectedRow > index )
        {
            selectedRow--;
        } else if( selectedRow == index
                   && selectedRow >= rows.size() )
        {
            selectedRow--;
        }
        colorSelectedRow();

        validate();
        repaint();
    }

    /**
     * Does nothing when the first row or no row is selected.
     */
    private synchronized void selectPreviousRow() {

        if( selectedRow > 0 ) {
            TableRow row = (TableRow)rows.elementAt( selectedRow - 1 );
            if( row != null ) {
                row.setSelectedColumn( currentColumn );
            }
        }
    }

    /**
     * With no selection (-1) this moves to row 0; at the last row it does nothing.
     */
    private synchronized void selectNextRow() {

        if( selectedRow < rows.size() - 1 ) {
            TableRow row = (TableRow)rows.elementAt( selectedRow + 1 );
            if( row != null ) {
                row.setSelectedColumn( currentColumn );
            }
        }
    }

    /**
     * The selected row is drawn gray and all others white.
     */
    private void colorSelectedRow() {

        for( int i = 0; i < rows.size(); i++ ) {
            ((TableRow)rows.elementAt( i )).setBackground
                        ( selectedRow == i? Color.gray : Color.white );
        }
    }

    public int getSelectedRow() {
        if( selectedRow >= 0 && selectedRow < rows.size() ) {
            return selectedRow;
        }
            return -1;
    }

    /**
     * Marks the given row as selected and recolors the rows.
     */
    public void editingStarted( int row ) {
        selectedRow = row;

        colorSelectedRow();
    }

    public synchronized int getSplitCount() {
        return rows.size();
    }

    /**
     * Only the selected row is written back before summing; the other rows contribute whatever
     * their split already holds. Example: parent amounts 1500 and -200 give a total of 1300.
     */
    public synchronized long getTotalParentAmt() {
        if( selectedRow >= 0
            && selectedRow < rows.size() )
        {
            ((TableRow)rows.elementAt( selectedRow )).viewToModel();
        }
        long total = 0;
        for( int i = rows.size() - 1; i >= 0; i-- ) {
            // Sums parent amounts, so splits in another currency are added in the container
            // account's units.
            total += ((TableRow)rows.elementAt( i )).split.getParentAmount();
        }
        return total;
    }


    public synchronized SplitTxn getSplitAt( int i ) {
        TableRow row = (TableRow)rows.elementAt( i );
        row.viewToModel();
        return row.split;
    }

    /**
     * Call before you are finished with the
     * editing.  This causes the model to be updated
     */
    public synchronized void stopEditing() {
        for( int i = 0; i < rows.size(); i++ ) {
            ((TableRow)rows.elementAt( i )).viewToModel();
        }
    }

    public void addTotalListener( TotalListener l ) {
        totalListeners.addElement( l );
    }

    public void removeTotalListener( TotalListener l ) {
        totalListeners.removeElement( l );
    }

    private void notifyTotalListeners() {
        for( int i = 0; i < totalListeners.size(); i++ ) {
            ((TotalListener)totalListeners.elementAt( i )).totalUpdated();
        }
    }


    /**
     * Only the amount column affects the total, so focus leaving any other column notifies no
     * listener.
     */
    public void editingStopped( int row, int columnCode ) {

        if( columnCode == COL_AMOUNT ) {
            notifyTotalListeners();
        }
    }

    /**
     * One split's editing row; its fields are placed by absolute bounds taken from columnRects,
     * and it keeps the split's model and the fields in step through modelToView and viewToModel.
     */
    class TableRow
        extends JPanel
        implements FocusListener, ItemListener, DocumentListener,
                   AutoCompletable
    {
        /**
         * Drives payee completion through this row's AutoCompletable methods.
         */
        private AutoCompletion    payeeCompleter;
        /**
         * The split found by the last payee lookup, kept so focusLost can copy its account and
         * amount.
         */
        private SplitTxn          matchedSplit = null;

        AccountChoice  accountChoice;
        JTextField     payeeField;
        StatusButton   statusButton;
        JCurrencyField amountField;
        JRateField     rateField = null;
        SplitTxn       split;
        /**
         * Position in the panel's rows vector, updated by removeSplitAt.
         */
        int            rowIndex;
        SplitPanel     splitPanel;

        TableRow(SplitTxn split, SplitPanel splitPanel, int rowIndex)
        {
            this.split = split;
            this.rowIndex = rowIndex;
            this.splitPanel = splitPanel;
            // The account chooser lists every account type and is editable, so the user can type
            // an account name.
            accountChoice =
                       new AccountChoice( containerAcct.getRootAccount(),
                                          mdGUI );
            accountChoice.setContainerAccount( containerAcct );
            accountChoice.setShowBankAccounts( true );
            accountChoice.setShowCreditCardAccounts( true );
            accountChoice.setShowInvestAccounts( true );
            accountChoice.setShowIncomeAccounts( true );
            accountChoice.setShowExpenseAccounts( true );
            accountChoice.setShowAssetAccounts( true );
            accountChoice.setShowLiabilityAccounts( true );
            accountChoice.setShowLoanAccounts( true );
            accountChoice.setEditable( true );
            accountChoice.selectDefaultAccount();

            payeeField = new JTextField( "", 10 );
            statusButton = new StatusButton(mdGUI);

            amountField = new JCurrencyField( currencyType, currencyTable,
                                              dec, otherDecChar );
            amountField.setAllowQuickDecimal( true );

            amountField.updatePreferences(mdGUI.getMain().getPreferences());

            // The rate field starts disabled; updateRate enables it only for an account in another
            // currency.
            if( showRates ) {
                rateField = new JRateField( dec );
                rateField.setEnabled( false );
            }

            // No layout manager: setFieldWidths sets each child's bounds directly from
            // columnRects.
            setLayout( null );
            add( accountChoice );
            add( payeeField );
            add( statusButton );
            add( amountField );
            if( showRates ) {
                add( rateField );
            }

            accountChoice.addFocusListener( this );
            // The editable combo's editor component gets focus separately from the combo, so it
            // needs its own focus listener to keep row selection working; its column code resolves
            // to -1.
            ComboBoxEditor acctEditor = accountChoice.getEditor();
            if (acctEditor != null) {
                Component acctEditorComp = acctEditor.getEditorComponent();
                if (acctEditorComp != null) {
                    acctEditorComp.addFocusListener(this);
                }
            }
            accountChoice.addItemListener( this );
            accountChoice.addKeyListener( splitPanel );

            payeeField.addFocusListener( this );
            payeeField.addKeyListener( splitPanel );

            statusButton.addFocusListener( this );
            statusButton.addKeyListener( splitPanel );

            amountField.addFocusListener( this );
            amountField.addKeyListener( splitPanel );
            // Each edit of the amount text notifies the total listeners, so totals follow typing
            // before the field loses focus.
            amountField.getDocument().addDocumentListener( this );

            if( showRates ) {
                rateField.addFocusListener( this );
                rateField.addKeyListener( splitPanel );
            }

            payeeCompleter = new AutoCompletion( this, payeeField );

            // Fields are filled only after all listeners are attached.
            modelToView();
        }

        /**
         * Focusing a row always means focusing its payee field.
         */
        public void requestFocus() {
            payeeField.requestFocus();
        }

        /**
         * Copies the split into the fields; with no account the chooser falls back to its default
         * account.
         */
        public void modelToView() {
            Account acct = split.getAccount();
            if( acct == null ) {
                accountChoice.selectDefaultAccount();
            } else {
                accountChoice.setSelectedAccount( acct );
            }
            // Runs before the rate is shown, so the rate field is enabled or disabled for the
            // selected account before its value is set.
            updateRate();
            payeeField.setText( split.getDescription() );
            statusButton.setStatus( split.getClearedStatus() );
            amountField.setValue( split.getParentAmount() );
            // The displayed rate is the user rate derived from the inverse of the split's stored
            // rate; without an account the value set by updateRate stays.
            if( showRates
                && acct != null )
            {
                CurrencyType otherCurr = acct.getCurrencyType();
                double rate = CurrencyTable.getUserRate( otherCurr,
                                                         currencyType,
                                                         1.0
                                                         / split.getRate() );
                rateField.setValue( rate );
            }
        }

        /**
         * Copies the fields into the split; the parent amount is set from the amount field
         * together with a rate.
         */
        public void viewToModel() {

            Account acct = accountChoice.getSelectedAccount();
            split.setAccount( acct );

            split.setDescription( payeeField.getText() );
            split.setClearedStatus( statusButton.getStatus() );
            if( showRates
                && acct != null )
            {
                // With rates shown and an account selected, the rate comes from the rate field.
                CurrencyType splitCurr = acct.getCurrencyType();
                double rate = rateField.getValue();

                /* A zero rate is replaced by a tiny one so the
                 * inversion below doesn't divide by zero
                 */
                if( rate == 0.0 ) {
                    rate = 0.0001;
                }

                // The entered rate is inverted and converted to a raw rate between the split
                // account's currency and the container's currency.
                rate = CurrencyTable.getRawRate( splitCurr, currencyType,
                                                 1.0 / rate );
                // Same currency forces a rate of 1.0 whatever the field holds.
                if( splitCurr == currencyType ) {
                    rate = 1.0;
                }
                split.setParentAmount( rate, amountField.getValue() );
            } else {
                // Without a rate column or account the split keeps its existing rate and only the
                // amount changes.
                split.setParentAmount( split.getRate(),
                                       amountField.getValue() );
            }
        }

        /**
         * Skips placement until adjustColumns has given the columns a width; every row then uses
         * the same rectangles, so the fields line up under the header.
         */
        public void setFieldWidths() {
            if( columnRects[ 0 ].width <= 0 ) {
                return;
            }
            accountChoice.setBounds( columnRects[ COL_ACCOUNT ] );
            payeeField.setBounds( columnRects[ COL_PAYEE ] );
            statusButton.setBounds( columnRects[ COL_STATUS ] );
            amountField.setBounds( columnRects[ COL_AMOUNT ] );
            if( showRates ) {
                rateField.setBounds( columnRects[ COL_RATE] );
            }
            repaint();
        }

        /**
         * All three document events notify the total listeners, so any change to the amount text
         * counts.
         */
        public void insertUpdate(DocumentEvent e) {
            notifyTotalListeners();
        }

        public void changedUpdate(DocumentEvent e) {
            notifyTotalListeners();
        }

        public void removeUpdate(DocumentEvent e) {
            notifyTotalListeners();
        }

        /**
         * Records the focused column for arrow-key movement and marks this row as selected.
         */
        public void focusGained( FocusEvent evt ) {
            currentColumn = getColumnOfComponent( evt.getSource() );
            editingStarted( rowIndex );
        }

        /**
         * Unknown codes, including -1 and the rate code when no rate field exists, fall back to
         * the payee field.
         */
        void setSelectedColumn( int column ) {
            JComponent comp = getComponentOfColumn( column );
            if( comp != null ) {
                comp.requestFocus();
            } else {
                payeeField.requestFocus();
            }
        }

        private JComponent getComponentOfColumn( int column ) {
            switch( column ) {
            case COL_PAYEE:
                return payeeField;
            case COL_ACCOUNT:
                return accountChoice;
            case COL_STATUS:
                return statusButton;
            case COL_AMOUNT:
                return amountField;
            case COL_RATE:
                return rateField;
            default:
                    return null;
            }
        }

        /**
         * Maps a focused component back to its column code; the combo's editor component and any
         * other source give -1.
         */
        private int getColumnOfComponent( Object comp ) {
            if( comp == accountChoice ) {
                return COL_ACCOUNT;
            }
            if( comp == payeeField ) {
                return COL_PAYEE;
            }
            if( comp == statusButton ) {
                return COL_STATUS;
            }
            if( comp == amountField ) {
                return COL_AMOUNT;
            }
            if( comp == rateField ) {
                return COL_RATE;
            }
            return -1;
        }

        /**
         * The payee field shows a matched transaction by its description, and gives an empty
         * string for anything else.
         */
        public String getTextForObject( JTextComponent field, Object obj ) {
            if( field == payeeField ) {
                String result = "";
                if( obj instanceof AbstractTxn ) {
                    return ((AbstractTxn)obj).getDescription();
                }
                return result;
            } else {
                return String.valueOf( obj );
            }
        }

        /**
         * Only the payee field completes, and only once at least 2 characters are typed; the
         * lookup passes 1 as its last argument and the first match is remembered in matchedSplit.
         */
        public Object[] findAutoCompletions( JTextComponent field,
                                             String prefix )
        {
            if( field != payeeField ) {
                // no auto-completions for any field but payee
                return null;
            }
            if( prefix.length() < 2 ) {
                return null;
            }

            SplitTxn[] matches = containerAcct.getBook().
                        getTransactionSet().
                        matchSplitPayee(containerAcct, prefix,
                                        caseSensitiveAutoCompletion, 1 );
            if( matches != null && matches.length > 0 ) {
                matchedSplit = matches[ 0 ];
            } else {
                matchedSplit = null;
            }
            if( matchedSplit == null ) {
                return null;
            }

            return new Object[] { matchedSplit };
        }

        public void focusLost( FocusEvent evt ) {
            int column = getColumnOfComponent( evt.getSource() );

            Object src = evt.getSource();
            // A successful payee completion copies the matched split's description and account,
            // and its amount only when the amount is still 0, so an amount the user already typed
            // is kept.
            if( src == payeeField
                && payeeCompleter.completionWasSuccessful()
                && matchedSplit != null )
            {
                payeeField.setText( matchedSplit.getDescription() );
                Account acct = matchedSplit.getAccount();
                accountChoice.setSelectedAccount( acct );
                if( amountField.getValue() == 0 ) {
                    amountField.setValue( matchedSplit.getParentAmount() );
                    editingStopped( rowIndex, COL_AMOUNT );
                }
            }

            // Components outside the known columns, such as the combo editor, report no end of
            // editing.
            if( column >= 0 ) {
                editingStopped( rowIndex, column );
            }

            if( column == ( rateField != null && rateField.isEnabled()
                            ? COL_RATE
                            : COL_AMOUNT ) )
            {

            }
        }

        /**
         * The rate field is disabled at 1.0 when there is no account or the account's currency
         * matches the container's; for another currency it is enabled, and a default user rate is
         * filled in only when getOldTxnID is negative.
         */
        private void updateRate() {
            if( rateField == null ) {
                return;
            }
            Account otherAccount = accountChoice.getSelectedAccount();
            if( otherAccount == null ) {
                rateField.setValue( 1.0 );
                rateField.setEnabled( false );
            } else {
                CurrencyType otherCurr = otherAccount.getCurrencyType();
                if( otherCurr == null
                    || otherCurr == currencyType ) {
                    rateField.setValue( 1.0 );
                    rateField.setEnabled( false );
                } else {
                    if( split.getOldTxnID() < 0 ) {
                        rateField.setValue( CurrencyTable.getUserRate
                                            ( otherCurr, currencyType ) );
                    }
                    rateField.setEnabled( true );
                }
            }
        }

        /**
         * A change of account can change the currency, so the rate field is re-evaluated; without
         * rate display there is nothing to update.
         */
        public void itemStateChanged( ItemEvent evt ) {
            if( !showRates ) {
                return;
            }
            updateRate();
        }

        public Dimension getMinimumSize() {
            return new Dimension(20, 25);
        }

        public Dimension getPreferredSize() {
            return new Dimension(500, 25);
        }


    } // end inner class TableRow



    /**
     * Recomputes column widths on every resize and repaints the header; header is used without a
     * null check, so getHeader must have created it before the panel is first sized.
     */
    public void reshape ( int x, int y, int w, int h )
    {
        super.reshape(x, y, w, h);
        adjustColumns();
        header.repaint();
    }


    /**
     * Stores each width as a fraction of the panel width, each followed by a comma, under a key
     * that differs with and without rates. Example: a 110 pixel amount column in a 500 pixel panel
     * is stored as 0.22.
     */
    private synchronized void saveColWidths() {

        // Nothing is saved before the columns have been sized.
        if( columnRects[ 0 ].width <= 0 ) {
            return;
        }

        StringBuffer sb = new StringBuffer();
        double w = getWidth();
        for( int i = 0; i < columnRects.length; i++ ) {
            sb.append( StringUtils.formatRate( columnRects[ i ].width / w,
                                               '.' ));
            sb.append( ',' );
        }

        UserPreferences prefs = mdGUI.getMain().getPreferences();
        prefs.setSetting( "gui.split_column_widths"
                           + ( showRates
                               ? "_w/rates"
                               : "" ),
                           sb.toString() );
    }

    private synchronized void adjustColumns()
    {
        int totalWidth = getWidth();

        if( totalWidth <= 0 ) {
            return;
        }

        int usedWidth;
        UserPreferences prefs = mdGUI.getMain().getPreferences();
        String cwstr = prefs.getSetting( "gui.split_column_widths"
                                         + ( showRates
                                             ? "_w/rates"
                                             : "" ) );
        // The saved fractions are used only when the lookup for the last column index yields
        // non-empty text, so a string saved for fewer columns falls back to the defaults.
        if( cwstr != null
            && StringUtils.fieldIndex
            ( cwstr, ',',
              columnRects.length - 1 ).length() > 0 )
        {
            usedWidth = 0;
            for( int i = 0; i < columnRects.length; i++ ) {
                String ws = StringUtils.fieldIndex( cwstr, ',', i );
                // Each saved fraction becomes max(fraction × width, 5) pixels; a value that fails
                // to parse keeps the 5 pixel minimum.
                int colw = 5;
                try {
                    colw =
                        Math.max( (int)(new Double
                                        ( ws ).doubleValue() * totalWidth),
                                  5 );
                } catch( Exception e ) {}
                columnRects[ i ].width = colw;
                columnRects[ i ].x = usedWidth;
                usedWidth += colw;
            }
        } else {
            // Default widths: fixed status, amount and rate columns, with the rest split evenly
            // between payee and account. Example with rates at width 500: 22 + 110 + 110 = 242
            // used, leaving 258, so payee and account get 129 each; an odd remainder loses one
            // pixel.
            columnRects[COL_STATUS].width = 22;
            columnRects[COL_AMOUNT].width = 110;
            if( showRates ) {
                columnRects[COL_RATE].width = 110;
            }
            usedWidth = columnRects[COL_STATUS].width
                        + columnRects[COL_AMOUNT].width
                         + (showRates? columnRects[COL_RATE].width : 0);


            columnRects[ COL_ACCOUNT ].width = ( totalWidth - usedWidth ) / 2;
            columnRects[ COL_PAYEE ].width = ( totalWidth - usedWidth ) / 2;
        }

        lastWidth = totalWidth;

        // Positions are recomputed from the widths so both branches end with x offsets that add up
        // the preceding widths.
        calculateColumnPositions();

        adjustRows();
    }

    private void adjustRows() {

        for( int i = 0; i < rows.size(); i++ ) {
            ((TableRow)rows.elementAt( i )).setFieldWidths();
        }
    }

    /**
     * Created lazily and reused, so reshape and addSplit repaint the same header the caller placed
     * on screen.
     */
    public synchronized HeaderComponent getHeader() {
        if( header == null ) {
            header = new HeaderComponent( this );
        }
        return header;
    }

    /**
     * Each column starts where the previous one ends. Example with widths 129, 129, 22, 110: x
     * offsets are 0, 129, 258, 280.
     */
    private void calculateColumnPositions()
    {
        if( columnRects.length > 0 ) {
            columnRects[0].x = 0;
        }
        for (int i=1; i < columnRects.length; i++)
        {
            columnRects[i].x = columnRects[i-1].x + columnRects[i-1].width;
        }
    }

    /**
     * Draws the column titles and resizes columns by dragging the border between two adjacent
     * columns.
     */
    class HeaderComponent
        extends JComponent
    {
        SplitPanel   splitPanel;
        boolean      isDragging = false;
        /**
         * Index of the column whose right border is being dragged, or -1.
         */
        int          resizeColumn = -1;
        /**
         * Cached header height, -1 until font metrics are available.
         */
        int          headerHeight = -1;
        private FontMetrics fm = null;

        HeaderComponent( SplitPanel spltPanel ) {
            splitPanel = spltPanel;
            addMouseListener( new MouseAdapter() {
                    public void mouseClicked( MouseEvent evt ) {}
                    // A press near a border starts a drag of that border.
                    public void mousePressed( MouseEvent evt ) {
                        resizeColumn = isOverBorder( evt.getX() );
                        if( resizeColumn >= 0 ) {
                            isDragging = true;
                        } else {
                            isDragging = false;
                        }
                    }
                    // Geometry is pushed to the rows only on release; while dragging only the
                    // header is redrawn, and widths are saved only when a drag took place.
                    public void mouseReleased( MouseEvent evt ) {

                        calculateColumnPositions();
                        adjustRows();
                        if( isDragging ) {
                            splitPanel.validate();
                            header.setCursor
                                ( Cursor.getPredefinedCursor
                                  ( Cursor.DEFAULT_CURSOR ) );
                            saveColWidths();
                        }
                        isDragging = false;
                        resizeColumn = -1;
                    }
                    public void mouseExited( MouseEvent evt ) {
                        if( !isDragging ) {
                            header.setCursor
                                ( Cursor.getPredefinedCursor
                                  ( Cursor.DEFAULT_CURSOR ) );
                        }
                    }
                } );
            addMouseMotionListener( new MouseMotionListener() {
                    // Shows the resize cursor near a border; a drag counts only if a border was
                    // pressed first.
                    public void mouseMoved( MouseEvent evt ) {
                        if( isOverBorder( evt.getX() ) >= 0 ) {
                            header.setCursor
                                ( Cursor.getPredefinedCursor
                                  ( Cursor.W_RESIZE_CURSOR ) );
                            if( resizeColumn >= 0 ) {
                                isDragging = true;
                            } else {
                                isDragging = false;
                            }
                        } else {
                            header.setCursor
                                ( Cursor.getPredefinedCursor
                                  ( Cursor.DEFAULT_CURSOR ) );
                            isDragging = false;
                            resizeColumn = -1;
                        }
                    }
                    public void mouseDragged( MouseEvent evt ) {
                        if( !isDragging ) {
                            header.setCursor
                                ( Cursor.getPredefinedCursor
                                  ( Cursor.DEFAULT_CURSOR ) );
                            return;
                        }
                        // The drag position is clamped so both columns beside the border keep at
                        // least 2 pixels and their combined width stays the same. Example: widths
                        // 100 and 150 with resizeColumn 0 clamp x to 2..248; x = 130 makes them
                        // 130 and 120.
                        int x = evt.getX();
                        int prevColWidths = 0;
                        for( int i = 0; i < resizeColumn; i++ ) {
                            prevColWidths += columnRects[ i ].width;
                        }
                        if( x < prevColWidths + 2 ) {
                            x = prevColWidths + 2;
                        }
                        if( x > prevColWidths
                                  + columnRects[ resizeColumn ].width
                                  + columnRects[ resizeColumn + 1 ].width - 2 )
                        {
                            x = prevColWidths + columnRects[ resizeColumn ].width
                                          + columnRects[ resizeColumn + 1 ].width - 2;
                        }
                        int oldColWidth = columnRects[ resizeColumn ].width;
                        columnRects[ resizeColumn ].width = x - prevColWidths;
                        columnRects[ resizeColumn + 1 ].width = columnRects[ resizeColumn + 1 ].width
                                + oldColWidth
                                          - columnRects[ resizeColumn ].width;
                        calculateColumnPositions();
                        header.repaint();
                    }
                } );

        }

        /**
         * Returns the column whose right edge lies within 3 pixels of x, or -1; the last column's
         * right edge is never reported. Example with widths 129, 129, ...: x = 127 gives 0, and x
         * = 200 gives -1 because it is past the first edge's zone but before 255.
         */
        private int isOverBorder( int x ) {
            final int fuzz = 3;

            int currX = 0;
            for( int col = 0; col < columnRects.length; col++ ) {
                if( col == 0 ) {
                    currX += columnRects[ 0 ].width;
                } else if( col >= columnRects.length - 1 ) {
                    return -1;
                } else {
                    currX += columnRects[ col ].width;
                }
                if( x < (currX - fuzz) ) {
                    return -1;
                }
                if( x <= (currX + fuzz) ) {
                    return col;
                }
            }
            return -1;
        }

        public Dimension getPreferredSize() {
            Dimension min = getMinimumSize();
            min.width = 100;
            return min;
        }

        /**
         * The height is cached as the font height plus 4 once metrics are found here; if fm was
         * already set elsewhere, such as by paint, without a cached height, 10 is used.
         */
        public Dimension getMinimumSize() {

            final int h;
            if( headerHeight < 0 ) {
                if( fm == null ) {
                    Font f = getFont();
                    if( f != null ) {
                        fm = getFontMetrics( f );
                    }
                    if( fm != null ) {
                        h = headerHeight = fm.getHeight() + 4;
                    } else {
                        h = 10;
                    }
                } else {
                    h = 10;
                }
            } else {
                h = headerHeight;
            }
            return new Dimension(20, h);
        }

        public void paint( Graphics g ) {

            final int w = getWidth();
            final int h = getHeight();

            final int rowHeight = h;

            // On the Mac with a header image the image fills the header and gray lines mark the
            // column borders; elsewhere a lightGray bevel is drawn with darkGray border lines.
            if( Platform.isMac() &&
                          AbstractTxnRenderer.tableHeaderImage != null )
            {
                g.drawImage( AbstractTxnRenderer.tableHeaderImage,
                             0, 0, w, rowHeight, this );
                g.setColor( Color.gray );
                g.drawLine( 0, h - 1, w - 1, h - 1 );
                for( int i = columnRects.length - 1; i > 0; i-- ) {
                    g.drawLine( columnRects[ i ].x, 0,
                                columnRects[ i ].x, h );
                }
            } else {
                g.setColor(Color.lightGray);
                g.fillRect(0,0,w,h);

                g.setColor(Color.white);
                g.drawLine(0,0,w,0);
                g.drawLine(0,0,0,h);
                g.setColor(Color.darkGray);
                g.drawLine(0,h-1,w-1,h-1);
                g.drawLine(w-1,0,w-1,h-1);

                g.setColor(Color.darkGray);
                for (int i=1; i < columnRects.length; i++)
                {
                    g.drawLine(columnRects[i].x, 0, columnRects[i].x, h);
                }
            }

            g.getClip();

            Rectangle r = new Rectangle();

            fm = g.getFontMetrics();
            g.setColor(Color.black);

            r.y = 0;
            r.height = h;
            // Titles are drawn only for the columns present, so the rate title appears only with
            // rates; each is centered in its column, clipped to it, and drawn 4 pixels above the
            // bottom.
            for (int i=0; i < columnRects.length; i++)
            {
                r.width = columnRects[i].width;

                g.setClip(r);
                g.clipRect(r.x, r.y, r.width, r.height);
                g.drawString(columnNames[i],
                             (int) (r.x  + r.width/2.0 -
                                    fm.stringWidth(columnNames[i])/2.0),
                                    r.y+r.height-4);
                r.x += columnRects[i].width;
            }
        }
    }
}
