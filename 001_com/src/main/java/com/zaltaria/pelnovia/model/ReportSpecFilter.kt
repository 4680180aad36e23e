/*
 * A test that decides whether a given ReportSpec meets a condition.
 */
package com.zaltaria.pelnovia.model

interface ReportSpecFilter {
    fun matches(spec: ReportSpec): Boolean
}
