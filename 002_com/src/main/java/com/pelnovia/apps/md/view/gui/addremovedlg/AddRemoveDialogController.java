/*
 * Sits between the view and AddRemoveDialogModel, passing list moves and bulk operations straight
 * to the model. It bridges drag-and-drop by wrapping dragged items in a Transferable and unpacking
 * them on drop. Indices are positions in the displayed candidate or included list, as resolved by
 * the model.
 */
package com.pelnovia.apps.md.view.gui.addremovedlg;

import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

import javax.swing.ListModel;

class AddRemoveDialogController<T>
{
  private final AddRemoveDialogModel<T> _model;
  
  AddRemoveDialogController(AddRemoveDialogModel<T> model)
  {
    _model = model;
  }
  
  void apply()
  {
    _model.apply();
  }

  void moveToIncluded(int[] indices)
    throws Exception
  {
    _model.moveToIncluded(indices);
  }

  void moveToExcluded(int[] indices)
    throws Exception
  {
    _model.moveToExcluded(indices);
  }
  
  /**
   * Packs the items under the given included indices for a drag, with headers expanding to their
   * whole group; the model is not changed until the drop.
   */
  Transferable dragFromIncluded(int[] indices)
  {
    List<T> items = _model.dragFromIncluded(indices);
    return new ItemTransferContainer<T>(items);
  }

  Transferable dragFromExcluded(int[] indices)
  {
    List<T> items = _model.dragFromExcluded(indices);
    return new ItemTransferContainer<T>(items);
  }

  boolean dragToIncluded(Transferable data)
  {
    List<T> items = extractItemsFromTransferable(data);
    // A drop that yields no item list is rejected with false and leaves the model unchanged.
    if (items == null) return false;
    
    return _model.dragToIncluded(items);
  }

  boolean dragToExcluded(Transferable data)
  {
    List<T> items = extractItemsFromTransferable(data);
    if (items == null) return false;
    
    return _model.dragToExcluded(items);
  }

  void includeExcept(int[] indices)
    throws Exception
  {
    _model.includeExcept(indices);
  }
  
  void excludeExcept(int[] indices)
    throws Exception
  {
    _model.excludeExcept(indices);
  }
  
  void includeAll()
    throws Exception
  {
    _model.includeAll();
  }
  
  void excludeAll()
    throws Exception
  {
    _model.excludeAll();
  }
  
  ListModel getCandidateList()
  {
    return _model.getCandidateList();
  }
  
  ListModel getIncludedList()
  {
    return _model.getIncludedList();
  }

  boolean isItemSpecial(boolean isInclude, int index)
  {
    return _model.isItemSpecial(isInclude, index);
  }

  Color getSpecialColor()
  {
    return _model.getSpecialColor();
  }
  
  int getSpecialFontStyle()
  {
    return _model.getSpecialFontStyle();
  }

  @SuppressWarnings("unchecked")
  private List<T> extractItemsFromTransferable(Transferable transferData)
  {
    if (transferData == null) return null;
    
    // Its own containers are unpacked directly without a flavor lookup; any other Transferable
    // must supply a List under CUSTOM_FLAVOR.
    if (transferData instanceof ItemTransferContainer)
    {
      return ((ItemTransferContainer<T>)transferData)._data;
    }
    
    Object object;
    try
    {
      object = transferData.getTransferData(CUSTOM_FLAVOR);
    }
    catch (IOException e)
    {
      // Drag errors are printed and turned into null, which the drop methods report as false.
      System.err.println("Error in drag and drop:");
      e.printStackTrace();
      return null;
    }
    catch (UnsupportedFlavorException e)
    {
      System.err.println("Error in drag and drop:");
      e.printStackTrace();
      return null;
    }
    
    // Element types of the list are not checked; only the list type is tested before the unchecked
    // cast.
    if (object instanceof List)
    {
      return (List<T>)object;
    }
    
    return null;
  }
  
  /**
   * A JVM-local object flavor, so the list reference itself is handed over within the same virtual
   * machine rather than serialized.
   */
  static final DataFlavor CUSTOM_FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType, "Item");

  /**
   * Carries the dragged item list; getTransferData returns it for CUSTOM_FLAVOR and throws
   * UnsupportedFlavorException for any other flavor.
   */
  private class ItemTransferContainer<T>
    implements Transferable
  {
    private final List<T> _data;

    private ItemTransferContainer(List<T> items)
    {
      _data = items;
    }
    
    public DataFlavor[] getTransferDataFlavors()
    {
      return new DataFlavor[] {CUSTOM_FLAVOR, DataFlavor.stringFlavor};
    }

    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
      return CUSTOM_FLAVOR.equals(flavor);
    }

    public Object getTransferData(DataFlavor flavor)
      throws UnsupportedFlavorException, IOException
    {
      if (isDataFlavorSupported(flavor) == false)
      {
        throw new UnsupportedFlavorException(flavor);
      }
      
      return _data;
    }
  }
}
