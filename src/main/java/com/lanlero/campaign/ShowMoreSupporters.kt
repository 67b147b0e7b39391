/*
 * Callable that raises the shared supporter limit by 200 and then redraws the list through
 * MainActivity.supportersDraw.
 */
package com.lanlero.campaign

import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class ShowMoreSupporters(
    private val limit: Ref.IntRef,
    private val list: LinearLayout,
    private val activity: MainActivity,
    private val countLabel: TextView,
) : () -> Unit {
    override fun invoke() {
        // The limit is a shared reference, so each call grows it for later draws too: 200 becomes
        // 400.
        limit.element += 200
        MainActivity.supportersDraw(
            list, activity, limit, countLabel
        )
    }
}
