/*
 * Stores string key/value tags in an array whose length can exceed the number in use, and offers
 * typed getters that return the caller's default when a key is absent or its value fails to parse.
 * Keys stay unique: setTag replaces an existing entry in place and appends only for a new key.
 * Every public method is synchronized on the instance, so one call's change is complete before
 * another call reads the set.
 */
package com.pelnovia.apps.md.controller.io;

public final class TagSet {

  private Tag[] tags = null;
  /**
   * Number of array slots in use; lookups, removal and duplication ignore slots at or beyond it.
   */
  private int numTags;

  /**
   * The given array becomes the store itself, and every one of its slots counts as a tag.
   */
  public TagSet(Tag[] tags) {
    this.tags = tags;
    this.numTags = tags.length;
  }

  public TagSet() {
    this.numTags = 0;
  }

  public synchronized void clear() {
    this.numTags = 0;
    tags = null;
  }

  /**
   * Removal shifts the later tags down one place. With 5 tags, removing index 1 copies the 3 tags
   * at 2 to 4 into 1 to 3, leaving 4. A key that is not present changes nothing.
   */
  public synchronized void removeTag(String key) {
    int index = getTagIndex(key);
    if(index >= 0) {
      int j = this.numTags-index-1;
      System.arraycopy(tags, index+1, tags, index, j);
      this.numTags--;
    }
  }

  public synchronized int getIntTag(String key, int defaultVal) {
    String val = getTag(key);
    if(val == null)
      return defaultVal;
    try {
      return Integer.parseInt(val);
    } catch(Exception e) {
      return defaultVal;
    }
  }

  public synchronized double getDoubleTag(String key, double defaultVal) {
    String val = getTag(key);
    if(val == null)
      return defaultVal;
    try {
      return Double.valueOf(val).doubleValue();
    } catch(Exception e) {
      return defaultVal;
    }
  }

  /**
   * A value is true when it starts with y or Y; setTag(String, boolean) writes "y" or "n" to
   * match.
   */
  public synchronized boolean getBooleanTag(String key, boolean defaultVal) {
    String val = getTag(key);
    if (val == null) return defaultVal;
    return (val.startsWith("y") || val.startsWith("Y"));
  }

  public synchronized long getLongTag(String key, long defaultVal) {
    String val = getTag(key);
    if(val == null) return defaultVal;
    try {
      return Long.parseLong(val);
    } catch(Exception e) {
      return defaultVal;
    }
  }

  public synchronized String getTag(String key) {
    if (this.tags == null) return null;
    for (int i=0; i<this.numTags; i++) {
      if(tags[i].key.compareTo(key) == 0)
        return tags[i].value;
    }
    return null;
  }

  /**
   * A set that was cleared, or built with no array, reports 0.
   */
  public synchronized int getTagCount() {
	return this.tags == null ? 0 : this.numTags;
  }
  
  public synchronized Tag getTagAt(int i) {
    return this.tags[i];
  }

  private int getTagIndex(String key) {
    if(this.tags == null) return -1;
    for (int i=0; i<this.numTags; i++) {
      if(this.tags[i].key.equals(key))
        return i;
    }
    return -1;
  }

  /**
   * A null store becomes a one-element array. When the array is full, a new key grows it by four
   * slots, so a full array of length 1 becomes length 5.
   */
  public synchronized void setTag(String key, String value) {
    if (this.tags==null) {
      this.tags = new Tag[]{new Tag(key, value)};
      this.numTags=1;
    } else {
      int idx = getTagIndex(key);
      if(idx<0) {
        if(this.numTags >= this.tags.length) {
          Tag[] nt = new Tag[this.tags.length+4];
          System.arraycopy(this.tags, 0, nt, 0, this.tags.length);
          this.tags = nt;
        }
        this.tags[this.numTags++] = new Tag(key, value);
      } else {
        this.tags[idx] = new Tag(key, value);
      }
    }
  }

  public synchronized void setTag(String key, boolean value) {
    setTag(key, (value ? "y" : "n"));
  }

  /**
   * Only the slots in use are copied, each through Tag.duplicate, so the copy's array is exactly
   * full.
   */
  public synchronized TagSet duplicate() {
    Tag[] newTags = new Tag[this.numTags];
    for(int i=0; i<newTags.length; i++)
      newTags[i] = tags[i].duplicate();

    return new TagSet(newTags);
  }

  @Override
  public synchronized String toString() {
    StringBuffer sb = new StringBuffer("tags: ");
    for(int i=0; i<this.numTags; i++) {
      if(i != 0) sb.append(", ");
      sb.append(this.tags[i].key);
      sb.append('=');
      sb.append(this.tags[i].value);
    }
    return sb.toString();
  }
}
