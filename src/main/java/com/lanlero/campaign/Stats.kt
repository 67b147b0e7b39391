/*
 * Holds summary counts alongside per-village, per-station and per-agent lists of Count values.
 */
package com.lanlero.campaign

data class Stats(
    val total: Int, val today: Int, val week: Int, val textable: Int, val pending: Int, val errors: Int,
    val villages: List<Count>, val stations: List<Count>, val agents: List<Count>,
)
