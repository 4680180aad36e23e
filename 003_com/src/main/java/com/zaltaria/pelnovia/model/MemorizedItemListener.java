/*
 * Callbacks that each receive the ReportSpec of a memorized report that was removed, added or
 * modified.
 */
package com.zaltaria.pelnovia.model;

public interface MemorizedItemListener {
  public void memorizedReportRemoved(ReportSpec spec);
  public void memorizedReportAdded(ReportSpec spec);
  public void memorizedReportModified(ReportSpec spec);
}
