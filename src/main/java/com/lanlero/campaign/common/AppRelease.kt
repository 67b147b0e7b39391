package com.lanlero.campaign.common

/** A release of the app as the server offers it. */
data class AppRelease(val versionCode: Long, val versionName: String, val url: String, val notes: String)
