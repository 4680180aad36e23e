package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AggregateTxnSearch;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.zaltaria.tiksync.SyncRecord;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A single transaction filter as presented to the user in the filter selection pane.
 * Option will either be a simple checkbox, or a checkbox with a combobox of suboptions.
 */
public class TxnFilterOption extends JComponent {

    private JCheckBox checkbox = null;
    private JComboBox<TxnFilterOption> combobox = null;
    protected TxnSearch filter = null;
    protected String filterID = null;
    protected String label = null;
    protected List<TxnFilterOption> suboptions = null;
    private JComponent optionComponent;

    /**
     * Constructor for a simple filter option
     * @param filterID - unique ID code used for persistently retaining checkbox state
     * @param label - label to use on the checkbox for the user
     * @param filter - filter to use when option is selected
     */
    public TxnFilterOption(String filterID, String label, TxnSearch filter) {
        this.filter = filter;
        this.filterID = filterID;
        this.label = label;
        // A simple option presents only its checkbox; the same component is what
        // getOptionComponent returns.
        this.optionComponent = this.checkbox = new JCheckBox(label);
    }

    /**
     * Constructor for an option with suboptions
     * @param filterID  - unique ID code
     * @param label - label to use on the checkbox for the user
     * @param suboptions - TxnFilterOptions to present in the combobox
     */
    public TxnFilterOption(String filterID, String label, List<TxnFilterOption> suboptions) {
        this.filterID = filterID;
        // The list is copied, so later changes to the caller's list do not alter this option; the
        // combobox is built from the caller's list directly.
        this.suboptions = new ArrayList<>(suboptions);
        this.checkbox = new JCheckBox(label);
        this.combobox = new JComboBox<>(suboptions.toArray(new TxnFilterOption[0]));

        // Checkbox sits at the left and the combobox fills the remaining width.
        JPanel p = new JPanel(new BorderLayout());
        p.add(checkbox, BorderLayout.WEST);
        p.add(combobox, BorderLayout.CENTER);
        this.optionComponent = p;
    }

    @Override
    public String toString() {
        // Options built with suboptions have no label, so they print their suboption list instead.
        return (this.label != null ? this.label : "TxnFilterOption with IDs: " + this.suboptions);
    }

    /**
     * Gets the Swing component to present to the user. For a filter with suboptions this will be a JPanel with the
     * checkbox and combobox.
     */
    public JComponent getOptionComponent() {
        return this.optionComponent;
    }

    /**
     * A simple option's own filter wins; otherwise the filter of the selected suboption is used.
     * Returns null when the combobox is empty or nothing is selected.
     */
    private TxnSearch getFilter() {
        if (this.filter != null) {
            return this.filter;
        }
        if (this.combobox != null && this.combobox.getItemCount() > 0) {
            TxnFilterOption option = (TxnFilterOption) this.combobox.getSelectedItem();
            // Only the suboption's own filter field is read, so a suboption that itself has
            // suboptions contributes nothing.
            return (option == null ? null : option.filter);
        }
        return null;
    }

    /**
     * Adds filters from enabled options to an aggregate filter. Option must be enabled.
     * Only called by TxnFilterPane.
     */
    public void addEnabledFilters(AggregateTxnSearch aggregateFilter) {
        // An unchecked option adds nothing, even if a suboption is selected in its combobox.
        if (!this.checkbox.isSelected()) {
            return;
        }
        TxnSearch filter = this.getFilter();
        // A null filter is skipped rather than added to the aggregate.
        if (filter != null) {
            aggregateFilter.addCriteria(filter);
        }
    }

    public void populateFromSettings(SyncRecord settings) {
        // Keys are "txnfilter-" plus the ID, so IDs must be unique across all options or they
        // share one stored state.
        String key = "txnfilter-" + filterID;
        // the chosen suboption, if any, is kept under its own key and restored into the combobox
        String subID = settings.getStr(key + "-suboption", null);
        if (this.combobox != null && subID != null) {
            for (TxnFilterOption option : this.suboptions) {
                if (subID.equals(option.filterID)) {
                    this.combobox.setSelectedItem(option);
                    break;
                }
            }
        }
        // A missing key restores as unchecked.
        this.checkbox.setSelected(settings.getBoolean(key, false));
    }

    public void saveToSettings(SyncRecord settings) {
        String key = "txnfilter-" + filterID;
        // Storing null for an unchecked box keeps only checked options in the settings, which
        // matches the false default when reading.
        settings.put(key, (this.checkbox.isSelected() ? Boolean.valueOf(true) : null));
        if (this.combobox != null) {
            TxnFilterOption selected = (TxnFilterOption) this.combobox.getSelectedItem();
            String subID = (selected == null ? null : selected.filterID);
            settings.put(key + "-suboption", subID);
        }
    }

    public static List<TxnFilterOption> getAllFilterOptions(AccountBook book, MDStrings strings) {
        ArrayList<TxnFilterOption> filters = new ArrayList<>();

        filters.addAll(List.of(
            new TxnFilterOption("cleared", strings.txn_filter_cleared, TxnRegister.clearedTxnFilter),
            new TxnFilterOption("uncleared", strings.txn_filter_uncleared, TxnRegister.unclearedTxnFilter),
            new TxnFilterOption("reconciling", strings.reconciling, RECONCILING),
            new TxnFilterOption("unconfirmed", strings.txn_filter_new, TxnRegister.newTxnFilter),
            new TxnFilterOption("confirmed", strings.txn_filter_confirmed, TxnRegister.confirmedTxnFilter),
            new TxnFilterOption("outgoing", strings.outgoing, OUTGOING),
            new TxnFilterOption("incoming", strings.incoming, INCOMING)
        ));

        // populate tag based txn filters
        List<String> allTxnTags = TxnUtil.getListOfAllUsedTransactionTags(book.getTransactionSet().getAllTxns());
        // One option is added per tag in use, so the option list grows with the book's tags; the
        // ID "has_tag:" plus the tag keeps each tag's checkbox state separate.
        for (String txnTag : allTxnTags) {
            String label = strings.filter_has_tag.replace("{tag}", txnTag);
            filters.add(new TxnFilterOption("has_tag:" + txnTag, label, new ContainsTagFilter(txnTag)));
        }
        return filters;
    }

    private static class ContainsTagFilter implements TxnSearch {

        private String tag;
        ContainsTagFilter(String tag) {
            this.tag = tag;
        }

        @Override
        public boolean matches(Txn txn) {
            List<String> tags = txn.getKeywords();
            // Transactions with no keyword list never match.
            return tags != null && tags.contains(tag);
        }

        @Override
        public boolean matchesAll() {
            return false;
        }
    }

    public static final TxnSearch OUTGOING = new TxnSearch() {
        @Override
        public boolean matches(Txn txn) {
            // Zero-value transactions count as outgoing, so OUTGOING and INCOMING together cover
            // every transaction with no overlap.
            return (txn.getValue() <= 0);
        }
        @Override
        public boolean matchesAll() {
            return false;
        }
    };

    public static final TxnSearch INCOMING = new TxnSearch() {
        @Override
        public boolean matches(Txn txn) {
            return (txn.getValue() > 0);
        }
        @Override
        public boolean matchesAll() {
            return false;
        }
    };

    public static final TxnSearch RECONCILING = new TxnSearch() {
        @Override
        public boolean matches(Txn txn) {
            return txn.getClearedStatus() == AbstractTxn.ClearedStatus.RECONCILING;
        }
        @Override
        public boolean matchesAll() {
            return false;
        }
    };
}
