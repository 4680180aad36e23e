package com.pelnovia.apps.md.view.gui.budgetbars;

import com.pelnovia.apps.md.view.gui.budgetbars.model.HSLColorSelectModel;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.awt.ArrowHead;
import com.pelnovia.util.UiUtil;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * Widget to display a spectrum of colors to select. It displays a hue rectangle with saturation/luminance bars
 * below and a color sample on the right side.
 *
 */
class ColorSelectControl extends JPanel implements PropertyChangeListener {
    // The selected color
    private final HSLColorSelectModel _model;

    // The hue control (mostly rainbow-colors-side of the widget)
    private HuePanel _hueControl;

    // The saturation and luminance control.
    private SaturationLuminancePanel _satLumBar;

    // Shows a sample color
    private ColorPanel _preview;

    private final MDResourceProvider _resources;

    /**
     * Construct the components and layout. Internal listeners are in place to reflect changes in the color model.
     *
     * @param model     the model to read from and update
     * @param resources resources provider
     */
    public ColorSelectControl(HSLColorSelectModel model, MDResourceProvider resources) {
        super(new GridBagLayout());
        _model = model;
        // Registered before the child components exist. The model can fire while the sliders are
        // first positioned below, and propertyChange needs _satLumBar by then, so initComponents
        // must run before the slider positions are set.
        _model.addPropertyChangeListener(this);
        _resources = resources;

        // This must run before the slider positioning below. Inside it, _hueControl must be built
        // before _preview, because ColorPanel reads the hue control through getHueControl() in its
        // constructor.
        initComponents();

        // Ensure the graphical bars are positioned.
        _satLumBar.setSaturationPosition(_model.getSaturation());
        _satLumBar.setLuminancePosition(_model.getLuminance());

        _hueControl.requestFocus();

        this.setMinimumSize(new Dimension(120, 40));
    }

    /**
     * Construct the components and layout with a default color.
     *
     * @param resources resources provider
     */
    @SuppressWarnings("WeakerAccess")
    public ColorSelectControl(MDResourceProvider resources) {
        // Default color used when no model is supplied.
        this(new HSLColorSelectModel(new Color(63, 191, 191)), resources);
    }

    private HSLColorSelectModel getModel() {
        return _model;
    }

    /**
     * @return the hue selector
     */
    HuePanel getHueControl() {
        return _hueControl;
    }

    /**
     * @return the color selected by the control
     */
    public Color getSelectedColor() {
        return _model.toColor();
    }

    /**
     * Add a mouse listener to the color preview
     *
     * @param listener listener
     */
    public void addPreviewMouseListener(MouseListener listener) {
        _preview.addMouseListener(listener);
    }

