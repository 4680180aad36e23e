/*
 * Writes a Swing table model to a file as comma-separated text: one line of column names, then one
 * line per model row. Each cell goes through normaliseCellValue, which gets its text from
 * getCellText and then drops every comma so one cell cannot split into extra columns. Every value,
 * including the last in a line, is followed by a comma, and each line ends with a bare newline.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.util;

import com.zaltaria.util.DateUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.DateFormat;
import java.util.Optional;

import javax.swing.table.TableModel;

public class CsvExporter {

    private final DateFormat dateTimeFormatter;

    public CsvExporter () {
        // Short date style of the default locale, used only for Integer cells in getCellText.
        dateTimeFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
    }

    public void export(File destination, TableModel tableModel) {
        FileWriter fileWriter = null;
        try {
            // FileWriter creates or truncates the destination and writes in the platform default
            // charset.
            fileWriter = new FileWriter(destination);

            for (int headerIdx = 0; headerIdx < tableModel.getColumnCount(); headerIdx++) {
                fileWriter.write(tableModel.getColumnName(headerIdx) + ",");
            }

            fileWriter.write("\n");

            // An empty model still produces the header line, and nothing more.
            for (int rowIdx = 0; rowIdx < tableModel.getRowCount(); rowIdx++) {
                for (int colIdx = 0; colIdx < tableModel.getColumnCount(); colIdx++) {
                    Object cellValue = tableModel.getValueAt(rowIdx, colIdx);

                    String cellText = normaliseCellValue(cellValue);

                    fileWriter.write(cellText + ",");
                }

                fileWriter.write("\n");
            }

            fileWriter.flush();
        }
        catch (IOException e) {
            // Errors are printed and rethrown unchecked, so the caller learns that the file may
            // be missing or partly written.
            System.out.println("Error writing forecast to CSV: " + e.getMessage());
            // After the message is printed the error goes to the caller unchecked, so export has
            // no checked exception in its signature.
            throw new UncheckedIOException(e);

        } finally {
            // Close runs after success or failure; an error from close itself is swallowed so it
            // cannot replace the exception being thrown.
            if (fileWriter != null)
                try { fileWriter.close(); } catch (IOException e) {}
        }

    }

    /**
     * Null cells become an empty string; otherwise commas are removed, so the text 1,234.50 is
     * written as 1234.50.
     */
    private String normaliseCellValue(Object cellValue) {
        if(cellValue == null) {
            return "";
        }

        String cellText = getCellText(cellValue);

        StringBuilder sb = new StringBuilder();
        for (int charIdx = 0; charIdx < cellText.length(); charIdx++) {
            char ch = cellText.charAt(charIdx);
            if (ch != ',') {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    private String getCellText(Object cellValue) {

        if (cellValue instanceof Integer) {
            // Every Integer is taken as an int-encoded date, converted to a long by DateUtil, then
            // formatted in the short date style.
            return dateTimeFormatter.format(DateUtil.convertIntDateToLong((int)cellValue));

        } else if(cellValue instanceof Optional<?>) {
            // An Optional is unwrapped and its content passed back through getCellText, so nested
            // Optionals are handled too; an empty one gives an empty cell.
            Optional<?> cellOptional = (Optional<?>)cellValue;
            if (cellOptional.isPresent()) {
                return getCellText(cellOptional.get());
            } else {
                return "";
            }

        } else {
            return cellValue.toString();
        }
    }
}
