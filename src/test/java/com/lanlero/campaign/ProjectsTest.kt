package com.lanlero.campaign

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The phone's document provider: a folder with a subfolder of photos per project. */
class PhotoFolder : ContentProvider() {
    private val folders = mapOf("root" to listOf("Rally_Kibera", "Market  Day"), "Rally_Kibera" to (1..3).map { "Rally_Kibera/$it.jpg" },
        "Market  Day" to (1..14).map { "Market  Day/$it.jpg" })
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(projection).apply {
        folders[uri.pathSegments[3]]!!.forEach { id ->
            addRow(arrayOf(id, id.substringAfter('/'), if (id in folders) Document.MIME_TYPE_DIR else "image/jpeg", 1_700_000_000_000L))
        }
    }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val f = File.createTempFile("photo", ".jpg")
        f.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
    }
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, v: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

class ProjectsTest : AppTest() {
    private fun projectsTab(): MainActivity {
        campaign()
        return launch().apply { signIn("KIB", "ada", "secret1"); until("Home") { user != null }; click("Projects") }
    }

    @Test fun folderBecomesProjectsThatArePublished() {
        Robolectric.setupContentProvider(PhotoFolder::class.java, "test.docs")
        val a = projectsTab()
        a.click("Choose")
        val picker = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, Intent().setData(DocumentsContract.buildTreeDocumentUri("test.docs", "root")))
        a.click("Run now")
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("folder-sync-now").get().forEach { driver.setAllConstraintsMet(it.id) }
        until("run recorded") { FolderSync.settings(app).lastResult.isNotEmpty() }
        assertEquals("15 new photos from 2 folders \u00b7 2 skipped (unreadable or over 12 per project)", FolderSync.settings(app).lastResult)
        a.render()
        until("projects") { a.texts().containsAll(listOf("Rally Kibera", "Market Day", "Last run " + FolderSync.settings(app).lastRun.take(16).replace('T', ' ') + " UTC: 15 new photos from 2 folders \u00b7 2 skipped (unreadable or over 12 per project)")) }
        assertTrue(a.texts().any { it.endsWith("12 photos \u00b7 Waiting") })
        a.click("Publish")
        until("moved") { a.texts().contains("Rally Kibera") && !a.texts().contains("Market Day") }
        a.click("Published")
        until("published") { a.texts().contains("Market Day") }
        // The four-field form: rename it and hide it.
        a.click("Edit")
        val form = dialog()
        fields(form.view()).first().setText("Market Day in Kibera")
        form.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        until("hidden") { !form.isShowing && a.texts().contains("No published projects yet.") }
        a.click("Hidden")
        until("in Hidden") { a.texts().contains("Market Day in Kibera") }
    }

    @Test fun facebookSectionShowsItsThreeStates() {
        server.socialAvailable = false
        val a = projectsTab()
        until("not available") { a.texts().contains("Import isn't switched on for this server yet. You can still add projects with photos below.") }
        server.socialAvailable = true
        a.render()
        until("connect") { a.texts().contains("Connect Facebook") }
        a.click("Connect Facebook")
        until("connected") { a.texts().contains("Facebook connected") }
        assertEquals(server.url + "/api/social/page", shadowOf(app).nextStartedActivity.data.toString())
        assertTrue(a.texts().containsAll(listOf("Kibera Campaign", "Not imported yet")))
        a.click("Import now")
        until("imported") { a.texts().any { it.startsWith("Last checked ") } }
        a.click("Disconnect")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until("disconnected") { a.texts().contains("Connect Facebook") }
    }
}
