/*
 * Builds and runs a Swing settings panel for budget bars: it picks the budget, picks categories,
 * sets three display options and sets three limit rows, each with a portion field, a color swatch
 * and a preview progress bar. The constructor only stores references. setController must run next,
 * because it creates every control, and only after it may layoutUI place them or propertyChange
 * touch them. User edits flow out through item, action, focus and mouse listeners into the
 * controller or the model. Property change events flow back through propertyChange, which re-reads
 * values from the controller's settings and then queues a repaint.
 */
package com.pelnovia.apps.md.view.gui.budgetbars;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.budgetbars.controller.SettingsController;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetLimitType;
import com.pelnovia.apps.md.view.gui.budgetbars.model.HSLColorSelectModel;
import com.pelnovia.apps.md.view.gui.budgetbars.model.SettingsModel;
import com.pelnovia.apps.md.view.gui.select.AccountSelectCombo;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.util.UiUtil;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

/**
 * View "builder" for the Budget extension details
 * @see SettingsController
 */
public class SettingsView extends JPanel implements PropertyChangeListener {

	private final SettingsModel _model;
	/**
	 * Kept as the GUI type because AccountSelectCombo needs it; the same object is also stored in
	 * _resources as the string provider.
	 */
	private final PelnoviaGUI _mdGui;
	/**
	 * Null until setController runs; every listener and update method calls through it, so none of
	 * them may fire before then.
	 */
	private SettingsController _controller;

	private final MDResourceProvider _resources;
	private JLabel _budgetLabel;
	private JComboBox _budgetSelect;

	// Budget item setting controls
	private JPanel _catSelectPanel;
	/**
	 * Created in buildCategoryPanel and also handed to the model as its account selector, so the
	 * model and this view share one instance.
	 */
	private AccountSelectCombo _categorySelect;
	private JCheckBox _showFullCatName;
	private JCheckBox _autoRollUp;
	private JCheckBox _incomeAsMax;

	/**
	 * Holds the title row, the column headers and the three limit rows built by addLimitRow at
	 * rows 3, 5 and 7 of its table layout.
	 */
	private JPanel _limitsPanel;
	/**
	 * The portion fields show the limit as a percent with one decimal, while the settings store it
	 * in thousandths.
	 */
	private JTextField _underPercent;
	private JLabel _underColor;
	private JProgressBar _underBar;
	private JTextField _warnPercent;
	private JLabel _warnColor;
	private JProgressBar _warnBar;
	private JTextField _overPercent;
	private JLabel _overColor;
	private JProgressBar _overBar;

	/**
	 * Shows either the generic help text or the help text plus the number of selected categories;
	 * updateInfoText keeps it current.
	 */
	private JLabel _infoText;

	/**
	 * Set to true only at the end of setController; updateInfoText and the queued repaint check it
	 * because events can arrive while controls are still half built.
	 */
	private boolean _initialized = false;

	/**
	 *
	 * @param mdGui          {@link PelnoviaGUI} for resources and the account selection
	 * @param model          MVC model
	 */
	public SettingsView(PelnoviaGUI mdGui, SettingsModel model) {
		_mdGui = mdGui;
		_model = model;
		_resources = mdGui;
	}

