/*
 * Collects text-file import settings through a two-pane wizard and writes them into the
 * FileImporter's FileImportSpec. showImportWindow opens a Wizard starting at
 * TextImportOptionsPane, which preloads its choices from the spec. On storeValues that pane writes
 * the account, delimiter, date order, decimal character and merge flag back, then builds
 * TextImportFieldsPane. The second pane creates one column-type selector per spec column type,
 * lets the user add or drop selectors at the end, and stores the chosen types as the spec's column
 * types. Each combo box index maps back to a value through a parallel list, so display lists and
 * value lists must keep the same order.
 */
package com.pelnovia.apps.md.view.gui.txtimport;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.txtimport.ImportDateFieldOrder;
import com.zaltaria.pelnovia.model.txtimport.ImportFieldType;
import com.zaltaria.pelnovia.model.txtimport.TabularTextImportSpec;
import com.zaltaria.pelnovia.model.txtimport.TabularTextImporter;
import com.pelnovia.apps.md.controller.fileimport.FileImportSpec;
import com.pelnovia.apps.md.controller.fileimport.FileImporter;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A wizard that lets the user choose the options and column types used when
 * importing a delimited text file.
 */

public class TextImport {
    /**
     * Display order of the date field orders; the index the user picks in the combo box indexes
     * back into this list in storeValues.
     */
    private static final List<ImportDateFieldOrder> DATE_FORMATS = ImportDateFieldOrder.allFields();
    /**
     * Labels for the delimiter combo box, matched by position to
     * TabularTextImporter.DEFAULT_DELIMITERS, because only the selected index is used to pick the
     * delimiter.
     */
    private static final List<String> DELIMITER_NAMES = Arrays.asList(
            "[tab]", "[space]", "[ , ]", "[ . ]", "[ | ]", "[ / ]", "[ \\ ]", "[ - ]", "[ _ ]", "[ * ]", "[ ~ ]",
            "[ ; ]"
    );
    /**
     * Display labels paired by index with DECIMAL_POINTS: index 0 is the period and index 1 the
     * comma.
     */
    private final List<String> DECIMAL_POINT_NAMES = Arrays.asList(".", ",");
    private final List<Character> DECIMAL_POINTS = Arrays.asList('.', ',');

    private PelnoviaGUI mdGUI;
    private AccountBook book;
    private FileImporter importer;
    private String command = "";
    private Wizard importWizard = null;
    /**
     * Set to true only by TextImportFieldsPane.storeValues, and reported back by showImportWindow.
     */
    private boolean confirmedInput = false;

    public TextImport( PelnoviaGUI mdGUI, FileImporter importer ) {
        this.mdGUI = mdGUI;
        book = mdGUI.getCurrentBook();
        this.importer = importer;
    }

    /**
     * Builds a new Wizard at the options pane on each call and returns the confirmedInput value
     * read after setVisible.
     */
    public boolean showImportWindow( Frame parentFrame ) {
        importWizard = new Wizard( parentFrame, mdGUI, mdGUI.getStr( "import" ), new TextImportOptionsPane(), true );
        importWizard.setVisible( true );
        importWizard.toFront();
        importWizard.requestFocus();
        return confirmedInput;
    }

    public class TextImportOptionsPane extends JPanel implements WizardPane {
        private AccountSelector accountChoice;
        private JCheckBox autoMergeBox;
        private JComboBox<String> delimiterChoice;
        private JComboBox<String> dateFormatChoice;
        private JComboBox<String> decimalPointChoice;

