/*
 * Holds one saved forecast: an id, a display name, the chosen accounts, a FuturePeriod and whether
 * it is the implicit forecast. It converts to and from SavedForecastInfoMemento. getMemento
 * replaces the accounts with their UUID strings. createFromMemento resolves those strings against
 * an AccountBook, fills in an id when the memento has none, and marks the forecast implicit either
 * by its flag or by the reserved name. Equality and hashing use only the id, while sorting uses
 * the name ignoring case.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.lang.ObjectUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * <p>
 *    Represents the information about a user saved forecast.
 * </p>
 *
 */
public final class SavedForecastInfo
    implements Comparable<SavedForecastInfo>
{
    /**
     * Reserved name. createFromMemento treats a memento with this name as implicit even when its
     * flag is false.
     */
    public static final String IMPLICIT_SAVED_FORECAST_NAME = "last_visible_forecast";

    //================= Instance Fields =================

    private final UUID id;
    private final String name;
    /**
     * Kept as a private copy. The constructor copies the caller's collection and getAccounts
     * returns a new set, so changes to either of those do not reach this set.
     */
    private final Set<Account> accounts = new HashSet<>();
    private final FuturePeriod futurePeriod;
    private final boolean implicit;


    //================= Constructor =================

    public SavedForecastInfo(final UUID id,
                             final String name,
                             final Collection<Account> accounts,
                             final FuturePeriod futurePeriod,
                             final boolean implicit)
    {
        // Nulls for accounts and the period are rejected as well. Equal accounts in the input
        // collapse into one entry in the set.
        NullArgumentException.throwIfNull(id, "id");
        NullArgumentException.throwIfNull(name, "name");

        NullArgumentException.throwIfNull(accounts, "accounts");
        NullArgumentException.throwIfNull(futurePeriod, "futurePeriod");

        this.id = id;
        this.name = name;
        this.accounts.addAll(accounts);
        this.futurePeriod = futurePeriod;
        this.implicit = implicit;
    }


    //================= Methods =================

    @Override
    public int compareTo(final SavedForecastInfo other)
    {
        // Names are ordered without regard to case, so "Budget" and "budget" sort as equal even
        // though equals compares ids. Keep this in mind when using sorted sets.
        return ObjectUtil.nullSafeCompareIgnoreCase(this.name, other.name);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this) return true;

        if (!(obj instanceof SavedForecastInfo other)) return false;

        return Objects.equals(this.id, other.id);
    }

    @Override
    public int hashCode()
    {
        // Consistent with equals, since both look only at the id. Two forecasts with the same id
        // but different names therefore count as one entry in a HashSet.
        return this.id.hashCode();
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

    public SavedForecastInfoMemento getMemento()
    {
        // Accounts go into the memento as UUID strings, which createFromMemento later resolves
        // back through an AccountBook.
        final Set<String> accountUUIDs = AccountHelper.getUUIDsFrom(this.accounts);
        return new SavedForecastInfoMemento(this.id, this.name, accountUUIDs, this.futurePeriod, this.implicit);
    }

    public static SavedForecastInfo createFromMemento(final SavedForecastInfoMemento memento,
                                                      final AccountBook accountBook)
    {
        NullArgumentException.throwIfNull(memento, "memento");

        final String name = memento.getName();
        final UUID id = determineIdFrom(memento);
        final FuturePeriod futurePeriod = memento.getFuturePeriod();
        final Set<Account> accounts = getAccountsForUUIDs(memento.getAccountUUIDs(), accountBook);
        // Example: a memento named "last_visible_forecast" with its implicit flag false still
        // yields an implicit forecast.
        final boolean implicit = memento.isImplicit() || IMPLICIT_SAVED_FORECAST_NAME.equals(memento.getName());

        return new SavedForecastInfo(id, name, accounts, futurePeriod, implicit);
    }

    /**
     * Keeps a stored id and returns null for the reserved implicit name. Any other memento without
     * an id gets a different random UUID each time it is loaded.
     */
    private static UUID determineIdFrom(final SavedForecastInfoMemento memento)
    {
        final UUID id = memento.getId();
        if (id != null)
        {
            // ID from the memo is not null so just return it.
            return id;
        }
        else
        {
            // The id is null; for the implicit forecast the ID stays null.
            final String name = memento.getName();
            if (IMPLICIT_SAVED_FORECAST_NAME.equals(name))
            {
                return null;
            }
            else
            {
                // Any other forecast gets a new ID.
                return UUID.randomUUID();
            }
        }
    }

    /**
     * UUIDs the book does not know are skipped, so a restored forecast can hold fewer accounts
     * than were saved. An empty input gives an empty set.
     */
    private static Set<Account> getAccountsForUUIDs(final Set<String> accountUUIDs, final AccountBook accountBook)
    {
        final Set<Account> result = new HashSet<>(accountUUIDs.size());
        for (final String accountUuid : accountUUIDs)
        {
            final Account account = accountBook.getAccountByUUID(accountUuid);
            if (account != null)
            {
                result.add(account);
            }
        }

        return result;
    }

    public Set<Account> getAccounts() {
        return new HashSet<>(this.accounts);
    }

    /**
     * Reads each account's UUID directly. Equal UUIDs collapse into one entry.
     */
    public Set<String> getAccountIds() {
        return this.accounts.stream()
                .map(PelnoviaSyncableItem::getUUID)
                .collect(Collectors.toSet());
    }

    public UUID getId()
    {
        return id;
    }

    public boolean isImplicit()
    {
        return this.implicit;
    }

    /**
     * Performs the same test as equals but with a typed argument. It calls other.getId(), so other
     * must not be null.
     */
    public boolean hasSameIdAs(final SavedForecastInfo other)
    {
        return this.id.equals(other.getId());
    }

    public boolean isExplicit()
    {
        return !this.implicit;
    }
}
