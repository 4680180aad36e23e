/*
 * Reads meta_info.dict text into a StreamTable wrapped by ModuleMetaData, then checks its
 * precedence and defaults: name over module_name, java without extension_type, unknown without an
 * id, and maxbuild as an int.
 */
package com.pelnovia.apps.md.controller;

import com.zaltaria.util.StreamTable;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** An extension's meta_info.dict as the catalogue lists it and the extension manager reads it. */
class ModuleMetaDataTest {

  private static ModuleMetaData read(String text) throws Exception {
    StreamTable t = new StreamTable();
    t.readFrom(text);
    return new ModuleMetaData(t);
  }

  @Test
  void nameWinsOverModuleNameAndAnEntryWithoutTypeIsJava() throws Exception {
    ModuleMetaData m = read("{\"name\" = \"Shown\" \"module_name\" = \"Old\" \"maxbuild\" = \"5000\"}");
    assertEquals("Shown", m.getModuleName());
    assertEquals("java", m.getExtensionType());
    assertEquals("unknown", m.getModuleID());
    assertEquals(5000, m.getMaximumSupportedBuild());
  }
}
