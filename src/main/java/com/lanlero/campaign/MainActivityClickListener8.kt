package com.lanlero.campaign

import android.app.AlertDialog
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import org.json.JSONObject

class MainActivityClickListener8(
    private val input1: EditText,
    private val input2: EditText,
    private val checkBox1: CheckBox,
    private val checkBox2: CheckBox,
    private val input3: EditText,
    private val json: JSONObject,
    private val activity: MainActivity,
    private val dialog: AlertDialog,
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.onOptionsSaveClick(input1, input2, checkBox1, checkBox2, input3, json, activity, dialog, view)
    }
}
