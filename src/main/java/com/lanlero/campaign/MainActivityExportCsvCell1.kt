package com.lanlero.campaign

/**
 * Function reference to MainActivityExportCsv1.invokeCell. MainActivityExportCsvCell2 wraps the
 * same function.
 */
internal val MainActivityExportCsvCell1: (String) -> CharSequence = MainActivityExportCsv1::invokeCell
