/*
 * Supplies the debug text the sidebar node comparator logs when two nodes tie on type, subtype and
 * compareNode.
 */
package com.pelnovia.apps.md.view.gui.sidebar

import com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode

internal class SidebarNodeListNodeComparatorCompareClosure(val left: SBTreeNode,
                                                           val right: SBTreeNode): () -> String {

    override fun invoke(): String = "Sidebar nodes '$left' and '$right' seem to be equivalent when sorting!"
}
