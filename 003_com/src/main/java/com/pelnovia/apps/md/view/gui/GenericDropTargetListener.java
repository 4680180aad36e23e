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
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Forwards file drags and drops to a component that is also a DropTargetDelegate. The drop target
 * is registered in the constructor, so creating this listener is enough to make the component a
 * drop target.
 */
public class GenericDropTargetListener<T extends Component & DropTargetDelegate> implements DropTargetListener {
	
	/**
	 * Keeps the last non-empty file list that was imported. Nothing in this class reads
	 * droppedFiles.
	 */
	class GenericTransferHandler extends TransferHandler {

		private List<File> droppedFiles;
		
		public boolean importData(JComponent comp, Transferable aTransferable) {
			
	        try {
	            List<File> files = (List<File>) aTransferable.getTransferData(DataFlavor.javaFileListFlavor);

	            // An empty or null list leaves the previously stored files in place. The import is
	            // still reported as successful.
	            if(files != null && files.size() > 0) {
	                droppedFiles = files;
	            }

	        }
	        catch (UnsupportedFlavorException | IOException e) {
	            e.printStackTrace();
	            return false;
	        }
	        
	        return true;
	    }
 
	    public boolean canImport(JComponent comp, DataFlavor [] transferFlavors) {
	    	return true;
	    }
		
	}
	
    /**
     * Holds the empty path.
     */
    public static final File INVALID_FILE = new File("");
    
    
    // data types that may be dropped
	private static final int STRING_CLASS = 0;
	private static final int LIST_CLASS   = 1;
	private static final int URL_CLASS    = 2;
	/**
	 * Indexed by the *_CLASS constants. The drag is accepted if any offered flavour represents one
	 * of these classes.
	 */
	private final Class[]  acceptableClass = new Class[3];
	
	private final DropTarget dropTarget;
	private final T delegate;
	private TransferHandler transferHandler;

	/********************************************************************************************
	 * Constructor
	 */
	public GenericDropTargetListener(T delegateComponent) {
		delegate = delegateComponent;
		
		// populate list of acceptable data types
		acceptableClass[STRING_CLASS] = String.class;
		acceptableClass[LIST_CLASS]   = List.class;
		acceptableClass[URL_CLASS]    = URL.class;
		
		// The final true makes the target active from the start. Only copy or move actions are
		// allowed.
		dropTarget = new DropTarget(delegateComponent, DnDConstants.ACTION_COPY_OR_MOVE, this, true, null);
		
		transferHandler = new GenericTransferHandler();
	}
	
	/********************************************************************************************
	 * Getters / Setters
	 */
	public DropTarget getDropTarget() {
		return dropTarget;
	}
	
	public TransferHandler getTransferHandler() {
		return transferHandler;
	}
	
	/**
	 * Find out if it is OK to accept the currently dragged element based on the element's
	 * data formats
	 * 
	 * @param dtde
	 * 			DropTargetDragEvent
	 * @return
	 * 			true if OK to accept
	 */
	private boolean isAcceptableTransferType(final DropTargetDragEvent dtde) {
		boolean isAcceptableType = false;
		final DataFlavor[] fl = dtde.getCurrentDataFlavors();	
		// Stops at the first flavour whose representation class matches one of the accepted
		// classes.
		for(int i=0; (i<fl.length) && !isAcceptableType; i++) {
			final Class dataClass = fl[i].getRepresentationClass();
			if (acceptableClass[0].equals(dataClass) || acceptableClass[1].equals(dataClass)
                    || acceptableClass[2].equals(dataClass))
				isAcceptableType = true;
		}
		return isAcceptableType;
	}
		
	/**
	 * Check to see if we can accept the dragged data type 
	 * 
	 * @param dtde
	 *			DropTargetDragEvent which contains drag information
	 */
	private boolean acceptOrRejectDrag(final DropTargetDragEvent dtde) {		
		if (!isAcceptableTransferType(dtde)) { 
			return false;
		}
		
		boolean acceptedDrag = false;
		
		// Get the desired drop action for the drop target in the case of a drop
	    final int dropAction = dtde.getDropAction();
	    
	    // Get the action(s) on which the source agreed during the drag
	    final int sourceActions = dtde.getSourceActions();

	    // if the actions are compatible...
	    if( (sourceActions & DnDConstants.ACTION_COPY_OR_MOVE) != 0 &&
	    		(dropAction & DnDConstants.ACTION_COPY_OR_MOVE) != 0) {
	    	dtde.acceptDrag(dropAction);
	    	acceptedDrag = true;
	    } else {
	    	dtde.rejectDrag();
	    }
	    
	    return acceptedDrag;
	}
	
