/*
 * Converts an AccountSetModel to and from a Gson JSON object with the keys id, name, an optional
 * description, accountUUIDs and savingsGoals. Accounts are written only as UUID strings; when
 * reading, each string is turned back into an Account through the AccountHelper given to the
 * constructor, so that helper must already know those accounts. The id and the savings goals pass
 * through the Gson context, so adapters registered for UUID and SavingsGoal do that work.
 * Deserialization ends in the AccountSetModel constructor, which rejects a blank name.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.accountset;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.gson.GsonUtil;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public final class AccountSetModelSerializer implements JsonSerializer<AccountSetModel>, JsonDeserializer<AccountSetModel> {

    private final AccountHelper accountHelper;

    public AccountSetModelSerializer(AccountHelper accountHelper) {
        NullArgumentException.throwIfNull(accountHelper, "accountHelper");
        this.accountHelper = accountHelper;
    }

    @Override
    public AccountSetModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        JsonObject accountSetModelJsonObject = json.getAsJsonObject();

        UUID id = context.deserialize(accountSetModelJsonObject.get("id"), UUID.class);
        String name = accountSetModelJsonObject.getAsJsonPrimitive("name").getAsString();
        // If the description key is missing, Gson's getAsJsonPrimitive yields null here, and that
        // null is what goes to GsonUtil.getOptionalString; serialize leaves the key out when the
        // description is empty.
        Optional<String> descriptionOptional = GsonUtil.getOptionalString(accountSetModelJsonObject.getAsJsonPrimitive("description"));
        List<Account> accounts = getAccounts(accountSetModelJsonObject);
        List<SavingsGoal> savingsGoals = getSavingsGoals(accountSetModelJsonObject, context);

        return new AccountSetModel(id, name, descriptionOptional, accounts, savingsGoals);
    }

    private List<Account> getAccounts(JsonObject accountSetModelJsonObject) {
        JsonArray accountUUIDs = accountSetModelJsonObject.getAsJsonArray("accountUUIDs");
        // The stream is parallel, but Collectors.toList keeps encounter order, so accounts come
        // back in the order their UUIDs were written.
        return StreamSupport.stream(accountUUIDs.spliterator(), true)
                .map(jsonElement -> jsonElement.getAsJsonPrimitive().getAsString())
                .map(this::getAccountForUUID)
                .collect(Collectors.toList());
    }

    private Account getAccountForUUID(String accountUUID) {
        return accountHelper.getAccountByUUID(accountUUID);
    }

    private List<SavingsGoal> getSavingsGoals(JsonObject accountSetModelJsonObject, JsonDeserializationContext context) {
        JsonArray savingsGoalArray = accountSetModelJsonObject.getAsJsonArray("savingsGoals");
        // Each array element goes to the context, so the SavingsGoal adapter known to Gson does
        // the parsing; order is kept the same way as for accounts.
        return StreamSupport.stream(savingsGoalArray.spliterator(), true)
                .map(jsonElement -> context.<SavingsGoal> deserialize(jsonElement, SavingsGoal.class))
                .collect(Collectors.toList());
    }

    @Override
    public JsonElement serialize(AccountSetModel src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("id", context.serialize(src.getId(), UUID.class));
        jsonObject.addProperty("name", src.getName());
        // The key is written only when a description is present, which deserialize then reads back
        // as the absent case.
        src.getDescription().ifPresent(desc -> jsonObject.addProperty("description", desc));
        jsonObject.add("accountUUIDs", asJsonArray(src.getAccountUUIDs()));
        // getSavingsGoals hands back a sorted copy, so the JSON holds goals in sorted order rather
        // than in insertion order.
        jsonObject.add("savingsGoals", asJsonArray(src.getSavingsGoals(), context));
        return jsonObject;
    }

    /**
     * Overload for account UUIDs: each string becomes a JSON string primitive, in list order.
     */
    private JsonElement asJsonArray(List<String> accountUUIDs) {
        JsonArray jsonArray = new JsonArray();
        accountUUIDs.stream()
                .forEach(accountUUID -> jsonArray.add(new JsonPrimitive(accountUUID)));
        return jsonArray;
    }

    private JsonElement asJsonArray(List<SavingsGoal> savingsGoals, JsonSerializationContext context) {
        JsonArray jsonArray = new JsonArray();
        savingsGoals.stream()
                .forEach(savingsGoal -> jsonArray.add(context.serialize(savingsGoal, SavingsGoal.class)));
        return jsonArray;
    }
}
