/*
 * Derives an AES key from a passphrase and builds AES/CBC/PKCS5Padding ciphers from it for byte
 * arrays and streams. Each instance holds one key, and every encrypt or decrypt call builds a
 * fresh Cipher from that key and the fixed IV in aes_iv, so no Cipher object is shared between
 * callers. Both constructors are private, so instances come from getSyncCipher, cloneCipher or the
 * static helpers. Key derivation and IV are both fixed, so a passphrase always yields the same
 * key, and data encrypted by one instance decrypts with any other made from the same passphrase or
 * key.
 */
package com.pelnovia.apps.md.controller.sync;

import com.zaltaria.util.StringUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import okio.BufferedSource;
import okio.CipherSource;
import okio.Okio;

public class MDSyncCipher {

    private static final String WHITESPACE_PADDING = "                                            ";

    private final boolean useEncryption = true ;
    private SecretKey secretKey = null;
    private String keyString; // may be null if constructed from a key
    /**
     * Salt for PBKDF2; being constant, the derived key depends only on the passphrase.
     */
    private static final byte[] pbe_salt = {'S','A','L','T','_','P','L','A','C','E','H','O','L','D','E','R'};
    /**
     * IV used by every cipher this class builds, so encryption and decryption line up without an
     * IV being stored next to the data.
     */
    private static final byte[] aes_iv = {77, -22, -37, -17, -127, 32, 24, -97, -127, -59, 77, 11, 55, 102, -28, -117} ;

    /**
     * Used by cloneCipher; keyString stays null, so getAccessKey on an instance built here returns
     * null.
     */
    private MDSyncCipher(SecretKey secretKey) {
        this.secretKey = secretKey;
    }

    private MDSyncCipher(String password) throws Exception {
        this.keyString = password ;
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // PBKDF2 with HMAC-SHA1, 1024 iterations and 128-bit output; the 16 derived bytes become
        // an AES-128 key.
        SecretKey tmp = secretKeyFactory.generateSecret(new PBEKeySpec(password.toCharArray(), pbe_salt, 1024, 128));
        this.secretKey = new SecretKeySpec(tmp.getEncoded(), "AES");
    }

    /**
     * The new instance gets the same key object but not the passphrase.
     */
    public MDSyncCipher cloneCipher() {
        return new MDSyncCipher(secretKey) ;
    }

    String getAccessKey() {
        return keyString;
    }

    /** Encrypts the given bytes followed by a block of whitespace padding. */
    synchronized byte[] encryptBytes(byte[] buf) throws Exception {
        // The plaintext is copied into a longer array with the spaces appended after it, then
        // encrypted in one doFinal; decryptBytes returns those trailing spaces too, so readers of
        // this data must strip them.
        Cipher enc = getEncryptCipher();
        byte[] pad = WHITESPACE_PADDING.getBytes(StandardCharsets.UTF_8);
        byte[] all = Arrays.copyOf(buf, buf.length + pad.length);
        System.arraycopy(pad, 0, all, buf.length, pad.length);
        return enc.doFinal(all);
    }

    private synchronized byte[] encryptBytesNoPadding(byte[] buf) throws Exception {
        // Example: 19 plaintext bytes gain 13 bytes of PKCS5 padding, giving 32 bytes of
        // ciphertext; an input that is an exact multiple of 16 gains a whole extra block.
        Cipher enc = getEncryptCipher();
        return enc.doFinal(buf);
    }

    synchronized byte[] decryptBytes(byte[] buf) throws Exception {
        Cipher enc = getDecryptCipher();
        return enc.doFinal(buf);
    }

    synchronized OutputStream getEncryptStream(OutputStream wrappedStream) throws Exception {
        // Each stream gets its own new Cipher; a CipherOutputStream writes its final padded block
        // only when it is closed.
        return new CipherOutputStream(wrappedStream, getEncryptCipher());
    }

    synchronized InputStream getEncryptStream(InputStream wrappedStream) throws Exception {
        return new CipherInputStream(wrappedStream, getEncryptCipher());
    }

    synchronized BufferedSource getEncryptStream(BufferedSource wrappedStream) throws Exception {
        // Bytes read from the returned source are the encryption of the bytes read from
        // wrappedStream.
        return Okio.buffer( new CipherSource(wrappedStream, getEncryptCipher())) ;
    }

    synchronized BufferedSource getDecryptStream(BufferedSource wrappedStream) throws Exception {
        return Okio.buffer( new CipherSource(wrappedStream, getDecryptCipher())) ;
    }

    /**
     * Package-visible so callers can take a Cipher for their own use; each call returns a new one.
     */
    synchronized Cipher getEncryptCipher() throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(aes_iv));
        return c;
    }

    private synchronized Cipher getDecryptCipher() throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(aes_iv));
        return c;
    }

    public static MDSyncCipher getSyncCipher(String passphrase) throws Exception {
        return new MDSyncCipher(passphrase);
    }

    /** Encrypts without adding whitespace padding. */
    public static byte[] encryptString(String cleartext, String passphrase) throws Exception {
        MDSyncCipher cipher = new MDSyncCipher(passphrase);
        return cipher.encryptBytesNoPadding(cleartext.getBytes(StandardCharsets.UTF_8));
    }

    /** Decrypts the bytes with a cipher derived from the passphrase. */
    public static byte[] decryptBytes(byte[] encryptedBytes, String passphrase) throws Exception {
        MDSyncCipher cipher = new MDSyncCipher(passphrase);
        // A wrong passphrase or damaged input can make doFinal throw on the padding check.
        return cipher.getDecryptCipher().doFinal(encryptedBytes);
    }

    /**
     * Derives a key from each command-line argument and prints to standard error the hex
     * ciphertext of a fixed sample sentence, computed twice with the same key and IV.
     */
    public static void main(String[] argv) throws Exception {
        byte[] bytesToEncrypt = "Hello, how are you?".getBytes(StandardCharsets.UTF_8);
        for( String arg : argv) {
            MDSyncCipher cipher = new MDSyncCipher(arg);
            String noPaddingHex = StringUtils.encodeHex(cipher.getEncryptCipher().doFinal(bytesToEncrypt), false);
            String hex = StringUtils.encodeHex(cipher.encryptBytesNoPadding(bytesToEncrypt), false);
            System.err.println( arg + " -> " + hex + "  doFinal: " + noPaddingHex);
        }
    }

}
