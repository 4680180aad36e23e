/*
 * Shows a report or graph generator's settings panel in a dialog with OK, cancel and reset
 * buttons. With a result listener, the dialog only forwards OK or cancel to that listener and
 * closes. Without one, OK runs the generator and opens a window for the graph or report it
 * returns, leaving the dialog open for further runs. Report generators also get a landscape
 * checkbox that updates the generator as soon as it is toggled.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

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

public class BuildOneReportWindow extends SecondaryDialog implements OKButtonListener {

    private final OKButtonListener _resultListener;

    private GraphReportGenerator generator;

    /**
     * The dialog title is the generator's name, and the generator's config panel fills the center
     * with an 8-pixel gap above the buttons.
     */
    public BuildOneReportWindow(PelnoviaGUI mdGUI,
            Frame parent, GraphReportGenerator theGenerator, OKButtonListener listener) {
        super(mdGUI, parent, theGenerator.getName(), false);
        generator = theGenerator;
        _resultListener = listener;

        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(new EmptyBorder(8, 10, 8, 10));

        JPanel settingsPanel = new JPanel(new BorderLayout());
        settingsPanel.add(generator.getConfigPanel(), BorderLayout.CENTER);
        settingsPanel.setBorder(new EmptyBorder(0, 0, 8, 0));
        p.add(settingsPanel, BorderLayout.CENTER);

        OKButtonPanel buttonPanel = new OKButtonPanel(mdGUI, this, 3);

        JButton resetButton = new JButton(mdGUI.getStr("reset"));
        // The landscape checkbox, and keeping it in step on reset, apply only to ReportGenerator
        // instances; other generators get the reset button alone.
        if (generator instanceof ReportGenerator) {
            final ReportGenerator reportGenerator = (ReportGenerator) generator;
            boolean landscape = reportGenerator.isLandscape();

            final JCheckBox layout = new JCheckBox(mdGUI.getStr("report_landscape"), landscape);
            layout.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent event) {
                    boolean isLandscape = event.getStateChange() == ItemEvent.SELECTED;
                    reportGenerator.setLandscape(isLandscape);
                }
            });
            resetButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    doReset(generator, settingsPanel, layout);
                }
            });
            buttonPanel.setExtraButtons(new JComponent[] {resetButton, layout});
        } else {
            resetButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    doReset(generator, settingsPanel, null);
                }
            });
            buttonPanel.setExtraButtons(new JButton[] {resetButton});
        }
        p.add(buttonPanel, BorderLayout.SOUTH);

        getContentPane().add(p);

        // 600 by 496 is the default size used together with the remembered size and location keys.
        setRememberSizeLocationKeys("gui.one_graph_rep_size", "gui.one_graph_rep_location", new Dimension(600, 496));
    }

    /**
     * Passes null settings to the generator and revalidates the settings panel so changed controls
     * are laid out again. When a checkbox is given, it re-reads the landscape flag so the checkbox
     * matches the generator after the reset.
     */
    private void doReset(GraphReportGenerator generator, JPanel settingsPanel, JCheckBox layout) {
        generator.setParameters(null);
        settingsPanel.validate();
        if (layout != null) {
            layout.setSelected(((ReportGenerator) generator).isLandscape());
        }
    }

    public String getWindowName() {
        return generator.getName();
    }

    /**
     * The generator is told the window has gone only when no result listener was supplied.
     */
    public void goneAway() {
        if(_resultListener == null) generator.goneAway();
    }

    /**
     * Code 0 is OK and 2 is cancel; any other code is ignored. Cancel always closes the dialog,
     * passing 2 on to the listener if there is one.
     */
    public void buttonPressed(final int answerCode) {
        if(answerCode == 0) {
            // OK
            if(_resultListener != null) {
                _resultListener.buttonPressed(0);
                goAway();
            } else {
                buildReport();
            }
        } else if(answerCode == 2) {
            // cancel
            if(_resultListener != null) _resultListener.buttonPressed(2);
            goAway();
        }
    }

    /**
     * A null result means the generator had nothing to show, so no window opens; results other
     * than GraphSet or Report are also ignored.
     */
    private void buildReport() {
        Object grObj = generator.generate();
        if(grObj == null) return;

        if(grObj instanceof GraphSet) {
            GraphSet graphData = (GraphSet) grObj;
            ShowGraphWindow graphWin = new ShowGraphWindow(mdGUI, AwtUtil.getFrame(this), generator.getInfo());
            graphWin.setGraph(graphData);
            graphWin.setVisible(true);

        } else if(grObj instanceof Report) {
            Report reportData = (Report) grObj;
            ReportGenerator reportGenerator = (ReportGenerator) generator;
            ShowReportWindow reportWin = new ShowReportWindow(
                    mdGUI, AwtUtil.getFrame(this), generator.getInfo(), reportData);
            reportWin.setVisible(true);
        }
    }
}
