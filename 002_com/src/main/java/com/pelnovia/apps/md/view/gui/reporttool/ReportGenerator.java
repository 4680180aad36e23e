/*
 * Keeps the table-report options a user can change, column widths with their display order and
 * page orientation, and moves them between fields and a settings record. loadCommonReportSettings
 * parses the record into the fields, and the setters change them. storeReportSettings and
 * updateCommonReportSettingsInUri write them back under the colWidths and landscape keys. All of
 * these share the same fields, so loading settings replaces any widths set earlier.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.view.gui.GraphReportGenerator;

public abstract class ReportGenerator extends GraphReportGenerator {

	private int[] _columnWidths = null;
	private int[] _columnOrder = null;
  private boolean _isLandscape = false;
  private boolean _hasOrientationSetting = false;

  public boolean isGraph() {
	return false;
	}

  /**
   * Reads landscape from the saved default settings, falling back to isDefaultLandscape, which
   * subclasses can override.
   */
  public boolean getDefaultLandscape(){
	    SyncRecord d = loadDefaultReportSettings();
	    boolean useDefault = d.getBoolean("landscape", isDefaultLandscape());
	    return useDefault;
	}
	
	protected boolean isDefaultLandscape(){
		return false;
	}
	
  public boolean isLandscape() {
     return _isLandscape;
  }

    public void setLandscape(boolean isLandscape) {
    _isLandscape = isLandscape;
    }

    protected SyncRecord checkForDefaultSettings(SyncRecord suppliedSettings, boolean isInitializing){
      SyncRecord useTheseSettings = super.checkForDefaultSettings(suppliedSettings, isInitializing);
      // During initialization the stored layout is dropped, so setColumnWeightsFromWidths leaves
      // the report's own weights in place; otherwise the chosen settings are parsed into the
      // fields.
      if (isInitializing) {
          _columnWidths = null;
          _columnOrder = null;
      } else {
          loadCommonReportSettings(useTheseSettings);
      }
      return useTheseSettings;
   }

   public void setColumnWidths(double[] columnWidths, int[] columnOrder) {
		// Widths are rounded up, so 80.2 becomes 81; the order array is cloned, so later changes
		// by the caller do not reach these fields.
		_columnWidths = new int[columnWidths.length];
		for (int i = 0; i < columnWidths.length; i++) {
			_columnWidths[i] = (int) Math.ceil(columnWidths[i]);
		}
		_columnOrder = columnOrder.clone();
	}


    public int[] getColumnWidths() {
		return _columnWidths;
	}

	public int[] getColumnOrder() {
		return _columnOrder;
	}
    
	public SyncRecord updateCommonReportSettingsInUri(SyncRecord settings, boolean isModified) {
        SyncRecord newSettings = new SyncRecord();
        newSettings.putAll(settings);
        
        // settings itself is updated in place, while newSettings starts as a copy taken before the
        // updates; if the encoded widths or the landscape flag differ from what settings held,
        // settings itself is returned, otherwise the earlier copy.
        boolean hasColumnWidths = (_columnWidths != null && _columnWidths.length > 0);
        String colWidths = hasColumnWidths ? getEncodedColumnWidths(_columnWidths, _columnOrder) : null;
        String oldColWidths = settings.put("colWidths", colWidths);
        if (!StringUtils.areStringsIdentical(colWidths, oldColWidths)) {
            newSettings = settings;
        }
        
        boolean isLandscape = _isLandscape;
        boolean existingIsLandscape = settings.getBoolean("landscape", false);
        settings.put("landscape",isLandscape);
        if(isLandscape != existingIsLandscape){
        	newSettings = settings;
        }

        return newSettings;
    }

    void loadCommonReportSettings(SyncRecord settings) {
		_columnWidths = null;
		_columnOrder = null;
		String colWidth = settings.getString("colWidths", null);
		// A blank value or the word default leaves both arrays null, meaning no stored layout;
		// otherwise entries are split on semicolons, each a width with an optional order after a
		// comma, so 120,1;80,0 gives widths [120, 80] and order [1, 0].
		if (!StringUtils.isBlank(colWidth) && !"default".equals(colWidth)) {
			int numColumns = StringUtils.countFields(colWidth, ';');
			if (numColumns <= 0)
				return;
			_columnWidths = new int[numColumns];
			_columnOrder = new int[numColumns];
			for (int i=0; i < numColumns; i++) {
				String singleWidthOrder = StringUtils.fieldIndex(colWidth, ';', i);
				String singleWidthStr = StringUtils.fieldIndex(singleWidthOrder, ',', 0);
				_columnWidths[i] = Integer.valueOf(singleWidthStr);
				String singleOrderStr = StringUtils.fieldIndex(singleWidthOrder, ',', 1);
				// entries without an order keep their position
				if (StringUtils.isBlank(singleOrderStr))
					_columnOrder[i] = i;
				else
					_columnOrder[i] = Integer.valueOf(singleOrderStr);
			}
		}
	    // Records whether orientation was stored at all; saveCommonReportSettings uses this to
	    // decide whether to reset it to the default.
	    _hasOrientationSetting = settings.containsKey("landscape");
	    boolean defaultLandscapeSetting = isDefaultLandscape();
	    _isLandscape = settings.getBoolean("landscape", defaultLandscapeSetting);
    }
    
	protected void setColumnWeightsFromWidths(Report report) {
		// use the stored column widths as the report's column weights
		if (_columnWidths == null || _columnWidths.length == 0)
			return;
		// Only columns present in both the stored widths and the report are copied, so a stored
		// layout with more or fewer columns still applies.
		int maxLength = Math.min(_columnWidths.length, report.getColumnCount());
		for (int i=0; i<maxLength; i++) {
			report.setColumnWeight(i, _columnWidths[i]);
		}
	}

    protected void storeReportSettings(SyncRecord settings, Report report) {
        saveCommonReportSettings(settings, report);
        
        if (_isDefaultSettings) {
            saveToDefaultSettings(settings);
        }
        
        report.setSettings(settings);
    }

    protected void storeReportSettings(SyncRecord settings, Report2 report) {
        saveCommonReportSettings(settings, null);

        if (_isDefaultSettings) {
            saveToDefaultSettings(settings);
        }

        report.setSettings(settings);
    }
    
    private void saveCommonReportSettings(SyncRecord settings, Report report) {
        if (_columnWidths != null && _columnWidths.length > 0) {
            settings.put("colWidths", getEncodedColumnWidths(_columnWidths, _columnOrder));
        } else {
            settings.put("colWidths", "default");
        }
        // With no stored orientation and outside default-settings mode, the orientation is reset
        // to the generator's default before it is written.
        if(_hasOrientationSetting == false && _isDefaultSettings == false){
        	
            _isLandscape = isDefaultLandscape();
        }
        settings.put("landscape",_isLandscape);
    }

    /** The column widths are separated by semicolon, and the column order follows
     * the width and a comma
     * @param columnWidths array of the widths for all columns.
     * @param columnOrder array of the order for all columns.
     * @return a formatted string */
    private static String getEncodedColumnWidths(int[] columnWidths, int[] columnOrder) {
        StringBuilder buf = new StringBuilder();
        // Pairs are written only up to the shorter array and joined with semicolons, so widths
        // {120, 80} with order {1, 0} give 120,1;80,0.
        int numColumns = Math.min(columnWidths.length, columnOrder.length);
        for (int col=0; col<numColumns; col++) {
            if (buf.length() > 0)
                buf.append(';');
            buf.append(columnWidths[col]);
            buf.append(',');
            buf.append(columnOrder[col]);
        }
        return buf.toString();
    }
    
    
}
