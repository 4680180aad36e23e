/*
 * Gathers report specs for display: one built-in spec per ReportGenerator constant, made when the
 * manager is built, plus the specs stored in the account book. Every list accessor goes through
 * getMemorizedItems. That method optionally adds the built-ins, filters both groups by text or
 * graph type, and sorts the merged result with one shared comparator. Listeners register for add,
 * modify and remove events, and the package-level notify methods pass each event to them in order.
 */
package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncableItem;
import com.zaltaria.util.StreamTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ReportSpecManager {

	private static final String URI_PARAM_ID = "uri";
	
	private ArrayList<MemorizedItemListener> listeners = new ArrayList<MemorizedItemListener>();
	// Our built in reports and graphs
	private ArrayList<ReportSpec> builtins = new ArrayList<>();
	
	private final AccountBook book;
	
	public ReportSpecManager(AccountBook book) {
		this.book = book;
		// create some reports using the built in report kinds
		for (ReportSpec.ReportGenerator reportKind : ReportSpec.ReportGenerator.values()) {
			// Built-ins get a null name and never have the memorized flag set, so the comparator
			// places them after memorized specs.
			ReportSpec spec = new ReportSpec(book, null, reportKind);
			builtins.add(spec);
		}
	}
	
	
	public void addListener(MemorizedItemListener listener) {
		listeners.add(listener);
	}

	
	public void removeListener(MemorizedItemListener listener) {
		listeners.remove(listener);
	}
	
	void notifyItemAdded(ReportSpec info) {
		for (MemorizedItemListener rl : listeners) {
			// Each listener is called in its own try block. A Throwable from one is printed, and
			// the loop continues so later listeners still get the event.
			try {
				rl.memorizedReportAdded(info);
			} catch (Throwable th) {
				th.printStackTrace(System.err);
			}
		}
	}
	
	
	void notifyItemModified(ReportSpec info) {
		for (MemorizedItemListener rl : listeners) {
			try {
				rl.memorizedReportModified(info);
			} catch (Throwable th) {
				th.printStackTrace(System.err);
			}
		}
	}
	
	void notifyItemRemoved(ReportSpec info) {
		for (MemorizedItemListener rl : listeners) {
			try {
				rl.memorizedReportRemoved(info);
			} catch (Throwable th) {
				th.printStackTrace(System.err);
			}
		}
	}
	
	
	public List<ReportSpec> getAllMemorizedItems() {
		return getMemorizedItems(null,false);
	}

	
	public List<ReportSpec> getAllItems() {
		return getMemorizedItems(null,true);
	}

	
	public List<ReportSpec> getMemorizedItems(ReportSpec.Type type, boolean includeBuiltins) {
		ArrayList<ReportSpec> memReports = new ArrayList<ReportSpec>();

		if (includeBuiltins) {
			for (ReportSpec info : builtins) {
				// Built-ins were stored from enum constants, so their generator is expected to
				// resolve without a null check here.
				if (type != null && type != info.getReportGenerator().getReportType()) {
					continue;
				}
				memReports.add(info);
			}
		}
		for(SyncableItem item: book.getItemsWithType(ReportSpec.SYNCABLE_TYPE_VALUE)) {
			// Skips null entries and any item of this sync type that is not a ReportSpec.
			if(item == null || !(item instanceof ReportSpec))
				continue;
			// With no type filter, a stored spec is kept even if its generator cannot be resolved.
			// With a filter, such specs are dropped because repgen is null.
			if(type == null) {
				memReports.add((ReportSpec)item);
			} else {
				ReportSpec.ReportGenerator repgen = ((ReportSpec) item).getReportGenerator();
				if(repgen != null && repgen.getReportType() == type) {
					memReports.add((ReportSpec)item);
				}
			}
		}
		// Sorting runs after both groups are merged, so built-ins and stored specs are ordered
		// together by the comparator's rules.
		Collections.sort(memReports,comparator);
		return memReports;
	}

	
	public List<ReportSpec> getMemorizedGraphs() {
		return getMemorizedItems(ReportSpec.Type.GRAPH,false);
	}
	
	
	public List<ReportSpec> getAllGraphs() {
		return getMemorizedItems(ReportSpec.Type.GRAPH,true);
	}

	public List<ReportSpec> getMemorizedReports() {
		return getMemorizedItems(ReportSpec.Type.TEXT,false);
	}

	
	public List<ReportSpec> getAllReports() {
		return getMemorizedItems(ReportSpec.Type.TEXT,true);
	}
	
	private String getURIFromSettings(String itemName, StreamTable settings) {
		// Scans for a key exactly equal to itemName and returns the "uri" value from that entry's
		// nested table. Returns null when the table is empty or no key matches.
		if (settings.size() > 0) {
			String [] itemKeys = settings.getKeyArray();
			for (int index = 0; index < settings.size(); index++) {
				if (itemKeys[index].equals(itemName)) {
					StreamTable graphSettings = (StreamTable)settings.get(itemKeys[index]);
					return getURIFromItemSettings(graphSettings);
				}
			}
		} 
		return null;
	}

	private static final Comparator<ReportSpec> comparator = new Comparator<ReportSpec>() {
		public int compare(ReportSpec o1, ReportSpec o2) {
			// First sort by memorized vs not memorized
			boolean o1Mem = o1.isMemorized();
			boolean o2Mem = o2.isMemorized();
			// Memorized specs come first. For example, a memorized NETWORTH_T spec sorts ahead of
			// the built-in NETWORTH_G, even though NETWORTH_G is declared earlier.
			if(o1Mem != o2Mem)
				return o1Mem? -1 : 1;
			// then sort by report type (enum order)
			ReportSpec.ReportGenerator rg1 = o1.getReportGenerator();
			ReportSpec.ReportGenerator rg2 = o2.getReportGenerator();
			// no one should be null, but just in case
			if(rg1 != null && rg2 == null)
				return -1;
			if(rg1 == null && rg2 != null)
				return 1;
			if(rg1 != null && rg2 != null) {
				// Enum compareTo follows declaration order, so among specs with the same memorized
				// flag, graph generators precede text ones.
				int typeCmp = rg1.compareTo(rg2);
				if(typeCmp != 0)
					return typeCmp;
			}
			// and then sort by name
			return o1.getName().compareTo(o2.getName());
		}
	};

	private String getURIFromItemSettings(StreamTable settings) {
		// The cast assumes the value stored under "uri" is a String.
		return (String)settings.get(URI_PARAM_ID);
	}
}
