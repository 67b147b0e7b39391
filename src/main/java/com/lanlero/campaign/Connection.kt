package com.lanlero.campaign

import org.json.JSONObject

/** True when this account's role is ADMIN. */
val JSONObject.isAdmin: Boolean
    get() = optString("role") == "ADMIN"
