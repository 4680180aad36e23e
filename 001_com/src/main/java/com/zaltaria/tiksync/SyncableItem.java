package com.zaltaria.tiksync;

/**
 * An object whose state is kept in a {@link SyncRecord} and travels through the sync journal:
 * the document hands incoming records to {@link #itemWasUpdated} and collects outgoing ones
 * through {@link #itemWillSync}.
 */
public interface SyncableItem {
  /** @return the item's unique ID */
  String getUUID();

  /** @return the type name stored under "obj_type" */
  String getSyncItemType();

  /** @return the time of the item's last change */
  long getSyncTimestamp();

  /** Replaces the item's state with the incoming record. */
  void itemWasUpdated(SyncRecord syncInfo);

  /** Writes the item's state into the outgoing record. */
  void itemWillSync(SyncRecord syncInfo);
}
