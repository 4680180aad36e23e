/*
 * Writes a SavingsGoal as an id string, a nested currency amount and a year/month/day date, and
 * reads it back. The nested values go through the Gson context, so the Gson in use must have the
 * CurrencyAmount adapter, as the one from GsonFactory does. The goal's date is held as an int and
 * is converted to and from LocalDate through ForesightDates.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pelnovia.apps.md.view.gui.moneyforesight.ForesightDates;
import com.pelnovia.apps.md.view.gui.moneyforesight.accountset.SavingsGoal;
import com.pelnovia.apps.md.view.gui.moneyforesight.domain.CurrencyAmount;

import java.lang.reflect.Type;
import java.time.LocalDate;
import java.util.UUID;

/**
 * Makes a SavingsGoal be converted to id, currencyAmount, and date fields in a JSON document.
 */
public final class SavingsGoalSerializer implements JsonSerializer<SavingsGoal>, JsonDeserializer<SavingsGoal> {

    @Override
    public JsonElement serialize(SavingsGoal savingsGoal, Type srcType, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();
        // The UUID is written in its standard string form, which UUID.fromString reads back in
        // deserialize.
        jsonObject.addProperty("id", savingsGoal.getId().toString());
        // The context hands this to whichever CurrencyAmount adapter is registered, producing the
        // currencyUUID/amount object.
        jsonObject.add("currencyAmount", context.serialize(savingsGoal.getCurrencyAmount()));
        // The int date is converted to a LocalDate first, so the LocalDate adapter writes it as
        // year, month and day.
        jsonObject.add("date", context.serialize(ForesightDates.getLocalDateFor(savingsGoal.getDate())));
        return jsonObject;
    }

    @Override
    public SavingsGoal deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject asJsonObject = json.getAsJsonObject();

        String idString = asJsonObject.getAsJsonPrimitive("id").getAsString();

        // Reverses the write: the year/month/day object becomes a LocalDate, and getDateInt below
        // turns it back into the int the goal stores.
        LocalDate date = context.deserialize(asJsonObject.get("date"), LocalDate.class);

        CurrencyAmount currencyAmount = context.deserialize(asJsonObject.get("currencyAmount"), CurrencyAmount.class);

        return new SavingsGoal(UUID.fromString(idString), ForesightDates.getDateInt(date), currencyAmount);
    }

}
