/*
 * Window with two tabs, the loan payment calculator and the points-versus-rate panel, both built
 * on the same AccountBook. Preference changes and the window's closing are forwarded to both
 * panels through preferencesUpdated and goneAway.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * A container for tools used in calculating information about loans
 */
public class LoanToolsWin extends SecondaryFrame {
	private LoanCalculator  calculator;
	private PointsVsRate	pointsVsRate;

	/**
	 * Constructor
	 */
	public LoanToolsWin(PelnoviaGUI mdGUI, AccountBook book) {
		super(mdGUI,mdGUI.getStr("tools_loan_calc"));

		calculator = new LoanCalculator(book, mdGUI);
		pointsVsRate = new PointsVsRate(book, mdGUI);

		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.addTab(mdGUI.getStr("pmt_calc"), null, calculator);
		tabbedPane.addTab(mdGUI.getStr("pnts_vs_rate"), null, pointsVsRate);

		tabbedPane.setBorder(new EmptyBorder(0, 0, 10, 0));
		
		JPanel p = new JPanel(new GridBagLayout());
		p.add(tabbedPane, GridC.getc(0, 0).wxy(1, 1).fillboth());
		p.setBorder(new EmptyBorder(10,10,10,10));
		getContentPane().add(p);

		// The window's size and location are remembered under these keys.
		setRememberSizeLocationKeys("gui.loancalc_size", "gui.loancalc_location");
	}

	public void preferencesUpdated() {
		calculator.preferencesUpdated();
		pointsVsRate.preferencesUpdated();
	}

	/**
	 * Tell dialog it is gone
	 */
	public void goneAway() {
		calculator.goneAway();
		pointsVsRate.goneAway();
	}
}
