/*
 * Matches a ScriptReference by exact script name, and returns false when the reference is null.
 */
package com.pelnovia.apps.md.controller

internal class PythonExtensionCallPythonMethodScriptClosure(val scriptName: String): (PythonExtension.ScriptReference?) -> kotlin.Boolean{
    override fun invoke(action: PythonExtension.ScriptReference?): kotlin.Boolean {
        return action?.let{ it.scriptName == scriptName } ?: false
    }
}
