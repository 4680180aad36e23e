package com.pelnovia.apps.md.controller.olb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

/** Instances of HttpCollector encapsulate a response that is collected
 *  for registered listeners.
 *  
 *  It provides access to the response headers and streamed content.
 *  Note that a HttpCollector can collect a download response stream.
 */
public class HttpCollector {

	private List<HttpCollectionListener> listeners;
	
	private URL url;
	
	private Headers headers;
	
	private ByteArrayOutputStream collectionBuffer;  // all data streamed for self
	
	private boolean isDownload = false;
	
	private String filename;
	
	
	/**
	 * The listener list is kept by reference, not copied.
	 */
	HttpCollector(List<HttpCollectionListener> collectors) {
		listeners = collectors;
		collectionBuffer = new ByteArrayOutputStream();
	}

	
	//-	GETTERS ---------------------------------------------------------------
	
	
	public URL getUrl() {
		return url;
	}
	

	public Headers getHeaders() {
		return headers;
	}
	
	
	public String getStreamEncoding() {
		// Falls back to "UTF-8" when there is no content-encoding header. Throws if called before
		// beginResponseCollection, because headers is null until then.
		return headers.get("content-encoding", "UTF-8");
	}
	
	
	public InputStream getPageStream() {
		// Contains only the bytes the caller actually read through the returned stream. The buffer
		// is never reset, so a second collection appends to the first.
		return new ByteArrayInputStream(collectionBuffer.toByteArray());
	}
	
	
	public boolean isDownload() {
		return isDownload;
	}
	

	public String getFilename() {
		return filename;
	}
	

	//-	LISTENER RELATED METHODS ----------------------------------------------
	

	private void notifySpecsOfCollection() {
		for (HttpCollectionListener listener : listeners) {
			listener.collectionFinished(this);
		}
	}
	
	
	public InputStream beginResponseCollection(URL url, Headers headers, InputStream in, boolean isDownload, String filename) {
		this.url        = url;
		this.headers    = headers;
		this.isDownload = isDownload;
		this.filename   = filename;
		
		// echo everything read into the buffer; listeners are notified on close
		return new EchoInputStream(in, collectionBuffer) {
			public void close() throws IOException {
				super.close();
				notifySpecsOfCollection();
			}
		};
	}
	
}
