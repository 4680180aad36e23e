/*
 * Shows a GraphSet in a GraphViewer inside a dialog with print, save, memorize, copy and done
 * buttons. The dialog listens to all five buttons and branches on the event source. Memorize and
 * copy stay disabled until setGraph receives a non-null graph, and memorize rebuilds a ReportSpec
 * from the graph's stored settings. goneAway tears down the viewer and the dialog's components.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class ShowGraphWindow
extends SecondaryDialog
implements ActionListener
{
    private final JButton doneButton;
    private final JButton printButton;
    private final JButton saveButton;
    private final JButton memorizeButton;
    private final JButton copyButton;
    
    private GraphViewer viewer = null;
    /**
     * Replaced after a successful memorize, so a later memorize starts from the saved spec.
     */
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
    	int x = 0;
    	bp.add(printButton, GridC.getc(x++, 0));
    	bp.add(saveButton, GridC.getc(x++, 0).leftInset(10));
    	bp.add(memorizeButton, GridC.getc(x++, 0).leftInset(10));
    	bp.add(copyButton, GridC.getc(x++, 0).leftInset(10));
    	// The strut takes all spare width, which pushes the Done button to the right end of the
    	// row.
    	bp.add(Box.createHorizontalStrut(20), GridC.getc(x++, 0).wx(1).fillx());
    	bp.add(doneButton, GridC.getc(x++, 0));
    	p.add(bp, BorderLayout.SOUTH);
        doneButton.addActionListener(this);
        saveButton.addActionListener(this);
        printButton.addActionListener(this);
        memorizeButton.addActionListener(this);
        copyButton.addActionListener(this);
        
        getContentPane().add(p);
        // Closing with the window control does nothing by default, while window-closing events
        // stay enabled for the dialog to handle.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        enableEvents(WindowEvent.WINDOW_CLOSING);
		setRememberSizeLocationKeys("gui.graph_size", "gui.graph_location");
	}
	
	/**
	 * A null graph is still passed to the viewer, disables memorize and copy, and leaves the title
	 * unchanged.
	 */
	public void setGraph(GraphSet graphs) {
		viewer.setGraph(graphs);
		memorizeButton.setEnabled(graphs != null);
		copyButton.setEnabled(graphs != null);
		if (graphs != null) {
			setTitle(graphs.getTitle());
		}
	}
	
	
	///////////////////////////////////////////////////
	// Action Listener methods
	///////////////////////////////////////////////////

    public void actionPerformed(ActionEvent evt) {
    	Object src = evt.getSource();
        if (src == doneButton) {
        	goAwayNow();
        }
        else if (src == printButton) {
        	GraphReportUtil.printGraph(mdGUI, viewer);
        }
        else if (src == saveButton) {
        	GraphReportUtil.saveGraph(mdGUI, viewer);
        }
        else if (src == memorizeButton) {
            // With a generator, a fresh spec is built from the generator and the parameters stored
            // in the shown graph. The graph cannot be null here because this button is enabled
            // only after a non-null setGraph. The name is copied, and if it is blank and the spec
            // is not memorized it falls back to a resource string for the spec. Without a
            // generator, info itself is memorized.
            ReportSpec.ReportGenerator generator =
                info.getReportGenerator();
            ReportSpec memorisedReportSpec;
            if (generator != null) {
                memorisedReportSpec = new ReportSpec(info.getBook());
                memorisedReportSpec.setReportGenerator(generator);
                memorisedReportSpec.setReportParameters(viewer.getGraphSet().getSettings());
                memorisedReportSpec.setName(info.getName());
                if (StringUtils.isBlank(memorisedReportSpec.getName())
                        && !memorisedReportSpec.isMemorized())
                {
                    memorisedReportSpec.setName(mdGUI.getResources().getString(memorisedReportSpec));
                }
            } else {
                memorisedReportSpec = info;
            }

            ReportSpec newInfo =
                GraphReportUtil.memorize(mdGUI, this, memorisedReportSpec);
            // A null result means nothing was saved, so the previous info is kept.
            if (newInfo != null) {
                info = newInfo;
            }
        }
        else if (src == copyButton) {
        	GraphReportUtil.copyGraph(mdGUI, viewer);
        }
    }
	
	/**
	 * Runs the superclass cleanup, then the viewer's, then removes all components from the dialog.
	 */
	public void goneAway() {
        super.goneAway();
        GraphViewer gv = viewer;
        if (gv != null) {
        	gv.goneAway();
        }
    	removeAll();
	} 
 }
