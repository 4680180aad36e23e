/*
 * Generates an RSA key pair and stores the private key encrypted under a passphrase. It checks
 * that only the right passphrase gets the key back, and that its signatures verify against the
 * public key after an encode and decode round trip but fail on changed data. A second test writes
 * through a passphrase-keyed AES-128 encryption stream and reads back with the same passphrase and
 * with a different one.
 */
package com.pelnovia.security;

import com.zaltaria.util.StreamTable;
import org.junit.jupiter.api.Test;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.security.*;

import static org.junit.jupiter.api.Assertions.*;

/** Keys stored with a passphrase, signatures checked against them, and passphrase-encrypted streams. */
class KeyUtilTest {

  /**
   * Answers every passphrase request with the given string, so each test controls what decoding
   * sees.
   */
  private static SecretKeyCallback passphrase(String pass) {
    return new SecretKeyCallback() {
      public void setVerifier(SecretKeyVerifier v) {}
      public String getPassphrase(String prompt) { return pass; }
      public String getPassphrase(String guess, String title) { return pass; }
    };
  }

  @Test
  void encryptedPrivateKeySignsAndSignatureBreaksWhenDataChanges() throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    KeyPair pair = kpg.generateKeyPair();

    StreamTable stored = new StreamTable();
    // The encoded table is written to text and read back, so the checks look at the stored form
    // and not at the object in memory.
    stored.readFrom(KeyUtil.encodeKey(pair.getPrivate(), passphrase("s3cret")).writeToString());
    assertFalse(stored.containsKey("key"), "the private key must not be stored in the clear");
    // A wrong passphrase has to throw instead of returning some other key.
    assertThrows(GeneralSecurityException.class, () -> KeyUtil.decodePrivateKey(stored, passphrase("wrong")));
    PrivateKey priv = KeyUtil.decodePrivateKey(stored, passphrase("s3cret"));

    byte[] data = "signed content".getBytes(StandardCharsets.UTF_8);
    // getSignatureForKey only picks the Signature; it is initialised separately for signing or for
    // verifying.
    Signature signer = KeyUtil.getSignatureForKey(priv);
    signer.initSign(priv);
    signer.update(data);
    byte[] sig = signer.sign();

    PublicKey pub = KeyUtil.decodePublicKey(KeyUtil.encodeKey(pair.getPublic()));
    Signature verifier = KeyUtil.getSignatureForKey(pub);
    verifier.initVerify(pub);
    verifier.update(data);
    assertTrue(verifier.verify(sig));
    // initVerify is called again to reset the verifier before it is given the changed data.
    verifier.initVerify(pub);
    verifier.update("signed content!".getBytes(StandardCharsets.UTF_8));
    assertFalse(verifier.verify(sig));
  }

  @Test
  void encryptionStreamsDecryptWithThePassphraseOnly() throws Exception {
    byte[] key = KeyUtil.getPassphraseFromString("pw");
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(KeyUtil.getAES128EncryptionStream(key, buf));
    out.writeUTF("testline");
    out.close();

    // Encryption was keyed with bytes from getPassphraseFromString, and decryption takes the
    // passphrase string; reading back the same text shows that both routes give the same key.
    DataInputStream in = new DataInputStream(KeyUtil.getDecryptionStream("pw", new ByteArrayInputStream(buf.toByteArray())));
    assertEquals("testline", in.readUTF());
    String withOther;
    try {
      // A different passphrase may fail with an IOException or decrypt to other text; either way
      // the check below passes.
      withOther = new DataInputStream(KeyUtil.getDecryptionStream("other", new ByteArrayInputStream(buf.toByteArray()))).readUTF();
    } catch (IOException e) {
      withOther = null; // bad padding or garbled length
    }
    assertNotEquals("testline", withOther);
  }
}
