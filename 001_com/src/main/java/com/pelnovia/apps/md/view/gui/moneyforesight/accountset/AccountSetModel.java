/*
 * Holds one named account set: an identifier, a required name, an optional description, and lists
 * of accounts and savings goals. The constructor rejects null arguments and a blank name, then
 * copies both lists into its own lists so later changes to the caller's lists don't reach it. The
 * account and savings goal getters return new lists, and the goals come back sorted by their
 * natural order. Account sets order among themselves by name, ignoring case.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.accountset;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.BlankStringException;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

public final class AccountSetModel implements Comparable<AccountSetModel> {

    private final UUID id;
    private String name;
    private Optional<String> description;
    /**
     * Final list owned by this model; setAccounts replaces its contents in place rather than
     * assigning a new list, so the field never changes identity.
     */
    private final List<Account> accounts = new ArrayList<>();
    private final List<SavingsGoal> savingsGoals = new ArrayList<>();

    public AccountSetModel(UUID id, String name, Optional<String> description, List<Account> accounts, List<SavingsGoal> savingsGoals) {
        NullArgumentException.throwIfNull(id, "id");
        BlankStringException.throwIfNullOrBlank(name, "name");
        NullArgumentException.throwIfNull(description, "description");
        NullArgumentException.throwIfNull(accounts, "accounts");
        NullArgumentException.throwIfNull(savingsGoals, "savingsGoals");

        this.id = id;
        this.name = name;
        this.description = description;
        this.accounts.addAll(accounts);
        this.savingsGoals.addAll(savingsGoals);
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Optional<String> getDescription() {
        return description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(Optional<String> description) {
        this.description = description;
    }

    public List<Account> getAccounts() {
        return new ArrayList<>(accounts);
    }

    /**
     * Maps each account to its UUID string in list order; the serializer stores these strings
     * instead of the accounts themselves.
     */
    public List<String> getAccountUUIDs() {
        return accounts.stream()
                .map(PelnoviaSyncableItem::getUUID)
                .collect(Collectors.toList());
    }

    public void setAccounts(List<Account> accounts) {
        this.accounts.clear();
        this.accounts.addAll(accounts);
    }

    public List<SavingsGoal> getSavingsGoals() {
        // Sorting a copy leaves the stored list in insertion order, yet callers always see goals
        // sorted, even right after addSavingsGoal appended one at the end.
        ArrayList<SavingsGoal> result = new ArrayList<>(new ArrayList(savingsGoals));
        Collections.sort(result);
        return result;
    }

    public void setSavingsGoals(List<SavingsGoal> savingsGoals) {
        this.savingsGoals.clear();
        this.savingsGoals.addAll(savingsGoals);
    }

    public void addSavingsGoal(SavingsGoal savingsGoal) {
        savingsGoals.add(savingsGoal);
    }

    public void removeSavingsGoal(SavingsGoal savingsGoal) {
        // List.remove drops only the first element equal to the argument, so a goal added twice is
        // still held once afterwards.
        savingsGoals.remove(savingsGoal);
    }

    @Override
    public int compareTo(AccountSetModel other) {
        // Case-insensitive, so "Home" and "home" compare as 0, while the name validator's
        // duplicate check uses case-sensitive equals.
        return name.compareToIgnoreCase(other.name);
    }
}
