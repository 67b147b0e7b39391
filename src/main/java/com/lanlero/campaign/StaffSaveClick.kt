package com.lanlero.campaign

import android.app.AlertDialog
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import org.json.JSONObject

class StaffSaveClick(
    private val name: EditText,
    private val username: EditText,
    private val admin: CheckBox,
    private val active: CheckBox,
    private val password: EditText,
    private val user: JSONObject,
    private val activity: MainActivity,
    private val dialog: AlertDialog,
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.onStaffSaveClick(name, username, admin, active, password, user, activity, dialog, view)
    }
}
