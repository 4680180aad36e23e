/*
 * A package-private, mutable pair of a key string and its value string.
 */
package com.pelnovia.apps.md.controller.io;

class KVPair {
  String key;
  String value;

  KVPair(String key, String value) {
    this.key = key;
    this.value = value;
  }

}
