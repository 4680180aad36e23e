/*
 * Immutable value that names one table column by its position, its property name and its display
 * label. TableFormatDefinition creates one per column descriptor, and getTableColumnIdentity finds
 * one by property name.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.ui;

import com.pelnovia.apps.md.view.gui.moneyforesight.lang.InvalidArgumentException;

import java.util.List;
import java.util.Objects;

public final class TableColumnIdentity {

    private final int index;

    private final String name;

    private final String label;

    /**
     * Built once in the constructor, because every part of it is final.
     */
    private final String formattedString;

    public TableColumnIdentity(
            int index,
            String name,
            String label) {
        // Name and label are validated, but the index is not, so any int is accepted.
        InvalidArgumentException.throwIfNullOrBlank(name, "name");
        InvalidArgumentException.throwIfNullOrBlank(label, "label");

        this.index = index;
        this.name = name;
        this.label = label;
        this.formattedString = "Table Column Identity: [index=" + index + ", name=" + name + ",label=" + label + "]";
    }

    /**
     * Linear search that returns the first identity whose name equals propertyName, or null if
     * none does. A null propertyName also returns null, because equals(null) is false.
     */
    public static TableColumnIdentity getTableColumnIdentity(
            List<TableColumnIdentity> tableColumnIdentities,
            String propertyName) {

        for (TableColumnIdentity tci : tableColumnIdentities) {
            if (tci.getName().equals(propertyName)) {
                return tci;
            }
        }
        return null;
    }

    public final int getIndex() {
        return index;
    }

    public final String getName() {
        return name;
    }

    public final String getLabel() {
        return label;
    }

    /**
     * Two identities are equal only when index, name and label all match; the int index is boxed
     * for Objects.equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TableColumnIdentity)) {
            return false;
        }

        TableColumnIdentity that = (TableColumnIdentity) obj;
        return Objects.equals(this.index, that.index) &&
                Objects.equals(this.name, that.name) &&
                Objects.equals(this.label, that.label);
    }

    /**
     * The result is 17 plus 37 times each field's hash; it uses the same three fields as equals,
     * so equal objects give equal hashes.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result += 37 * Objects.hashCode(index);
        result += 37 * Objects.hashCode(name);
        result += 37 * Objects.hashCode(label);

        return result;
    }

    @Override
    public String toString() {
        return formattedString;
    }

}
