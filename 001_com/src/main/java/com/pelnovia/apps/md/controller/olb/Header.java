package com.pelnovia.apps.md.controller.olb;

/**
 * One HTTP header line: a name and its value. Headers lists them in the order they were sent or
 * received; the value can be changed in place (cookie values are appended).
 */
public class Header {
  public String name;
  public String value;

  public Header(String name, String value) {
    this.name = name;
    this.value = value;
  }

  @Override
  public String toString() {
    return name + ": " + value;
  }
}
