/*
 * Reads one HTTP-style request from a socket and writes the response back on it. initialize must
 * run first: it clears state left from an earlier request so one instance can serve successive
 * sockets, reads header lines up to the first blank line, splits the request line and, for GET,
 * decodes the query string into params. Callers then test matchesRequest, read any body through
 * rawIn, call beginResponse or sendNotFoundResponse once to send the status line and headers,
 * write the body through out() or rawOut(), and call flush. setOutputStream swaps the body stream
 * while the header writer stays bound to the socket.
 */
package com.pelnovia.apps.md.controller.sync;

import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Parses the basic elements of an HTTP request.
 * Must be initialied via initialize(), and responded to via beginResponse() and out().
 */


public class NetRequest {

    public static final String HDR_CONTENT_TYPE = "Content-Type" ;
    public static final String HDR_CONTENT_LENGTH = "Content-Length" ;

    private Socket sock;
    private BufferedWriter out;
    private BufferedWriter hout;
    private OutputStream rawOut;
    private InputStream  rawIn;
    private String method, path, pathOnly, protocol;
    private StreamTable headers;
    private StreamTable params;
    private StreamTable responseHeaders;
    /**
     * Stays -1 until beginResponse runs; beginResponse and sendNotFoundResponse check it so only
     * one status line goes out per request.
     */
    private int responseCode = -1;
    private String responseMessage = "";

    /** true if the reponse has already been sent */
    private boolean responded = false;

    /**
     * Returns false when the stream ends or a blank line comes before any request line, or when
     * the protocol field starts with neither HTTP/ nor MDNETSYNC/; headers read so far stay filled
     * either way.
     */
    public synchronized boolean initialize(Socket socket) throws IOException {
        // set defaults
        if(headers==null)
            headers = new StreamTable();
        else
            headers.clear();
        if(params==null)
            params = new StreamTable();
        else
            params.clear();
        if(responseHeaders==null)
            responseHeaders = new StreamTable();
        else
            responseHeaders.clear();

        sock = socket;
        responseCode = -1;
        responseMessage = "";
        method = "";
        path = "";
        protocol = "";
        responded = false;

        // hout stays bound to the socket's stream for status and headers; out starts as the same
        // writer but setOutputStream may later replace it.
        rawIn = sock.getInputStream();
        hout = new BufferedWriter(new OutputStreamWriter(rawOut = sock.getOutputStream(), StandardCharsets.UTF_8));
        out = hout;

        StringBuffer sb = new StringBuffer();
        String line;

        // parse headers
        String firstLine = null;
        // readLine stops at LF and trim strips the CR of a CRLF ending, so an empty line marks the
        // end of the headers; any body bytes after it are left unread in rawIn.
        while ((line = readLine(rawIn, sb)) != null) {
            line = line.trim();
            if (line.length() <= 0) break;
            if (firstLine == null) {
                firstLine = line;
                continue;
            }

            // Header names are lower-cased so lookups such as content-length and host work
            // whatever case the client sent; a line without a colon is stored with an empty value.
            int idx = line.indexOf(':');
            if (idx < 0) {
                headers.put(line.toLowerCase(), "");
            } else {
                headers.put(line.substring(0, idx).toLowerCase(), line.substring(idx+1).trim());
            }
        }
        if (firstLine == null) return false;
        // Example: the request line GET /sync?a=1&b HTTP/1.1 gives method GET, path /sync?a=1&b
        // and protocol HTTP/1.1 as space-separated fields.
        method = StringUtils.fieldIndex(firstLine, ' ', 0);
        path = StringUtils.fieldIndex(firstLine, ' ', 1);
        protocol = StringUtils.fieldIndex(firstLine, ' ', 2);

        // parse parameters
        int qIdx = path.indexOf('?');
        // Only GET query strings are parsed; for that example params gets a mapped to 1 and b
        // mapped to an empty string, and pathOnly becomes /sync. The one-argument
        // URLDecoder.decode uses the platform default charset and turns + into a space.
        if (method.equalsIgnoreCase("GET") && qIdx >= 0) {
            String paramStr = path.substring(qIdx+1);
            String[] paramArray = StringUtils.split(paramStr, '&');
            for(int i=0; i<paramArray.length; i++) {
                int eqIdx = paramArray[i].indexOf('=');
                if (eqIdx < 0) {
                    params.put(URLDecoder.decode(paramArray[i]), "");
                } else {
                    params.put(URLDecoder.decode(paramArray[i].substring(0, eqIdx)),
                            URLDecoder.decode(paramArray[i].substring(eqIdx + 1)));
                }
            }
            pathOnly = path.substring(0, qIdx);
        } else {
            pathOnly = path;
        }

        // Added to every response, since responseHeaders is cleared above on each call.
        responseHeaders.put("Connection", "close");

        // accept HTTP and MDNETSYNC protocols
        return protocol.startsWith("HTTP/") || protocol.startsWith("MDNETSYNC/");
    }

