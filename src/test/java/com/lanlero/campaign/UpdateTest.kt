/*
 * Checks the update flow under More. With the server's release at 1, the app reports that it is up
 * to date. Raising the release to 2 yields an offer, and accepting it downloads the package behind
 * a progress dialog and hands it to the installer as a VIEW intent.
 */
package com.lanlero.campaign

import android.content.DialogInterface
import android.content.Intent
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTest() {
    @Test fun moreOffersANewerReleaseAndHandsItToTheInstaller() {
        campaign()
        val a = launch().apply { signIn("KIB", "ada", "secret1"); until("Home") { user != null }; click("More") }
        a.click("Check for updates")
        until("up to date") { runCatching { dialog().message() }.getOrNull() == "This app is up to date (version 1.1)." }
        // The server names its release "1." plus the release number, so release 2 is offered as
        // version 1.2.
        server.release = 2
        a.click("Check for updates")
        until("offer") { runCatching { dialog().message() }.getOrNull()?.startsWith("Version 1.2 is ready.") == true }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(a.mainLooper).idle()
        val progress = dialog()
        val bar = views(progress.view()).filterIsInstance<ProgressBar>().single()
        until("installer") { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val install = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // 300,000 bytes is the full package the server sends, so the file handed over is complete.
        assertEquals(300_000, app.contentResolver.openInputStream(install.data!!)!!.readBytes().size)
        until("closed") { !progress.isShowing }
        assertEquals(100, bar.progress)
        // After the install is handed over, the offer is cleared and the progress bar stands at
        // 100.
        assertEquals(false, a.updateOffered)
    }
}
