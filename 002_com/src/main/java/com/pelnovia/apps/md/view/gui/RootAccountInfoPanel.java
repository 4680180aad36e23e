/*
 * Builds the edit panel for a root account, with a drag-reorderable list of check-number tags and
 * a comments text area, both filled from the account when the panel is constructed. Plus and minus
 * buttons beside the list add a tag through a prompt window (checkNumNew) or remove the selected
 * tag. All edits stay in the list model and text area until saveEdits copies them back onto the
 * account.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.ListReorderingHandler;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** Custom info panel for root accounts. */
public class RootAccountInfoPanel extends AccountInfoPanel 
{
	/**
	 * The account that the constructor reads from and saveEdits writes back to.
	 */
	private Account account;
  
  private JTextArea				      commentsField;
  /**
   * Working copy of the tags; its current order, including any drag reordering, is the order
   * saveEdits stores.
   */
  private DefaultListModel<String>  checkNumModel = new DefaultListModel<String>();
  private JList<String>				      checkNumList = new JList<String>(checkNumModel);
  private MDAction				      newCheckNumAction;
  private MDAction				      delCheckNumAction;
  private JButton					        newCheckNumButton;
  private JButton					        delCheckNumButton;

  public RootAccountInfoPanel(Account accountToEdit, PelnoviaGUI mdGUI,
      final boolean isCreating) 
  {
    super(mdGUI, accountToEdit, isCreating);
    this.account = accountToEdit;
    
    setLayout(new GridBagLayout());
    
    commentsField = new JTextArea(3, 20);
    commentsField.setText(account.getComment());
    
    // Seeds the list from the account, passing the localized default tag list string to
    // getCheckNumTags.
    for (String checknum : account.getCheckNumTags(mdGUI.getStr("deflt_chknum_list"))) {
      checkNumModel.addElement(checknum);
    }
    ListReorderingHandler.enableDragToReorder(checkNumList);
    
	  newCheckNumAction = MDAction.makeIconAction(mdGUI, mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_plus.png"), new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        checkNumNew();
      }
    });
	  
	  delCheckNumAction = MDAction.makeIconAction(mdGUI, mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_minus.png"), new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // getSelectedIndex gives -1 when nothing is selected, so the minus button then does
        // nothing.
        int selIdx = checkNumList.getSelectedIndex();
          if (selIdx >= 0) {
            checkNumModel.removeElementAt(selIdx);
          }
        }
    });
	
    // Grid row counter for the outer layout: tag label and list on row 0, an 8-pixel spacer on row
    // 1, comment label and field on row 2.
    int currentY = 0;
    JPanel checkNumPanel = new JPanel(new GridBagLayout());
    // The list spans rows 0 to 2 and takes all extra space; the weighted strut on row 2 of column
    // 1 pushes both buttons to the top.
    checkNumPanel.add(new JScrollPane(checkNumList),
                      GridC.getc(0, 0).rowspan(3)
                      .wxy(1f, 1f).fillboth());
    checkNumPanel.add(newCheckNumButton = PelnoviaLAF.makePlainButton(newCheckNumAction),
                      GridC.getc(1, 0));
    checkNumPanel.add(delCheckNumButton = PelnoviaLAF.makePlainButton(delCheckNumAction),
                      GridC.getc(1, 1));
    checkNumPanel.add(Box.createVerticalStrut(30), GridC.getc(1, 2).wy(1f));
    
    // Makes each button square using its larger side, so a preferred size of 20x24 becomes 24x24.
    Dimension d = delCheckNumButton.getPreferredSize();
    delCheckNumButton.setPreferredSize(new Dimension(Math.max(d.width, d.height), Math.max(d.width, d.height)));
    d = newCheckNumButton.getPreferredSize();
    newCheckNumButton.setPreferredSize(new Dimension(Math.max(d.width, d.height), Math.max(d.width, d.height)));

    add(new JLabel(mdGUI.getStr("check_num_tags")+":"),
        GridC.getc(0, currentY).label().northEast());
    add(checkNumPanel, GridC.getc(1, currentY++).field());
    
    add(Box.createVerticalStrut(8), GridC.getc(0, currentY++));

    add(new JLabel(mdGUI.getStr("sec_comments")+":"),
        GridC.getc(0, currentY).label().northEast());
    add(new JScrollPane(commentsField), GridC.getc(1, currentY++).field());
    
    setSize(getPreferredSize());

  }
  
  /**
   * Writes the comment and the tags in list order onto the account; it returns true in every case.
   */
  public boolean saveEdits() {
	account.setComment(commentsField.getText());
	
	// update the check tags
	String[] newTags = new String[checkNumModel.getSize()];
	for (int i = 0; i < newTags.length; i++) {
	  newTags[i] = String.valueOf(checkNumModel.getElementAt(i));
	}
	account.setCheckNumTags(newTags);
	
	return true;
  }
  
  public void goneAway() {
	// we have nothing to clean up
  }
  
  /**
   * Opens the prompt and reads its result as soon as setVisible returns; a null result leaves the
   * list unchanged.
   */
  public void checkNumNew() {
    // prompt the user for the new check number tag
    NewCheckNumWindow ncnw = new NewCheckNumWindow(mdGUI, this);
    ncnw.setVisible(true);
    String newCheckItem = ncnw.getResult();
	
    if (newCheckItem == null)
	  return;
	
	checkNumModel.addElement(newCheckItem);
	
  }

}
