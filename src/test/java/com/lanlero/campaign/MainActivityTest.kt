package com.lanlero.campaign

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.CheckBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    private fun signedIn(): MainActivity {
        campaign()
        return launch().apply { signIn("KIB", "ada", "secret1"); until("Home") { user != null } }
    }

    private fun fill(values: List<String>, d: android.app.AlertDialog = dialog()) = fields(d.view()).zip(values).forEach { (f, v) -> f.setText(v) }
    private fun save(button: Int = DialogInterface.BUTTON_POSITIVE) = dialog().getButton(button).performClick()

    @Test fun noConnectionShowsItsMessage() {
        server.stop()
        val a = launch()
        a.signIn("KIB", "ada", "secret1")
        until("the connection's message") { runCatching { dialog().message() }.getOrNull()?.isNotEmpty() == true }
        assertNull(a.user)
        assertTrue(a.texts().contains("Sign in"))
    }

    @Test fun registersACampaignThenSignsIn() {
        val a = launch()
        a.click("Register a new campaign")
        fill(listOf("Mathare Campaign", "mat", "Max Admin", "max", "pw"))
        save()
        until("registered") { runCatching { dialog().message() }.getOrNull()?.startsWith("Campaign code: MAT\nYour username: max") == true }
        save()
        a.signIn("MAT", "max", "pw")
        until("Home") { a.user != null }
        assertTrue(a.texts().contains("Mathare Campaign"))
    }

    @Test fun formRefusesMistakesThenSavesAndHomeCountsThem() {
        val a = signedIn()
        a.click("Add supporter")
        val form = dialog()
        fill(listOf("", "0712 345 678"))
        save()
        until("name message") { runCatching { dialog().message() }.getOrNull() == "Enter the supporter's name" }
        fill(listOf("Amina Otieno", "12345", "", "", "Kibera", "Olympic School"), form)
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until("phone message") { runCatching { dialog().message() }.getOrNull() == "Check the phone number, e.g. 0712 345 678" }
        fill(listOf("Amina Otieno", "0712 345 678", "1234", "1990", "Kibera", "Olympic School"), form)
        views(form.view()).filterIsInstance<CheckBox>().first().isChecked = true
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until("saved") { !form.isShowing }
        assertEquals(1, a.db.all().size)
        assertTrue(dialog().isShowing)                          // a blank form for the next one
        val second = dialog()
        fill(listOf("Baraka Mwangi", "0722 000 111", "", "", "Kibera"))
        save()
        until("second saved") { dialog() != second }
        dialog().dismiss()
        assertEquals("+254712345678", a.db.all().first().phone)
        assertTrue(a.texts().contains("2 registered \u00b7 2 today \u00b7 2 this week"))
        assertTrue(a.texts().contains("1 can be texted \u00b7 2 waiting to upload \u00b7 0 need fixing"))
        assertTrue(a.texts().contains("Kibera: 2"))
        // Delete after a confirmation.
        a.click("Supporters"); a.click("Baraka Mwangi")
        save(DialogInterface.BUTTON_NEUTRAL)
        save()
        until("deleted") { a.db.all().size == 1 }
    }

    @Test fun supportersListSearchesFiltersAndShowsMore() {
        val a = signedIn()
        val me = a.user!!
        repeat(201) { a.db.save(me, Supporter(name = "Person %03d".format(it), village = if (it < 3) "Kibera" else "Mathare")) }
        a.db.save(me, Supporter(name = "Amina Otieno", idNumber = "777", village = "Kibera"))
        a.click("Supporters")
        assertTrue(a.texts().contains("Showing 200 of 202"))
        a.click("Show more")
        assertTrue(a.texts().contains("Showing 202 of 202"))
        a.click("Village: All \u25be")
        shadowOf(dialog()).clickOnItem(1)                       // Kibera
        assertTrue(a.texts().contains("Showing 4 of 4"))
        fields(a.window.decorView).first().setText("777")
        assertTrue(a.texts().contains("1 found"))
        a.click("Amina Otieno")
        assertEquals("Amina Otieno", fields(dialog().view()).first().text.toString())
    }

    @Test fun moreExportsSyncsAndSwitchesAccounts() {
        val a = signedIn()
        a.db.save(a.user!!, Supporter(name = "Otieno, Amina", phone = "0712345678", consent = true))
        a.click("More")
        a.click("Export supporters (CSV)")
        val share = until("share sheet") { shadowOf(app).peekNextStartedActivity() != null }.let { shadowOf(app).nextStartedActivity }
        val uri = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val csv = app.contentResolver.openInputStream(uri)!!.reader().readText().lines()
        assertTrue(csv[0].startsWith("Name,Phone,ID number"))
        assertTrue(csv[1].startsWith("\"Otieno, Amina\",+254712345678,"))
        a.click("Sync now")
        runSync()
        until("status line") { a.texts().any { it.startsWith("Synced at") } }
        assertFalse(a.db.all().first().pending)
        // A second account, switched to and back, then signed out.
        a.connection.request("/api/users", a.session(), org.json.JSONObject().put("name", "Bo Agent").put("username", "bo").put("password", "pw2"))
        a.click("Sign in another")
        a.signIn("KIB", "bo", "pw2")
        until("Bo") { a.user?.getString("username") == "bo" }
        assertFalse(a.texts().contains("Team"))
        a.click("More")
        a.click("Ada Admin (@ada)")
        assertEquals("ada", a.user!!.getString("username"))
        a.click("More"); a.click("Sign out ada")
        assertEquals("bo", a.user!!.getString("username"))
        a.click("More"); a.click("Sign out bo")
        assertNull(a.user)
        assertTrue(a.texts().contains("Sign in"))
    }
}
