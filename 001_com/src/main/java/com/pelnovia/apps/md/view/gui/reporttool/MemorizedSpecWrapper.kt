/*
 * Pairs a memorized report spec with its display title, resolved through the GUI resources;
 * toString shows that title in lists.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.ReportSpec
import com.pelnovia.apps.md.view.gui.PelnoviaGUI

class MemorizedSpecWrapper {
    @JvmField
    val spec: ReportSpec
    private val mdGUI: PelnoviaGUI
    var title: String?

    constructor(mdGUI: PelnoviaGUI, spec: ReportSpec) {
        this.mdGUI = mdGUI
        this.spec = spec
        this.title = this.mdGUI.getResources().getString(this.spec)
    }

    fun updateTitle() {
        title = this.mdGUI.getResources().getString(spec)
    }

    /**
     * Throws if the resources returned null for this spec.
     */
    override fun toString(): String {
        return this.title!!
    }
}
