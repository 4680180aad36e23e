/*
 * Shows the book's memorized report specs of one type in a list and lets the user edit, rename or
 * delete them, or run the selected one. The list is rebuilt from the book's memorized items when
 * this object is built and whenever the book reports an added, removed or modified spec, because
 * the constructor registers this object as a listener; goneAway must be called to unregister it.
 * Each change of selection sets which actions are enabled. Edit, rename, run and the popup menu
 * work from the first selected entry, while delete acts on every selected entry.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.MemorizedItemListener;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.pelnovia.model.UndoableChange;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.ActionContextType;
import com.pelnovia.apps.md.controller.MDActionContext;
import com.pelnovia.apps.md.view.gui.GraphReportGenerator;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.graphtool.ReportComparator;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import org.jetbrains.annotations.Nullable;

public class MemorizedReport
        extends GraphReportGenerator
        implements MemorizedItemListener
{
    private final JList<MemorizedSpecWrapper> reportList;
    /**
     * One model is kept for the life of the view; loadReports empties and refills it rather than
     * creating a new one.
     */
    private final DefaultListModel<MemorizedSpecWrapper> lmReport = new DefaultListModel<>();
    private final MDAction editAction;
    private final MDAction renameAction;
    private final MDAction deleteAction;
    private final ReportComparator specComparator;
    /**
     * Fixed at construction; it decides which specs loadReports keeps and which title getName
     * returns.
     */
    private final ReportSpec.Type specType;

    public MemorizedReport(PelnoviaGUI mdGUI, AccountBook book, ReportSpec.Type specType)
    {
        reportList = new JList<>();
        this.specType = specType;
        this.book = book;
        setGUI(mdGUI);
        specComparator = new ReportComparator(mdGUI.getResources());

        deleteAction = MDAction.make(mdGUI.strings().remove).callback(e -> deleteSelection());
        editAction = MDAction.make(mdGUI.strings().edit).callback(e -> editSelection());
        renameAction = MDAction.make(mdGUI.strings().rename___).callback(e -> editReportName());

        // Keeps the action buttons in step with the selection on every change.
        reportList.addListSelectionListener(e -> selectionWasUpdated());
        reportList.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                // The entry under the pointer is selected before the menu is built, because
                // showPopup reads the current selection. locationToIndex returns the closest cell,
                // so a press below the last row selects that row; passing false avoids scrolling.
                if (AwtUtil.isPopupTrigger(e)) {
                    e.consume();
                    int index = reportList.locationToIndex(e.getPoint());
                    // an empty list has no item under the pointer
                    if (index >= 0) {
                        MemorizedSpecWrapper reportSpecWrapper = reportList.getModel().getElementAt(index);
                        reportList.setSelectedValue(reportSpecWrapper, false);
                    }
                    showPopup(e);
                }
            }

            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Some platforms report the popup trigger on click rather than press, so it is
                // consumed here too, but the menu itself is shown only from mousePressed.
                if (AwtUtil.isPopupTrigger(e)) {
                    e.consume();
                }
            }
        });

        // Sets the starting enabled state while the list is still empty, so all three actions
        // start disabled.
        selectionWasUpdated();
        // Registered before the first load, so a later change to the memorized items arrives as a
        // reload.
        book.getMemorizedItems().addListener(this);

        loadReports();
    }

    private void showPopup(MouseEvent evt)
    {
        MemorizedSpecWrapper rsWrapper = reportList.getSelectedValue();
        if (rsWrapper==null) return;
        ReportSpec rs = rsWrapper.spec;
        // The context carries only the first selected spec, even when several are selected.
        MDActionContext context = new MDActionContext(mdGUI, ActionContextType.report, List.of(rs), (Component) evt.getSource());
        JPopupMenu popupMenu = mdGUI.getActions().buildContextMenu(context);
        popupMenu.show((Component) evt.getSource(), evt.getX(), evt.getY());
    }

    private void selectionWasUpdated()
    {
        List<MemorizedSpecWrapper> selection = reportList.getSelectedValuesList();
        MemorizedSpecWrapper firstItem = !selection.isEmpty() ? selection.get(0) : null;
        // A spec whose getReportGenerator is null cannot be opened, so edit and rename stay off
        // for it, but delete still works.
        boolean isUnknown = (firstItem != null) && (firstItem.spec.getReportGenerator()==null);

        // Edit and rename need exactly one selection, while delete works on one or many.
        editAction.setEnabled( (selection.size() == 1) && !isUnknown);
        renameAction.setEnabled( (selection.size() == 1) && !isUnknown);
        deleteAction.setEnabled( !selection.isEmpty());
    }

    @Override
    public String getName()
    {
        return (specType == ReportSpec.Type.TEXT ? mdGUI.strings().memorized_reports : mdGUI.strings().memorized_graphs);
    }

    private void loadReports()
    {
        lmReport.removeAllElements();

        boolean isGraph = specType == ReportSpec.Type.GRAPH;

        // Only memorized specs are kept. A GRAPH list matches the type exactly, while any other
        // list type also takes specs whose report type is null, so untyped specs show up there.
        Stream<ReportSpec> stream = book.getMemorizedItems().streamItems(true).filter(ReportSpec::isMemorized);
        if (isGraph) stream = stream.filter( spec -> spec.getReportType() == specType);
        else stream = stream.filter( spec -> spec.getReportType() == specType || spec.getReportType() == null);

        // Specs are sorted with specComparator before wrapping, so list order is the comparator's
        // order.
        lmReport.addAll(
                stream.sorted(specComparator).map(it -> new MemorizedSpecWrapper(mdGUI,it)).toList()
        );
        reportList.setModel(lmReport);
    }

    @Override
    protected synchronized JPanel getConfigPanel(boolean reset)
    {
        // The panel is built once and the cached one is returned unless a reset is asked for.
        if(!reset && configPanel != null)
            return configPanel;
        setupConfigPanel(reset);

        // The list spans four rows beside three buttons stacked in column one; the strut in row
        // three takes the spare height so the buttons stay at the top.
        configPanel.add(new JScrollPane(reportList), GridC.getc(0, 0).wxy(1, 1).fillboth().insets(10, 10, 10, 10).rowspan(4));
        configPanel.add(new JButton(editAction), GridC.getc(1, 0).fillx().insets(10, 0, 0, 10));
        configPanel.add(new JButton(renameAction), GridC.getc(1, 1).fillx().insets(10, 0, 0, 10));
        configPanel.add(new JButton(deleteAction), GridC.getc(1, 2).fillx().insets(10, 0, 0, 10));
        configPanel.add(Box.createVerticalStrut(10), GridC.getc(1, 3).wy(1));
        return configPanel;
    }

    @Override
    public void setParameters(SyncRecord settings)
    {
        // The settings are not read; this only makes sure the panel exists.
        getConfigPanel();
    }

    @Override
    public ReportSpec.Type getType()
    {
        return specType;
    }

    /**
     * Returns null when nothing is selected or the spec has no generator, so callers treat both as
     * nothing to do.
     */
    private GraphReportGenerator getSelectedGenerator()
    {
        ReportSpec spec = getSelectedSpec();
        if(spec == null)
            return null;
        ReportSpec.ReportGenerator repgen = spec.getReportGenerator();
        if(repgen == null)
            return null;
        return GraphReportGenerator.getGenerator(spec, mdGUI);
    }

    private ReportSpec getSelectedSpec()
    {
        MemorizedSpecWrapper selection = reportList.getSelectedValue();
        if(selection == null)
            return null;
        return selection.spec;
    }

    @Override
    public Object generate()
    {
        // Returns null when no runnable spec is selected or its generator has no info. When the
        // built object is a Report, its title comes from the info's resource string and it keeps a
        // link to its generator; any other result is returned as it is.
        loadSettingsFromPreferences();
        GraphReportGenerator repgen = getSelectedGenerator();
        if(repgen == null)
            return null;
        if(repgen.getInfo() == null)
            return null;

        setInfo(repgen.getInfo());
        Object grObj = repgen.buildIt();
        if(grObj instanceof com.pelnovia.apps.md.view.gui.reporttool.Report) {
            com.pelnovia.apps.md.view.gui.reporttool.Report report = (com.pelnovia.apps.md.view.gui.reporttool.Report) grObj;
            report.setTitle(mdGUI.getResources().getString(repgen.getInfo()));
            report.setGenerator(repgen);
        }
        return grObj;
    }

    public String getSelectedItemName()
    {
        ReportSpec spec = getSelectedSpec();
        if(spec == null)
            return null;
        return mdGUI.getResources().getString(spec);
    }


    public void editSelection()
    {
        // Does nothing when getSelectedGenerator returns null, so specs with no generator cannot
        // be opened.
        GraphReportGenerator repGen = getSelectedGenerator();
        if(repGen == null)
            return;
        BuildOneReportWindow win = new BuildOneReportWindow(mdGUI, null, repGen, null);
        win.setVisible(true);
    }

    private void deleteSelection()
    {
        // All selected specs are removed after a single confirmation, and the deletions go into
        // one UndoableChange, so one undo restores them all.
        List<ReportSpec> selectedSpecs = reportList.getSelectedValuesList().stream().map( wrapper -> wrapper.spec).toList();
        if(selectedSpecs.size()>0 && mdGUI.askQuestion(configPanel, mdGUI.strings().delete_mem_report_q)) {
            UndoableChange change = new UndoableChange();
            for (ReportSpec spec : selectedSpecs) {
                change.finishDeletion(spec);
            }
            mdGUI.getUndoManager().recordChange(change);
        }
    }

    public void editReportName()
    {
        ReportSpec spec = getSelectedSpec();
        if (spec == null) return;
        // The prompt shows and pre-fills the stripped name; a blank answer or the same name leaves
        // the spec untouched.
        String oldName = GraphReportUtil.getStrippedMemorizedName(mdGUI, spec.getName());
        String newName = JOptionPane.showInputDialog(mdGUI.strings().enter_rpt_name + ":\n\n  " + oldName + "\n", oldName); //$NON-NLS-1$
        if(StringUtils.isBlank(newName))
            return;
        if(newName.equals(oldName))
            return;
        spec.setName(newName);
        // syncItem stores the rename. Afterwards the loop looks for a model entry that equals the
        // spec and selects it again without scrolling.
        spec.syncItem();
        for(Object updatedInfo : lmReport.toArray()) {
            if (updatedInfo.equals(spec)) {
                reportList.setSelectedValue(updatedInfo, false);
                break;
            }
        }
    }

    @Override
    public void goneAway()
    {
        // Must be called when this view is discarded, or the book keeps notifying it.
        book.getMemorizedItems().removeListener(this);
    }

    /**
     * Every add, remove or modify rebuilds the whole list rather than patching one entry; the spec
     * argument is not used.
     */
    @Override
    public void memorizedReportAdded(@Nullable ReportSpec spec)
    {
        loadReports();
    }

    @Override
    public void memorizedReportRemoved(@Nullable ReportSpec spec)
    {
        loadReports();
    }

    @Override
    public void memorizedReportModified(@Nullable ReportSpec spec)
    {
        loadReports();
    }
}
