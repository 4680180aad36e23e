/*
 * Modal dialog that asks for the name under which to memorize a report or a graph. The constructor
 * loads the existing memorized names of the matching kind from the current book into a sorted set.
 * A drop-down button lists those names to fill the field, and every edit rechecks the trimmed
 * text, enabling Update only on an exact match. OK, Cancel and Update all end in buttonPressed,
 * which records the answer, asks for confirmation when OK would reuse an existing name, and hides
 * the dialog. The caller then reads the result with getNewMemorizedName.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class MemorizeDialog
  extends SecondaryDialog
  implements OKButtonListener
{
  /**
   * Answer code sent by the Update button. Any code other than ANSWER_CANCEL makes
   * getNewMemorizedName return the typed name.
   */
  private static final int UPDATE_OK = 4;

  private final JButton _updateButton;
  private final JTextField _nameField;

  /**
   * TreeSet keeps the names unique and in natural String order, which is case-sensitive, so the
   * pick list appears sorted.
   */
  private final Set<String> _existingNames = new TreeSet<String>();
  /**
   * Starting at cancel means that closing the dialog without pressing a button yields a null name.
   */
  private int _answerCode = OKButtonPanel.ANSWER_CANCEL; // Default to cancelling

  public MemorizeDialog( PelnoviaGUI mdGUI,
                         Component     parent,
                         String        titleKey,
                         String        promptKey,
                         String        initialText,
                         boolean       isGraph )
  {
    super( mdGUI, AwtUtil.getFrame(parent), mdGUI.getStr( titleKey ), true );

    JPanel p = new JPanel( new GridBagLayout() );
    p.setBorder( BorderFactory.createEmptyBorder( 0, 10, 0, 10 ) );

    JLabel icon = new JLabel( UIManager.getIcon( "OptionPane.questionIcon" ) );
    icon.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 10 ) );

    int y = 0;
    p.add( icon, GridC.getc( 0, y ).rowspan( 2 ).north() );
    p.add( new JLabel( UiUtil.getLabelText( mdGUI, promptKey ) ), GridC.getc( 1, y++ ).colspan( 2 ).fillx() );

    // The name field must exist before the picker is built, because the picker sizes itself from
    // the field's height. The Update button is created further down; no edit can reach the
    // listener, which touches _updateButton, before that point.
    _nameField = createNameField( initialText );
    p.add( _nameField, GridC.getc( 1, y ).field() );
    p.add( createExistingNamePicker( mdGUI ), GridC.getc( 2, y ) );

    OKButtonPanel buttonPanel = new OKButtonPanel( mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL );
    buttonPanel.setBorder( BorderFactory.createEmptyBorder( 0, 10, 8, 10 ) );
    _updateButton = createUpdateButton( mdGUI, isGraph );
    buttonPanel.setExtraButtons( new JButton[]{ _updateButton } );

    setLayout( new BorderLayout() );
    add( buttonPanel, BorderLayout.SOUTH );

    add( p, BorderLayout.CENTER );

    setRememberSizeLocationKeys(
        "gui.mem_graph_rep_size",
        "gui.mem_graph_rep_location",
        new Dimension( 400, 150 ) );
    // Loaded after the name field already holds its initial text, so the Update button state is
    // computed once they are loaded and again on every edit.
    loadExistingNames( isGraph );
    checkNameAgainstExisting();
  }

  private JTextField createNameField( String initialText ) {
    JTextField nameField = new JTextField( initialText );
    nameField.getDocument().addDocumentListener( new NameChangeListener() );
    return nameField;
  }

  private JButton createExistingNamePicker( PelnoviaGUI mdGUI ) {
    final JButton pickExisting = new JButton(
        mdGUI.getImages().getIconWithColor(
            "/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_down.png",
            mdGUI.getColors().defaultTextForeground ) );
    pickExisting.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent event ) {
        showPickList( pickExisting );
      }
    } );
    // Makes the picker a square, 3 pixels shorter than the name field's minimum height.
    int minSize = _nameField.getMinimumSize().height - 3;
    pickExisting.setPreferredSize( new Dimension( minSize, minSize ) );
    return pickExisting;
  }

  private JButton createUpdateButton( PelnoviaGUI mdGUI, boolean isGraph ) {
    JButton updateButton = new JButton( mdGUI.getStr( "update" ) );
    updateButton.setToolTipText( mdGUI.getStr( isGraph ? "update_graph_tip" : "update_report_tip" ) );
    updateButton.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent event ) {
        buttonPressed( UPDATE_OK );
      }
    } );
    return updateButton;
  }

  private void showPickList( JComponent parent ) {
    JPopupMenu menu = new JPopupMenu();
    for (final String existingName : _existingNames) {
      JMenuItem item = new JMenuItem( existingName );
      item.addActionListener( new ActionListener() {
        public void actionPerformed( ActionEvent event ) {
          _nameField.setText( existingName );
        }
      } );
      menu.add( item );
    }
    int width = menu.getPreferredSize().width;
    // Places the popup's right edge at the button's right edge, just below the button.
    menu.show( parent, parent.getWidth() - width, parent.getHeight() );
  }

  public String getNewMemorizedName() {
    if (_answerCode == OKButtonPanel.ANSWER_CANCEL) {
      return null;
    }
    // The name is trimmed; null is returned only when the final answer is cancel.
    return _nameField.getText().trim();
  }

  public void buttonPressed( int answerCode ) {
    _answerCode = answerCode;
    // OK with a name that already exists asks before overwriting, and declining turns the answer
    // into cancel. Update skips the question because it is the explicit replace path. The dialog
    // is hidden in every case.
    if ( _answerCode == OKButtonPanel.ANSWER_OK && checkNameAgainstExisting() ) {
      if ( !mdGUI.askQuestion( this,
                               mdGUI.getStr( "question" ),
                               mdGUI.getStr( "item_exists_q" ) ) ) {
        _answerCode = OKButtonPanel.ANSWER_CANCEL;
      }
    }

    setVisible( false );
  }

  private void loadExistingNames( boolean isGraph ) {
    AccountBook book = mdGUI.getCurrentBook();
    if ( isGraph ) {
      for ( ReportSpec info : book.getMemorizedItems().getMemorizedGraphs() ) {
        _existingNames.add( info.getName() );
      }
    }
    else {
      for ( ReportSpec info : book.getMemorizedItems().getMemorizedReports() ) {
        _existingNames.add( info.getName() );
      }
    }
  }

  /**
   * Matching is exact and case-sensitive after trimming. For example, " Sales " matches a stored
   * "Sales", but "sales" does not. The result also sets whether Update is enabled.
   */
  private boolean checkNameAgainstExisting() {
    String newName = _nameField.getText().trim();
    boolean exists = _existingNames.contains( newName );
    _updateButton.setEnabled( exists );
    return exists;
  }

  /**
   * All three document events recheck the name, so Update tracks the field after every edit.
   */
  private class NameChangeListener
    implements DocumentListener
  {
    public void insertUpdate( DocumentEvent e ) {
      checkNameAgainstExisting();
    }

    public void removeUpdate( DocumentEvent e ) {
      checkNameAgainstExisting();
    }

    public void changedUpdate( DocumentEvent e ) {
      checkNameAgainstExisting();
    }
  }
}
