/*
 * Runs the dialog where the user picks a graph or report type, adjusts its settings and builds it.
 * The constructor makes one generator per built-in report kind plus the memorized graph and
 * memorized report generators. It sorts them and lists them, and gives each one a settings card.
 * Choosing a list entry calls reportSelected, which sets currentGenerator. The reset, orientation
 * and go controls all act on that generator. The go button builds the output and opens it in its
 * own graph or report window. goneAway stops the account listening and passes goneAway on to every
 * non-null generator.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.pelnovia.apps.md.view.gui.graphtool.GraphGenerator;
import com.pelnovia.apps.md.view.gui.graphtool.GraphSet;
import com.pelnovia.apps.md.view.gui.graphtool.MemorizedGraph;
import com.pelnovia.apps.md.view.gui.graphtool.ShowGraphWindow;
import com.pelnovia.apps.md.view.gui.reporttool.MemorizedReport;
import com.pelnovia.apps.md.view.gui.reporttool.Report;
import com.pelnovia.apps.md.view.gui.reporttool.Report2;
import com.pelnovia.apps.md.view.gui.reporttool.ReportGenerator;
import com.pelnovia.apps.md.view.gui.reporttool.ShowReportWindow;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class GraphReportWindow
	extends SecondaryDialog
	implements ActionListener, AccountListener
{
	private AccountBook book = null;
	/**
	 * Holds every generator this window offers; the list, the settings cards and goneAway all walk
	 * this collection.
	 */
	private ArrayList<GraphReportGenerator> generators = new ArrayList<GraphReportGenerator>();
	private JList reportList;
	private CardLayout settingsCard;
	private JPanel settingsPanel;

	
	private JButton resetButton;
	private JButton goButton;
	private JCheckBox _orientationBox;
	
	/**
	 * The generator whose settings are shown and which reset, go and the orientation box act on;
	 * reportSelected sets it.
	 */
	private GraphReportGenerator currentGenerator = null;
	
	/** Creates a new instance of GraphReportWindow */
	public GraphReportWindow(AccountBook book, PelnoviaGUI anMDGUI, Frame parent) {
		// Builds a non-modal dialog titled with the report window string.
		super(anMDGUI, parent, anMDGUI.getStr("report_win_title"), false);
		this.book = book;
		
		JPanel p = new JPanel(new GridBagLayout());
		
		// create a generator for each of the built-in report types
		for (ReportSpec.ReportGenerator repgen : ReportSpec.ReportGenerator.values()) {
			ReportSpec reportInfo = new ReportSpec(book, null, repgen);
			// GraphGenerator picks the concrete generator for each spec, and its display name is
			// then written back into the spec.
			GraphReportGenerator reportGen = GraphGenerator.getGenerator(reportInfo, mdGUI);
			reportInfo.setName(reportGen.getName());
			generators.add(reportGen);
		}
		// we also add the generators for the Memorized Graph and Memorized Report items
		generators.add(new MemorizedGraph(mdGUI, book));
		generators.add(new MemorizedReport(mdGUI, book, ReportSpec.Type.TEXT));
		
		resetButton = new JButton(mdGUI.getStr("reset"));
		resetButton.addActionListener(this);
		
		goButton = new JButton(mdGUI.getStr("gen_graph_report"));
		goButton.addActionListener(this);
		
		_orientationBox = new JCheckBox(mdGUI.getStr("report_landscape"), false);
		_orientationBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				// The landscape setting only exists on ReportGenerator, so graph generators ignore
				// the checkbox.
				if(!(currentGenerator instanceof ReportGenerator)) {
					return;
				}
				ReportGenerator reportGenerator = (ReportGenerator) currentGenerator;
				boolean isLandscape = event.getStateChange() == ItemEvent.SELECTED;
				reportGenerator.setLandscape(isLandscape);
			}
		});
		
		// sort graphs first, then alphabetically by name
		Collections.sort(generators, comparator);
		
		// The list renders with this class's renderer, which adds a graph or report icon to each
		// entry.
		GRListRenderer cellRenderer = new GRListRenderer();
       cellRenderer.setBackground(mdGUI.getColors().listBackground);
		cellRenderer.setBorder(BorderFactory.createEmptyBorder(3,6,3,6));
		// The list is filled from a snapshot array of the already sorted generators, so the list
		// order is the comparator order.
		reportList = new JList(generators.toArray());
		reportList.setBackground(mdGUI.getColors().listBackground);
		reportList.setCellRenderer(cellRenderer);
		reportList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		// Each settings card is keyed by the generator's getClassName, and reportSelected shows
		// cards by that key, so each generator needs its own distinct key.
		settingsCard = new CardLayout(0,0);
		settingsPanel = new JPanel(settingsCard);
		for(GraphReportGenerator generator : generators) {
		   if(generator != null) {
		      settingsPanel.add(generator.getConfigPanel(), generator.getClassName());
		   }
		}

		settingsPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

		JScrollPane listPane = new JScrollPane(reportList,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// The list fills its cell vertically, and the 240-pixel strut added to the same cell fixes
		// the column's minimum width.
		p.add(listPane, GridC.getc(0, 0).wy(1).fillboth());
		// give a fixed size to the list
		p.add(Box.createHorizontalStrut(240), GridC.getc(0, 0));
		
		JPanel rightPanel = new JPanel(new BorderLayout());
		rightPanel.add(settingsPanel, BorderLayout.CENTER);
		rightPanel.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
		
		JPanel bp = new JPanel(new GridBagLayout());
		int x = 0;
		// The x++ sequence lays out reset, orientation, a stretching strut and go, so the strut
		// pushes the go button to the right edge.
		bp.add(resetButton, GridC.getc(x++, 0).insets(0,6,0,0));
		bp.add(_orientationBox, GridC.getc(x++, 0).insets(0, 6, 0, 0));
		bp.add(Box.createHorizontalStrut(10), GridC.getc(x++,0).wx(1.0F).fillx());
		bp.add(goButton, GridC.getc(x++, 0).insets(0, 6, 0, 0));
		rightPanel.add(bp, BorderLayout.SOUTH);
		
		p.add(rightPanel,
				GridC.getc(1, 0).wxy(1, 1).fillboth());
		
		getContentPane().add(p);
		
		// Restores the saved size and location under these keys, using 870x576 when none is
		// stored.
		setRememberSizeLocationKeys("gui.graph_rep_sel_size", "gui.graph_rep_sel_location", new Dimension(870, 576));
		
		// auto-select the first one
		reportList.setSelectedIndex(0);
		
		// show the config panel for the currently selected generator
		reportSelected();
		
		// This listener is added after the first entry is selected, which is why reportSelected is
		// called by hand just above. Adjusting events are skipped so a mouse drag triggers one
		// update, not several.
		reportList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if(e.getValueIsAdjusting()) {
					return;
				}
				reportSelected();
			}
		});
		
		// Registers for account events; goneAway unregisters it.
		book.addAccountListener(this);
	}
	
	/**
	 * Puts graphs before reports, then orders by name with case-sensitive String.compareTo.
	 * Example: a graph named "Net Worth" sorts before a report named "Budget". Two reports
	 * "Budget" and "Assets" sort as "Assets" then "Budget". As an instance field it is set before
	 * the constructor body runs, so the sort there can use it.
	 */
	private Comparator<GraphReportGenerator> comparator
		= new Comparator<GraphReportGenerator>()
	{
		@Override
		public int compare(GraphReportGenerator o1, GraphReportGenerator o2) {
			if(o1.isGraph() && !o2.isGraph()) {
				return -1;
			}
			if(o2.isGraph() && !o1.isGraph()) {
				return 1;
			}
			return o1.getName().compareTo(o2.getName());
		}
	};
	
	public String getWindowName() {
		return mdGUI.getStr("report_win_title");
	}
	
	/**
	 * Handles only the go and reset buttons; the orientation box has its own item listener.
	 */
	public void actionPerformed(ActionEvent evt) {
		Object src = evt.getSource();
		if(src == goButton) {
		   // get the memorized item's name, if there is any selected
		   String memorizedName;
		   if(currentGenerator instanceof MemorizedGraph) {
		      memorizedName = ((MemorizedGraph) currentGenerator).getSelectedItemName(); 
		   } else if(currentGenerator instanceof MemorizedReport) {
		      memorizedName = ((MemorizedReport) currentGenerator).getSelectedItemName();
		   } else {
		      memorizedName = null;
		   }
		   build(memorizedName);
		} else if(src == resetButton) {
			// Passes null to the current generator's setParameters, then re-lays-out the settings
			// cards so any changed controls show.
			currentGenerator.setParameters(null);
			settingsPanel.validate();
		}
	}
	
	public void goneAway() {
		book.removeAccountListener(this);
		for (GraphReportGenerator generator : generators) {
		   if(generator != null) {
		      generator.goneAway();
		   }
		}
	}
	
	/**
	 * Reads the list selection. If the selection is empty, it falls back to the previous generator
	 * and reselects it without scrolling. It then shows that generator's card and sets the window
	 * title.
	 */
	private void reportSelected() {
		GraphReportGenerator gen = (GraphReportGenerator) reportList.getSelectedValue();
		if(gen == null) {
			gen = currentGenerator;
			reportList.setSelectedValue(gen, false);
		}
		if(gen != null) {
			currentGenerator = gen;
			settingsCard.show(settingsPanel, gen.getClassName());
			setTitle( UiUtil.getLabelText(mdGUI,"report")  + gen.getName());
		}
		
		// The landscape box shows only for report generators other than memorized reports. Setting
		// its checked state to the generator's default fires the item listener when the state
		// changes, which passes that default to setLandscape.
		boolean orientationVisible = currentGenerator instanceof ReportGenerator &&
		!(currentGenerator instanceof MemorizedReport);
		_orientationBox.setVisible(orientationVisible);

		if(orientationVisible){
			_orientationBox.setSelected(((ReportGenerator)currentGenerator).getDefaultLandscape());
		}
	}
	
	private GraphReportGenerator getSelectedGenerator() {
		return currentGenerator;
	}
	
	/**
	 * Turns the generator's buildIt result into a window. An old-style Report is first converted,
	 * and a null result stops the build. A GraphSet opens a graph window and a Report2 opens a
	 * report window. Any other result opens nothing.
	 */
	private void build(String memorizedName) {
		GraphReportGenerator generator = getSelectedGenerator();
		if(generator == null) {
			return;
		}
		Object grObj = generator.buildIt();
		if(grObj instanceof Report) {
			grObj = ((Report)grObj).convertToNewReport();
		}
		if(grObj == null) {
			return;
		}
		if(grObj instanceof GraphSet) {
			ShowGraphWindow graphWin = new ShowGraphWindow(mdGUI, (Frame)getParent(), generator.getInfo());
			graphWin.setGraph((GraphSet)grObj);
			graphWin.setVisible(true);
		} else if(grObj instanceof Report2) {
			Report2 report = (Report2)grObj;
			// A report may name its own generator, and that generator's info is used for the
			// report window; otherwise the selected generator's info is used.
			GraphReportGenerator reportGenerator = report.getGenerator();
			if(reportGenerator == null) {
				reportGenerator = generator;
			}
			ShowReportWindow reportWin = new ShowReportWindow(mdGUI, (Frame)getParent(), reportGenerator.getInfo(), report);
			reportWin.setVisible(true);
			reportWin.requestFocusInWindow();
		}
	}
	
	// --- account listener methods ---
	
	public void accountModified(Account account) {
	   // refresh the config panels of all generators
	   for(GraphReportGenerator generator : generators) {
	      generator.getConfigPanel();
	   }
	}
	
	public void accountBalanceChanged(Account account) {
		// do nothing
	}
	
	public void accountDeleted(Account parentAccount, Account deletedAccount) {
		// do nothing
	}
	
	public void accountAdded(Account parentAccount, Account newAccount) {
		// do nothing
	}

	// --------------------------------------------------------------------------------------
	private Border emptyBorder = BorderFactory.createEmptyBorder(3, 8, 3, 8);
	
	/**
	 * Each call to the superclass sets its own border, so emptyBorder is reapplied afterwards
	 * every time.
	 */
	private class GRListRenderer extends DefaultListCellRenderer {
		
		public Component getListCellRendererComponent(JList list,
				Object value, int index, boolean isSelected, boolean cellHasFocus) {
			Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			GraphReportGenerator gen = (GraphReportGenerator)value;
			if(c instanceof JComponent) {
				((JComponent)c).setBorder(emptyBorder);
			}
			// Graphs get the graph glyph and reports the report glyph. The glyph is white on a
			// selected row and otherwise takes the graph or report tint colour.
			Icon icon = mdGUI.getImages().getIconWithColor(gen.isGraph()?"/com/pelnovia/apps/md/view/gui/glyphs/glyph_graphs.png":"/com/pelnovia/apps/md/view/gui/glyphs/glyph_reports.png",
					isSelected?Color.white:(gen.isGraph()?mdGUI.getColors().graphIconTint:mdGUI.getColors().reportIconTint));
			setIcon(icon);
			return c;
		}
		
	}

}
