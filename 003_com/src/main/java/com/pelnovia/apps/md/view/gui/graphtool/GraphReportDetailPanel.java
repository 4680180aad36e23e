/*
 * Shows a graph or a report built from a report spec, switching a CardLayout between a graph
 * viewer, a report viewer and a message label. showGraphOrReport(spec) keeps a duplicate of the
 * spec, gets a generator for it, shows a "generating" message and submits a FutureTask to a
 * one-thread executor. The task's done() hook either posts the result to the UI thread or shows an
 * error or empty message. Balance, add and delete events from the current book rerun generation
 * with the cached generator. Edit, print, save, memorize and copy actions are built lazily and act
 * on whichever viewer was last shown; for reports they first call saveCommonReportSettings.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.tiksync.SyncRecord;
import com.pelnovia.apps.md.view.gui.AccountPanel;
import com.pelnovia.apps.md.view.gui.GraphReportGenerator;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.TitledDetailPanel;
import com.pelnovia.apps.md.view.gui.reporttool.BuildOneReportWindow;
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil;
import com.pelnovia.apps.md.view.gui.reporttool.Report;
import com.pelnovia.apps.md.view.gui.reporttool.ReportGenerator;
import com.pelnovia.apps.md.view.gui.reporttool.ReportViewer;
import com.pelnovia.util.UiUtil;

import java.awt.CardLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

/**
 * The panel that displays a graph or report generated from a report spec.
 */
