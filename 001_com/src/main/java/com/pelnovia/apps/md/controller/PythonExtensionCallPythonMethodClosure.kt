/*
 * Predicate that is true when a non-null ScriptReference has exactly the given script name, and
 * false for null.
 */
package com.pelnovia.apps.md.controller

internal class PythonExtensionCallPythonMethodClosure(val scriptName: String): (PythonExtension.ScriptReference?) -> kotlin.Boolean {
    override fun invoke(s: PythonExtension.ScriptReference?): kotlin.Boolean {
        return s?.let{ scriptName == it.scriptName } ?: false
    }
}
