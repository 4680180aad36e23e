/*
 * Plays bundled sound resources by file name without waiting for them to finish. playSound keeps
 * each resource's raw bytes in a map keyed by full path. On every call it decodes a fresh audio
 * stream from those bytes, converts it to signed PCM when needed, and opens and starts a Clip that
 * closes itself on STOP. The method is synchronized, so cache lookups and inserts are serialized,
 * and it returns false when the resource is missing or any step throws.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;

public class MDSounds
{

	/**************************************************************************
	 *
	 * 								CONSTANTS
	 *
	 **************************************************************************/
	
	public static final String CASH_REGISTER = "cash_register.wav";
	
	private static final String BASE_PATH = "/com/pelnovia/apps/md/view/gui/sounds/";
	
	
	/**************************************************************************
	 *
	 * 								ATTRIBUTES
	 *
	 **************************************************************************/
	

	private final HashMap<String, byte[]> sounds = new HashMap<>();


	/**************************************************************************
	 *
	 * 								CONSTRUCTOR
	 *
	 **************************************************************************/
	
	MDSounds()
	{
		
	}
	
	
	/**************************************************************************
	 *
	 * 								PUBLIC METHODS
	 *
	 **************************************************************************/
	
	/**
	 * This plays the sound immediately; you don't have to wait for it to finish
	 */
	public synchronized boolean playSound(final String imageID)
	{
		// The cache key is the full resource path, so CASH_REGISTER maps to BASE_PATH followed by
		// cash_register.wav.
		final String fullPath = BASE_PATH+imageID;
		try
		{
			byte[] buf = sounds.get(fullPath);
			
			// not yet loaded, let's do that
			if (buf == null)
			{
				final InputStream in = this.getClass().getResourceAsStream(fullPath);
				// A missing resource is not cached, so every later call looks it up again.
				if(in == null)
				{
					System.err.println("Audio resource " + imageID + " not found");
					return false;
				}
				buf = IOUtils.readFully(in);
				
				sounds.put(fullPath, buf);
			}
			
			// now read from the (in-memory) file
			AudioInputStream stream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(buf));
			AudioFormat format = stream.getFormat();
			if (format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED)
			{
				System.err.println("Converting Audio stream format for " + imageID);
				stream = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, stream);
			}
			DataLine.Info info = new DataLine.Info(Clip.class, stream.getFormat());
			final Clip clip = (Clip) AudioSystem.getLine(info);
			
			// close the line once playback has stopped
			clip.addLineListener(event -> { if(event.getType() == LineEvent.Type.STOP) event.getLine().close(); });
			
			clip.open(stream);
			// start returns without waiting for playback to end.
			clip.start();
			return true;
		}
		catch(final Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	
	
}
