/*
 * Extension functions on PelnoviaGUI that build labels and register them with the GUI's actions
 * for popup clicks. The JvmName annotation fixes the facade class name that Java callers see as
 * ViewUtilsKt. JvmOverloads gives Java callers overloads that omit the alignment, which defaults
 * to right.
 */
@file:JvmName("ViewUtilsKt")

package com.pelnovia.apps.md.view.gui

import com.pelnovia.awt.JLinkLabel
import com.pelnovia.awt.JLinkListener
import com.pelnovia.awt.JUnderlineLabel
import javax.swing.JLabel
import javax.swing.SwingConstants
import kotlin.jvm.JvmOverloads

@JvmOverloads
fun PelnoviaGUI.makePopupUnderlineLabel(text: String, alignment: Int = SwingConstants.RIGHT): JUnderlineLabel {
    val btn = JUnderlineLabel(text, alignment)
    actions.listenForPopupClicks(btn)
    return btn
}

@JvmOverloads
fun PelnoviaGUI.makePopupLabel(text: String, alignment: Int = SwingConstants.RIGHT): JLabel {
    val btn = JLabel(text, alignment)
    actions.listenForPopupClicks(btn)
    return btn
}

@JvmOverloads
fun PelnoviaGUI.makePopupLink(text: String, linkTarget: Any, listener: JLinkListener, alignment: Int = SwingConstants.RIGHT): JLinkLabel {
    val btn = JLinkLabel(text, linkTarget, alignment)
    actions.listenForPopupClicks(btn)
    btn.addLinkListener(listener)
    return btn
}
