/*
 * Holds the feature's shared Gson setup: adapters for Instant, LocalDate, Period and UUID, one
 * exclusion strategy used for both reading and writing, and pretty-printed output.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.util.UUID;

public final class ForesightGson {

    public static final GsonBuilder GSON_BUILDER = new GsonBuilder()
            .registerTypeAdapter(Instant.class, new InstantTypeAdapter())
            .registerTypeAdapter(LocalDate.class, new LocalDateTypeAdapter())
            .registerTypeAdapter(Period.class, new PeriodTypeAdapter())
            .registerTypeAdapter(UUID.class, new UuidTypeAdapter())
            .addDeserializationExclusionStrategy(new SuperclassDuplicateFieldExclusionStrategy())
            .addSerializationExclusionStrategy(new SuperclassDuplicateFieldExclusionStrategy())
            .setPrettyPrinting();

    /**
     * Built once, when the class loads, from the builder as it is at that moment, so adapters
     * registered on GSON_BUILDER afterwards are not part of it.
     */
    public static final Gson GSON = GSON_BUILDER.create();

}
