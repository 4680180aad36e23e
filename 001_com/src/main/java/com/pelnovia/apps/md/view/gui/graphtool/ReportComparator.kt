/*
 * Orders report specs by report type, with higher ordinals first, then puts memorized specs before
 * the others, then sorts by their resource label.
 */
package com.pelnovia.apps.md.view.gui.graphtool

import com.zaltaria.pelnovia.model.ReportSpec
import com.pelnovia.apps.md.view.resources.Resources

import java.util.Comparator

class ReportComparator(val resources: Resources) : Comparator<ReportSpec> {
    override fun compare(o1: ReportSpec, o2: ReportSpec): Int {
        val typeCode1 = o1.reportType?.ordinal ?: -1
        val typeCode2 = o2.reportType?.ordinal ?: -1
        val typeComp = typeCode1.compareTo(typeCode2)
        if (typeComp != 0) {
            // Negating reverses the order, and a missing type counts as -1, so it sorts last.
            return typeComp * -1
        }
        val o1Mem = o1.isMemorized
        val o2Mem = o2.isMemorized
        if (o1Mem != o2Mem) {
            return if (o1Mem) -1 else 1
        }
        // Ties fall back to ascending label order.
        val label1 = resources.getString(o1)
        val label2 = resources.getString(o2)
        return label1.compareTo(label2)
    }

}
