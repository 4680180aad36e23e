/*
 * The constructor stacks a transparent, layout-free feedback layer above the wrapped content in an
 * overlay layout, both aligned at the top left. updateFeedback rebuilds the layer from scratch: it
 * walks the content tree, asks the model's result for the messages under each component's keys and
 * places one icon label per component with messages. The rebuild runs at construction, on every
 * change of the model's result property and on every layout, since icon positions come from the
 * current component bounds.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.ui.jgoodies;

import com.jgoodies.validation.Severity;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.ValidationResultModel;
import com.jgoodies.validation.view.ValidationComponentUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;

/**
 * Wraps a form and lays a small error or warning icon over the lower left corner of each field
 * whose validation message keys (set through ValidationComponentUtils) have messages in the
 * current result of the validation result model. The icons follow every change of the result.
 */
public final class IconFeedbackPanel extends JLayeredPane {
    /**
     * Icons are 8 by 8 pixels; the mark's font size and placement derive from this too.
     */
    private static final int ICON_SIZE = 8;

    private final ValidationResultModel model;
    private final JComponent content;
    private final JComponent feedbackLayer = new JComponent() {};

    public IconFeedbackPanel(ValidationResultModel model, JComponent content) {
        this.model = model;
        this.content = content;
        setLayout(new OverlayLayout(this));
        feedbackLayer.setLayout(null);
        feedbackLayer.setOpaque(false);
        feedbackLayer.setAlignmentX(0f);
        feedbackLayer.setAlignmentY(0f);
        content.setAlignmentX(0f);
        content.setAlignmentY(0f);
        // The palette layer lies above the default layer, so icons paint over the fields.
        add(feedbackLayer, JLayeredPane.PALETTE_LAYER);
        add(content, JLayeredPane.DEFAULT_LAYER);
        model.addPropertyChangeListener(ValidationResultModel.PROPERTY_RESULT, evt -> updateFeedback());
        updateFeedback();
    }

    @Override
    public boolean isOptimizedDrawingEnabled() {
        // The layers overlap, so Swing must not assume children never overlap when repainting;
        // otherwise a field repaint could erase the icons above it.
        return false;
    }

    @Override
    public Dimension getPreferredSize() {
        // The overlay adds nothing to the size; the form alone decides it.
        return content.getPreferredSize();
    }

    @Override
    public void doLayout() {
        super.doLayout();
        // Fields may have moved or resized, so icons are placed again after the content has been
        // laid out.
        updateFeedback();
    }

    private void updateFeedback() {
        // Old labels are dropped first, so fields whose messages are gone lose their icons.
        feedbackLayer.removeAll();
        ValidationResult result = model.getResult();
        // With a null result or one without messages the layer stays empty.
        if (result != null && result.hasMessages()) {
            addIcons(content, result);
        }
        feedbackLayer.repaint();
    }

    private void addIcons(Container container, ValidationResult result) {
        for (Component child : container.getComponents()) {
            // Invisible components and non-Swing components are skipped together with all their
            // children.
            if (!(child instanceof JComponent) || !child.isVisible()) {
                continue;
            }
            JComponent comp = (JComponent) child;
            Object[] keys = ValidationComponentUtils.getMessageKeys(comp);
            // A component with message keys gets at most one icon and its children are not
            // searched; only components without keys are descended into.
            if (keys != null) {
                ValidationResult sub = result.subResult(keys);
                if (sub.hasMessages()) {
                    addIcon(comp, sub);
                }
            } else if (comp.getComponentCount() > 0) {
                addIcons(comp, result);
            }
        }
    }

    private void addIcon(JComponent comp, ValidationResult sub) {
        // Red marks errors; any other severity with messages, such as a warning, gets orange.
        Color color = sub.getSeverity() == Severity.ERROR ? new Color(0xD0, 0x20, 0x20) : new Color(0xE0, 0x90, 0x00);
        JLabel label = new JLabel(new MarkIcon(color));
        label.setToolTipText(sub.getMessagesText());
        // The point is the field's lower left corner, one icon height up, converted to panel
        // coordinates, which the layer shares since both layers sit at the origin.
        Point p = SwingUtilities.convertPoint(comp, 0, comp.getHeight() - ICON_SIZE, this);
        // The icon is centred on the field's left edge and clamped at 0; a field at (10, 20) with
        // height 24 gives bounds (6, 36, 8, 8).
        label.setBounds(Math.max(0, p.x - ICON_SIZE / 2), Math.max(0, p.y), ICON_SIZE, ICON_SIZE);
        feedbackLayer.add(label);
    }

    /** A small filled circle with an exclamation mark. */
    private static final class MarkIcon implements Icon {
        private final Color color;

        MarkIcon(Color color) {
            this.color = color;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // A copy of the graphics is used so the antialiasing, colour and font changes do not
            // leak to the caller; dispose releases it.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(color);
            g2.fillOval(x, y, ICON_SIZE, ICON_SIZE);
            g2.setColor(Color.WHITE);
            g2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, ICON_SIZE - 1));
            // The "!" sits about centred, 3 pixels in from x, with its baseline 1 pixel above the
            // bottom of the circle.
            g2.drawString("!", x + ICON_SIZE / 2 - 1, y + ICON_SIZE - 1);
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            return ICON_SIZE;
        }

        @Override
        public int getIconHeight() {
            return ICON_SIZE;
        }
    }
}
