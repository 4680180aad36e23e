/*
 * Paints a vertical gradient from colorFrom at the top to colorTo at the bottom, optionally ending
 * in a four-row bottom border. It draws into a one-pixel-wide image as tall as the panel and
 * stretches that image over the full width. The image is cached between paints; each setter
 * discards it and turns the gradient on, and paintComponent rebuilds it when needed. Until the
 * gradient is enabled, the panel paints like a plain JPanel.
 */
package com.pelnovia.apps.md.view.gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.LayoutManager;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class GradientPanel extends JPanel {

  /**
   * Resolved once when the class loads; images created from it use the default screen's pixel
   * format.
   */
  private static final GraphicsConfiguration configuration =
    GraphicsEnvironment.getLocalGraphicsEnvironment()
    .getDefaultScreenDevice().getDefaultConfiguration();

  private Color colorFrom, colorTo;
  private BufferedImage gradientImage = null;
  private boolean drawBorder = false;
  
  protected boolean gradientEnabled = false;

  protected GradientPanel() {
  }

  public GradientPanel( LayoutManager layout ) {
    super(layout);
    setOpaque(false);
  }

  public GradientPanel( LayoutManager layout, Color from, Color to, boolean drawBorder ) {
    this(layout);
    colorFrom = from;
    colorTo = to;
    this.drawBorder = drawBorder;
    if ( drawBorder ) {
      setBorder(null);
    }
    
    gradientEnabled = true;
  }
  
  /**
   * Unlike the color setters, this does not call repaint, so the new border setting appears on the
   * next paint.
   */
  public void setDrawBorder( boolean drawBorder ) {
    this.drawBorder = drawBorder;
    gradientImage = null;
    
    gradientEnabled = true;
  }

  public void setColorFrom( Color colorFrom ) {
    this.colorFrom = colorFrom;
    gradientImage = null;
    
    gradientEnabled = true;
    
    repaint();
  }
  
  public void setColorTo( Color colorTo ) {
    this.colorTo = colorTo;
    gradientImage = null;
    
    gradientEnabled = true;
    
    repaint();
  }

  public void paintComponent(Graphics g) {

    
    if ( gradientEnabled ) {
      // The image is rebuilt when the height changes or when a setter has discarded it.
      if ( (gradientImage == null) || (gradientImage.getHeight() != getHeight()) ) {
        gradientImage = configuration.createCompatibleImage(1, getHeight());
        Graphics2D g2d = (Graphics2D)gradientImage.getGraphics();
        if ( drawBorder ) {
          // With height 100 the gradient fills rows 0 to 95, and the border lines start at rows
          // 96, 97, 98 and 99. Each drawRect of size 1 covers two rows, and the next call paints
          // over the second.
          final int borderSize = 4;
          GradientPaint gradientPaint = new GradientPaint(0f, 0f, colorFrom, 0f,
              getHeight() - borderSize, colorTo);
          g2d.setPaint( gradientPaint );
          g2d.fillRect( 0, 0, 1, getHeight() - borderSize );
  
          // Draw our borders 
          Color brighter = new Color(Math.min(255, colorTo.getRed() + 9), 
              Math.min(255, colorTo.getGreen() + 9), 
              Math.min(255, colorTo.getBlue() + 9));
          Color darker = colorFrom.darker();
          g2d.setColor( brighter );
          g2d.drawRect( 0, getHeight() - borderSize, 1, 1 );
        
          g2d.setColor( darker.darker() );
          g2d.drawRect( 0, getHeight() - borderSize+1, 1, 1 );
  
          // Continuing that example, adding 31, 33 and 38 gives (255,142,47).
          brighter = new Color(Math.min(255, brighter.getRed() + 31), 
              Math.min(255, brighter.getGreen() + 33), 
              Math.min(255, brighter.getBlue() + 38));
          g2d.setColor( brighter );
          g2d.drawRect( 0, getHeight() - borderSize+2, 1, 1 );
  
          brighter = new Color(245,245,245);
          g2d.setColor( brighter );
          g2d.drawRect( 0, getHeight() - borderSize+3, 1, 1 );
        } else {
          GradientPaint gradientPaint = new GradientPaint(0f, 0f, colorFrom, 0f,
              getHeight(), colorTo);
          g2d.setPaint( gradientPaint );
          g2d.fillRect( 0, 0, 1, getHeight() );        
        }
  
        g2d.dispose();
      }

      g.drawImage(gradientImage, 0, 0, getWidth(), getHeight(), null);
    } else {
      super.paintComponent(g);
    }
  } 

}
