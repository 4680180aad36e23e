/*
 * Dialog for adjusting check layouts: the combo box holds one CheckRenderer per check profile in
 * the preferences, and the selected one drives both the CheckPreviewer and the scrollable settings
 * panel, which shows that renderer's config component. The window listens only to the selected
 * renderer, so changes to its settings redraw the preview through checkUpdated. OK saves the
 * settings of every renderer, Cancel only hides the dialog, and Print test prints a page through
 * CheckPrinter.
 */
package com.pelnovia.apps.md.view.gui.checks;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.AwtUtil;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

public class CalibratePrinterWindow 
        extends JDialog 
        implements ActionListener, ItemListener, CheckListener {
  
  private JScrollPane settingsPanel;

  private JComboBox checkTypeChoice;
  private CheckPreviewer preview;
  private CheckRenderer renderer = null;

  private JButton printTestButton;
  private JButton okButton;
  private JButton cancelButton;

  private PelnoviaGUI mdGUI;
  
public CalibratePrinterWindow(PelnoviaGUI mdGUI,
                              CurrencyType currency,
                              Frame parent) {

  super(parent,
        mdGUI.getStr("calibrate_printer_title"),
        true);
  
  this.mdGUI = mdGUI;

  checkTypeChoice = new JComboBox();

  // Profile indices run from 0 to the count minus one; with a count of zero the combo box is empty
  // and neither a preview renderer nor a settings panel is set.
  int checkTypeCount = mdGUI.getMain().getPreferences().getCheckProfileCount();
  
  for(int i=0; i<checkTypeCount; i++) {
    checkTypeChoice.addItem(CheckRenderer.getRenderer(mdGUI,currency,i));
  }

  preview = new CheckPreviewer(mdGUI);
  printTestButton = new JButton(mdGUI.getResources().getString("print_test_check"));
  okButton = new JButton(mdGUI.getResources().getString("ok"));
  cancelButton = new JButton(mdGUI.getResources().getString("cancel"));

  GridBagLayout gridbag = new GridBagLayout();

  JPanel p = new JPanel(gridbag);

  JPanel leftPanel = new JPanel(gridbag);
  settingsPanel = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                               JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
  
  // Blank labels in columns 0 and 2 pad the preview and buttons in column 1.
  leftPanel.add(new JLabel("   "),
                AwtUtil.getConstraints(0,1,0,0,1,1,true,true));

  leftPanel.add(new JLabel("   "),
                AwtUtil.getConstraints(2,1,0,0,1,1,true,true));
  
  leftPanel.add(preview,
                AwtUtil.getConstraints(1,2,1,1,1,1,true,true));
  
  leftPanel.add(printTestButton,
                AwtUtil.getConstraints(1,3,1,0,1,1,false,false));
  
  leftPanel.add(okButton,
                AwtUtil.getConstraints(1,4,1,0,1,1,false,false));
  leftPanel.add(cancelButton,
                AwtUtil.getConstraints(1,5,1,0,1,1,false,false));

  int x = 0;
  int y = 0;
  
  p.add(leftPanel,
        AwtUtil.getConstraints(0,0,0,1,1,20,false,false));

  p.add(new JLabel(" "),
        AwtUtil.getConstraints(x+3,y++,0,0,1,1,true,true));

  p.add(new JLabel(mdGUI.getResources().getString("check_type")+" ",SwingConstants.RIGHT),
        AwtUtil.getConstraints(x+1,y,0f,0f,1,1,true,true));

  p.add(checkTypeChoice,
        AwtUtil.getConstraints(x+2,y++,1f,0f,1,1,true,true));

  p.add(settingsPanel,
        AwtUtil.getConstraints(x+1,y++,1f,1f,2,1,true,true));

  p.add(new JLabel(" "),
        AwtUtil.getConstraints(x+3,y++,0,0,1,1,true,true));
  
  getContentPane().add(p);

  pack();
  // Shows the first renderer's settings and preview directly; the item listener is attached only
  // below, so filling the combo box fired nothing here.
  showSettingsPanel();

  try { setLocationRelativeTo(parent); } catch (Exception e) {
    if (Main.DEBUG) {e.printStackTrace(System.err);}
  }

  printTestButton.addActionListener(this);
  okButton.addActionListener(this);
  cancelButton.addActionListener(this);
  checkTypeChoice.addItemListener(this);

}

private void showSettingsPanel() {
  // Detach from the previous renderer first, so only the displayed one can trigger preview
  // redraws.
  if(renderer != null) {
    renderer.removeCheckListener(this);
  }
  renderer = (CheckRenderer) checkTypeChoice.getSelectedItem();
  preview.setCheckRenderer(renderer);
  
  // CheckPreviewer.setCheckRenderer ignores null, so with an empty combo box the preview keeps any
  // earlier renderer and the settings panel is left as it is.
  if(renderer == null) return;
  
  checkUpdated(renderer); // redraw preview
  settingsPanel.setViewportView(renderer.getConfigComponent());
  renderer.addCheckListener(this);
}

public void itemStateChanged(ItemEvent evt) {

  if(evt.getSource()==checkTypeChoice) {
    showSettingsPanel();

    //pack again
    try { pack(); } catch (Exception e) { }
    Dimension sz = this.getPreferredSize();
    // Refits the width to the new settings component while keeping a fixed height of 400.
    AwtUtil.setupWindow(this, sz.width+50, 400, 4);

  }

}

public void actionPerformed(ActionEvent evt) {
  Object src = evt.getSource();

  if(src==printTestButton) {
    // The preview's renderer is the selected one; passing its max checks per page as the
    // first-page count lets the test page fill every slot.
    CheckRenderer checkRenderer = preview.getCheckRenderer();
    CheckPrinter checkPrinter = new CheckPrinter(mdGUI,checkRenderer,checkRenderer.getMaxChecksPerPage());
    checkPrinter.printTestPage();
  }
  else if(src==okButton) {
    
    //store settings
    for(int i=0; i<checkTypeChoice.getItemCount(); i++) {
      ((CheckRenderer) checkTypeChoice.getItemAt(i)).saveSettings();
    }
    
    // The loop above saves every profile, including ones edited earlier but not selected now;
    // Cancel skips that save.
    setVisible(false);
  }
  else if(src==cancelButton) {
    setVisible(false);
  }

}

/**
 * Renders the current layout into the preview's buffer, then asks Swing to paint it; the argument
 * is not needed because the preview already holds the renderer.
 */
public void checkUpdated(CheckRenderer renderer) {
  preview.render();
  preview.repaint();
}

}
