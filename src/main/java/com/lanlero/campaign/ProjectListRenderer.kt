/*
 * Redraws a project list from a response's projects array. It shows one card per project, or a
 * message for the current status filter when there are none.
 */
package com.lanlero.campaign

import android.view.ViewGroup
import android.widget.LinearLayout
import org.json.JSONObject

class ProjectListRenderer(
    private val list: LinearLayout,
    private val activity: MainActivity,
) : (JSONObject) -> Unit {
    override fun invoke(r: JSONObject) {
        list.removeAllViews()
        // getJSONArray throws if projects is absent, so an empty list must arrive as an empty
        // array.
        val a = r.getJSONArray("projects")
        val items = (0 until a.length()).map { a.getJSONObject(it) }
        // Any status other than PENDING or PUBLISHED, including null, gets the hidden-projects
        // message.
        if (items.isEmpty()) {
            list.addView(
                activity.ui.text(
                    when (activity.projectStatus) {
                        "PENDING" -> "Nothing waiting for review."
                        "PUBLISHED" -> "No published projects yet."
                        else -> "No hidden projects."
                    },
                    14f, activity.ui.muted,
                ).apply { setPadding(activity.dp(4), activity.dp(8), 0, 0) },
            )
        }
        // Each card fills the width and has a 10dp bottom margin. When the list is empty this loop
        // adds nothing after the message.
        items.forEach { p ->
            list.addView(
                activity.projectCard(p),
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = activity.dp(10) },
            )
        }
    }
}
