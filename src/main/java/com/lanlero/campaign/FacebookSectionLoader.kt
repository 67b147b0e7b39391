/*
 * Fetches the campaign's social-import status on the IO dispatcher, then rebuilds the given layout
 * in one of four states: no reply, import unavailable, not connected, or connected. Any exception
 * from the request becomes null, so a network or parse failure shows the internet message rather
 * than propagating. The view work happens after withContext switches back to the caller's
 * dispatcher, so load must be called from a coroutine on the main thread. In the connected state
 * the section shows page and account details, the last import time, any stored error, and buttons
 * to import or disconnect.
 */
package com.lanlero.campaign

import android.view.ViewGroup
import android.widget.LinearLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FacebookSectionLoader(
    private val social: LinearLayout,
    private val activity: MainActivity,
) {
    /** Loads Facebook status from the connection, then builds the section. */
    suspend fun load() {
        val s = withContext(Dispatchers.IO) {
            // runCatching catches every exception thrown by the request, so a null here covers
            // both a failed call and a bad reply.
            runCatching { activity.connection.request("/api/social", activity.session()) }.getOrNull()
        }
        // The old views are cleared only after the request finishes, so the previous contents stay
        // visible while it runs.
        social.removeAllViews()
        with(activity.ui) {
            when {
                s == null ->
                    social.addView(text("Facebook status needs internet.", 13.5f, muted))
                // getBoolean throws if the key is missing, so the reply must include both
                // available and connected.
                !s.getBoolean("available") -> {
                    sectionHeader(social, "Facebook & Instagram")
                    social.addView(
                        text(
                            "Import isn't switched on for this server yet. " +
                                "You can still add projects with photos below.",
                            13.5f, muted,
                        ),
                    )
                }
                !s.getBoolean("connected") -> {
                    sectionHeader(social, "Facebook & Instagram")
                    social.addView(
                        text(
                            "Connect the campaign's Facebook Page (and its linked Instagram " +
                                "professional account). New posts with photos arrive here every " +
                                "hour for you to review.",
                            13.5f, muted,
                        ).apply { setPadding(0, 0, 0, activity.dp(12)) },
                    )
                    social.addView(primary("Connect Facebook", ConnectFacebookAction(activity)))
                }
                else -> {
                    sectionHeader(
                        social, "Facebook connected",
                        pill("Hourly", green, greenSoft),
                    )
                    val page = s.getString("page_name")
                    // optString gives an empty string for a missing key, and ifEmpty turns that
                    // into null so no Instagram suffix is added.
                    val ig = s.optString("ig_username").ifEmpty { null }
                    social.addView(
                        text(page + (ig?.let { " \u00b7 Instagram @$it" } ?: ""), 15f, ink, true),
                    )
                    // The first 16 characters of an ISO-8601 timestamp are the date plus hours and
                    // minutes, and the T is replaced by a space. A missing value gives an empty
                    // string and the text Not imported yet.
                    val last = s.optString("last_import_at").take(16).replace('T', ' ')
                    social.addView(
                        text(
                            if (last.isEmpty()) "Not imported yet" else "Last checked $last UTC",
                            12.5f, muted,
                        ).apply { setPadding(0, activity.dp(4), 0, 0) },
                    )
                    // The error line is added only when the reply has a non-empty last_error.
                    val err = s.optString("last_error")
                    if (err.isNotEmpty()) {
                        social.addView(
                            text(err, 12.5f, red).apply { setPadding(0, activity.dp(4), 0, 0) },
                        )
                    }
                    social.addView(
                        row().apply {
                            setPadding(0, activity.dp(12), 0, 0)
                            // Each button has width 0 and weight 1, so the two split the row
                            // evenly, and the two 6dp inner margins leave a 12dp gap between them.
                            addView(
                                secondary("Import now", ImportNowAction(activity)),
                                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                                    .apply { rightMargin = activity.dp(6) },
                            )
                            addView(
                                danger("Disconnect", DisconnectAction(activity)),
                                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                                    .apply { leftMargin = activity.dp(6) },
                            )
                        },
                    )
                }
            }
        }
    }
}
