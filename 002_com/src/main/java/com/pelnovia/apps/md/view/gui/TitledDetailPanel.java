/*
 * Abstract base for a detail panel with a bar on top, holding a title label and the subclass's
 * action buttons, and the subclass's main component below. The constructor builds the bar at once.
 * The rest of the layout waits until the first activate call, which asks the subclass for its main
 * component. A popup trigger on the bar opens an actions menu that the subclass builds on first
 * use; the same menu is shown again after that. goingAway and goneAway accept the disposal and do
 * nothing unless overridden.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.view.gui.txnreg.TxnFilterPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public abstract class TitledDetailPanel extends DisposablePanel implements ActionListener {
    protected final PelnoviaGUI mdGUI;
    protected final AccountPanel mainPanel;
    /**
     * Shared with subclasses; it starts as a single space and subclasses set the title text on it.
     */
    protected final JLabel titleLabel;
    
    private final JPanel        _mainView;
    private final TxnFilterPanel _buttonBar;
    /**
     * Set by layoutUI so that repeated activate calls add the bar and the main view only once.
     */
    private boolean             _layoutDone = false;
    /**
     * Built lazily by showActionMenu on the first popup trigger and kept for later triggers.
     */
    private JPopupMenu          _actionsMenu = null;
    
    /** Creates a new instance of TitledDetailPanel */
    public TitledDetailPanel(PelnoviaGUI mdGui, AccountPanel mainPanel) {
        super(new BorderLayout());
        this.setOpaque(false);
        
        mdGUI = mdGui;
        this.mainPanel = mainPanel;
        _mainView = new JPanel(new BorderLayout());
        _mainView.setOpaque(false);
        // The label must exist before buildButtonBar runs, since that method styles it and places
        // it on the bar.
        titleLabel = new JLabel(" ");
        
        // This runs inside the constructor, so a subclass's getActionsList override is called
        // before that subclass's own field initializers and constructor body have run.
        _buttonBar = this.buildButtonBar(mdGui);
    }
    
    public void activate() {
        if(!_layoutDone)
            this.layoutUI();
    }
    
    public boolean goingAway() {
        return true;
    }
    
    public void goneAway() {
    }
    
    public void actionPerformed(ActionEvent event) {
    }
    
    protected abstract JComponent getMainViewComponent();
    
    protected abstract JPopupMenu buildActionsMenu();
    
    protected abstract List<MDAction> getActionsList();
    
    protected final JPanel getMainView() {
        return _mainView;
    }
    
    private void layoutUI() {
        this.add(this._buttonBar, BorderLayout.NORTH);
        // Called only on the first activate; a null result leaves _mainView empty, and subclasses
        // can still fill it through getMainView.
        JComponent mainComponent = this.getMainViewComponent();
        if(mainComponent != null)
            _mainView.add(mainComponent, BorderLayout.CENTER);
        this.add(_mainView, BorderLayout.CENTER);
        this.invalidate();
        _layoutDone = true;
    }
    
    private void showActionMenu(Component eventComp, int xPos, int yPos) {
        if(_actionsMenu == null)
            _actionsMenu = buildActionsMenu();
        _actionsMenu.show(eventComp, xPos, yPos);
        _actionsMenu.requestFocus();
    }

    /**
     * Build the button bar at the top of the window
     */
    private TxnFilterPanel buildButtonBar(PelnoviaGUI mdGui) {
        TxnFilterPanel buttonPanel = null;
        mdGui.getMain().getSourceInformation();
        buttonPanel = new TxnFilterPanel(mdGui);
        this.titleLabel.setFont(mdGui.getFonts().detailTitle);
        this.titleLabel.setForeground(mdGui.getColors().filterBarFG);
        this.titleLabel.setText(" ");
        this.titleLabel.setOpaque(false);
        buttonPanel.addLeftSideLabel(this.titleLabel);
        
        int x = 5;
        
        for(MDAction action : this.getActionsList())
            buttonPanel.addRightSideButton(action);
        buttonPanel.addMouseListener(new MouseAdapter() {
            // Both press and release are checked because platforms differ on which of the two
            // reports the popup trigger.
            public void mousePressed(MouseEvent event) {
                if(event.isPopupTrigger()) {
                    showActionMenu(event.getComponent(), event.getX(), event.getY());
                }
            }
            
            public void mouseReleased(MouseEvent event) {
                if(event.isPopupTrigger()) {
                    showActionMenu(event.getComponent(), event.getX(), event.getY());
                }
            }
        });
        
        return buttonPanel;
    }
}
