package com.lanlero.campaign

import android.app.AlertDialog
import android.view.View
import android.widget.EditText

class RegisterSaveClick(
    private val activity: MainActivity,
    private val server: EditText,
    private val campaign: EditText,
    private val code: EditText,
    private val name: EditText,
    private val username: EditText,
    private val password: EditText,
    private val dialog: AlertDialog,
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.onRegisterSaveClick(activity, server, campaign, code, name, username, password, dialog, view)
    }
}
