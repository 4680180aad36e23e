/*
 * Notified with a forecast calculation when it is reset and when it finishes.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight

interface ForesightCalculationListener {

    fun foresightCalculationFinished(data: ForesightForecastCalculation)

    fun foresightCalculationReset(data: ForesightForecastCalculation)

}
