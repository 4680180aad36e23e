/*
 * Shows one graph or report in a detail panel, switching among a graph viewer, a report viewer and
 * a message label held in a card layout. A spec given to showGraphOrReport is duplicated, a
 * generator is obtained for it, and generation runs as a FutureTask on a one-thread executor; the
 * task's done method then shows the result on the UI thread or shows a message. Starting a task
 * cancels the previous one, so only the latest result is shown. Account additions, deletions and
 * balance changes in the current book rerun generation. The action menu prints, saves, memorizes,
 * copies or edits settings, and _isGraph picks the viewer.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.tiksync.SyncRecord;
import com.pelnovia.apps.md.view.gui.AccountPanel;
import com.pelnovia.apps.md.view.gui.GraphReportGenerator;
import com.pelnovia.apps.md.view.gui.MDAction;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

public class GraphReportDetailPanel extends TitledDetailPanel
    implements AccountListener {

  // Card names
  private static final String CARD_GRAPH = "graph";
  private static final String CARD_REPORT = "report";
  private static final String CARD_NOTHING = "nothing";

  private final GraphViewer _graphViewer;
  private final ReportViewer _reportViewer;
  private final JLabel _nothingLabel;
  private final CardLayout _cardLayout;
  private final JPanel _mainDetailView;
  /**
   * Set only by showGraph and showReport, so until a graph is shown the actions treat the panel as
   * a report.
   */
  private boolean _isGraph = false;

  /**
   * These five actions stay null until buildActions creates them together.
   */
  private MDAction _editSettingsAction;
  private MDAction _printAction;
  private MDAction _saveAction;
  private MDAction _memorizeAction;
  private MDAction _copyAction;

  /**
   * Cleared whenever a new spec arrives or the panel goes away, so the next showGraphOrReport()
   * obtains a fresh generator; otherwise it is reused across regenerations.
   */
  private GraphReportGenerator generator = null;
  /**
   * Read and written under synchronized(this) in setCurrentTask and cleanUpTask.
   */
  private FutureTask _currentTask;
  /**
   * One thread, so generations run one at a time in the order they are submitted.
   */
  private final ExecutorService _executor = Executors.newFixedThreadPool( 1 );

  /**
   * The panel's own copy of the spec; memorizing may replace it with the returned spec.
   */
  private ReportSpec info           = null;
  /**
   * Common report settings, refreshed from the generator when the spec is memorized or after an
   * edit is confirmed.
   */
  private SyncRecord settings       = new SyncRecord();


  public GraphReportDetailPanel(PelnoviaGUI mdGui, AccountPanel mainPanel) {
    super(mdGui, mainPanel);

    _graphViewer = new GraphViewer( mdGui );
    _reportViewer = new ReportViewer( mdGui );
    // Setup nothing to graph label
    _nothingLabel = new JLabel( mdGui.getStr( "nothing_to_graph" ) );
    _nothingLabel.setHorizontalAlignment( SwingConstants.CENTER );
    _nothingLabel.setVerticalAlignment( SwingConstants.CENTER );
    Font currentFont = _nothingLabel.getFont();
    // Bold and three points larger than the default, e.g. 12 becomes 15.
    _nothingLabel.setFont( currentFont.deriveFont( Font.BOLD, currentFont.getSize() + 3f ) );
    _nothingLabel.setOpaque( false );

    setOpaque( false );

    // Setup the card layout.
    _cardLayout = new CardLayout();
    _mainDetailView = new JPanel( _cardLayout );
    _mainDetailView.add( _graphViewer, CARD_GRAPH );
    _mainDetailView.add( _reportViewer, CARD_REPORT );
    _mainDetailView.add( _nothingLabel, CARD_NOTHING );

    // Show the nothing label until something has been generated.
    _cardLayout.show( _mainDetailView, CARD_NOTHING );
    // Listen for account changes
    addListeners(mdGui);
  }

  @Override
  public String getName() {
    // The panel's name is whatever title is shown, or "" before the title label exists.
    return titleLabel == null ? "" : titleLabel.getText();
  }

  @Override
  public String getURI() {
    return null;
  }

  public void showGraphOrReport(ReportSpec info) {
    // A null spec leaves the current display as it is.
    if( info == null ) return;
    // Work on a duplicate rather than the caller's spec object.
    this.info = (ReportSpec) info.duplicate();
    // Forces the private overload to obtain a generator for the new spec.
    generator = null;
    showGraphOrReport();
  }

  private void showGraphOrReport() {
    if( generator == null ) {
      generator = GraphReportGenerator.getGenerator(info, mdGUI);
    }
    String title = info.getName();
    // A spec without a name takes the generator's name as its title.
    if( title == null ) title = generator.getName();
    // Setup the title label.
    titleLabel.setText( title );

    // Suppress error message dialogs
    generator.setSuppressMessageDialogs( true );

    // The message card doubles as a progress display while the task runs.
    setCalculationError( mdGUI.getStr( "generating" ) );

    // A generator that is not a graph generator is cast to ReportGenerator, so it must be one.
    if( generator.isGraph() ) {
      // setCurrentTask cancels any running task before the new one is stored and submitted.
      setCurrentTask( new GenerateGraphTask( title, generator ) );
      _executor.execute( _currentTask );
    }
    else {
      setCurrentTask( new GenerateReportTask( title, (ReportGenerator) generator ) );
      _executor.execute( _currentTask );
    }
  }

  @Override
  public void goneAway() {
    super.goneAway();
    if( generator != null ) {
      generator.goneAway();
      generator = null;
    }
  }

  public void cleanUp() {
    // Only for a discarded panel: after shutdown the executor rejects new tasks, so no further
    // generation can start.
    _executor.shutdown();
    // Stop listening to account issues
    removeListeners(mdGUI);
  }

  @Override
  protected JComponent getMainViewComponent() {
    return _mainDetailView;
  }

  @Override
  protected JPopupMenu buildActionsMenu() {
    // Ensures the action fields are non-null before they are added.
    buildActions();
    JPopupMenu actionMenu = new JPopupMenu();
    actionMenu.add( _editSettingsAction );
    actionMenu.addSeparator();
    actionMenu.add( _printAction );
    actionMenu.add( _saveAction );
    actionMenu.add( _memorizeAction );
    actionMenu.add( _copyAction );
    return actionMenu;
  }

  @Override
  protected List<MDAction> getActionsList() {
    buildActions();
    List<MDAction> result = new ArrayList<MDAction>( 4 );
    result.add( _editSettingsAction );
    result.add( _printAction );
    result.add( _saveAction );
    result.add( _memorizeAction );
    result.add( _copyAction );
    return result;
  }

  @Override
  public void actionPerformed(final ActionEvent event) {
    super.actionPerformed(event);
    // Each action is tested in turn against the event's command.
    if( _editSettingsAction.matchesCommand( event ) ) {
      if( !_isGraph ) {
        // before we edit the settings, we update the current report settings.
        saveCommonReportSettings(false);
      }
      editSettings();
    }
    if( _printAction.matchesCommand( event ) ) {
      if( _isGraph ) GraphReportUtil.printGraph( mdGUI, _graphViewer );
      else {
        // Print, save and copy first store the viewer's current settings with override, so the
        // output matches the screen.
        saveCommonReportSettings(true);
        GraphReportUtil.printReport( mdGUI, _reportViewer );
      }
    }
    if( _saveAction.matchesCommand( event ) ) {
      if( _isGraph ) GraphReportUtil.saveGraph( mdGUI, _graphViewer );
      else {
        saveCommonReportSettings(true);
        GraphReportUtil.saveReport( mdGUI, _reportViewer );
      }
    }
    if( _memorizeAction.matchesCommand( event ) ) {
      if( !_isGraph ) saveCommonReportSettings(true);
      // info is passed as it is. If memorize returns a spec, that spec replaces info and gives
      // the title.
      ReportSpec newInfo = GraphReportUtil.memorize( mdGUI, this, info );
      if( newInfo != null ) {
        // we have changed the name of the report
        info = newInfo;
        titleLabel.setText( info.getName() );
      }
    }
    if( _copyAction.matchesCommand( event ) ) {
      if( _isGraph ) GraphReportUtil.copyGraph( mdGUI, _graphViewer );
      else {
        saveCommonReportSettings(true);
        GraphReportUtil.copyReport( mdGUI, _reportViewer );
      }
    }
  }

  private void saveCommonReportSettings(boolean override) {
    // Does nothing for graph generators; a null generator also fails the instanceof test.
    if( _reportViewer == null || !(generator instanceof ReportGenerator) ) return;
    // The utility reports whether settings changed; only a memorized spec records them in
    // settings.
    if( GraphReportUtil.saveCommonReportSettings( _reportViewer, (ReportGenerator) generator, override ) ) {
      // the settings have changed.  If this is memorized, we save it
      if( isMemorized() ) {
        settings = ((ReportGenerator) generator).updateCommonReportSettingsInUri( settings, override );
      }
    }
  }

  @Override
  public void accountModified(Account account) {
    // nothing to do for an account modification
  }

  @Override
  public void accountBalanceChanged(Account account) {
    // Balances feed the figures, so the graph or report is rebuilt.
    regenerate();
  }

  @Override
  public void accountDeleted(Account parentAccount, Account deletedAccount) {
    // an account has been deleted, so, we need to regenerate the report
    // although this might be a bit harsh at times, the resulting report must be correct.
    regenerate();
  }

  @Override
  public void accountAdded(Account parentAccount, Account newAccount) {
    // an account has been created, so, we need to regenerate the report
    // although this might be a bit harsh at times, the resulting report must be correct.
    regenerate();
  }

  private void setCurrentTask(FutureTask task) {
    synchronized( this ) {
      // cancel(true) interrupts a running generation; the cancelled task's done returns at once,
      // so its stale result is never shown.
      if( _currentTask != null ) _currentTask.cancel( true );
      _currentTask = task;
    }
  }

  private void cleanUpTask(FutureTask task) {
    synchronized( this ) {
      // Clears only if no newer task has already replaced this one.
      if( _currentTask == task ) _currentTask = null;
    }
  }

  private void showGraph(final String title, final GraphSet graph) {
    // With no title, the graph's own title is used.
    if( title == null ) titleLabel.setText( graph.getTitle() );
    else titleLabel.setText( title );
    _graphViewer.setGraph( graph );
    _cardLayout.show( _mainDetailView, CARD_GRAPH );
    _isGraph = true;
    refresh();
  }

  private void showReport(final String title, final Report report) {
    // With no title, the generator's name is used.
    if( title == null ) titleLabel.setText( generator.getName() );
    else titleLabel.setText( title );
    ReportGenerator reportGenerator = (ReportGenerator) generator;
    _reportViewer.setLandscape( reportGenerator.isLandscape() );
    // Column widths and order come from the generator so the viewer lays out columns as
    // configured.
    _reportViewer.setReport( report, reportGenerator.getColumnWidths(), reportGenerator.getColumnOrder() );
    _cardLayout.show( _mainDetailView, CARD_REPORT );
    _isGraph = false;
    refresh();
  }

  private void regenerate() {
    final String title = titleLabel.getText();
    // Reruns generation with the current spec and generator on the UI thread, cancelling any task
    // still running.
    UiUtil.runOnUIThread( new Runnable() {
      @Override
      public void run() {
        showGraphOrReport();
      }
    } );
  }

  private void refresh() {
    // Revalidates and repaints on the UI thread, since callers may run on the executor thread.
    UiUtil.runOnUIThread( new Runnable() {
      @Override
      public void run() {
        validate();
        repaint();
      }
    } );
  }

  private void setCalculationError(final String errorMessage) {
    // Used for progress text as well as errors; it always switches to the message card.
    UiUtil.runOnUIThread( new Runnable() {
      @Override
      public void run() {
        _nothingLabel.setText( errorMessage );
        _cardLayout.show( _mainDetailView, CARD_NOTHING );
        validate();
        repaint();
      }
    } );
  }

  private void buildActions() {
    // One null check covers all five actions because they are created together.
    if( _editSettingsAction == null ) {
      _editSettingsAction = new MDAction( mdGUI, "edit", "edit", this );
      _printAction = new MDAction( mdGUI, "report_print", "report_print", this );
      _saveAction = new MDAction( mdGUI, "report_save", "report_save", this );
      _memorizeAction = new MDAction( mdGUI, "report_memorize", "report_memorize", this );
      _copyAction = new MDAction( mdGUI, "copy_to_clipboard", "copy_to_clipboard", this );
    }
  }

  private void editSettings () {
    // Nothing has been generated yet, so there is nothing to edit.
    if( generator == null ) return;
    // The window edits the generator directly; EditSettingsListener decides whether those edits
    // are kept.
    final BuildOneReportWindow win = new BuildOneReportWindow( mdGUI, mainPanel.mainFrame, generator, new EditSettingsListener() );
    win.setVisible( true );
  }

  private void addListeners(PelnoviaGUI mdGui) {
    mdGui.getCurrentBook().addAccountListener( this );
  }

  private void removeListeners(PelnoviaGUI mdGui) {
    mdGui.getCurrentBook().removeAccountListener( this );
  }

  // whether the shown report or graph is a memorized one
  private boolean isMemorized() {
    return info.isMemorized();
  }

  // code for if we edit the settings for this report
  private class EditSettingsListener implements OKButtonListener {
    @Override
    public void buttonPressed(int answerCode) {
      // OK keeps the edited generator, records its settings with override, and regenerates with
      // it.
      if( answerCode == JOptionPane.OK_OPTION ) {
        if( generator instanceof ReportGenerator ) settings = ((ReportGenerator) generator).updateCommonReportSettingsInUri( settings, true );
        regenerate();
      }
      else {
        String title = titleLabel.getText();
        // Cancel rebuilds from info: the overload duplicates it and clears the generator, so a
        // fresh generator replaces the edited one.
        showGraphOrReport( info );
      }
    }
  }

  private SyncRecord currentReportSettings = null;

  private void setCurrentSettings( SyncRecord newSettings ) {
    currentReportSettings = newSettings;
    // Memorizing is possible only when the last result carried settings.
    _memorizeAction.setEnabled( newSettings != null );
    // The spec carries the result's parameters, so a later memorize stores them.
    if( info != null ) info.setReportParameters( newSettings );
  }

  private class GenerateReportTask extends FutureTask<Report> {
    private final String _title;

    public GenerateReportTask( String title, ReportGenerator generator ) {
      super( new ReportCalculateTask( generator ) );
      _title = title;
    }

    @Override
    protected void done() {
      // A cancelled task leaves the panel untouched because a newer task owns it.
      if( isCancelled() ) return;
      try {
        final Report result = get();
        if( result == null ) {
          setCalculationError( mdGUI.getStr( "nothing_to_report" ) );
          // An empty result shows the "nothing to report" message and disables memorizing.
          setCurrentSettings( null );
        }
        else {
          // Settings are stored before the report is handed to the UI thread for display.
          setCurrentSettings( result.getSettings() );
          UiUtil.runOnUIThread( new Runnable() {
            @Override
            public void run() {
              showReport( _title, result );
            }
          } );
        }
      }
      catch( InterruptedException e ) {
        // ignore
      }
      catch( CancellationException e ) {
        // ignore
      }
      catch( ExecutionException exex ) {
        // The generator threw; the cause is printed and an error message replaces the view.
        exex.printStackTrace(System.err);
        setCalculationError( mdGUI.getStr( "gen_report_error" ) );
      }
      // Releases this task as current if nothing newer has replaced it.
      cleanUpTask( this );
    }
  }

  private class GenerateGraphTask extends FutureTask<GraphSet> {
    private final String _title;

    public GenerateGraphTask( String title, GraphReportGenerator generator ) {
      super( new GraphCalculateTask( generator ) );
      _title = title;
    }

    @Override
    protected void done() {
      // Same flow as the report task, with graph messages and showGraph.
      if( isCancelled() ) return;
      try {
        final GraphSet result = get();
        if( result == null ) {
          setCalculationError( mdGUI.getStr( "nothing_to_graph" ) );
          setCurrentSettings( null );
        }
        else {
          setCurrentSettings( result.getSettings() );
          UiUtil.runOnUIThread( new Runnable() {
            @Override
            public void run() {
              showGraph( _title, result );
            }
          } );
        }
      }
      catch( InterruptedException e ) {
        // ignore
      }
      catch( CancellationException e ) {
        // ignore
      }
      catch( ExecutionException exex ) {
        exex.printStackTrace(System.err);
        setCalculationError( mdGUI.getStr( "gen_graph_error" ) );
      }
      cleanUpTask( this );
    }
  }

  private class ReportCalculateTask implements Callable<Report> {
    private final  GraphReportGenerator _generator;

    ReportCalculateTask( GraphReportGenerator generator ) {
      _generator = generator;
    }

    @Override
    public Report call() throws Exception {
      // For a memorized spec, the report takes the spec's name as its title rather than the
      // generator's.
      Report result = (Report) _generator.generate();
      if( info.isMemorized() ) result.setTitle( info.getName() );
      return result;
    }
  }

  private class GraphCalculateTask implements Callable<GraphSet> {
    private final GraphReportGenerator _generator;

    GraphCalculateTask(GraphReportGenerator generator) {
      _generator = generator;
    }

    @Override
    public GraphSet call() throws Exception {
      // The graph's title is not changed here; showGraph uses the task's title when one is given.
      GraphSet result = (GraphSet) _generator.generate();
      return result;
    }
  }
}
