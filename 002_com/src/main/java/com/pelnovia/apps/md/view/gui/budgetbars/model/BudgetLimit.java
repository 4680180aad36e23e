/*
 * Holds one threshold, an int in thousandths, and one color for a limit type, with defaults taken
 * from that type. Setters report "limit_TYPE" or "color_TYPE" events on a change support shared
 * with the owning settings object, unless suspended or absent. saveToSettings and loadFromSettings
 * round-trip both values through a StreamTable string with keys "limit" and "color".
 */
package com.pelnovia.apps.md.view.gui.budgetbars.model;

import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringEncodingException;

import java.awt.Color;
import java.beans.PropertyChangeSupport;

/**
 * Used for each of the limits {Under, Warning, Over} to hold display setting information.
 */
public class BudgetLimit {
    private BudgetLimitType _type;
    private int _limitInThousandths;
    private Color _color;
    private final PropertyChangeSupport _eventNotify;
    private boolean _fireNotifications = true;

    public BudgetLimit(final BudgetLimitType type, final PropertyChangeSupport eventNotify) {

        _type = type;
        _limitInThousandths = 0;
        _color = Color.BLACK;
        _eventNotify = eventNotify;
    }

    public BudgetLimitType getType() {
        return _type;
    }

    public int getLimitInThousandths() {
        return _limitInThousandths;
    }

    public void setLimitInThousandths(final int limitInThousandths) {
        int old = _limitInThousandths;
        this._limitInThousandths = limitInThousandths;
        // Event names use the enum name, e.g. "limit_WARNING"; PropertyChangeSupport drops the
        // event when the old and new values are equal.
        if ((_fireNotifications) && (_eventNotify != null)) {
            _eventNotify.firePropertyChange(("limit_" + _type.name()), old, limitInThousandths);
        }
    }

    public Color getColor() {
        return _color;
    }

    public void setColor(final Color color) {
        // Save a copy for the old value.
        Color old = new Color(this._color.getRGB());
        // Save a copy for the new value, so changes to colors outside this won't effect original.
        this._color = new Color(color.getRGB());
        // No event reaches listeners when the old and new colors have the same RGB value, since
        // Color equality compares that value.
        if ((_fireNotifications) && (_eventNotify != null)) {
            String propertyName = "color_" + _type.name();
            _eventNotify.firePropertyChange(propertyName, old, color);
        }
    }

    /**
     * Assigns fields directly, so no event fires.
     */
    public void setDefaults() {
        _limitInThousandths = getDefaultLimit();
        _color = getDefaultColor();
    }

    public void loadFromSettings(final BudgetLimitType type, final String settings) {
        // The type is set first so that defaults and the error message use it; a null or empty
        // string gives defaults, and a missing key falls back to that key's default.
        _type = type;
        if (settings == null || settings.length() == 0) {
            setDefaults();
        } else {
            try {
                StreamTable stream = new StreamTable();
                stream.readFrom(settings);
                _limitInThousandths = stream.getInt("limit", getDefaultLimit());
                int color = stream.getInt("color", getDefaultColor().getRGB());
                // new Color(int) ignores the alpha bits, so a loaded color comes back fully
                // opaque.
                _color = new Color(color);
            } catch (StringEncodingException error) {
                System.err.println("Error in Budget Bars plugin loading settings for limit type: " + _type);
                setDefaults();
            }
        }
    }

    public String saveToSettings() {

        StreamTable stream = new StreamTable();
        stream.put("limit", _limitInThousandths);
        stream.put("color", _color.getRGB());
        return stream.writeToString();
    }

    public void suspendNotifications(final boolean suspend) {
        _fireNotifications = !suspend;
    }

    private int getDefaultLimit() {
        return _type.getDefaultLimit();
    }

    private Color getDefaultColor() {
        return _type.getDefaultColor();
    }
}
