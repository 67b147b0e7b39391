package com.lanlero.campaign

/**
 * Points at the same ExportCsv.cell as exportCsvHeadCell, so header and rows quote alike.
 */
internal val exportCsvRowCell: (String) -> CharSequence = ExportCsv::cell
