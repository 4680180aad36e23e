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
  void catalogueEntryFieldsAndTheirDefaults() throws Exception {
    ModuleMetaData m = read("{\"id\" = \"hello_python\" \"module_name\" = \"Hello Python\" \"module_desc\" = \"Says hello\""
                            + " \"extension_type\" = \"python\" \"module_build\" = \"3\" \"minbuild\" = \"1000\""
                            + " \"module_url\" = \"http://127.0.0.1:8478/mxt/hello_python.mxt\"}");
    assertEquals("hello_python", m.getModuleID());
    assertEquals("Hello Python", m.getModuleName());
    assertEquals("Says hello", m.getDescription());
    assertEquals("python", m.getExtensionType());
    assertEquals(3, m.getBuild());
    assertEquals(1000, m.getMinimumSupportedBuild());
    assertEquals(9999999, m.getMaximumSupportedBuild());
    assertEquals("http://127.0.0.1:8478/mxt/hello_python.mxt", m.getModuleDownloadURL());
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
