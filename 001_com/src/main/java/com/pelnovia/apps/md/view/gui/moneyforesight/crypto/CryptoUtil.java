/*
 * Encrypts a string into a file and decrypts a file back into a string with a caller-supplied AES
 * key. Both directions share doCrypto, which builds the cipher and wraps every cipher failure in
 * CryptoException.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric (AES) encryption used to encode and decode content to/from files.
 */
public final class CryptoUtil {

    private static final String ALGORITHM = "AES";
    /**
     * Naming only the algorithm leaves the cipher mode and padding to the provider's defaults, so
     * decryption must use the same provider defaults as encryption.
     */
    private static final String TRANSFORMATION = "AES";

    public static void encryptToFile(byte[] key, String inputText, File outputFile) throws CryptoException {
        // Both getBytes here and new String in decryptFromFile use the platform default charset,
        // so text survives the round trip only when both sides share that charset.
        byte[] encryptedBytes = doCrypto(Cipher.ENCRYPT_MODE, key, inputText.getBytes());
        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
            fos.write(encryptedBytes);
        } catch (IOException e) {
            throw new CryptoException(e);
        }
    }

    public static String decryptFromFile(byte[] key, File inputFile) throws CryptoException {
        byte[] inputBytes = new byte[(int) inputFile.length()];
        try (FileInputStream fis = new FileInputStream(inputFile)) {
            fis.read(inputBytes);
        } catch (IOException e) {
            throw new CryptoException(e);
        }
        byte[] decryptedBytes = doCrypto(Cipher.DECRYPT_MODE, key, inputBytes);
        return new String(decryptedBytes);
    }

    private static byte[] doCrypto(int cipherMode, byte[] key, byte[] inputBytes) throws CryptoException {
        try {
            // The key bytes are used as they are; cipher.init rejects a key length that AES does
            // not accept, and that surfaces as CryptoException.
            Key secretKey = new SecretKeySpec(key, ALGORITHM);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(cipherMode, secretKey);
            return cipher.doFinal(inputBytes);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException |
                 IllegalBlockSizeException e) {
            throw new CryptoException(e);
        }
    }

}