	/** 
	 * Refactored out the extraction of File objects from the Transferable
	 */
	private List<File> getFilesFromTransferable(final Transferable transferable) throws IOException, UnsupportedFlavorException {
		
		/*
		 * The request here for the data structure associated with the DataFlavor
		 * gets some variant of an underlying Java type.  In this case, the underlying
		 * Java type is java.util.List
		 * 
		 * The cast to List is unchecked, as nothing verifies that the
		 * underlying data type is actually a List<File>, which is the format of this 
		 * DataFlavor.
		 */
		List files = (List) transferable.getTransferData(DataFlavor.javaFileListFlavor);

        // An empty list is returned instead of null, so the delegate never receives null.
        if(files != null) {
            return files;
        } else {
            return new ArrayList<>();
        }
	}
	
	
	/**
	 * Hand the files dropped on the component to the delegate.
	 * 
	 * @param t
	 * 			Transferable associated with the dropped element
	 * @return
	 * 			true once the files have been handed over
	 */
	private boolean dropComponent(final Transferable t) throws IOException, UnsupportedFlavorException {
		// Asks for the file-list flavour only. A drag that offered only a String or URL passes the
		// drag checks but throws here, and the drop then completes as failed.
		final List files = getFilesFromTransferable(t);
		
		delegate.droppedFiles(files);
		
		return true;
	}
	
	private void resetCursor(final DropTargetContext context) {
		final Component n = context.getComponent();
		// Sets the delegate's cursor, not the cursor of the context component.
		delegate.setCursor(Cursor.getDefaultCursor());	
	}
	
	/**
	 * Based on the possibly combined drop actions sounded at us (ACTION_COPY, ACTION_MOVE),
	 * set the cursor of the component to which the mouse is hovering
	 * 
	 * @param dtde
	 * 			DropTargetDragEvent which contains the possible drop actions associated with a drag
	 */
	private void setCursorForDropEvent(final DropTargetDragEvent dtde) {
		final DropTargetContext context = dtde.getDropTargetContext();
		final Component n = context.getComponent();
		
		final int dropAction = dtde.getDropAction();
	    // Copy takes priority when the action has both the copy and move bits set.
	    if((dropAction & DnDConstants.ACTION_COPY) != 0) {
	    	delegate.setCursor(DragSource.DefaultCopyDrop);
	    } else if((dropAction & DnDConstants.ACTION_MOVE) != 0) {
	    	delegate.setCursor(DragSource.DefaultMoveDrop);
	    } else 
	    	delegate.setCursor(Cursor.getDefaultCursor());	
	}

	public void dragEnter(final DropTargetDragEvent dtde) {
		// check to see if we can support any drop argument
		final boolean dragAccepted = acceptOrRejectDrag(dtde);
		// dragEntered is called only for an accepted drag, but dragExited is always called. The
		// delegate must handle an exit without a matching enter.
		if(dragAccepted) {
			((DropTargetDelegate) delegate).dragEntered();
		}
	}
	
	public void dragOver(final DropTargetDragEvent dtde) {
		final boolean dragAccepted = acceptOrRejectDrag(dtde);
		if (dragAccepted) {
			setCursorForDropEvent(dtde);
			
			((DropTargetDelegate) delegate).dragOver(dtde.getLocation());
		}
	}
	
	public void dropActionChanged(DropTargetDragEvent dtde) {
		// check to see if we can support any drop argument
		final boolean dragAccepted = acceptOrRejectDrag( dtde);
		if(dragAccepted) {
			setCursorForDropEvent(dtde);
		} else {
			resetCursor(dtde.getDropTargetContext());
		}
	}
	
	public void dragExit(final DropTargetEvent dte) {
		resetCursor(dte.getDropTargetContext());
		((DropTargetDelegate) delegate).dragExited();
	}
	
	/**
	 * Hands the dropped files to the delegate if the drop action is copy or move.
	 */
	public void drop(final DropTargetDropEvent dtde) {
		// check to see that we can drop anything
		if( (dtde.getDropAction() & DnDConstants.ACTION_COPY_OR_MOVE) != 0) {
			// acceptDrop must be called before getTransferable data is read. Without it, the
			// transfer data is not available on many platforms.
			dtde.acceptDrop(dtde.getDropAction());
			final Transferable transferable = dtde.getTransferable();
			try {
				// Any exception, including an unchecked one from the delegate, is reported as a
				// failed drop rather than passed on.
				dtde.dropComplete( dropComponent(transferable) );
			} catch(Exception e) {
				e.printStackTrace(System.out);
				dtde.dropComplete(false);
			}
		} else {
			dtde.rejectDrop();
		}
		
		// The cursor is reset on every path, whether the drop was accepted, failed or rejected.
		resetCursor(dtde.getDropTargetContext());
	}
	
}
