/*
 * Plays sound resources stored under one base path, caching each file's bytes after the first load
 * so later plays skip the resource read. Every call builds a new audio stream from the cached
 * bytes, converts it to signed PCM when needed and plays it on a new Clip that closes itself when
 * it stops.
 */
package com.pelnovia.apps.md.view.gui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

public class MDSounds {
  // different type of sounds
  public static final String CASH_REGISTER = "cash_register.au";

  private static final String BASE_PATH = "/com/pelnovia/apps/md/view/gui/sounds/";

  private java.util.HashMap sounds = new java.util.HashMap();

  MDSounds() {
  }

  /**
   * Returns false when the resource is missing or any step throws; synchronized so two calls never
   * use the cache map at once.
   */
  public synchronized boolean playSound(String imageID) {
    String fullPath = BASE_PATH+imageID;
    try {
      byte[] buf = (byte[])sounds.get(fullPath);
      if(buf==null) {
        // Load the buffer if it is not cached.
        InputStream in = getClass().getResourceAsStream(fullPath);
        if(in==null) {
          System.err.println("Audio resource "+imageID+" not found");
          return false; // no such resource
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        buf = new byte[2048];
        int bytesRead;
        // Copy until read returns -1; the 2048-byte array is only a chunk buffer until it is
        // replaced by the full byte array.
        while((bytesRead=in.read(buf))>=0) {
          bout.write(buf, 0, bytesRead);
        }
        buf = bout.toByteArray();
        sounds.put(fullPath, buf);
      }

      // Read and play the byte stream
      AudioInputStream stream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(buf));
      AudioFormat format = stream.getFormat();
      if(format.getEncoding()!=AudioFormat.Encoding.PCM_SIGNED) {
        System.err.println("Converting Audio stream format for "+imageID);
        stream = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, stream);
        format = stream.getFormat();
      }
      DataLine.Info info = new DataLine.Info(Clip.class, stream.getFormat());
      Clip clip = (Clip)AudioSystem.getLine(info);
      clip.addLineListener(new LineListener() {
        public void update(LineEvent event) { 
          // Closing the line on STOP releases it once playback ends, since start returns without
          // waiting for the sound to finish.
          if(event.getType()==LineEvent.Type.STOP) event.getLine().close();
        }
      });
      clip.open(stream);
      clip.start();
      return true;
    } catch(Exception e) {
      e.printStackTrace();
      return false;
    }
  }





}