        /**
         * Preloads every control from the importer's current spec, falling back to a fixed index
         * when a spec value is not in the matching list.
         */
        public TextImportOptionsPane() {
            FileImportSpec spec = importer.getSpec();
            PelnoviaGUI mdGUI = TextImport.this.mdGUI;
            mdGUI.getPreferences();

            // account option
            autoMergeBox = new JCheckBox( mdGUI.getStr( "auto_merge_txns" ), spec.getShouldMergeTransactions() );
            Account defaultAccount = spec.getTargetAccount();
            // With no target account in the spec, the default is the first account under the book
            // root that passes the importable-accounts filter.
            if( defaultAccount == null ) {
                defaultAccount = AccountUtil.firstMatchForSearch( importer.getBook().getRootAccount(), TabularTextImportSpec.IMPORTABLE_ACCOUNTS_FILTER );
            }
            accountChoice = new AccountSelector( TextImport.this.mdGUI, importer.getBook(), TabularTextImportSpec.IMPORTABLE_ACCOUNTS_FILTER, defaultAccount );
            accountChoice.selectDefaultAccount();
            accountChoice.setTypeable( false );

            // date format option
            dateFormatChoice = new JComboBox<>();
            for( ImportDateFieldOrder dateFormat : DATE_FORMATS )
                dateFormatChoice.addItem( mdGUI.getResources().getString( dateFormat ) );
            // indexOf gives -1 for a date order not in DATE_FORMATS, so the first format is
            // selected instead.
            int dateFormatIdx = DATE_FORMATS.indexOf( spec.getDateFieldOrder() );
            dateFormatChoice.setSelectedIndex(dateFormatIdx >= 0 ? dateFormatIdx : 0);

            // delimiter option
            delimiterChoice = new JComboBox<>( DELIMITER_NAMES.toArray( new String[0] ) );
            // A delimiter not among DEFAULT_DELIMITERS gives -1 and selects index 2, the entry
            // labelled "[ , ]".
            int delimIndex = TabularTextImporter.DEFAULT_DELIMITERS.indexOf( spec.getDelimiter() );
            delimiterChoice.setSelectedIndex(delimIndex >= 0 ? delimIndex : 2);

            // decimal point option
            decimalPointChoice = new JComboBox<>( DECIMAL_POINT_NAMES.toArray( new String[0] ) );
            // A spec decimal character of ',' gives index 1; any character not in the list falls
            // back to '.' at index 0.
            int decimalIndex = DECIMAL_POINTS.indexOf( spec.getDecimalChar() );
            decimalPointChoice.setSelectedIndex(decimalIndex >= 0 ? decimalIndex : 0);

            // layout the options
            setLayout( new GridBagLayout() );
            // y counts grid rows; each label and its control share row y before it is incremented,
            // and weighted struts sit in the first and last rows around the options.
            int y = 0;
            add( Box.createVerticalStrut( 10 ), GridC.getc( 0, y++ ).wy( 1 ) );

            add( new JLabel( mdGUI.getStr( "import_into_acct" ) + ":" ), GridC.getc( 0, y ).label() );
            add( accountChoice, GridC.getc( 1, y++ ).field() );

            add( new JLabel( mdGUI.getStr( "field_delimiter" ) + ":" ), GridC.getc( 0, y ).label() );
            add( delimiterChoice, GridC.getc( 1, y++ ).field() );

            add( new JLabel( mdGUI.getStr( "date_fmt" ) + ":" ), GridC.getc( 0, y ).label() );
            add( dateFormatChoice, GridC.getc( 1, y++ ).field() );

            add( new JLabel( mdGUI.getStr( "decimal_point" ) + ":" ), GridC.getc( 0, y ).label() );
            add( decimalPointChoice, GridC.getc( 1, y++ ).field() );

            add( autoMergeBox, GridC.getc( 1, y++ ).field() );
            add( Box.createVerticalStrut( 10 ), GridC.getc( 0, y++ ).wy( 1 ) );
        }

        /**
         * Next is enabled only while the selector holds an account, since storeValues refuses to
         * continue without one.
         */
        public void activated( Wizard wiz ) {
            accountChoice.selectDefaultAccount();
            wiz.setNextButtonEnabled( accountChoice.getSelectedAccount() != null );
        }

        /**
         * Writes every option into the shared spec and returns a fresh fields pane, which reads
         * the spec's column types when constructed. With no account selected it beeps and returns
         * null instead of a next pane.
         */
        public WizardPane storeValues() {
            Account account = accountChoice.getSelectedAccount();
            if( account == null ) {
                mdGUI.beep();
                return null;
            }

            FileImportSpec importSpec = importer.getSpec();
            importSpec.setTargetAccount( account );
            // Selected indices map back through the parallel lists, which relies on each combo box
            // holding the same entries in the same order as its list.
            importSpec.setDateFieldOrder(DATE_FORMATS.get(dateFormatChoice.getSelectedIndex()));
            importSpec.setDelimiter(TabularTextImporter.DEFAULT_DELIMITERS.get(delimiterChoice.getSelectedIndex()));
            importSpec.setDecimalChar(DECIMAL_POINTS.get(decimalPointChoice.getSelectedIndex()));
            importSpec.setShouldMergeTransactions( autoMergeBox.isSelected() );
            return new TextImportFieldsPane();
        }

        public void goneAway() {
        }

        public JComponent getPanel() {
            return this;
        }

        public boolean isLastPane() {
            return false;
        }
    }

