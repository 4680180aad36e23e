package com.pelnovia.apps.md.controller.sync;

import com.zaltaria.tiksync.SyncRecord;
import okio.Buffer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/** A sync folder on disk behind the passphrase cipher: what is written reads back, and another passphrase is refused. */
class EncryptedSyncFolderTest {

  /** The check a joining copy makes on the folder's key test file before it accepts a passphrase. */
  private static boolean passphraseOpens(byte[] keyTestBytes, String passphrase) {
    try {
      SyncRecord keyTest = new SyncRecord();
      return keyTest.readSet(new ByteArrayInputStream(MDSyncCipher.decryptBytes(keyTestBytes, passphrase)))
          && "Hello, how are you?".equals(keyTest.getString("test", "monkeys"));
    } catch (Exception e) {
      return false;
    }
  }

  @Test
  void writtenFilesAreEncryptedReadBackAndRefuseAnotherPassphrase(@TempDir File shared) throws Exception {
    EncryptedSyncFolder folder = new EncryptedSyncFolder(new GenericFSSyncFolder("shared_folder", shared),
        MDSyncCipher.getSyncCipher("right horse"));
    folder.setSubpath("book-1");
    SyncRecord keyTest = new SyncRecord();
    keyTest.put("test", "Hello, how are you?");
    byte[] plain = keyTest.writeToBytes();
    folder.writeFile("key_test", new Buffer().write(plain));

    byte[] onDisk = Files.readAllBytes(new File(shared, "book-1/key_test").toPath());
    assertFalse(new String(onDisk, StandardCharsets.ISO_8859_1).contains("Hello"));
    assertArrayEquals(onDisk, folder.readUnencrypted("key_test").readByteArray());
    assertArrayEquals(plain, folder.readFile("key_test").readByteArray());
    assertArrayEquals(plain, ((EncryptedSyncFolder) folder.cloneSyncFolder()).readFile("key_test").readByteArray());

    assertTrue(passphraseOpens(onDisk, "right horse"));
    assertFalse(passphraseOpens(onDisk, "wrong horse"));
    EncryptedSyncFolder wrong = new EncryptedSyncFolder(new GenericFSSyncFolder("shared_folder", shared),
        MDSyncCipher.getSyncCipher("wrong horse"));
    wrong.setSubpath("book-1");
    assertThrows(Exception.class, () -> wrong.readFile("key_test").readByteArray());
  }
}
