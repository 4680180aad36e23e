package com.pelnovia.apps.md.view.gui.sidebar

/*************************************************************************\
* Types of possible JList models for the sidebar menu.
\*************************************************************************/
enum class NodeListType {
    /**
     * allPossibleItems lists every item that can be placed in the sidebar; currentItems lists only
     * those shown now.
     */
    allPossibleItems, currentItems
}