    /**
     * Holds one combo box per column of the text file, in column order; the Fewer and More buttons
     * remove or append selectors at the end.
     */
    public class TextImportFieldsPane extends JPanel implements WizardPane, ActionListener {
        /**
         * allFieldTypes and fieldNames are both built from ImportFieldType.allFields(), so a
         * selector index names the same field type in both.
         */
        private List<ImportFieldType> allFieldTypes = ImportFieldType.allFields();
        private JButton moreFieldsButton;
        private JButton lessFieldsButton;
        private JPanel fieldPanel;
        private ArrayList<JComboBox> fieldChoices = new ArrayList<>();
        private ArrayList<String> fieldNames = new ArrayList<>();
        private Wizard wizard;

        public TextImportFieldsPane() {
            for (ImportFieldType fieldType : ImportFieldType.allFields()) {
                fieldNames.add(mdGUI.getResources().getString(fieldType));
            }
            fieldPanel = new JPanel(new GridBagLayout());
            moreFieldsButton = new JButton(mdGUI.getStr("more_fields"));
            lessFieldsButton = new JButton(mdGUI.getStr("fewer_fields"));

            setLayout(new GridBagLayout());
            int y = 0;
            add(Box.createVerticalStrut(6), GridC.getc(0, y++));
            add(new JTextPanel(mdGUI.getStr("field_exp")), GridC.getc(0, y++).wx(1).fillboth().colspan(3));
            add(Box.createVerticalStrut(10), GridC.getc(0, y++));
            add(fieldPanel, GridC.getc(0, y).wxy(1,1).rowspan(2).fillboth());
            add(Box.createHorizontalStrut(10), GridC.getc(1, y));
            add(lessFieldsButton, GridC.getc(2, y++).wy(1));
            add(moreFieldsButton, GridC.getc(2, y++).wy(1));
            add(Box.createVerticalStrut(8), GridC.getc(0, y++).wx(1));

            // Starts with one selector per column type already in the spec, so a previously stored
            // column layout is shown again.
            for (ImportFieldType fieldType : importer.getSpec().getColumnTypes()) {
                addField(fieldType);
            }
            lessFieldsButton.addActionListener(this);
            moreFieldsButton.addActionListener(this);
        }

        private synchronized void addField(ImportFieldType fieldID) {
            // A field type not found in allFieldTypes defaults to the first entry.
            int defaultFieldIndex = allFieldTypes.indexOf(fieldID);
            if (defaultFieldIndex < 0) {
                defaultFieldIndex = 0;
            }
            JComboBox<String> fieldSelector = new JComboBox<>(fieldNames.toArray(new String[0]));
            fieldSelector.setSelectedIndex(defaultFieldIndex);

            fieldChoices.add(fieldSelector);
            // The grid row equals the selector's position in fieldChoices, so each new selector
            // goes below the last one.
            fieldPanel.add(fieldSelector, GridC.getc(1, fieldChoices.size() - 1).fillx());
        }

        private synchronized void removeField() {
            // With no selectors left, pressing Fewer does nothing.
            if (fieldChoices.size() <= 0) {
                return;
            }
            // Only the last selector is removed, matching addField, which always appends. Removing
            // it from both the panel and the list keeps grid rows and list positions aligned.
            int fieldIdx = fieldChoices.size() - 1;
            fieldPanel.remove(fieldChoices.get(fieldIdx));
            fieldChoices.remove(fieldIdx);
        }

        public void activated(Wizard wiz) {
            wizard = wiz;
            wizard.setNextButtonEnabled(true);
        }

        /**
         * Turns each selector's index into a field type in column order, replaces the spec's
         * column types, and marks the input as confirmed.
         */
        public WizardPane storeValues() {
            ArrayList<ImportFieldType> importFields = new ArrayList<>();
            for (JComboBox fieldSelector : fieldChoices) {
                importFields.add(allFieldTypes.get(fieldSelector.getSelectedIndex()));
            }
            importer.getSpec().setColumnTypes(importFields);
            confirmedInput = true;
            return this;
        }

        public void goneAway() {
        }

        public JComponent getPanel() {
            return this;
        }

        public boolean isLastPane() {
            return true;
        }

        /**
         * After a selector is added or removed, validate and repaint lay out and redraw the
         * changed panel.
         */
        public void actionPerformed(ActionEvent evt) {
            Object src = evt.getSource();
            if (src == lessFieldsButton) {
                removeField();
                validate();
                repaint();
            } else if (src == moreFieldsButton) {
                addField(ImportFieldType.IGNORE);
                validate();
                repaint();
            }
        }

    }
}
