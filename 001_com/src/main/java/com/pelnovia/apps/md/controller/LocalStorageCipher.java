/*
 * Encrypts and decrypts local storage with one AES key, using AES/CBC/PKCS5Padding, either on
 * whole byte arrays or through wrapping streams. The key is either generated from SecureRandom or
 * recovered by decrypting stored key bytes. That decryption uses a second key derived from the
 * user's password with PBKDF2 over the fixed salt, and the same cipher and fixed IV. Each cipher
 * request builds and initialises a new Cipher from secretKey, so no two callers share cipher
 * state.
 */
package com.pelnovia.apps.md.controller;

import com.zaltaria.internal.AccountBookStorageCipher;
import com.zaltaria.util.AppDebug;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class LocalStorageCipher implements AccountBookStorageCipher {

  public static enum MDCipherLevel {
    /**
     * keyLength is in bits. With GOOD, PBKDF2 runs 1024 iterations and both derived and generated
     * keys are 128 bits, which is 16 bytes.
     */
    GOOD  (1024, 128);

    final int pbeIterationCount;
    final int keyLength;

    MDCipherLevel(int pbeIterationCount, int keyLength) {
      this.pbeIterationCount = pbeIterationCount;
      this.keyLength = keyLength;
    }
  }

  private static final String WHITESPACE_PADDING = "                                            ";
  
  // The key-derivation algorithm, salt and IV are this build's own values (a standard PBKDF2 with
  // a 16-byte salt and a 16-byte AES IV chosen for this project).
  private static final String KEY_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA256";
  /**
   * The salt and the IV are fixed constants, so the same password always derives the same key.
   * Changing either one would make previously stored encrypted keys and data undecryptable.
   */
  private static final byte[] pbe_salt = {
    (byte)0x3c, (byte)0x91, (byte)0x5e, (byte)0x07, (byte)0xd2, (byte)0x68, (byte)0xaf, (byte)0x14,
    (byte)0x8b, (byte)0x40, (byte)0xe6, (byte)0x29, (byte)0x73, (byte)0xc5, (byte)0x1a, (byte)0x9d };
  private static final byte[] aes_iv = {
    (byte)0x6e, (byte)0x02, (byte)0xb7, (byte)0x4d, (byte)0x19, (byte)0xf3, (byte)0x85, (byte)0x2a,
    (byte)0xc0, (byte)0x57, (byte)0x3b, (byte)0xe9, (byte)0x94, (byte)0x0d, (byte)0x61, (byte)0xa8 };

  // this contains the AESKey
  private SecretKey secretKey = null;
  
  /**
   * cipherLevel is ignored. The AES strength comes from the length of the SecretKey that is passed
   * in.
   */
  @Deprecated(forRemoval = true, since = "2023.2") 
  public LocalStorageCipher(SecretKey secretKey, MDCipherLevel cipherLevel) throws Exception {
    // cipherLevel not needed anymore since we know the secretKey length
    this(secretKey);
  }

  /**
   * The key is stored as given. Its length, for example 16 bytes for 128 bits, sets the AES
   * strength of every cipher this instance builds.
   */
  public LocalStorageCipher(SecretKey secretKey) {
    this.secretKey = secretKey;
  }
  
  public static SecretKey keyFromPassword(char[] password, MDCipherLevel cipherLevel) throws Exception {
    SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_DERIVATION_ALGORITHM);
    PBEKeySpec keySpec = new PBEKeySpec(password, pbe_salt, cipherLevel.pbeIterationCount, cipherLevel.keyLength);
    SecretKey tmp = factory.generateSecret(keySpec);
    // The PBKDF2 output is rewrapped as an "AES" SecretKeySpec so that Cipher.init accepts it as
    // an AES key.
    return new SecretKeySpec(tmp.getEncoded(), "AES");
  }
  
  public static SecretKey encryptionKeyFromBytesAndPassword( byte[] encryptedKey, char[] password, MDCipherLevel cipherLevel) throws Exception {
    // given or a private key generated from the user's PW,
    // then use that to unlock this local storage key
    SecretKey metaKey = LocalStorageCipher.keyFromPassword(password, cipherLevel);
    Cipher metaCipher = Cipher.getInstance(ENCRYPT_CIPHER);
    metaCipher.init(Cipher.DECRYPT_MODE, metaKey, new IvParameterSpec(aes_iv));
    // A wrong password usually throws from the padding check in doFinal, but it can occasionally
    // produce wrong key bytes instead of failing.
    byte[] mainKeyBytes = metaCipher.doFinal(encryptedKey);
    AppDebug.ALL.log("loading with " + (mainKeyBytes.length * 8) + " bit encryption key");
    return new SecretKeySpec(mainKeyBytes, "AES");
  }

  public static SecretKey generateNewMainKey(MDCipherLevel cipherLevel ) {
    // generate a new local storage key
    SecureRandom secRand = new SecureRandom();
    // Example: GOOD gives 128 / 8 = 16 random bytes.
    byte[] keyBytes = new byte[cipherLevel.keyLength/8];
    secRand.nextBytes(keyBytes);
    return new SecretKeySpec(keyBytes, "AES");
  }
    
  /**
   * Each call runs doFinal on a fresh cipher, so buf must be one complete message. PKCS5 padding
   * rounds the output up to a multiple of 16 bytes; for example, 20 bytes become 32.
   */
  synchronized byte[] encryptBytes(byte[] buf) throws Exception {
    Cipher enc = getEncryptCipher();
    return enc.doFinal(buf);
  }

  synchronized byte[] encryptBytesNoPadding(byte[] buf) throws Exception {
    Cipher enc = getEncryptCipher();
    return enc.doFinal(buf);
  }
  
  synchronized byte[] decryptBytes(byte[] buf) throws Exception {
    Cipher enc = getDecryptCipher();
    return enc.doFinal(buf);
  }
    
  /**
   * CipherOutputStream writes the final padded block only on close, so the returned stream must be
   * closed or the tail of the data is lost.
   */
  public synchronized OutputStream getEncryptStream(OutputStream wrappedStream) throws Exception {
    return new CipherOutputStream(wrappedStream, createEncryptCipher());
  }
  
  synchronized InputStream getDecryptStream(InputStream wrappedStream) throws Exception {
    return new CipherInputStream(wrappedStream, createDecryptCipher());
  }
  
  /**
   *  @return A newly created encrypting Cipher instance
   */
  public synchronized Cipher getEncryptCipher() throws Exception {
    return createEncryptCipher();
  }
  
  synchronized Cipher createEncryptCipher() throws Exception {
    Cipher c = Cipher.getInstance(ENCRYPT_CIPHER);
    // Every encrypting cipher starts from the same aes_iv. Decryption in createDecryptCipher
    // depends on using that same value.
    c.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(aes_iv));
    return c;
  }
  
  public synchronized Cipher getDecryptCipher() throws Exception {
    return createDecryptCipher();
  }
  
  synchronized Cipher createDecryptCipher() throws Exception {
    Cipher c = Cipher.getInstance(ENCRYPT_CIPHER);
    c.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(aes_iv));
    return c;
  }

  /**
   * This transformation is shared by the password-key unwrapping in
   * encryptionKeyFromBytesAndPassword and by all data ciphers.
   */
  private static final String ENCRYPT_CIPHER = "AES/CBC/PKCS5Padding";
}
