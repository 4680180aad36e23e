package com.pelnovia.apps.md.controller.io;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.util.StreamTable;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.MDException;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.security.KeyUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

/**
 * Reads a file written by MDV8DataWriter with encryption: a clear info line, then an encrypted
 * stream checked by a "testline" before the normal reader runs.
 */
public class MDV8EncryptedDataReader extends MDV8DataReader 
{
  private static final byte[] HEADER = new byte[0];

  private String sourceName;
  private FileOpeningContext pwCallback;

  private CurrencyTable currencyTable = null;
  private Account rootAccount = null;
  private Exception error = null;

  /**
   * determines whether a given byte array matches the file version
   */
  public static boolean fileStartsWith(byte[] firstBytes, int numBytes)
  {
    // Only the prefix of firstBytes is compared; numBytes is not used.
    return FileUtils.byteArraysMatch(
            firstBytes,
            MDV8DataWriter.ENC_KVSTREAM_ID_SIG,
            MDV8DataWriter.ENC_KVSTREAM_ID_SIG.length);
  }

  /**
   * Create a new reader for the named source, using the given callback to obtain
   * the passphrase.
   */
  public MDV8EncryptedDataReader(String sourceName, FileOpeningContext pwCallback)
  {
    this.sourceName = sourceName;
    this.pwCallback = pwCallback;
  }

  /**
   * reads a byte at a time until we reach EOL
   * @throws IOException
   */
  private static final String readLine(InputStream in) throws IOException
  {
    // read until end
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    boolean foundEOL = false;
    while (!foundEOL) {
      int ch = in.read();
      // EOF also ends the line, so a truncated file gives a partial or empty string instead of an
      // error.
      if (ch<0) {
        foundEOL = true;
        break;
      }
      switch (ch) {
        case '\n':
          foundEOL = true;
          break;
        default:
          bout.write(ch);
      }
    }
    byte[] bytes = bout.toByteArray();
    try {
      return new String(bytes, "UTF8");
    } catch (UnsupportedEncodingException e) {
      return new String(bytes);
    }

  }

  public Account readAccounts(AccountBookWrapper wrapper, InputStream in) throws Exception
  {
    DataInputStream din;
    if (in instanceof DataInputStream)
      din = (DataInputStream)in;
    else
      din = new DataInputStream(in);

    String firstLine = readLine(din);

    KVSet encInfo = new KVSet();
    encInfo.readSet(new StringReader(firstLine));

    // get the file info
    StreamTable metaInfo = new StreamTable();
    metaInfo.readFrom(encInfo.getString("info", "{}"));
    // limit the length of the hint here.  It should not exceed around 512 characters
    // to anyone's reasonable expectations.
    String hint = metaInfo.getStr("hint", null);
    // A longer hint is cut to 512 characters, both for display and in the meta info stored back on
    // the wrapper.
    if (hint!=null && hint.length()>512) {
      // truncate it.
      hint = hint.substring(0, 512);
      metaInfo.put("hint", hint);
    }

    if (Main.DEBUG) {
      System.err.println("encryption info: "+encInfo);
      System.err.println("file metadata: "+metaInfo);
    }

    // read in the password from the user
    String passPhrase = pwCallback.getPassphrase(sourceName, hint);
    // A null passphrase means the user cancelled, so null is returned instead of an error.
    if (passPhrase==null)
      return null;
    // else, we read ok, we're in good shape.  Use the key
    in = KeyUtil.getDecryptionStream(passPhrase, din);
    // try reading a line to verify that we can here fine.
    String testLine = readLine(in);
    // A wrong passphrase decrypts to bytes that do not start with "testline". This is reported as
    // MDException BAD_PASSWORD.
    if (!testLine.startsWith("testline")) {
      // wrong passphrase
      throw new MDException(MDException.BAD_PASSWORD);
    }
    // we're good, set the passPhrase in the account book
    wrapper.setEncryptionKey(passPhrase, hint);
    Account root = super.readAccounts(wrapper, in);
    // now, set the metaInfo
    wrapper.setPublicMetaInfo(metaInfo);
    return root;
  }

}
