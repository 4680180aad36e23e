/*
 * Describes where one home-screen panel sits, by name, preference key, numeric code, column and
 * row. Static tables indexed by code minus one give each of the five panels its default key,
 * column and row. makeSettings and setColumnRow turn the placement into and out of "column,row"
 * text.
 */
package com.pelnovia.apps.md.controller;

/**
 * A set of settings which describe the panels configuration. 
 */
public class PanelSettings {
    
  /**
   * Column values, used both in panelColumns and in the text from makeSettings.
   */
  public static final int LEFT  = 0;
  public static final int RIGHT = 1;

  /**
   * Codes start at 1, so code - 1 indexes the four parallel arrays below.
   */
  public static final int ACCOUNTS    = 1;
  public static final int REMINDERS   = 2;
  public static final int CALENDAR    = 3;
  public static final int EXCHRATES   = 4;
  public static final int STOCKQUOTES = 5;

  //....................................................
  // static constant data
  public static final String[] prefNames = {
    "pnls_acc", "pnls_rem", "pnls_cal", "pnls_exr", "pnls_stk"
  };

  /**
   * Example: CALENDAR (3) is index 2, which gives "pnls_cal", column RIGHT and row 2.
   */
  public static final int[] panelCodes = {
    ACCOUNTS, REMINDERS, CALENDAR, EXCHRATES, STOCKQUOTES
  };

  public static final int[] panelColumns = {
    LEFT, RIGHT, RIGHT, LEFT, RIGHT
  };

  public static final int[] panelRows = {
    1, 1, 2, 2, 3
  };

  //...........................................
  // non-static instance data
  private String panelName;
  private String preferenceName;
  private int    panelCode;
  private int    panelColumn;
  private int    panelRow;


  //.............................................................
  // constructors

  public PanelSettings(
        String panelName, 
        String preferenceName,
        int    panelCode,
        int    panelColumn,
        int    panelRow
  )   {
    this.panelName      = panelName;
    this.preferenceName = preferenceName;
    this.panelCode      = panelCode;
    this.panelColumn    = panelColumn;
    this.panelRow       = panelRow;
  }


  // copy constructor
  public PanelSettings(PanelSettings ps) {
    // A null source gives empty strings and zeros; 0 is not one of the panel codes.
    if (ps == null) {
      setPanelName("");
      setPreferenceName("");
      setCode(0);
      setColumn(0);
      setRow(0);
    } else {
      setPanelName(ps.getPanelName());
      setPreferenceName(ps.getPreferenceName());
      setCode(ps.getCode());
      setColumn(ps.getColumn());
      setRow(ps.getRow());
    }
  }


  /**
   * The code must be 1 to 5 or the table lookups throw ArrayIndexOutOfBoundsException.
   */
  public PanelSettings(String panelName, int code) {
    setPanelName(panelName);
    setPreferenceName(prefNames[code - 1]);
    setCode(code);
    setColumn(panelColumns[code - 1]);
    setRow(panelRows[code - 1]);
  }


  //.................................................................
  // public method

  public String makeSettings() {
    // Example: column RIGHT, row 2 gives "1,2".
    return "" + getColumn() + "," + getRow();
  }



  //.................................................................
  // get methods 

  public int      getCode()           { return panelCode;        }
  public int      getColumn()         { return panelColumn;      }
  public int      getRow()            { return panelRow;         }
  public String   getPanelName()      { return panelName;        }
  public String   toString()          { return panelName;        }
  public String   getPreferenceName() { return preferenceName;   }
  

  //.................................................................
  // set methods 
  public void setCode(int code)      { this.panelCode = code;         }
  public void setPanelName(String s) { this.panelName = s;            }
  public void setPreferenceName(String s){ this.preferenceName = s;   }
  public void setColumn(int column)  { this.panelColumn = column;     }
  public void setRow(int row)        { this.panelRow = row;           }

  //.........................................................
  // set from string column, row form
  public void setColumnRow(String s)
  {
    // Only a single-character column followed by a comma and at least one more character is
    // accepted; other input leaves the settings unchanged.
    if (s.length() < 3 || 
        s.charAt(1) != ',')
    {
      return;
    }

    // column
    if (s.charAt(0) == '0')
      setColumn(LEFT);
    else
      setColumn(RIGHT);

    // row 
    int row; 

    // The rest after the comma is parsed as the row, so "1,12" gives row 12; non-numeric text
    // throws NumberFormatException after the column has already been set.
    row = new Integer(s.substring(2));
    setRow(row);
  }

  //........................................
  // debug
  public String toFullString() {
    // Example: "Calendar(pnls_cal,3,1,2)".
    return getPanelName() + "(" + getPreferenceName() + "," +
                                  getCode() + "," +
                                  getColumn() + "," +
                                  getRow() + ")";
  }



}
