/*
 * Shows one budget item as a header row, with the category name on the left and the budgeted
 * amount on the right, above a progress bar of the actual amount. calculate converts the model's
 * percentage into bar units, where 1000 means 100%. It also sets the bar's text to the actual
 * amount, its colour from the controller, and an HTML tooltip with the localized percentage. A
 * popup on the bar offers move up, move down and remove, each handed to the controller with this
 * item's model. createControls runs once, and each layoutUI call reinstalls the painter and
 * recomputes the bar.
 */
package com.pelnovia.apps.md.view.gui.budgetbars;

import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.budgetbars.controller.IBudgetBarController;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetItemBarModel;
import com.pelnovia.awt.ArrowIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

public class BudgetItemBarView extends JPanel {

  private final BudgetItemBarModel _model;
  private final IBudgetBarController _controller;

  private JPanel _textPanel;

  private JProgressBar _bar;
  
  public BudgetItemBarView(BudgetItemBarModel model, IBudgetBarController controller) {
    _model      = model;
    _controller = controller;
    createControls();
  }
  
  public void layoutUI() {
    final PelnoviaGUI mdGui = _controller.getSettings().getMDGUI();
    // Installs a fresh BudgetBarUI and recomputes the bar on every call, so model changes show up
    // after each layout.
    configureBar(_bar, mdGui, true);
    // Clearing first keeps repeated calls from stacking the header and bar again.
    removeAll();
    add(_textPanel,BorderLayout.NORTH);
    add(_bar, BorderLayout.CENTER);
  }

  /**
   * Public so another JProgressBar can be given the same look and values from this item's model.
   */
  public void configureBar(final JProgressBar bar, final PelnoviaGUI mdGui, final boolean enableToolTips) {
    bar.setBorder(BorderFactory.createEmptyBorder());
    BudgetBarUI barUI = new BudgetBarUI();
    bar.setUI(barUI);
    bar.setOpaque(false);
    bar.setStringPainted(true);
    calculate(bar, enableToolTips);
  }
  
  private void createControls() {
    // root panel
    setLayout(new BorderLayout());
    setOpaque(false);
    setBorder(BorderFactory.createEmptyBorder(8,0,0,0));
    
    // text panel contains the name and amount labels
    _textPanel = new JPanel(new BorderLayout());
    _textPanel.setOpaque(false);
    // The name and budgeted-amount labels are set only here, so later layoutUI calls do not
    // refresh them.
    JLabel label = new JLabel(_controller.getCategoryName(_model.getCategoryAccount()));
    label.setOpaque(false);
    label.setToolTipText(_controller.getCategoryTooltip(_model.getCategoryAccount()));
    _textPanel.add(label, BorderLayout.WEST);
    label = new JLabel(_model.getBudgetedAmount());
    label.setOpaque(false);
    label.setToolTipText(_model.getBudgetedAmountTip());
    _textPanel.add(label,BorderLayout.EAST);
    
    // add bar
    _bar = new JProgressBar( JProgressBar.HORIZONTAL );
    _bar.setBackground( MDColors.getSingleton().defaultBackground );
    final Component parent = _bar;
    _bar.addMouseListener(new MouseAdapter(){
      // Both press and release are checked because the popup trigger fires on press on some
      // platforms and on release on others. The menu is rebuilt each time so its enabled states
      // are current.
      public void mousePressed(MouseEvent event) {
        if(event.isPopupTrigger()) {
          JPopupMenu menu = buildContextMenu();
          menu.show(parent, event.getPoint().x, event.getPoint().y);
        } 
      }

      public void mouseReleased(MouseEvent event) {
        if(event.isPopupTrigger()) {
          JPopupMenu menu = buildContextMenu();
          menu.show(parent, event.getPoint().x, event.getPoint().y);
        }
      }
    });

  }
  

