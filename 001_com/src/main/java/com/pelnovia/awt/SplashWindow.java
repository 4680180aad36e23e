package com.pelnovia.awt;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.Timer;

/**
 * An undecorated window showing one image in the middle of the screen while the program starts.
 */
public class SplashWindow
  extends JWindow
{
  /**
   * @param owner the owning frame, or null
   * @param imageResource the class-path resource of the image
   * @param timeoutMillis the window closes itself after this long; a negative value keeps it open
   *                      until it is disposed
   */
  public SplashWindow(Frame owner, String imageResource, int timeoutMillis) {
    super(owner);
    URL url = SplashWindow.class.getResource(imageResource);
    JLabel imageLabel = (url != null) ? new JLabel(new ImageIcon(url)) : new JLabel();
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(imageLabel, BorderLayout.CENTER);
    pack();
    setLocationRelativeTo(null);
    if (timeoutMillis >= 0) {
      Timer timer = new Timer(timeoutMillis, e -> dispose());
      timer.setRepeats(false);
      timer.start();
    }
  }
}
