/*
 * Splits the raw header text of an HTTP response into protocol version, status code and reason
 * phrase once, in the constructor. toString returns the unsplit text.
 */
package com.pelnovia.util;

import java.util.StringTokenizer;

class HTTPResponseHeader{
  private String header;
  private String protocolVersion;
  private String statusCode;
  private String reasonPhrase;

  public HTTPResponseHeader(String header){
    this.header = header;
    parse();
  }

  public String getProtocolVersion(){ return protocolVersion; }

  public String getStatusCode(){ return statusCode; }

  public String getReasonPhrase(){ return reasonPhrase; }


  private void parse(){
    StringTokenizer tok = new StringTokenizer(header);
    
    protocolVersion = tok.nextToken();
    statusCode = tok.nextToken();
    
    // For "HTTP/1.0 200 OK\nServer: x\n" this skips past "200" and one space, giving "OK\nServer:
    // x\n". Text with fewer than two tokens throws NoSuchElementException.
    reasonPhrase = 
      this.header.substring(header.indexOf(statusCode)+statusCode.length()+1);
  }
  
  public String toString(){
    return header;
  }
}