	/**
	 * Settings view "listens" for changes to certain properties
	 * @param event the change event
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		String eventName = event.getPropertyName();
		// "UpdateAll" works as a wildcard that re-syncs every control below; any other name
		// updates only the matching group.
		boolean all = "UpdateAll".equals(eventName);
		if( all || "selectedBudget".equals(eventName) ) {
			// The combo reads its model, so a repaint is enough to show the new selection.
			_budgetSelect.repaint();
		}
		if( all || "showFullName".equals(eventName) ) {
			_showFullCatName.setSelected(_controller.getShowFullCategoryName());
		}
		if( all || "autoRollUp".equals(eventName) ) {
			_autoRollUp.setSelected(_controller.getAutoRollUpCategories());
		}
		if( all || "incomeAsMax".equals(eventName) ) {
			_incomeAsMax.setSelected(_controller.getIncomeAsMaximum());
		}
		if( all || "acctSelectComboList".equals(eventName) ) {
			updateInfoText();
		}
		// Limit events are named "limit_" plus a BudgetLimitType name. For example,
		// "limit_WARNING" splits into ["limit", "WARNING"], and parts[1] selects
		// updateWarningLimit. The null check is needed because a property change event may carry
		// no name.
		if( all || ( (eventName != null) && eventName.startsWith("limit_")) ) {
			if( all ) {
				updateUnderLimit();
				updateWarningLimit();
				updateOverLimit();
			} else {
				String[] parts = eventName.split("_");
				// A bare "limit" or "limit_" name yields fewer than two parts and updates nothing
				// here.
				if( parts.length > 1 ) {
					if( BudgetLimitType.UNDER.name().equals(parts[1]) ) {
						updateUnderLimit();
					}
					if( BudgetLimitType.WARNING.name().equals(parts[1]) ) {
						updateWarningLimit();
					}
					if( BudgetLimitType.OVER.name().equals(parts[1]) ) {
						updateOverLimit();
					}
				}
			}
		}
		// Same "prefix_TYPE" scheme as the limit events, for example "color_OVER" calls only
		// updateOverColor.
		if( all || ( (eventName != null) && eventName.startsWith("color_")) ) {
			if( all ) {
				updateUnderColor();
				updateWarningColor();
				updateOverColor();
			} else {
				String[] parts = eventName.split("_");
				if( parts.length > 1 ) {
					if( BudgetLimitType.UNDER.name().equals(parts[1]) ) {
						updateUnderColor();
					}
					if( BudgetLimitType.WARNING.name().equals(parts[1]) ) {
						updateWarningColor();
					}
					if( BudgetLimitType.OVER.name().equals(parts[1]) ) {
						updateOverColor();
					}
				}
			}
		}
		// Runs for every event, including unknown or null names, so the panels always get a
		// repaint request.
		refresh();
	}

	/** Update the information text on the category selection panel */
	private void updateInfoText() {
		// _categorySelect gets this view as a listener before _infoText is created, so an early
		// event would otherwise hit a null label.
		if( !_initialized ) {
			return;
		}
		if( _categorySelect.getSelectedCount() == 0 ) {
			_infoText.setText(_resources.getStr("catsHelp"));
		} else {
			// The count is appended after a space, so three selected categories give the
			// selected-help label followed by " 3".
			StringBuffer info = new StringBuffer(UiUtil.getLabelText(_resources, "catsHelpSelected"));
			info.append(" ");
			info.append(Integer.toString(_categorySelect.getSelectedCount()));
			_infoText.setText(info.toString());
		}
	}

	/** Update the UI for the "under budget" limit setting */
	private void updateUnderLimit() {
		int limitInThousandths = _controller.getSettings().getUnderLimit().getLimitInThousandths();
		// Thousandths become a percent by dividing by ten, so 850 becomes 85.0 and 1234 becomes
		// 123.4; the double division keeps the tenths digit.
		double percent = limitInThousandths / 10.0;
		String displayText = Double.toString(percent);
		_underPercent.setText(displayText);
		// The bar works in the same thousandths units as the setting, so its value is set without
		// conversion.
		_underBar.setValue(limitInThousandths);
	}

	/** Update the UI for the "warning" limit setting */
	private void updateWarningLimit() {
		int limitInThousandths = _controller.getSettings().getWarningLimit().getLimitInThousandths();
		double percent = limitInThousandths / 10.0;
		String displayText = Double.toString(percent);
		_warnPercent.setText(displayText);
		_warnBar.setValue(limitInThousandths);
	}

