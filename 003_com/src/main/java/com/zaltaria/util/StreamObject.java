package com.zaltaria.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Stream-object, meaning something that can write itself into some textual
 * format, and read itself back, from some other kind of reader.
 */
public interface StreamObject
{
	/** Tell if it's a table-object. */
	public boolean isStreamTable();
	
	/** Tell if it's a vector object. */
	public boolean isStreamVector();

	/**
	 * Read from the specified input stream.
	 * @throws StringEncodingException If any problems parsing out format
	 * 	of this chunk.
	 * @throws IOException If any I/O errors occur.
	 */
	public void readFrom( Reader in )
		throws StringEncodingException, IOException;
	
	/**
	 * Read the thing from the given reader, after the opening part of the
	 * object has already been read.
	 */
	public void readTheRest( Reader in )
		throws StringEncodingException, IOException;
	
	/**
     * Read from the specified input string.
     * @throws StringEncodingException If any problems parsing out format
     *  of this chunk.
     */
	public void readFrom( String in )
		throws StringEncodingException, IOException;
	
	/**
	 * Write out data to specified writer
	 * @throws IOException If any I/O errors occur.
	 */
	public void writeTo( Writer out )
		throws IOException;
	
	/**
	 * Just like writeTo() except we specify an indentation string 
	 * (spaces) for pretty-formatting the file.
	 * @throws IOException When an I/O error occurs on the writer
	 */
	public void writeTo( Writer out, String indent )
		throws IOException;
	
	/**
	 * Write this thing out to a string, and return.
	 */
	public String writeToString();
}
