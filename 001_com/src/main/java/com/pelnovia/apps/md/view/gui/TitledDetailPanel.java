/*
 * Abstract detail panel made of a title bar above a main view supplied by a subclass. The bar is a
 * TxnFilterPanel holding the title label on its left and action buttons on its right. The
 * constructor only builds the bar. The first activate call adds the bar and the subclass's main
 * component. A right-click on the bar shows a popup menu that the subclass builds fresh on each
 * click. Subclasses set the title through titleLabel and the buttons through setActionsList.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.view.gui.txnreg.TxnFilterPanel;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public abstract class TitledDetailPanel extends DisposablePanel {
    protected final PelnoviaGUI mdGUI;
    protected final AccountPanel mainPanel;

    private final JPanel _mainView;
    private final TxnFilterPanel _buttonBar;
    protected final JLabel titleLabel;
    /**
     * Keeps layoutUI to a single run, so repeated activate calls never add the bar or main view a
     * second time.
     */
    private boolean _layoutDone = false;


    /**
     * Constructs the panel with its title bar. The main view is laid out
     * on the first activation.
     */
    public TitledDetailPanel(PelnoviaGUI mdGui, AccountPanel mainPanel) {
        super(new BorderLayout());

        setOpaque(false);
        mdGUI = mdGui;
        this.mainPanel = mainPanel;

        _mainView = new JPanel(new BorderLayout());
        _mainView.setOpaque(false);

        titleLabel = new JLabel(" ");

        _buttonBar = new TxnFilterPanel(mdGui);
        titleLabel.setText(" ");
        _buttonBar.addLeftSideLabel(titleLabel);

        int x = 5;
        // register so we get events when the user right clicks
        _buttonBar.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent ev) {
                // Both press and release are checked, so the menu opens on whichever event
                // AwtUtil.isPopupTrigger accepts.
                if (AwtUtil.isPopupTrigger(ev))
                    showActionMenu(ev.getComponent(), ev.getX(), ev.getY());
            }

            public void mouseReleased(MouseEvent ev) {
                if (AwtUtil.isPopupTrigger(ev))
                    showActionMenu(ev.getComponent(), ev.getX(), ev.getY());
            }
        });
    }

    @Override
    public void activate() {
        if (!_layoutDone)
            layoutUI();
    }

    @Override
    public boolean goingAway() {
        return true;
    }

    @Override
    public void goneAway() {
    }


    /**
     * Returns the component shown below the title bar.
     */
    protected abstract JComponent getMainViewComponent();

    /**
     * Called on every popup trigger, and the result is shown at once, so it must not return null.
     */
    protected abstract JPopupMenu buildActionsMenu();

    /**
     * Sets the actions that will be displayed in the action bar buttons
     */
    protected final void setActionsList(List<MDAction> actions) {
        // Clearing first makes each call replace the earlier buttons, and passing null leaves the
        // bar with none.
        _buttonBar.resetRightPanel();
        if (actions == null)
            return;
        for (MDAction a : actions)
            _buttonBar.addRightSideButton(a);
    }


    /**
     * Returns the panel that holds the main view component.
     */
    protected final JPanel getMainView() {
        return _mainView;
    }

    public void updateUI() {
        super.updateUI();
        // If updateUI runs before this constructor has assigned mdGUI, as a Swing superclass
        // constructor may do, the styling is skipped, since _buttonBar is still null too.
        if (mdGUI == null)
            return;
        _buttonBar.updateUI();
        titleLabel.setFont(mdGUI.getFonts().detailTitle);
        titleLabel.setForeground(mdGUI.getColors().filterBarFG);
        titleLabel.setOpaque(false);
    }

    private void layoutUI() {
        add(_buttonBar, BorderLayout.NORTH);

        // Asked for only once, on first activation; a null result leaves the main view empty but
        // still added.
        JComponent mainComponent = getMainViewComponent();
        if (mainComponent != null)
            _mainView.add(mainComponent, BorderLayout.CENTER);
        add(_mainView, BorderLayout.CENTER);
        // Marks the panel for a new layout, so the components added after construction get sized.
        invalidate();
        _layoutDone = true;
    }

    private void showActionMenu(Component parent, int xPos, int yPos) {
        JPopupMenu actionsMenu = buildActionsMenu();
        actionsMenu.show(parent, xPos, yPos);
        actionsMenu.requestFocus();
    }
}
