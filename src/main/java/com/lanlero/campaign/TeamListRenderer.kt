/*
 * Fills a LinearLayout with one card per entry in a JSON response's users array, then appends a
 * sign-in hint naming the campaign code. Each card shows the name, a status pill, and the username
 * with a supporter count. Tapping a card opens staffDialog for anyone except the signed-in user.
 * The list is cleared first, so repeated calls replace the cards rather than append to them.
 */
package com.lanlero.campaign

import android.graphics.Color
import android.view.ViewGroup
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

internal class TeamListRenderer(
    private val list: LinearLayout,
    private val activity: MainActivity,
) : (JSONObject) -> Unit {
    override fun invoke(r: JSONObject) {
        list.removeAllViews()
        val a: JSONArray = r.getJSONArray("users")
        val users = (0 until a.length()).map { a.getJSONObject(it) }
        for (u in users) {
            val column = activity.ui.column()
            column.setBackground(activity.ui.rounded(Color.WHITE, 16, activity.ui.line))
            column.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12))
            val top = activity.ui.row()
            // Users whose active field is not 1 get a muted name. The name takes all the leftover
            // row width and is ellipsized.
            top.addView(
                activity.ui.ellipsize(
                    activity.ui.text(
                        u.getString("name"), 16f,
                        if (u.getInt("active") == 1) activity.ui.ink else activity.ui.muted, true
                    )
                ),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            )
            // Disabled is checked before role, so an inactive admin shows Disabled. Any role other
            // than ADMIN shows Agent.
            top.addView(
                if (u.getInt("active") != 1) activity.ui.pill(
                    "Disabled", activity.ui.muted, Color.rgb(236, 239, 237)
                ) else if (u.getString("role") == "ADMIN") activity.ui.pill(
                    "Admin",
                    activity.ui.green, activity.ui.greenSoft
                ) else activity.ui.pill(
                    "Agent", activity.ui.ink, Color.rgb(236, 239, 237)
                )
            )
            column.addView(top)
            // %,d groups digits with the default locale's separator, so 1234 shows as 1,234 in an
            // English locale.
            column.addView(
                activity.ui
                    .text(
                        "@" + u.getString("username") + " \u00b7 " + String.format(
                            "%,d",
                            u.getInt("supporters")
                        ) + " supporters registered",
                        13f, activity.ui.muted
                    )
                    .also { it.setPadding(0, activity.dp(5), 0, 0) }
            )
            column.setOnClickListener {
                // Matching ids block editing one's own account. activity.user must be non-null
                // here, or !! throws.
                if (u.getString("id") != activity.user!!.getString("id")) activity.staffDialog(u)
                else activity.alert("Ask another admin to change your own account.")
            }
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.bottomMargin = activity.dp(8)
            list.addView(column, params)
        }
        list.addView(
            activity.ui.text(
                "Agents sign in with the campaign code " + activity.connection.campaignCode + ", their username and password. They only see supporters they registered.",
                12.5f, activity.ui.muted
            )
                .also { it.setPadding(activity.dp(4), activity.dp(8), activity.dp(4), 0) })
    }
}
