/*
 * A DefaultTreeModel rooted at a header node; the false argument makes any node without children a
 * leaf.
 */
package com.pelnovia.apps.md.view.gui.sidebar;

import com.pelnovia.apps.md.view.gui.sidebar.nodes.HeaderNode;

import javax.swing.tree.DefaultTreeModel;

public class SideBarTreeModel extends DefaultTreeModel {

    public SideBarTreeModel(HeaderNode root) {
        super(root, false);
    }

}
