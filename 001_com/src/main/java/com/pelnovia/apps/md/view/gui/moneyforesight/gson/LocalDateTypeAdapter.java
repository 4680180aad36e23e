/*
 * Registered in the common ForesightGson setup, so any LocalDate it handles uses this format,
 * including the date that SavingsGoalSerializer passes through the context. serialize and
 * deserialize use the same three property names.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.time.LocalDate;

/**
 * A type adapter for LocalDate objects which converts their year, month and day
 * values back and forth between a JSON object of int properties.
 */
public final class LocalDateTypeAdapter implements JsonSerializer<LocalDate>, JsonDeserializer<LocalDate> {

    @Override
    public JsonElement serialize(LocalDate src, Type srcType, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("year", src.getYear());
        // getMonthValue counts months from 1 to 12, the same range that LocalDate.of expects, so
        // the month round-trips unchanged.
        jsonObject.addProperty("month", src.getMonthValue());
        jsonObject.addProperty("day", src.getDayOfMonth());
        return jsonObject;
    }

    @Override
    public LocalDate deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject asJsonObject = json.getAsJsonObject();
        // If a property is missing, getAsJsonPrimitive returns null and the following getAsInt
        // call throws a NullPointerException.
        int year = asJsonObject.getAsJsonPrimitive("year").getAsInt();
        int month = asJsonObject.getAsJsonPrimitive("month").getAsInt();
        int day = asJsonObject.getAsJsonPrimitive("day").getAsInt();
        // LocalDate.of throws a DateTimeException for impossible values, such as month 13 or day
        // 31 in a 30-day month.
        return LocalDate.of(year, month, day);
    }
}
