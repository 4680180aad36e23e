/*
 * Builds a details panel with a row of filter tabs above a card stack, one card per TxnInfoPanel,
 * and can show it either in a sticky, movable Popover or inside a panel the caller supplies.
 * setInfoPanels must run first: it adds each panel as a card keyed by its list position and makes
 * one tab action per card. selectionWasUpdated passes the register's selection to every panel and
 * switches card and tab to a panel that reports a match. showDetails and showDetailsInPanel find
 * the card to show by that same list position.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.pelnovia.apps.md.view.gui.txnreg.TxnFilterPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnInfoPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Holds the filter tabs and the card layout panels that show transaction details.
 */
public class TxnDetailsView {

    private final PelnoviaGUI mdGUI;
    private final MDColors colors;
    private final TxnRegister register;
    private final TxnFilterPanel filterPanel;
    private final CardLayout cards;
    private final JPanel cardPanel;
    private final JPanel detailsPanel;
    private final ArrayList<TxnInfoPanel> infoPanels = new ArrayList<>();
    /**
     * Created on the first showDetails call and reused after that; isShowing and dismiss report on
     * it.
     */
    private Popover popover = null;

    public TxnDetailsView(final PelnoviaGUI gui, TxnRegister reg) {
        this.mdGUI = gui;
        this.register = reg;
        this.colors = gui.getColors();

        Color bgColor = colors.defaultBackground;

        this.cards = new CardLayout();
        this.cardPanel = new JPanel(this.cards);
        this.cardPanel.setOpaque(false);
        this.cardPanel.setBackground(null);

        this.detailsPanel = new JPanel(new GridBagLayout());
        this.detailsPanel.setBackground(null);
        this.detailsPanel.setOpaque(false);
        this.filterPanel = new TxnFilterPanel(mdGUI);

        this.detailsPanel.add(this.filterPanel, GridC.getc(0, 0).wx(1f).fillboth());
        // The spacer shares grid cell (0,1) with the card panel, so the area below the tabs keeps
        // at least 200 by 200 even when the cards are smaller.
        this.detailsPanel.add(Box.createRigidArea(new Dimension(200, 200)), GridC.getc(0, 1).wxy(1, 1));
        this.detailsPanel.add(this.cardPanel, GridC.getc(0, 1).wxy(1, 1).fillboth());
    }

    public void setInfoPanels(List<TxnInfoPanel> infos) {
        this.infoPanels.clear();
        // Clearing first lets repeated calls replace the old cards, with ids starting again at
        // "0".
        this.cardPanel.removeAll();
        this.infoPanels.addAll(infos);

        ArrayList<Action> actions = new ArrayList<Action>();

        int cardNum = 0;
        for (final TxnInfoPanel infoPanel : this.infoPanels) {
            // The card id is the panel's position, so three panels get ids "0", "1" and "2"; later
            // calls rely on indexOf giving back the same number.
            final String cardID = String.valueOf(cardNum++);
            this.cardPanel.add(infoPanel, cardID);
            actions.add(new MDAction(null, infoPanel.getTitle()) {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    cards.show(cardPanel, cardID);
                }
            });
        }

        // Grouping the returned toggle buttons makes the tabs mutually exclusive.
        ButtonGroup tabButtonGroup = new ButtonGroup();
        for (JToggleButton button : this.filterPanel.setFilterActions(actions)) {
            tabButtonGroup.add(button);
        }
    }

    private final ArrayList<AbstractTxn> selectedTxns = new ArrayList<>();

    public TxnInfoPanel selectionWasUpdated(List<AbstractTxn> txns) {
        // A null list counts as size 0, and an empty stored selection never counts as unchanged,
        // so an update then always reaches the panels.
        boolean selectionUnchanged =
                this.selectedTxns.size() > 0 &&
                        this.selectedTxns.size() == (txns == null ? 0 : txns.size()) &&
                        this.selectedTxns.containsAll(Arrays.asList(txns));
        if (selectionUnchanged) {
            return null;
        }

        TxnInfoPanel autoSelectPanel = null;
        // Every panel is notified; if more than one reports a match, the last one in the list
        // wins.
        for (TxnInfoPanel infoPanel : this.infoPanels) {
            if (infoPanel.selectionWasUpdated(txns)) {
                autoSelectPanel = infoPanel;
            }
        }

        if (autoSelectPanel != null) {
            int panelIdx = this.infoPanels.indexOf(autoSelectPanel);
            this.cards.show(this.cardPanel, String.valueOf(panelIdx));
            // Moves the tab highlight to match the card just shown, looked up by its title.
            this.filterPanel.selectFilter(autoSelectPanel.getTitle());
        }

        return autoSelectPanel; // Will be non-null if we changed panels
    }

    public void showDetails(JComponent parent, Rectangle fromRectInParent, TxnInfoPanel infoPanelToShow) {
        if (this.popover == null) {
            this.popover = new Popover(this.mdGUI, AwtUtil.getWindow(parent), detailsPanel);
            this.popover.setAnchorPosition(Popover.PopoverAnchorPosition.EAST);
            this.popover.setSticky(true); // no automatic dismissal
            this.popover.setAllowFocusing(true);
            this.popover.setAllowMoving(true);
        }

        // Show the correct card
        if (infoPanelToShow != null) {
            int index = this.infoPanels.indexOf(infoPanelToShow);
            if (index >= 0) {
                this.cards.show(this.cardPanel, String.valueOf(index));
            }
        }

        // The width is fixed at 300 and the height follows the register's current height, both
        // recomputed on every call.
        Dimension size = new Dimension(300, register.getHeight());
        this.detailsPanel.setPreferredSize(size);
        this.detailsPanel.setMaximumSize(size);

        // An already visible popover is not shown again, so a repeat call only changes the card
        // and size without moving it.
        if (!this.popover.isVisible()) {
            this.popover.showFromComponent(Popover.Type.WINDOW, parent, fromRectInParent);
        }
    }

    public void showDetailsInPanel(JPanel panel, TxnInfoPanel infoPanelToShow) {
        panel.removeAll();
        // A Swing component has only one parent, so adding the details panel here takes it out of
        // any earlier container, such as the popover.
        panel.add(detailsPanel);

        // Show the correct card
        if (infoPanelToShow != null) {
            int index = this.infoPanels.indexOf(infoPanelToShow);
            if (index >= 0) {
                this.cards.show(this.cardPanel, String.valueOf(index));
            }
        }

        if (!panel.isVisible()) {
            panel.setVisible(true);
        }
    }

    public boolean isShowing() {
        return this.popover != null && this.popover.isVisible();
    }

    public boolean dismiss() {
        if (this.popover != null) {
            // Returns the popover's own answer; the method returns true when no popover has been
            // created.
            return this.popover.goAway();
        }

        return true;
    }
}