  private void calculate(final JProgressBar bar, final boolean enableToolTips) {
    bar.setString(_model.getActualAmount());

    // The controller picks the colour from the percentage and whether the category is income.
    final Color color = _controller.getBarColor(_model.getPercentage(), _model.isIncomeCategory() );
    bar.setForeground(color);

    int maxLimit = 1000; // bar units per 100%, giving 0.1% resolution
    double percentage = _model.getPercentage();
    // The percentage is a fraction where 1.0 means 100%, and Double.MAX_VALUE is pinned to a full
    // bar. Example: 0.75 gives 750 with maximum 1000. 1.5 gives 1500 with maximum 1500, which
    // fills the bar and shows the 100% marker at two-thirds of its width. The cast truncates.
    int actual = (int) (percentage == Double.MAX_VALUE ? maxLimit : percentage * 1000.0);
    int barMaximum = Math.max(maxLimit, actual);
    // Since barMaximum is at least actual, value always equals actual. A negative value is clamped
    // to the minimum of 0 by the bar's model.
    int value = Math.min(actual, barMaximum);
    
    bar.setMinimum(0);
    bar.setMaximum(barMaximum);
    bar.setValue(value );

    // localize percentage to one decimal place
    final double percentValue = _model.getPercentage();
    final String percentDisplay;
    if (percentValue == Double.MAX_VALUE) {
      // Double.MAX_VALUE has no meaningful percentage, so a placeholder is shown.
      percentDisplay = "-- %";
    } 
    else {
      // Rounds the fraction to 0.1 percent to match the single fraction digit. Example: 0.12345
      // becomes 123.45, which rounds to 123 and gives 0.123, shown as 12.3% in an English locale.
      final double displayValue = Math.round(percentValue*1000) / 1000.0;
      
      final Locale locale = _controller.getSettings().getMDGUI().getPreferences().getLocale();
      final NumberFormat formatter = NumberFormat.getPercentInstance( locale );
      formatter.setMaximumFractionDigits(1);
      formatter.setMinimumFractionDigits(1);

      percentDisplay = formatter.format(displayValue);
    }

    
    if (enableToolTips) {
      StringBuffer result = new StringBuffer();
      result.append("<html>");
      
      result.append("<center><b>");
      result.append(percentDisplay);
      result.append("</b></center>");
      
      String itemizedTipPortion = _model.getActualAmountToolTip();
      // The text is inserted as raw HTML under the bold percentage. It must be non-null, and an
      // empty string adds nothing.
      if(itemizedTipPortion.length() > 0) {
        result.append(itemizedTipPortion);
      }
      
      result.append("</html>");
      bar.setToolTipText(result.toString());

    } else {
      // Clearing the tooltip removes any tooltip set by an earlier calculate.
      bar.setToolTipText(null);
    }
    
  } // calculate

  private JPopupMenu buildContextMenu() {
    final JPopupMenu menu = new JPopupMenu();
    
    Action moveUpAction = new AbstractAction(_controller.strings().moveUp, new ArrowIcon(SwingConstants.NORTH, true)) {
      public void actionPerformed(ActionEvent e) {
        _controller.moveUp(_model);
      }
    };
    final JMenuItem moveUp = new JMenuItem(moveUpAction);
    moveUp.setDisabledIcon(new ArrowIcon(SwingConstants.NORTH, false));
    // Disabled for the first item; the greyed arrow icon then shows instead.
    moveUp.setEnabled( _controller.isNotFirst(_model) );
    menu.add(moveUp);
    
    Action moveDownAction = new AbstractAction(_controller.strings().moveDown, new ArrowIcon(SwingConstants.SOUTH, true)) {
      public void actionPerformed(ActionEvent e) {
        _controller.moveDown(_model);
      }
    };
    final JMenuItem moveDown  = new JMenuItem(moveDownAction);
    moveDown.setDisabledIcon(new ArrowIcon(SwingConstants.SOUTH, false));
    // Disabled for the last item, mirroring move up.
    moveDown.setEnabled( _controller.isNotLast(_model) );
    menu.add(moveDown);

    Action removeAction = new AbstractAction(_controller.strings().remove) {
      public void actionPerformed(ActionEvent e) {
        _controller.remove(_model);
      }
    };
    final JMenuItem remove = new JMenuItem( removeAction );
    // The separator sets remove apart from the two move items.
    menu.addSeparator();
    menu.add(remove);
    return menu;    
  }

}
