/*
 * Turns a CurrencyAmount into a JSON object holding its currency's UUID and its amount, and back
 * again. Only the UUID of the currency is written, so reading needs the feature context to find
 * the matching currency in the account book that is current at read time.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.controller.FeatureModuleContext;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.domain.CurrencyAmount;

import java.lang.reflect.Type;

public final class CurrencyAmountSerializer implements JsonSerializer<CurrencyAmount>, JsonDeserializer<CurrencyAmount> {

    /**
     * Used only while deserializing, to resolve the stored currency UUID into a CurrencyType.
     */
    private final FeatureModuleContext featureModuleContext;

    public CurrencyAmountSerializer(FeatureModuleContext featureModuleContext) {
        // A null context is rejected when the adapter is built, not later during deserialization.
        NullArgumentException.throwIfNull(featureModuleContext, "featureModuleContext");
        this.featureModuleContext = featureModuleContext;
    }

    @Override
    public JsonElement serialize(CurrencyAmount currencyAmount, Type srcType, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();
        // The currency is written by UUID alone, so deserialize must look it up again rather than
        // rebuild it from the JSON.
        jsonObject.addProperty("currencyUUID", currencyAmount.getCurrencyType().getUUID());
        jsonObject.addProperty("amount", currencyAmount.getAmount());
        return jsonObject;
    }

    @Override
    public CurrencyAmount deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject asJsonObject = json.getAsJsonObject();

        String currencyUUIDString = asJsonObject.getAsJsonPrimitive("currencyUUID").getAsString();
        // Whatever account book is current when reading is searched, so the same JSON can resolve
        // differently if the current book has changed.
        CurrencyType currencyType = featureModuleContext.getCurrentAccountBook().getCurrencies().getCurrencyByUUID(currencyUUIDString);

        // The amount round-trips as a JSON number read as a double, e.g. "amount": 12.5 gives
        // 12.5.
        double amount = asJsonObject.getAsJsonPrimitive("amount").getAsDouble();

        return new CurrencyAmount(currencyType, amount);
    }
}
