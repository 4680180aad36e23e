/*
 * A non-modal dialog for sending hand-written HTTP POST requests and viewing the reply. The user
 * enters a URL, header lines and a body, and the SEND button calls sendRequest, which posts the
 * body and writes the response text into a read-only area. The response area turns white for 2xx
 * status codes and red otherwise. Any failure in sendRequest is shown through the main GUI's error
 * message; exceptions that reach the button listener are printed to standard error.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.awt.AwtUtil;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/** A small debug window, for entering in HTTP requests for testing. */
public class DebugWindow extends SecondaryDialog {
  private static Random random = null;

  private JTextArea messageArea;
  private JTextArea headerArea;
  private JTextArea responseArea;
  private JTextField urlField;
  private PelnoviaGUI mdGUI;
  
  /** Creates new form DebugWindow */
  public DebugWindow(Frame parent, PelnoviaGUI mdGUI) {
    super(mdGUI, parent, "Test", false);
    this.mdGUI = mdGUI;
    
    JPanel p=new JPanel(new GridBagLayout());
    
    JButton sendButton=new JButton("SEND");
    headerArea=new JTextArea(4, 50);
    messageArea=new JTextArea(4, 50);
    responseArea=new JTextArea(4, 50);
    responseArea.setEditable(false);
    urlField=new JTextField("", 45);
    
    // Add some standard header fields
    headerArea.append("Content-Type: application/x-ofx\n");
    headerArea.append("User-Agent: Mozilla/4.0 (compatible; MSIE 5.01; Windows 98; Quicken 2001 DE)\n");
    headerArea.append("Accept: application/x-ofx\n");
    headerArea.append("Accept-Language: en-us\n");
    headerArea.append("Accept-Encoding: gzip, deflate\n");
    
    int y=0;
    int x=0;
    p.add(new JLabel("Request"), AwtUtil.getConstraints(x, y++, 1.0f, 0.0f, 1, 1, true, true));
    p.add(new JLabel("Host/Port: "), AwtUtil.getConstraints(x, y, 0.0f, 0.0f, 1, 1, true, true));
    p.add(urlField, AwtUtil.getConstraints(x+1, y++, 1.0f, 0.0f, 1, 1, true, true));
    p.add(new JScrollPane(headerArea), AwtUtil.getConstraints(x, y++, 1.0f, 1.0f, 3, 1, true, true));
    p.add(new JScrollPane(messageArea), AwtUtil.getConstraints(x, y++, 1.0f, 1.0f, 3, 1, true, true));
    p.add(new JLabel("Response"), AwtUtil.getConstraints(x, y++, 1.0f, 0.0f, 1, 1, true, true));
    p.add(new JScrollPane(responseArea), AwtUtil.getConstraints(x, y++, 1.0f, 1.0f, 3, 1, true, true));
    // The grid columns are filled top to bottom; y grows after each row, and the text areas span
    // three columns with full weight so they take up extra space.
    p.add(sendButton, AwtUtil.getConstraints(x, y++, 0.0f, 0.0f, 1, 1, false, true));
    
    sendButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        try {
          sendRequest();
        } catch(Exception e) {
          e.printStackTrace(System.err);
        }
      }
    });
    
    getContentPane().add(p);
  }
  
    /** Sends the request to the server and reads back the response. */
  public void sendRequest() {
    responseArea.setText("");
    HttpURLConnection con = null;
    try {
      // The field must hold a full URL including its protocol; otherwise URL construction throws
      // and the error path shows the message.
      URL url=new URL(urlField.getText().trim());
      
      Hashtable<String,String> headers = new Hashtable<String,String>();
      
      // Convert the message area into a stream of bytes
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      // The body is encoded to UTF-8 bytes up front so the Content-Length header can give the real
      // byte count rather than the character count.
      Writer outw = new OutputStreamWriter(bout, "UTF8");
      outw.write(messageArea.getText());
      outw.flush();
      byte[] messageBytes = bout.toByteArray();

      // Open a connection to the specified host/port. 
      con = (HttpURLConnection)url.openConnection();
      con.setRequestMethod("POST");
      con.setDoOutput(true);
      con.setDoInput(true);
      
      // Now write out the headers from the request into the connection header
      BufferedReader hdrReader = new BufferedReader(new StringReader(headerArea.getText().trim()));
      while(true) {
        String line = hdrReader.readLine();
        if(line==null) {
          break;
        }
        line=line.trim();
        if(line.length()<=0) {
          continue;
        }
        
        String hdrName, hdrVal;
        
        // parse out any header values
        int colIdx = line.indexOf(':');
        if(colIdx<0) { 
          hdrName=line; hdrVal="";
        } else {
          hdrName=line.substring(0, colIdx).trim();
          hdrVal=line.substring(colIdx+1).trim();
        }

        // Skip any entered content length field
        if(!hdrName.toUpperCase().equals("CONTENT-LENGTH")) {
          con.setRequestProperty(hdrName, hdrVal);
        }
        
        // Set the content length. The entered one is probably incorrect.
        con.setRequestProperty("Content-Length", String.valueOf(messageBytes.length));
      }
      
      // Now send the request off, and write the message contents along with it
      con.connect();
      con.getOutputStream().write(messageBytes);
      con.getOutputStream().flush();

      // Read back the response from the server
      int code=con.getResponseCode();
      String msg=con.getResponseMessage();
      
      if(Main.DEBUG) {
        System.err.println("Response code: "+code+": "+msg);
      }
      
      // Only 200 through 299 count as success for the background colour; the body is still read
      // the same way for any code.
      if(code>=200 && code<=299) {
        responseArea.setBackground(Color.white);
      } else {
        responseArea.setBackground(Color.red);
      }
      InputStream in = con.getInputStream();
      byte buf[] = new byte[1024];
      // Reads in 1024-byte chunks until read returns -1, decoding each non-empty chunk as UTF-8
      // and appending it to the response area.
      while(true) {
        int r=in.read(buf);
        if(r<0) {
          break;
        }
        if(r>0) {
          responseArea.append(new String(buf, 0, r, "UTF8"));
        }
      }
      
    } catch(Exception e) {
      mdGUI.showErrorMessage(e);
    } finally {
      // The connection is released whether the request succeeds or fails; any exception from
      // disconnect is ignored.
      try {
        con.disconnect();
      } catch(Exception e) {}
    }
  }
    
}
