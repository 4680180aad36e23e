package com.zaltaria.pelnovia.model.txtimport;

/**
 * The various sources from which an import can come.
 */
public enum ImportDataSourceType {
    DOWNLOADED,
    MIGRATED_FROM_ANOTHER_APP
}
