package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.favourites

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zaltaria.pelnovia.model.AccountBook
import com.pelnovia.apps.md.controller.FeatureModuleContext
import com.pelnovia.apps.md.view.gui.moneyforesight.SavedForecastInfo
import com.pelnovia.apps.md.view.gui.moneyforesight.SavedForecastInfoMemento
import com.pelnovia.apps.md.view.gui.moneyforesight.gson.ForesightGson
import com.pelnovia.apps.md.view.gui.moneyforesight.legacy.forecaster.ForecasterFavouriteInfo
import com.pelnovia.apps.md.view.gui.moneyforesight.util.StringUtil
import java.util.LinkedList
import java.util.UUID
import java.util.stream.Stream

/**
 * Responsible for saving and loading Favourites into the Pelnovia Root Account.
 * Also responsible for migrating Favourites from the 'Forecaster' extension.
 *
 * Uses the AccountBook's root account to store a JSON representation of the Favourites
 * as AccountBook configuration items.
 */
class FavouritesRepository(val featureModuleContext: FeatureModuleContext) {

    private val favouritesById = mutableMapOf<UUID, SavedForecastInfo>()
    private val gson: Gson = ForesightGson.GSON

    /**
     * Saved forecasts load first, so Forecaster favourites whose names clash with them get renamed
     * instead of clashing. The Forecaster keys are then removed from the root account, so the
     * migration runs only while those keys exist.
     */
    @Synchronized
    fun onAccountBookOpened() {
        // ensure the map is empty before we start
        favouritesById.clear()
        // With no open book the map stays empty, so every later lookup finds nothing and every
        // save does nothing.
        val accountBook = featureModuleContext.getCurrentAccountBook() ?: return

        // load saved forecasts
        loadSavedForecastMementosFrom(accountBook)
            .stream()
            .filter { memento: SavedForecastInfoMemento -> memento.isNotAnUnmigratedLastVisibleForecast() }
            .map { memento: SavedForecastInfoMemento ->
                SavedForecastInfo.createFromMemento(memento, accountBook)
            }.forEach { savedForecastInfo: SavedForecastInfo ->
                addFavouriteInternal(savedForecastInfo)
            }

        // add all the favourites loaded from Forecaster
        loadForecasterFavourites(accountBook)
            .map { forecasterFavouriteInfo: ForecasterFavouriteInfo -> convertToForesightFavourite(forecasterFavouriteInfo) }
            .map { forecasterFavouriteInfo: SavedForecastInfo -> renameIfClashing(forecasterFavouriteInfo) }
            .forEach { savedForecastInfo: SavedForecastInfo -> addFavouriteInternal(savedForecastInfo) }

        // delete the Forecaster favourites - no longer needed
        deleteForecasterFavourites(accountBook)
    }

    @Synchronized
    fun onAccountBookClosing() {
        // be defensive - empty map when the book is closed
        favouritesById.clear()
    }

    /**
     * Keys are removed by index from 0 up to count minus one, and then the count key itself. Once
     * the count key is gone, the count reads back as 0 and no Forecaster favourites load.
     */
    private fun deleteForecasterFavourites(accountBook: AccountBook) {
        val count = getCountOfForecasterFavourites(accountBook)
        val rootAccount = accountBook.getRootAccount()
        for (i in 0 until count) {
            rootAccount.removeParameter("forecaster.favourites." + i)
        }
        rootAccount.removeParameter("forecaster.favourites.count")
    }

    /**
     * The id is kept and only the name changes, so the renamed entry still goes into the map under
     * the same key. A name that already ends in the suffix is checked only once, so a second clash
     * is not renamed again.
     */
    private fun renameIfClashing(savedForecastInfo: SavedForecastInfo): SavedForecastInfo {
        val name = savedForecastInfo.name
        return if (favouriteNameExists(name)) {
            // If the name is already used by an existing saved forecast, rename it to
            // avoid clashes
            SavedForecastInfo(
                savedForecastInfo.id,
                name + " (migrated from Forecaster)",
                savedForecastInfo.accounts,
                savedForecastInfo.futurePeriod,
                savedForecastInfo.isImplicit
            )
        } else {
            savedForecastInfo
        }
    }

    /**
     * Migrated favourites are always explicit (isImplicit is false), so they appear in
     * getExplicitFavourites.
     */
    private fun convertToForesightFavourite(forecasterFavourite: ForecasterFavouriteInfo): SavedForecastInfo {
        // Generate a new random id for the migrated favourite
        return SavedForecastInfo(
            UUID.randomUUID(),
            forecasterFavourite.name,
            forecasterFavourite.accounts,
            forecasterFavourite.futurePeriod,
            false
        )
    }

