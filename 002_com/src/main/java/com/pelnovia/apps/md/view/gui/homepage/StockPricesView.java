/*
 * Shows a home-page panel that lists securities with the price of one unit in a relative currency.
 * The names and prices link to each security's editor, and the header links to the securities
 * editor. getGUIView creates one panel lazily, and setActive adds or removes it as a listener on
 * the book's currency table. Every change to that table requests a collapsed rebuild. The rebuild
 * hides the whole panel when no security qualifies.
 */
package com.pelnovia.apps.md.view.gui.homepage;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyListener;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.CollapsibleRefresher;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.JLinkListener;

import java.awt.GridBagLayout;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class StockPricesView implements HomePageView {
	private PelnoviaGUI mdGUI;

	// THE VIEW PANEL
	private ViewPanel view = null;
	private boolean active = false;

	private HomePageView thisView;

	/** Creates a new instance of StockPricesView */
	public StockPricesView(PelnoviaGUI mdGUI) {
		this.mdGUI = mdGUI;
		thisView = this;
	}

	public String getID() {
		return "internal.stock_prices";
	}

	/** Returns the localized name of this view */
	public String toString() {
		return mdGUI.getStr("home_stocksprices");
	}

	/**
	 * The new panel is not activated here. The ViewPanel constructor reads active itself and
	 * activates when it is set.
	 */
	public JComponent getGUIView(AccountBook book) {
		if (view != null) {
			return view;
		} else {
			synchronized (this) {
				if (view == null) {
					view = new ViewPanel(book);
				}
				return view;
			}
		}
	}

	/**
	 * Passes every call on to the panel, even when the state has not changed.
	 */
	public void setActive(boolean act) {
		active = act;
		if (view != null) {
			if (act) {
				view.activate();
			} else {
				view.deactivate();
			}
		}
	}

	public void refresh() {
		if (view != null) {
			view.refresh();
		}
	}

	public synchronized void reset() {
		setActive(false);
		view = null;
	}

	// **********************************************************************************

	private class ViewPanel extends JPanel implements JLinkListener,
	CurrencyListener {
		private AccountBook book;
		/**
		 * The header label's link object. linkActivated compares against it to tell the header
		 * apart from row links, which carry a CurrencyType.
		 */
		private static final String EDIT_RATES = "ER";

		private JPanel listPanel;
		private JLinkLabel headerLabel;

		ViewPanel(AccountBook book) {
			this.book = book;
			GridBagLayout gridbag = new GridBagLayout();
			setLayout(gridbag);
			this.setBorder(BorderFactory.createCompoundBorder(
					PelnoviaLAF.homePageBorder,
					BorderFactory.createEmptyBorder(0, 10, 0, 10)));
			// we need transparent
			this.setOpaque(false);

			// Row 0 holds the header next to a horizontal strut that takes the extra width. Row 1
			// holds listPanel, and row 2 holds a vertical strut weighted 1.0 that takes the extra
			// height.
			JPanel spacer = new JPanel(new GridBagLayout());
			spacer.setOpaque(false);
			headerLabel = new JLinkLabel(" ", EDIT_RATES, SwingConstants.LEFT);
			listPanel = new JPanel(gridbag);
			listPanel.setOpaque(false);
			headerLabel.setFont(mdGUI.getFonts().header);
			headerLabel.addLinkListener(this);
			headerLabel.setFont(mdGUI.getFonts().header);
			headerLabel.setForeground(mdGUI.getColors().secondaryTextFG);
			add(spacer, AwtUtil.getConstraints(0, 0, 0.0f, 0.0f, 1, 1, true,
					true));
			spacer.add(headerLabel, GridC.getc(0, 0).fillboth()
					.insets(5, 8, 5, 0));
			spacer.add(Box.createHorizontalStrut(2), AwtUtil.getConstraints(1,
					0, 1.0f, 0.0f, 1, 1, true, true, 2, 0, 2, 0));
			add(listPanel, AwtUtil.getConstraints(0, 1, 1.0f, 0.0f, 1, 1, true,
			true));
			add(Box.createVerticalStrut(2), AwtUtil.getConstraints(0, 2, 0.0f,
					1.0f, 1, 1, false, false));

			// Reads the outer view's flag, so a panel built while the view is active starts
			// listening and fills itself at once.
			if (active)
				activate();

		}

		void activate() {
			book.getCurrencies().addCurrencyListener(this);
			refresh();
		}

		void deactivate() {
			book.getCurrencies().removeCurrencyListener(this);
		}

		private CollapsibleRefresher refresher = new CollapsibleRefresher(
				new Runnable() {
					public void run() {
						reallyRefresh();
					}
				});

		void refresh() {
			if (mdGUI.getSuspendRefreshes())
				return;
			refresher.enqueueRefresh();
		}

		void reallyRefresh() {
			listPanel.removeAll();
			// The header text is set before the null checks, so it shows the localized name even
			// when there is no book or currency table.
			headerLabel.setText(thisView.toString());
			char dec = mdGUI.getMain().getPreferences().getDecimalChar();
			if (book == null)
				return;
			CurrencyTable ct = book.getCurrencies();
			if (ct == null)
				return;
			CurrencyType relativeTo = null;
			String parm = null;
			int i = 0;
			// first, we get a list of all currencies
			ArrayList<CurrencyType> list = new ArrayList<CurrencyType>(
					book.getCurrencies().getAllCurrencies());
			// now we sort it
			Collections.sort(list, CurrencyUtil.CURRENCY_NAME_COMPARATOR);
			for (CurrencyType c : list) {
				if (c == null)
					continue;
				if (c.getHideInUI())
					continue;
				if (c.getCurrencyType() != CurrencyType.Type.SECURITY)
					continue;
				// Uses the currency named by the relative_to_currid parameter. If the parameter is
				// missing or names an unknown currency, the base currency is used.
				parm = c.getParameter("relative_to_currid");
				if (parm != null) {
					relativeTo = ct.getCurrencyByIDString(parm);
					if (relativeTo == null)
						relativeTo = ct.getBaseType();
				} else {
					relativeTo = ct.getBaseType();
				}
				JLinkLabel name = new JLinkLabel(c.getName(), c,
						SwingConstants.LEFT);
				// The rate is inverted. A zero rate is replaced by 0.0000001 to avoid dividing by
				// zero, which gives 10,000,000. Example: a user rate of 0.04 gives r = 25. A
				// security whose inverted rate is exactly 1 is skipped.
				double r = c.getUserRate();
				if (r == 0)
					r = 0.0000001;
				r = 1 / r;
				if(r==1) continue;
				// One unit is parsed with '.' because the literal uses '.'. Securities whose
				// conversion rate to relativeTo is exactly 1 are skipped.
				long price = c.parse("1.0", '.');
				double convRate=CurrencyUtil.getUserRate(c, relativeTo);
				if(convRate==1) continue;
				price = CurrencyUtil.convertValue(price, c, relativeTo);
				// i counts only the rows shown, so the first row is 1 and rows 2, 4 and so on get
				// the alternate background.
				i++;
				// When the stored currency ID is not found, relativeTo falls back to the base
				// currency before formatting.
				JLinkLabel value = new JLinkLabel(relativeTo.getIDString()
						+ ": " + relativeTo.formatSemiFancy(price, dec), c,
						SwingConstants.RIGHT);
				value.setFont(mdGUI.getFonts().mono);
				if ((i % 2) == 0) {
					name.setOpaque(true);
					name.setBackground(mdGUI.getColors().homePageAltBG);
					value.setOpaque(true);
					value.setBackground(mdGUI.getColors().homePageAltBG);
				}
				name.setDrawUnderline(false);
				value.setDrawUnderline(false);
				name.setBorder(AccountView.nameBorder);
				value.setBorder(AccountView.amountBorder);
				listPanel.add(name, GridC.getc().xy(0, i).wx(1).fillboth()
						.pady(2));
				listPanel.add(value, GridC.getc().xy(1, i).fillboth().pady(2));
				name.addLinkListener(this);
				value.addLinkListener(this);
			}
			// The panel stays visible only when at least one security row was added.
			if (i > 0) {
				this.setVisible(true);
				validate();
			} else {
				this.setVisible(false);
			}
		}

		// ******** LinkListener Interface Methods ******** //
		public void linkActivated(Object link, InputEvent evt) {
			// The header link opens the securities editor for the enclosing frame. Name and price
			// links carry their CurrencyType and open that currency's editor.
			if (link.equals(EDIT_RATES)) {
				mdGUI.editSecurities(AwtUtil.getFrame(this));
			} else if (link instanceof CurrencyType) {
				mdGUI.editCurrency(((CurrencyType) link));
			}
		}

		/**
		 * Any change to the currency table requests a rebuild, which still honours suspended
		 * refreshes.
		 */
		public void currencyTableModified(CurrencyTable ct) {
			refresh();
		}
	}

}
