/*
 * Adds two amounts; a null argument throws NullPointerException.
 */
package com.pelnovia.apps.md.view.gui.dashboard

internal object NetWorthDashboardItemIntervalAmountAddAmountClosure : (Long?, Long?) -> Long? {
    override fun invoke(x: Long?, y: Long?): Long? =
        x!! + y!!
}
