/*
 * A compact control for picking any number of investment transaction types: a read-only text field
 * shows the chosen types' short descriptions joined by commas, and a button beside it opens a
 * popup list. Clicking the field, clicking the button, or pressing Up or Down with no modifiers
 * rebuilds the list from every InvestTxnType and shows it in a Popover. Clicking a row or pressing
 * Space toggles that type in savedSelectedActionTypes and rewrites the field, while Enter or the
 * done action closes the popup. The row renderer reads the same saved list to pick a checked or
 * unchecked glyph, so the field and the list always draw from one shared selection.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.util.StringUtils;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;

/**
 * Multi-select popup selector for investment transaction actions.
 */
public class TxnActionPopupSelector extends JPanel implements ActionListener {

	private final PelnoviaGUI mdGUI;
	private Popover popup = null;
	private final JButton selectorButton;
	private final JTextField textField;
	private JList<InvestTxnType> popupList = null;
	/**
	 * The real multi-selection. setSelectedActions replaces it with a fresh copy,
	 * toggleSelectedAction mutates it before re-storing it, and the renderer reads it to choose
	 * each row's glyph.
	 */
	private ArrayList<InvestTxnType> savedSelectedActionTypes = new ArrayList<>();
	private final MDAction doneAction;
	private final List<InvestTxnType> actionCache = new ArrayList<>();
	/**
	 * Starts true and is cleared by updateActionCache, which the constructor calls, so
	 * setSelectedActions only rebuilds the cache while the flag is still set.
	 */
	private boolean needsCacheRefresh = true;
	/**
	 * Placeholder hint painted in the empty field; a null value turns the hint off.
	 */
	private String nullEntryLabel;
	private final ActionPopupRenderer renderer;

	public TxnActionPopupSelector(PelnoviaGUI mdGUI) {
		super(new GridBagLayout());
		this.mdGUI = mdGUI;

		nullEntryLabel = mdGUI.strings().click_to_select;

		// the text field won't actually be used to modify the actions,
		// but it will format nicely for us
		textField = new JTextField("") {
			// Paints the hint after normal painting, and only while the field is unfocused and its
			// text is blank. The hint starts at the left inset and sits on the field's baseline,
			// so it lines up where real text would appear.
			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				if (nullEntryLabel == null) {
					return;
				}
				if (hasFocus()) {
					return;
				}
				if (StringUtils.isBlank(getText())) {
					Insets insets = getInsets();
					Dimension sz = getSize();

					// draw in a lighter color than normal
					g.setColor(mdGUI.getColors().tertiaryTextFG);
					g.drawString(nullEntryLabel, insets.left, getBaseline(sz.width, sz.height));
				}
			}
		};
		textField.setEditable(false);
		textField.setFocusable(false); // explicitly disable focus here

		// Fills the cache during construction, so it is ready before any caller sets a selection.
		updateActionCache();

