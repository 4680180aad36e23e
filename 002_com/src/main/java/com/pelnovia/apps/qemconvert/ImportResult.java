package com.pelnovia.apps.qemconvert;

/**
 * Simple return class for checking the result of an import attempt.
 */
class ImportResult {
    /**
     * Both fields are final, so a result is fixed once created.
     */
    private final boolean _success;
    private final String _message;

    /**
     * Returns a new result wrapper.
     *
     * @param succeeded {@code true} if the import operation succeeded
     * @param result    a String, non-empty if it's a success, a user-readable error
     *                  message if failed.
     */
    ImportResult(boolean succeeded, String result) {
        _success = succeeded;
        _message = result;
    }

    /**
     * Returns {@code true} if the import operation succeeded
     */
    boolean success() {
        return _success;
    }

    /**
     * Returns a String, non-empty if it's a success, a user-readable error
     * message if failed.
     */
    String getMessage() {
        return _message;
    }
}