	/** Update the UI for the "over budget" limit setting */
	private void updateOverLimit() {
		int limitInThousandths = _controller.getSettings().getOverLimit().getLimitInThousandths();
		double percent = limitInThousandths / 10.0;
		String displayText = Double.toString(percent);
		_overPercent.setText(displayText);
		// The over limit is the only update that resets the maximum of all three bars from the
		// controller's bar limit, so that all three previews share one scale.
		int maxLimit = _controller.getBarLimit();
		_underBar.setMaximum(maxLimit);
		_warnBar.setMaximum(maxLimit);
		_overBar.setMaximum(maxLimit);
		_overBar.setValue(limitInThousandths);
	}

	/** Update for changes to the "under budget" indicator color */
	private void updateUnderColor() {
		Color color = _controller.getSettings().getUnderLimit().getColor();
		_underBar.setForeground(color);
		// The swatch labels are made opaque in addLimitRow; without that the background color
		// would not show.
		_underColor.setBackground(color);
	}

	/** Update for changes to the "warning" indicator color */
	private void updateWarningColor() {
		Color color = _controller.getSettings().getWarningLimit().getColor();
		_warnBar.setForeground(color);
		_warnColor.setBackground(color);
	}

	/** Update for changes to the "over budget" indicator color */
	private void updateOverColor() {
		Color color = _controller.getSettings().getOverLimit().getColor();
		_overBar.setForeground(color);
		_overColor.setBackground(color);
	}

	/**
	 * Force a repaint of every panel managed by this view by using the `UI thread` runner
	 */
	private void refresh() {

		// The repaint work is wrapped so UiUtil.runOnUIThread can run it; it checks _initialized
		// again because it may run later than it was queued.
		Runnable repaintRunner = new Runnable() {
			@Override
			public void run() {
				if( _initialized) {
					_catSelectPanel.repaint();
					_limitsPanel.repaint();
					SettingsView.this.repaint();
				}
			}
		};
		UiUtil.runOnUIThread(repaintRunner);
	}

