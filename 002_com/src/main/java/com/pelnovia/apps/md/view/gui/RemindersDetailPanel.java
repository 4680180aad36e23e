/*
 * Builds the reminders home view: a month calendar on the left and, on the right, a
 * description-sorted list of reminders with add and delete buttons beneath it. The list model
 * listens to the reminder set from construction, while the calendar listens only between activate
 * and goneAway. Double-clicking a list row opens the reminder editor. The plus button pops up a
 * menu of basic and transaction reminder actions, and the minus button deletes the selected row.
 * The panel is also the printable source for a landscape calendar printout drawn by the MonthView.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderSet;
import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.view.gui.print.MDPrintable;
import com.pelnovia.apps.md.view.gui.print.MDPrinter;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 *	Master detail view for reminders.  Master is a calendar view,
 * 	detail is full of items.
 */
public class RemindersDetailPanel extends TitledDetailPanel implements MDPrintable
{
    private com.zaltaria.pelnovia.model.AccountBook book;
    private ReminderSet reminderSet;	
    
	private final MonthView _calendar;
	private final JList _reminderList;
	private final JPanel _mainDetailView;
	private JButton _addItemButton;
		
	private MDAction _printAction;
	private MDAction _addBasicReminderAction;
	private MDAction _addTxnReminderAction;

	public RemindersDetailPanel(PelnoviaGUI mdGui, AccountPanel mainPanel) {
		super(mdGui, mainPanel);
		book = mdGui.getCurrentBook();
		reminderSet = book.getReminders();
		_calendar = new MonthView(mdGui, book);
		new CalendarMouseListener(mdGui, _calendar, book);
		// Any non-null tooltip text registers the calendar with Swing's tooltip manager.
		_calendar.setToolTipText("null");
		ReminderListModel reminderListModel = new ReminderListModel(reminderSet);
		_reminderList = new JList(reminderListModel);
		int outHGap = 10;
		int outVGap = 8;
		int inHGap = 6;
		JPanel rlistPanel = new JPanel(new BorderLayout());
		rlistPanel.setBackground(mdGUI.getColors().reminderHomeBorderFill);
		JScrollPane rlist = new JScrollPane(_reminderList);
		rlistPanel.add(rlist,BorderLayout.CENTER);
		setupButtons(rlistPanel);
		_mainDetailView = new JPanel(new GridBagLayout());
        _mainDetailView.add(_calendar, GridC.getc(0, 0).wxy(1, 1).fillboth());
        // Weight x 0 leaves all the extra width to the calendar in column 0.
        _mainDetailView.add(rlistPanel, GridC.getc(1, 0).wxy(0, 1).fillboth());
        // A 280-pixel strut under the calendar gives its column a minimum width.
        _mainDetailView.add(Box.createHorizontalStrut(280), GridC.getc(0, 1));
        titleLabel.setText(mdGui.getStr("scheduled_items"));
		setupReminderList(mdGui);
	}

	@Override
	public void goneAway()
	{
		super.goneAway();
		// This is paired with activate, so the calendar follows reminder changes only while the
		// panel is active.
		reminderSet.removeReminderListener(_calendar);
	}
	
	@Override
	public void activate()
	{
		super.activate();
		reminderSet.addReminderListener(_calendar);
	}

    @Override
	public String getName()
	{
		// Returns null while titleLabel is not yet set; otherwise the panel's name is its title
		// text.
		return titleLabel == null ? null : titleLabel.getText();
	}

    @Override
	public String getURI()
	{
		return URLUtil.getPelnoviaURL("remindershome");
	}

