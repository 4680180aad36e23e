package com.pelnovia.apps.md.controller.olb.ofx;

import java.util.Hashtable;

/**
 * Static OFX information for one OFX version: the table of known tags (name, value type, maximum
 * length, valid values and the child tags each aggregate may hold) and the meaning of the status
 * codes a server can answer with. The subclasses fill the tag table in their constructors and
 * map the status codes.
 */
public abstract class OFXInfo {
  /**
   * One shared instance per trimmed version string; "151" and "160" get separate instances of the
   * same class.
   */
  private static final Hashtable<String, OFXInfo> instances = new Hashtable<>();

  private final Hashtable<String, OFXTagInfo> tags = new Hashtable<>();

  /**
   * Returns the (shared) OFX information for the given OFX version: 103, the 1.5/1.6 versions,
   * the 2.x versions, and 102 for anything else.
   */
  public static synchronized OFXInfo getInstance(String version) {
    // Null counts as "102"; " 103 " and "103" share one instance.
    String v = version == null ? "102" : version.trim();
    OFXInfo info = instances.get(v);
    if (info == null) {
      if (v.equals("103")) {
        info = new OFXInfo103();
      } else if (v.startsWith("15") || v.startsWith("16")) {
        info = new OFXInfo151();
      } else if (v.startsWith("2")) {
        info = new OFXInfo201();
      } else {
        info = new OFXInfo102();
      }
      instances.put(v, info);
    }
    return info;
  }

  /** Registers a tag with its value type code, maximum data length and valid values (or null). */
  protected void initTag(String name, int typeCode, int maxDataLength, String[] validValues) {
    // A second registration of the same name replaces the entry, dropping the children listed for
    // it.
    tags.put(name, new OFXTagInfo(name, typeCode, validValues, maxDataLength));
  }

  /** Lists child as a valid sub tag of the already registered tag parent. */
  protected void addValidChild(String parent, String child, boolean isRequired, int maxNum) {
    OFXTagInfo info = tags.get(parent);
    if (info == null) {
      // A parent not yet registered is created so the child can be recorded; a later initTag for
      // that parent replaces this entry and its children.
      info = new OFXTagInfo(parent, 30000, null, 99999999);
      tags.put(parent, info);
    }
    info.addValidChild(child, isRequired, maxNum);
  }

  /** Returns 0 (info), 1 (warning) or 2 (error) for an OFX status code. */
  public abstract int getStatusSeverity(int code);

  /** Returns the text that goes with an OFX status code. */
  public abstract String getStatusMessage(int code);
}
