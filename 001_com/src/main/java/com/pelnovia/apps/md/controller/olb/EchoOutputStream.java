package com.pelnovia.apps.md.controller.olb;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Copies every byte written to the wrapped stream to an echo stream (System.err unless another
 * stream is given), so that requests can be logged as they go out. The counterpart of
 * EchoInputStream.
 */
public class EchoOutputStream extends OutputStream {
  private OutputStream out;
  private OutputStream echoOut;
  private boolean closeEcho = true;   // true if streams close together

  public EchoOutputStream(OutputStream out) {
    this(out, System.err);
    // System.err stays open when this stream closes
    closeEcho = false;
  }

  public EchoOutputStream(OutputStream out, OutputStream echoOut) {
    this.out = out;
    this.echoOut = echoOut;
  }

  @Override
  public void write(int b) throws IOException {
    out.write(b);
    echoOut.write(b);
  }

  @Override
  public void write(byte[] b, int offset, int len) throws IOException {
    // The same slice goes to both streams; if the main stream throws, nothing is echoed.
    out.write(b, offset, len);
    echoOut.write(b, offset, len);
  }

  @Override
  public void flush() throws IOException {
    out.flush();
    echoOut.flush();
  }

  @Override
  public void close() throws IOException {
    // The main stream is closed first; if that throws, the echo stream is neither closed nor
    // flushed.
    out.close();
    if (closeEcho) {
      echoOut.close();
    } else {
      // Flushed so the last echoed bytes show up even though the echo stream stays open.
      echoOut.flush();
    }
  }
}
