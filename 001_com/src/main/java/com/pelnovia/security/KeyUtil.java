package com.pelnovia.security;

import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.*;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Keys, signatures and passphrase encryption.
 * <p>
 * A key is kept as a {@link StreamTable}: "alg" (RSA, DSA, EC...) and "type" (public or private), then
 * for DSA the numbers "y" or "x" with "p", "q", "g" (hex), for other algorithms "key", the hex of the
 * X.509 (public) or PKCS#8 (private) encoding. A private key encoded with a passphrase instead holds
 * "enc" = "pbkdf2-aes-gcm", "salt", "iv", "iterations" and "data", the encrypted form of the plain table.
 * <p>
 * The encryption streams write one byte naming the cipher (0 Blowfish, 1 triple DES, 2 AES-128), a salt
 * and an IV, then the data under a key derived from the passphrase (PBKDF2); the decryption stream reads
 * that header and needs only the passphrase.
 */
public class KeyUtil {
  /**
   * Stored in each encrypted key table and read back from it, so changing it affects only new
   * keys.
   */
  private static final int KEY_ITERATIONS = 65536;
  private static final int STREAM_ITERATIONS = 20000;
  /**
   * The index is the scheme byte written first in each stream, so entries must keep their order.
   * STREAM_KEY_BITS pairs with it by index.
   */
  private static final String[] STREAM_CIPHERS = {"Blowfish", "DESede", "AES"};
  private static final int[] STREAM_KEY_BITS = {128, 192, 128};

  private KeyUtil() {}

  // ---- keys ----

  public static StreamTable encodeKey(PublicKey key) {
    StreamTable t = new StreamTable();
    t.put("alg", key.getAlgorithm());
    t.put("type", "public");
    if (key instanceof DSAPublicKey) {
      putParams(t, ((DSAPublicKey) key).getParams());
      t.put("y", ((DSAPublicKey) key).getY().toString(16));
    } else {
      t.put("key", StringUtils.encodeHex(key.getEncoded(), false));
    }
    return t;
  }

