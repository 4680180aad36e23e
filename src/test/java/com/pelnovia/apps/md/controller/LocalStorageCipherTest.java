package com.pelnovia.apps.md.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelnovia.apps.md.controller.LocalStorageCipher.MDCipherLevel;
import java.nio.charset.StandardCharsets;
import javax.crypto.SecretKey;
import org.junit.jupiter.api.Test;

/** An encrypted data file's key, wrapped with the user's passphrase as AccountBookWrapper stores it. */
class LocalStorageCipherTest {

  @Test
  void wrappedKeyOpensWithItsPassphraseAndRefusesAnother() throws Exception {
    SecretKey mainKey = LocalStorageCipher.generateNewMainKey(MDCipherLevel.GOOD);
    LocalStorageCipher metaCipher = new LocalStorageCipher(
        LocalStorageCipher.keyFromPassword("right horse".toCharArray(), MDCipherLevel.GOOD));
    byte[] wrappedKey = metaCipher.encryptBytes(mainKey.getEncoded());
    byte[] settings = "netsync.synckey=abc".getBytes(StandardCharsets.UTF_8);
    byte[] stored = new LocalStorageCipher(mainKey).encryptBytes(settings);

    SecretKey opened = LocalStorageCipher.encryptionKeyFromBytesAndPassword(
        wrappedKey, "right horse".toCharArray(), MDCipherLevel.GOOD);
    assertArrayEquals(settings, new LocalStorageCipher(opened).decryptBytes(stored));

    assertThrows(Exception.class, () -> new LocalStorageCipher(LocalStorageCipher.encryptionKeyFromBytesAndPassword(
        wrappedKey, "wrong horse".toCharArray(), MDCipherLevel.GOOD)).decryptBytes(stored));
  }
}
