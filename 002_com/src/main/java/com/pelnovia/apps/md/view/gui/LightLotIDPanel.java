/*
 * Lets the user pick which purchase lots a share sale draws from. The constructor fills a one-row
 * table with the sale's date, price and share count, embeds a LotChooser built from the same
 * account, transaction ID, tag table, date and shares, and wires four buttons to actionPerformed.
 * The FIFO and least-gain buttons hand allocation to the LotChooser, OK accepts only when the
 * allocated total matches the shares sold, and Cancel closes. Once the dialog closes, callers read
 * wasCancelled() and getTag().
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.awt.AwtUtil;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;

public class LightLotIDPanel
  extends SecondaryDialog
  implements ActionListener
{
  private JButton fifoButton;
  private JButton leastGainButton;
  private JButton cancelButton;
  private JButton okButton;
  private Account account;
  private PelnoviaGUI mdGUI;
  private JTable table;
  private LotChooser lc;
  private CustomDateFormat cdf;
  private UserPreferences prefs;
  private CurrencyType curr;
  private char dec;
  private char com_2;
  private long shares;
  private String txnID;
  private int date;
  private double price;
  private Hashtable<String, Long> tagTable;
  /**
   * Starts true and turns false only on an accepted OK, so closing the dialog any other way
   * reports it as cancelled.
   */
  private boolean cancelled = true;
  
  /**
   * Read-only model of exactly one row and three columns; every cell is formatted from the outer
   * dialog's fields each time the table asks, so no values are cached here.
   */
  private class LotTableModel
    extends AbstractTableModel
  {
    private LotTableModel() {}
    
    public int getRowCount()
    {
      return 1;
    }
    
    public int getColumnCount()
    {
      return 3;
    }
    
    /**
     * Column 0 formats the int date with the short date formatter, column 1 the price as a short
     * rate, and column 2 the share count through the account's currency type, all with the user's
     * decimal character; any other column yields an empty string.
     */
    public Object getValueAt(int row, int column)
    {
      Object returnVal = "";
      if (column == 0) {
        returnVal = LightLotIDPanel.this.cdf.format(LightLotIDPanel.this.date);
      } else if (column == 1) {
        returnVal = StringUtils.formatShortRate(LightLotIDPanel.this.price, LightLotIDPanel.this.dec);
      } else if (column == 2) {
        returnVal = LightLotIDPanel.this.curr.format(LightLotIDPanel.this.shares, LightLotIDPanel.this.dec);
      }
      return returnVal;
    }
    
    /**
     * Header indexes must stay in step with the three columns handled by getValueAt.
     */
    public String getColumnName(int columnIndex)
    {
      String returnVal = "";
      if (columnIndex == 0) {
        returnVal = LightLotIDPanel.this.mdGUI.getStr("table_column_date");
      } else if (columnIndex == 1) {
        returnVal = LightLotIDPanel.this.mdGUI.getStr("table_column_price");
      } else if (columnIndex == 2) {
        returnVal = LightLotIDPanel.this.mdGUI.getStr("shares_sold");
      }
      return returnVal;
    }
  }
  
  public LightLotIDPanel(int date, double price, long shares, String txnID, Hashtable<String, Long> tagTable, Account account, PelnoviaGUI mdGUI)
  {
    super(mdGUI, (Frame) null, mdGUI.getStr("LLIDP"), true);
    
    this.date = date;
    this.price = price;
    this.shares = shares;
    this.txnID = txnID;
    this.tagTable = tagTable;
    this.account = account;
    this.mdGUI = mdGUI;
    
    // Decimal character, currency type and date formatter are read once here, so preference
    // changes made while the dialog is open do not reach the table.
    this.prefs = mdGUI.getMain().getPreferences();
    this.dec = this.prefs.getDecimalChar();
    this.curr = account.getCurrencyType();
    this.cdf = this.prefs.getShortDateFormatter();
    
    this.fifoButton = new JButton(mdGUI.getStr("fifo"));
    this.leastGainButton = new JButton(mdGUI.getStr("least_gain"));
    this.okButton = new JButton(mdGUI.getStr("ok"));
    this.cancelButton = new JButton(mdGUI.getStr("cancel"));
    
    JPanel mainPanel = new JPanel(new GridBagLayout());
    
    this.table = new JTable(new LotTableModel());
    int y = 0;
    mainPanel.add(new JLabel(mdGUI.getStr("match_lots")), AwtUtil.getConstraints(0, y++, 1.0F, 0.0F, 7, 1, true, true));
    mainPanel.add(Box.createVerticalStrut(8), AwtUtil.getConstraints(0, y++, 0.0F, 0.0F, 1, 1, false, false));
    // The header is added as its own component because the table sits directly in the panel, not
    // in a scroll pane that would otherwise supply it.
    mainPanel.add(this.table.getTableHeader(), AwtUtil.getConstraints(0, y++, 1.0F, 0.0F, 7, 1, true, true));
    mainPanel.add(this.table, AwtUtil.getConstraints(0, y++, 1.0F, 0.0F, 7, 1, true, true));
    
    this.lc = new LotChooser(account, this.txnID, tagTable, date, shares, mdGUI);
    mainPanel.add(Box.createVerticalStrut(8), AwtUtil.getConstraints(0, y++, 0.0F, 0.0F, 1, 1, false, false));
    mainPanel.add(this.lc, AwtUtil.getConstraints(0, y++, 1.0F, 0.0F, 7, 1, true, true));
    
    mainPanel.add(Box.createVerticalStrut(8), AwtUtil.getConstraints(0, y++, 0.0F, 0.0F, 1, 1, false, false));
    // The last row spreads the four buttons over grid columns 0 to 6 with struts between them; the
    // wider 12-pixel strut sets the FIFO and least-gain pair apart from OK and Cancel.
    mainPanel.add(this.fifoButton, AwtUtil.getConstraints(0, y, 1.0F, 0.0F, 1, 1, false, true));
    mainPanel.add(Box.createHorizontalStrut(4), AwtUtil.getConstraints(1, y, 0.0F, 0.0F, 1, 1, false, false));
    mainPanel.add(this.leastGainButton, AwtUtil.getConstraints(2, y, 1.0F, 0.0F, 1, 1, false, true));
    mainPanel.add(Box.createHorizontalStrut(12), AwtUtil.getConstraints(3, y, 0.0F, 0.0F, 1, 1, false, false));
    mainPanel.add(this.okButton, AwtUtil.getConstraints(4, y, 1.0F, 0.0F, 1, 1, false, true));
    mainPanel.add(Box.createHorizontalStrut(4), AwtUtil.getConstraints(5, y, 1.0F, 0.0F, 1, 1, false, false));
    mainPanel.add(this.cancelButton, AwtUtil.getConstraints(6, y++, 1.0F, 0.0F, 1, 1, false, true));
    
    mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
    
    getContentPane().add(mainPanel);
    
    pack();
    AwtUtil.centerWindow(this);
    
    this.okButton.addActionListener(this);
    this.cancelButton.addActionListener(this);
    this.fifoButton.addActionListener(this);
    this.leastGainButton.addActionListener(this);
  }
  
  public void actionPerformed(ActionEvent evt)
  {
    Object obj = evt.getSource();
    if (obj == this.okButton)
    {
      // stopEditing() runs before sharesCheck() so the total is read only after editing in the
      // chooser ends.
      this.lc.stopEditing();
      if (sharesCheck())
      {
        this.cancelled = false;
        goAwayNow();
      }
    }
    else if (obj == this.cancelButton)
    {
      this.cancelled = true;
      goAwayNow();
    }
    else if (obj == this.fifoButton)
    {
      this.lc.calculateFifo();
    }
    else if (obj == this.leastGainButton)
    {
      this.lc.calculateLeastGain();
    }
  }
  
  /**
   * The allocated total must equal the shares sold exactly, so a shortfall fails as well as an
   * excess: with 100 shares sold, an allocation of 80 or 120 both return false. On failure the
   * dialog stays open and is brought back to the front with focus.
   */
  public boolean sharesCheck()
  {
    long total = this.lc.getTotal();
    if (total != this.shares)
    {
      this.mdGUI.showInfoMessage(this.mdGUI.getStr("allocated_too_many_shares"));
      toFront();
      requestFocus();
      return false;
    }
    return true;
  }
  
  /**
   * Returns the cost-basis tag as it stands whether or not the dialog was accepted, so check
   * wasCancelled() first.
   */
  public String getTag()
  {
    return this.lc.getCostBasisTag();
  }
  
  public boolean wasCancelled()
  {
    return this.cancelled;
  }
}
