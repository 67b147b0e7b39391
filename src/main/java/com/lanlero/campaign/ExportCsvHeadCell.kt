package com.lanlero.campaign

/**
 * Function reference to ExportCsv.cell for the export's header. exportCsvRowCell wraps the same
 * function.
 */
internal val exportCsvHeadCell: (String) -> CharSequence = ExportCsv::cell
