/*
 * Links an id to an attachment file. The id is the name of the file's parent folder, and equals
 * and hashCode use only that id.
 */
package com.pelnovia.apps.md.model;

import java.io.File;

/**
 * An attachment is somehow associated with a transaction
 */

public class Attachment {
    private final static String INVALID_ID = "-1";
    
    /**
     * Placeholder with id "-1" and a null file.
     */
    public static Attachment INVALID_ATTACHMENT = new Attachment(INVALID_ID, null);

	public static Attachment fromParentFolder(File parentFolder) {
		// Takes whichever entry listFiles returns first; File.listFiles guarantees no order.
		File attachmentFile = parentFolder.listFiles()[0];
		return new Attachment(attachmentFile);
	}

	private final String id;
	private final File attachmentFile;
	
	public Attachment(File attachmentFile) {
		this(attachmentFile.getParentFile().getName(), attachmentFile);
	}
	
	private Attachment(String id, File attachmentFile) {
		this.id = id;
		this.attachmentFile = attachmentFile;
	}
	
	public String getId() {
		return id;
	}

	public File getFile() {
		return attachmentFile;
	}
	
	public boolean equals(Object other) {
		if (other instanceof Attachment) {
			Attachment otherAttachment = (Attachment) other;
			return otherAttachment.getId().equals(id);
		}
		return false;
	}

	public int hashCode() {
	    return id.hashCode();
	}
}
