/*
 * Gson registers this class as both serializer and deserializer for Period, writing each value as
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
import java.time.Period;

/**
 * A type adapter for Period objects which converts them back and forth to their standard string form.
 */
public final class PeriodTypeAdapter implements JsonSerializer<Period>, JsonDeserializer<Period> {

    @Override
    public JsonElement serialize(Period src, Type srcType, JsonSerializationContext context) {
        // Period.toString gives the ISO-8601 form, such as "P1Y2M3D" for one year, two months and
        // three days, which Period.parse reads back.
        return new JsonPrimitive(src.toString());
    }

    @Override
    public Period deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        // Both a non-primitive element, whose getAsString throws, and text Period.parse rejects
        // end up as JsonParseException.
        try {
            return Period.parse(json.getAsString());
        } catch (RuntimeException e) {
            // The element's JSON text goes into the message and the original exception is kept as
            // cause.
            throw new JsonParseException("Not a valid Period: " + json, e);
        }
    }
}
