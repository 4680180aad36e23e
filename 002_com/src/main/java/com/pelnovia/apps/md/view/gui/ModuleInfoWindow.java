/*
 * A dialog that shows a feature module's name, build, vendor, vendor URL and description as
 * label-value rows in a grid, under a centred title. Each label and its value share one row, and a
 * blank spacer row follows each pair. The OK button panel reports to buttonPressed, which closes
 * the dialog whatever button was pressed.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.FeatureModule;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;
import com.pelnovia.util.UiUtil;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/** This class is for displaying information about a module to a user */
public class ModuleInfoWindow extends SecondaryDialog implements OKButtonListener {

  public ModuleInfoWindow(PelnoviaGUI mdGUI,
                          Frame parentFrame,
                          FeatureModule module)
  {
    super(mdGUI, parentFrame, mdGUI.getStr("ext_info"), true);
    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(new EmptyBorder(10, 10, 10, 10));

    JTextPanel descArea = new JTextPanel(module.getDescription());

    // Row counter. A label is placed at y and its value advances it, then each spacer advances it
    // again.
    int y = 0;

    // The title label spans both columns at the top.
    p.add(new JLabel(mdGUI.getStr("ext_info"), SwingConstants.CENTER), AwtUtil.getConstraints(0, y++, 1, 1, 2, 1, true, true));
    p.add(new JLabel(" ", SwingConstants.CENTER), AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true));

    p.add(new JLabel(UiUtil.getLabelText(mdGUI, "name"), SwingConstants.RIGHT), AwtUtil.getConstraints(0, y, 1, 0, 1, 1, true, true));
    p.add(new JLabel(module.getDisplayName(), SwingConstants.LEFT), AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true));
    p.add(new JLabel(" ", SwingConstants.CENTER), AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true));

    p.add(new JLabel(UiUtil.getLabelText(mdGUI, "build"), SwingConstants.RIGHT), AwtUtil.getConstraints(0, y, 1, 0, 1, 1, true, true));
    // The build number is turned into text by string concatenation.
    p.add(new JLabel(""+module.getBuild(), SwingConstants.LEFT), AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true));
    p.add(new JLabel(" ", SwingConstants.CENTER), AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true));

    p.add(new JLabel(UiUtil.getLabelText(mdGUI, "vendor"), SwingConstants.RIGHT), AwtUtil.getConstraints(0, y, 1, 0, 1, 1, true, true));
    p.add(new JLabel(module.getVendor(), SwingConstants.LEFT), AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true));
    p.add(new JLabel(" ", SwingConstants.CENTER), AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true));

    p.add(new JLabel(UiUtil.getLabelText(mdGUI, "vendor_url"), SwingConstants.RIGHT), AwtUtil.getConstraints(0, y, 1, 0, 1, 1, true, true));
    p.add(new JLabel(module.getVendorURL(), SwingConstants.LEFT), AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true));
    p.add(new JLabel(" ", SwingConstants.CENTER), AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true));

    // The label and the description area are anchored to the top, so the label lines up with the
    // first line of a long description.
    p.add(new JLabel(UiUtil.getLabelText(mdGUI, "desc"), SwingConstants.RIGHT), AwtUtil.getConstraints(0, y, 1, 0, 1, 1, true, true, GridBagConstraints.NORTH));
    p.add(descArea, AwtUtil.getConstraints(1, y++, 1, 1, 1, 2, true, true, GridBagConstraints.NORTH));
    // An extra row is skipped below the description area before the last spacer and the button
    // panel.
    y++;
    p.add(new JLabel(" ", SwingConstants.CENTER), AwtUtil.getConstraints(1, y++, 1, 1, 1, 1, true, true));
    // The OK button panel sits on the final row across both columns.
    p.add(new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK), AwtUtil.getConstraints(0, y, 1, 0, 2, 1, true, true));

    getContentPane().add(p);

    AwtUtil.setupWindow(this, parentFrame);
  }

  @Override
  public void buttonPressed(int buttonNum) {
    // Every button closes the dialog at once.
    goAwayNow();
  }
}
