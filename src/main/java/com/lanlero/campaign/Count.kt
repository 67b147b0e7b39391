/*
 * Holds a text label paired with its integer count.
 */
package com.lanlero.campaign

data class Count(val label: String, val count: Int)
