package com.lanlero.campaign

import android.view.View
import android.widget.EditText
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Passes the click and all captured form state to MainActivity.onFormConfirmClick; the refs are
 * shared holders, so element writes reach every holder.
 */
class MainActivityClickListener1(
    private val resultRef: Ref.ObjectRef<*>,
    private val activity: MainActivity,
    private val input1: EditText,
    private val input2: EditText,
    private val input3: EditText,
    private val input4: EditText,
    private val dialogRef: Ref.ObjectRef<*>,
    private val json: JSONObject,
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.onFormConfirmClick(resultRef, activity, input1, input2, input3, input4, dialogRef, json, view)
    }
}
