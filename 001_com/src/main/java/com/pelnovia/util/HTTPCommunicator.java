package com.pelnovia.util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

/**
 * Convenience class to retrieve the html page for an url.
 *
 */

public class HTTPCommunicator {
   private String agent = "User Agent";

   /**
    * Constructs an <code>HTTPCommunicator</code> with the user agent set
    * to "User Agent".
    */

   public HTTPCommunicator(){
   }

   /**
    * Constructs an <code>HTTPCommunicator</code> with the given user agent.
    *
    * @param userAgent User agent to use in connecting to web resources.
    */

   public HTTPCommunicator(String userAgent){
      agent = userAgent;
   }

   /**
    * Sets the user agent to the specified string.
    *
    * @param userAgent New user agent to use in connecting to web resources.
    */

   public void setUserAgent(String userAgent){
      agent = userAgent;
   }
   
  /**
   * Convenience method to retrieve the user agent being used by this class.
   *
   * @return The user agent in use by this class.
   */

   public String getAgent(){
      return agent;
   }   

   /**
    * Retrieves the page for the given reference string.
    * 
    * @param pageURL URL from which the page will be retrieved.
    * 
    * @return The HTML text or other page contents as a string.
    * 
    * @throws MalformedURLException
    * @throws IOException
    */
   public String getPageForRef(String pageURL)
                          throws MalformedURLException, IOException{
                            
      URL url = new URL(pageURL);

      int port = 80;
      
      // URL.getPort returns -1 when no port is given, so the HTTP default of 80 is used. The
      // scheme itself is not checked.
      if (url.getPort() > 0) port = url.getPort();

      // url.getFile keeps the query string, so it is sent in the request line.
      return getPageForRef(url.getHost(), port,
               url.getFile().startsWith("/") ? url.getFile() : "/" + url.getFile());
   }

   /**
    * Get the http text page for the ref.
    *
    * @return html text or other page contents as a string
	*
	* @throws IOException 
    */
    public String getPageForRef(String hostname, int port, String uri)
    							throws IOException{
						 				 	            
    	Socket uConn = null;
    	
    	HTTPResponse response = null;

    	try{
    		// A raw socket is used, so there is no TLS and no redirect handling; only a 2xx status
    		// produces a body.
    		uConn = new Socket(hostname, port);
    		
    		// The header block is just User-Agent plus the blank line that ends the request. No
    		// Host header is sent.
    		HTTPRequest request = new HTTPRequest(buildRequestString(uri),
    												"User-Agent: "+this.getAgent()
    												+"\r\n\r\n");
          request.send(uConn.getOutputStream());

          response = new HTTPResponse();
          
          response.receive(uConn.getInputStream());
    	}
    	finally{
    		// The socket is closed even if sending or reading throws, and the exception still
    		// propagates.
    		if (uConn != null) uConn.close();
    	}                                 

		return response.getBody();		

    }
    
    
    private static String buildRequestString(String uri){
      // HTTP/1.0 makes the server close the connection after the reply, which is what lets
      // readBody stop at end of stream.
      return "GET " + uri + " HTTP/1.0\r\n";
    }    

   /**
    * Simple testing main for this class.
    */
   
   public static void main(String args[]){
      try{
         System.out.println(new HTTPCommunicator().getPageForRef(args[0]));
      }
      catch(Exception e){
         e.printStackTrace();
      }
   }
}
