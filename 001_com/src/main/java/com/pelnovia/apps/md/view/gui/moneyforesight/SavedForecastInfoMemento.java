/*
 * Plain data holder for a saved forecast in storable form, with accounts held as UUID strings
 * instead of Account objects. SavedForecastInfo.getMemento builds it and
 * SavedForecastInfo.createFromMemento reads it back.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight;

import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * <p>
 *    Represents the information about a user saved forecaster.
 * </p>
 *
 */
public final class SavedForecastInfoMemento
{
    //================= Instance Fields =================

    private final UUID id;
    private final String name;
    /**
     * getAccountUUIDs hands out this set itself, not a copy, so changes made through it alter the
     * memento.
     */
    private final Set<String> accountUUIDs = new HashSet<>();
    private final FuturePeriod futurePeriod;
    private boolean implicit;


    //================= Constructor =================

    public SavedForecastInfoMemento(final UUID id,
                                    final String name,
                                    final Set<String> accountUUIDs,
                                    final FuturePeriod futurePeriod,
                                    final boolean implicit)
    {
        // All four reference arguments must be non-null. The given set is copied into the
        // memento's own set.
        NullArgumentException.throwIfNull(id, "id");
        NullArgumentException.throwIfNull(name, "name");
        NullArgumentException.throwIfNull(accountUUIDs, "accountUUIDs");
        NullArgumentException.throwIfNull(futurePeriod, "futurePeriod");

        this.id = id;
        this.name = name;
        this.accountUUIDs.addAll(accountUUIDs);
        this.futurePeriod = futurePeriod;
        this.implicit = implicit;
    }


    //================= Properties =================

    public final String getName()
    {
        return this.name;
    }

    public final FuturePeriod getFuturePeriod()
    {
        return this.futurePeriod;
    }

    public Set<String> getAccountUUIDs()
    {
        return this.accountUUIDs;
    }

    public UUID getId()
    {
        return id;
    }

    public boolean isImplicit()
    {
        return implicit;
    }

    public boolean isNotAnUnmigratedLastVisibleForecast()
    {
        // Returns false only when the reserved implicit name is combined with a null id. For
        // example, "last_visible_forecast" with any non-null id returns true.
        final boolean isLegacyIdent = SavedForecastInfo.IMPLICIT_SAVED_FORECAST_NAME.equals(this.name) && this.id == null;
        return !isLegacyIdent;
    }
}
