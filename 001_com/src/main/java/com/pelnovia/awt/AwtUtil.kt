package com.pelnovia.awt

import java.awt.Component
import java.awt.Insets
import java.awt.Point
import java.awt.Rectangle
import javax.swing.JPopupMenu
import javax.swing.JSeparator

/**
 * Return the total length of the insets as if they are laid horizontally (i.e., left plus right)
 */
val Insets.totalHorizontal: Int
    get() = this.left + this.right

/**
 * Return the total height of the insets as if they are laid vertically (i.e., top plus bottom)
 */
val Insets.totalVertical: Int
    get() = this.top + this.bottom

/**
 * Return the rectangle that is at 0,0 in the parent coordinate space
 */
val Rectangle.atZero: Rectangle
    get() = Rectangle(Point(0, 0), this.size)

/**
 * Get a rectangle that represents a sub-rectangle of this rectangle along the right edge.  The returned
 * value will have the same y, will have the given [width] and full height.
 * @param width the width of the rectangle
 * @return the sub-rectangle on the right edge
 */
fun Rectangle.rightSubrect(width: Int): Rectangle {
    // The x is the right edge minus the width. For example, x 10 and width 100 with width 30 gives
    // x 80. A width larger than the receiver's moves x left of the receiver.
    return Rectangle(this.x + this.width - width, this.y, width, this.height)
}

/**
 * Get a rectangle that represents a sub-rectangle of this rectangle along the left edge.
 * @param width the width of the sub-rectangle to return
 * @return a sub-rectangle from this receiver, starting at the left edge and with the given [width]
 */
fun Rectangle.leftSubrect(width: Int): Rectangle {
    return Rectangle(this.x, this.y, width, this.height)
}

/** [Rectangle.leftSubrect] in plain-call form, `leftSubrect(rect, width)`. */
@JvmName("leftSubrectOf")
fun leftSubrect(rect: Rectangle, width: Int): Rectangle = rect.leftSubrect(width)

/** [Rectangle.rightSubrect] in plain-call form, `rightSubrect(rect, width)`. */
@JvmName("rightSubrectOf")
fun rightSubrect(rect: Rectangle, width: Int): Rectangle = rect.rightSubrect(width)

/**
 * Get a rectangle that represents a sub-rectangle of this rectangle along the top edge.
 * @param height the height of the sub-rectangle to return
 * @return a sub-rectangle from this receiver, starting at the top edge and with the given [height]
 */
fun Rectangle.topSubrect(height: Int): Rectangle {
    return Rectangle(this.x, this.y, this.width, height)
}

/**
 * Get a rectangle that represents a sub-rectangle of this rectangle along the bottom edge.
 * @param height the height of the sub-rectangle to return
 * @return a sub-rectangle from this receiver, starting at the bottom edge and with the given [height]
 */
fun Rectangle.bottomSubrect(height: Int): Rectangle {
    // The y is the bottom edge minus the height. For example, y 0 and height 50 with height 20
    // gives y 30.
    return Rectangle(this.x, this.y + this.height - height, this.width, height)
}

/**
 * Get a rectangle with size adjusted given [left], top, [right] and [bottom] arguments.
 * @param left the amount to adjust on the left
 * @param top the amount to adjust on the top
 * @param right the amount to adjust on the right
 * @param bottom the amount to adjust on the bottom
 * @return the newly created rectangle after applying the [left], [top], [right] and [bottom] arguments
 */
fun Rectangle.insetBy(left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0): Rectangle {
    // Each side is taken away from the size once. For example, (10, 10, 100, 50) inset by left 5
    // and right 15 gives x 15 and width 80. Large insets can make the width or height negative.
    return Rectangle(x + left, y + top, width - left - right, height - top - bottom)
}

/**
 * Get the receiver [Component] and all its ancestors as a list ordered from the receiver component
 * to the top-most parent component.
 * @receiver the component to get all ancestors from
 * @return a list starting with the receiver then all ancestors in order
 */
val Component.allAncestors: List<Component>
    get() {
        val components = mutableListOf<Component>()
        var c : Component? = this
        // Walks parents until a null parent is reached, so the last entry is the root with no
        // parent. The list is never empty.
        while (c != null) {
            components.add(c)
            c = c.parent
        }
        return components
    }

/**
 * Remove any separator that appears at the end of the popup menu.  This API can be used
 * when searching or filtering menu items where earlier code might have added a separator
 * but later filtering could result in a separator at the end of the menu.
 */
fun JPopupMenu.removeTrailingSeparator() {
    // Holding the tree lock keeps the last-component check and the removal atomic against other
    // tree changes. Only one trailing separator is removed per call.
    synchronized(treeLock) {
        val lastComponent = components.lastOrNull()
        if (lastComponent !is JSeparator) {
            return
        }
        remove(lastComponent)
    }
}

/**
 * Add a separator as long as the menu is not empty and the last element is not already a separator.
 */
fun JPopupMenu.addNonDuplicatingSeparator() {
    synchronized(treeLock) {
        val lastComponent = components.lastOrNull()
        // An empty menu gets no separator, so a menu never starts with one.
        if (lastComponent == null || lastComponent is JSeparator) {
            return
        }
    }
    // This runs after the lock is released, so another thread could add a separator between the
    // check and the add.
    addSeparator()
}
