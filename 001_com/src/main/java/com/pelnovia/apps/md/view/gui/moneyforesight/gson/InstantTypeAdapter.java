/*
 * Gson registers this class as both serializer and deserializer for Instant, writing each value as
 * a JSON string and reading it back from one.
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
import java.time.Instant;

/**
 * A type adapter for Instant objects which converts them back and forth to their standard string form.
 */
public final class InstantTypeAdapter implements JsonSerializer<Instant>, JsonDeserializer<Instant> {

    @Override
    public JsonElement serialize(Instant src, Type srcType, JsonSerializationContext context) {
        // Instant.toString gives the ISO-8601 UTC form that Instant.parse reads back, so a value
        // survives a round trip unchanged.
        return new JsonPrimitive(src.toString());
    }

    @Override
    public Instant deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        // Both a non-primitive element, whose getAsString throws, and text Instant.parse rejects
        // end up as JsonParseException.
        try {
            return Instant.parse(json.getAsString());
        } catch (RuntimeException e) {
            // The message includes the element as JSON, and the cause keeps the original
            // exception.
            throw new JsonParseException("Not a valid Instant: " + json, e);
        }
    }
}
