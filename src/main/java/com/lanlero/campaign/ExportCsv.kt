package com.lanlero.campaign

/** The supporters export's CSV cells. */
internal object ExportCsv {
    /** One cell: quoted, with its quotes doubled, when it holds a comma, quote or line break. */
    fun cell(value: String): CharSequence =
        if (value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + value.replace("\"", "\"\"") + "\"" else value
}