		selectorButton = new JButton() {
			@Override
			public void updateUI() {
				// updateUI runs again whenever the look and feel is reinstalled, so the glyph is
				// re-tinted with the current colours and focus is switched off again each time.
				super.updateUI();

				MDImages images = MDImages.getSingletonImages();
				MDColors colors = MDColors.getSingleton();
				setIcon(images.getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png", colors.registerTextFG));
				setPressedIcon(images.getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png", colors.secondaryTextFG));

				PelnoviaLAF.applyRegisterUI(this);
				setFocusable(false);
			}
		};
		// Its "done" command is sent back to actionPerformed here, which closes the open popup.
		doneAction = new MDAction(mdGUI, "done", "done", this);

		this.renderer = new ActionPopupRenderer();
		add(selectorButton, GridC.getc(0, 0).fillboth());
		add(textField, GridC.getc(1, 0).wxy(1, 1).fillboth());

		textField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent evt) {
				// KeyAdapter has no isEnabled, so this checks the enclosing selector; setEnabled
				// keeps that flag in step with the field.
				if (!isEnabled()) {
					return;
				}
				int keyCode = evt.getKeyCode();
				if ((keyCode == KeyEvent.VK_UP) && (evt.getModifiersEx() == 0)) {
					evt.consume();
					selectorButtonPressed();
					// selectorButtonPressed has just assigned popupList, so it is not null here.
					popupList.requestFocus(); // so we can see what we're doing
				} else if ((keyCode == KeyEvent.VK_DOWN) && (evt.getModifiersEx() == 0)) {
					evt.consume();
					selectorButtonPressed();
					popupList.requestFocus(); // so we can see what we're doing
				}
			}
		});

		textField.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent evt) {
				if (isEnabled()) {
					selectorButtonPressed();
				}
			}
		});

		selectorButton.addActionListener(this);
	}

	@Override
	public void updateUI() {
		super.updateUI();
	}

	/**
	 * Rebuilds the cache from all InvestTxnType values in their natural ordering, replacing any
	 * earlier contents.
	 */
	private void updateActionCache() {
		actionCache.clear();
		actionCache.addAll(java.util.Arrays.asList(InvestTxnType.values()));
		Collections.sort(actionCache);

		needsCacheRefresh = false;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		// The done action is checked first because its events do not come from selectorButton.
		if (doneAction.matchesCommand(evt)) {
			if (popup != null) {
				popup.goAway();
			}
		} else if (evt.getSource() == selectorButton) {
			selectorButtonPressed();
		}
	}

	public synchronized void setSelectedActions(InvestTxnType[] actionTypes) {
		// The list made here is passed on and copied into an ArrayList, so later toggles can still
		// add and remove entries.
		setSelectedActions(Arrays.stream(actionTypes).toList());
	}

	public synchronized void setSelectedActions(List<InvestTxnType> actionTypes) {
		// Stores a copy, so later toggles never change the caller's list.
		savedSelectedActionTypes = new ArrayList<>(actionTypes);
		StringBuilder sb = new StringBuilder();
		for (InvestTxnType actionType : actionTypes) {
			// A comma goes before every entry except the first, so two types with short
			// descriptions X and Y give "X, Y"; an empty list leaves the field blank and lets the
			// hint show.
			if (!sb.isEmpty()) {
				sb.append(", ");
			}
			sb.append(actionType.getShortDescription());
		}
		textField.setText(sb.toString());
		textField.repaint();

		if (needsCacheRefresh) {
			updateActionCache();
		}
	}

	public synchronized List<InvestTxnType> getSelectedActions() {
		// Returns the stored list itself, not a copy.
		return savedSelectedActionTypes;
	}

	public synchronized void selectorButtonPressed() {
		updateActionCache();
		// A new list is built on every open. Its single-selection model only tracks the
		// highlighted row, which follows the mouse. The chosen types are held in
		// savedSelectedActionTypes instead.
		popupList = new JList<>(actionCache.toArray(new InvestTxnType[0]));
		popupList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		popupList.setCellRenderer(renderer);

		popupList.setBorder(null);
		popupList.setOpaque(false);
		popupList.setBackground(null);

		JScrollPane actionScroll = new JScrollPane(popupList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		actionScroll.setBorder(null);
		actionScroll.setOpaque(false);
		actionScroll.setBackground(null);
		// Sizes the scroll pane to the whole list, so the popup opens large enough for every row.
		actionScroll.setPreferredSize(popupList.getPreferredSize());

		popupList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				e.consume();
				toggleSelectedAction();
			}
		});

		popupList.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				// Hovering moves the highlight, so a later mouse release or Space press acts on
				// the row under the pointer; locationToIndex gives -1 for an empty list, and that
				// case is skipped.
				int idx = popupList.locationToIndex(e.getPoint());
				if (idx >= 0) {
					popupList.setSelectedIndex(idx);
				}
			}
		});

		popupList.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				switch (e.getKeyCode()) {
					case KeyEvent.VK_ENTER:
						if (popup != null) {
							popup.goAway();
							e.consume();
						}
						break;
					case KeyEvent.VK_SPACE:
						e.consume();
						toggleSelectedAction();
						break;
				}
			}
		});

		// A new Popover is made for each open; the field keeps only the latest one, and done or
		// Enter closes that one.
		popup = new Popover(mdGUI, AwtUtil.getWindow(textField), actionScroll);
		popup.setAllowFocusing(true);
		popup.setContentPane(actionScroll);
		popup.showFromComponent(Popover.Type.WINDOW, this, null);
		popupList.requestFocus();
	}

	void selectNone() {
		setSelectedActions(new InvestTxnType[0]);
		repaint();
	}

	private void toggleSelectedAction() {
		if (popupList == null) {
			return;
		}
		InvestTxnType selectedVal = popupList.getSelectedValue();
		if (selectedVal == null) {
			return;
		}
		// Example: with saved [A], toggling A leaves [] and blanks the field, and toggling B then
		// gives [B].
		if (savedSelectedActionTypes.contains(selectedVal)) {
			savedSelectedActionTypes.remove(selectedVal);
		} else {
			savedSelectedActionTypes.add(selectedVal);
		}

		// Re-storing rewrites the field text, and repainting the list refreshes the row glyphs.
		setSelectedActions(savedSelectedActionTypes);
		popupList.repaint();
	}

	@Override
	public void setForeground(Color c) {
		super.setForeground(c);
		// The look and feel can call setForeground from the superclass constructor, before
		// textField is assigned.
		if (textField != null) {
			textField.setForeground(c);
		}
	}

	@Override
	public void requestFocus() {
		textField.requestFocus();
	}

	@Override
	public boolean requestFocusInWindow() {
		return textField.requestFocusInWindow();
	}

	@Override
	public void setEnabled(boolean enable) {
		// Passes the state on to both children; the field's key and mouse handlers also check it.
		super.setEnabled(enable);
		textField.setEnabled(enable);
		selectorButton.setEnabled(enable);
	}

	/**
	 * A single label is reused to paint every row.
	 */
	private class ActionPopupRenderer extends JLabel implements ListCellRenderer<Object> {

		private final Border selectedBorder;
		private final Border unselectedBorder;

		public ActionPopupRenderer() {
			selectedBorder = BorderFactory.createCompoundBorder(
					BorderFactory.createMatteBorder(2, 2, 2, 2, mdGUI.getColors().registerSelectedBG),
					BorderFactory.createEmptyBorder(4, 10, 4, 10));
			unselectedBorder = BorderFactory.createEmptyBorder(6, 12, 6, 12);
			setIcon(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_unselected.png"));
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			InvestTxnType actionType = (InvestTxnType) value;
			setText(actionType.getShortDescription());

			// isUsed reflects saved membership (the glyph), while isSelected is only the hover
			// highlight (the border).
			boolean isUsed = savedSelectedActionTypes.contains((InvestTxnType) value);
			setIcon(mdGUI.getImages().getIcon(isUsed ? "/com/pelnovia/apps/md/view/gui/glyphs/glyph_selected.png" : "/com/pelnovia/apps/md/view/gui/glyphs/glyph_unselected.png"));

			// Both borders take 6 px top and bottom and 12 px left and right (2 + 4 and 2 + 10
			// against 6 and 12), so a row keeps its size when highlighted.
			if (isSelected) {
				setBorder(selectedBorder);
			} else {
				setBorder(unselectedBorder);
			}

			setEnabled(list.isEnabled());
			setFont(list.getFont());
			return this;
		}
	}
}
