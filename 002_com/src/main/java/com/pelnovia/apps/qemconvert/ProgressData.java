/*
 * Holds one immutable progress update for ProgressWindow. The constructor order is message,
 * indeterminate, total, current, so new ProgressData(m, false, 100, 20) means 20 of 100. The
 * window casts both numbers to int, ignores them when indeterminate, and keeps its old label when
 * the message is null.
 */
package com.pelnovia.apps.qemconvert;

/**
 * Immutable class for payload data in progress updates
 */
public class ProgressData {
    private final String _message;
    private final double _current;
    private final double _total;
    private final boolean _indeterminate;

    public ProgressData(String message,
                        boolean indeterminate,
                        double total,
                        double current) {
        _message = message;

        _current = current;
        _total = total;
        _indeterminate = indeterminate;
    }

    public String getMessage() {
        return _message;
    }

    public double getCurrent() {
        return _current;
    }

    public double getTotal() {
        return _total;
    }

    public boolean isIndeterminate() {
        return _indeterminate;
    }

}
