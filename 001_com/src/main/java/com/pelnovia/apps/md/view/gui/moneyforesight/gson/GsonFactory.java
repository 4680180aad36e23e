/*
 * Builds a Gson that handles savings goals, account sets and currency amounts in addition to the
 * common setup. The caller supplies the context and account helper that those adapters need to
 * resolve references while reading.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.gson;

import com.google.gson.Gson;
import com.pelnovia.apps.md.controller.FeatureModuleContext;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper;
import com.pelnovia.apps.md.view.gui.moneyforesight.accountset.AccountSetModel;
import com.pelnovia.apps.md.view.gui.moneyforesight.accountset.AccountSetModelSerializer;
import com.pelnovia.apps.md.view.gui.moneyforesight.accountset.SavingsGoal;
import com.pelnovia.apps.md.view.gui.moneyforesight.domain.CurrencyAmount;

public final class GsonFactory {
    public static Gson getGson(FeatureModuleContext featureModuleContext, AccountHelper accountHelper) {
        // registerTypeAdapter adds to the shared GSON_BUILDER and returns that same builder, so
        // these adapters are registered on it too. ForesightGson.GSON was already created and does
        // not have them.
        return ForesightGson.GSON_BUILDER
                .registerTypeAdapter(SavingsGoal.class, new SavingsGoalSerializer())
                .registerTypeAdapter(AccountSetModel.class, new AccountSetModelSerializer(accountHelper))
                .registerTypeAdapter(CurrencyAmount.class, new CurrencyAmountSerializer(featureModuleContext))
                .create();
    }
}
