package com.pelnovia.awt.treetable;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A table whose first column is a tree: each table row is one visible row of the tree, and the
 * other columns show the row's node values from the {@link TreeTableModel}. Clicking left of a
 * node's label in the first column (on its expand handle) opens or closes it.
 */
public class JTreeTable
  extends JTable
{
  private final TreeTableCellRenderer tree;

  public JTreeTable(TreeTableModel model) {
    tree = new TreeTableCellRenderer(model);
    // The tree must exist before setModel because Adapter listens to it. Column 0 exists only
    // after setModel has built the columns.
    setModel(new Adapter(model, tree));
    tree.setRootVisible(true);
    tree.setShowsRootHandles(true);
    // Tree rows and table rows must have the same height, or the offset in paint would show the
    // wrong row.
    tree.setRowHeight(getRowHeight());
    getColumnModel().getColumn(0).setCellRenderer(tree);
    setShowGrid(false);

    addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        int row = rowAtPoint(e.getPoint());
        if (row < 0 || columnAtPoint(e.getPoint()) != 0 || !SwingUtilities.isLeftMouseButton(e)) return;
        Rectangle cell = getCellRect(row, 0, true);
        Rectangle node = tree.getRowBounds(row);
        // node.x is in tree coordinates, so the click is taken relative to the cell. Anything left
        // of the node's bounds counts as the expand handle.
        if (node != null && e.getX() - cell.x < node.x) {
          // Expanding fires the tree expansion listener in Adapter, which refreshes the table
          // rows.
          if (tree.isExpanded(row)) tree.collapseRow(row);
          else tree.expandRow(row);
        }
      }
    });
  }

  /** The tree drawn in the first column (for its renderer and display settings). */
  public JTree getTreePart() {
    return tree;
  }

  @Override
  public void setRowHeight(int rowHeight) {
    super.setRowHeight(rowHeight);
    // Null while the JTable constructor sets its default row height, before the field is assigned.
    if (tree != null) tree.setRowHeight(rowHeight);
  }

  /** Paints the row of the tree that belongs to the table row being rendered. */
  private class TreeTableCellRenderer
    extends JTree
    implements TableCellRenderer
  {
    private int visibleRow;

    TreeTableCellRenderer(TreeTableModel model) {
      super(model);
    }

    @Override
    public void setBounds(int x, int y, int w, int h) {
      // Laid out at y 0 and as tall as the whole table, so every tree row has its place; paint
      // then shifts to the row it needs.
      super.setBounds(x, 0, w, JTreeTable.this.getHeight());
    }

    @Override
    public void paint(Graphics g) {
      // Moves the wanted row to the top of the cell; the cell's clip hides the other rows.
      g.translate(0, -visibleRow * getRowHeight());
      super.paint(g);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column) {
      setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
      // One tree serves every cell, and paint uses the row set by the last call.
      visibleRow = row;
      return this;
    }
  }

  /** Presents the visible rows of the tree as table rows. */
  private static class Adapter
    extends AbstractTableModel
  {
    private final TreeTableModel model;
    private final JTree tree;

    Adapter(TreeTableModel model, JTree tree) {
      this.model = model;
      this.tree = tree;
      tree.addTreeExpansionListener(new TreeExpansionListener() {
        public void treeExpanded(TreeExpansionEvent e) { fireTableDataChanged(); }
        public void treeCollapsed(TreeExpansionEvent e) { fireTableDataChanged(); }
      });
      model.addTreeModelListener(new TreeModelListener() {
        public void treeNodesChanged(TreeModelEvent e) { later(); }
        public void treeNodesInserted(TreeModelEvent e) { later(); }
        public void treeNodesRemoved(TreeModelEvent e) { later(); }
        public void treeStructureChanged(TreeModelEvent e) { later(); }
      });
    }

    /** The tree updates its rows on the same event; the table follows after it. */
    private void later() {
      // Deferred so the table reads the row count after the tree has handled the same change.
      SwingUtilities.invokeLater(this::fireTableDataChanged);
    }

    private Object nodeForRow(int row) {
      TreePath path = tree.getPathForRow(row);
      // Null for a row the tree no longer has, such as one asked for before the deferred refresh.
      return path == null ? null : path.getLastPathComponent();
    }

    public int getRowCount() {
      return tree.getRowCount();
    }

    public int getColumnCount() {
      return model.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
      return model.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
      return model.getColumnClass(column);
    }

    public Object getValueAt(int row, int column) {
      Object node = nodeForRow(row);
      return node == null ? null : model.getValueAt(node, column);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
      Object node = nodeForRow(row);
      // Column 0 is the tree and is never edited through the table.
      return column != 0 && node != null && model.isCellEditable(node, column);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
      Object node = nodeForRow(row);
      if (node != null) model.setValueAt(value, node, column);
    }
  }
}
