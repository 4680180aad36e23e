/*
 * Swing panel for editing the colors of one theme. It lists every public, non-static Color field
 * of the GUI's current color set by name and draws each row with a swatch. Releasing the mouse on
 * a row opens a color chooser, and the chosen color is written into themeToEdit. Any ID the theme
 * does not set falls back to the default theme and then to a fixed color. Edits stay in memory
 * until saveTheme writes the theme to the custom theme file and reloads the custom theme.
 */
package com.pelnovia.apps.md.view.gui.theme

import com.zaltaria.util.StringUtils
import com.pelnovia.apps.md.view.gui.MDAction
import com.pelnovia.apps.md.view.gui.MDColors
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.awt.GridC
import com.pelnovia.util.UiUtil
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.GridBagLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.io.IOException
import java.lang.reflect.Modifier
import javax.swing.Box
import javax.swing.DefaultListCellRenderer
import javax.swing.JButton
import javax.swing.JColorChooser
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ListCellRenderer
import javax.swing.SwingConstants

class EditThemePanel(private val mdGUI: PelnoviaGUI, val themeToEdit: GenericThemeInfo) : JPanel(GridBagLayout()) {
    private val mdColors: MDColors = mdGUI.colors
    /**
     * Holds entries in the same order as the list rows, so the row index from a mouse event
     * indexes straight into it.
     */
    private val colors = mutableListOf<ThemeColor>()
    private val showPopupAction = MDAction.makeIconAction(
        mdGUI,
        mdGUI.images.getIcon("/com/pelnovia/apps/md/view/gui/icons/actions.png")
    ) { showActionsPopup() }
    private var actionsButton: JButton? = null
    private val colorList: JList<ThemeColor>
    private var infoLabel: JLabel? = null

    init {
        // one entry per non-static Color field of the current color set
        val colorFields = mdColors.javaClass.fields
        for (field in colorFields) {
            // Only the field name is kept, as the color ID. The color shown comes from the edited
            // theme, not from the value in mdColors.
            if ((field.modifiers and Modifier.STATIC) == 0 && Color::class.java.isAssignableFrom(field.type)) {
                val name = field.name
                colors.add(ThemeColor(name))
            }
        }
        // The list gets a fixed snapshot array, which is built once here.
        colorList = JList(colors.toTypedArray<ThemeColor>())
        colorList.cellRenderer = ThemeColorCellRenderer()
        val scrollPane = JScrollPane(colorList)
        scrollPane.verticalScrollBarPolicy = 22
        scrollPane.horizontalScrollBarPolicy = 31
        scrollPane.verticalScrollBar.unitIncrement = 25
        add(scrollPane, GridC.getc(0, 0).wxy(1.0f, 1.0f).fillboth())
        infoLabel = JLabel(" ")
        add(infoLabel as JLabel, GridC.getc(0, 1).fillboth().insets(8, 0, 6, 0))
        // A warning is shown up front because saveTheme overwrites this same file.
        if (ThemeInfo.customThemeFile.exists()) {
            infoLabel!!.setText(mdGUI.getStr("edit_them_overwrite_warning"))
        }
        colorList.addMouseListener(object : MouseAdapter() {
            override fun mouseReleased(e: MouseEvent) {
                val index = colorList.locationToIndex(e.getPoint())
                // An empty list makes locationToIndex return -1, so the range check stops an
                // out-of-bounds lookup.
                if (index < 0 || index >= colors.size) return
                editColor(colors.get(index))
            }
        })
    }

    private fun showActionsPopup() {
    }

    /**
     * Returns false after showing the IOException, and true otherwise. The custom theme is
     * reloaded only after the write succeeds, so it reads the new file contents.
     */
    fun saveTheme(): Boolean {
        try {
            themeToEdit.writeThemeToFile(ThemeInfo.customThemeFile)
        } catch (e: IOException) {
            mdGUI.showErrorMessage(e)
            return false
        }
        val customTheme = ThemeInfo.customTheme
        if (customTheme != null) {
            customTheme.reloadProperties()
        }
        return true
    }

    /**
     * The chooser starts at the row's current effective color and puts the raw color ID in its
     * title. Cancelling returns null, which leaves the theme unchanged.
     */
    private fun editColor(themeColor: ThemeColor) {
        val newColor: Color?
        newColor = JColorChooser.showDialog(
            this,
            UiUtil.getLabelText(mdGUI, "pref_col_chooser") + themeColor.colorID,
            themeColor.getColor()
        )
        if (newColor == null) return
        themeColor.setColor(newColor)
        colorList.repaint()
    }

    /**
     * Uses the same lookup order as ThemeColor.getColor: the edited theme, then the default theme,
     * then green.
     */
    private fun getThemedColor(colorID: String): Color {
        var color = themeToEdit.getColorForString(colorID)
        if (color == null) {
            color = ThemeInfo.DEFAULT_THEME.getColorForString(colorID)
            if (color == null) {
                color = Color.green
            }
        }
        return color
    }

