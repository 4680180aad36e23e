package com.pelnovia.admin;

import com.pelnovia.security.KeyUtil;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.security.Signature;

import static org.junit.jupiter.api.Assertions.*;

/** KeyAdmin genkey then signfile, checked as the program checks a signed file (key table, then KeyUtil's signature). */
class KeyAdminTest {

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
    System.setProperty("pelnovia_key_pass", "test-pass");
    try {
      KeyAdmin.main(new String[] {"genkey", priv.getPath(), pub.getPath()});
      KeyAdmin.main(new String[] {"signfile", priv.getPath(), "3", data.getPath(), sigFile.getPath()});
    } finally {
      System.clearProperty("pelnovia_key_pass");
    }

    StreamTable privInfo = new StreamTable();
    privInfo.readFromFile(priv);
    assertFalse(privInfo.containsKey("key"), "the private key file is stored encrypted");
    StreamTable sigInfo = new StreamTable();
    sigInfo.readFromFile(sigFile);
    assertEquals("3", sigInfo.getStr("key_version", null));
    assertEquals("SHA256", sigInfo.getStr("hash_alg", null));

    assertTrue(verifies(pub, data, sigFile));
    Files.writeString(data.toPath(), "{\n  \"name\" = \"Test Bonk\"\n}\n");
    assertFalse(verifies(pub, data, sigFile));
  }
}
