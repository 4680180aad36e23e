package com.pelnovia.util;

import java.io.IOException;
import java.io.OutputStream;

/** 
 * One HTTPRequest per request.
 *
 */

class HTTPRequest{
  private String uri;
  private String userAgent;
  
  /**
   * 
   * @param uri  The uri the request is going to go to.
   * 
   * @param userAgent The complete user agent string to use. 
   * 
   */
  public HTTPRequest(String uri, String userAgent){
    this.uri = uri;
    this.userAgent = userAgent;
  }
  
  /**
   * This method sends this request from the given output stream.
   * 
   * @param oStream The stream to send the request from.
   * 
   */
  public void send(OutputStream oStream)
            throws IOException{

    // getBytes uses the platform default charset, so a URI with non-ASCII characters is encoded as
    // the local default.
    oStream.write(uri.getBytes());
    oStream.write(userAgent.getBytes());
  }

}
