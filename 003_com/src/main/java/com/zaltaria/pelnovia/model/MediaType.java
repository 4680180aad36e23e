package com.zaltaria.pelnovia.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Associates an extension with a media type (pdf, png, jpg, etc.)
 */
public enum MediaType {
    
	// for choosing the MediaType given an extension, the enum with the fewest extensions will be chosen
    IMAGE("png", "jpg", "jpeg", "bmp"),
    /**
     * "pdf" is also listed under DOCUMENT_PDF, so withExtension picks that one for it.
     */
    DOCUMENT("txt", "pdf", "doc", "docx"),
    DOCUMENT_PDF("pdf"),
    
    /**
     * Only an empty extension matches this directly. Every unmatched extension also returns it.
     */
    UNKNOWN_MEDIATYPE(""),
    ;
    
    private final String[] extensions;

    private MediaType(String... extensions) {
        this.extensions = extensions;
    }
    
    /**
     * Matching is exact and case-sensitive. When several types match, the type with the fewest
     * extensions wins, so "pdf" gives DOCUMENT_PDF (1) over DOCUMENT (4).
     */
    public static MediaType withExtension(String extension) {
    	List<MediaType> matches = new ArrayList<MediaType>();
    	for(MediaType mediaType : values()) {
    		for(String ext : mediaType.extensions) {
    			if(ext.equals(extension)) {
    				matches.add(mediaType);
    			}
    		}
    	}
    	if(matches.size() > 0) {
    		// choose the media type that has the fewest file extensions
    		int minExtensionCount = Integer.MAX_VALUE;
    		int indexOfBest = 0;
    		int i=0;
    		for(MediaType mediaType : matches) {
    			int extensionsCount = mediaType.extensions.length;
    			// Strict less-than keeps the earlier declared type on a tie.
    			if(extensionsCount < minExtensionCount) {
    				minExtensionCount = extensionsCount;
    				indexOfBest = i;
    			}
    			i++;
    		}
    		return matches.get(indexOfBest);
    	}
    	return UNKNOWN_MEDIATYPE;
    }
    
    public boolean isImage() {
    	return this.equals(IMAGE);
    }
    
    public boolean isDocument() {
    	return this.equals(DOCUMENT) || this.equals(DOCUMENT_PDF);
    }
}
