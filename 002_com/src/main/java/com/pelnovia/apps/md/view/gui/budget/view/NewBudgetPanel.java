package com.pelnovia.apps.md.view.gui.budget.view;

import com.zaltaria.pelnovia.model.BudgetList;
import com.zaltaria.pelnovia.model.PeriodType;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.OKButtonWindow;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * <p>The panel displayed when creating a new budget.</p>
 */
public class NewBudgetPanel extends JPanel implements OKButtonListener {

	/**
	 * Used to specify whether to display (or hide) the period selection component.
	 */
	public enum PeriodSelection { ENABLE, DISABLE }

	private PelnoviaGUI mdGUI;
	private JTextField budgetNameField;
	private JComboBox periodSelector;
	private JLabel errorLabel;

	private final BudgetList budgetList;
	private OKButtonWindow okWindow = null;
	private String budgetName = null;
	
	/**
	 * <p>Creates a new creation panel.</p>
	 * 
	 * @param mdGUI			the Pelnovia GUI
	 * @param title			the title to give the new budget; passing <code>null</code> will 
	 * 						supply a default title
	 * @param budgetList	the list of existing budgets, used to ensure no matching name is used for
	 * 						the new budget
	 * @param enablePeriodSelection	whether to allow the user to select a time period
	 */
	public NewBudgetPanel(PelnoviaGUI mdGUI, String title, BudgetList budgetList, 
			PeriodSelection enablePeriodSelection) {
		// first initialize...
		super(new GridBagLayout());
		this.mdGUI = mdGUI;
		this.budgetList = budgetList;
		setBorder(BorderFactory.createEmptyBorder(20, 30, 20, 30));
		
		// create required components
		budgetNameField = new JTextField(24);
		if (title == null) {
			title = mdGUI.getStr("default_new_budget_name");
		}
		budgetNameField.setText(title);
		
		String labelText = mdGUI.getStr("period");
		final JLabel budgetPeriodLabel = new JLabel(labelText);
		ArrayList periodOptions = new ArrayList();
		// This first entry is a plain String rather than a wrapper, so getPeriodType returns null
		// when it is chosen.
		periodOptions.add(mdGUI.getStr("mixed_interval_budget"));
		for (PeriodType p : PeriodType.all()) {
			periodOptions.add(new PeriodTypeWrapper(p, mdGUI.getResources().getString(p)));
		}
		periodSelector = new JComboBox(periodOptions.toArray());
		// PeriodTypeWrapper equality looks only at the period, so this throwaway wrapper with an
		// empty label selects the listed MONTH entry. If no entry matches, the selection is left
		// unchanged.
		periodSelector.setSelectedItem(new PeriodTypeWrapper(PeriodType.MONTH, ""));

		// now layout our components		
		add(new JLabel(mdGUI.getStr("bdgt_name")), GridC.getc(0,0).label());
		add(budgetNameField, GridC.getc(1, 0).field());
		
		// When disabled, only the row is left out. The selector still exists, so getPeriodType
		// returns the preselected MONTH.
		if (enablePeriodSelection.equals(PeriodSelection.ENABLE)) {
			add(budgetPeriodLabel, GridC.getc(0, 1).label());
			add(periodSelector, GridC.getc(1,1).field());
		}
		
		// A single space rather than an empty string gives the label its text height up front, so
		// the layout does not jump when a message appears.
		add(errorLabel = new JLabel(" "), GridC.getc(0,2).field().colspan(2));
		errorLabel.setForeground(Color.red.darker());
		
		// then attach listeners to know when the window is shown and when the field changes
		addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent ce) {
				budgetNameField.requestFocusInWindow();
			}
		});
		// Any edit to the name clears a previous error message.
		budgetNameField.getDocument().addDocumentListener(new DocumentListener() {

			public void insertUpdate(DocumentEvent e) {
				errorLabel.setText("");
			}

			public void removeUpdate(DocumentEvent e) {
				errorLabel.setText("");
			}

			public void changedUpdate(DocumentEvent e) {
				errorLabel.setText("");
			}
		});
	}
	
	/**
	 * Combo box item pairing a period with its display label. Equality and hash use only the
	 * period, so the label never affects matching. equals also accepts a bare PeriodType, but
	 * PeriodType.equals will not match back.
	 */
	class PeriodTypeWrapper {
		PeriodType period;
		String label;
		
		PeriodTypeWrapper(PeriodType p, String l) {
			period = p;
			label = l;
		}
		
		public String toString() { return label; }
		
		@Override
		public int hashCode() {
			return period.hashCode();
		}
		
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (obj instanceof PeriodTypeWrapper) {
				return period.equals(((PeriodTypeWrapper)obj).period);
			} else if (obj instanceof PeriodType) {
				return period.equals(obj);
			}
			return false;
		}
	}
	/* (non-Javadoc)
	 * @see com.pelnovia.apps.md.view.gui.OKButtonListener#buttonPressed(int)
	 */
	public void buttonPressed(int answerCode) {
		// ANSWER_OK is only logged.
		if (answerCode == OKButtonPanel.ANSWER_OK) {
			System.err.println("received old style buttonPressed callback");
		}
	}
	
	/**
	 * <p>Display the new budget dialog box.</p>
	 * 
	 * <p>The value of the name will be returned via a call to {@link #getBudgetName()}; the chosen 
	 * period type will be returned via a call to {@link #getPeriodType()}.</p>
	 * 
	 * @param parent		the parent frame
	 */
	public void showNewBudgetDialog(Frame parent) {
		// The dialog is built once and reused on later calls. budgetName keeps its last accepted
		// value until OK is pressed again.
		if (okWindow == null) {
			okWindow = new OKButtonWindow(mdGUI, parent, mdGUI.getStr("new_budget"), this,
				OKButtonPanel.QUESTION_OK_CANCEL, OKButtonPanel.ANSWER_OK);
			okWindow.getButtonPanel().setOKAction(new MDAction(mdGUI, "create") {

				public void actionPerformed(ActionEvent evt) {
					budgetName = budgetNameField.getText().trim();
					// A name is accepted only if it is non-empty after trimming and not already in
					// the budget list. Otherwise budgetName goes back to null so getBudgetName
					// reports nothing, and the dialog stays open with the text selected.
					if (!budgetList.containsBudgetWithName(budgetName) && budgetName.length() > 0) {
						okWindow.setVisible(false);
					} else {
						budgetName = null;
						budgetNameField.selectAll();
						budgetNameField.requestFocusInWindow();
						errorLabel.setText(mdGUI.getStr("budget_already_exists"));
					}
				}
				
			});
			
			okWindow.setInputPanel(this);
		}
		
		AwtUtil.setupWindow(okWindow, parent);
		okWindow.setVisible(true);
	}
	
	/**
	 * <p>Returns the name of the budget or <code>null</code> if none has been specified yet (usually
	 * because the dialog box has not been closed.</p>
	 * 
	 * @return the budget name or <code>null</code>
	 */
	public String getBudgetName() {
		return budgetName;
	}

	/**
	 * Returns the type of period to use when budgeting.  Will return <code>null</code> if the
	 * user selected a budget based on multiple period types.
	 * @return the selected period type or <code>null</code>
	 */
	public PeriodType getPeriodType() {
		// Items may be a PeriodType, a wrapper, or the mixed-interval String. Anything else yields
		// null.
		Object periodType = periodSelector.getSelectedItem();
		
		if (periodType instanceof PeriodType) {
			return (PeriodType) periodSelector.getSelectedItem();
		} else if (periodType instanceof PeriodTypeWrapper) {
			return ((PeriodTypeWrapper) periodType).period;
		} else {
			return null;
		}		
	}	
}
