package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AggregateTxnSearch;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.tiksync.SyncRecord;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A swing component allowing user to select different filters to apply to all transactions in a generated report.
 * Filters from all options are combined into an aggregate filter
 */
public class TxnFilterPane extends JPanel {

    private final List<TxnFilterOption> filterOptions = new ArrayList<>();

    /**
     * Constructs a filter pane with all static filter options, plus dynamic options that can change e.g. tag filter
     * options are auto-populated
     */
    public TxnFilterPane(PelnoviaGUI mdGUI, AccountBook book) {
        this(mdGUI, book, TxnFilterOption.getAllFilterOptions(book, mdGUI.strings()));
    }

    public TxnFilterPane(PelnoviaGUI mdGUI, AccountBook book, List<TxnFilterOption> options) {
        super();
        // One row for the title label plus one per option; null options are skipped below, which
        // leaves empty rows at the end.
        this.setLayout(new GridLayout(options.size() + 1, 1));

        // show a title label then each option's label + any comboboxes it may have
        JLabel label = new JLabel(mdGUI.getStrings().filter_label + ": ");
        this.add(label);
        for (TxnFilterOption option : options) {
            // Null entries are ignored, so they are neither shown nor saved or restored.
            if (option == null) { continue; }
            filterOptions.add(option);
            this.add(option.getOptionComponent());
        }
    }

    public void selectFromSettings(SyncRecord settings) {
        for (TxnFilterOption option : filterOptions) {
            option.populateFromSettings(settings);
        }
    }

    public void saveToSettings(SyncRecord settings) {
        for (TxnFilterOption option : filterOptions) {
            option.saveToSettings(settings);
        }
    }

    public TxnSearch getFilter() {
        // a transaction must match the filters of all enabled options
        AggregateTxnSearch search = new AggregateTxnSearch();
        // INTERSECTION means checking more options narrows the result; checking both an option and
        // its opposite, such as incoming and outgoing, matches nothing.
        search.setGrouping(AggregateTxnSearch.GroupingType.INTERSECTION);
        for (TxnFilterOption option : filterOptions) {
            option.addEnabledFilters(search);
        }
        // A new aggregate is built on each call, so it reflects the checkbox and combobox state at
        // that moment.
        return search;
    }

}
