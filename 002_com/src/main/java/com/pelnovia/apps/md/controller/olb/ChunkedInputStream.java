package com.pelnovia.apps.md.controller.olb;

import com.pelnovia.apps.md.controller.Main;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An implementation of input stream that can read an HTTP chunked
 * encoded InputStream. 
 *
 */
public class ChunkedInputStream extends InputStream
{
  private DataInputStream parent = null;
  private boolean isClosed = false;
  private byte[] currentChunk = null;
  private int currentChunkIdx = 0;
  private int currentChunkSize = 0;
  
  public ChunkedInputStream(InputStream parent)
  {
    // readLine is needed for chunk headers, so a plain stream is wrapped and an existing
    // DataInputStream is used as is.
    if (parent instanceof DataInputStream) {
      this.parent = (DataInputStream) parent;
    } else {
      this.parent = new DataInputStream(parent);
    }
  }
  
  @Override
  public int read() throws IOException
  {
    if (isClosed) {
      return -1;
    }
    
    // Runs only when the current chunk is used up. It reads header lines, skipping blank ones such
    // as the line break after chunk data, and takes the hex size before any ';' extension.
    synchronized(this) {
      while (currentChunkIdx >= currentChunkSize) {
        String line = parent.readLine();
        if (line == null) {
          return -1;
        }
        line = line.trim();
        if (line.length()<=0) {
          continue;
        }

        try {
          String chunkLenStr = line;
          
          // check for chunk extensions after the size
          int semiIdx = -1;
          if ((semiIdx = chunkLenStr.indexOf(';')) >= 0) {
            chunkLenStr = chunkLenStr.substring(0,semiIdx);
            // keep the part after the semicolon
            line = line.substring(semiIdx+1).trim();
          }
          
          // The size is hexadecimal, so "1a" means 26 bytes.
          int chunkLen = Integer.parseInt(chunkLenStr.trim(),16);
          if (chunkLen < 0) {
            throw new IOException("Invalid chunk size: "+chunkLenStr);
          }
          currentChunkSize = chunkLen;
          currentChunkIdx = 0;
          
          // if the chunk length is 0 (zero), then that is the termination for the stream.
          if (chunkLen==0) {
            isClosed = true;
            return -1;
          }
          
          // the chunk data is read from the parent stream as it is requested

          // close if end of stream
          if (chunkLen==0) {
            isClosed = true;
            return -1;
          }
          
          // now break out of the loop
          break;
          
        } catch (Exception e) {
          // unable to parse chunk size
          System.err.println("Error reading chunked HTTP stream: "+e);
          // Any parse failure, including the IOException above, is thrown as an IOException
          // rather than ending the stream with -1.
          if (Main.DEBUG) {e.printStackTrace(System.err);}
          throw new IOException("Error reading chunked HTTP stream: "+e, e);
        }
      }
      // return the current byte as an unsigned value
      int b = parent.read();
      // The parent ending mid-chunk also reads as end of stream; the index advances only for a
      // byte actually read.
      if (b < 0) {
        return -1;
      }
      currentChunkIdx++;
      return b & 0xff;
    }
  }
}