	/**
	 * Places the controls built by createControls, so it must run after setController or it adds
	 * null components. Columns are label, a 12 pixel gap and a filling control; rows alternate
	 * content with 8 or 4 pixel spacers.
	 */
	void layoutUI() {
		double[][] sizes = {
				{ TableLayout.PREFERRED, 12.0, TableLayout.FILL},
				{ TableLayout.PREFERRED, 8.0, TableLayout.PREFERRED, 4.0, TableLayout.PREFERRED,
						4.0, TableLayout.PREFERRED, 8.0, TableLayout.PREFERRED, 12.0}
		};
		setLayout(new TableLayout(sizes));
		setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));

		add( _budgetLabel, new TableLayoutConstraints(0, 0));
		add( _budgetSelect, new TableLayoutConstraints(2, 0));

		// The four-argument constraints span columns 0 to 2, so these rows use the full width
		// instead of the label and control columns.
		add( _catSelectPanel, new TableLayoutConstraints(0, 2, 2, 2) );
		add( _showFullCatName,  new TableLayoutConstraints(0, 4, 2, 4) );
		add( _incomeAsMax, new TableLayoutConstraints(0, 6, 2, 6) );

		// The limits panel is validated before being added so its table layout is computed against
		// the finished row set.
		_limitsPanel.validate();
		add( _limitsPanel, new TableLayoutConstraints(0, 8, 2, 8));
	}

	/**
	 *  Complete settings setup once the controller is known, building the controls
	 */
	void setController(SettingsController controller) {
		_controller = controller;
		// Controls are built here rather than in the constructor because buildLimitsPanel and
		// addLimitRow read strings, settings and the bar limit from the controller.
		createControls();

		_initialized = true;
	}

	/**
	 * Build the controls for the settings view, hooking up event-handlers
	 */
	private void createControls() {

		/* Set up the budget select */
		_budgetLabel = new JLabel(UiUtil.getLabelText(_resources, "budget"));
		// The combo shares the model's budget list model, so the model's selection is the combo's
		// selection when the listener below reads it.
		_budgetSelect = new JComboBox(_model.getBudgetListModel());
		_budgetSelect.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				String budgetKey = _model.getSelectedBudgetKey();
				// Only the settings' budget key is written here; the view shows the change when
				// the model fires "selectedBudget" back.
				_controller.getSettings().setBudgetKey(budgetKey);
			}
		});


		/* Show full category name checkbox */
		_showFullCatName = new JCheckBox(_resources.getStr("showFullCat.text"));
		_showFullCatName.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent event) {
				// A SELECTED state maps to true and DESELECTED to false. Because propertyChange
				// also calls setSelected, a model change can fire this listener again with the
				// same value.
				_controller.setShowFullCategoryName(event.getStateChange() == ItemEvent.SELECTED);
			}
		});

		_autoRollUp = new JCheckBox(_resources.getStr("autoRollUp.text"));
		_autoRollUp.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent event) {
				_controller.setAutoRollUpCategories(event.getStateChange() == ItemEvent.SELECTED);
			}
		});

		/* Income as maximum checkbox */
		_incomeAsMax = new JCheckBox(_resources.getStr("incomeAsMax.text"));
		_incomeAsMax.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent event) {
				_controller.setIncomeAsMaximum(event.getStateChange() == ItemEvent.SELECTED);
			}
		});

		/* Build the category selection panel */
		buildCategoryPanel();

		/* Build the limits panel */
		buildLimitsPanel();
	}

	private void buildCategoryPanel() {
		double[][] sizes = {
				{ TableLayout.PREFERRED, TableLayout.FILL },
				{ TableLayout.PREFERRED, 4.0,  TableLayout.PREFERRED}
		};
		// A two-column grid with the label at (0,0), the combo at (1,0) and the help text under
		// the combo at (1,2), after a 4 pixel spacer row.
		_catSelectPanel = new JPanel( new TableLayout(sizes) );
		JLabel label = new JLabel( UiUtil.getLabelText(_resources, "catsLabel") );
		label.setHorizontalAlignment(JLabel.RIGHT);
		_catSelectPanel.add(label, new TableLayoutConstraints(0, 0));
		_categorySelect = new AccountSelectCombo(_mdGui);

		// Load the selected budget's item filter before the selection is shown
		Runnable loadFilterTask = new Runnable() {
			@Override
			public void run() {
				// The filter is rebuilt from the model every time the task runs, so it follows the
				// budget selected at that moment rather than the one selected at build time.
				_categorySelect.setSpecialDisplayFilter( _model.buildIncludedInBudgetFilter() );
			}
		};
		_categorySelect.setPreSelectTask(loadFilterTask);
		// This view receives the combo's property events, including "acctSelectComboList", which
		// drives updateInfoText.
		_categorySelect.addPropertyChangeListener(this);
		_categorySelect.setInfoText( _resources.getStr("hideBudgetItemPrompt") );

		_catSelectPanel.add(_categorySelect.getView(),  new TableLayoutConstraints(1,0));

		// Save as the model's account selector
		_model.setAccountSelector(_categorySelect);

		_infoText = new JLabel(_resources.getStr("catsHelp"));
		_catSelectPanel.add(_infoText, new TableLayoutConstraints(1,2));
	}

	private void buildLimitsPanel() {
		double[][] sizes = {
				{ TableLayout.PREFERRED, 6.0,  TableLayout.PREFERRED, TableLayout.PREFERRED, 6.0, 70.0, 6.0,  TableLayout.FILL},
				{ TableLayout.PREFERRED, 4.0,  TableLayout.PREFERRED, TableLayout.PREFERRED,
						4.0,  TableLayout.PREFERRED, 4.0,  TableLayout.PREFERRED} };
		// Columns are label, gap, portion field, "%" sign, gap, a fixed 70 pixel swatch column,
		// gap and a filling preview column; rows are the title, the headers and the three limits
		// with spacers.
		_limitsPanel = new JPanel( new TableLayout(sizes) );
		_limitsPanel.setBorder( BorderFactory.createEmptyBorder(8, 0, 0, 0));

		JLabel title = new JLabel( _controller.getStr("limits.text"));
		Font boldFont = title.getFont().deriveFont(Font.BOLD);
		title.setFont(boldFont);
		_limitsPanel.add( title, new TableLayoutConstraints(0, 0) );

		JLabel label = new JLabel( _controller.getStr("portion.text"));
		label.setHorizontalAlignment(JLabel.CENTER);
		_limitsPanel.add( label, new TableLayoutConstraints(2, 2));

		label = new JLabel( _controller.getStr("color.text"));
		label.setHorizontalAlignment(JLabel.CENTER);
		_limitsPanel.add( label, new TableLayoutConstraints(5, 2));

		label = new JLabel( _controller.getStr("preview.text"));
		label.setHorizontalAlignment(JLabel.CENTER);
		_limitsPanel.add( label, new TableLayoutConstraints(7, 2));

		_underPercent = new JTextField();
		// This must be hidden before addLimitRow runs, because addLimitRow copies the field's
		// visibility onto the "%" label at build time.
		_underPercent.setVisible(false); // hides the portion field and its "%" label
		_underBar = new JProgressBar();
		_underColor = new JLabel(" ");
		addLimitRow(3, "under.text", "under.mnemonic", BudgetLimitType.UNDER, _underColor, _underPercent, _underBar);

		_warnPercent = new JTextField();
		_warnBar = new JProgressBar();
		_warnColor = new JLabel(" ");
		addLimitRow(5, "warning.text", "warning.mnemonic", BudgetLimitType.WARNING, _warnColor, _warnPercent, _warnBar);

		_overPercent = new JTextField();
		_overBar = new JProgressBar();
		_overColor = new JLabel(" ");
		addLimitRow(7, "over.text", "over.mnemonic", BudgetLimitType.OVER, _overColor, _overPercent, _overBar);

		addColorActions();
		addLimitActions();
	}

	private void addColorActions() {
		final JPanel parent = _limitsPanel;
		_underColor.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Clicks read and write the model's editing settings, while the update methods
				// read the controller's settings; the swatch changes only when a "color_" event
				// comes back.
				Color currentColor = _model.getEditingSettings().getUnderLimit().getColor();
				// A fresh HSL model starts from the current color for each click, so cancelling
				// the dialog leaves the stored color as it was.
				final HSLColorSelectModel colorModel = new HSLColorSelectModel(currentColor);
				ColorSelector selector = new ColorSelector(parent, colorModel, _resources);
				selector.addPropertyChangeListener(new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent event) {
						// The color is written only when the selector's event carries Boolean.TRUE
						// as its new value; any other value leaves the setting unchanged.
						if (Boolean.TRUE.equals(event.getNewValue())) {
							Color newColor = colorModel.toColor();
							_model.getEditingSettings().getUnderLimit().setColor(newColor);
						}
					}
				});
				selector.show();
			}
		});
		_warnColor.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				Color currentColor = _model.getEditingSettings().getWarningLimit().getColor();
				final HSLColorSelectModel colorModel = new HSLColorSelectModel(currentColor);
				ColorSelector selector = new ColorSelector(parent, colorModel, _resources);
				selector.addPropertyChangeListener(new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent event) {
						if (Boolean.TRUE.equals(event.getNewValue())) {
							Color newColor = colorModel.toColor();
							_model.getEditingSettings().getWarningLimit().setColor(newColor);
						}
					}
				});
				selector.show();
			}
		});
		_overColor.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				Color currentColor = _model.getEditingSettings().getOverLimit().getColor();
				final HSLColorSelectModel colorModel = new HSLColorSelectModel(currentColor);
				ColorSelector selector = new ColorSelector(parent, colorModel, _resources);
				selector.addPropertyChangeListener(new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent event) {
						if (Boolean.TRUE.equals(event.getNewValue())) {
							Color newColor = colorModel.toColor();
							_model.getEditingSettings().getOverLimit().setColor(newColor);
						}
					}
				});
				selector.show();
			}
		});
	}

	private void addLimitActions() {
		_underPercent.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent event) {
				// All text is selected on focus so that typing replaces the shown percent instead
				// of appending to it.
				_underPercent.selectAll();
			}

			@Override
			public void focusLost(FocusEvent event) {
				// The controller parses the typed text and returns true when it must be discarded;
				// the field is then rewritten from the stored limit, for example turning an
				// invalid entry back into "85.0".
				boolean revert = _controller.validateUnderLimit(_underPercent.getText());
				if( revert ) {
					updateUnderLimit();
				}
			}
		});
		_warnPercent.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent event) {
				_warnPercent.selectAll();
			}

			@Override
			public void focusLost(FocusEvent event) {
				boolean revert = _controller.validateWarningLimit(_warnPercent.getText());
				if( revert ) {
					updateWarningLimit();
				}
			}
		});
		_overPercent.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent event) {
				_overPercent.selectAll();
			}

			@Override
			public void focusLost(FocusEvent event) {
				// Through updateOverLimit, a reverted over limit also re-applies the shared bar
				// maximum to all three previews.
				boolean revert = _controller.validateOverLimit(_overPercent.getText());
				if( revert ) {
					updateOverLimit();
				}
			}
		});

	}

	private void addLimitRow(int row, String labelKey, String labelMnemonicKey, BudgetLimitType limitType,
								JLabel colorPick, JTextField portion, JProgressBar bar) {
		// Row labels come from the controller, not _resources, as do the mnemonic keys below.
		JLabel label = new JLabel(UiUtil.getLabelText(_controller, labelKey));
		label.setHorizontalAlignment(JLabel.RIGHT);
		String mnemonic = _controller.getStr(labelMnemonicKey);
		// A null or empty mnemonic string is skipped; otherwise only its first character is used,
		// so "wx" sets 'w'.
		if( mnemonic != null && mnemonic.length() > 0 ) {
			label.setDisplayedMnemonic( mnemonic.charAt(0) );
		}
		_limitsPanel.add(label, new TableLayoutConstraints(0, row));
		_limitsPanel.add(portion, new TableLayoutConstraints(2, row));

		JLabel percent = new JLabel("%");
		// The "%" label mirrors the portion field's visibility once, at build time, and does not
		// follow later changes.
		percent.setVisible( portion.isVisible() );
		_limitsPanel.add(percent, new TableLayoutConstraints(3, row));

		colorPick.setOpaque(true);
		// The swatch holds only a space, so these sizes and the black border give it a visible
		// clickable area of 70 by 15 pixels, which may shrink to 15 by 15.
		colorPick.setMinimumSize( new Dimension(15, 15) );
		colorPick.setPreferredSize( new Dimension(70, 15) );
		colorPick.setBorder( BorderFactory.createLineBorder(Color.BLACK) );
		_limitsPanel.add(colorPick, new TableLayoutConstraints(5, row));

		bar.setUI( new BudgetBarUI() );
		bar.setBorder( BorderFactory.createEmptyBorder() );
		bar.setMinimum(0);
		bar.setMaximum( _controller.getBarLimit() );
		// The default is only a starting length; the update methods later set the value from the
		// real settings.
		bar.setValue( limitType.getDefaultLimit() ); // controls initial length
		bar.setStringPainted(true);
		char decimalChar = _controller.getSettings().getDecimalChar();
		// Every preview bar shows the same fixed sample amount, formatted in the base currency
		// with the settings' decimal character, so the bars differ only in length and color.
		String previewAmount = _controller.getData().getCurrencies().getBaseType().formatFancy(123456L, decimalChar);
		bar.setString(previewAmount);
		_limitsPanel.add(bar, new TableLayoutConstraints(7, row));
	}
}
