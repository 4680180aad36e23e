/*
 * Immutable description of one table column: property name, label, value class, optional
 * comparator, cell and header renderers and editors, preferred width and editable flag. The
 * private constructor means descriptors come only from the nested Builder. The Builder starts from
 * defaults, and each setter stores one value and returns the same builder so calls can be chained.
 * build copies the builder's current values into a new descriptor, so setters called afterwards do
 * not change descriptors already built.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.ui

import java.util.Comparator

import javax.swing.table.TableCellEditor
import javax.swing.table.TableCellRenderer

/**
 * Descriptor that provides the information required to display the column of a table.
 *
 * <p>
 * Instances of this class cannot be instantiated directly - instead
 * {@link Builder Builders} are provided to construct descriptors.
 * </p>
 *
 */
class TableColumnDescriptor private constructor(val propertyName: String,
                                                val columnLabel: String,
                                                val columnClass: Class<*>,
                                                val columnComparator: Comparator<*>?,
                                                val cellRenderer: TableCellRenderer?,
                                                val cellEditor: TableCellEditor?,
                                                val columnHeaderRenderer: TableCellRenderer?,
                                                val columnHeaderCellEditor: TableCellEditor?,
                                                val preferredColumnWidth: Int?,
                                                val isEditable: Boolean) {

    /**
     *
     * Helper class to construct [TableColumnDescriptor] instances.
     *
     */
    class Builder(private val propertyName: String, private val columnLabel: String) {

        /**
         * Defaults to Any so the descriptor's columnClass is never null, even when
         * columnClass(null) is called.
         */
        private var columnClass: Class<*> = Any::class.java
        private var columnComparator: Comparator<*>? = null
        private var cellRenderer: TableCellRenderer? = null
        private var cellEditor: TableCellEditor? = null
        private var columnHeaderRenderer: TableCellRenderer? = null
        private var columnHeaderCellEditor: TableCellEditor? = null
        /**
         * Null means no preferred width; it is passed on as preferredColumnWidth.
         */
        private var columnWidth: Int? = null
        /**
         * Columns are read-only unless editable(true) is called.
         */
        private var editable: Boolean = false

        /**
         * Builds the descriptor based on the configured properties.
         *
         * @return The built descriptor.
         */
        fun build(): TableColumnDescriptor {
            // columnWidth becomes preferredColumnWidth and editable becomes isEditable; building
            // twice gives two descriptors that share the same renderer and editor objects.
            return TableColumnDescriptor(propertyName, columnLabel, columnClass, columnComparator, cellRenderer, cellEditor,
                    columnHeaderRenderer, columnHeaderCellEditor, columnWidth, editable)
        }

        /**
         * Null resets to Any rather than keeping the earlier value, e.g.
         * columnClass(String::class.java).columnClass(null) ends with Any.
         */
        fun columnClass(columnClass: Class<*>?): Builder {
            if (columnClass == null) {
                this.columnClass = Any::class.java
            } else {
                this.columnClass = columnClass
            }
            return this
        }

        /**
         * Unlike columnClass, null is stored as given and clears any earlier comparator; the
         * star-projected type means its element type is not checked against columnClass.
         */
        fun comparator(columnComparator: Comparator<*>?): Builder {
            this.columnComparator = columnComparator
            return this
        }

        fun cellRenderer(cellRenderer: TableCellRenderer?): Builder {
            this.cellRenderer = cellRenderer
            return this
        }

        fun cellEditor(cellEditor: TableCellEditor?): Builder {
            this.cellEditor = cellEditor
            return this
        }

        fun headerRenderer(columnHeaderRenderer: TableCellRenderer?): Builder {
            this.columnHeaderRenderer = columnHeaderRenderer
            return this
        }

        fun headerCellEditor(columnHeaderCellEditor: TableCellEditor?): Builder {
            this.columnHeaderCellEditor = columnHeaderCellEditor
            return this
        }

        /**
         * Passing null clears a width set earlier.
         */
        fun preferredColumnWidth(columnWidth: Int?): Builder {
            this.columnWidth = columnWidth
            return this
        }

        fun editable(editable: Boolean): Builder {
            this.editable = editable
            return this
        }

    }
}