    /**
     * Wraps one color ID without storing a color of its own. Every read and write goes straight to
     * themeToEdit, so the rows always reflect the theme's current state.
     */
    private inner class ThemeColor(var colorID: String) {
        var button: JLabel = JLabel(" ")
        private var colorName: String

        init {
            colorName = mdGUI.getResources().getColorLabel(colorID)
            // Uses the resource label when one exists, otherwise the raw ID.
            if (StringUtils.isBlank(colorName)) colorName = colorID
        }

        fun getName(): String {
            return colorName
        }

        fun getColor(): Color {
            var color = themeToEdit.getColorForString(colorID)
            if (color == null) {
                color = ThemeInfo.DEFAULT_THEME.getColorForString(colorID)
                if (color == null) {
                    color = Color.green
                }
            }
            return color
        }

        /**
         * The change is made only in memory; nothing reaches disk until saveTheme runs.
         */
        fun setColor(newColor: Color) {
            themeToEdit.setColorForString(colorID, newColor)
            colorList.repaint()
        }

        /**
         * Magenta is used if neither theme defines the paired color.
         */
        fun getInverseColor(): Color {
            val colorID = this.colorIDForInverse()
            var color = themeToEdit.getColorForString(colorID)
            if (color == null) {
                color = ThemeInfo.DEFAULT_THEME.getColorForString(colorID)
                if (color == null) {
                    color = Color.magenta
                }
            }
            return color
        }

        fun isSetForTheme(): Boolean {
            return themeToEdit.getColorForString(colorID) != null
        }

        /**
         * "defaultBackground" counts because it contains "ackground", and "headerBG" counts
         * because it ends with "BG".
         */
        fun isBackground(): Boolean {
            return this.colorID.contains("ackground") || this.colorID.endsWith("BG") || this.colorID.endsWith(
                "BG1"
            ) || this.colorID.endsWith("BG2")
        }

        /**
         * Pairs a background with its text color and a foreground with its background. The suffix
         * checks run in order and a later match replaces an earlier result: "listBG1" becomes
         * "listFG". A result the default theme does not define is replaced by the default pair.
         */
        fun colorIDForInverse(): String {
            if (this.isBackground()) {
                var inverseID = "defaultTextForeground"
                if (this.colorID.endsWith("AltBG")) {
                    inverseID = this.colorID.substring(0, this.colorID.length - 5) + "FG"
                }
                if (this.colorID.endsWith("BG")) {
                    inverseID = this.colorID.substring(0, this.colorID.length - 2) + "FG"
                }
                if (this.colorID.endsWith("BG1")) {
                    inverseID = this.colorID.substring(0, this.colorID.length - 3) + "FG"
                }
                if (this.colorID.endsWith("BG2")) {
                    inverseID = this.colorID.substring(0, this.colorID.length - 3) + "FG"
                }
                if (ThemeInfo.DEFAULT_THEME.getColorForString(inverseID) == null) {
                    inverseID = "defaultTextForeground"
                }
                return inverseID
            } else {
                // "rowFG" becomes "rowBG". An ID ending in "Foreground" has those 10 characters
                // removed.
                var inverseID = "defaultBackground"
                if (this.colorID.endsWith("FG")) {
                    inverseID = this.colorID.substring(0, this.colorID.length - 2) + "BG"
                }
                if (this.colorID.endsWith("Foreground")) {
                    inverseID = this.colorID.substring(0, this.colorID.length - 10)
                }
                if (ThemeInfo.DEFAULT_THEME.getColorForString(inverseID) == null) {
                    inverseID = "defaultBackground"
                }
                return inverseID
            }
        }
    }

    /**
     * One renderer instance paints every row, so each call must reset the font, text and colors it
     * sets. Otherwise one row's state would carry into the next.
     */
    private inner class ThemeColorCellRenderer : JPanel(GridBagLayout()), ListCellRenderer<ThemeColor> {
        var defaultRenderer: DefaultListCellRenderer
        var swatch: JLabel

        override fun getListCellRendererComponent(
            list: JList<out ThemeColor>?,
            themeColor: ThemeColor,
            index: Int,
            isSelected: Boolean,
            cellHasFocus: Boolean
        ): Component? {
            defaultRenderer.getListCellRendererComponent(list, themeColor, index, isSelected, cellHasFocus)
            val color = themeColor.getColor()
            swatch.setBackground(color)
            // Bold marks IDs that the edited theme sets itself. Plain marks colors that come from
            // a fallback.
            if (themeColor.isSetForTheme()) defaultRenderer.setFont(defaultRenderer.getFont().deriveFont(Font.BOLD)) else defaultRenderer.setFont(
                defaultRenderer.getFont().deriveFont(Font.PLAIN)
            )
            defaultRenderer.setOpaque(true)
            defaultRenderer.setText(" " + themeColor.getName())
            themeColor.isBackground()
            if (themeColor.isBackground()) {
                // Background rows show an "A" in their paired text color, previewing the contrast
                // between the two.
                swatch.setText("A")
                swatch.setForeground(themeColor.getInverseColor())
            } else swatch.setText(" ")
            // Both colors are set after the delegate call, so every row's text uses the current
            // color set's defaults.
            defaultRenderer.setBackground(mdColors.defaultBackground)
            defaultRenderer.setForeground(mdColors.defaultTextForeground)
            return this@ThemeColorCellRenderer
        }

        init {
            defaultRenderer = DefaultListCellRenderer()
            swatch = JLabel(" ", SwingConstants.CENTER)
            swatch.setOpaque(true)
            defaultRenderer.setPreferredSize(Dimension(30, 30))
            add(swatch, GridC.getc(0, 0).fillboth())
            // This shares cell (0,0) with the swatch, which keeps that column at least 60 by 60
            // pixels.
            add(Box.createRigidArea(Dimension(60, 60)), GridC.getc(0, 0))
            add(defaultRenderer, GridC.getc(1, 0).fillboth().wx(0.1f).leftInset(1))
            background = mdGUI.colors.defaultBackground
        }
    }
}
