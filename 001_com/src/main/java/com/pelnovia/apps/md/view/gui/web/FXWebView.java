package com.pelnovia.apps.md.view.gui.web;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The internal browser: a window that shows web pages with the JavaFX WebView, held in a JFXPanel.
 * run() shows the window; loadURL() may be called at once, the page loads when the view is ready.
 */
public class FXWebView extends JFrame implements Runnable {
  private final JFXPanel fxPanel;
  private WebEngine engine;

  public FXWebView() {
    super(" ");
    fxPanel = new JFXPanel(); // creating the panel starts the JavaFX runtime
    // Keeps the JavaFX runtime running after this window closes, so later FXWebView windows can
    // still use it.
    Platform.setImplicitExit(false);
    getContentPane().add(fxPanel);
    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    setSize(1000, 750);
    // FX tasks run in the order queued, so the view exists before any page is loaded
    Platform.runLater(() -> {
      WebView view = new WebView();
      engine = view.getEngine();
      engine.titleProperty().addListener((obs, oldTitle, newTitle) ->
        SwingUtilities.invokeLater(() -> setTitle(newTitle == null ? " " : newTitle)));
      fxPanel.setScene(new Scene(view));
    });
  }

  /** Shows the window (on the Swing thread). */
  @Override
  public void run() {
    // Re-posts itself, so run() may be called from any thread.
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(this);
      return;
    }
    setLocationRelativeTo(null);
    setVisible(true);
  }

  public void loadURL(String url) {
    // The engine is used only on the FX thread. This task runs after the constructor's setup task.
    Platform.runLater(() -> engine.load(url));
  }
}
