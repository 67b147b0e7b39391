package com.lanlero.campaign

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class MainActivityClickListener6(
    private val supporter: Supporter,
    private val input1: EditText,
    private val input2: EditText,
    private val input3: EditText,
    private val input4: EditText,
    private val input5: EditText,
    private val input6: EditText,
    private val input7: EditText,
    private val checkBox1: CheckBox,
    private val checkBox2: CheckBox,
    private val activity: MainActivity,
    private val json: JSONObject,
    private val resultRef: Ref.ObjectRef<*>,
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.onSupporterSaveClick(supporter, input1, input2, input3, input4, input5, input6, input7, checkBox1, checkBox2, activity, json, resultRef, view)
    }
}
