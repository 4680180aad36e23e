package com.pelnovia.apps.md.view.gui.moneyforesight.ui;

import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.lang.InvalidArgumentException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableCellRenderer;

public final class TableFormatDefinitionBuilder {

    /**
     * Keyed by property name to reject duplicates; LinkedHashMap keeps insertion order, which
     * becomes the column order.
     */
    private final Map<String, TableColumnDescriptor> columnDescriptors = new LinkedHashMap<>();
    private final Map<Class<?>, TableCellRenderer> defaultCellRenderers = new HashMap<>();

    /**
     * Throws InvalidArgumentException if no columns were added. The builder can be reused: each
     * build copies the current state.
     */
    public TableFormatDefinition build() {
        List<TableColumnDescriptor> descriptorList = new ArrayList<>(columnDescriptors.values());
        return new TableFormatDefinition(descriptorList, defaultCellRenderers);
    }

    /**
     * Adds a definition for a column.
     *
     * @param descriptor the column descriptor to add
     *
     * @return the builder for chaining
     */
    public TableFormatDefinitionBuilder addColumn(TableColumnDescriptor descriptor) {
        NullArgumentException.throwIfNull(descriptor, "descriptor");

        String propertyName = descriptor.getPropertyName();
        // Property names must be unique, because TableColumnIdentity lookups match by name and
        // return the first hit.
        if (this.columnDescriptors.containsKey(propertyName)) {
            throw new InvalidArgumentException(
                    "A column already exists with the property name [" + propertyName + "]",
                    "propertyName",
                    propertyName);
        }

        this.columnDescriptors.put(propertyName, descriptor);

        return this;
    }

    /**
     * Sets the default cell renderer to use for the specified class.  If a
     * null value is provided for the cell renderer, no additional renderer
     * is registered and the general renderer for the specified class remains
     * unchanged.
     *
     * @param columnClass the class whose values continue to render using
     *                    the specified cell renderer
     * @param renderer    the cell renderer that is used to render values of
     *                    the specified class
     *
     * @return the builder for chaining
     */
    public TableFormatDefinitionBuilder addDefaultRenderer(Class<?> columnClass,
                                                           TableCellRenderer renderer) {
        NullArgumentException.throwIfNull(columnClass, "columnClass");

        if (renderer == null) {
            // A null renderer removes any earlier registration for the class, so the JTable keeps
            // its own default.
            this.defaultCellRenderers.remove(columnClass);
        } else {
            this.defaultCellRenderers.put(columnClass, renderer);
        }

        return this;
    }
}
