/*
 * Walks an admin through the Team tab: adding agents, a refused duplicate username that keeps the
 * form open, the guard on editing one's own account, disabling one agent, promoting another and
 * renaming the campaign. staff() fills a dialog's text fields in order and lets the caller set its
 * checkboxes. It then presses the positive button and waits until that dialog closes or another
 * one shows on top.
 */
package com.lanlero.campaign

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.CheckBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TeamTest : AppTest() {
    private fun staff(values: List<String>, d: AlertDialog = dialog(), boxes: (List<CheckBox>) -> Unit = {}): AlertDialog {
        fields(d.view()).zip(values).forEach { (f, v) -> f.setText(v) }
        boxes(views(d.view()).filterIsInstance<CheckBox>())
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A new dialog on top, such as an error message, also ends the wait, so refusals can be
        // checked.
        until("saved") { !d.isShowing || dialog() != d }
        return d
    }

    @Test fun adminManagesAgentsAndRenamesTheCampaign() {
        campaign()
        val a = launch().apply { signIn("KIB", "ada", "secret1"); until("Home") { user != null } }
        a.click("Team")
        a.click("Add agent")
        staff(listOf("Bo Agent", "bo", "pw2"))
        assertTrue(dialog().message().contains("Campaign code: KIB\nUsername: bo\nPassword: pw2"))
        dialog().dismiss()
        a.click("Add agent")
        val refused = staff(listOf("Bob Twin", "bo", "pw3"))
        assertEquals("The username bo is taken", dialog().message())
        // The refused form stays open, so the next call reuses the same dialog with new values.
        assertTrue(refused.isShowing)
        staff(listOf("Cy Agent", "cy", "pw3"), refused)
        dialog().dismiss()
        until("list") { a.texts().contains("Cy Agent") }
        a.click("Ada Admin")
        assertEquals("Ask another admin to change your own account.", dialog().message())
        until("list") { a.texts().contains("Bo Agent") }
        a.click("Bo Agent")
        staff(listOf(), dialog()) { it[1].isChecked = false }           // active
        until("list") { a.texts().contains("Cy Agent") }
        a.click("Cy Agent")
        staff(listOf(), dialog()) { it[0].isChecked = true }            // admin
        // "Admin" shows twice: for Ada and for the newly promoted Cy.
        until("roles") { a.texts().containsAll(listOf("Disabled", "Admin")) && a.texts().count { it == "Admin" } == 2 }
        // The disabled agent can no longer sign in and gets 401.
        val e = runCatching { Connection(app).login("KIB", "bo", "pw2") {} }.exceptionOrNull() as ApiException
        assertEquals(401, e.code)
        a.click("Rename")
        fields(dialog().view()).first().setText("Kibera Together")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until("renamed") { a.texts().first() == "Kibera Together" }
    }
}