	private void setupButtons(JPanel hostPanel) {
		final Icon plusIcon = mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_plus.png");
		MDAction addAction = MDAction.makeIconAction(mdGUI, plusIcon, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				showAddMenu();
			}});
		_addItemButton = new PlainButton(plusIcon, addAction);

		final Icon minusIcon = mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_minus.png");
		MDAction delAction = MDAction.makeIconAction(mdGUI, minusIcon, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				delSelectedItem();
			}});
		JButton delItemButton = new PlainButton(minusIcon, delAction);

		JPanel buttonPanel = new JPanel(new GridBagLayout());
		buttonPanel.add(_addItemButton, GridC.getc(0,0).fillboth());
		buttonPanel.add(delItemButton, GridC.getc(1,0).fillboth());
		// The weighted strut takes up the spare width, so the two buttons stay at the left.
		buttonPanel.add(Box.createHorizontalStrut(100), GridC.getc(2,0).wx(1));
		hostPanel.add(buttonPanel, BorderLayout.SOUTH);
	}

	@Override
	protected JComponent getMainViewComponent() { return _mainDetailView; }

	@Override
	protected JPopupMenu buildActionsMenu()
	{
		// Actions are created on first use, and buildActions makes all three together.
		buildActions();
		JPopupMenu actionMenu = new JPopupMenu();
		actionMenu.add(_printAction);
		return actionMenu;
	}
	
	@Override
	protected List<MDAction> getActionsList() {
		buildActions();
		// Only the print action is offered here; the add actions appear in showAddMenu.
		List<MDAction> result = new ArrayList<MDAction>(2);
		result.add(_printAction);
		return result;
	}

	/**
	 * Each MDAction was created with this panel as its listener, so its command is routed here
	 * after the superclass has handled the event.
	 */
	public void actionPerformed(ActionEvent event)
	{
		super.actionPerformed(event);
		if (_printAction.matchesCommand(event)) printCalendar();
		if (_addBasicReminderAction.matchesCommand(event)) addBasicReminder();
		if (_addTxnReminderAction.matchesCommand(event)) addTxnReminder();
	}

	public boolean usesWholePage()
	{
		return false;
	}

	public String getTitle()
	{
		return mdGUI.getStr("cal");
	}

	public boolean isLandscape()
	{
		return true;
	}
	
	public boolean printPage(Graphics g, int pageIndex, double width, double height, int resolution)
	{
		// The whole calendar is drawn into a Dimension the size of the page, whatever pageIndex
		// is, with width and height truncated to whole pixels.
		_calendar.printCalendar(g, new Dimension((int)width, (int)height));
		return false;
	}

	public String getSettingsKey()
	{
		return "calendar";
	}

	private void setupReminderList(PelnoviaGUI mdGui) {

		// The main frame is the parent for editor windows opened from the list.
		final Window source = mainPanel.mainFrame;
		_reminderList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_reminderList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Only a left-button double click opens the editor; single clicks just select a
				// row.
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() > 1) {
					Reminder reminder = (Reminder)_reminderList.getSelectedValue();
					if (reminder != null) {
						EditRemindersWindow.editReminder(source, mdGui, reminder);
						refresh();
					}
				}
			}
		});
	}
	
	private void showAddMenu() {
		buildActions();
		JPopupMenu actionMenu = new JPopupMenu();
		actionMenu.add(_addBasicReminderAction);
		actionMenu.add(_addTxnReminderAction);
		int xLoc = _addItemButton.getX();
		// yLoc is the button's y plus its height minus the menu's preferred height, so the menu
		// opens upward by its own height; a button at y 200 and 24 high with a 50-pixel menu gives
		// 174.
		int yLoc = _addItemButton.getY() + _addItemButton.getHeight() - actionMenu.getPreferredSize().height;
		actionMenu.show(_addItemButton, xLoc, yLoc);
		actionMenu.requestFocus();
	}
	
	private void delSelectedItem() {
		Window source = mainPanel.mainFrame;
		// With nothing selected, getSelectedValue returns null, and that null is passed on
		// unchanged.
		Reminder reminder = (Reminder) _reminderList.getSelectedValue();
		EditRemindersWindow.delReminder(source, mdGUI, reminder, reminderSet);
	}

	private void addBasicReminder() {
		EditRemindersWindow.addBasicReminder(mdGUI, mainPanel.mainFrame, reminderSet);
	}
	
	private void addTxnReminder() {
		// Unlike the basic case, no reminder set is passed here.
		EditRemindersWindow.addTxnReminder(mdGUI, mainPanel.mainFrame);
	}
	
	private void refresh() {
		// Validation and repaint are run on the UI thread through UiUtil.
		UiUtil.runOnUIThread(new Runnable() {
			public void run() {
				validate();
				repaint();
			}});		
	}

	private void buildActions() {
		// One null check covers all three actions because they are always created together.
		if (_printAction == null) {
			_printAction = new MDAction(mdGUI, "print_cal", "print_cal", this);
			_addBasicReminderAction = new MDAction(mdGUI, "r_add_basic", "r_add_basic", this);
			_addTxnReminderAction = new MDAction(mdGUI, "r_add_txn", "r_add_txn", this);
		}
	}

	private void printCalendar()
	{
		// This panel is handed to the printer as the MDPrintable that supplies the title,
		// orientation and page drawing.
		MDPrinter printer = MDPrinter.createPrinter(mdGUI);
		printer.print(this, mainPanel.mainFrame);
	}
}
