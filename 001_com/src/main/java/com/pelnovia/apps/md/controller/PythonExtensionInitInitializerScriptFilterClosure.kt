/*
 * Predicate that selects ScriptReferences of type INITIALIZER, the same test init uses to pick an
 * initializer.
 */
package com.pelnovia.apps.md.controller

internal object PythonExtensionInitInitializerScriptFilterClosure : (PythonExtension.ScriptReference) -> kotlin.Boolean {
    override fun invoke(reference: PythonExtension.ScriptReference) =
        reference.scriptType == PythonExtension.ActionType.INITIALIZER
}
