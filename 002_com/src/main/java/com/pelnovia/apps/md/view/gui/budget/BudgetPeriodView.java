/*
 * Holds a total and a used budget amount and, on construction, builds a JLabel for each that shows
 * the number's default double text, such as 12.5.
 */
package com.pelnovia.apps.md.view.gui.budget;

import javax.swing.JLabel;

public class BudgetPeriodView {

	private JLabel totalBudgetLabel;
	private JLabel usedBudgetLabel;
	private double totalBudget;
	private double usedBudget;
	
	public BudgetPeriodView(double totalBudget, double usedBudget){
		this.totalBudget = totalBudget;
		this.usedBudget = usedBudget;
		createGUI();
	}
	
	private void createGUI(){
		this.totalBudgetLabel = new JLabel(""+totalBudget);
		this.usedBudgetLabel = new JLabel(""+usedBudget);
	}
	
}
