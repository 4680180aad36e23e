/*
 * A dialog that lists the currency entries of a CurrencyTable and lets the user add, edit and
 * delete them and choose the base currency. The icon and keyed actions, the Delete key and
 * double-clicks all lead to handler methods. Each handler reads the current row through
 * getSelectedCurrency. Changing the base, opening the history window and deleting set a dirty
 * flag, and goneAway fires a single table-modified notice only when that flag is set, then
 * releases the list model. selectionUpdated runs on every selection change and keeps set-base and
 * delete disabled while nothing, or the base currency itself, is selected.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class EditCurrencyWindow extends SecondaryDialog {
  private JLabel baseLabel;
  private JList currencyList;
  private CurrencyModel currencyModel;
  private CurrencyTable currencyTable;
  private MDAction newAction;
  private MDAction delAction;
  private MDAction setBaseAction;
  private Resources resources;
  private Main main;
  /**
   * Kept so that editButtonPressed can give the history window the same parent frame as this
   * dialog.
   */
  private final Frame _parent;
  /**
   * Read only by goneAway, to decide whether currencyTable.fireCurrencyTableModified is called
   * when the dialog goes away.
   */
  private boolean dirty;

  public EditCurrencyWindow(Frame parent, CurrencyTable currencyTable, 
                            Resources resources, Main main,PelnoviaGUI mdGUI){
    super(mdGUI,parent, resources.strings().edit_currency_win_title, true);

    this.currencyTable = currencyTable;
    this.resources = resources;
    this.main = main;

    _parent = parent;
    
    setDirty(false);
    // Clicking the window's close box does not dispose the dialog by itself.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    
    delAction = MDAction.makeIconAction(mdGUI,mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_minus.png"),new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        delButtonPressed();
      }
    });
    
    newAction = MDAction.makeIconAction(mdGUI,mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_plus.png"),new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        newButtonPressed();
      }
    });
    
    setBaseAction = MDAction.makeKeyedAction(mdGUI,"set_base_currency","set_base_currency",new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setBaseButtonPressed();
      }
    });
    
    JPanel p = new JPanel(new GridBagLayout());
    p.setBackground(mdGUI.getColors().defaultBackground);
    
    baseLabel = new JLabel(" ", JLabel.CENTER);
    // Runs before the list exists and calls toString on getBaseType, so the table must already
    // have a base currency when the dialog is built.
    setBaseLabel();
    
    // The model is built from the same table, with the CURRENCY type as its second argument.
    currencyModel = new CurrencyModel(currencyTable, CurrencyType.Type.CURRENCY);
    currencyList = new JList(currencyModel);
    
    
    p.add(baseLabel, GridC.getc(0,0).wx(1f).colspan(2).fillboth().insets(10,10,6,10));
    p.add(new JScrollPane(currencyList), GridC.getc(0,1).wxy(1f,1f).fillboth());
    // The rigid area shares cell (0,1) with the scroll pane, so that cell is at least 200 by 250
    // pixels even when the list holds few entries.
    p.add(Box.createRigidArea(new Dimension(200,250)), GridC.getc(0,1));

    JPanel buttonPanel = new JPanel(new GridBagLayout());
    buttonPanel.setOpaque(false);
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(4,6,6,6));
    buttonPanel.add(mdGUI.makeButtonBarButton(newAction), GridC.getc(0,0));
    buttonPanel.add(mdGUI.makeButtonBarButton(delAction), GridC.getc(1,0));
    buttonPanel.add(Box.createHorizontalStrut(20), GridC.getc(2,0).wx(1f));
    buttonPanel.add(new JButton(setBaseAction), GridC.getc(3,0));
    p.add(buttonPanel,GridC.getc(0,2).wx(1f).fillboth());

    getContentPane().add(p);
    
    currencyList.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
          editButtonPressed();
        }
      }
    });
    
    currencyList.addListSelectionListener(new ListSelectionListener(){
      public void valueChanged(ListSelectionEvent e) {
        selectionUpdated();
      }
    });
    
    // add delete keyboard shortcut to the delete action
    String actionCommand = delAction.getCommand();
    // The Delete key is mapped to the delete action's command in both the list's and the panel's
    // maps, so pressing Delete while focus is anywhere inside the panel runs delButtonPressed.
    KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
    currencyList.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, actionCommand);
    p.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, actionCommand);
    delAction.putValue(Action.ACCELERATOR_KEY, ks);
    currencyList.getActionMap().put(actionCommand, delAction);
    p.getActionMap().put(actionCommand, delAction);
    

    
    // Runs once with no selection, so set-base and delete start disabled.
    selectionUpdated();
    
    try {
      pack();
    } catch (Exception e1) {
    }

    
    // The size comes from the preferred size, so it still applies when the pack above fails and
    // its exception is dropped.
    Dimension prefsz = getPreferredSize();
    AwtUtil.setupWindow(this, prefsz.width, prefsz.height, parent);
  }
  
  private void selectionUpdated() {
    CurrencyType curr = getSelectedCurrency();
    // This is an identity comparison with the base entry, so only that exact object counts as the
    // base.
    setBaseAction.setEnabled(curr!=null && currencyTable.getBaseType() != curr);
    delAction.setEnabled(curr!=null && currencyTable.getBaseType() != curr);
  }
  
  public void goneAway() {
    if (isDirty()) {
      currencyTable.fireCurrencyTableModified();
    }
    currencyModel.goneAway();
  }


  private void editButtonPressed() {
    CurrencyType curr = getSelectedCurrency();
    
    if(curr == null) {
      getToolkit().beep();
      return;
    }
    // A non-base currency opens its history window, but only when mdGUI is non-null. The base
    // currency, or a missing mdGUI, gets the info panel in an OK/Cancel dialog, and its changes
    // are saved only on OK. The dirty flag is set before the history window is shown, whatever the
    // user then does in it.
    if(mdGUI != null && curr.getTable().getBaseType() != curr) {
      CurrHistoryWindow chw = new CurrHistoryWindow(currencyTable, curr, mdGUI, _parent);

      setDirty(true);
      chw.setVisible(true);
    }
    else {
      CurrInfoPanel cip = new CurrInfoPanel(main, curr);
      if(GenericDialog.ANSWER_CANCEL == GenericDialog.showDialog(resources.strings()
                                       .edit_currency_win_title, cip, 
                                       GenericDialog.QUESTION_OK_CANCEL, this, resources))
      {
        return;
      }
      cip.saveCurrency();
    }

  }

  private void newButtonPressed() {
      
    // create a new currency page
    CurrencyType curr = Legacy.makeCurrencyType(-1,
                                               "",
                                               "",
                                               1.0d,
                                               2,
                                               "",
                                               "",
                                               "",
                                               Util.getStrippedDateInt(),
                                               CurrencyType.Type.CURRENCY,
                                               currencyTable);

    CurrInfoPanel cip = new CurrInfoPanel(main, curr);
    if(GenericDialog.ANSWER_CANCEL == GenericDialog.showDialog(resources.strings()
                                          .new_currency_win_title, cip, 
                                     GenericDialog.QUESTION_OK_CANCEL, this, resources))
    {

      return;
    }
    cip.saveCurrency();
    // The new entry is selected and scrolled into view after saving.
    currencyList.setSelectedValue(curr, true);
  }
  

  public CurrencyType getSelectedCurrency() {
    return (CurrencyType)currencyList.getSelectedValue();
  }
  
  
  private void setBaseButtonPressed() {
    CurrencyType curr = getSelectedCurrency();
    if(curr == null) {
      getToolkit().beep();
      return;
    }
    // The label is refreshed right after the base changes, so it always names the current base.
    currencyTable.setBaseType(curr);
    setDirty(true);
    setBaseLabel();
  }

  private void setBaseLabel() {
    baseLabel.setText(resources.strings().base_currency + ": " + currencyTable.getBaseType().toString());
  }

  private void delButtonPressed() {
    // Multiple rows can be selected. The first selected index is captured before any deletion so
    // the selection can be put back at the same position afterwards.
    Object[] selectedObjs = currencyList.getSelectedValues();
    int oldSelectedIdx = currencyList.getSelectedIndex();
    if(selectedObjs == null || selectedObjs.length == 0) {
      getToolkit().beep();
      return;
    }
    else {
      // The singular or plural message is picked by count, but both placeholders take the first
      // selected name. With three rows selected, only the first is named.
      String confirmStr = mdGUI.getStr(selectedObjs.length == 1? "confirm_del_currency": "confirm_del_currencies");
      confirmStr=StringUtils.replaceAll(confirmStr, "{currency}",   ((com.zaltaria.pelnovia.model.CurrencyType)selectedObjs[0]).getName());
      confirmStr=StringUtils.replaceAll(confirmStr, "{security}",   ((com.zaltaria.pelnovia.model.CurrencyType)selectedObjs[0]).getName());

      int result = JOptionPane.showConfirmDialog(null, confirmStr, mdGUI.getStr("please_confirm"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png"));
      
      if(result != JOptionPane.YES_OPTION) 
        return;
      
      boolean currencyDeleted = false;

      // Each entry is skipped with its own error message if it is the base, or if any account
      // below the current root uses it. A failed deleteItem only beeps, and currencyDeleted is
      // still set.
      for(int i = 0; selectedObjs != null && i < selectedObjs.length; i++) {
        CurrencyType curr = (CurrencyType)selectedObjs[i];
        if(curr == null) {
          continue;
        }
        if(curr == currencyTable.getBaseType()) {
          JOptionPane.showMessageDialog(null,resources.strings().cannot_remove_currency2 + ":\n  " + curr.getName(),resources.strings().error,JOptionPane.ERROR_MESSAGE);
          continue;
        }
        else if(accountHasCurrency(main.getCurrentAccount(), curr)) {
          JOptionPane.showMessageDialog(null,resources.strings().cannot_remove_currency1 + ":\n  " + curr.getName(),resources.strings().error,JOptionPane.ERROR_MESSAGE);
          continue;
        }
        else {
          if(!curr.deleteItem()) {
            getToolkit().beep();
          }
          currencyDeleted = true;
        }
      }
      if(currencyDeleted){
        setDirty(true);
        // The old index is kept only if it is still in range after the list shrinks. For example,
        // index 4 with 4 entries left clears the selection.
        if(oldSelectedIdx>=0 && oldSelectedIdx<currencyModel.getSize())
          currencyList.setSelectedIndex(oldSelectedIdx);
        else
          currencyList.setSelectedIndices(new int[0]);
        currencyList.validate();
        currencyList.repaint();
      }
    }
  }
  
  
  /**
   * Searches depth first, returning true at the first sub-account that uses curr. The currency of
   * acct itself is never checked, only that of its descendants, and a null account yields false.
   */
  private boolean accountHasCurrency(Account acct, CurrencyType curr){
    if(acct == null) {
      return false;
    }
    for(int i=0; i<acct.getSubAccountCount(); i++) {
      Account subAcct = acct.getSubAccount(i);
      if(subAcct.getCurrencyType() == curr) {
        return true;
      }
      boolean val=accountHasCurrency(subAcct, curr);
      if(val)
        return true;
    }
    return false;
  }
  
  private void setDirty(boolean b) {
    dirty=b;
  }
  private boolean isDirty(){
    return dirty;
  }
  
}