    /**
     * The Forecaster extension stores each favourite as a separate AccountBook item keyed by an index.
     * So we load the count, then load each of the items in turn.
     */
    private fun loadForecasterFavourites(accountBook: AccountBook): Stream<ForecasterFavouriteInfo> {
        // A missing count reads as 0, so the loop does not run and an empty stream is returned.
        val count = getCountOfForecasterFavourites(accountBook)
        val forecasterFavouriteInfos = LinkedList<ForecasterFavouriteInfo>()

        // The item keys read here are numbered from 1. With a count of 3, the keys are
        // forecaster.favourites.1 to .3.
        for (i in 0 until count) {
            try {
                val forecasterFavouriteInfo = loadForecasterFavouriteInfo(i + 1, accountBook)
                forecasterFavouriteInfos.add(forecasterFavouriteInfo)
            } catch (e: Exception) {
                // skip favourites that fail to load
                e.printStackTrace()
            }
        }
        return forecasterFavouriteInfos.stream()
    }

    private fun loadForecasterFavouriteInfo(index: Int, accountBook: AccountBook): ForecasterFavouriteInfo {
        val rootAccount = accountBook.getRootAccount()
        val rawMemento = rootAccount.getParameter("forecaster.favourites." + index)
        return ForecasterFavouriteInfo.getInstance(rawMemento, rootAccount)
    }

    private fun getCountOfForecasterFavourites(accountBook: AccountBook): Int {
        val rootAccount = accountBook.getRootAccount()
        return rootAccount.getIntParameter("forecaster.favourites.count", 0)
    }

    private fun loadSavedForecastMementosFrom(accountBook: AccountBook): List<SavedForecastInfoMemento> {
        val rootAccount = accountBook.getRootAccount()
        val savedForecastsJson = rootAccount.getParameter(KEY_SAVED_FORECASTS)
        if (StringUtil.isNullOrBlank(savedForecastsJson)) {
            return emptyList()
        }
        return try {
            // The TypeToken keeps the generic element type, so Gson builds
            // SavedForecastInfoMemento objects instead of plain maps.
            val collectionType = object : TypeToken<List<SavedForecastInfoMemento?>?>() {}.type
            gson.fromJson(savedForecastsJson, collectionType) as List<SavedForecastInfoMemento>
        } catch (e: Exception) {
            // if the saved json can't be parsed, log it and continue with no saved forecasts
            e.printStackTrace()
            emptyList()
        }
    }

    /**
     * Callers already hold the lock, so the nested synchronized call re-enters the same monitor.
     * The write follows the map's values order.
     */
    @Synchronized
    private fun saveFavourites() {
        val accountBook = featureModuleContext.getCurrentAccountBook() ?: return
        val rootAccount = accountBook.getRootAccount()
        val mementos = favouritesById.values.stream().map(SavedForecastInfo::getMemento).toList()
        val json = gson.toJson(mementos)

        // only write when the json differs from what is already stored
        val oldJSON = rootAccount.getParameter(KEY_SAVED_FORECASTS, "")
        // The no-notify set avoids firing change listeners, and skipping identical JSON avoids a
        // needless syncItem on every add or remove.
        if (json != oldJSON) {
            rootAccount.setParameterNoNotify(KEY_SAVED_FORECASTS, json)
            rootAccount.syncItem()
        }
    }

    @Synchronized
    fun favouriteNameExists(name: String): Boolean = favouritesById.values.parallelStream().anyMatch { sfi: SavedForecastInfo ->
        sfi.name == name
    }

    @Synchronized
    fun addFavourite(info: SavedForecastInfo) {
        // Adding with an existing id replaces that favourite instead of creating a duplicate.
        favouritesById[info.id] = info
        saveFavourites()
    }

    /**
     * Changes the map without saving. It is used during load, where the book itself is the source.
     */
    private fun addFavouriteInternal(info: SavedForecastInfo) {
        favouritesById[info.id] = info
    }

    @Synchronized
    fun removeFavourite(savedForecastInfo: SavedForecastInfo) {
        removeFavourite(savedForecastInfo.id)
    }

    @Synchronized
    fun removeFavourite(savedForecastInfoId: UUID) {
        favouritesById.remove(savedForecastInfoId)
        saveFavourites()
    }

    @Synchronized
    fun getFavourites(): List<SavedForecastInfo> {
        // Returns a copy, so callers can iterate it while the map changes.
        return java.util.ArrayList(favouritesById.values)
    }

    @Synchronized
    fun getExplicitFavourites(): List<SavedForecastInfo> {
        return getFavourites().stream()
            .filter(SavedForecastInfo::isExplicit)
            .toList()
    }

    fun findById(savedForecastId: UUID): SavedForecastInfo? {
        return favouritesById[savedForecastId]
    }

    companion object {

        private const val KEY_SAVED_FORECASTS = "moneyforesight.savedForecasts"
    }
}
