package com.lanlero.campaign

/**
 * Points at the same invokeCell as MainActivityExportCsvCell1, so both produce identical cells.
 */
internal val MainActivityExportCsvCell2: (String) -> CharSequence = MainActivityExportCsv1::invokeCell
