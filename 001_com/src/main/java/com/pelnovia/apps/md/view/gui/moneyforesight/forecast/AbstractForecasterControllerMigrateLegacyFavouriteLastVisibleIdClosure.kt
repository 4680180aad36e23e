/*
 * Maps a SavedForecastInfo to its id, which may be null, as a shared reusable function object.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast

import com.pelnovia.apps.md.view.gui.moneyforesight.SavedForecastInfo
import java.util.UUID

internal object AbstractForecasterControllerMigrateLegacyFavouriteLastVisibleIdClosure : (SavedForecastInfo) -> UUID? {

    override fun invoke(obj: SavedForecastInfo): UUID? {
        return obj.id
    }
}
