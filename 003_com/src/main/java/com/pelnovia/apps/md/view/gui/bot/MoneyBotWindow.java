/*
 * Shows a secondary window with a Python script runner on the left and the shared robot browser on
 * the right, in a split pane. The browser comes from the GUI's bot interface, not from this
 * window. Its log output and this window's listener events go to the runner's console, and its
 * title, location, status and progress drive the window's widgets. Closing stores the window
 * settings and the divider position as a fraction, and the constructor restores that fraction.
 * Once closing is allowed, `goneAway` detaches the listener from the shared browser.
 */
package com.pelnovia.apps.md.view.gui.bot;

import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MainMenu;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryFrame;
import com.pelnovia.apps.md.view.gui.python.PythonRunner;
import com.pelnovia.awt.GridC;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Window combining the Python script runner with a robot browser, shown
 * side by side in a resizable split pane.
 */
public class MoneyBotWindow extends SecondaryFrame implements Runnable
{

  private static final String BROWSER = "mbotwin.browser";
  private static final String SCRIPTS = "mbotwin.scripts";
  /**
   * Preference key for the divider position, stored as a fraction of the split pane's width
   * between 0 and 1.
   */
  private static final String PYTHON_DIVIDER = "moneybot_py_divider";

  private static final String DEFAULT_LOAD_URL =
          "https://devsite.example/developer";

  private JLabel statusLabel = new JLabel();
  private JTextField locationField = new JTextField();
  private JProgressBar progressBar = new JProgressBar();


  private RobotBrowser browser;
  private PythonRunner pythonPanel;
  private JPanel browserPanel;
  private JSplitPane splitPane;
  private WebBrowserListener webListener;

  /**
   * Private, so inside this class `showBotView` is the caller that creates windows.
   */
  private MoneyBotWindow(PelnoviaGUI mdGUI) {
    super(mdGUI, mdGUI.getStr("moneybot"));
    new MainMenu(mdGUI, this);

    JFXPanel jfxPanel = new JFXPanel();

    // The browser belongs to the shared bot interface rather than to this window, so its log writer
    // stays attached to that shared instance; this window's listener is removed when it goes away.
    browser = mdGUI.getBotInterface().getRobotBrowser();

    // The runnable loads the default start page once the browser has been added to the JavaFX
    // panel.
    browser.addToPanel(jfxPanel, new Runnable() {
      @Override
      public void run() {
        browser.loadURL(DEFAULT_LOAD_URL);
      }
    });

    pythonPanel = new PythonRunner(mdGUI);
    browser.setLogWriter(pythonPanel.getConsoleWriter());

    JButton showSourceButton = new JButton(
            MDAction.create(mdGUI, "show_source_code", e -> {
              // Reads the HTML on the JavaFX thread, then hops back to the Swing thread to build
              // and show the dialog.
              Platform.runLater(() -> {
                String source = browser.getHTML();
                // now, show the source in a text area
                SwingUtilities.invokeLater(() -> {
                  JTextArea sourceArea = new JTextArea(25, 80);
                  sourceArea.setText(source);
                  sourceArea.setLineWrap(true);

                  JOptionPane.showMessageDialog(this,
                          new JScrollPane(sourceArea),
                          "Source: "+browser.getURL(), JOptionPane.PLAIN_MESSAGE);
                });
              });
            }));

    locationField.addActionListener(actionEvent -> {
      // fetch the page at the URL!
      browser.loadURL(locationField.getText());
    });

    JPanel locPanel = new JPanel(new GridBagLayout());
    locPanel.add(locationField, GridC.getc(0,0).fillboth().wx(1.0f));
    locPanel.add(showSourceButton, GridC.getc(1,0).leftInset(12));

    JPanel statusBar = new JPanel(new GridBagLayout());
    progressBar.setStringPainted(true);
    statusBar.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
    statusBar.add(statusLabel, GridC.getc(0, 0).fillboth().wx(1.0f));
    statusBar.add(progressBar, GridC.getc(1, 0).fillx());
    // This strut shares grid cell (1,0) with the progress bar, giving that column a minimum width
    // of 150 so the bar does not collapse.
    statusBar.add(Box.createHorizontalStrut(150), GridC.getc(1,0));

    browserPanel = new JPanel(new GridBagLayout());
    browserPanel.add(locPanel, GridC.getc(0,0).fillboth().wx(1.0f));
    browserPanel.add(jfxPanel, GridC.getc(0,1).fillboth().wxy(1.0f, 1.0f));
    browserPanel.add(statusBar, GridC.getc(0,2).fillboth().wx(1.0f));

    splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true,
            pythonPanel, browserPanel);
    // A resize weight of 0.5 gives both sides an equal share of extra width. The initial 0.5
    // position is replaced below by the saved preference.
    splitPane.setResizeWeight(0.5);
    splitPane.setDividerLocation(0.5);