  /** Encodes the private key, encrypted with the passphrase that the callback gives (plain if there is no callback or passphrase). */
  public static StreamTable encodeKey(PrivateKey key, SecretKeyCallback callback) throws GeneralSecurityException {
    StreamTable t = new StreamTable();
    t.put("alg", key.getAlgorithm());
    t.put("type", "private");
    if (key instanceof DSAPrivateKey) {
      putParams(t, ((DSAPrivateKey) key).getParams());
      t.put("x", ((DSAPrivateKey) key).getX().toString(16));
    } else {
      t.put("key", StringUtils.encodeHex(key.getEncoded(), false));
    }
    String passphrase = callback == null ? null : callback.getPassphrase("Enter a passphrase to encrypt the private key");
    if (passphrase == null || passphrase.isEmpty()) return t;

    // A fresh salt and IV on every call. 12 bytes is the standard GCM nonce length, and 128 is the
    // tag size in bits.
    SecureRandom random = new SecureRandom();
    byte[] salt = new byte[16];
    byte[] iv = new byte[12];
    random.nextBytes(salt);
    random.nextBytes(iv);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, deriveKey(passphrase, salt, KEY_ITERATIONS, 256, "AES"), new GCMParameterSpec(128, iv));
    // The whole plain table, key included, becomes the ciphertext.
    byte[] data = cipher.doFinal(t.writeToString().getBytes(StandardCharsets.UTF_8));
    StreamTable enc = new StreamTable();
    // alg and type stay readable without the passphrase.
    enc.put("alg", key.getAlgorithm());
    enc.put("type", "private");
    enc.put("enc", "pbkdf2-aes-gcm");
    enc.put("iterations", KEY_ITERATIONS);
    enc.put("salt", StringUtils.encodeHex(salt, false));
    enc.put("iv", StringUtils.encodeHex(iv, false));
    enc.put("data", StringUtils.encodeHex(data, false));
    return enc;
  }

  /** Decodes a private key table, asking the callback for the passphrase of an encrypted one. */
  public static PrivateKey decodePrivateKey(StreamTable info, SecretKeyCallback callback) throws Exception {
    if (info.containsKey("enc")) {
      if (callback == null) throw new GeneralSecurityException("the private key is encrypted and no passphrase is at hand");
      // A copy is needed because the lambda needs an effectively final variable, and info is
      // reassigned below.
      StreamTable encrypted = info;
      // Lets the callback test a passphrase by trying the decryption before it returns one.
      callback.setVerifier(pass -> decryptKeyTable(encrypted, pass) != null);
      String passphrase = callback.getPassphrase(info.getStr("hint", null));
      // Only null stops here; a wrong passphrase is caught by the decryption below.
      if (passphrase == null) throw new GeneralSecurityException("no passphrase was given for the private key");
      StreamTable plain = decryptKeyTable(info, passphrase);
      if (plain == null) throw new GeneralSecurityException("wrong passphrase for the private key");
      info = plain;
    }
    String alg = info.getStr("alg", "RSA");
    // A table holding x is DSA; any other algorithm goes through the PKCS#8 hex in key.
    if (info.containsKey("x")) {
      return new DSAPrivateKeyImpl(new BigInteger(info.getStr("x", "0"), 16), getParams(info));
    }
    return KeyFactory.getInstance(alg).generatePrivate(new PKCS8EncodedKeySpec(StringUtils.decodeHex(info.getStr("key", ""))));
  }

  private static StreamTable decryptKeyTable(StreamTable info, String passphrase) {
    // Any failure in this block gives null, including bad hex or an unreadable table.
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      byte[] salt = StringUtils.decodeHex(info.getStr("salt", ""));
      // The iteration count comes from the table, so keys written with another count still open.
      cipher.init(Cipher.DECRYPT_MODE, deriveKey(passphrase, salt, info.getInt("iterations", KEY_ITERATIONS), 256, "AES"),
                  new GCMParameterSpec(128, StringUtils.decodeHex(info.getStr("iv", ""))));
      byte[] plain = cipher.doFinal(StringUtils.decodeHex(info.getStr("data", "")));
      StreamTable t = new StreamTable();
      t.readFrom(new String(plain, StandardCharsets.UTF_8));
      return t;
    } catch (Exception e) {
      return null; // a wrong passphrase fails the GCM tag check
    }
  }

  public static PublicKey decodePublicKey(StreamTable info) throws GeneralSecurityException {
    String alg = info.getStr("alg", "RSA");
    // A table holding y is DSA; otherwise key holds the X.509 hex.
    if (info.containsKey("y")) {
      return new DSAPublicKeyImpl(new BigInteger(info.getStr("y", "0"), 16), getParams(info));
    }
    return KeyFactory.getInstance(alg).generatePublic(new X509EncodedKeySpec(StringUtils.decodeHex(info.getStr("key", ""))));
  }

  /** Reads the public key stored (as a key table) in the given class-path resource. */
  public static PublicKey getPublicKey(String resourcePath) throws Exception {
    // The resource stream is closed however decoding ends.
    try (InputStream in = KeyUtil.class.getResourceAsStream(resourcePath)) {
      if (in == null) throw new FileNotFoundException("no public key resource: " + resourcePath);
      StreamTable info = new StreamTable();
      info.readFrom(in);
      return decodePublicKey(info);
    }
  }

  /** The signature that goes with the key: DSA (SHA-1) for DSA keys, SHA-256 with RSA or ECDSA otherwise. */
  public static Signature getSignatureForKey(Key key) throws NoSuchAlgorithmException {
    String alg = key.getAlgorithm();
    if (alg.equalsIgnoreCase("DSA")) return Signature.getInstance("DSA");
    if (alg.equalsIgnoreCase("RSA")) return Signature.getInstance("SHA256withRSA");
    if (alg.equalsIgnoreCase("EC")) return Signature.getInstance("SHA256withECDSA");
    // Other names go to Signature unchanged and throw NoSuchAlgorithmException when no provider
    // offers them.
    return Signature.getInstance(alg);
  }

  private static void putParams(StreamTable t, DSAParams params) {
    t.put("p", params.getP().toString(16));
    t.put("q", params.getQ().toString(16));
    t.put("g", params.getG().toString(16));
  }

  private static DSAParameterSpec getParams(StreamTable t) {
    return new DSAParameterSpec(new BigInteger(t.getStr("p", "0"), 16), new BigInteger(t.getStr("q", "0"), 16),
                                new BigInteger(t.getStr("g", "0"), 16));
  }

  // ---- passphrases ----

  public static byte[] getPassphraseFromString(String passphrase) {
    // UTF-8 is used both ways, so the two conversions round-trip.
    return passphrase == null ? null : passphrase.getBytes(StandardCharsets.UTF_8);
  }

  public static String getStringFromPassphrase(byte[] passphrase) {
    return passphrase == null ? null : new String(passphrase, StandardCharsets.UTF_8);
  }

  /** Asks for a passphrase on the console (without echo where there is one), or reads a line of standard input. */
  public static byte[] getPassphrase(String prompt) {
    Console console = System.console();
    if (console != null) {
      // Read without echo; null at end of input.
      char[] pass = console.readPassword("%s: ", prompt);
      return pass == null ? null : getPassphraseFromString(new String(pass));
    }
    // The prompt goes to standard error, which keeps it out of standard output.
    System.err.print(prompt + ": ");
    System.err.flush();
    try {
      // readLine gives null at end of input, which passes through as a null passphrase.
      return getPassphraseFromString(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).readLine());
    } catch (IOException e) {
      return null; // no passphrase could be read
    }
  }

  private static SecretKeySpec deriveKey(String passphrase, byte[] salt, int iterations, int bits, String alg)
    throws GeneralSecurityException {
    SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
    // bits is the derived key length. A null passphrase throws NullPointerException here.
    byte[] keyBytes = f.generateSecret(new PBEKeySpec(passphrase.toCharArray(), salt, iterations, bits)).getEncoded();
    return new SecretKeySpec(keyBytes, alg);
  }

  // ---- encrypted streams ----

  public static OutputStream getEncryptionStream(byte[] passphrase, OutputStream out) throws IOException, GeneralSecurityException {
    return encryptionStream(0, passphrase, out);
  }

  public static OutputStream getHarderEncryptionStream(byte[] passphrase, OutputStream out) throws IOException, GeneralSecurityException {
    return encryptionStream(1, passphrase, out);
  }

  public static OutputStream getAES128EncryptionStream(byte[] passphrase, OutputStream out) throws IOException, GeneralSecurityException {
    return encryptionStream(2, passphrase, out);
  }

  private static OutputStream encryptionStream(int scheme, byte[] passphrase, OutputStream out)
    throws IOException, GeneralSecurityException {
    Cipher cipher = Cipher.getInstance(STREAM_CIPHERS[scheme] + "/CBC/PKCS5Padding");
    byte[] salt = new byte[16];
    SecureRandom random = new SecureRandom();
    random.nextBytes(salt);
    // The IV is one cipher block: 8 bytes for Blowfish and DESede, 16 for AES.
    byte[] iv = new byte[cipher.getBlockSize()];
    random.nextBytes(iv);
    cipher.init(Cipher.ENCRYPT_MODE, deriveKey(getStringFromPassphrase(passphrase), salt, STREAM_ITERATIONS,
                                               STREAM_KEY_BITS[scheme], STREAM_CIPHERS[scheme]), new IvParameterSpec(iv));
    // The header is written in clear as scheme byte, salt, then IV, the order getDecryptionStream
    // reads them in. write keeps only the low byte, which is enough for 0..2.
    out.write(scheme);
    out.write(salt);
    out.write(iv);
    // The final padded block is written only when this stream is closed.
    return new CipherOutputStream(out, cipher);
  }

  /** Reads what one of the encryption streams wrote; a wrong passphrase gives bytes other than those written, or an IOException. */
  public static InputStream getDecryptionStream(String passphrase, InputStream in) throws IOException, GeneralSecurityException {
    DataInputStream din = new DataInputStream(in);
    // -1 at end of input fails the range check below.
    int scheme = din.read();
    if (scheme < 0 || scheme >= STREAM_CIPHERS.length) throw new IOException("not an encrypted stream");
    Cipher cipher = Cipher.getInstance(STREAM_CIPHERS[scheme] + "/CBC/PKCS5Padding");
    byte[] salt = new byte[16];
    // A header cut short throws EOFException.
    din.readFully(salt);
    byte[] iv = new byte[cipher.getBlockSize()];
    din.readFully(iv);
    cipher.init(Cipher.DECRYPT_MODE, deriveKey(passphrase, salt, STREAM_ITERATIONS, STREAM_KEY_BITS[scheme],
                                               STREAM_CIPHERS[scheme]), new IvParameterSpec(iv));
    // din adds no buffering, so in already stands right after the IV.
    return new CipherInputStream(in, cipher);
  }

  public static InputStream getDecryptionStream(byte[] passphrase, InputStream in) throws IOException, GeneralSecurityException {
    return getDecryptionStream(getStringFromPassphrase(passphrase), in);
  }
}