    /**
     * Add change listener whenever color selected changes
     *
     * @param listener listener
     */
    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // Listeners go on the model, not on this component, so callers receive the model's
        // color-change events rather than the component's own bound-property events.
        _model.addPropertyChangeListener(listener);
    }

    /**
     * Remove a change listener
     *
     * @param listener listener
     */
    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        _model.removePropertyChangeListener(listener);
    }

    /**
     * Update all the UI components. Color and sliders.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Refreshes the preview and spectrum. The slider calls after it keep the bars in step when
        // the model is changed from elsewhere, such as the hue arrows or the color dialog.
        updateUI();
        _satLumBar.setSaturationPosition(_model.getSaturation());
        _satLumBar.setLuminancePosition(_model.getLuminance());
    }

    /**
     * Construct the individual components and layout. Internal listeners are in place to reflect changes in the color
     * model.
     */
    private void initComponents() {
        // The hue panel accepts several models, but this control always passes exactly one, its
        // own.
        List<HSLColorSelectModel> colors = new ArrayList<>(1);
        colors.add(_model);
        _hueControl = new HuePanel(colors, this);

        _satLumBar = new SaturationLuminancePanel(_model);

        _preview = new ColorPanel(this);
        // The tooltip text is built once here, so the values it lists are those of the model when
        // the control was constructed.
        _preview.setToolTipText(getColorToolTip());

        GridBagConstraints constraints = new GridBagConstraints();

        // Grid layout: the hue panel fills the top-left cell at two thirds of the height, and the
        // saturation/luminance bars sit below it at one third. The preview occupies column 1
        // across both rows.
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        constraints.weightx = 3;
        constraints.weighty = 2.0 / 3.0;
        constraints.fill = GridBagConstraints.BOTH;
        add(_hueControl, constraints);

        constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        constraints.weightx = 3;
        constraints.weighty = 1 / 3.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        add(_satLumBar, constraints);

        constraints = new GridBagConstraints();
        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.gridwidth = 1;
        constraints.gridheight = 2;
        constraints.fill = GridBagConstraints.BOTH;
        add(_preview, constraints);
    }

    private String getColorToolTip() {
        StringBuffer buffer;
        Color clr;

        buffer = new StringBuffer("<html>");
        buffer.append("<p>");
        buffer.append(UiUtil.getLabelText(_resources, "colorselect_label"));
        buffer.append("</p>");

        buffer.append("<p>");
        buffer.append(UiUtil.getLabelText(_resources, "hueLabel"));
        buffer.append(Float.toString(_model.getHue()));
        buffer.append("&nbsp;");
        buffer.append("&nbsp;");
        buffer.append(UiUtil.getLabelText(_resources, "satLabel"));
        // Saturation and luminance are fractions in [0, 1], so two decimals are shown. Red, green
        // and blue are 0..255 integers, padded to width 4.
        buffer.append(String.format("%5.2f", _model.getSaturation()));
        buffer.append("&nbsp;");
        buffer.append("&nbsp;");
        buffer.append(UiUtil.getLabelText(_resources, "lumLabel"));
        buffer.append(String.format("%5.2f", _model.getLuminance()));
        buffer.append("</p>");

        buffer.append("<p>");
        clr = _model.toColor();
        buffer.append(UiUtil.getLabelText(_resources, "redLabel"));
        buffer.append(String.format("%4d", clr.getRed()));
        buffer.append("&nbsp;");
        buffer.append("&nbsp;");
        buffer.append(UiUtil.getLabelText(_resources, "grnLabel"));
        buffer.append(String.format("%4d", clr.getGreen()));
        buffer.append("&nbsp;");
        buffer.append("&nbsp;");
        buffer.append(UiUtil.getLabelText(_resources, "bluLabel"));
        buffer.append(String.format("%4d", clr.getBlue()));
        buffer.append("</p>");

        buffer.append("</html>");

        return buffer.toString();
    }

    // Indicates if a color selection is in progress.
    // Do not make general assumptions that a focus lost = a cancel.
    private boolean _showingColorPick = false;

    /**
     * @return true/false whether the color picker is open. Allows client to decide to ignore focus-loss events due to
     * the color dialog open.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean showingColorPick() {
        return _showingColorPick;
    }

    /**
     * Hue selector: a hue spectrum with scroll arrows on either side.
     */
    class HuePanel extends JPanel implements PropertyChangeListener
    {
        private final SpectrumPanel _spectrum;          // Displays the hue spectrum
        private final List<HSLColorSelectModel> _model; // The model to display
        private final boolean _allowEdit; // If enabled, user can change the color.

        /**
         * @param colors color controller
         * @param colorSelectControl component to be notified to update
         */
        public HuePanel(List<HSLColorSelectModel> colors, final JComponent colorSelectControl) {
            super(new BorderLayout());

            // This list is shared with the spectrum, so hue changes made here are what the
            // spectrum draws.
            _model = colors;
            _allowEdit = true;

            setupKeyBindings();

            // Update UI when focus gained/lost
            addFocusListener(new FocusListener() {
                @Override
                public void focusGained(FocusEvent e) {
                    colorSelectControl.updateUI();
                }

                @Override
                public void focusLost(FocusEvent e) {
                    colorSelectControl.updateUI();
                }
            });

            _spectrum = new SpectrumPanel(this);
            for (HSLColorSelectModel color : _model)
                _spectrum.addColor(color);
            _spectrum.setToolTipText(_resources.getStr("colorSelect_hueTip"));

            initComponents();
        }

        /**
         * Get # of hue units in a horizontal pixel.
         *
         * @return the # of hue units in a horizontal pixel
         *
         */
        public float getHuePixelStep() {
            // One pixel's worth of hue is the step used by the keys and arrow buttons. With a 180
            // px spectrum, each press moves the hue by 2.
            return (float) _spectrum.getHuePixelStep();
        }

        /**
         * Show the system color dialog. Modifies the top hue color if one exists.
         */
        public void showColorDialog() {
            HSLColorSelectModel colorModel;
            Color dlgColor;

            // The dialog edits only the first model. If the list is empty, nothing is shown.
            if (_allowEdit && _model.size() > 0) {
                colorModel = _model.get(0);
                // The flag stays true for the whole modal dialog, so focus listeners can ignore
                // the focus loss the dialog causes. Focus is requested back before the flag is
                // cleared.
                _showingColorPick = true;
                dlgColor = JColorChooser.showDialog(this,
                        _resources.getStr("pref_col_chooser"),
                        colorModel.toColor());
                requestFocusInWindow();
                _showingColorPick = false;
                // A null result means the dialog was cancelled, and the model is left unchanged.
                if (dlgColor != null)
                    colorModel.fromColor(dlgColor);
            }
        }

        void decreaseHue()
        {
            // Guards against an empty list, which would otherwise make get(0) fail.
            if (_model.size() == 0) return;

            float huePixelStep = getHuePixelStep(); //# of hue-units in a horizontal pixel...

            // Protect against the hue becoming negative.
            if (_model.get(0).getHue() > huePixelStep)
                for (HSLColorSelectModel colorModel : _model)
                    colorModel.setHue(colorModel.getHue() - huePixelStep);
        }

        void increaseHue()
        {
            if (_model.size() == 0) return;

            float huePixelStep = getHuePixelStep(); //# of hue-units in a horizontal pixel...

            // Protect against the hue becoming higher than 360.
            int index = _model.size() - 1;
            if (_model.get(index).getHue() < 360.0f - huePixelStep)
                for (HSLColorSelectModel colorModel : _model)
                    colorModel.setHue(colorModel.getHue() + huePixelStep);
        }

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // Events come from ScrollButtonMouseAdapter, whose new value is the boxed
            // SwingConstants direction. equals compares the Integer value, so any other value is
            // ignored.
            if (event.getNewValue().equals(SwingConstants.EAST))
                increaseHue();

            if (event.getNewValue().equals(SwingConstants.WEST))
                decreaseHue();
        }

        /**
         * Setup panel and contained components.
         */
        private void initComponents() {
            BasicArrowButton btnLeft = new BasicArrowButton(SwingConstants.WEST);
            BasicArrowButton btnRight = new BasicArrowButton(SwingConstants.EAST);

            add(btnLeft, BorderLayout.WEST);
            add(_spectrum, BorderLayout.CENTER);
            add(btnRight, BorderLayout.EAST);

            // Add button actions.
            btnLeft.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    decreaseHue();
                    // Returns focus to the panel after a button click, so the arrow keys and space
                    // keep working.
                    requestFocus();
                }
            });
            // Besides the single step on click, holding the left mouse button repeats the step
            // through a timer. The timer's events arrive in propertyChange.
            btnLeft.addMouseListener(new ScrollButtonMouseAdapter(SwingConstants.WEST, this));
            btnRight.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    increaseHue();
                    requestFocus();
                }
            });
            btnRight.addMouseListener(new ScrollButtonMouseAdapter(SwingConstants.EAST, this));
        }

        private void setupKeyBindings() {
            // Left and right move the hue by one pixel step; space opens the color dialog. These
            // bindings are active only while this panel has focus.
            getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0),"keyLeft");
            getActionMap().put("keyLeft", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    decreaseHue();
                }
            });
            getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "keyRight");
            getActionMap().put("keyRight", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    increaseHue();
                }
            });
            getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "colorDialog");
            getActionMap().put("colorDialog", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    showColorDialog();
                }
            });
        }
    }

    /**
     * Panel displaying the current color selection.
     */
    private class ColorPanel extends JPanel {
        // Drawing parameters
        private static final int SELECTED_COLOR_WIDTH = 50;
        private static final int SELECTED_COLOR_HEIGHT = 20;

        private final HSLColorSelectModel _model;
        private final ColorSelectControl.HuePanel _hueControl; // receives hue changes and color dialog requests
        private final String _text; // text to be painted in the selected color

        public ColorPanel(ColorSelectControl colorSelectControl) {
            _model = colorSelectControl.getModel();
            _hueControl = colorSelectControl.getHueControl();
            // The text is empty, so paintComponent skips drawText.
            _text = "";
            // Opaque because paintComponent fills every pixel with the selected color.
            setOpaque(true);
            setBorder(BorderFactory.createLineBorder(Color.black));

            Dimension selColorSize = new Dimension(SELECTED_COLOR_WIDTH, SELECTED_COLOR_HEIGHT);
            setMinimumSize(selColorSize);
            setPreferredSize(selColorSize);
            setSize(selColorSize);
            // The minimum and preferred sizes are 50x20, but the maximum is unbounded, so the grid
            // cell can stretch the preview.
            setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

            // Mouse event to display color dialog on right-click.
            addMouseListener(new ColorPanelClickAdapter());

            // Update UI when focus gained/lost
            addFocusListener(new FocusListener() {
                @Override
                public void focusGained(FocusEvent e) {
                    colorSelectControl.updateUI();
                }

                @Override
                public void focusLost(FocusEvent e) {
                    colorSelectControl.updateUI();
                }
            });

            setupKeyBindings();
        }


        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g;
            int width, height;
            Color clrSelected;
            Color oldColor;

            g = (Graphics2D) graphics;
            width = getSize().width;
            height = getSize().height;

            // Fill the control with the selected color
            clrSelected = _model.toColor();
            oldColor = g.getColor();
            g.setColor(clrSelected);
            g.fillRect(0, 0, width, height);

            // Selected color text
            g.setColor(UIManager.getColor("controlText"));
            // The dashed rectangle is inset by 2 px. Below 5 px in either dimension there is no
            // room, so it is skipped.
            if (hasFocus() && width > 4 && height > 4)
                drawFocus(g, width, height);
            if (_text != null && _text.length() > 0)
                drawText(g, width, height);

            g.setColor(oldColor);
        }

        private void setupKeyBindings() {
            // Same keys as HuePanel, forwarded to the hue control, so the preview can be operated
            // from the keyboard once it has focus.
            getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0),"keyLeft");
            getActionMap().put("keyLeft", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    _hueControl.decreaseHue();
                }
            });
            getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "keyRight");
            getActionMap().put("keyRight", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    _hueControl.increaseHue();
                }
            });
            getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "colorDialog");
            getActionMap().put("colorDialog", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    _hueControl.showColorDialog();
                }
            });
        }

        // Draw a dash rectangle indicating it has focus.
        private void drawFocus(Graphics2D g, int width, int height) {
            Stroke oldStroke = g.getStroke();
            Stroke dashStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1,
                    new float[] { 1, 1 }, 0);
            g.setStroke(dashStroke);
            // This gives a 2 px inset on every side: the rectangle spans x 2..width-3, which is
            // width-5 across.
            g.drawRect(2, 2, width - 5, height - 5);
            g.setStroke(oldStroke);
        }

        // Draw text centered (see _text variable)
        private void drawText(Graphics2D g, int width, int height) {
            FontMetrics metrics;
            int nWidth, nHeight;
            Rectangle2D textRectangle;
            int x, y;

            // The text area leaves a 3 px margin on the left and 4 px on the right. Text that does
            // not fit in this area is dropped rather than clipped.
            nWidth = width - 7;
            nHeight = height - 7;
            metrics = g.getFontMetrics();
            textRectangle = metrics.getStringBounds(_text, g);
            if (textRectangle.getWidth() > nWidth || textRectangle.getHeight() > nHeight)
                // Text won't fit, no use drawing it
                return;
            x = 3 + (int) ((nWidth - textRectangle.getWidth()) / 2.0);
            // The baseline is the ascent plus half the spare height, so the glyph box is centered
            // vertically.
            y = 3 + (int) (metrics.getAscent() + (nHeight - textRectangle.getHeight()) / 2.0);
            g.drawString(_text, x, y);
        }

        /**
         * Mouse adapter to read mouse clicks. Displays color dialog on right-click.
         */
        private class ColorPanelClickAdapter extends MouseAdapter {
            @Override
            public void mouseClicked(MouseEvent event) {
                if (SwingUtilities.isRightMouseButton(event)) {
                    _hueControl.showColorDialog();
                    requestFocus();
                }
            }
        }
    }

    /**
     * Panel storing 2 slider components: luminance and saturation.
     */
    private class SaturationLuminancePanel extends JPanel
    {
        // Constants for slider sizes & resolutions
        private static final int MINIMUM_SLIDER_WIDTH = 60;
        private static final int MINIMUM_SLIDER_HEIGHT = 24;
        /**
         * Sliders run 0..200, mapping [0, 1] in steps of 0.005.
         */
        private static final float SLIDER_RESOLUTION = 200.0f;

        // Sliders to control the L & S channels.
        final float _maxLuminance = SLIDER_RESOLUTION;
        final float _maxSaturation = SLIDER_RESOLUTION;
        private final JSlider _luminanceControl;
        private final JSlider _saturationControl;
        private final HSLColorSelectModel _model;

        public SaturationLuminancePanel(HSLColorSelectModel model) {
            super(new GridBagLayout());
            _model = model;

            JLabel lblBrightness = new JLabel();
            JLabel lblSaturation = new JLabel();

            // Brightness control
            _luminanceControl = new JSlider();
            _luminanceControl.setMaximum((int) _maxLuminance);
            _luminanceControl.setMinimum(0);
            _luminanceControl.setMinimumSize(new Dimension(MINIMUM_SLIDER_WIDTH, MINIMUM_SLIDER_HEIGHT));
            _luminanceControl.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    onBrightnessSliderChanged(e);
                }
            });
            _luminanceControl.setToolTipText(_resources.getStr("colorSelect_lumTip"));

            // Saturation control
            _saturationControl = new JSlider();
            _saturationControl.setOrientation(SwingConstants.HORIZONTAL);
            _saturationControl.setMaximum((int) _maxSaturation);
            _saturationControl.setMinimum(0);
            _saturationControl.setMinimumSize(new Dimension(MINIMUM_SLIDER_WIDTH, MINIMUM_SLIDER_HEIGHT));
            _saturationControl.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    onSaturationSliderChanged(e);
                }
            });
            _saturationControl.setToolTipText(_resources.getStr("colorSelect_satTip"));

            lblBrightness.setText(UiUtil.getLabelText(_resources, "lumLabel"));
            lblBrightness.setVerticalAlignment(SwingConstants.CENTER);
            lblBrightness.setHorizontalAlignment(SwingConstants.RIGHT);

            lblSaturation.setText(UiUtil.getLabelText(_resources, "satLabel"));
            lblSaturation.setVerticalAlignment(SwingConstants.CENTER);
            lblSaturation.setHorizontalAlignment(SwingConstants.RIGHT);

            GridBagConstraints constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weightx = 0.5;
            add(lblBrightness, constraints);

            constraints.weightx = 1.0;
            add(_luminanceControl, constraints);

            constraints.weightx = 0.5;
            add(lblSaturation, constraints);

            constraints.weightx = 1.0;
            add(_saturationControl, constraints);
        }

        /**
         * Sets the position of the saturation slider.
         *
         * @param saturation a number in [0, 1] to make corresponding changes to the slider
         */
        public void setSaturationPosition(float saturation) {
            // Adding 0.5 before truncation rounds to the nearest step. For example, 0.333 * 200 =
            // 66.6, plus 0.5 gives 67, so the slider lands on 67 rather than 66. Truncation only
            // rounds this way for non-negative inputs.
            _saturationControl.setValue((int) (_maxSaturation * saturation + 0.5f));
        }

        /**
         * Sets the position of the luminance slider.
         *
         * @param luminance a number in [0, 1] to make corresponding changes to the slider
         */
        public void setLuminancePosition(float luminance) {
            _luminanceControl.setValue((int) (_maxLuminance * luminance + 0.5f));
        }

        /*
         * Called when the user changes the luminance slider value by moving the knob or clicking on the bar. Updates
         * the model with the new value.
         */
        private void onBrightnessSliderChanged(ChangeEvent event) {
            JSlider source = (JSlider) event.getSource();
            float luminance = source.getValue();
            // The slider integer is converted back to a fraction: 67 / 200 = 0.335. Reloading
            // 0.335 gives slider 67 again, so the values do not drift.
            _model.setLuminance(luminance / _maxLuminance);
        }

        /*
         * Called when the user changes the saturation slider value by moving the knob or clicking on the bar.
         * Updates the model with the new value.
         */
        private void onSaturationSliderChanged(ChangeEvent event) {
            JSlider source = (JSlider) event.getSource();
            float saturation = source.getValue();
            _model.setSaturation(saturation / _maxSaturation);
        }
    }

    /**
     * Custom component to draw and edit a color (usually hue) spectrum.
     */
    class SpectrumPanel extends JPanel {
        // Constants for drawing sizes &c
        private static final int HUE_SELECT_ARROW_HEIGHT = 3;
        private static final int HUE_SELECT_ARROW_WIDTH = 6;
        static final int MINIMUM_SPECTRUM_WIDTH = 60;
        static final int MINIMUM_SPECTRUM_HEIGHT = 24;

        // The colors to draw.
        private final List<HSLColorSelectModel> _colorList = new ArrayList<>();
        private final JComponent _parent;
        private final boolean _mouseEnabled;

        public SpectrumPanel(JComponent parent) {
            _parent = parent;
            setOpaque(true);
            _mouseEnabled= true;
            addMouseListener(new SpectrumMouseAdapter());

            setMinimumSize(new Dimension(MINIMUM_SPECTRUM_WIDTH, MINIMUM_SPECTRUM_HEIGHT));
        }

        public void addColor(HSLColorSelectModel model) {
            _colorList.add(model);
        }

        /**
         * Mouse adapter to read mouse clicks. A left-button release changes the hue of the first color to the click
         * location.
         */
        private class SpectrumMouseAdapter extends MouseAdapter
        {
            @Override
            public void mouseReleased(MouseEvent event)  {
                double huePixelStep;
                float hue;

                if (_mouseEnabled) {
                    if (SwingUtilities.isLeftMouseButton(event))  {
                        huePixelStep = getHuePixelStep();
                        if (_colorList.size() > 0) {
                            // The pixel x is mapped linearly to hue. With a 180 px width, a click
                            // at x = 90 sets the hue to 180. Only the first color moves, while the
                            // arrow keys shift every color.
                            hue = (float) (event.getPoint().getX() * huePixelStep);
                            _colorList.get(0).setHue(hue);
                        }
                    }
                    // Focus goes to the owning hue panel, not the spectrum, because the key
                    // bindings and focus listener live on the hue panel.
                    _parent.requestFocus();
                }
            }
        }

        /*
         * compute the "spectrum width" in # of hue units. In other words, determine how many hue units each horizontal
         * pixel represents.
         */
        public double getHuePixelStep()
        {
            double width = getSize().width;
            // A zero width happens before layout. Returning 360 avoids dividing by zero, and
            // drawSpectrum then draws no lines because it loops over a width of zero.
            if (width == 0) {
                return 360;
            }
            return 360.0 / width;
        }



        @Override
        protected void paintComponent(Graphics graphics)
        {
            Graphics2D g;
            Color oldColor;
            Stroke oldStroke;
            int width, height;
            double huePixelStep;

            g = (Graphics2D) graphics;

            oldColor = g.getColor();
            oldStroke = g.getStroke();
            width = getSize().width;
            height = getSize().height;
            huePixelStep = getHuePixelStep(); //# of hue-units in a horizontal pixel...

            drawSpectrum(g, width, height, huePixelStep);
            // One arrow pair is drawn per color. The focus marks use the parent's focus, since the
            // spectrum itself is not the focus owner.
            for (HSLColorSelectModel color : _colorList) {
                drawSelectedHue(g, color.getHue(), height, huePixelStep);
            }
            if (_parent.hasFocus()) {
                drawFocus(g, width, height);
            }

            g.setStroke(oldStroke);
            g.setColor(oldColor);
        }

        /**
         * Draws a spectrum of hues at the saturation and luminance of the first color (0.5 each if there is none).
         * Lines are drawn, so the granularity of hue will depend on the size of the control.
         *
         * @param g            the graphics object to paint into
         * @param width        the width of the spectrum panel
         * @param height       the height of the spectrum panel
         * @param huePixelStep how many hue units correspond to a horizontal pixel
         */
        private void drawSpectrum(Graphics2D g, int width, int height, double huePixelStep)
        {
            float Hue;
            HSLColorSelectModel colorHSL;
            int kk;
            float saturation, luminance;

            // A scratch model used only to turn each column's hue into an RGB color. The selected
            // models are not changed here.
            colorHSL = new HSLColorSelectModel();
            if (_colorList.size() > 0) {
                saturation = _colorList.get(0).getSaturation();
            } else {
                saturation = 0.5f;
            }
            if (_colorList.size() > 0) {
                luminance = _colorList.get(0).getLuminance();
            } else {
                luminance = 0.5f;
            }


            colorHSL.setSaturation(saturation);
            colorHSL.setLuminance(luminance);

            Hue = 0;
            // One vertical line is drawn per pixel column, with the hue accumulating by
            // huePixelStep. A 360 px width gives one hue unit per column. The lines stop short of
            // the top and bottom strips kept for the arrows.
            for (kk = 0; kk < width; ++kk) {
                colorHSL.setHue(Hue);
                g.setColor(colorHSL.toColor());
                g.drawLine(kk, HUE_SELECT_ARROW_HEIGHT, kk, height - HUE_SELECT_ARROW_HEIGHT);
                Hue += huePixelStep;
            }
        }

        /**
         * Draws the selected hue from an arrow above the control and an inverted one below it.
         *
         * @param g            the graphics object to paint into
         * @param hue          the selected hue to emphasize.
         * @param height       the height of the Panel
         * @param huePixelStep # of hue units in a horizontal pixel
         */
        private void drawSelectedHue(Graphics2D g, float hue, int height, double huePixelStep)
        {
            Point2D.Double ptTopStart, ptTopEnd;
            Point2D.Double ptBottomStart, ptBottomEnd;
            ArrowHead downArrow, upArrow;

            // Draw TOP arrow
            int XOffset = 0;
            if (huePixelStep > 0.0) {
                // Inverse of the mouse mapping, rounded to the nearest pixel: hue 180 at a step of
                // 2 lands on x = 90.
                XOffset = (int) (((double) hue / huePixelStep) + 0.5);
            }

            ptTopStart = new Point2D.Double(XOffset, 0);
            ptTopEnd = new Point2D.Double(XOffset, 4);
            g.setColor(Color.BLACK);
            downArrow = new ArrowHead(ptTopStart, ptTopEnd, HUE_SELECT_ARROW_WIDTH, HUE_SELECT_ARROW_HEIGHT, true);
            g.setStroke(new BasicStroke(1));
            downArrow.draw(g);

            // Draw BOTTOM arrow
            ptBottomStart = new Point2D.Double(XOffset, height);
            ptBottomEnd = new Point2D.Double(XOffset, height - 4);
            upArrow = new ArrowHead(ptBottomStart, ptBottomEnd, HUE_SELECT_ARROW_WIDTH, HUE_SELECT_ARROW_HEIGHT, true);
            upArrow.draw(g);
        }

        // Draw dashed lines above and below the spectrum to indicate it has focus
        private void drawFocus(Graphics2D g, int width, int height)
        {
            Stroke oldStroke;
            BasicStroke dashStroke;
            int top, bottom;

            oldStroke = g.getStroke();
            dashStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1, new float[] { 1, 1 },
                    0);
            g.setStroke(dashStroke);
            g.setColor(UIManager.getColor("controlText"));
            top = 2;
            // The bottom dash line sits one pixel into the arrow strip. The top line is at y = 2.
            bottom = height - HUE_SELECT_ARROW_HEIGHT;
            bottom++;
            g.drawLine(0, top, width, top);
            g.drawLine(0, bottom, width, bottom);
            g.setStroke(oldStroke);
        }
    }

    /**
     * Used on the hue scroll arrow buttons. A "mouse down" event fires a scroll event and starts a Timer that
     * repeats the scroll event at a fixed interval. A "mouse up" event stops the scrolling.
     */
    private class ScrollButtonMouseAdapter extends MouseAdapter {
        private static final int TIMER_INTERVAL_MS = 80;
        private final int _direction;
        private final Timer _timer;
        private final PropertyChangeSupport _eventReporter;

        public ScrollButtonMouseAdapter(int buttonDir, PropertyChangeListener listener)
        {
            // The timer listener reads _eventReporter when it fires, not now. This is fine because
            // the timer cannot start before mousePressed, which comes after the constructor has
            // finished.
            _timer = new Timer(TIMER_INTERVAL_MS, new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent event) {
                    // Integer.MIN_VALUE as the old value always differs from the direction.
                    // PropertyChangeSupport drops events whose old and new values are equal, so
                    // this keeps every tick delivered.
                    _eventReporter.firePropertyChange("buttonClick",
                            Integer.MIN_VALUE, _direction);
                }
            });

            _eventReporter = new PropertyChangeSupport(this);
            if (listener != null) {
                _eventReporter.addPropertyChangeListener(listener);
            }
            _direction = buttonDir;
        }

        @Override
        public void mousePressed(MouseEvent event) {
            if (SwingUtilities.isLeftMouseButton(event)) {
                _eventReporter.firePropertyChange("buttonClick", _direction, _direction);
                // The timer repeats every 80 ms until the left button is released. Releasing
                // another button does not stop it.
                _timer.start();
            }
        }

        @Override
        public void mouseReleased(MouseEvent event){
            // Stop timer
            if (SwingUtilities.isLeftMouseButton(event)) {
                _timer.stop();
            }
        }
    }
}
