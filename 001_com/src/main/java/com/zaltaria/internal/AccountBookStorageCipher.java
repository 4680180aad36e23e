package com.zaltaria.internal;

import java.io.OutputStream;
import javax.crypto.Cipher;

/**
 * The cipher that encrypts the files in a book's "safe" folder. Each call makes a new,
 * initialised Cipher.
 */
public interface AccountBookStorageCipher {
  Cipher getEncryptCipher() throws Exception;
  Cipher getDecryptCipher() throws Exception;
  /**
   * Wraps the given stream so that bytes written to it are stored encrypted.
   */
  OutputStream getEncryptStream(OutputStream wrappedStream) throws Exception;
}
