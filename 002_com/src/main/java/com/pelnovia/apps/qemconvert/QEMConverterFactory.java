/*
 * Picks the converter that matches the opened QEM database. It tries version 1.5 first, then 1.4,
 * and returns the first whose isCompatible is true, or null if neither matches.
 */
package com.pelnovia.apps.qemconvert;

import com.zaltaria.pelnovia.model.AccountBook;

import java.sql.Connection;

public class QEMConverterFactory {

    public static IQemConvert getConverter(Connection con, AccountBook book) {

        // errorMessage records which detection stage was running, so the catch can log where it
        // failed. Any exception returns null, just as an unrecognized file does, and the caller
        // reports both as an unrecognized format.
        String errorMessage = "(none)";

        try {
            errorMessage = "Error attempting version 1.5 detection";
            IQemConvert cvr = new QEMConverter15(book);
            if (cvr.isCompatible(con)) {
                System.err.println("Detected version 1.5 source file");
                return cvr;
            }
            errorMessage = "Error attempting version 1.4 detection";
            cvr = new QEMConverter14(book);
            if (cvr.isCompatible(con)) {
                System.err.println("Detected version 1.4 source file");
                return cvr;
            }

        } catch (Exception e1) {
            System.err.println(errorMessage);
            return null;
        }

        return null;

    }

}
