/*
 * Lays out the settings form and keeps it in step with a SettingsModel in both directions. Model
 * property events come in through propertyChange, which picks the widgets to reload by event name.
 * "UpdateAll" reloads all of them, and "limit_" events are routed by the limit type after the
 * underscore. User edits go the other way through listeners that createControls attaches to the
 * controller, and that happens only once setController runs. The _initialized flag stays false
 * until then, so info text updates and repaints are skipped while the dialog is still being built.
 */
package com.pelnovia.apps.md.view.gui.budgetbars;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.budgetbars.controller.SettingsController;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetLimitType;
import com.pelnovia.apps.md.view.gui.budgetbars.model.SettingsModel;
import com.pelnovia.apps.md.view.gui.select.AccountSelectCombo;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * BudgetBar Extension
 * View to show a settings dialog
 */
public class SettingsView extends JPanel implements PropertyChangeListener {

    private final SettingsModel          _model;
    private final PelnoviaGUI          _mdGui;
    private SettingsController          _controller;
    private final MDResourceProvider          _resources;

    /**
     * Backed by the model's budget list model, so a "selectedBudget" event only needs a repaint.
     */
    private JComboBox          _budgetSelect;
    private AccountSelectCombo      _categorySelect;
    private JCheckBox           _showFullCatName;
    private JCheckBox           _autoRollUp;
    private JCheckBox           _incomeAsMax;
    private JTextField          _warnPercent;
    private JTextField          _overPercent;
    private JLabel              _infoText;

    /**
     * Set only at the end of setController; it gates updateInfoText and refresh.
     */
    private boolean             _initialized = false;

    /**
     * Constructor
     */
    public SettingsView(PelnoviaGUI mdGui, SettingsController controller, SettingsModel model) {
        _mdGui = mdGui;
        _model = model;
        _resources = mdGui;
        _controller = controller;

        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        // GUI Components
        
        _budgetSelect = new JComboBox(_model.getBudgetListModel());
        _showFullCatName = new JCheckBox(_resources.strings().showFullCat_text);
        _autoRollUp = new JCheckBox(_resources.strings().autoRollUp_text);
        _incomeAsMax = new JCheckBox(_resources.strings().incomeAsMax_text);
        
        _categorySelect = new AccountSelectCombo(_mdGui);
        // Runs before the category combo opens its selection, so the filter is built from the
        // model at that moment rather than at construction.
        Runnable loadFilterTask = new Runnable() {
            public void run() {
                _categorySelect.setSpecialDisplayFilter(_model.buildIncludedInBudgetFilter());
            }
        };
        _categorySelect.setPreSelectTask(loadFilterTask);
        _categorySelect.setInfoText(_resources.strings().hideBudgetItemPrompt);
        // The model keeps this selector so it can read and drive the category selection.
        _model.setAccountSelector(_categorySelect);

        _infoText = new JLabel(_resources.strings().catsHelp);

        _warnPercent = new JTextField();
        _overPercent = new JTextField();
         
        // place the GUI components
        int y = 0;
        
        add(new JLabel(UiUtil.getLabelText(_resources, L10NBudgetBar.BUDGET_LABEL )), GridC.getc(0, y).label());
        add(_budgetSelect, GridC.getc(1, y++).field().colspan(2));
        
        add(new JLabel(mdGui.strings().catsLabel + ": "), GridC.getc(0, y).label());
        add(_categorySelect.getView(), GridC.getc(1, y++).field().colspan(2));
        add(_infoText, GridC.getc(1, y++).field().colspan(2));
        add(_showFullCatName, GridC.getc(1, y++).field().colspan(2));
        add(_incomeAsMax, GridC.getc(1, y++).field().colspan(2));
       
        add(new JLabel(mdGui.strings().warning_text + ": "), GridC.getc(0, y).label());
        add(_warnPercent, GridC.getc(1, y).field());
        add(new JLabel("%"), GridC.getc(2, y++));

        add(new JLabel(mdGui.strings().over_text + ": "), GridC.getc(0, y).label());
        add(_overPercent, GridC.getc(1, y).field());
        add(new JLabel("%"), GridC.getc(2, y++));
    }


