/*
 * Gson registers this class as both serializer and deserializer for UUID, writing each value as a
 * JSON string and reading it back from one.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.UUID;

/**
 * A type adapter for UUID objects which converts them back and forth to their standard string form.
 */
public final class UuidTypeAdapter implements JsonSerializer<UUID>, JsonDeserializer<UUID> {

    @Override
    public JsonElement serialize(UUID src, Type srcType, JsonSerializationContext context) {
        // UUID.toString gives 36 characters, five hex groups of 8, 4, 4, 4 and 12 separated by
        // hyphens, which UUID.fromString accepts.
        return new JsonPrimitive(src.toString());
    }

    @Override
    public UUID deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        // Both a non-primitive element, whose getAsString throws, and malformed text rejected by
        // UUID.fromString end up as JsonParseException.
        try {
            return UUID.fromString(json.getAsString());
        } catch (RuntimeException e) {
            throw new JsonParseException("Not a valid UUID: " + json, e);
        }
    }
}
