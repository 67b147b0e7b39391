/*
 * Picker callback that stores the chosen village in the Ref shared with the other SMS handlers. It
 * then calls smsRefresh with the same village and station Refs, so the audience, message, counter
 * and preview views are redrawn for the new choice.
 */
package com.lanlero.campaign

import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

class SmsSetVillage(
    private val activity: MainActivity,
    private val village: Ref.ObjectRef<String>,
    private val station: Ref.ObjectRef<String>,
    private val audience: TextView,
    private val message: Ref.ObjectRef<EditText?>,
    private val counter: TextView,
    private val preview: TextView,
) : (String) -> Unit {
    override fun invoke(chosen: String) {
        village.element = chosen
        MainActivity.smsRefresh(
            activity,
            village,
            station,
            audience,
            message,
            counter,
            preview
        )
    }
}
