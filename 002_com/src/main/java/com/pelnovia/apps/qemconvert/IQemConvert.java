/*
 * Defines the steps of one Quicken Essentials for Mac (QEM) format converter. The factory calls
 * isCompatible on the open SQLite connection. QEMImportTask then calls the import methods in
 * declaration order, and doPostImportTasks last.
 */
package com.pelnovia.apps.qemconvert;

import java.sql.Connection;
import java.sql.SQLException;

public interface IQemConvert {

    boolean isCompatible(Connection readConnection) throws SQLException;

    void importAccountTypes(Connection con) throws SQLException;

    void importAccounts(final Connection con) throws SQLException;

    void importPayees(final Connection con) throws SQLException;

    void importCategories(final Connection con) throws SQLException;

    void importTransactions(final Connection con, ProgressWindow progressBar)
            throws SQLException;

    void importBudgets(Connection con) throws SQLException;

    void doPostImportTasks();
}
