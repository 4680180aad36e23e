/*
 * Currency converter dialog: the user picks a currency and types an amount, and every currency in
 * the table shows the converted amount, with securities listed after the other currencies.
 * resetAll rebuilds the selector, the amount field and all result rows from the currency table,
 * then computeValue fills in the results. Typing in the field, changing the selection and any
 * change to the table all lead back to these two methods. The dialog registers itself with the
 * currency table in the constructor and removes itself in goneAway.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.CurrencyListener;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JCurrencyField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

public class TranslateCurrencyWindow
   extends    SecondaryDialog
   implements OKButtonListener, ItemListener, CurrencyListener
{

   /**
    * Recreated by every resetAll, which is why listeners are attached again after each rebuild.
    */
   private JComboBox		fromCurrencyChoice;
   private JCurrencyField	fromCurrencyField;

   private final static int	MIN_ROW_HEIGHT = 26;
   private JPanel		   mainPanel;
   private JPanel		   currPanel;
   private List	<CurrencyType>	allCurrencies;
   /**
    * Indexed by position in allCurrencies, not by display row, so computeValue can walk both in
    * step even though securities are displayed last.
    */
   private JLabel		   toCurrencyLabels[];
   private CurrencyTable	currencyTable;
   private char decimalChar;
   private char altDecimalChar;

   /** Creates a new instance of TranslateCurrencyWindow */
   public TranslateCurrencyWindow(
      Frame             parent,
      CurrencyTable     currencyTable,
      PelnoviaGUI     mdGUI)
   {
      super(mdGUI, parent, mdGUI.getStr("translate_currency_win_title"), false);

      this.currencyTable = currencyTable;
      UserPreferences prefs = mdGUI.getMain().getPreferences();
      this.decimalChar = prefs.getDecimalChar();
      // The alternate separator is the other of comma and period: ',' gives '.', and any other
      // decimal character gives ','.
      this.altDecimalChar = (decimalChar==',')?'.':',';
      mainPanel = new JPanel(new GridBagLayout());
      currPanel = new JPanel(new GridBagLayout());

      JPanel   panel = new JPanel(new BorderLayout());

      panel.add(mainPanel, BorderLayout.NORTH);
      panel.add(new JScrollPane(currPanel,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), 
				BorderLayout.CENTER);
      panel.add(new OKButtonPanel(mdGUI, this, 0), BorderLayout.SOUTH);
      panel.setBorder(new EmptyBorder(10, 10, 10, 10));
      getContentPane().add(panel);

      // resetAll must run before the listener setup below, because it creates the field and the
      // combo box those listeners attach to.
      resetAll();

      fromCurrencyField.addKeyListener(new KeyListener() {
         public void keyPressed(KeyEvent evt) {
         }

         public void keyReleased(KeyEvent evt) {
            computeValue();
         }

         public void keyTyped(KeyEvent evt) {
         }
      });

      fromCurrencyChoice.addItemListener(this);
      currencyTable.addCurrencyListener(this);

      try {
         pack();
      } catch(Exception e) {
         // ignore failures while packing and move on
      }

      Dimension prefsz = getPreferredSize();
      // Width and height each get 50 pixels of slack, with height capped at 450: a preferred size
      // of 300 by 600 becomes 350 by 450, and the scroll pane handles the rest.
      AwtUtil.setupWindow(this, prefsz.width+50, Math.min(450,prefsz.height+50), 
		4);
   }

   public void currencyTableModified(CurrencyTable table) {
      // The rebuild replaces fromCurrencyField and fromCurrencyChoice with new components, so the
      // key and item listeners are added again to the new instances.
      resetAll();

      fromCurrencyField.addKeyListener(new KeyListener() {
         public void keyPressed(KeyEvent evt) {
         }

         public void keyReleased(KeyEvent evt) {
            computeValue();
         }

         public void keyTyped(KeyEvent evt) {
         }
      });

      fromCurrencyChoice.addItemListener(this);
   }

   public void goneAway() {
      // Unregisters from the table so later table changes no longer rebuild this window.
      currencyTable.removeCurrencyListener(this);
   }

   private void resetAll() {
      mainPanel.removeAll();
      currPanel.removeAll();

      CurrencyType	currentType = null;
      long		currentValue = 0L;

      // On a rebuild the previous currency stays selected if the table still contains it.
      // Otherwise, and on the first call when both components are still null, the base currency is
      // selected.
      if (fromCurrencyChoice != null && fromCurrencyField != null)  {
	currentType = (CurrencyType)fromCurrencyChoice.getSelectedItem();
	currentValue = fromCurrencyField.getValue();
        if (!currencyTable.contains(currentType)) {
           currentType = null;
           currentValue = 0L;
        }
      }
      allCurrencies = currencyTable.getAllCurrencies();
      if (currentType == null)
	currentType = currencyTable.getBaseType();
      fromCurrencyChoice = new JComboBox(allCurrencies.toArray());
      fromCurrencyChoice.setSelectedItem(currentType);
      fromCurrencyField = new JCurrencyField(currentType, currencyTable, decimalChar, altDecimalChar);
      fromCurrencyField.setAllowQuickDecimal(false);
      toCurrencyLabels = new JLabel[allCurrencies.size()];

      // y keeps counting across both panels: the selector row is 0 and the strut row is 1, so the
      // first row in currPanel is 2 and gets col[0].
      int y = 0;

      mainPanel.add(fromCurrencyChoice,
		    GridC.getc(0,y).wx(1f).filly());
      mainPanel.add(fromCurrencyField,
		    GridC.getc(1,y++).colspan(2).fillx());

      mainPanel.add(Box.createVerticalStrut(15), GridC.getc(0,y++));

      MDColors		colors  = mdGUI.getColors();
      Color A = colors.register1;
      Color B = colors.register2;
      Color[] col = {colors.register1, colors.register2};

      // Start with Currencies
      int		i = -1;
      for (CurrencyType curr : allCurrencies) {
         i++;
         // Securities are skipped here and shown by the second loop, but i has already advanced,
         // keeping each label at its currency's index.
         if (curr.getCurrencyType() == CurrencyType.Type.SECURITY) continue;
         JLabel   amtLabel = new JLabel(curr.toString(), JLabel.RIGHT);
         currPanel.add(amtLabel, GridC.getc(0,y).wx(1f).fillboth());
         // Row colors alternate by y: rows 2, 3 and 4 get register1, register2 and register1, and
         // the blank separator rows below continue the alternation.
         amtLabel.setBackground(col[y%2]);
         amtLabel.setOpaque(true);

	 JLabel   currLabel = new JLabel("0", JLabel.RIGHT);
         currLabel.setBackground(col[y%2]);
         currLabel.setOpaque(true);
	 toCurrencyLabels[i] = currLabel;
	 JLabel strut = new JLabel("    ");
         strut.setBackground(col[y%2]);
         strut.setOpaque(true);
	 currPanel.add(strut,
		       GridC.getc(1,y).wx(0f).fillboth());
	 currPanel.add(toCurrencyLabels[i],
		       GridC.getc(2,y).fillboth());
         currPanel.add(Box.createVerticalStrut(MIN_ROW_HEIGHT),
		       GridC.getc(3,y));
         y++;
      }

      // Two blank striped rows, each with a MIN_ROW_HEIGHT strut, separate the currencies from the
      // securities.
      JLabel jl = new JLabel(" ");
      currPanel.add(jl, GridC.getc(0,y).colspan(3).fillboth());
      currPanel.add(Box.createVerticalStrut(MIN_ROW_HEIGHT),
		       GridC.getc(0,y));
      jl.setBackground(col[y%2]);
      jl.setOpaque(true);
      y++;

      jl = new JLabel(" ");
      currPanel.add(jl, GridC.getc(0,y).colspan(3).fillboth());
      currPanel.add(Box.createVerticalStrut(MIN_ROW_HEIGHT),
		       GridC.getc(0,y));
      jl.setBackground(col[y%2]);
      jl.setOpaque(true);
      y++;

      // Do Securities last
      i = -1;
      for (CurrencyType curr : allCurrencies) {
         i++;
         if (curr.getCurrencyType() != CurrencyType.Type.SECURITY) continue;
         JLabel   amtLabel = new JLabel(curr.toString(), JLabel.RIGHT);
         currPanel.add(amtLabel, GridC.getc(0,y).wx(1f).fillboth());
         amtLabel.setBackground(col[y%2]);
         amtLabel.setOpaque(true);

	 JLabel   currLabel = new JLabel("0", JLabel.RIGHT);
         currLabel.setBackground(col[y%2]);
         currLabel.setOpaque(true);
	 toCurrencyLabels[i] = currLabel;
	 JLabel strut = new JLabel("    ");
         strut.setBackground(col[y%2]);
         strut.setOpaque(true);
	 currPanel.add(strut,
		       GridC.getc(1,y).wx(0f).fillboth());
	 currPanel.add(toCurrencyLabels[i],
		       GridC.getc(2,y).fillboth());
	 currPanel.add(Box.createVerticalStrut(MIN_ROW_HEIGHT),
		       GridC.getc(3,y));
         y++;
      }

      // The closing blank row always uses the first color and has no height strut.
      jl = new JLabel(" ");
      currPanel.add(jl, GridC.getc(0,y++).colspan(3).fillboth());
      jl.setBackground(col[0]);
      jl.setOpaque(true);

      // Fills in the freshly created labels, which otherwise show "0".
      computeValue();
   }

   private void computeValue() {
      int   selIdx = fromCurrencyChoice.getSelectedIndex();

      // Nothing is computed while the combo box has no selection.
      if (selIdx < 0 || allCurrencies == null) return;

      CurrencyType      fromType = allCurrencies.get(selIdx);
      long   fromVal = fromCurrencyField.getValue();

      int i = 0;
      for (CurrencyType curr : allCurrencies) {
         // Every currency gets a value, the selected one included; the trailing space pads the
         // right-aligned text.
         long toVal = CurrencyTable.convertValue(fromVal, fromType, curr);
         toCurrencyLabels[i].setText(curr.formatSemiFancy(toVal, decimalChar) + " ");
	 i++;
      }
   }

   public void itemStateChanged(ItemEvent evt) {
      // Both the deselect and the select event of a change arrive here; each one reloads the
      // field's currency and recomputes.
      int      selIdx = fromCurrencyChoice.getSelectedIndex();

      if (selIdx < 0 || allCurrencies == null) return;

      CurrencyType      fromType = allCurrencies.get(selIdx);

      fromCurrencyField.setCurrencyType(fromType);
      computeValue();
   }

   public void buttonPressed(int buttonNum) {
      // Every button closes the window and does nothing else.
      goAwayNow();
   }


}
