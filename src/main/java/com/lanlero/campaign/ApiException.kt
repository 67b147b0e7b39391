package com.lanlero.campaign

/** An API error carrying a numeric code. */
class ApiException(val code: Int, message: String) : Exception(message)
