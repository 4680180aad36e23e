/*
 * Decodes an HTTP chunked body from the parent stream, one byte per read() call. Each call returns
 * the next buffered byte, refills the buffer from the rest of the current chunk, or reads a hex
 * size line to start a new chunk. The buffer index, buffered size and chunkRemaining carry state
 * across calls, and that work is synchronized on the stream. A zero-size chunk ends the body,
 * after which every read returns -1.
 */
package com.pelnovia.apps.md.controller.olb;

import com.zaltaria.util.IOUtils;
import com.pelnovia.apps.md.controller.Main;

import java.io.IOException;
import java.io.InputStream;

/** Reads data from an underlying input stream in chunked HTTP format */
public class ChunkedInputStream extends InputStream {

    private InputStream parent = null;
    /**
     * Set by the zero-size chunk; checked before locking so later reads return -1 at once.
     */
    private boolean isClosed = false;
    /**
     * Holds at most CHUNK_BUFFER_SIZE bytes of the current chunk; currentChunkIdx and
     * currentChunkSize mark its unread part.
     */
    private byte[] currentChunk = null;
    private int currentChunkIdx = 0;
    private int currentChunkSize = 0;
    /**
     * Bytes of the current chunk not yet pulled from parent.
     */
    private long chunkRemaining = 0;

    private static final int CHUNK_BUFFER_SIZE = 8192;

    public ChunkedInputStream(InputStream parent) {
        this.parent = parent;
    }

    public int read() throws IOException {
        if (isClosed) {
            return -1;
        }
        synchronized (this) {
            // Each pass either refills the buffer from the current chunk or consumes one size
            // line, until an unread byte is available.
            while (currentChunkIdx>=currentChunkSize) {
                if (chunkRemaining>0) {
                    // read the next part of the current chunk
                    try {
                        // A 20000-byte chunk is read in parts, for example 8192, 8192 and 3616
                        // bytes when parent fills each request.
                        int r = parent.read(currentChunk, 0, (int)Math.min(currentChunk.length, chunkRemaining));
                        if (r<0) {
                            chunkRemaining = 0;
                            return -1;
                        }
                        chunkRemaining -= r;
                        currentChunkIdx = 0;
                        currentChunkSize = r;
                    } catch (Exception e) {
                        System.err.println("Error reading chunked HTTP stream: "+e);
                        if (Main.DEBUG)
                                e.printStackTrace(System.err);
                        throw new IOException("Error reading chunked HTTP stream: "+e, e);
                    }
                    continue;
                }
                String line = IOUtils.readline(parent);
                if (line==null) {
                    return -1;
                }
                line = line.trim();
                // Blank lines are skipped, including the line break that follows each chunk's
                // data.
                if (line.length()<=0) {
                    continue;
                }
                // OK, we have a line, parse it as a number of bytes to read
                try {
                    // drop any chunk extension after the chunk size
                    String chunkLenStr = line;
                    int semiIdx = -1;
                    if ((semiIdx=chunkLenStr.indexOf(';'))>=0) {
                        chunkLenStr = chunkLenStr.substring(0, semiIdx);
                    }
                    // For example "1a;name=x" becomes "1a", which is 26 bytes.
                    int chunkLen = Integer.parseUnsignedInt(chunkLenStr, 16);
                    // parseUnsignedInt accepts sizes up to ffffffff; those above Integer.MAX_VALUE
                    // come back negative and are rejected here.
                    if (chunkLen<0) {
                        throw new IOException("Invalid chunk size: "+chunkLenStr);
                    }
                    currentChunkSize = 0;
                    currentChunkIdx = 0;
                    if (chunkLen==0) {
                        // we're done reading
                        isClosed = true;
                        return -1;
                    }
                    // the data is read in parts as it is consumed
                    chunkRemaining = chunkLen;
                    // The buffer only grows, so a 26-byte chunk after an 8192-byte one reuses the
                    // larger array.
                    if (currentChunk==null || currentChunk.length<Math.min(chunkLen, CHUNK_BUFFER_SIZE)) {
                        currentChunk = new byte[Math.min(chunkLen, CHUNK_BUFFER_SIZE)];
                    }
                } catch (Exception e) {
                    System.err.println("Error reading chunked HTTP stream: "+e);
                    if (Main.DEBUG)
                            e.printStackTrace(System.err);
                    throw new IOException("Error reading chunked HTTP stream: "+e, e);
                }
            }
            // OK, now there's data, give it up
            return (((int)currentChunk[currentChunkIdx++])&0xFF);
        }
    }
}
