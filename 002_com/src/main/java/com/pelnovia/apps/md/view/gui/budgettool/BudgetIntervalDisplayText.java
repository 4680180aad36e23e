/*
 * Maps integer budget interval codes to localised display strings that are loaded once when the
 * object is built. It can look up in both directions, from code to text and from text to code.
 * Because the map is a TreeMap, iteration follows ascending codes: 0 to 10 first, then 52 to 60.
 */
package com.pelnovia.apps.md.view.gui.budgettool;

import com.pelnovia.apps.md.view.resources.MDResourceProvider;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class BudgetIntervalDisplayText {

    private final Map<Integer, String> _intervalMap = new TreeMap<Integer, String>();
    
    public BudgetIntervalDisplayText(final MDResourceProvider resources) {
      loadMap(resources);
    }
    
    /**
     * A linear scan in ascending code order, so if two codes share the same text the lower code is
     * returned; null or unmatched text gives -1.
     */
    public int getIntervalForText(final String strText) {
      if (strText == null) return -1;
      Iterator<Map.Entry<Integer, String>> it = _intervalMap.entrySet().iterator();
      while(it.hasNext()) {
        Map.Entry<Integer, String> entry = it.next();
        if (strText.equals(entry.getValue())) return entry.getKey();
      }
      return -1;
    }
    
    /**
     * An unmapped code such as 11 gives "?", as does a code whose resource string loaded as null.
     */
    public String stringForInterval(final int interval) {
      String value = _intervalMap.get(interval);
      if (value == null) {
        value = "?";
      }
      return value;
    }
    
    /**
     * An array position is not an interval code: position 11 holds the text for code 52.
     */
    public String[] getDisplayStrings() {
      int count = _intervalMap.size();
      return _intervalMap.values().toArray(new String[count]);
    }
    
    private void loadMap(final MDResourceProvider resources) {
      // Map each budget interval code to its display string.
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
