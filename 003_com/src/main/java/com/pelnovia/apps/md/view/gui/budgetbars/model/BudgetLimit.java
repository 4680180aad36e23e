/*
 * Holds one budget bar threshold of a given kind, stored in thousandths, and maps that kind to a
 * display color. Setting the limit fires a property change named "limit_" plus the kind's name
 * through a shared PropertyChangeSupport, unless notifications are suspended or no support was
 * supplied. Settings round-trip through a StreamTable string under the key "limit", and empty or
 * unreadable input falls back to the kind's default.
 */
package com.pelnovia.apps.md.view.gui.budgetbars.model;

import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringEncodingException;
import com.pelnovia.apps.md.view.gui.MDColors;

import java.awt.Color;
import java.beans.PropertyChangeSupport;

public class BudgetLimit {

    private BudgetLimitType _type;
    /**
     * Starts at 0 until setDefaults or loadFromSettings assigns it; BudgetDetailController
     * compares it with the bar's percentage times 1000, rounded.
     */
    private int _limitInThousandths;
    private final PropertyChangeSupport _eventNotify;
    private boolean _fireNotifications;

    public BudgetLimit(BudgetLimitType type, PropertyChangeSupport eventNotify) {

        _fireNotifications = true;
        _type = type;
        _limitInThousandths = 0;
        _eventNotify = eventNotify;
    }

    public BudgetLimitType getType() {
        return _type;
    }

    public int getLimitInThousandths() {
        return _limitInThousandths;
    }

    public void setLimitInThousandths(int limitInThousandths) {
        int old = _limitInThousandths;
        _limitInThousandths = limitInThousandths;
        // Events go out only while not suspended and when a support object was given; the int
        // overload of firePropertyChange stays silent when old and new values match, so setting
        // 850 twice fires once.
        if (_fireNotifications && _eventNotify != null) {
            _eventNotify.firePropertyChange("limit_" + _type.name(), old, limitInThousandths);
        }
    }

    public Color getColor() {

        MDColors colors = MDColors.getSingleton();
        // OVER maps to the alert color, WARNING to the acceptable color, and every other kind
        // falls through to the healthy color.
        switch (_type) {
            case OVER:
                return colors.budgetAlertColor;
            case WARNING:
                return colors.budgetAcceptableColor;
            default:
                return colors.budgetHealthyColor;
        }
    }

    public void setDefaults() {
        // Writes the field directly, so no change event fires.
        _limitInThousandths = getDefaultLimit();
    }

    public void loadFromSettings(BudgetLimitType type, String settings) {

        // The kind is replaced first so that every default lookup below uses the new kind's
        // default.
        _type = type;
        if (settings == null || settings.length() == 0) {
            setDefaults();
            return;
        }

        try {
            StreamTable stream = new StreamTable();
            stream.readFrom(settings);
            // A table without a "limit" entry also gets the kind's default.
            _limitInThousandths = stream.getInt("limit", getDefaultLimit());
        } catch (StringEncodingException error) {
            System.err.println("Error in Budget Bars plugin loading settings for limit type: " + _type);
            setDefaults();
        }

    }

    public String saveToSettings() {

        StreamTable stream = new StreamTable();
        stream.put("limit", _limitInThousandths);

        return stream.writeToString();

    }


    public void suspendNotifications(boolean suspend) {
        // Passing true blocks events from setLimitInThousandths and passing false resumes them, so
        // callers should pair the two.
        _fireNotifications = !suspend;
    }

    private int getDefaultLimit() {
        return _type.getDefaultLimit();
    }

    private Color getDefaultColor() {
        return _type.getDefaultColor();
    }

}
