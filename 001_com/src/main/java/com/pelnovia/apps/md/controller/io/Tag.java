/*
 * Holds one key and value, both final and set only by the constructor.
 */
package com.pelnovia.apps.md.controller.io;

/**
 * One key/value entry of a TagSet.
 */
public final class Tag {
  final String key;
  final String value;

  public Tag(String key, String value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() { return key; }

  public String getValue() { return value; }

  /**
   * Makes a new Tag that shares the same two strings.
   */
  public Tag duplicate() { return new Tag(key, value); }
}
