/*
 * Wraps a stream so that at most maximumBytes bytes are read from it, after which it reports end
 * of stream.
 */
package com.pelnovia.apps.md.controller.olb;

import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends InputStream {
  
  private InputStream in;
  private long remainingBytes;
  
  public LimitedInputStream(InputStream in, long maximumBytes) {
    this.in=in;
    this.remainingBytes=maximumBytes;
  }
  
  public int read() throws IOException {
    // The inherited bulk reads call this method, so they are also capped.
    if(remainingBytes<=0) { return -1; }
    remainingBytes--;
    return in.read();
  }
  
  public void close() throws IOException {
    super.close();
    in.close();
  }
  
}
