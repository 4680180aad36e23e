package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.tiksync.SyncRecord;
import com.pelnovia.apps.md.view.gui.GraphReportGenerator;

import java.util.Vector;

/**
 * Holds column layout and an ordered list of rows; column arrays are sized once from the names and
 * never resized.
 */
public class Report {
    
    private String title = "";
	private String subTitle = "";
	private SyncRecord settings = null;
	private int[] columnWeights;
	private int[] maxColumnWidths;
	private String[] columnNames;
	private Vector<RecordRow> rows = new Vector<RecordRow>();
	
	private int totalWeight = -1;
	
	public Object reference = null;

	private GraphReportGenerator generator;
	
	/**
	 * Every column starts with weight 10 and max width -1, so three columns give a computed total
	 * weight of 30.
	 */
	public Report(String[] columnNames) {
		this.columnNames = columnNames;
		columnWeights = new int[columnNames.length];
		maxColumnWidths = new int[columnNames.length];
		for (int i = 0; i < columnWeights.length; i++) {
			columnWeights[i] = 10; // default weight
			maxColumnWidths[i] = -1;
		}
	}

	/**
	 * Sets the title of the report that can be printed or shown as a header on
	 * the top of the report.
	 * 
	 * @param t
	 */
	public void setTitle(String t) {
		title = t;
	}

	/**
	 * Gets the title to the report.
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	public void setSettings(SyncRecord s) {
		settings = s;
	}
	
	public SyncRecord getSettings() {
		return settings;
	}

	/**
	 * Based on what was selected as the report settings (date range, etc), which
	 * can be used optionally. 
	 * @param s
	 */
	public void setSubTitle(String s) {
		subTitle = s;
	}
	
	public String getSubTitle() {
		return subTitle;
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public String getColumnName(int col) {
		return columnNames[col];
	}

	public void setTotalWeight(int newTotalWeight) {
		this.totalWeight = newTotalWeight;
	}
	/**
	 * -1 means no override: the weights are summed on each call, so weight changes are reflected
	 * until setTotalWeight sets a value other than -1.
	 */
	public int getTotalWeight() {
		if (totalWeight != -1)
			return totalWeight;
		int totw = 0;
		for (int c = 0; c < getColumnCount(); c++) {
			totw += getColumnWeight(c);
		}
		return totw;
	}
	
	/**
	 * Returns the live array, so writes through it change this report's weights.
	 */
	public int[] getColumnWeightList() {
	    return this.columnWeights;
	}
	
	/**
	 * Column index is not checked; out-of-range throws ArrayIndexOutOfBoundsException.
	 */
	public int getColumnWeight(int col) {
		return columnWeights[col];
	}
	
	public int getMaxColumnWidth(int col) {
		return maxColumnWidths[col];
	}
	
	public void setMaxColumnWidth(int col, int maxWidth) {
		maxColumnWidths[col] = maxWidth;
	}
	
	public void setColumnWeight(int col, int weight) {
		columnWeights[col] = weight;
	}

	public int getRowCount() {
		return rows.size();
	}

	public RecordRow getRow(int i) {
		return rows.elementAt(i);
	}
	
	public void addRow(RecordRow r) {
		rows.addElement(r);
	}

	public void removeRow(int rowIndex) {
		rows.remove(rowIndex);
	}

	/**
	 * where may equal getRowCount() to append; larger values throw.
	 */
	public void insertRow(RecordRow r, int where) {
		rows.insertElementAt(r, where);
	}

	public void setGenerator(GraphReportGenerator generator) {
		this.generator = generator;
	}

	public GraphReportGenerator getGenerator() {
		return generator;
	}

}
