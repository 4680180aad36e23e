/*
 * Embeds a robot browser inside a Swing panel through a JavaFX panel, with a location bar, a close
 * button and a page-source button. It also connects a Python interface to that browser. Browser
 * events reach an inner listener: it logs them to standard error, copies the new location into the
 * field, and turns progress into a fraction passed to the current context's `setStatus`. The
 * default context imports downloaded files through the GUI and reads the book from it.
 * `setBrowserContext` swaps in another context and hands it to the browser. `goneAway` shuts the
 * Python-side bot down.
 */
package com.pelnovia.apps.md.view.gui.bot;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.olb.HttpCollector;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDImages;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class MoneyBotPanel extends JPanel
{

  private PelnoviaGUI mdGUI;

  private static final String SCRIPTS = "mbotview.scripts";

  private MDAction viewScriptAction;

  private JTextField locationField = new JTextField();

  private RobotBrowser browser;

  /**
   * Default context until `setBrowserContext` replaces it. `handleDownloadedFile` reports success
   * after passing the collection to the GUI's import.
   */
  private BrowserContext context = new BrowserContext() {

    /**
     * {@inheritDoc}
     */
    @Override
    public PelnoviaGUI getGUI() {
      return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean handleDownloadedFile(HttpCollector collection) {
      mdGUI.importFile(collection, null);
      return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AccountBook getBook() {
      return mdGUI.getCurrentBook();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setStatus(String statusMsg, double progress) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void closeBrowser() {

    }
  };

  private final PythonInterface moneybot;

  public MoneyBotPanel(PelnoviaGUI mdGUI) {
    super(new GridBagLayout());
    this.mdGUI = mdGUI;

    JFXPanel jfxPanel = new JFXPanel();
    browser = RobotBrowser.createBrowser();
    browser.addToPanel(jfxPanel, null);

    // The book is read from the default context at construction time. A context set later does not
    // change the book this interface was built with.
    moneybot = new PythonInterface(mdGUI, context.getBook());
    moneybot.setRobotBrowser(browser);

    // The close button calls whatever context is current when it is clicked, so its effect follows
    // `setBrowserContext`.
    MDAction closeAction = MDAction.makeIconAction(mdGUI,
            MDImages.getMDIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/glyph_close.png",
                    mdGUI.getColors().filterBarFG),
            e -> context.closeBrowser());

    MDAction sourceAction = MDAction.makeIconAction(mdGUI,
            MDImages.getMDIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/browser_source_html.png",
                    mdGUI.getColors().filterBarFG),
            e -> showSource(e));

    // Pressing Enter loads the field's text exactly as typed.
    locationField.addActionListener(actionEvent -> {
      // fetch the page at the URL!
      browser.loadURL(locationField.getText());
    });

    JPanel locPanel = new JPanel(new GridBagLayout());
    locPanel.add(PelnoviaLAF.makePlainButton(closeAction), GridC.getc(0,0));
    locPanel.add(locationField, GridC.getc(1,0).fillboth().wx(1.0f));
    locPanel.add(PelnoviaLAF.makePlainButton(sourceAction), GridC.getc(2,0).leftInset(12));

    JPanel browserPanel = new JPanel(new GridBagLayout());
    browserPanel.add(locPanel, GridC.getc(0,0).fillboth().wx(1.0f));
    browserPanel.add(jfxPanel, GridC.getc(0,1).fillboth().wxy(1.0f, 1.0f));

    add(browserPanel, GridC.getc(0, 1).wxy(1.0f, 1.0f).fillboth());

    WebBrowserListener webListener = new WebBrowserListener()
    {

      /**
       * {@inheritDoc}
       */
      @Override
      public void logEvent(String eventStr) {
        // Blank events are dropped instead of printing empty lines.
        if (!StringUtils.isBlank(eventStr)) {
          System.err.println(eventStr);
        }
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public void titleChanged(String newTitle) {
        log("new title: " + newTitle);
      }

      @Override
      public void statusChanged(String newStatus) {
        // Runs on the Swing thread and passes the latest `browserProgress` along with the message.
        SwingUtilities.invokeLater(() -> {
          context.setStatus(newStatus, browserProgress);
        });
      }

      @Override
      public void locationChanged(String newLocation) {
        log("new location: " + newLocation);
        SwingUtilities.invokeLater(() ->
          locationField.setText(newLocation));
      }

      @Override
      public void progressUpdated(Number newValue) {
        if (newValue != null) {
          SwingUtilities.invokeLater(() -> {
            int progressValue = newValue.intValue();
            // Progress arrives as a percentage, so 45 becomes 0.45. Any value of 100 or more
            // resets to 0, so a finished load reports no progress. `statusChanged(null)` then
            // pushes the new fraction through with no message.
            browserProgress = (progressValue >= 100) ? 0 : progressValue / 100.0;
            statusChanged(null);
          });
        }
      }

      @Override
      public void errorOccurred(String location, Throwable error) {
        log("error/info for loc="+location+" error: " + error);
      }
    };

    mdGUI.getPreferences();

    browser.addListener(webListener);
    // Runs after every child is added, because it walks the component tree.
    PelnoviaLAF.fixForMacRecursive(this);
  }


  /**
   * Written and read only inside `invokeLater` tasks, so all its access happens on the Swing event
   * thread.
   */
  private double browserProgress = 0.0;

  public void showSource(ActionEvent evt) {
    // The page HTML is read on the JavaFX thread first, and the dialog is then built on the Swing
    // thread, so each toolkit is used on its own thread.
    Platform.runLater(() -> {
      String source = browser.getHTML();
      SwingUtilities.invokeLater(() -> {
        JTextArea sourceArea = new JTextArea(25, 80);
        sourceArea.setText(source);
        sourceArea.setLineWrap(true);

        JOptionPane.showMessageDialog(this,
                new JScrollPane(sourceArea),
                "Source: "+browser.getURL(), JOptionPane.PLAIN_MESSAGE);
      });
    });

  }

  public void goneAway() {
    moneybot.closeWebBot();
  }

  /**
   * Prints time of day only, to the millisecond, for example "14:03:07.215 new title: Home".
   */
  private DateFormat logFmt = new SimpleDateFormat("HH:mm:ss.SSS");
  private void log(String logStr) {
    System.err.println(logFmt.format(new Date())+" "+logStr);
  }

  public void setBrowserContext(BrowserContext context) {
    // Updates both this panel's context, used by the close button and status updates, and the
    // browser's context.
    this.context = context;
    browser.setContext(context);
  }

  public void loadURL(String urlString) {
    browser.loadURL(urlString);
  }

}
