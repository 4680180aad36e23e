/*
 * Declares an empty ViewUtils singleton object with no members.
 */
package com.pelnovia.apps.md.view.gui

object ViewUtils
