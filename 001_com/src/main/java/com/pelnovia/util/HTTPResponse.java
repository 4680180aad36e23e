package com.pelnovia.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class HTTPResponse{

  private HTTPResponseHeader header;
  private String body;
  
  /**
   * Default contructor for the HTTPResponse.
   * 
   */
  public HTTPResponse(){}

  /**
   * Read all the available data from the stream.
   * 
   * @param inputStream the stream to read the response from
   * @throws IOException
   */
  public void receive(InputStream inputStream)
          throws IOException{

    // Decoding uses the platform default charset, whatever charset the response declares.
    BufferedReader iStream = new BufferedReader(new InputStreamReader(inputStream));

    header = new HTTPResponseHeader(readHeader(iStream));

    // A status that is not numeric throws NumberFormatException, not IOException.
    int status = Integer.parseInt(header.getStatusCode());

    if(status>=200 && status<300){  //success
      this.body = readBody(iStream);
    }
    else{
      // For non-2xx replies the body is left unread and the message carries the raw header text.
      throw new IOException("Error reading response: "+header.toString());
    }
  }
  
  public HTTPResponseHeader getHeader(){
    return header;
  }
  
  public String getBody(){
    return body;
  }
  

  /**
   * Read the body.
   * 
   * Assumes the body is text.
   * 
   * @param inputStreamReader the reader positioned after the header
   * @return the body text, one line per line read
   * @throws IOException
   */
  private static String readBody(BufferedReader inputStreamReader)
                   throws IOException{

    StringBuffer body = new StringBuffer();

    String oneLine;

    // Line endings become "\n", and a final "\n" is added even if the body did not end with one.
    while((oneLine = inputStreamReader.readLine())!=null){
      body.append(oneLine+"\n");
    }

    return body.toString();

  }

  /**
   * Read all the header lines, up to the first empty line.
   * 
   * @param inputStreamReader the reader to read the header from
   * @return the header text, one line per line read
   * @throws IOException
   */
  private static String readHeader(BufferedReader inputStreamReader)
                             throws IOException{

    StringBuffer headerStr = new StringBuffer();

    String oneLine;

    // Reading stops at the first empty line, the blank line that separates HTTP headers from the
    // body.
    while((oneLine = inputStreamReader.readLine())!=null && oneLine.length()!=0){
      headerStr.append(oneLine+"\n");
    }

    return headerStr.toString();
  }

}
