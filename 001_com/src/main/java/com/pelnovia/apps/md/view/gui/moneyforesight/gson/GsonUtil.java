package com.pelnovia.apps.md.view.gui.moneyforesight.gson;

import com.google.gson.JsonPrimitive;

import java.util.Optional;

public final class GsonUtil {
    private GsonUtil() {
    }

    /**
     * Returns empty both for an absent property and for an explicit JSON null, so callers cannot
     * tell the two apart.
     */
    public static Optional<String> getOptionalString(JsonPrimitive jsonPrimitive) {
        if (jsonPrimitive == null) {
            // In this case the property was not present in the JSON document.
            return Optional.empty();
        }

        if (jsonPrimitive.isJsonNull()) {
            // In this case the property was present in the JSON document but set to null.
            return Optional.empty();
        }

        return Optional.ofNullable(jsonPrimitive.getAsString());
    }
}
