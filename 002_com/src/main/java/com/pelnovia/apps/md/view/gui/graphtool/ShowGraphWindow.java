/*
 * A dialog that shows a GraphSet in a GraphViewer, with print, save, memorize, copy and done
 * buttons all routed to one actionPerformed that dispatches on the event source. Memorize and copy
 * stay disabled until setGraph receives a non-null graph. Memorizing replaces the held spec
 * whenever a new spec comes back, so a later memorize starts from the latest one. The Swing
 * default close action is turned off; Done closes the window through goAwayNow.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.zaltaria.pelnovia.model.ReportSpec;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

public class ShowGraphWindow extends SecondaryDialog implements ActionListener {
    private JButton doneButton;
    private JButton printButton;
    private JButton saveButton;
    private JButton memorizeButton;
    private JButton copyButton;
    private GraphViewer viewer = null;
    private ReportSpec info;

    public ShowGraphWindow(PelnoviaGUI mdGUI, Frame parent, ReportSpec info) {
        super(mdGUI, parent, mdGUI.getStr("graph"), false);
        this.info = info;

        doneButton = new JButton(mdGUI.getStr("done"));
        printButton = new JButton(mdGUI.getStr("graph_print"));
        saveButton = new JButton(mdGUI.getStr("graph_save"));
        memorizeButton = new JButton(mdGUI.getStr("graph_memorize"));
        memorizeButton.setEnabled(false);
        copyButton = new JButton(mdGUI.getStr("edit_copy"));
        copyButton.setEnabled(false);

        JPanel p = new JPanel(new BorderLayout());
        viewer = new GraphViewer(mdGUI);
        p.add(viewer, BorderLayout.CENTER);

        JPanel bp = new JPanel(new GridBagLayout());
        bp.setBorder(new EmptyBorder(10, 10, 10, 10));

        // x advances for each component, so everything sits in one row. Only the strut has
        // horizontal weight, which pushes Done to the right end.
        int x = 0;
        bp.add(printButton, AwtUtil.getConstraints(x++, 0, 0.0f, 0.0f, 1, 1, true, true));
        bp.add(saveButton, AwtUtil.getConstraints(x++, 0, 0.0f, 0.0f, 1, 1, true, true));
        bp.add(memorizeButton, AwtUtil.getConstraints(x++, 0, 0.0f, 0.0f, 1, 1, true, true));
        bp.add(copyButton, AwtUtil.getConstraints(x++, 0, 0.0f, 0.0f, 1, 1, true, true));
        bp.add(Box.createHorizontalStrut(20), AwtUtil.getConstraints(x++, 0, 1.0f, 0.0f, 1, 1, true, true));
        bp.add(doneButton, AwtUtil.getConstraints(x++, 0, 0.0f, 0.0f, 1, 1, true, true));

        p.add(bp, BorderLayout.SOUTH);

        doneButton.addActionListener(this);
        saveButton.addActionListener(this);
        printButton.addActionListener(this);
        memorizeButton.addActionListener(this);
        copyButton.addActionListener(this);
        getContentPane().add(p);

        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        enableEvents(201L);

        // The dialog's size and location are remembered under these two keys.
        setRememberSizeLocationKeys("gui.graph_size", "gui.graph_location");
    }

    /**
     * A null graph disables memorize and copy and leaves the current title in place.
     */
    public void setGraph(GraphSet graphs) {
        viewer.setGraph(graphs);
        memorizeButton.setEnabled(graphs != null);
        copyButton.setEnabled(graphs != null);
        if (graphs != null) {
            setTitle(graphs.getTitle());
        }
    }

    public void actionPerformed(ActionEvent evt) {
        Object src = evt.getSource();
        if (src == doneButton) {
            goAwayNow();
        } else if (src == printButton) {
            GraphReportUtil.printGraph(mdGUI, viewer);
        } else if (src == saveButton) {
            GraphReportUtil.saveGraph(mdGUI, viewer);
        } else if (src == memorizeButton) {
            ReportSpec newInfo = GraphReportUtil.memorize(mdGUI, this, info);
            // A null result keeps the previous spec.
            if (newInfo != null) {
                info = newInfo;
            }
        } else if (src == copyButton) {
            GraphReportUtil.copyGraph(mdGUI, viewer);
        }
    }
}
