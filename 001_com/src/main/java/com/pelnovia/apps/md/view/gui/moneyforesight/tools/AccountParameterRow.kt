package com.pelnovia.apps.md.view.gui.moneyforesight.tools

/**
 * One row of the debug tools' account parameter table: a parameter key and its editable value.
 */
class AccountParameterRow(val parameterName: String, var parameterValue: String?)
