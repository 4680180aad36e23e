/*
 * Paints the panel's background from one of four sources, picked on every paint. A Paint fill wins
 * if one is set and the Graphics is a Graphics2D. Otherwise a StretchableImage is drawn at the
 * panel's size, or else a BufferedImage is tiled from the top-left corner, or else normal JPanel
 * painting runs. The setters only store state and never repaint, so a change shows at the next
 * paint; backgroundEnabled turns all custom painting off.
 */
package com.pelnovia.apps.md.view.gui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * 
 * A JPanel that overrides PaintComponent to repeat a background image across the JPanel's surface.
 * 
 */
public class BackgroundImagePanel extends JPanel
{
	private BufferedImage backgroundImage;
    /**
     * When set, this stretched image takes priority over the tiled backgroundImage, but neither is
     * drawn while a backgroundPaint applies.
     */
    private StretchableImage stretchableImage=null;

    private Paint backgroundPaint = null;
    
    private boolean backgroundEnabled=true;
    
    public BackgroundImagePanel(LayoutManager leyoutManager)
    {
        super(leyoutManager);
    }
    
    public BackgroundImagePanel(LayoutManager layoutManager,String backgroundImagePath)
    {
        super(layoutManager);

        loadImageFromResource(backgroundImagePath);
    }

    public BackgroundImagePanel(LayoutManager layoutManager,Paint backgroundPaint)
    {
        super(layoutManager);

        setBackgroundPaint(backgroundPaint);
    }

    public void loadImageFromResource(String backgroundImagePath) {
        try
        {
            // getResource gives null for a missing resource and ImageIO.read throws on null input,
            // so a bad path falls into the catch and leaves no tiled image.
            backgroundImage=ImageIO.read(this.getClass().getResource(backgroundImagePath));
        } catch (Exception ex)
        {
            System.err.println("Couldn't load image");
            backgroundImage=null;
        }
    }

    public void setBackgroundImage(BufferedImage backgroundImage)
    {
        this.backgroundImage=backgroundImage;
    }

    public void setStretchableBackgroundImage(BufferedImage backgroundImage,Insets stretchInsets)
    {
        // Once this is set, paintComponent draws it instead of any image given to
        // setBackgroundImage or loadImageFromResource.
        stretchableImage=new StretchableImage(backgroundImage,stretchInsets);
    }

    public void setBackgroundEnabled(boolean b) {
        this.backgroundEnabled=b;
    }

    
    /**
     * Getter for property backgroundPaint.
     * @return Value of property backgroundPaint.
     */
    public Paint getBackgroundPaint() {
        return backgroundPaint;
    }

    /**
     * Setter for property backgroundPaint.
     * @param backgroundPaint New value of property backgroundPaint.
     */
    public void setBackgroundPaint(Paint backgroundPaint)
    {
        this.backgroundPaint=backgroundPaint;
    }
    
    public void paintComponent(Graphics g)
    {
        // Disabled: only the standard JPanel painting runs, which fills with the background colour
        // when the panel is opaque.
        if (!backgroundEnabled) {
            super.paintComponent(g);
            return;
        }
        int w=getSize().width;
        int h=getSize().height;

        Paint paint=backgroundPaint;
        
        // A Paint can only be applied through Graphics2D; with a plain Graphics the image branches
        // are tried even though a Paint is set.
        if (paint!=null && g instanceof Graphics2D)
        {
            Graphics2D graphics2D=(Graphics2D) g;
            graphics2D.setPaint(paint);
            g.fillRect(0,0,w,h);
        }
        else 
        {
            if (stretchableImage != null)
            {
                stretchableImage.drawStretchedImage(g, w, h);
            } 
            else if (backgroundImage != null) {

                int iw=backgroundImage.getWidth();
                int ih=backgroundImage.getHeight();
                
			    // Steps by the image size, so the last column and row are clipped at the panel
			    // edge; for example, a 100x40 image on a 250x90 panel is drawn at x 0, 100 and 200
			    // and y 0, 40 and 80, which makes nine copies.
			    for(int x=0;x<w;x+=iw)
			    {
			        for(int y=0;y<h;y+=ih)
			        {
			            g.drawImage(backgroundImage,x,y,iw,ih,null);
			        }
			    }
            } else {
                // There is nothing custom to draw, so JPanel paints its usual background.
                super.paintComponent(g);
            }
		 }
	}
}