    /**
     * A negative count reads to end of stream; otherwise at most count bytes are read, fewer if
     * the stream ends first. Example: count 2500 takes reads capped at 1024, 1024 and 452 bytes;
     * zero returns an empty array without reading.
     */
    public static final byte[] readAllBytes(InputStream in, int count) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buf = new byte[1024] ;
        for(;;) {
            if(count<0) {
                int r = in.read(buf);
                if(r<0)
                    break;
                bout.write(buf,0,r);
            }
            else if(count!=0) {
                int r = in.read(buf,0,Math.min(buf.length,count));
                if(r<0)
                    break;
                bout.write(buf,0,r);
                count -= r ;
            }
            else
                break ;
        }
        return bout.toByteArray();
    }

    /** Reads all the contents of an InputStream till end of stream.  The
     * result is returned as a String and if "sb" is not null, the contents
     * will also be stored in "sb". */
    public static final String readAll(InputStream in, StringBuffer sb) throws IOException {
        if (sb != null) sb.setLength(0);
        int ch;
        while ((ch = in.read()) >= 0) {
            if (sb == null) sb = new StringBuffer();
            // Each byte becomes the char with the same value, so multi-byte UTF-8 text is not
            // decoded here.
            sb.append((char) ch);
        }
        return (sb==null) ? "" : sb.toString();
    }

    /** Reads all the contents of a Reader till end of stream.  The
     * result is returned as a String and if "sb" is not null, the contents
     * will also be stored in "sb". */
    public static final String readAll(Reader in, StringBuffer sb) throws IOException {
        // Same as the InputStream version but reads chars, so the text keeps whatever decoding the
        // Reader applies.
        if (sb != null) sb.setLength(0);
        int ch;
        while ((ch = in.read()) >= 0) {
            if (sb == null) sb = new StringBuffer();
            sb.append((char) ch);
        }
        return (sb==null) ? "" : sb.toString();
    }

    /** Reads a single line from the specified stream.  A null is returned
     * at the end of the stream if no characters were read. */
    public static final String readLine(InputStream in, StringBuffer sb) throws IOException {
        sb.setLength(0);
        for (;;) {
            int ch = in.read();
            // A last line with no LF is still returned; null comes only when the stream ends with
            // nothing read, while a blank line returns an empty string.
            if (ch < 0) return (sb.length()<=0 ? null : sb.toString());
            switch(ch) {
                case 10: return sb.toString();
                // CR is kept and each byte becomes one char of the same value, so callers trim the
                // result and non-ASCII bytes are not decoded.
                default: sb.append((char)ch);
            }
        }
    }

    /**
     * Sends the status line and headers once; later calls return false and write nothing. Lines
     * end with a bare LF.
     */
    public synchronized boolean beginResponse(int code, String message) throws IOException {
        if (responseCode >= 0) return false;
        responseCode = code;
        responseMessage = message;
        // The request's Host header, if any, is echoed as a response header.
        String hostname = headers.getStr("host", null);
        if (hostname != null) responseHeaders.put("Host", hostname);
        hout.write("HTTP/1.1 "+code+" "+message+"\n");
        for (String key : responseHeaders.getKeyArray()) {
            hout.write(key+": "+responseHeaders.get(key)+"\n");
        }
        hout.write("\n");
        responded = true;
        // hout.flush pushes the headers to the socket stream; rawOut.flush then flushes whichever
        // stream is current, so headers go out before any body.
        hout.flush();
        rawOut.flush();
        return true;
    }

    public boolean beginOKResponse() throws IOException{
        return beginResponse(200,"OK") ;
    }

    /**
     * Returns false only if a response has already begun; the HTML body stays buffered in out
     * until flush() is called.
     */
    public synchronized boolean sendNotFoundResponse() throws IOException {
        if (responseCode >= 0) return false;
        responseHeaders.put("Content-Type", "text/html");
        if (beginResponse(404, "Not Found")) {
            out.write("<html><head><title>Not found</title></head><body>Page Not Found</body></html>");
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("NetRequest(method=").append(method);
        sb.append("; path=").append(path);
        sb.append("; response=").append(responseCode);
        sb.append(";)");
        sb.append(" hdrs {\n");
        for (String hdrName : headers.getKeyArray()) {
            sb.append(" ").append(hdrName).append(": ").append(headers.get(hdrName)).append('\n');
        }
        sb.append("}");
        return sb.toString();
    }

    public synchronized void putHeader(String key, String value) { responseHeaders.put(key, value); }
    public long getRequestContentLength() {
        // Returns 0 when the header is absent; the key is lower case to match how initialize
        // stores header names.
        return headers.getLong("content-length", 0L);
    }

    /**
     * The method compares case-insensitively and the path exactly, without the query string.
     */
    public boolean matchesRequest(String method, String path) { return this.method.equalsIgnoreCase(method) && pathOnly.equals(path); }

    /**
     * Reset the output stream to the specified stream.
     */
    public synchronized void setOutputStream(OutputStream newOut) throws IOException {
        // Pending text in the current writer is flushed to the old stream first; later writes
        // through out() go to newOut, while beginResponse still writes through hout to the socket.
        out.flush();
        rawOut.flush();
        rawOut = newOut;
        out = new BufferedWriter(new OutputStreamWriter(rawOut, StandardCharsets.UTF_8));
    }

    public OutputStream rawOut() throws IOException {
        return rawOut;
    }

    public InputStream rawIn() throws IOException {
        return rawIn ;
    }

    public BufferedWriter out() { return out; }

    public void flush() throws IOException {
        if(sock.isConnected()) {
            // hout and out are flushed separately because they differ once setOutputStream has
            // run; flushing both before rawOut pushes all buffered text through.
            hout.flush();
            out.flush();
            rawOut.flush();
        }
    }

}
