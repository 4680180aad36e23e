/*
 * Shows an undecorated, fixed-size pop-up dialog holding a ColorSelectControl that edits a private
 * copy of the given HSL model, so the caller's model changes only when a choice is applied. A left
 * click on the preview applies the color and closes the pop-up, while losing focus closes it
 * without applying unless the control is showing its color pick. Each close reports a "Closed"
 * property change whose new value tells whether the color was applied.
 */
package com.pelnovia.apps.md.view.gui.budgetbars;

import com.pelnovia.apps.md.view.gui.budgetbars.model.HSLColorSelectModel;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.util.BasePropertyChangeReporter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Presents the user with a small pop-up control that combines HSL (hue/sat/lum)
 * and RGB (Red/Green/Blue) color selection into a unified interface in order
 * to choose and set the sections colors manually.
 */
class ColorSelector extends BasePropertyChangeReporter {
  private final JDialog _window;
  private final Component _parent;
  private final ColorSelectControl _chooser;
  private final HSLColorSelectModel _model;

  ColorSelector(final Component parent, final HSLColorSelectModel model,
      final MDResourceProvider resources) {
    _model = model;
    _parent = parent;
    
    // The dialog is owned by the window that contains the parent: a frame owner is used directly,
    // and any other ancestor is cast to a dialog.
    final Window parentWindow = SwingUtilities.getWindowAncestor(_parent);
    if (parentWindow instanceof JFrame) _window = new JDialog((JFrame)parentWindow);
    else _window = new JDialog((JDialog)parentWindow);
    
    // Seeding the control with a fresh model built from the current color keeps edits off _model
    // until close(true) copies them back.
    _chooser = new ColorSelectControl(new HSLColorSelectModel(_model.toColor()), resources);
    
    _chooser.addPreviewMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent event) {
        if (SwingUtilities.isLeftMouseButton(event)) {
          close(true);
        }
      }
    });
    
    final JPanel panel = (JPanel)_window.getContentPane();
    panel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
    panel.setLayout(new BorderLayout());
    panel.add(_chooser, BorderLayout.CENTER);
    _window.setResizable(false);
    _window.setUndecorated(true);
    
    _window.addWindowFocusListener(new WindowAdapter() {
      // While the control's color pick is showing, focus moving to it must not dismiss this
      // pop-up.
      @Override public void windowLostFocus(final WindowEvent event) { if (!_chooser.showingColorPick()) close(false); }
    });
  }
  
  public void show() {
    _window.setSize(400, 70);
    _window.setLocationRelativeTo(_parent);
    _window.setVisible(true);
  }
  
  void close(boolean apply) {
    final Color c = _chooser.getSelectedColor();
    // A null selection leaves the model unchanged even when applying.
    if (apply && c != null) _model.fromColor(c);
    if (_window.isShowing()) _window.setVisible(false);
    
    // Old and new values always differ (false to true when applied, true to false when not), so
    // listeners are notified on every close.
    _eventNotify.firePropertyChange("Closed", !apply, apply);
  }
}
