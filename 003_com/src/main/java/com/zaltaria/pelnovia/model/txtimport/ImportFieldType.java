/*
 * Lists the kinds of column an imported text row can hold, pairing each with a short string ID
 * used to store and look up the column type. It also offers fixed lists of all types and of a
 * default column layout.
 */
package com.zaltaria.pelnovia.model.txtimport;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum ImportFieldType {
    CATEGORY("cat"),
    AMOUNT("amt"),
    CHECKNUM("chk"),
    DATE("date"),
    DESCRIPTION("desc"),
    STATUS("status"),
    MEMO("memo"),
    DEBIT_AMOUNT("debit"),
    CREDIT_AMOUNT("credit"),
    BALANCE("balance"),
    IGNORE("ignore");

    private String typeID;

    ImportFieldType(final String typeID) {
        this.typeID = typeID;
    }

    public String getTypeID() {
        return typeID;
    }

    /**
     * Matching is exact and case-sensitive, so "amt" gives AMOUNT, but "Amt", an unknown ID or
     * null falls through to IGNORE.
     */
    public static ImportFieldType valueForTypeID(final String typeID) {
        for (ImportFieldType nextFieldType : values()) {
            if (nextFieldType.typeID.equals(typeID)) {
                return nextFieldType;
            }
        }
        return ImportFieldType.IGNORE;
    }

    /**
     * Starts with DATE instead of following the declaration order.
     */
    public static List<ImportFieldType> allFields() {
        return Collections.unmodifiableList(Arrays.asList(
            DATE,
            CHECKNUM,
            DESCRIPTION,
            MEMO,
            CATEGORY,
            STATUS,
            AMOUNT,
            DEBIT_AMOUNT,
            CREDIT_AMOUNT,
            BALANCE,
            IGNORE
        ));
    }

    public static List<ImportFieldType> defaultImportFields() {
        return Collections.unmodifiableList(
            Arrays.asList(DATE, CHECKNUM, DESCRIPTION, AMOUNT)
        );
    }

}
