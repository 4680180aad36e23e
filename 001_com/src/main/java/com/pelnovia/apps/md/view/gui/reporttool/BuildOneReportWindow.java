/*
 * Builds a dialog that shows a generator's configuration panel above OK, Cancel and Reset buttons,
 * plus a landscape checkbox when the generator is a ReportGenerator. With an outside result
 * listener, OK and Cancel are only forwarded to it before the dialog closes. Without one, OK runs
 * the generator and opens a graph or report window for the result, leaving the dialog open, and
 * closing the dialog tells the generator it is gone. Reset clears the generator's parameters and
 * brings the checkbox back in line with the generator.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.util.AppDebug;
import com.pelnovia.apps.md.view.gui.GraphReportGenerator;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.apps.md.view.gui.graphtool.GraphSet;
import com.pelnovia.apps.md.view.gui.graphtool.ShowGraphWindow;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Dialog for configuring and building a single report or graph.
 */
public class BuildOneReportWindow extends SecondaryDialog
        implements OKButtonListener {

  /**
   * When null, the dialog builds and shows the output itself on OK; when set, OK and Cancel are
   * only passed on to it.
   */
  private final OKButtonListener _resultListener;
  private GraphReportGenerator generator;

  public BuildOneReportWindow(PelnoviaGUI mdGUI, Frame parent, GraphReportGenerator theGenerator,
                              OKButtonListener listener) {
    super(mdGUI, parent, theGenerator.getName(), false);
    generator = theGenerator;
    _resultListener = listener;

    // set up the contents
    JPanel p = new JPanel(new BorderLayout());
    p.setBorder(new EmptyBorder(8, 10, 8, 10));
    JPanel settingsPanel = new JPanel(new BorderLayout());
    settingsPanel.add(generator.getConfigPanel(), BorderLayout.CENTER);
    settingsPanel.setBorder(new EmptyBorder(0, 0, 8, 0));
    p.add(settingsPanel, BorderLayout.CENTER);
    OKButtonPanel buttonPanel = new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL);
    
    JButton resetButton = new JButton(mdGUI.getStr("reset"));
    
    // The checkbox exists only in this branch, so doReset gets a non-null layout only for a
    // ReportGenerator, which its cast depends on.
    if (generator instanceof ReportGenerator) {
      final ReportGenerator reportGenerator = (ReportGenerator)generator;
      boolean landscape = reportGenerator.isLandscape();
      final JCheckBox layout = new JCheckBox(mdGUI.getStr("report_landscape"), landscape);
      layout.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent event) {
	  // Any change other than SELECTED, that is DESELECTED, sets portrait.
	  boolean isLandscape = (event.getStateChange() == ItemEvent.SELECTED);
	  reportGenerator.setLandscape(isLandscape);
        }
      });
      resetButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent event) {
          doReset(generator, settingsPanel, layout);
        }
      });
      buttonPanel.setExtraButtons(new JComponent[]{resetButton, layout});
    } else {
      resetButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent event) {
          doReset(generator, settingsPanel, null);
        }
      });
      buttonPanel.setExtraButtons(new JButton[]{resetButton});  
    }
    
    p.add(buttonPanel, BorderLayout.SOUTH);
    setContentPane(p);
    // 600 by 496 is the size used when no size has been stored under these keys.
    setRememberSizeLocationKeys("gui.one_graph_rep_size", "gui.one_graph_rep_location", new Dimension(600, 496));

  }

  private void doReset(GraphReportGenerator generator, JPanel settingsPanel, JCheckBox layout) {
    // Reset works by passing null to setParameters, then validating the settings panel so the
    // config panel is laid out again.
    generator.setParameters(null);
    settingsPanel.validate();
    if (layout != null) {
      // Reads landscape back from the generator after reset so the checkbox shows it; setSelected
      // fires itemStateChanged only if the state changes, writing the same value back.
      layout.setSelected(((ReportGenerator)generator).isLandscape());
    }
  }

  @Override
  public String getWindowName() {
    return generator.getName();
  }

  @Override
  public void goneAway() {
    // With a result listener set, closing does not call the generator's goneAway.
    if(_resultListener == null) {
      generator.goneAway();
    }
  }

  @Override
  public void buttonPressed(int answerCode) {
    // ANSWER_OK is OK and ANSWER_CANCEL is cancel; any other code is ignored and leaves the dialog open.
    if (answerCode == OKButtonPanel.ANSWER_OK) {
      if(_resultListener != null) {
        _resultListener.buttonPressed(OKButtonPanel.ANSWER_OK);
        // The listener is told first, then the dialog closes.
        goAway();
      } else buildReport();
    } else if (answerCode == OKButtonPanel.ANSWER_CANCEL) {
      if(_resultListener != null) {
        _resultListener.buttonPressed(OKButtonPanel.ANSWER_CANCEL);
      }
      goAway();
    }
  }

  // Builds the output: a GraphSet is shown in a ShowGraphWindow, while a Report
  // or Report2 is shown in a ShowReportWindow.
  private void buildReport() {
    Object grObj = null;
    // If buildIt throws, grObj stays null, so after the error message the else branch below also
    // shows the null-result message.
    try {
      grObj  = generator.buildIt();
    } catch (Exception e) {
      mdGUI.showErrorMessage(AwtUtil.getFrame(this), mdGUI.strings().gen_report_error, e);
      AppDebug.ALL.log(mdGUI.strings().gen_report_error+" '"+ generator.getName()+"'", e);
    }
    if(generator!=null && grObj!=null) {
      if (grObj instanceof GraphSet) {
        final GraphSet graphData = (GraphSet)grObj;
        ShowGraphWindow graphWin = new ShowGraphWindow(mdGUI, AwtUtil.getFrame(this), generator.getInfo());
        graphWin.setGraph(graphData);
        graphWin.setVisible(true);
      } else if (grObj instanceof Report) {
        // A Report is converted to a Report2 so ShowReportWindow always receives a Report2.
        final Report oldReport = (Report)grObj;
        Report2 reportData = oldReport.convertToNewReport();
        new ShowReportWindow(mdGUI, AwtUtil.getFrame(this), generator.getInfo(), reportData).setVisible(true);
      } else if (grObj instanceof Report2) {
        final Report2 reportData = (Report2)grObj;
        new ShowReportWindow(mdGUI, AwtUtil.getFrame(this), generator.getInfo(), reportData).setVisible(true);
      }
    } else {
      mdGUI.showErrorMessage(GraphReportUtil.nullResultMessage(mdGUI, generator));
    }
  }

}
