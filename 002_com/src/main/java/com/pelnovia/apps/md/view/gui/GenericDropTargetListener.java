package com.pelnovia.apps.md.view.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Listens for drags over the delegate component and passes their outcome to it. The delegate must
 * be both a Component, for the cursor and the DropTarget, and a DropTargetDelegate, for the
 * callbacks.
 */
public class GenericDropTargetListener<T extends Component & DropTargetDelegate> implements DropTargetListener {

    /**
     * Simple <code>TransferHandler</code> which imports a single File.
     */
    class GenericTransferHandler extends TransferHandler {

        private File droppedFile;
        
        /* 
         * @see javax.swing.TransferHandler#importData(javax.swing.JComponent,
         * java.awt.datatransfer.Transferable)
         */
        public boolean importData(final JComponent comp, final Transferable aTransferable) {
            // Only the file list flavor is read, so any other kind of transfer ends in
            // UnsupportedFlavorException and returns false.
            try {
                final List<File> files = (List<File>) aTransferable.getTransferData(DataFlavor.javaFileListFlavor);

                // Keep a reference to the file dropped
                if (files != null && files.size() > 0) {
                    // Only the first file is kept. An empty or null list still returns true and
                    // leaves the previous file in place.
                    droppedFile = files.get(0);
                }
                return true;
            } catch (final UnsupportedFlavorException e) {
                e.printStackTrace();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        /* 
         * @see javax.swing.TransferHandler#canImport(javax.swing.JComponent,
         * java.awt.datatransfer.DataFlavor[])
         */
        public boolean canImport(final JComponent comp, final DataFlavor[] transferFlavors) {
            // Accepts every flavor here. Whether the data can really be read is decided only when
            // importData runs.
            return true;
        }
    }
    
    /**
     * Sentinel passed to the delegate when the transfer yields no file list. Compare by reference,
     * since any File built from "" equals it.
     */
    public static final File INVALID_FILE = new File(""); 

    private static final int STRING_CLASS = 0;
    private static final int LIST_CLASS = 1;
    private static final int URL_CLASS = 2;
    /**
     * Indexed by the three class constants above. A drag is accepted if any of its flavors has one
     * of these representation classes.
     */
    private final Class acceptableClass[] = new Class[3]; 

    private final DropTarget dropTarget;
    private final T delegate;

    // Drop handler
    private TransferHandler transferHandler;
    
    public GenericDropTargetListener(final T delegateComponent) {
        
        delegate = delegateComponent;     
        
        acceptableClass[STRING_CLASS] = String.class;
        acceptableClass[LIST_CLASS] = List.class;
        acceptableClass[URL_CLASS] = URL.class;

        // The final argument makes the target active at once. Passing this registers the listener,
        // so events can arrive before the transfer handler below is set.
        dropTarget = new DropTarget(delegateComponent, DnDConstants.ACTION_COPY_OR_MOVE, this, true, null);
        transferHandler = new GenericTransferHandler();
    }
    
    public DropTarget getDropTarget() {
        return dropTarget;
    }
    
    public TransferHandler getTransferHandler() {
        return transferHandler; 
    }
    
    private boolean isAcceptableTransferType(final DropTargetDragEvent dtde) {
        
        boolean isAcceptableType = false;
        
        // Get the list of usable flavors for the current drag operation.
        final DataFlavor fl[] = dtde.getCurrentDataFlavors();

        // Try every Flavor for an acceptable Class that we can transfer.
        for (int i = 0; ((i < fl.length) && !isAcceptableType); i++) {
            // Matching is exact on the representation class, so a flavor whose class is a List
            // implementation such as ArrayList does not count as List.
            Class dataClass = fl[i].getRepresentationClass();
            if (acceptableClass[STRING_CLASS].equals(dataClass)
                || acceptableClass[LIST_CLASS].equals(dataClass) 
                || acceptableClass[URL_CLASS].equals(dataClass)) {
                isAcceptableType = true;
            }
        }

        return isAcceptableType;
    }
    
    /**
    * 
    * Writes an appropriate reject or accept response, depending on whether
    * the drop is valid or not.
    *
    * @param dtde the DropTargetDragEvent for the drag-over.
    */
    private boolean acceptOrRejectDrag(DropTargetDragEvent dtde) {
        // A drag with no usable flavor gets neither acceptDrag nor rejectDrag here, so its state
        // stays whatever the drag system last had.
        if (!isAcceptableTransferType(dtde)) {
            return false;
        }
        
        // Get all operations that the drop site offers.
        boolean acceptedDrag = false;
        int dropAction = dtde.getDropAction();
        int sourceActions = dtde.getSourceActions();

        // Check if the Drag'n'Drop operation is allowed either on the drop site or the drag source.
        if ( ( (sourceActions & DnDConstants.ACTION_COPY_OR_MOVE) != 0) &&
            ( (dropAction & DnDConstants.ACTION_COPY_OR_MOVE) != 0)) {
            // The user's chosen action is echoed back rather than narrowed. Both sides only need
            // to share copy or move.
            dtde.acceptDrag(dropAction);
            acceptedDrag = true;
        }
        else {
            dtde.rejectDrag();
            acceptedDrag = false;
        }

        return acceptedDrag;
    }
    
    private File getFileFromTransferable(final Transferable transferable) throws IOException, UnsupportedFlavorException {
        
        // Get file list
        @SuppressWarnings("unchecked")
        final List<File> fileList = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
        // A non-empty list is assumed. An empty list throws IndexOutOfBoundsException, and drop()
        // catches it as a failed drop.
        if (fileList != null) {
            // Get the first file only.
            final File droppedFile = fileList.get(0);
            return droppedFile;
        } else {
            // A null list is not an error here; the caller still receives INVALID_FILE.
            System.out.println("Transfer data is null. It shouldn't be !");
        }

        return INVALID_FILE;
    }
    
    private boolean dropComponent( final Transferable transferable) throws IOException, UnsupportedFlavorException{
         
        // Flavor and IO failures propagate so that drop() can report dropComplete(false).
        final File droppedFile = getFileFromTransferable(transferable);
        
        // Signal to the delegate that an object has been dropped.
        delegate.droppedFile(droppedFile);
        
        // Reports success once the delegate returns, whatever it did with the file, including
        // INVALID_FILE.
        return true;
   }
    
    /**
     * 
     * Sets the cursor for the Drop operation. This is the icon that is
     * visible next to the cursor while dragging.
     * 
     * @param dtde
     */
    private void setCursorForDropEvent(DropTargetDragEvent dtde) {
        DropTargetContext context = dtde.getDropTargetContext();
        context.getComponent();
        int dropAction = dtde.getDropAction();

        // Both branches test the same condition, so the move cursor is never chosen. Any action
        // without the copy bit gets the copy cursor, and a copy action gets the default cursor.
        if ( (dropAction & DnDConstants.ACTION_COPY) == 0) {
            delegate.setCursor(DragSource.DefaultCopyDrop);
        } else if ( (dropAction & DnDConstants.ACTION_COPY) == 0) {
            delegate.setCursor(DragSource.DefaultMoveDrop);
        } else {
            delegate.setCursor(Cursor.getDefaultCursor());
        }

    }
    
    private void resetCursor( final DropTargetContext context) {
        context.getComponent();
        delegate.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * 
     * Called while a drag operation is ongoing, when the mouse pointer enters
     * the operable part of the drop site for the DropTarget registered with
     * this listener.
     * 
     * @param dtde the DropTargetDragEvent.
     */
    public void dragEnter(final DropTargetDragEvent dtde) {
        // Check if the data can be imported into this panel and post
        // an accept/reject message.
        boolean dragAccepted = acceptOrRejectDrag(dtde);
        // The delegate hears dragEntered only for accepted drags, but dragExit always calls
        // dragExited, so the delegate can see an exit with no matching enter.
        if (dragAccepted) {
            ((DropTargetDelegate) delegate).dragEntered();
        }
    }

    /**
     * 
     * Called when a drag operation is ongoing, while the mouse pointer is still
     * over the operable part of the drop site for the DropTarget registered
     * with this listener.
     * 
     * @param dtde the DropTargetDragEvent.
     */
    public void dragOver(final DropTargetDragEvent dtde) {
        // Check if the data can be imported into this panel and post
        // an accept/reject message.
    	boolean dragAccepted = acceptOrRejectDrag(dtde);
        if (dragAccepted) {
            // The cursor and the delegate are updated on every accepted drag-over event, not just
            // once at entry.
            setCursorForDropEvent(dtde);
            // Signal to the delegate that an object is being dragged over.
           ( (DropTargetDelegate) delegate).dragOver(dtde.getLocation());
        }
    }

    /**
     * 
     * Called if the user has modified the current drop gesture.
     * 
     * @param dtde the DropTargetDragEvent.
     */
    public void dropActionChanged(final DropTargetDragEvent dtde) {
        // Check if the data can be imported into this panel and post
        // an accept/reject message.
        boolean dragAccepted = acceptOrRejectDrag(dtde);
        if (dragAccepted) {
            setCursorForDropEvent(dtde);
        } else {
            // A rejected change of action restores the normal cursor instead of leaving the drop
            // cursor from the previous action.
            resetCursor(dtde.getDropTargetContext());
        }
    }

    /**
     * 
     * Called while a drag operation is ongoing, when the mouse pointer has
     * exited the operable part of the drop site for the DropTarget registered
     * with this listener.
     * 
     * @param dte the DropTargetEvent.
     */
    public void dragExit(final DropTargetEvent dte) {
        resetCursor(dte.getDropTargetContext());
        ((DropTargetDelegate) delegate).dragExited();
    }

    /**
     * 
     * Called when the drag operation has terminated with a drop on the operable
     * part of the drop site for the DropTarget registered with this listener.
     * 
     * @param dtde The DropTargetDropEvent.
     */
    public void drop(final DropTargetDropEvent dtde) {
        // Only the action is checked here; flavors were filtered during the drag, so a drop that
        // still lacks a file list fails in the try block.
        if ( (dtde.getDropAction() & DnDConstants.ACTION_COPY_OR_MOVE) != 0) {
            
            // Accept the drop and get the transfer data.
            dtde.acceptDrop(dtde.getDropAction());

            // Get the transfer data and drop it
            final Transferable transferable = dtde.getTransferable();

            try { 
                // dropComplete must follow acceptDrop on every path, which is why the catch block
                // reports false rather than rethrowing.
                dtde.dropComplete(dropComponent(transferable));
            } catch (Exception e) {
                e.printStackTrace(System.out);
                dtde.dropComplete(false);
            }
        } else {
            dtde.rejectDrop();
        }

        // Runs after accept and after reject, so the cursor is always restored once the gesture
        // ends.
        resetCursor(dtde.getDropTargetContext());
    }

    
}