    public void propertyChange(PropertyChangeEvent event) {
        String eventName = event.getPropertyName();
        // "UpdateAll" acts as a wildcard that matches every branch below.
        boolean all = "UpdateAll".equals(eventName);
        
        if (all || "selectedBudget".equals(eventName)) {
            _budgetSelect.repaint();
        }
        
        if (all || "showFullName".equals(eventName)) {
            _showFullCatName.setSelected(_controller.getShowFullCategoryName());
        }
        if (all || "autoRollUp".equals(eventName)) {
            _autoRollUp.setSelected(_controller.getAutoRollUpCategories());
        }
        if (all || "incomeAsMax".equals(eventName)) {
            _incomeAsMax.setSelected(_controller.getIncomeAsMaximum());
        }

        // only update the info text if the select combo is up-to-date
        if (all || "acctSelectComboList".equals(eventName)) {
           updateInfoText();         
        }

        // The null check guards startsWith, because a property event may carry a null name.
        if (all || (eventName!=null && eventName.startsWith("limit_"))) {
            if (all) {
                updateWarningLimit();
                updateOverLimit();
            }
            else {
                // For example, "limit_WARNING" splits into ["limit", "WARNING"] and reloads only
                // the warning field. An UNDER match does nothing, since this form has no
                // under-limit field.
                String[] parts = eventName.split("_");
                if (parts.length>1) {
                    if (BudgetLimitType.UNDER.name().equals(parts[1])) {}
                    if (BudgetLimitType.WARNING.name().equals(parts[1])) {
                        updateWarningLimit();
                    }
                    if (BudgetLimitType.OVER.name().equals(parts[1])) {
                        updateOverLimit();
                    }
                }
            }
        }

        // Runs for every event, including names that matched no branch above.
        refresh();
    }


    private void updateInfoText() {
        if (!_initialized) {
            return;
        }
        // With no categories selected the plain help text is shown. Otherwise the selected-help
        // text plus ": " and a space precede the count, for example "…:  3" for three categories.
        if (_categorySelect.getSelectedCount()==0) {
            _infoText.setText(_resources.strings().catsHelp);
        }
        else {
            StringBuffer info = new StringBuffer(_resources.strings().catsHelpSelected + ": ");
            info.append(" ");
            info.append(Integer.toString(_categorySelect.getSelectedCount()));
            _infoText.setText(info.toString());
        }
    }


    private void updateWarningLimit() {
        int limitInThousandths = _controller.getSettings().getWarningLimit().getLimitInThousandths();
        // The limit is stored in thousandths, so dividing by 10 gives a percent. For example, 855
        // shows as "85.5" and 1000 shows as "100.0".
        double percent = ((double)limitInThousandths / 10);
        _warnPercent.setText(Double.toString(percent));
    }

    private void updateOverLimit() {
        int limitInThousandths = _controller.getSettings().getOverLimit().getLimitInThousandths();
        double percent = ((double)limitInThousandths / 10);
        _overPercent.setText(Double.toString(percent));
    }

 
    private void refresh() {
        // The repaint is queued for the UI thread, so model events from other threads do not touch
        // Swing directly.
        UiUtil.runOnUIThread(() -> {
            if (_initialized) {
                repaint();
            }
        });
    }
    
    /**
     * Allow the controller to connect itself to the View.
     * The Controller handles actions in the View and the construction
     * of this View class causes the Model class to relay changes/events to this View
     * @param controller
     */
    void setController(final SettingsController controller) {
        _controller = controller;
        // Each call adds another full set of listeners, so this must be called once per view.
        createControls();
        _initialized = true;
    }


    private void createControls() {
        
        _budgetSelect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // The key is read from the model, not the event, because the combo's list model
                // holds the selection.
                String budgetKey = _model.getSelectedBudgetKey();
                _controller.getSettings().setBudgetKey(budgetKey);
            }
        });
        
        _showFullCatName.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                // Each checkbox passes its new checked state straight to the controller, and the
                // model's echo event sets the box to the same value.
                _controller.setShowFullCategoryName(event.getStateChange()==ItemEvent.SELECTED);
            }
        });

        _autoRollUp.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                _controller.setAutoRollUpCategories(event.getStateChange()==ItemEvent.SELECTED);
            }
        });
        _incomeAsMax.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                _controller.setIncomeAsMaximum(event.getStateChange()==ItemEvent.SELECTED);
            }
        });

        // listen for a change in the Account Select Combo's Selected Items
        _categorySelect.addPropertyChangeListener(this);

        _warnPercent.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent event) {
                // A true result means the typed text was rejected, so the field is reloaded from
                // the stored limit.
                boolean revert = _controller.validateWarningLimit(_warnPercent.getText());
                if (revert) {
                    updateWarningLimit();
                }
            }
        });

        _overPercent.addFocusListener(new FocusAdapter() {
            // Only the over field selects its text on focus, which makes retyping easier.
            public void focusGained(FocusEvent event) {
                _overPercent.selectAll();
            }
            public void focusLost(FocusEvent event) {
                // Same rule as the warning field: on rejection the stored over limit is shown
                // again.
                boolean revert = _controller.validateOverLimit(_overPercent.getText());
                if (revert) {
                    updateOverLimit();
                }
            }
        });
    }

}
