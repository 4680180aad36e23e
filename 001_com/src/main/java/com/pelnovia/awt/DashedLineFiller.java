/*
 * Swing component whose painting builds a two-unit-wide, round-capped dashed stroke once, on first
 * paint.
 */
package com.pelnovia.awt;

import java.awt.BasicStroke;
import java.awt.Graphics;

import javax.swing.JComponent;

public class DashedLineFiller extends JComponent {
    private BasicStroke stroke;

    @Override
    public void paintComponent(Graphics g) {
        if (stroke == null) {
            // Dash array {2, 4} draws 2 units, then skips 4, repeating from phase 0.
            stroke = new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 0, new float[]{2, 4}, 0);
        }
    }
}
