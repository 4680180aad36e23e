/*
 * Holds the state behind a forecast window as observable bean properties: an available and a
 * selected account list, display toggles, the forecast period, and an optional saved forecast that
 * acts as a baseline. Every property change other than dirty, and every change to the selected
 * list, recomputes the dirty flag. The recomputation compares the current period and selected
 * account IDs with the saved forecast, then refreshes the window title and the save and revert
 * action flags. Callers load accounts with resetAccounts or setSelectedAccounts and attach a saved
 * forecast with setSavedForecastInfo. They later either commit the current state as the new
 * baseline or revert to it.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast;

import com.zaltaria.pelnovia.model.Account;
import com.jgoodies.binding.beans.Model;
import com.pelnovia.apps.md.view.gui.moneyforesight.FuturePeriod;
import com.pelnovia.apps.md.view.gui.moneyforesight.SavedForecastInfo;
import com.pelnovia.apps.md.view.gui.moneyforesight.util.SortedObservableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class ForecastViewModel extends Model {

    public static final String PROPERTYNAME_INCLUDE_OVERDUE_REMINDERS = "includeOverdueReminders";
    public static final String PROPERTYNAME_MARK_ZERO_BALANCE = "markZeroBalance";
    public static final String PROPERTYNAME_SHOW_ACCOUNT_MARKERS = "showAccountMarkers";
    public static final String PROPERTYNAME_SHOW_TOTAL = "showTotal";
    public static final String PROPERTYNAME_FUTURE_PERIOD_ENABLED = "futurePeriodEnabled";
    public static final String PROPERTYNAME_FUTURE_PERIOD_QUANTITY = "futurePeriodQuantity";
    public static final String PROPERTYNAME_FUTURE_PERIOD_QUANTITY_CHOICES = "futurePeriodQuantityChoices";
    public static final String PROPERTYNAME_FUTURE_PERIOD_UNIT = "futurePeriodUnit";
    public static final String PROPERTYNAME_FUTURE_PERIOD_UNIT_CHOICES= "futurePeriodUnitChoices";
    public static final String PROPERTYNAME_WINDOW_TITLE = "windowTitle";
    public static final String PROPERTYNAME_DIRTY = "dirty";
    public static final String PROPERTYNAME_SAVE_FAVOURITE_ACTION_ENABLED = "saveFavouriteActionEnabled";
    public static final String PROPERTYNAME_REVERT_CHANGES_ACTION_ENABLED = "revertChangesActionEnabled";

    /**
     * Both lists share the constructor's comparator, and setSelectedAccounts moves accounts
     * between them so that each known account sits in one of the two.
     */
    private final SortedObservableList<Account> availableAccounts;
    private final SortedObservableList<Account> selectedAccounts;
    /**
     * Filled once in the constructor and handed out only as copies, so callers cannot alter the
     * choices; the setters do not check their values against them.
     */
    private final List<Integer> futurePeriodQuantityChoices = new ArrayList<>();
    private final List<FuturePeriod.Unit> futurePeriodUnitChoices = new ArrayList<>();

    private boolean includeOverdueReminders = true;
    private boolean markZeroBalance = true;
    private boolean showAccountMarkers = true;
    private boolean showTotal = true;
    private boolean futurePeriodEnabled;
    private int futurePeriodQuantity = 3;
    private FuturePeriod.Unit futurePeriodUnit = FuturePeriod.Unit.MONTHS;
    /**
     * Empty means no saved forecast is attached; dirty is then always false and the title carries
     * no forecast name.
     */
    private Optional<SavedForecastInfo> savedForecastInfoOptional = Optional.empty();

    /**
     * Replaced by updateWindowTitle in the constructor, so after construction it reads "Foresight
     * Forecast" until a named saved forecast is attached.
     */
    private String windowTitle = "Foresight";
    private boolean dirty;
    private boolean saveFavouriteActionEnabled;
    private boolean revertChangesActionEnabled;

    public ForecastViewModel(Comparator<Account> accountComparator) {
        availableAccounts = new SortedObservableList<>(accountComparator);
        selectedAccounts = new SortedObservableList<>(accountComparator);
        for (int i = 1; i <= 60; i++) {
            futurePeriodQuantityChoices.add(i);
        }
        futurePeriodUnitChoices.add(FuturePeriod.Unit.DAYS);
        futurePeriodUnitChoices.add(FuturePeriod.Unit.WEEKS);
        futurePeriodUnitChoices.add(FuturePeriod.Unit.MONTHS);
        futurePeriodUnitChoices.add(FuturePeriod.Unit.YEARS);
        // Runs before the listeners are registered, so the title change made here does not trigger
        // a dirty recomputation.
        updateWindowTitle();
        listenForChangesRequiringDirtyFlagUpdate();
    }

    private void listenForChangesRequiringDirtyFlagUpdate() {
        // Dirty itself is excluded so the flag's own event does not re-trigger this listener. The
        // title and action flag events fired by updateDirtyFlag still re-enter once, and this
        // settles because the second pass computes equal values and an unchanged value fires no
        // event.
        addPropertyChangeListener(evt -> {
            if (!evt.getPropertyName().equals(PROPERTYNAME_DIRTY)) {
                updateDirtyFlag();
            }
        });
        // Changes to the selected list count on their own because the selected account IDs are
        // part of the dirty comparison; the available list is not watched.
        selectedAccounts.addListDataListener(new ListDataListener() {
            @Override
            public void intervalAdded(ListDataEvent e) {
                updateDirtyFlag();
            }
            @Override
            public void intervalRemoved(ListDataEvent e) {
                updateDirtyFlag();
            }
            @Override
            public void contentsChanged(ListDataEvent e) {
                updateDirtyFlag();
            }
        });
    }

    public SortedObservableList<Account> getAvailableAccounts() {
        return availableAccounts;
    }

    private void setAvailableAccountsInternal(List<Account> availableAccounts) {
        this.availableAccounts.replaceAllWith(availableAccounts);
    }

    public SortedObservableList<Account> getSelectedAccounts() {
        return selectedAccounts;
    }

    private void setSelectedAccountsInternal(List<Account> selectedAccounts) {
        this.selectedAccounts.replaceAllWith(selectedAccounts);
    }

    /**
     * Rebuilds both lists from their current union. Each account that accounts contains, by
     * equals, goes to the selected side and the rest go to the available side; accounts not
     * already in either list are ignored. Example: available [A, B], selected [C] and accounts {B,
     * D} give available [A, C] and selected [B].
     */
    public void setSelectedAccounts(Collection<Account> accounts) {
        List<Account> allItems = new LinkedList<>();
        allItems.addAll(getAvailableAccounts());
        allItems.addAll(getSelectedAccounts());
        List<Account> newLeftItems = new LinkedList<>();
        List<Account> newRightItems = new LinkedList<>();
        for (Account account : allItems) {
            if (accounts.contains(account)) {
                newRightItems.add(account);
            } else {
                newLeftItems.add(account);
            }
        }
        setAvailableAccountsInternal(newLeftItems);
        setSelectedAccountsInternal(newRightItems);
    }

    public void resetAccounts(List<Account> forecastableAccounts) {
        // partitioningBy always yields both the true and the false key, so neither get below
        // returns null, even when all or none of the accounts are selected by default.
        Map<Boolean, List<Account>> accountsBySelectedFlag = forecastableAccounts.stream()
                .collect(Collectors.partitioningBy(this::selectedByDefault));
        setSelectedAccountsInternal(accountsBySelectedFlag.get(true));
        setAvailableAccountsInternal(accountsBySelectedFlag.get(false));
    }

    /**
     * Only bank and credit card accounts start selected; every other account type starts on the
     * available side.
     */
    private boolean selectedByDefault(Account account) {
        Account.AccountType accountType = account.getAccountType();
        switch (accountType) {
            case CREDIT_CARD:
            case BANK:
                return true;
            default:
                return false;
        }
    }

    public boolean isIncludeOverdueReminders() {
        return includeOverdueReminders;
    }

    /**
     * Each setter fires its property event, which the listener registered in the constructor turns
     * into a dirty recomputation.
     */
    public void setIncludeOverdueReminders(boolean includeOverdueReminders) {
        boolean oldValue = this.includeOverdueReminders;
        this.includeOverdueReminders = includeOverdueReminders;
        firePropertyChange(PROPERTYNAME_INCLUDE_OVERDUE_REMINDERS, oldValue, this.includeOverdueReminders);
    }

    public boolean isMarkZeroBalance() {
        return markZeroBalance;
    }

    public void setMarkZeroBalance(boolean markZeroBalance) {
        boolean oldValue = this.markZeroBalance;
        this.markZeroBalance = markZeroBalance;
        firePropertyChange(PROPERTYNAME_MARK_ZERO_BALANCE, oldValue, this.markZeroBalance);
    }

    public boolean isShowAccountMarkers() {
        return showAccountMarkers;
    }

    public void setShowAccountMarkers(boolean showAccountMarkers) {
        boolean oldValue = this.showAccountMarkers;
        this.showAccountMarkers = showAccountMarkers;
        firePropertyChange(PROPERTYNAME_SHOW_ACCOUNT_MARKERS, oldValue, this.showAccountMarkers);
    }

    public boolean isShowTotal() {
        return showTotal;
    }

    public void setShowTotal(boolean showTotal) {
        boolean oldValue = this.showTotal;
        this.showTotal = showTotal;
        firePropertyChange(PROPERTYNAME_SHOW_TOTAL, oldValue, this.showTotal);
    }

    public boolean isFuturePeriodEnabled() {
        return futurePeriodEnabled;
    }

    /**
     * Whether the period is enabled is not part of the dirty comparison or of a committed
     * SavedForecastInfo, though changing it still triggers a recomputation.
     */
    public void setFuturePeriodEnabled(boolean enabled) {
        boolean oldValue = futurePeriodEnabled;
        futurePeriodEnabled = enabled;
        firePropertyChange(PROPERTYNAME_FUTURE_PERIOD_ENABLED, oldValue, futurePeriodEnabled);
    }

    /**
     * Quantity and unit are set as two separate events, so the dirty flag is recomputed once in
     * between against a period that mixes the new quantity with the old unit.
     */
    public void setFuturePeriod(FuturePeriod futurePeriod) {
        setFuturePeriodQuantity(futurePeriod.getQuantity());
        setFuturePeriodUnit(futurePeriod.getUnit());
    }

    /**
     * A new FuturePeriod is built from the two fields on every call, and notMatches compares it
     * with the saved one through equals.
     */
    public FuturePeriod getFuturePeriod() {
        return new FuturePeriod(futurePeriodQuantity, futurePeriodUnit);
    }

    public int getFuturePeriodQuantity() {
        return futurePeriodQuantity;
    }

    public void setFuturePeriodQuantity(int futurePeriodQuantity) {
        int oldValue = this.futurePeriodQuantity;
        this.futurePeriodQuantity = futurePeriodQuantity;
        firePropertyChange(PROPERTYNAME_FUTURE_PERIOD_QUANTITY, oldValue, this.futurePeriodQuantity);
    }

    public FuturePeriod.Unit getFuturePeriodUnit() {
        return futurePeriodUnit;
    }

    public void setFuturePeriodUnit(FuturePeriod.Unit futurePeriodUnit) {
        FuturePeriod.Unit oldValue = this.futurePeriodUnit;
        this.futurePeriodUnit = futurePeriodUnit;
        firePropertyChange(PROPERTYNAME_FUTURE_PERIOD_UNIT, oldValue, this.futurePeriodUnit);
    }

    public List<Integer> getFuturePeriodQuantityChoices() {
        return new ArrayList<>(futurePeriodQuantityChoices);
    }

    public List<FuturePeriod.Unit> getFuturePeriodUnitChoices() {
        return new ArrayList<>(futurePeriodUnitChoices);
    }

    /**
     * Null is accepted and detaches the saved forecast. updateDirtyFlag runs first because the
     * title and the save action flag are both derived from the new dirty value.
     */
    public void setSavedForecastInfo(SavedForecastInfo savedForecastInfo) {
        savedForecastInfoOptional = Optional.ofNullable(savedForecastInfo);
        updateDirtyFlag();
        updateWindowTitle();
        updateSaveFavouriteActionEnabled();
    }

    private void updateSaveFavouriteActionEnabled() {
        boolean oldValue = saveFavouriteActionEnabled;
        // The save action is enabled exactly when the model is dirty, so it stays off whenever no
        // explicit saved forecast is attached.
        saveFavouriteActionEnabled = dirty;
        firePropertyChange(PROPERTYNAME_SAVE_FAVOURITE_ACTION_ENABLED, oldValue, saveFavouriteActionEnabled);
    }

    private void updateRevertChangesActionEnabled() {
        boolean oldValue = revertChangesActionEnabled;
        // Mirrors dirty in the same way as the save action flag.
        revertChangesActionEnabled = dirty;
        firePropertyChange(PROPERTYNAME_REVERT_CHANGES_ACTION_ENABLED, oldValue, revertChangesActionEnabled);
    }

    private void updateWindowTitle() {
        String oldValue = windowTitle;
        // Example: an explicit saved forecast named Monthly with unsaved changes gives "Foresight
        // Forecast - [Monthly*]"; with no saved forecast, or an implicit one, the suffix is empty.
        windowTitle = "Foresight Forecast" + savedForecastInfoName();
        firePropertyChange(PROPERTYNAME_WINDOW_TITLE, oldValue, windowTitle);
    }

    private String savedForecastInfoName() {
        return savedForecastInfoOptional.filter(sfi -> !sfi.isImplicit())
                .map(sfi -> " - [" + sfi.getName() + dirtyIndicator() + "]").orElse("");
    }

    private String dirtyIndicator() {
        if (dirty) {
            return "*";
        } else {
            return "";
        }
    }

    public String getWindowTitle() {
        return windowTitle;
    }

    public boolean isDirty() {
        return dirty;
    }

    private void updateDirtyFlag() {
        boolean oldValue = dirty;
        // The flag is true only when an explicit saved forecast is attached and its period or
        // account ID set differs from the current state; no saved forecast, or one that is not
        // explicit, gives false.
        dirty = savedForecastInfoOptional
                .filter(SavedForecastInfo::isExplicit)
                .map(this::notMatches)
                .orElse(false);
        firePropertyChange(PROPERTYNAME_DIRTY, oldValue, dirty);
        // These run after the dirty event so they read the updated flag, and they run even when
        // dirty did not change.
        updateWindowTitle();
        updateSaveFavouriteActionEnabled();
        updateRevertChangesActionEnabled();
    }

    /**
     * Account IDs are compared as sets, so order and duplicates in the selected list do not
     * matter; display toggles and the period enabled flag play no part.
     */
    private boolean notMatches(SavedForecastInfo savedForecastInfo) {
        return
                !savedForecastInfo.getFuturePeriod().equals(getFuturePeriod()) ||
                        !savedForecastInfo.getAccountIds().equals(selectedAccountIds());
    }

    private Set<String> selectedAccountIds() {
        return getSelectedAccounts().stream().map(Account::getUUID).collect(Collectors.toSet());
    }

    public SavedForecastInfo commitChangesAndGetSavedForecastInfo(UUID implicitIdIfNecessary) {
        // An attached saved forecast keeps its ID, and the supplied ID is used only when none is
        // attached. With none attached, the name falls back to last_visible_forecast and the
        // result is implicit.
        UUID savedForecastInfoId = getSavedForecastInfoId().orElse(implicitIdIfNecessary);
        String savedForecastInfoName = getSavedForecastInfoName();
        boolean implicit = isImplicitSavedForecastInfo();
        SavedForecastInfo savedForecastInfo = new SavedForecastInfo(
                savedForecastInfoId,
                savedForecastInfoName,
                getSelectedAccounts(),
                getFuturePeriod(),
                implicit
        );
        // Attaching the result makes the current state the new baseline for later dirty checks.
        setSavedForecastInfo(savedForecastInfo);
        return savedForecastInfo;
    }

    public Optional<UUID> getSavedForecastInfoId() {
        return savedForecastInfoOptional.map(SavedForecastInfo::getId);
    }

    public String getSavedForecastInfoName() {
        return savedForecastInfoOptional.map(SavedForecastInfo::getName).orElse("last_visible_forecast");
    }

    public boolean isImplicitSavedForecastInfo() {
        return savedForecastInfoOptional.map(SavedForecastInfo::isImplicit).orElse(true);
    }

    public void onSavedForecastInfoRemoved(SavedForecastInfo removedSavedForecastInfo) {
        savedForecastInfoOptional.ifPresent(sfi -> {
            // Only an attached forecast with the same ID is cleared; removing any other saved
            // forecast leaves this model untouched.
            if (sfi.hasSameIdAs(removedSavedForecastInfo)) {
                setSavedForecastInfo(null);
            }
        });
    }

    public boolean isSaveFavouriteActionEnabled() {
        return saveFavouriteActionEnabled;
    }

    public boolean isRevertChangesActionEnabled() {
        return revertChangesActionEnabled;
    }

    /**
     * Restores only the period and the selected accounts; display toggles and the period enabled
     * flag keep their values, and nothing happens when no saved forecast is attached. Saved
     * accounts that are in neither list are skipped by setSelectedAccounts.
     */
    public void revertChanges() {
        savedForecastInfoOptional.ifPresent(sfi -> {
            setFuturePeriod(sfi.getFuturePeriod());
            setSelectedAccounts(sfi.getAccounts());
        });
    }

}
