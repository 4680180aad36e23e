/*
 * Passes bytes from a wrapped stream through unchanged while copying each one read to a second
 * output, standard error by default.
 */
package com.pelnovia.apps.md.controller.olb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EchoInputStream extends InputStream {
	private InputStream in;
	private OutputStream echoOut;
	private boolean closeEcho = true;   // true if streams close together
	

	
	public EchoInputStream(InputStream in) {
		this(in, System.err);
		// Closing must not shut standard error, so the echo output stays open here.
		closeEcho = false;  // override .closeEcho for out == System.err
	}
	


	public EchoInputStream(InputStream in, OutputStream echoOut) {
		this.in      = in;
		this.echoOut = echoOut;
	}
	

	//-	FILTER INPUTSTREAM RELATED METHODS -----------------------------------
	
	@Override
	public int read() throws IOException {
		int b = in.read();
		// End of stream (-1) is returned but not written to the echo.
		if (b != -1) {
			echoOut.write(b);
		}
		return b;
	}
	
	@Override
	public void close() throws IOException {
		super.close();
		try {
			in.close();
		} finally {
			// Runs even if closing the input throws.
			if (closeEcho) {
				echoOut.close();
			}
		}
	}
	
}
