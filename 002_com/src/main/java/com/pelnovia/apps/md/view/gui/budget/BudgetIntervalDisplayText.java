package com.pelnovia.apps.md.view.gui.budget;

import com.pelnovia.apps.md.view.resources.MDResourceProvider;

import java.util.Map;
import java.util.TreeMap;

public class BudgetIntervalDisplayText {

  /**
   * TreeMap keeps the keys ascending, so display strings come out as 0 to 10, then 52 to 60. Past
   * index 10, a list position is not the interval number, so convert with getIntervalForText.
   */
  private final Map<Integer, String> _intervalMap = new TreeMap<>();

  public BudgetIntervalDisplayText(final MDResourceProvider resources) {
    loadMap(resources);
  }

  /**
   * Return the associated interval required value for the supplied string value
   */
  public int getIntervalForText(final String strText) {
    // -1 means null or text that is not in the map.
    if(strText == null) return -1;

    //-- brute force search. There are only 20 items in the map, so its not
    //   a large hit regardless of what we use.
    for(final Map.Entry<Integer, String> entry : _intervalMap.entrySet()) {
      // If two resources share the same text, the lower key wins.
      if(strText.equals(entry.getValue())) {
        return entry.getKey();
      }
    }
    return -1;
  }

  /**
   * Return the display text for the supplied interval count
   */
  public String stringForInterval(final int interval) {
    final String value = _intervalMap.get(interval);
    // Keys with no entry, such as 11 to 51, display as "?".
    return value == null ? "?" : value;
  }

  /**
   * map the display strings so they can be applied to a list box and their underlying value set programmatically.
   */
  public String[] getDisplayStrings() {
    final int count = _intervalMap.size();
    return _intervalMap.values().toArray(new String[count]);
  }

  private void loadMap(final MDResourceProvider resources) {
    _intervalMap.put(0, resources.getStr("bdgti_norepeat"));
    _intervalMap.put(1, resources.getStr("bdgti_daily"));
    _intervalMap.put(2, resources.getStr("bdgti_weekly"));
    _intervalMap.put(3, resources.getStr("bdgti_biweekly"));
    _intervalMap.put(4, resources.getStr("bdgti_triweekly"));
    _intervalMap.put(5, resources.getStr("bdgti_semimonthly"));
    _intervalMap.put(6, resources.getStr("bdgti_monthly"));
    _intervalMap.put(7, resources.getStr("bdgti_bimonthly"));
    _intervalMap.put(8, resources.getStr("bdgti_trimonthly"));
    _intervalMap.put(9, resources.getStr("bdgti_semiannually"));
    _intervalMap.put(10, resources.getStr("bdgti_annually"));
    _intervalMap.put(52, resources.getStr("bdgti_once_weekly"));
    _intervalMap.put(53, resources.getStr("bdgti_once_biweekly"));
    _intervalMap.put(54, resources.getStr("bdgti_once_triweekly"));
    _intervalMap.put(55, resources.getStr("bdgti_once_semimonthly"));
    _intervalMap.put(56, resources.getStr("bdgti_once_monthly"));
    _intervalMap.put(57, resources.getStr("bdgti_once_bimonthly"));
    _intervalMap.put(58, resources.getStr("bdgti_once_trimonthly"));
    _intervalMap.put(59, resources.getStr("bdgti_once_semiannually"));
    _intervalMap.put(60, resources.getStr("bdgti_once_annually"));
  }
}
