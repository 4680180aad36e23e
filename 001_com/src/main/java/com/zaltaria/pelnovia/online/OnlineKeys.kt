/*
 * Key names that InstitutionInfo reads from a SyncRecord.
 */
package com.zaltaria.pelnovia.online

object OnlineKeys {
    const val ID: String = "id"
    const val INSTITUTION_NAME: String = "name"
    const val INSTITUTION_LOGO: String = "logo"
}
