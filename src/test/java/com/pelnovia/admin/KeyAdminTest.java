/*
 * Runs KeyAdmin's genkey, signfile and signmodule commands through main with the key passphrase in
 * the system property pelnovia_key_pass, then checks the output as verifies does. One test signs a
 * plain file and changes it; the other signs a module archive, pulls its meta and signature
 * entries out to files and checks both the listed digest and the signature.
 */
package com.pelnovia.admin;

import com.pelnovia.apps.md.controller.ModuleLoader;
import com.pelnovia.security.KeyUtil;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Map;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

/** KeyAdmin genkey then signfile, checked as the program checks a signed file (key table, then KeyUtil's signature). */
class KeyAdminTest {

  /**
   * Reads the public key table and the signature table, decodes the key with KeyUtil, feeds the
   * data file's bytes to the matching Signature and checks them against the hex "signature" entry.
   */
  private static boolean verifies(File pubKeyFile, File data, File sigFile) throws Exception {
    StreamTable pubInfo = new StreamTable();
    pubInfo.readFromFile(pubKeyFile);
    PublicKey pubKey = KeyUtil.decodePublicKey(pubInfo);
    StreamTable sigInfo = new StreamTable();
    sigInfo.readFromFile(sigFile);
    Signature sig = KeyUtil.getSignatureForKey(pubKey);
    sig.initVerify(pubKey);
    sig.update(Files.readAllBytes(data.toPath()));
    return sig.verify(StringUtils.decodeHex(sigInfo.getStr("signature", "")));
  }

  @Test
  void signedFileVerifiesUntilItChanges(@TempDir Path dir) throws Exception {
    File priv = dir.resolve("priv.dict").toFile(), pub = dir.resolve("pub.dict").toFile();
    File data = dir.resolve("fi.dict").toFile(), sigFile = dir.resolve("fi.sig").toFile();
    Files.writeString(data.toPath(), "{\n  \"name\" = \"Test Bank\"\n}\n");
    // The property is cleared in finally, so a failing command does not leave the passphrase set
    // for other tests.
    System.setProperty("pelnovia_key_pass", "test-pass");
    try {
      KeyAdmin.main(new String[] {"genkey", priv.getPath(), pub.getPath()});
      // The arguments are the private key file, the key version "3", the file to sign and the
      // signature file to write.
      KeyAdmin.main(new String[] {"signfile", priv.getPath(), "3", data.getPath(), sigFile.getPath()});
    } finally {
      System.clearProperty("pelnovia_key_pass");
    }

    StreamTable privInfo = new StreamTable();
    privInfo.readFromFile(priv);
    // The private key table must have no plain "key" entry.
    assertFalse(privInfo.containsKey("key"), "the private key file is stored encrypted");
    StreamTable sigInfo = new StreamTable();
    sigInfo.readFromFile(sigFile);
    assertEquals("3", sigInfo.getStr("key_version", null));
    assertEquals("SHA256", sigInfo.getStr("hash_alg", null));

    assertTrue(verifies(pub, data, sigFile));
    // Changing a single letter of the data must make the same signature fail.
    Files.writeString(data.toPath(), "{\n  \"name\" = \"Test Bonk\"\n}\n");
    assertFalse(verifies(pub, data, sigFile));
  }

  @Test
  void moduleSignedWithTheDefaultKeyVerifiesAndListsEachEntry(@TempDir Path dir) throws Exception {
    File priv = dir.resolve("priv.dict").toFile(), pub = dir.resolve("pub.dict").toFile();
    // signmodule writes the archive under the module name into the working folder, so finally
    // deletes it.
    File part = dir.resolve("hello.txt").toFile(), mxt = new File("keyadmintest.mxt");   // written to the working folder
    File meta = dir.resolve("meta.dict").toFile(), sigFile = dir.resolve("signature.dict").toFile();
    Files.writeString(part.toPath(), "hello");
    System.setProperty("pelnovia_key_pass", "test-pass");
    try {
      KeyAdmin.main(new String[] {"genkey", priv.getPath(), pub.getPath()});
      KeyAdmin.main(new String[] {"signmodule", priv.getPath(), "3", "keyadmintest", part.getPath()});
      try (ZipFile zip = new ZipFile(mxt)) {
        // The meta and signature entries are copied to files because verifies reads its tables
        // with readFromFile.
        Files.write(meta.toPath(), zip.getInputStream(zip.getEntry(ModuleLoader.getFeatureModuleMetaResource("keyadmintest"))).readAllBytes());
        Files.write(sigFile.toPath(), zip.getInputStream(zip.getEntry(ModuleLoader.getSignatureResource("keyadmintest"))).readAllBytes());
        String entry = part.getPath().substring(1);   // the entry name has no leading slash
        assertNotNull(zip.getEntry(entry));
        StreamTable metaInfo = new StreamTable();
        metaInfo.readFromFile(meta);
        assertEquals(StringUtils.encodeHex(MessageDigest.getInstance("SHA-1").digest("hello".getBytes()), false),
            String.valueOf(((Map<?, ?>) metaInfo.get("digests")).get(entry)), "the digest is listed under the entry's name");
      }
      // The signature covers the meta table; the parts are tied to it through its digests.
      assertTrue(verifies(pub, meta, sigFile));
    } finally {
      System.clearProperty("pelnovia_key_pass");
      mxt.delete();
    }
  }
}
