/*
 * Routes a named command and the text after it to application actions. invoke wraps the pair in a
 * UIDispatcher; commands listed in UI_COMMANDS first wait for the UI and then have their run
 * queued on the Swing event dispatch thread, while any other command runs at once on the caller's
 * thread. run parses the remainder as URI parameters, picks the action by exact, case-sensitive
 * command name, and turns any exception into a printed stack trace plus an error dialog.
 */
package com.pelnovia.apps.md.controller.uri;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.GraphReportGenerator;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Dispatches URI commands to the application.
 */
public class Dispatcher {
    private Main mainApp;
    /**
     * Used as a set: only the keys matter and each value is an empty string. Membership decides
     * both whether a command waits for the UI and whether it runs on the event dispatch thread;
     * exit, setstatus, remindershome and netsync are handled by run but are not listed, so they
     * skip both.
     */
    private static final Map<String,String> UI_COMMANDS = new HashMap<>();

    static {
        // The empty command is listed, so it waits for the UI and is queued, then matches no
        // branch in run and does nothing.
        UI_COMMANDS.put("", "");
        UI_COMMANDS.put("setprogress", "");
        UI_COMMANDS.put("showabout", "");
        UI_COMMANDS.put("showprefs", "");
        UI_COMMANDS.put("showsearch", "");
        UI_COMMANDS.put("importprompt", "");
        UI_COMMANDS.put("importfile", "");
        UI_COMMANDS.put("editreminders", "");
        UI_COMMANDS.put("showupcomingreminders", "");
        UI_COMMANDS.put("showgraph", "");
        UI_COMMANDS.put("showreport", "");
        UI_COMMANDS.put("showcoa", "");
        UI_COMMANDS.put("showcategories", "");
        UI_COMMANDS.put("showbudgets", "");
        UI_COMMANDS.put("gohome", "");
        UI_COMMANDS.put("showgraphs", "");
        UI_COMMANDS.put("showreports", "");
        UI_COMMANDS.put("showobj", "");
        UI_COMMANDS.put("showtxn", "");
    }

    public Dispatcher(Main mainApp) {
        this.mainApp = mainApp;
        new UIDispatcher("test", "test");
        new URIParams("");
    }
    
    public void invoke(String command, String remainder) {
        UIDispatcher uiDispatcher = new UIDispatcher(command, remainder);
        // When the wait reports false the command is dropped without any message.
        if (uiDispatcher.waitForUIIfNecessary()) {
            uiDispatcher.invoke();
        }
    }

    private class UIDispatcher implements Runnable {
        private String command;
        private String remainder;

        UIDispatcher(String command, String remainder) {
            this.command = command;
            this.remainder = remainder;
        }

        public boolean waitForUIIfNecessary() {
            // UI commands wait until the UI is available
            if (UI_COMMANDS.containsKey(command)) {
                return mainApp.waitForUI();
            }
            return true;
        }

        public void invoke() {
            // Queuing this Runnable hands run to the event dispatch thread and returns at once, so
            // errors from UI commands surface there and not to the caller of invoke.
            if (UI_COMMANDS.containsKey(command)) {
                // UI commands run on the event dispatch thread
                SwingUtilities.invokeLater(this);
            } else {
                run();
            }
        }

        @Override
        public void run() {
            try {
                // Parsed for every command though most branches use remainder as raw text; a null
                // remainder makes this constructor throw, which the catch below turns into an
                // error dialog.
                URIParams params = new URIParams(remainder);
                if (command.equals("setprogress")) {
                    // A missing label falls back to an empty string and a missing or unparseable
                    // meter to 0.0.
                    mainApp.getUI().setStatus(params.get("label", ""), params.getFloat("meter", 0.0F));
                } else if (command.equals("exit")) {
                    mainApp.shutdown();
                } else if (command.equals("showabout")) {
                    mainApp.getUI().showAbout();
                } else if (command.equals("setstatus")) {
                    mainApp.setStatus(remainder);
                } else if (command.equals("showprefs")) {
                    mainApp.getUI().showPreferences();
                } else if (command.equals("showsearch")) {
                    mainApp.getUI().showSearch();
                } else if (command.equals("importprompt")) {
                    mainApp.getUI().showImportUI(remainder, null);
                } else if (command.equals("importfile")) {
                    mainApp.getUI().importFile(remainder);
                } else if (command.equals("editreminders")) {
                    mainApp.getUI().showReminders();
                } else if (command.equals("remindershome")) {
                    mainApp.getUI().showReminders();
                } else if (command.equals("showupcomingreminders")) {
                    mainApp.getUI().showUpcomingReminders();
                } else if (command.equals("showgraph")) {
                    // showgraph and showreport share this handling, as do showgraphs and
                    // showreports, and editreminders and remindershome; the report info is built
                    // from the current account book and the raw remainder.
                    mainApp.getUI().showReport(GraphReportGenerator.reportInfoFromURI(mainApp.getCurrentAccountBook(), remainder));
                } else if (command.equals("showreport")) {
                    mainApp.getUI().showReport(GraphReportGenerator.reportInfoFromURI(mainApp.getCurrentAccountBook(), remainder));
                } else if (command.equals("showcoa")) {
                    mainApp.getUI().showCOA(remainder);
                } else if (command.equals("showcategories")) {
                    mainApp.getUI().showCategories(remainder);
                } else if (command.equals("showbudgets")) {
                    mainApp.getUI().showBudgetTool(remainder);
                } else if (command.equals("gohome")) {
                    mainApp.getUI().showMainView();
                } else if (command.equals("showgraphs")) {
                    mainApp.getUI().showReports();
                } else if (command.equals("showreports")) {
                    mainApp.getUI().showReports();
                } else if (command.equals("netsync")) {
                    mainApp.getUI().doNetSync();
                } else if (command.equals("showtxn")) {
                    mainApp.getUI().showTxnFromURI(remainder);
                } else if (command.equals("showobj")) {
                    // Every decoded parameter is copied into the SyncRecord handed to showObject.
                    mainApp.getUI().showObject(params.toSyncRecord());
                }
            } catch (Exception e) {
                e.printStackTrace(System.err);
                String msg = e.getMessage();
                // Falls back to the exception's toString when the message is null or only
                // whitespace, so the dialog never shows empty text.
                if (msg == null || msg.trim().length() <= 0) {
                    msg = String.valueOf(e);
                }
                // The dialog has no parent frame; for commands outside UI_COMMANDS it is shown
                // from the thread that called invoke.
                JOptionPane.showMessageDialog(null, msg, mainApp.getResources().getString("error"), JOptionPane.ERROR_MESSAGE);
            }
        }

    }

}
