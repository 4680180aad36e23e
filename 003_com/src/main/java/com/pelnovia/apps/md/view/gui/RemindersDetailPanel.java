/*
 * Shows a month calendar beside a scrollable list of the current book's reminders, with add and
 * delete buttons under the list, and prints that calendar. The constructor builds the layout once;
 * activate and goneAway add and remove the calendar as a listener on the reminder set, so it
 * follows reminder changes only while the panel is active. The three actions are created lazily by
 * buildActions and shared by the actions menu, the actions list and the add popup, while
 * actionPerformed matches incoming commands against them. Printing goes through the printable
 * callbacks, which draw the calendar on one landscape page.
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
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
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

/** The panel for creating and editing reminders. */
public class RemindersDetailPanel 
extends TitledDetailPanel
implements MDPrintable
{
	/**
	 * Taken from the GUI's current book in the constructor; the reminder set feeds both the list
	 * model and the listener registration in activate and goneAway.
	 */
	private AccountBook book = null;
	private ReminderSet reminderSet = null;
	
	private final MonthView calendar;
	private final JList<Reminder> reminderList;
	private final JPanel mainDetailView;
	private final JPanel reminderListPanel;
	/**
	 * Kept as a field because showAddMenu positions its popup against this button.
	 */
	private JButton addReminderButton;
	    
	/**
	 * These three stay null until buildActions first runs, which the menu, the actions list and
	 * the add popup each trigger.
	 */
	private MDAction printCalendarAction;
	private MDAction addBasicReminderAction;
	private MDAction addTxnReminderAction;
	
	/** Creates new form RemindersDetailPanel */
	public RemindersDetailPanel(PelnoviaGUI mdGui, AccountPanel mainPanel) {
		super(mdGui, mainPanel);
		book = mdGui.getCurrentBook();
		reminderSet = book.getReminders();
		calendar = new MonthView(mdGui, book);
		// Constructed for the calendar, but the object is not kept in any field.
		new CalendarMouseListener(mdGui, calendar, book);
		calendar.setToolTipText("null"); // a non-null tooltip enables tooltips on the calendar //$NON-NLS-1$

		ReminderListModel reminderListModel = new ReminderListModel(reminderSet);
		reminderList = new JList<Reminder>(reminderListModel);
		reminderListPanel = new JPanel(new BorderLayout());
		final int outHGap=10, inHGap=6, outVGap=8;
		JScrollPane scrollPane = new JScrollPane(reminderList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// Empty border of 8 pixels on the top and left only, with none on the bottom or right.
		scrollPane.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 0));
		setupButtons(reminderListPanel);
		// set up the main view
		mainDetailView = new JPanel(new GridBagLayout());
		// The calendar has weight 1 in both directions, so it takes all extra space; the list
		// column (weight 0 horizontally) keeps its preferred width and only stretches vertically.
		mainDetailView.add(calendar, GridC.getc(0, 0).wxy(1f, 1f).fillboth());

		reminderListPanel.add(scrollPane, BorderLayout.CENTER);
		mainDetailView.add(reminderListPanel, GridC.getc(1, 0).wxy(0f, 1f).fillboth());

		// constrain the panel to its minimum size
		mainDetailView.add(Box.createHorizontalStrut(280), GridC.getc(0, 1));
		
		// set the title
		titleLabel.setText(mdGui.getStr("scheduled_items"));

		// Runs last because it needs the finished reminderList and mainPanel.
		setupReminderList(mdGui);
	}

	@Override
	public void updateUI() {
		super.updateUI();
		// The null check covers calls made while the superclass is still being built, before
		// reminderList has been assigned.
		if (reminderList!=null) reminderList.setBackground(mdGUI.getColors().defaultBackground);
	}
	
	public void goneAway() {
		super.goneAway();
		// Undoes the registration made in activate, so an inactive panel stops updating its
		// calendar.
		reminderSet.removeReminderListener(calendar);
	}

	public void activate() {
		super.activate();
		reminderSet.addReminderListener(calendar);
	}

    @Override
    public String getName() {
    	// Gives null if the title label does not exist yet; otherwise it gives the localized title
    	// set in the constructor.
    	return titleLabel == null ? null : titleLabel.getText();
    }

    @Override
    public String getURI() {
    	return URLUtil.getPelnoviaURL("remindershome"); //$NON-NLS-1$
    }


	private void setupButtons(JPanel hostPanel) {
		Icon plusIcon = mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_plus.png"); //$NON-NLS-1$
		// The plus button does not add anything directly; it opens a popup offering a basic or a
		// transaction reminder.
		MDAction addAction = MDAction.makeIconAction(mdGUI, plusIcon, new ActionListener(){
			public void actionPerformed(ActionEvent evt) {
				showAddMenu();
			}
		});
		addReminderButton = new PlainButton(plusIcon, addAction);
		
		// get glyph_minus.png image from cache
		Icon minusIcon = mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_minus.png"); //$NON-NLS-1$
		MDAction delAction = MDAction.makeIconAction(mdGUI, minusIcon, new ActionListener(){
			public void actionPerformed(ActionEvent evt) {
				delSelectedItem();
			}
		});
		
		JButton delItemButton = new PlainButton(minusIcon, delAction);
		
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		buttonPanel.add(addReminderButton, GridC.getc(0, 0).fillboth());
		buttonPanel.add(delItemButton, GridC.getc(1, 0).fillboth());
		// This strut has horizontal weight 1, so it absorbs the spare width and keeps both buttons
		// at the left.
		buttonPanel.add(Box.createHorizontalStrut(100), GridC.getc(2, 0).wx(1f));
		hostPanel.add(buttonPanel, BorderLayout.SOUTH);
	}

	@Override
	protected JComponent getMainViewComponent() {
		return mainDetailView;
	}
	
	

	/* (non-Javadoc)
	 * @see com.pelnovia.apps.md.view.gui.TitledDetailPanel#buildActionsMenu()
	 */
	@Override
	protected JPopupMenu buildActionsMenu() {
		// Makes sure printCalendarAction exists before it is added to the menu.
		buildActions();
		
		JPopupMenu actionMenu = new JPopupMenu();
		actionMenu.add(printCalendarAction);
		
		return actionMenu;
	}
	
	

	/* (non-Javadoc)
	 * @see com.pelnovia.apps.md.view.gui.TitledDetailPanel#getActionsList()
	 */
	@Override
	protected List<MDAction> getActionsList() {
		buildActions();
		
		List<MDAction> result = new ArrayList<MDAction>(2);
		result.add(printCalendarAction);
		
		return result;
	}



	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(final ActionEvent evt) {
		// The checks are separate ifs rather than else-ifs, so every action is tested; a command
		// matching none of them does nothing here.
		super.actionPerformed(evt);

		// handle print request
		if (printCalendarAction.matchesCommand(evt))
			printCalendar();

		// handle add basic reminder
		if (addBasicReminderAction.matchesCommand(evt))
			addBasicReminder();

		// handle add txn reminder
		if (addTxnReminderAction.matchesCommand(evt))
			addTxnReminder();

	}


	// --------------------------------------------
	//  Implementation of the MDPrintable interface
	
	/* (non-Javadoc)
	 * @see com.pelnovia.apps.md.view.gui.print.MDPrintable#usesWholePage()
	 */
	@Override
	public boolean usesWholePage() {
		return false;
	}
	
    /* (non-Javadoc)
     * @see com.pelnovia.apps.md.view.gui.print.MDPrintable#getTitle()
     */
    @Override
    public String getTitle() {
    	return mdGUI.getStr("cal"); //$NON-NLS-1$
    }

	/* (non-Javadoc)
	 * @see com.pelnovia.apps.md.view.gui.print.MDPrintable#isLandscape()
	 */
	@Override
	public boolean isLandscape() {
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.pelnovia.apps.md.view.gui.print.MDPrintable#printPage(java.awt.Graphics2D, int, double, double, int)
	 */
	public boolean printPage(Graphics2D g2d, int pageIndex, double printWidth, double printHeight, int resolution) {
		// Draws the whole calendar into the printable area, with the double sizes truncated to
		// int. It ignores pageIndex and returns false in every case.
		calendar.printCalendar(g2d, new Dimension((int)printWidth, (int)printHeight));
		return false;
	}
    
	
    @Override
	public String getSettingsKey() {
    	return "calendar"; //$NON-NLS-1$
	}

	
	
	// open the reminder editor on double-click
	private void setupReminderList(final PelnoviaGUI mdGui) {
		// Editors and dialogs opened from this list use the main frame as their parent window.
		final Window source = mainPanel.mainFrame;
	    reminderList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		reminderList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				// Only a left-button double-click with a selected reminder opens the editor;
				// afterwards refresh revalidates and repaints the panel.
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount()>1) {
					final Reminder reminder = reminderList.getSelectedValue();
					if(reminder!=null) {
						EditRemindersWindow.editReminder(source, mdGui, reminder);
						refresh();
					}
				}
			}
		});
	}


	
	private void showAddMenu() {
		buildActions();
		JPopupMenu actionMenu= new JPopupMenu();
		actionMenu.add(addBasicReminderAction);
		actionMenu.add(addTxnReminderAction);
		int xLoc = addReminderButton.getX();
		// The offsets passed to show are in the button's coordinates. With the button at y 0, a
		// height of 20 and a menu 50 tall, yLoc is -30, so the menu spans -30 to 20 and its bottom
		// lines up with the button's bottom.
		int yLoc = addReminderButton.getY() + addReminderButton.getHeight() - actionMenu.getPreferredSize().height;
		actionMenu.show(addReminderButton, xLoc, yLoc);
		actionMenu.requestFocus();
	}
	
	private void delSelectedItem() {
		final Window source = mainPanel.mainFrame;
		// This is null when nothing is selected, and it is passed on unchanged to delReminder.
		final Reminder reminder = reminderList.getSelectedValue();
		EditRemindersWindow.delReminder(source, mdGUI, reminder, reminderSet);
	}

	private void addBasicReminder() {
		EditRemindersWindow.addBasicReminder(mdGUI, mainPanel.mainFrame, reminderSet);
	}
	
	private void addTxnReminder() {
		// Unlike the basic variant, no reminder set is passed here.
		EditRemindersWindow.addTxnReminder(mdGUI, mainPanel.mainFrame);
	}

	private void refresh() {
		// Sends validate and repaint to the UI thread, since refresh can be reached from event
		// callbacks.
		UiUtil.runOnUIThread(new Runnable() {
			public void run() {
				validate();
				repaint();
			}
		});
	}
	
	
	private void buildActions() {
		// A single null check guards all three actions, because they are always created together.
		if (printCalendarAction == null) {
			printCalendarAction = new MDAction(mdGUI, "print_cal", "print_cal", this); //$NON-NLS-1$ //$NON-NLS-2$
			addBasicReminderAction = new MDAction(mdGUI, "r_add_basic", "r_add_basic", this); //$NON-NLS-1$ //$NON-NLS-2$
			addTxnReminderAction = new MDAction(mdGUI, "r_add_txn", "r_add_txn", this); //$NON-NLS-1$ //$NON-NLS-2$
		}		
	}
	
	
	private void printCalendar() {
		MDPrinter printer = MDPrinter.createPrinter(mdGUI);
    	// The printer calls back into the printable methods above, with the main frame as the
    	// dialog parent.
    	printer.print(this, mainPanel.mainFrame);
	}	
}
