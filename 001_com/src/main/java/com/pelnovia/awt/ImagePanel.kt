package com.pelnovia.awt

import com.pelnovia.apps.md.view.gui.MDImages
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Image
import java.awt.MediaTracker
import java.awt.geom.RoundRectangle2D
import java.awt.image.ImageObserver
import javax.swing.JPanel

/**
 * The panel draws its image scaled to the panel bounds and clipped to rounded corners, with a null
 * layout and no opaque background.
 */
class ImagePanel : JPanel, ImageObserver {
    private var w: Int = 0
    private var h: Int = 0
    private var image: Image? = null
    private val cornerRadius = 24

    /**
     * Instantiate the panel with the given java.awt.Image
     * @param newImage the image to load, or null
     */
    constructor(newImage : Image?) : super() {
        isOpaque = false
        layout = null

        setImage(newImage)
    }

    /**
     * Instantiate this panel to load the given file
     * @param imageFileName the name of the file to load and display here
     */
    constructor(imageFileName : String) : super() {
        isOpaque = false
        layout = null

        var loadedImage: Image? = null
        try {
            loadedImage = MDImages.getImage(imageFileName)
            val tracker = MediaTracker(this)
            tracker.addImage(loadedImage, 0)
            // Blocks until the image finishes loading, so its size is known before setImage runs.
            // Any failure leaves the image null and is only logged.
            tracker.waitForID(0)
        } catch (e: Exception) {
            System.err.println("Got error loading image: $e")
            e.printStackTrace(System.err)
        }
        setImage(loadedImage)
    }

        /**
     * Specify the image to display on this panel
     * @param newImage the new image to load and display on this panel
     */
    fun setImage(newImage : Image?) {
        // Setting the same image again is skipped, so no resize happens.
        if(newImage == image) {
            // no change
            return
        }
        image = newImage
        val localImage = newImage
        if(localImage != null) {
            // get the preferred width/height of the new image
            w = localImage.getWidth(this)
            h = localImage.getHeight(this)
            setSize(w, h)
        }
    }

    /**
     * Return this image
     * @return the image displayed here
     */
    fun getImage() :Image? {
        return image
    }

    /**
     * Get the image's preferred size for display or 0 x 0
     * @return the preferred size for the image
     */
    override fun getPreferredSize() : Dimension {
        // The size is cached only once both dimensions are positive. An unloaded image is queried
        // again on the next call.
        if(w > 0 && h > 0) {
            // use cached size
            return Dimension(w, h);
        }
        // check width / height of image
        val loadedImage = image
        if(loadedImage != null) {
            w = loadedImage.getWidth(this)
            h = loadedImage.getHeight(this)
        }
        return Dimension(w, h);
    }

    /**
     * Get the minimum size of the panel
     */
    override fun getMinimumSize() :Dimension {
        // The minimum size is the preferred size, so the panel is never laid out smaller than the
        // image.
        return preferredSize
    }

    /**
     * Paint the image component
     * @param g the Graphics object to draw with
     */
    public override fun paintComponent(g: Graphics) {
        super.paintComponent(g)

        // clip to a rounded rect
        val oldClip = g.clip
        // The clip is replaced and then restored after drawing, so later painting on this Graphics
        // is not rounded.
        g.clip = RoundRectangle2D.Float(0.0f, 0.0f, width.toFloat(), height.toFloat(), cornerRadius.toFloat(), cornerRadius.toFloat())

        // draw the image within here
        g.drawImage(image, 0, 0, width, height, this)

        // restore the oldClip
        g.clip = oldClip
    }

    /**
     * Receive a callback when the image has changed
     * @return true if more requests are needed, or false if loading is complete
     */
    override fun imageUpdate(img: Image, infoflags: Int, x: Int, y: Int, width: Int, height: Int): Boolean {
        // Each notification refreshes the cached size and resizes the panel to the image's
        // reported dimensions.
        w = img.getWidth(this)
        h = img.getHeight(this)
        setSize(w, h)
        repaint()

        // must be true in order to be recalled if changes are made
        return true
    }

}
