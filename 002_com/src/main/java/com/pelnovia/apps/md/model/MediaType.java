package com.pelnovia.apps.md.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The type (image or document) of an attachable file.
 */
public enum MediaType {
  IMAGE("png", "jpg", "jpeg", "bmp"),
  DOCUMENT("txt", "pdf", "doc", "docx"),
  /**
   * "pdf" is also listed under DOCUMENT. withExtension resolves it to this type because this type
   * lists fewer extensions.
   */
  DOCUMENT_PDF("pdf"),
  UNKNOWN_MEDIATYPE("")
  ;

  private final String[] extensions;

  private MediaType(String ... extensions) {
    this.extensions = extensions;
  }

  /**
   * Looks up the matching media type based on the given file extension.
   * <p>
   * If no matching type can be found, returns {@link #UNKNOWN_MEDIATYPE}.
   * <p>
   * If multiple types have the given extension, the type with the most specific classification returns;
   * that is, the type with the same extension that bears the smallest number of supported
   * extensions.
   *
   * @param fileExtension the file extension.
   * @return the type, or UNKNOWN_MEDIATYPE.
   */
  public static MediaType withExtension(String fileExtension) {
    List<MediaType> matches = new ArrayList<MediaType>();
    for (MediaType mediaType : values()) {
      for (String extension : mediaType.extensions) {
        // The match is exact and case-sensitive, so "PDF" finds nothing. A null extension matches
        // nothing and yields UNKNOWN_MEDIATYPE.
        if (extension.equals(fileExtension)) {
          matches.add(mediaType);
        }
      }
    }
    if (matches.size() > 0) {
      int minExtensionCount = Integer.MAX_VALUE, extensionIndex = 0, currentIdx = 0;
      for (MediaType mediaType : matches) {
        final int extensionsCount = mediaType.extensions.length;
        // On a tie, strict less-than keeps the earliest declared type.
        if (extensionsCount < minExtensionCount) {
          minExtensionCount = extensionsCount;
          extensionIndex = currentIdx;
        }
        currentIdx++;
      }
      return matches.get(extensionIndex);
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
