/*
 * Supplies the reminder review panel to the home page and keeps at most one panel behind a weak
 * reference. That panel is reused while it is alive and rebuilt from the Main collaborators once
 * it has been collected. The refresh, reset and account-book-opened hooks pass through to the
 * panel only when it still exists, and do nothing otherwise.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review;

import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.modules.features.moneyforesight.Main;

import java.lang.ref.WeakReference;

import javax.swing.JComponent;

/**
 * A {@link HomePageView} implementation for the reminder review feature.
 */
public class ReminderReviewHomePage implements HomePageView {

    /**
     * The ID for this {@link HomePageView}.
     */
    private static final String VIEW_ID =
            "com.pelnovia.apps.md.view.gui.moneyforesight.homepage.reminderreview";

    private final Main main;

    /**
     * Null until the first getGUIView call; after that, get() can return null if nothing else
     * holds the panel.
     */
    private WeakReference<ReminderReviewPanel> reminderReviewPanel;

    public ReminderReviewHomePage(Main main) {
        this.main = main;
    }

    @Override
    public String getID() {
        return VIEW_ID;
    }

    @Override
    public JComponent getGUIView(AccountBook accountBook) {
        // Create a panel for showing reviews about reminders.
        ReminderReviewPanel viewPanel =
                reminderReviewPanel == null ? null : reminderReviewPanel.get();
        // A live panel is reused, but it is switched to the given book so it does not keep showing
        // a previously opened one.
        if (viewPanel != null) {
            // Update the account book.
            viewPanel.setAccountBook(accountBook);
            return viewPanel;
        }

        // Create a new panel.
        viewPanel = new ReminderReviewPanel(
                main.getGUI(),
                accountBook,
                main.getDateFormatter(),
                main.getAccountHelper());

        // Store the view panel in the weak reference.
        reminderReviewPanel = new WeakReference<>(viewPanel);

        return viewPanel;
    }

    @Override
    public void setActive(boolean b) {
    }

    @Override
    public void refresh() {
        ReminderReviewPanel viewPanel =
                reminderReviewPanel == null ? null : reminderReviewPanel.get();
        if (viewPanel != null) {
            viewPanel.refresh();
        }
    }

    @Override
    public String toString() {
        return "Foresight - Reminder Review";
    }

    @Override
    public void reset() {
        refresh();
    }

    public void onAccountBookOpened() {
        ReminderReviewPanel viewPanel =
                reminderReviewPanel == null ? null : reminderReviewPanel.get();
        if (viewPanel != null) {
            // Reloads the saved review choices and regenerates the review for the newly opened
            // book; this is skipped if no panel has been built yet.
            viewPanel.loadSavedInfoAndGenerate();
        }
    }

}
