/*
 * Shows a window that lists candidate files in a table with a radio-button column, lets the user
 * pick one and an output path, and reports the choice once the window closes. Selecting a row
 * fills the output field with a path built from the data-directory preference and the file's base
 * name. Convert and Cancel both record the answer and then send a closing event. goingAway asks
 * before overwriting an existing output file, and goneAway counts down the latch, after which a
 * waiting thread can read okButtonPressed, getSelectedFile and getOutputFile.
 */
package com.pelnovia.apps.qemconvert;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.SecondaryFrame;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.EventObject;
import java.util.concurrent.CountDownLatch;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class SelectFileDialog extends SecondaryFrame implements OKButtonListener {
	private final File[] _candidateFiles;
	private final String _defaultDir;
	private final OKButtonPanel _buttons;
	/**
	 * Counted down once the window has gone away, signalling that the answers can be read.
	 */
	private final CountDownLatch _exitLatch;

	private SelectFileTableModel _tableModel;
	private JTable _table;
	private JTextField _outputFileField;

	/**
	 * Written only by buttonPressed; false until Convert is pressed.
	 */
	private boolean _okPressed = false;
	/**
	 * Copied from the output field when Convert is pressed; null before that.
	 */
	private String _outputFileName = null;

	SelectFileDialog(String defaultDir, File[] candidateFiles, PelnoviaGUI mdGUI, CountDownLatch exitLatch) {
		super(mdGUI, "Convert Quicken\u00ae Essentials for Mac to Pelnovia\u00ae");
		_candidateFiles = candidateFiles;
		_defaultDir = defaultDir;
		_exitLatch = exitLatch;
		// Created before createMainPanel, which relabels its OK button and adds the panel to the
		// layout.
		_buttons = new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL);

		JPanel main = createMainPanel(mdGUI);
		getContentPane().add(main);

		setExtendedState(Frame.NORMAL);
		// Pressing Enter in the window triggers the Convert button.
		getRootPane().setDefaultButton(_buttons.getOKButton());
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE); // to eat the user's attempts to close the window

		enableEvents(WindowEvent.WINDOW_CLOSING);

		AwtUtil.setupWindow(this, 600, 400, null);
	}

	/**
	 * When Convert was pressed and the chosen output file already exists, the user is asked to
	 * confirm; declining returns false, while Cancel or a new path returns true. _outputFileName
	 * is non-null here because buttonPressed sets it together with _okPressed.
	 */
	@Override
	public boolean goingAway() {
		if (okButtonPressed()) {
			File outputFile = new File(getOutputFile());
			String prompt = mdGUI.getStr("file_exists_q") + "\n\n" + outputFile.getAbsolutePath();
			if (outputFile.exists() && !mdGUI.askQuestion(this, mdGUI.getStr("question"), prompt))
				return false;
		}

		return true;
	}

	/**
	 * Calls super first and only then releases the latch, so a waiting thread resumes after the
	 * inherited handling has run.
	 */
	@Override
	public void goneAway() {
		super.goneAway();
		_exitLatch.countDown();
	}

	private JPanel createMainPanel(final PelnoviaGUI mdGUI) {
		JPanel main = new JPanel(new GridBagLayout());
		main.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));

		JLabel hint = new JLabel("Select a file to convert to a Pelnovia file:");
		main.add(hint, GridC.getc(0, 0).colspan(3).west());

		// The field must exist before createFileTable, because selecting the first row there can
		// reach onFileSelected, which writes to it.
		_outputFileField = new JTextField();
		_table = createFileTable();
		main.add(new JScrollPane(_table), GridC.getc(0, 1).colspan(3).wxy(1.0f, 1.0f).fillboth());

		_buttons.getOKButton().setText("Convert");

		main.add(Box.createVerticalStrut(4), GridC.getc(0, 2));

		main.add(new JLabel("Save Result As: "), GridC.getc(0, 3).label());
		main.add(_outputFileField, GridC.getc(1, 3).field());

		JButton browseButton = new JButton("Browse...");
		browseButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				// A null result leaves the field as it was.
				File newAccountFile = mdGUI.askForAccountFileToSave();
				if (newAccountFile == null)
					return;

				_outputFileField.setText(newAccountFile.getAbsolutePath());
			}

		});

		main.add(browseButton, GridC.getc(2, 3).east());

		main.add(_buttons, GridC.getc(0, 4).colspan(3));

		return main;
	}

	private JTable createFileTable() {
		_tableModel = new SelectFileTableModel(_candidateFiles);
		// Only the final event of a selection change is acted on, so dragging across rows updates
		// the output field once.
		_tableModel.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting())
					onFileSelected();
			}

		});

		TableColumnModel columnModel = new DefaultTableColumnModel();

		// first column is the selection radio button
		TableColumn column = new TableColumn(
			0,
			480,
			new SelectCellRenderer(mdGUI),
			new SelectCellEditor()
		);
		// Replaces the 480 preferred width given to the constructor, keeping the radio column
		// narrow beside the 450-pixel name column.
		column.setPreferredWidth(30);
		columnModel.addColumn(column);

		// second column is the file name
		column = new TableColumn(
			1,
			480,
			new NameCellRenderer(mdGUI),
			null
		);
		column.setPreferredWidth(450);
		columnModel.addColumn(column);

		JTable table = new JTable(_tableModel, columnModel);

		// typing in the table does not start editing
		table.putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);
		table.setRowHeight(table.getRowHeight() + 8);
		table.setRowSelectionAllowed(true);
		table.setColumnSelectionAllowed(false);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setShowGrid(false);
		// The table model is installed as the selection model too, so the listener registered
		// above, getSelectedFile and the table all share one selection.
		table.setSelectionModel(_tableModel);
		table.setTableHeader(null);
		table.addMouseListener(new SelectTableMouseListener());
		// Selects the first row up front, so an output path is suggested before the user clicks
		// anything.
		table.getSelectionModel().setSelectionInterval(0, 0);
		return table;
	}

	/**
	 * The data-directory preference comes first; otherwise the directory passed to the constructor
	 * is used, and it may be null.
	 */
	private String getOutputDir() {
		String mdDir = mdGUI.getPreferences().getSetting("gen.data_dir", null);
		if (mdDir != null)
			return mdDir;

		// fall back to the default directory
		return _defaultDir;
	}

	/**
	 * For a file whose base name is Budget and a directory of /data, the field becomes
	 * /data/Budget.pelnovia, using the platform separator. With no selection the field is left
	 * untouched.
	 */
	private void onFileSelected() {
		File file = _tableModel.getSelectedFile();
		if (file != null) {
			String dir = getOutputDir();
			StringBuilder sb = new StringBuilder();
			// With neither directory set, the suggested path is just the base name plus
			// ".pelnovia", relative to the working directory.
			if (dir != null) {
				sb.append(dir);
				sb.append(File.separator);
			}
			sb.append(SelectFileTableModel.getBaseName(file));
			sb.append(".pelnovia");

			_outputFileField.setText(sb.toString());
		}
	}

	@Override
	public void buttonPressed(int answerCode) {
		// ANSWER_OK is the Convert button. The field text is copied now, so later edits do not
		// change getOutputFile.
		_okPressed = false;
		if (answerCode == OKButtonPanel.ANSWER_OK) {
			_okPressed = true;
			_outputFileName = _outputFileField.getText();
		}
		// Both buttons close the window through a WINDOW_CLOSING event, the same route as the
		// window's own close, rather than hiding it directly.
		dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}

	public boolean okButtonPressed() {
		return _okPressed;
	}

	public File getSelectedFile() {
		return _tableModel.getSelectedFile();
	}

	public String getOutputFile() {
		return _outputFileName;
	}

	/**
	 * Paints unselected rows in alternating colours, even rows with homePageBG and odd rows with
	 * homePageAltBG; selected rows keep the colours set by the superclass.
	 */
	private class NameCellRenderer extends DefaultTableCellRenderer {
		private final PelnoviaGUI _mdGui;

		NameCellRenderer(final PelnoviaGUI mdGui) {
			_mdGui = mdGui;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			JComponent result = (JComponent) super.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, column);

			// Set after the super call, which assigns the cell's colours itself, so these values
			// take effect.
			if (!isSelected) {
				// need to set the background colour
				if ((row % 2) == 0) {
					this.setBackground(_mdGui.getColors().homePageBG);
				} else {
					this.setBackground(_mdGui.getColors().homePageAltBG);
				}
			}

			return result;
		}
	}

	/**
	 * One radio button is reused to paint every select cell, so each call resets its colours,
	 * checked state and border from the arguments.
	 */
	static class SelectCellRenderer extends JRadioButton implements TableCellRenderer {
		private static final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

		private final PelnoviaGUI _mdGui;

		SelectCellRenderer(PelnoviaGUI mdGui) {
			_mdGui = mdGui;
			setHorizontalAlignment(CENTER);
			setBorderPainted(true);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			if (isSelected) {
				setForeground(table.getSelectionForeground());
				this.setBackground(table.getSelectionBackground());
			} else {
				if ((row % 2) == 0) {
					this.setBackground(_mdGui.getColors().homePageBG);
				} else {
					this.setBackground(_mdGui.getColors().homePageAltBG);
				}
			}

			// A null value paints as unchecked.
			setSelected((value != null && ((Boolean) value).booleanValue()));

			// The look-and-feel focus border marks the focused cell; other cells get a 1-pixel
			// empty border so the content does not shift.
			if (hasFocus) {
				setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
			} else {
				setBorder(noFocusBorder);
			}

			return this;
		}
	}

	/**
	 * Clicking the radio button ends editing at once, so JTable stores getCellEditorValue, the
	 * button's checked state, in the model immediately. Editing starts on any event, including a
	 * single click, because isCellEditable always returns true.
	 */
	private class SelectCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
		private final JRadioButton _editor = new JRadioButton();

		public SelectCellEditor() {
			_editor.setHorizontalAlignment(SwingConstants.CENTER);
			_editor.addActionListener(this);
			// Stops a click from moving keyboard focus to the button.
			_editor.setRequestFocusEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			stopCellEditing();
		}

		@Override
		public Object getCellEditorValue() {
			return _editor.isSelected();
		}

		@Override
		public boolean isCellEditable(EventObject anEvent) {
			return true;
		}

		@Override
		public boolean shouldSelectCell(EventObject anEvent) {
			return true;
		}

		@Override
		public boolean stopCellEditing() {
			fireEditingStopped();
			return true;
		}

		@Override
		public void cancelCellEditing() {
			fireEditingCanceled();
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int row, int column) {
			// Accepts a Boolean or the string "true"; any other value starts unchecked.
			boolean selected = false;
			if (value instanceof Boolean) {
				selected = ((Boolean) value).booleanValue();
			} else if (value instanceof String) {
				selected = "true".equals(value);
			}

			_editor.setSelected(selected);

			// Asks the column's renderer to paint the cell as focused and copies its background
			// and border, so the editor looks like the cell it replaces.
			TableCellRenderer renderer = table.getCellRenderer(row, column);
			Component c = renderer.getTableCellRendererComponent(table, value,
					isSelected, true, row, column);

			if (c != null) {
				_editor.setOpaque(true);
				_editor.setBackground(c.getBackground());
				if (c instanceof JComponent)
					_editor.setBorder(((JComponent) c).getBorder());
			} else {
				_editor.setOpaque(false);
			}

			return _editor;
		}
	}

	/**
	 * Moves the lead selection to the pressed row and marks every row from the old lead to the new
	 * one as updated, so the radio buttons in between repaint. Pressing row 4 with the lead at row
	 * 1 updates rows 1 to 4.
	 */
	private class SelectTableMouseListener extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent event) {
			// Presses with other mouse buttons, presses on a disabled table and presses outside
			// any row are ignored.
			if (!SwingUtilities.isLeftMouseButton(event))
				return;

			if (!_table.isEnabled())
				return;

			int rowIndex = _table.rowAtPoint(event.getPoint());
			if (rowIndex < 0 || rowIndex >= _tableModel.getRowCount())
				return;

			int leadIndex = _table.getSelectionModel().getLeadSelectionIndex();
			_table.getSelectionModel().setLeadSelectionIndex(rowIndex);

			_tableModel.fireTableRowsUpdated(Math.min(leadIndex, rowIndex), Math.max(leadIndex, rowIndex));
		}
	}

}
