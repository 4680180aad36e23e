/*
 * Edits a transaction's tags as comma-separated text in one text field, with case-insensitive
 * prefix completion against a sorted cache of known tags. A selector button, or an unmodified up
 * or down arrow, opens a popover list where a click or Space toggles a tag in that text. The text
 * field is the only store of the current tags: getSelectedTags parses it on each call, toggling
 * rewrites it, and the renderer parses it again to choose each row's glyph. The cache is rebuilt
 * at construction, on every popup open, and by setSelectedTags(List) once two minutes have passed.
 * A placeholder label is painted while the field is blank and unfocused.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.pelnovia.apps.md.view.gui.AutoCompletable;
import com.pelnovia.apps.md.view.gui.AutoCompletion;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Popover;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

public class TxnTagsField extends JPanel implements TxnEditField, ActionListener {
	private PelnoviaGUI mdGUI;

	/**
	 * Replaced by a new Popover on each selectorButtonPressed call; the done action and Enter in
	 * the list dismiss whichever one is current.
	 */
	private Popover popup = null;
	
	private JScrollPane tagScroll = null;

	private AccountBook book = null;
	
	private JButton selectorButton;
	private JTextField textField;
	/**
	 * Stays null until the first popup opens, which is why hasEditFocus and toggleSelectedTag
	 * check it.
	 */
	private JList<String> popupList = null;
	private MDAction doneAction;
	
	/**
	 * Shared by the autocompleter and the popup list; nextCacheRefresh is an epoch-millis
	 * deadline, and its initial 0 counts as already expired.
	 */
	private List<String> keywordCache = new ArrayList<String>();
	private long nextCacheRefresh = 0;
	private String nullEntryLabel = null;
	
	private TagPopupRenderer renderer;

	public TxnTagsField(PelnoviaGUI mdGUI, AccountBook book) {
		super(new GridBagLayout());

		this.book = book;
		this.mdGUI = mdGUI;
		
		// main field
		textField = new JTextField("") {
			// Repainting on focus changes lets paintComponent test hasFocus again, so the
			// placeholder hides or shows at once.
			protected void processFocusEvent(FocusEvent evt) {
				if(nullEntryLabel!=null) {
					switch (evt.getID()) {
					case FocusEvent.FOCUS_GAINED:
						// focus gained, so repaint to hide the label
						repaint();
						break;
					case FocusEvent.FOCUS_LOST:
						// focus lost, so repaint so we can show the label
						repaint();
						break;
					}
				}
			    super.processFocusEvent(evt);
			  }

			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				if(nullEntryLabel==null)
					return;
				if(hasFocus()) {
					return;
				}
				// Text made only of spaces counts as empty, so the label is drawn over it.
				if(this.getText().trim().length()>0) {
					return;
				}
				g.setColor(mdGUI.getColors().tertiaryTextFG);
				// Drawn at x 0 with its baseline at height minus descent, which works because the
				// field's border is empty.
				g.drawString(nullEntryLabel, 0, getHeight()-g.getFontMetrics().getDescent());
			}
		};
		MDColors colors = mdGUI.getColors();

		textField.setBackground(colors.registerBG1);
		textField.setForeground(colors.registerTextFG);
		textField.setCaretColor(colors.registerTextFG);
		textField.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		
		updateKeywordCache();

		AutoCompletion tagCompleter = new AutoCompletion(new AutoCompletable() {
			private ArrayList<String> completions = new ArrayList<String>();
			// Matching ignores case but returns tags in their stored case, e.g. prefix "fo" yields
			// "Food"; the list is reused and cleared per call, while toArray hands back a new
			// array.
			public Object[] findAutoCompletions(JTextComponent completionField, String prefix) {
				completions.clear();
				prefix = prefix.toLowerCase();
				for (String knownTag : keywordCache) {
					if(knownTag.toLowerCase().startsWith(prefix)) {
						completions.add(knownTag);
					}
				}
				return completions.toArray();
			}

			public String getTextForObject(JTextComponent completionField, Object obj) {
				return String.valueOf(obj);
			}
		}, textField);
		// Uses the same ',' that getSelectedTags splits on.
		tagCompleter.setTokenDelimiter(',');

		selectorButton = new JButton(mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png", mdGUI.getColors().defaultTextForeground));
		selectorButton.putClientProperty("JButton.buttonType", "toolbar");
		selectorButton.setOpaque(false);
		selectorButton.setBorder(new EmptyBorder(2,4,2,4));
		selectorButton.setBorderPainted(false);
		selectorButton.setContentAreaFilled(false);
		selectorButton.setBackground(null);
		selectorButton.setOpaque(false);

		doneAction = new MDAction(mdGUI, "done", "done", this);
		
		renderer = new TagPopupRenderer();
		
		add(selectorButton, GridC.getc(0, 0).fillboth());
		add(textField, GridC.getc(1, 0).wxy(1, 1).fillboth().insets(0, 8, 0,0));

		textField.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent evt) {
				if(!isEnabled()) return;
				int keyCode = evt.getKeyCode();
				// Only arrows without modifiers open the popup; the event is consumed so the caret
				// does not move, and popupList is non-null afterwards because
				// selectorButtonPressed assigns it.
				if((keyCode==KeyEvent.VK_UP)&&(evt.getModifiers()==0)) { 
					// cursor up
					evt.consume();
					selectorButtonPressed();
					popupList.requestFocus();
				} else if ((keyCode==KeyEvent.VK_DOWN)&&(evt.getModifiers()==0)) {
					// cursor down
					evt.consume();
					selectorButtonPressed();
					popupList.requestFocus();
				}
			}
		});

		selectorButton.addActionListener(this);
	}
	
	/**
	 * Merges tags used on every transaction in the book with the tags typed here, so an unsaved
	 * new tag still appears; duplicates are skipped by the contains check.
	 */
	private void updateKeywordCache() {
		keywordCache.clear();
		keywordCache.addAll(TxnUtil.getListOfAllUsedTransactionTags(book.getTransactionSet().getAllTxns()));

		for(String currentTag : getSelectedTags()) {
			if(!keywordCache.contains(currentTag)) {
				// add the keyword to the cache
				keywordCache.add(currentTag);
			}
		}
		// String natural order is case-sensitive, so "Zoo" sorts before "apple".
		Collections.sort(keywordCache);
		// the cache expires after two minutes
		nextCacheRefresh = System.currentTimeMillis()+(1000*60*2);
	}
	
	public void setNullEntryLabel(String label) {
		nullEntryLabel = label;
		repaint();
	}
	
	/**
	 * Counts the popup list too, so moving focus into the popover still reads as editing.
	 */
	public boolean hasEditFocus () { 
		if((selectorButton!=null)&&((selectorButton.hasFocus()))) return true;
		if((textField!=null)&&(textField.hasFocus())) return true;
		if((popupList!=null)&&(popupList.hasFocus())) return true;
		if(this.hasFocus()) return true;
		return false; 
	}
	
	public void actionPerformed(ActionEvent evt) {
		// The done command is tested first; any other event from the selector button opens the
		// popup.
		if(doneAction.matchesCommand(evt)) {
			if(popup!=null)
				popup.goAway();
		} else if(evt.getSource()==selectorButton) {
			selectorButtonPressed();
		}
	}
	
	/**
	 * Sets the raw text without any parsing or cache refresh.
	 */
	public synchronized void setSelectedTags(String tags) {
		textField.setText(tags);
	}

	/**
	 * Joins with ", ", e.g. {"a","b"} becomes "a, b"; a null array clears the field.
	 */
	public synchronized void setSelectedTags(String tags[]) {
		StringBuffer sb = new StringBuffer("");
		if(tags!=null) {
			for(String tag : tags) {
				if(sb.length()>0) {
					sb.append(", ");
				}
				sb.append(tag);
			}
		}
		textField.setText(sb.toString());
	}

	/**
	 * Same join as the array form, and it also refreshes the cache once the deadline has passed;
	 * toggleSelectedTag writes back through this method.
	 */
	public synchronized void setSelectedTags(List<String> tags) {
		StringBuffer sb = new StringBuffer("");
		for(String tag : tags) {
			if(sb.length()>0) {
				sb.append(", ");
			}
			sb.append(tag);
		}
		textField.setText(sb.toString());
		if(nextCacheRefresh<System.currentTimeMillis()) {
			// refresh the cache only once it has expired
			updateKeywordCache();
		}
	}

	/**
	 * Splits on commas, drops blank pieces and trims the rest, e.g. " a, ,b " gives [a, b];
	 * duplicates are kept, and each call returns a new mutable list.
	 */
	public synchronized List<String> getSelectedTags() {
		String text = textField.getText();
		ArrayList<String> tags = new ArrayList<String>();
		for(String tag : StringUtils.split(text, ',')) {
			if(StringUtils.isBlank(tag)) continue;
			tags.add(tag.trim());
		}
		return tags;
	}

	/**
	 * A null transaction clears the field.
	 */
	public synchronized void setTags(AbstractTxn txn) {
		StringBuffer sb = new StringBuffer("");
		if(txn!=null) {
			for(String tag : txn.getKeywords()) {
				if(sb.length()>0) {
					sb.append(", ");
				}
				sb.append(tag);
			}
		}
		textField.setText(sb.toString());
	}

	public synchronized void getTags(AbstractTxn txn) {
		txn.setKeywords(getSelectedTags());
	}
	
	/**
	 * Compares sizes, then checks containment both ways, so order is ignored and matching is
	 * case-sensitive: [a, b] against [b, a] returns false.
	 */
	public synchronized boolean tagsAreDifferent(AbstractTxn txn) {
		List<String> txnTags = txn.getKeywords();
		List<String> editingTags = getSelectedTags();
		if(txnTags.size()!=editingTags.size()) {
			return true;
		}
		for(String tag : txnTags) {
			if(!editingTags.contains(tag)) return true;
		}
		for(String tag : editingTags) {
			if(!txnTags.contains(tag)) return true;
		}
		return false;
	}
	
	/**
	 * Rebuilds the cache and a fresh list, scroll pane and popover on every press.
	 */
	public synchronized void selectorButtonPressed() {

		updateKeywordCache();

		// The list holds a snapshot array, so later cache changes do not show until the next open.
		popupList = new JList<String>(keywordCache.toArray(new String[keywordCache.size()]));
		popupList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		popupList.setCellRenderer(renderer);
		popupList.setBorder(null);
		popupList.setOpaque(false);
		popupList.setBackground(null);
		
		tagScroll = new JScrollPane(popupList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		tagScroll.setBorder(null);
		tagScroll.setOpaque(false);
		tagScroll.setBackground(null);
		
		
		popupList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				e.consume();
				toggleSelectedTag();
			}
		});
		popupList.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				// Hovering selects the row under the pointer so that a click or Space acts on it;
				// -1 means no row is there.
				int idx = popupList.locationToIndex(e.getPoint());
				if(idx>=0) {
					popupList.setSelectedIndex(idx);
				}
			}
		});
		popupList.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				switch (e.getKeyCode()) {
				// Enter closes the popover, while Space toggles a tag and leaves it open for more
				// choices.
				case KeyEvent.VK_ENTER:
					if(popup!=null) {
						popup.goAway();
						e.consume();
					}
					break;
				case KeyEvent.VK_SPACE:
					e.consume();
					toggleSelectedTag();
					break;
				}
			}
		});

		popup = new Popover(mdGUI, AwtUtil.getWindow(textField), tagScroll);
		popup.setAllowFocusing(true);
		popup.setContentPane(tagScroll);
		popup.showFromComponent(Popover.Type.WINDOW, this, null);
		// The list takes focus after showing, so arrows, Space and Enter work without a click.
		popupList.requestFocus();
	}

	/**
	 * Removes the highlighted tag if present or appends it, e.g. text "a,b" toggling "c" becomes
	 * "a, b, c"; the rewrite also normalizes spacing.
	 */
	private void toggleSelectedTag() {
		if(popupList==null) return;
		String selectedVal = popupList.getSelectedValue();
		if(selectedVal==null) return;
		List<String> selectedTags = getSelectedTags();
		if(selectedTags.contains(selectedVal)) {
			selectedTags.remove(selectedVal);
		} else {
			selectedTags.add(selectedVal);
		}
		setSelectedTags(selectedTags);
		// Repainting makes the renderer parse the new text and update the check glyphs.
		popupList.repaint();
	}

	public void setForeground(Color c) {
		super.setForeground(c);
		// The superclass constructor can call setForeground while installing look-and-feel colors,
		// before textField is assigned.
		if(textField!=null)
			textField.setForeground(c);
	}
	
	/************** TxnEditField methods */
	
	@Override
	public void requestFocus() {
		textField.requestFocus();
	}

	@Override
	public boolean requestFocusInWindow() {
		return textField.requestFocusInWindow();
	}

	@Override
	public JComponent getComponent() {
		// The register font is applied each time the component is fetched.
		textField.setFont(mdGUI.getFonts().register);
		return this;
	}

	@Override
	public void configureForRegister(RegTxnEditor editor) {
		MDColors colors = mdGUI.getColors();
		// Moves the selector button to column 2, to the right of the text field.
		this.remove(selectorButton);
		this.add(selectorButton, AwtUtil.getConstraints(2, 0, 0, 0, 1, 1, true, true));
		
		// Read before applyEditorUI, so the button and panel take the field's background from
		// before the editor styles it.
		Color bg = textField.getBackground();
		
		// The button is kept out of focus traversal; the arrow keys in the text field still open
		// the popup.
		selectorButton.setFocusable(false);
		editor.applyEditorUI(textField);
		
		selectorButton.setIcon(mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png", colors.defaultTextForeground));
		selectorButton.setOpaque(true);
		selectorButton.setBackground(bg);
		selectorButton.setBorder(new EmptyBorder(2,4,2,4));
		
		this.setBackground(bg);
	}

	@Override
	public void preferencesUpdated(PelnoviaGUI mdGUI) {
		doneAction.preferencesUpdated();
	}

	@Override
	public void setEnabled(boolean enable) {
		// The key handler checks isEnabled, so a disabled field also ignores the arrow shortcut.
		super.setEnabled(enable);
		textField.setEnabled(enable);
		selectorButton.setEnabled(enable);
	}
	
	/**
	 * Marks each tag found in the current text with the selected glyph and outlines the
	 * highlighted row.
	 */
	private class TagPopupRenderer extends JLabel implements ListCellRenderer {
		
		/**
		 * A 2px matte plus 4/10 padding totals 6/12, the same as unselected, so text does not
		 * shift when a row is highlighted.
		 */
		private Border selectedBorder = BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(2, 2, 2, 2, mdGUI.getColors().registerSelectedBG), 
				BorderFactory.createEmptyBorder(4, 10, 4, 10));
		private Border unselectedBorder = BorderFactory.createEmptyBorder(6, 12, 6, 12);


		public TagPopupRenderer() {
			setIcon(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_unselected.png"));
			
		}
		
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			setText(value.toString());
			String tagValue = value.toString();
			boolean isUsed = false;
			// Parses the live text again rather than the cache, using trimmed exact matches.
			for(String usedTag : StringUtils.split(textField.getText(),',')) {
				if(usedTag.trim().equals(tagValue)) {
					isUsed = true;
					break;
				}
			}
			setIcon(mdGUI.getImages().getIcon(isUsed?"/com/pelnovia/apps/md/view/gui/glyphs/glyph_selected.png":"/com/pelnovia/apps/md/view/gui/glyphs/glyph_unselected.png"));
			if(isSelected) {
				setBorder(selectedBorder);
			} else {
				setBorder(unselectedBorder);
			}
			
			// Copies the list's enabled state and font so every row matches the list.
			setEnabled(list.isEnabled());
			setFont(list.getFont());

			return this;
		}
		
	}

}
