/*
 * Wraps a folder-backed sync folder in an EncryptedSyncFolder. A written file must be unreadable
 * on disk and read back through readFile and through a clone. readUnencrypted must return the raw
 * stored bytes, and the file must fail to read with another passphrase.
 */
package com.pelnovia.apps.md.controller.sync;

import com.zaltaria.tiksync.SyncRecord;
import okio.Buffer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/** A sync folder on disk behind the passphrase cipher: what is written is stored encrypted, reads back, and does not open with another passphrase. */
class EncryptedSyncFolderTest {

  @Test
  void writtenFilesAreStoredEncryptedAndReadBackOnlyWithTheirPassphrase(@TempDir File shared) throws Exception {
    EncryptedSyncFolder folder = new EncryptedSyncFolder(new GenericFSSyncFolder("shared_folder", shared),
        MDSyncCipher.getSyncCipher("right horse"));
    // The subpath places the file under book-1 inside the shared directory, which is where the raw
    // bytes are read from below.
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

    EncryptedSyncFolder wrong = new EncryptedSyncFolder(new GenericFSSyncFolder("shared_folder", shared),
        MDSyncCipher.getSyncCipher("wrong horse"));
    wrong.setSubpath("book-1");
    // The same stored bytes read through another passphrase's cipher must throw rather than return
    // data.
    assertThrows(Exception.class, () -> wrong.readFile("key_test").readByteArray());
  }
}
