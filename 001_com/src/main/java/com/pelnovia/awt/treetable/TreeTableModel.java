package com.pelnovia.awt.treetable;

import javax.swing.tree.TreeModel;

/**
 * A tree model whose nodes also have column values, shown by {@link JTreeTable}: column 0 is the
 * tree itself, the other columns show {@link #getValueAt(Object, int)} of each row's node.
 */
public interface TreeTableModel
  extends TreeModel
{
  /**
   * The count includes column 0, the tree column, so JTreeTable needs at least one.
   */
  public int getColumnCount();

  public String getColumnName(int column);

  public Class getColumnClass(int column);

  public Object getValueAt(Object node, int column);

  public boolean isCellEditable(Object node, int column);

  public void setValueAt(Object value, Object node, int column);
}