    setContentPane(splitPane);

    // Uses the same "moneybot_runner" key that `goingAway` passes to `storeWindowSettings`.
    // 1400x850 is the size given when nothing is saved.
    mdGUI.adjustWindow(this, null, new Dimension(1400, 850), "moneybot_runner", null);

    webListener = new WebBrowserListener()
    {
      @Override
      public void logEvent(String eventStr) {
        if (!StringUtils.isBlank(eventStr)) {
          // Browser events go to the script console here, not to standard error as the timestamped
          // `log` lines do.
          pythonPanel.getConsoleWriter().println(eventStr);
        }
      }

      @Override
      public void titleChanged(String newTitle) {
        log("new title: " + newTitle);
        SwingUtilities.invokeLater(() -> {
          // The window title follows the loaded page's title.
          setTitle(newTitle);
        });
      }

      @Override
      public void statusChanged(String newStatus) {
        SwingUtilities.invokeLater(() -> {
          statusLabel.setText(newStatus);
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
            // Percentages of 100 or more hide the bar. Anything lower shows it with that value,
            // for example 45 shows the bar at 45.
            if (progressValue >= 100) {
              progressBar.setVisible(false);
            } else {
              progressBar.setVisible(true);
              progressBar.setValue(progressValue);
            }
          });
        }
      }

      @Override
      public void errorOccurred(String location, Throwable error) {
        log("error/info for loc="+location+" error: " + error);
      }
    };

    UserPreferences prefs = mdGUI.getPreferences();
    // Restores the saved fraction, falling back to an even split.
    splitPane.setDividerLocation(prefs.getDoubleSetting(PYTHON_DIVIDER, 0.5));

    browser.addListener(webListener);

    setRememberSizeLocationKeys("mbot.size", "mbot.loc",
            new Dimension(900, 900));

    pythonPanel.filenameWasUpdated();
  }//end of constructor

  @Override
  public boolean goingAway() {
    // If the superclass refuses to close, nothing is saved and the window stays open.
    if (!super.goingAway()) {
      return false;
    }

    mdGUI.storeWindowSettings(this, "moneybot_runner");

    int splitWidth = splitPane.getSize().width;
    int splitLoc = splitPane.getDividerLocation();
    // For example, a width of 1200 and a divider at 480 store 0.4. A zero width, as in a pane
    // never laid out, skips saving to avoid dividing by zero, and the result is capped at 1.0.
    if (splitWidth > 0) {
      mdGUI.getPreferences().setSetting(PYTHON_DIVIDER, Math.min(splitLoc/(double)splitWidth, 1.0));
    }

    if (pythonPanel != null) {
      // The Python runner has the final say, so it can still keep the window open.
      return pythonPanel.goingAway();
    }

    return true;
  }

  @Override
  public void goneAway() {
    super.goneAway();
    // The browser is shared and outlives this window, so the listener must be removed or events
    // would keep updating the closed window's widgets.
    browser.removeListener(webListener);
    if (pythonPanel != null) {
      pythonPanel.goneAway();
    }
  }

  private DateFormat logFmt = new SimpleDateFormat("HH:mm:ss.SSS");
  private void log(String logStr) {
    System.err.println(logFmt.format(new Date())+" "+logStr);
  }

  /**
   * Create a new bot window and show it.
   *
   * @param mdGUI   The Main GUI instance
   */
  public static void showBotView(PelnoviaGUI mdGUI) {
    // Each call builds a new window. No existing window is reused.
    MoneyBotWindow botView = new MoneyBotWindow(mdGUI);
    botView.setVisible(true);
  }

  /**
   * Runnable method to set the window size and bring to front
   * */
  @Override
  public void run() {
    // When used as a Runnable, sizes the window to 1024x850 by packing to that preferred size,
    // then shows it.
    setPreferredSize(new Dimension(1024, 850));
    pack();
    setVisible(true);
  }

}