public class GraphReportDetailPanel 
  extends TitledDetailPanel 
  implements AccountListener
{  
  /**
   * The same card names are used when adding components and when showing them, so the strings must
   * stay in step.
   */
  private static final String CARD_GRAPH = "graph";
  private static final String CARD_REPORT = "report";
  private static final String CARD_NOTHING = "nothing";
  
  private final GraphViewer _graphViewer;
  private final ReportViewer _reportViewer;
  private final JLabel _nothingLabel;
  private final CardLayout _cardLayout;
  private final JPanel _mainDetailView;

  /**
   * Set true only by showGraph and false by showReport; the actions use it to pick the graph or
   * report viewer. Error and "generating" messages leave it unchanged, so it keeps the kind last
   * displayed.
   */
  private boolean _isGraph;
  
  private MDAction _editSettingsAction;
  private MDAction _printAction;
  private MDAction _saveAction;
  private MDAction _memorizeAction;
  private MDAction _copyAction;

  /**
   * Cached between runs: cleared when a new spec is shown and in goneAway, then rebuilt lazily by
   * showGraphOrReport().
   */
  private GraphReportGenerator generator = null;
  
  public GraphReportDetailPanel(final PelnoviaGUI mdGui, final AccountPanel mainPanel) {
    super(mdGui, mainPanel);
    
    _isGraph = false;
    
    _graphViewer = new GraphViewer(mdGui);
    _reportViewer = new ReportViewer(mdGui);
    
    _nothingLabel = new JLabel(mdGui.getStr("nothing_to_graph"));
    _nothingLabel.setHorizontalAlignment(SwingConstants.CENTER);
    _nothingLabel.setVerticalAlignment(SwingConstants.CENTER);
    final Font currentFont = _nothingLabel.getFont();
    // Bold and three points larger than the label's default, e.g. 12 becomes 15.
    _nothingLabel.setFont(currentFont.deriveFont(Font.BOLD, currentFont.getSize()+3F));
    _nothingLabel.setOpaque(false);
    this.setOpaque(false);
    
    _cardLayout = new CardLayout();
    _mainDetailView = new JPanel(_cardLayout);
    _mainDetailView.add(_graphViewer, CARD_GRAPH);
    _mainDetailView.add(_reportViewer, CARD_REPORT);
    _mainDetailView.add(_nothingLabel, CARD_NOTHING);
    // The message card stays up until the first generation finishes.
    _cardLayout.show(_mainDetailView, CARD_NOTHING);
    
    addListeners(mdGui);
  }
  
  @Override
  public String getName() {
    // The panel's name is whatever title is on show, or an empty string before the title label
    // exists.
    return titleLabel == null ? "" : titleLabel.getText();
  }

  @Override
  public String getURI() {
    return null;
  }

  /**
   * Stored spec; null until showGraphOrReport(spec) is first called, and read by isMemorized,
   * memorize and ReportCalculateTask.call.
   */
  private ReportSpec info = null;

  public void showGraphOrReport(ReportSpec info) {
    if (info == null) {
      return;
    }

    // The panel keeps the result of duplicate() rather than the caller's reference. Clearing the
    // generator forces the next step to build one for the new spec.
    this.info = (ReportSpec) info.duplicate();
    this.generator = null;
    showGraphOrReport();
  }

  private void showGraphOrReport() {
    // When regenerating after account events or a confirmed edit dialog, the existing generator is
    // reused, so settings changed on it carry over.
    if (generator == null) {
      generator = GraphReportGenerator.getGenerator(info, mdGUI);
    }
    String title = info.getName();
    // A spec without a name falls back to the generator's name.
    if (title == null) {
      title = generator.getName();
    }
    titleLabel.setText(title);

    generator.setSuppressMessageDialogs(true);
    // The message card shows the "generating" text until the background task replaces it.
    setCalculationError(mdGUI.getStr("generating"));


    // setCurrentTask cancels any earlier task, so only the latest request's result is displayed.
    // With one executor thread, tasks run one at a time in submission order.
    if (generator.isGraph()) {
      setCurrentTask(new GenerateGraphTask(title, generator));
      _executor.execute(_currentTask);
    } else {
      setCurrentTask(new GenerateReportTask(title, (ReportGenerator) generator));
      _executor.execute(_currentTask);
    }
  }


  /**
   * stop listening to events on concerning account books.
   */
  @Override
  public void goneAway() {
    // Dropping the generator means the next showGraphOrReport() call builds a fresh one from info.
    super.goneAway();
    if (generator != null) {
      generator.goneAway();
      generator = null;
    }
  }
  
  /**
   * stop listening to Pelnovia events.
   */
  public void cleanUp() {
    // After shutdown the executor accepts no new tasks.
    _executor.shutdown();
    removeListeners(mdGUI);
  }
  
  @Override
  protected JComponent getMainViewComponent() {
    return _mainDetailView;
  }
  
  @Override
  protected JPopupMenu buildActionsMenu() {
    buildActions();
    final JPopupMenu actionMenu = new JPopupMenu();
    actionMenu.add(_editSettingsAction);
    actionMenu.addSeparator();
    actionMenu.add(_printAction);
    actionMenu.add(_saveAction);
    actionMenu.add(_memorizeAction);
    actionMenu.add(_copyAction);
    return actionMenu;
  }
  
  @Override
  protected List<MDAction> getActionsList() {
    buildActions();
    List<MDAction> result = new ArrayList<>(4);
    result.add(_editSettingsAction);
    result.add(_printAction);
    result.add(_saveAction);
    result.add(_memorizeAction);
    result.add(_copyAction);
    return result;
  }
  
  @Override
  public void actionPerformed(ActionEvent  event) 
  {
    super.actionPerformed(event);
    if (_copyAction.matchesCommand(event)) {
    } else {
      System.err.println("unrecognised action: " + event);
    }
  }

  /**
   * Runs only when the current generator is a ReportGenerator. If the utility call returns true
   * and the spec is memorized, the settings record is updated too; override is passed through
   * unchanged.
   */
  private void saveCommonReportSettings(boolean override) {
    if (_reportViewer != null && generator instanceof ReportGenerator) {
      if (GraphReportUtil.saveCommonReportSettings(_reportViewer, (ReportGenerator) generator, override)) {
        // keep the updated settings for memorized reports
        if (isMemorized()) {
          settings = ((ReportGenerator) generator).updateCommonReportSettingsInUri(settings, override);
        }
      }
    }
  }

  /**
   * Plain modifications are ignored; only balance changes, additions and deletions regenerate.
   */
  @Override
  public void accountModified(final Account account) {
  }

  @Override
  public void accountBalanceChanged(final Account account) {
    // regenerate graph or report
    regenerate();
  }

  @Override
  public void accountDeleted(final Account parentAccount, final Account deletedAccount) {
    // regenerate graph or report
    regenerate();
  }

  @Override
  public void accountAdded(final Account parentAccount, final Account newAccount) {
    // regenerate graph or report
    regenerate();
  }
  
  /**
   * A single worker thread means at most one generation runs at a time, and later submissions
   * queue behind it.
   */
  private final ExecutorService _executor = Executors.newFixedThreadPool(1); 
  private FutureTask _currentTask;

  private SyncRecord settings = new SyncRecord();

  /**
   * Synchronized because done() calls cleanUpTask on the task's completing thread while new tasks
   * are set elsewhere. cancel(true) interrupts a running calculation, and a cancelled task's
   * done() returns early, so its result is never shown.
   */
  private void setCurrentTask(final FutureTask task) {
    synchronized (this) {
      if (_currentTask != null) {
        _currentTask.cancel(true);
      }
      _currentTask = task;
    }
  }
  
  /**
   * Clears the slot only if the finishing task is still the current one. For example, if task A
   * finishes after task B was set, A leaves B in place.
   */
  private void cleanUpTask(final FutureTask task) {
    synchronized (this) {
      if (_currentTask == task) {
        _currentTask = null;
      }
    }
  }
  
  /**
   * A null title means the graph's own title is used.
   */
  private void showGraph(final String title, final GraphSet graph) {
    if (title == null) {
      titleLabel.setText(graph.getTitle());
    } else {
      titleLabel.setText(title);
    }
    _graphViewer.setGraph(graph);
    _cardLayout.show(_mainDetailView, CARD_GRAPH);
    _isGraph = true;
    refresh();
  }  

  /**
   * The cast assumes the current generator is still the ReportGenerator that produced this report.
   */
  private void showReport(final String title, final Report report) {
    if (title == null) {
      titleLabel.setText(generator.getName());
    } else {
      titleLabel.setText(title);
    }
    final ReportGenerator reportGenerator = (ReportGenerator) this.generator;
    _reportViewer.setLandscape(reportGenerator.isLandscape());
    _reportViewer.setReport(report);
    _cardLayout.show(_mainDetailView, CARD_REPORT);
    _isGraph = false;
    refresh();
  }

  /**
   * Reruns showGraphOrReport() on the UI thread with the stored spec and cached generator.
   */
  private void regenerate() {
    titleLabel.getText();
    UiUtil.runOnUIThread(new Runnable() {
      @Override
      public void run() {
        showGraphOrReport();
      }
    });
  }
  
  private void refresh() {
    UiUtil.runOnUIThread(new Runnable() {
      @Override
      public void run() {
        validate();
        repaint();
      }
    });
  }

  /**
   * Used both for the "generating" notice and for empty or failed results; it always switches to
   * the message card.
   */
  private void setCalculationError(final String errorMessage) {
    UiUtil.runOnUIThread(new Runnable() {
      @Override
      public void run() {
        _nothingLabel.setText(errorMessage);
        _cardLayout.show(_mainDetailView, CARD_NOTHING);
        validate();
        repaint();
      }
    });
  }
  
  /**
   * All five actions are created together on the first call, guarded by the edit action being
   * null, so after one call none of them is null.
   */
  private void buildActions() {
    if (_editSettingsAction == null) {
      final MDStrings str = mdGUI.strings();
      // Only this action syncs report settings with override false; print, save, memorize and copy
      // pass true.
      _editSettingsAction = MDAction.make(str.edit).callback((e) -> {
        if (!_isGraph) {
          // sync changes from the report viewer to generator before bringing up the edit dialog
          saveCommonReportSettings(false);
        }
        editSettings();
      });
      _printAction = MDAction.make(str.report_print).callback((e) ->  {
        if (_isGraph) {
          GraphReportUtil.printGraph(mdGUI, _graphViewer);
        } else {
          saveCommonReportSettings(true);
          GraphReportUtil.printReport(mdGUI, _reportViewer);
        }
      });
      _saveAction = MDAction.make(str.report_save).callback((e) ->  {
        if (_isGraph) {
          GraphReportUtil.saveGraph(mdGUI, _graphViewer);
        } else {
          saveCommonReportSettings(true);
          // The source is passed to saveReport only when it is a JComponent; otherwise null is
          // passed.
          final Object src = e.getSource();
          final JComponent button = src instanceof JComponent ? (JComponent) src : null;
          GraphReportUtil.saveReport(mdGUI, _reportViewer, button);
        }
      });
      _memorizeAction = MDAction.make(str.report_memorize).callback((e) -> {
        if (!_isGraph) {
          // save the current font size etc.
          saveCommonReportSettings(true);
        }
        // memorize is given the current spec and, when it succeeds, the returned spec replaces it
        // and the title is refreshed from its name.
        ReportSpec newInfo = GraphReportUtil.memorize(mdGUI, this, info);
        if (newInfo != null) {
          info = newInfo;
          titleLabel.setText(info.getName());
        }
      });
      _copyAction = MDAction.make(str.copy_to_clipboard).callback((e) -> {
        if (_isGraph) {
          GraphReportUtil.copyGraph(mdGUI, _graphViewer);
        } else {
          saveCommonReportSettings(true);
          GraphReportUtil.copyReport(mdGUI, _reportViewer);
        }
      });
    }
  }
  
  /**
   * The dialog edits the live generator, and EditSettingsListener decides whether those edits are
   * kept.
   */
  private void editSettings() {
    if (generator == null) {
      System.err.println("editSettings called when no graph/report generator is available!");
      return;
    }

    BuildOneReportWindow win = new BuildOneReportWindow(mdGUI, mainPanel.mainFrame, generator, new EditSettingsListener());
    win.setVisible(true);
  }
  
  /**
   * Registers with the book current at construction. removeListeners looks the current book up
   * again, so it reaches the same book only if that has not changed.
   */
  private void addListeners(final PelnoviaGUI mdGui) {
    final AccountBook book = mdGui.getCurrentBook();
    if (book != null) {
      book.addAccountListener(this);
    }
  }
  
  private void removeListeners(final PelnoviaGUI mdGui) {
    final AccountBook book = mdGui.getCurrentBook();
    if (book != null) {
      book.removeAccountListener(this);
    }
  }
  
  private boolean isMemorized() {
    return info.isMemorized();
  }

  /**
   * On confirm, report settings are written into the settings record and generation reruns with
   * the edited generator. Otherwise showGraphOrReport(info) duplicates the stored spec and builds
   * a new generator, discarding edits made in the dialog.
   */
  private class EditSettingsListener implements OKButtonListener
  {
    @Override
    public void buttonPressed(final int answerCode) {
      // 0 means the settings were confirmed
      if (answerCode == 0) {
        if (generator instanceof ReportGenerator) {
          settings = ((ReportGenerator) generator).updateCommonReportSettingsInUri(settings, true);
        }
        regenerate();
      } else {
        // dialog cancelled or closed: rebuild from the original spec
        titleLabel.getText();
        showGraphOrReport(info);
      }
    }
  }

  /**
   * Records the settings of the last generated result; null when nothing was produced.
   */
  private SyncRecord currentReportSettings = null;

  /**
   * Called from done() with each result's settings, or null, which also disables memorizing. The
   * settings are pushed into the stored spec as report parameters.
   */
  private void  setCurrentSettings(SyncRecord newSettings) {
    currentReportSettings = newSettings;
    _memorizeAction.setEnabled(newSettings != null);
    if (info != null) {
      info.setReportParameters(newSettings);
    }
  }

  /**
   * done() runs when the task completes or is cancelled. A cancelled, superseded task returns at
   * once, without touching the display or the current-task slot.
   */
  private class GenerateReportTask
    extends FutureTask<Report>
  {
    private final String _title;
    
    public GenerateReportTask(final String title, final ReportGenerator generator) {
      super(new ReportCalculateTask(generator));
      _title = title;
    }
    
    @Override
    protected void done() {
      if (this.isCancelled()) {
        return;
      }

      // get() does not block here because the task is already done. A generator exception arrives
      // wrapped in ExecutionException.
      try {
        final Report result = get();
        if (result == null) {
          // A null report shows the "nothing to report" message and disables memorizing.
          setCalculationError(mdGUI.getStr("nothing_to_report"));
          setCurrentSettings(null);
        }
        else {
          setCurrentSettings(result.getSettings());
          UiUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
              showReport(_title, result);
            }
          });
        }
      }
      catch (InterruptedException ex) {
        // ignore
      }
      catch (final CancellationException ex) {
        // ignore
      }
      catch (final ExecutionException exex) {
        exex.printStackTrace(System.err);
        setCalculationError(mdGUI.getStr("gen_report_error"));
      }
      // Reached in every case except cancellation, so the current-task slot is released on
      // success, on empty results and on errors.
      cleanUpTask(this);
    }
  }

  /**
   * The graph counterpart of GenerateReportTask, with the same flow and graph-specific messages.
   */
  private class GenerateGraphTask
      extends FutureTask<GraphSet>
  {
    private final String _title;

    public GenerateGraphTask(final String title, final GraphReportGenerator generator) {
      super(new GraphCalculateTask(generator));
      _title = title;
    }

    @Override
    protected void done() {
      if (this.isCancelled()) {
        return;
      }

      try {
        final GraphSet result = get();
        if (result == null) {
          setCalculationError(mdGUI.getStr("nothing_to_graph"));
          setCurrentSettings(null);
        }
        else {
          setCurrentSettings(result.getSettings());
          UiUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
              showGraph(_title, result);
            }
          });
        }
      }
      catch (InterruptedException ex) {
        // ignore
      }
      catch (final CancellationException ex) {
        // ignore
      }
      catch (final ExecutionException exex) {
        exex.printStackTrace(System.err);
        setCalculationError(mdGUI.getStr("gen_graph_error"));
      }
      cleanUpTask(this);
    }
  }

  /**
   * Runs generate() on the executor thread. When the stored spec is memorized, its name replaces
   * the report's title; info is read at run time, not when the task is built.
   */
  private class ReportCalculateTask
    implements Callable<Report>
  {
    private final GraphReportGenerator _generator;
    
    ReportCalculateTask(final GraphReportGenerator generator) {
      _generator = generator;
    }
    
    @Override
    public Report call() throws Exception {
      Report result = (Report)_generator.generate();
      if (result != null && info.isMemorized()) {
        result.setTitle(info.getName());
      }
      return result;
    }    
  }
  
  private class GraphCalculateTask
    implements Callable<GraphSet>
  {
    private final GraphReportGenerator _generator;
    
    GraphCalculateTask(final GraphReportGenerator generator)
    {
      _generator = generator;
    }
    
    @Override
    public GraphSet call() throws Exception {
      // The generator's result is cast to GraphSet; GenerateGraphTask is only created when
      // generator.isGraph() is true.
      GraphSet result = (GraphSet) _generator.generate();
      return result;
    }
  }
}
