package com.pelnovia.apps.md.controller.io;

import com.pelnovia.apps.md.view.PelnoviaUI;

import java.io.IOException;
import java.io.InputStream;

/** An input stream wrapper that will update a progress monitor as data is read. */
public class ProgressMonitorInputStream
  extends InputStream
{
  private String task;
  private PelnoviaUI ui;
  private InputStream in;
  private int totalSize;
  /** The number of bytes read since the last update. */
  private int sinceLastUpdate;
  /** The number of bytes to read before we update the status. */
  private int updateIncrement;
  private int readSoFar = 0;
  private boolean isClosed = false;

  /** Constructs an object with 15 updates per input stream.
      @param task The task description shown with the progress.
      @param ui The UI whose status is updated with our read activity.
      @param in The input stream to monitor reading from.
      @param size The total file size.
   */
  public ProgressMonitorInputStream(String task,
                                    PelnoviaUI ui,
                                    InputStream in,
                                    int size)
  {
    // The default increment gives about 15 updates over the whole stream; for example, a
    // 30000-byte stream updates about every 2000 bytes.
    this(task, ui, in, size, (int) Math.round((double) size / 15.0));
  }

  /** @param task The task description shown with the progress.
      @param ui The UI whose status is updated with our read activity.
      @param in The input stream to monitor reading from.
      @param size The total file size.
      @param updateIncrement The number of bytes to read before we update the status.
   */
  public ProgressMonitorInputStream(String task,
                                    PelnoviaUI ui,
                                    InputStream in,
                                    int size,
                                    int updateIncrement)
  {
    this.task = task;
    this.ui = ui;
    this.in = in;
    this.totalSize = size;
    this.updateIncrement = updateIncrement;
  }

  @Override
  public int read()
    throws IOException
  {
    int r = in.read();
    if(r < 0)
      return r;
    this.readSoFar++;
    this.sinceLastUpdate++;
    // The check uses '>', so an update fires only once more than updateIncrement bytes have been
    // read since the last one.
    if(sinceLastUpdate > updateIncrement) {
      this.updateStatus();
      this.sinceLastUpdate = 0;
    }
    return r;
  }

  @Override
  public int read(byte[] buf, int offset, int length)
    throws IOException
  {
    int r = in.read(buf, offset, length);
    if(r < 0)
      return r;
    this.readSoFar += r;
    this.sinceLastUpdate += r;
    if(sinceLastUpdate > updateIncrement) {
      this.updateStatus();
      sinceLastUpdate = 0;
    }
    return r;
  }

  @Override
  public void close()
    throws IOException
  {
    this.isClosed = true;
    // On close the progress is pushed to full, even if reading stopped early.
    if(readSoFar < totalSize)
      this.readSoFar = this.totalSize;
    this.updateStatus();
    in.close();
  }

  private final void updateStatus() {
    try {
      // After close the status is cleared, with empty text and zero progress.
      if(isClosed)
        ui.setStatus("", 0.0);
      else {
        // A size of zero or less shows the task as complete, which also avoids dividing by zero.
        if(totalSize > 0)
          ui.setStatus(task, (float) readSoFar / (float) totalSize);
        else
          ui.setStatus(task, 1.0);
      }
    }
    catch(Throwable t) {
      // a failed status update does not abort reading
      t.printStackTrace(System.err);
    }
  }
}
