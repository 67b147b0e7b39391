/*
 * Tests Connection, Store and SyncWorker against the server without the UI, and checks that
 * resource entry names match their R ids. work() runs one SyncWorker pass directly and blocks for
 * its result. addAgent posts a new agent with the current account's token, so an admin must be
 * signed in as current before it is called. The tests sign different users in and out in turn.
 */
package com.lanlero.campaign

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class SyncTest : AppTest() {
    private val conn by lazy { Connection(app) }
    private val db by lazy { Store.get(app) }
    /**
     * doWork is called directly rather than through WorkManager, so the pass finishes before the
     * test goes on.
     */
    private fun work() = runBlocking { TestListenableWorkerBuilder.from(app, SyncWorker::class.java).build().doWork() }
    private fun addAgent(username: String) =
        conn.request("/api/users", conn.token(conn.currentId), JSONObject().put("name", "Bo Agent").put("username", username).put("password", "pw2"))

    @Test fun signInKeepsTheAccountAndA401IsRefused() {
        campaign()
        // The lambda is the wipe action. A first sign-in on an empty phone must not call it.
        val user = conn.login("KIB", "ada", "secret1") { fail("no data to wipe") }
        assertEquals(listOf(user.getString("id")), conn.signedInIds())
        assertEquals("Kibera Campaign", conn.campaignName)
        assertTrue(conn.token(conn.currentId).isNotEmpty())
        // A wrong password surfaces as an ApiException carrying the HTTP 401 code.
        val e = runCatching { conn.login("KIB", "ada", "nope") {} }.exceptionOrNull() as ApiException
        assertEquals(401, e.code)
        conn.invalidate(conn.currentId)
        // After invalidate, the account's token reads as an empty string.
        assertEquals("", conn.token(conn.currentId))
        // A saved address that older builds shipped gives way to the configured one.
        conn.url = "http://localhost:8080"
        assertEquals(app.getString(R.string.configured_api_url), conn.url)
    }

    @Test fun resourcesKeepTheCommittedIds() {
        assertEquals("ic_launcher_background", app.resources.getResourceEntryName(R.drawable.ic_launcher_background))
        assertEquals("ic_lanlero", app.resources.getResourceEntryName(com.lanlero.campaign.common.R.drawable.ic_lanlero))
        assertEquals("ic_launcher", app.resources.getResourceEntryName(R.mipmap.ic_launcher))
        assertEquals("file_paths", app.resources.getResourceEntryName(R.xml.file_paths))
    }

    @Test fun signingInToAnotherCampaignWipesThisPhonesData() {
        // Two campaigns are set up, KIB with ada and MAT with max, each with the password secret1.
        campaign("KIB"); campaign("MAT", "max")
        var wiped = 0
        val ada = conn.login("KIB", "ada", "secret1") { wiped++ }
        db.save(ada, Supporter(name = "Amina Otieno"))
        // A non-zero cursor shows below whether the wipe also resets the sync position.
        db.cursor = 7
        conn.login("KIB", "ada", "secret1") { wiped++ }
        // Signing in again as the same user to the same campaign keeps the local data, so the wipe
        // action ran zero times.
        assertEquals(0, wiped)
        val a = launch()
        // Signing in to MAT after KIB runs ClearLocalDataAction, which empties the store and sets
        // the cursor from 7 to 0.
        conn.login("MAT", "max", "secret1", ClearLocalDataAction(a))
        assertEquals(0, db.all().size)
        assertEquals(0L, db.cursor)
    }

    @Test fun roundTripUploadsRejectsAndDownloads() {
        campaign()
        conn.login("KIB", "ada", "secret1") {}
        addAgent("bo")
        val bo = conn.login("KIB", "bo", "pw2") {}
        // Bo registers Rita with ID number 555 and uploads her, so the later Twin with the same
        // number clashes on the server.
        db.save(bo, Supporter(name = "Remote Rita", idNumber = "555"))
        assertEquals(ListenableWorker.Result.success(), work())
        // Clearing makes ada start from an empty store, so only her own changes upload.
        db.clear()
        val ada = conn.login("KIB", "ada", "secret1") {}
        val ok = db.save(ada, Supporter(name = "Amina Otieno", phone = "0712345678"))
        val twin = db.save(ada, Supporter(name = "Twin", idNumber = "555"))
        work()
        assertFalse(db.get(ok.id)!!.pending)
        assertEquals("ID number 555 is already registered as Remote Rita", db.get(twin.id)!!.error)
        // As an admin, ada downloads Bo's supporter as well, labelled with its creator's name.
        assertEquals("Bo Agent", db.all().first { it.name == "Remote Rita" }.createdByName)
        assertEquals("1 supporter need fixing before they can upload", conn.status)
        launch().run { assertTrue(texts().containsAll(listOf("Need fixing", "ID number 555 is already registered as Remote Rita"))) }
        // Bo sees his own supporters only, and loses his session when disabled.
        db.clear()
        val boId = conn.login("KIB", "bo", "pw2") {}.getString("id")
        work()
        // Bo is an agent and downloads only the supporters he created.
        assertEquals(listOf("Remote Rita"), db.all().map { it.name })
        val adaToken = conn.token(ada.getString("id"))
        conn.request("/api/users", adaToken, JSONObject().put("id", boId).put("active", false))
        // The edit gives the next pass a change to upload with Bo's token, which the server
        // refuses once he is disabled. That refusal leaves his token empty.
        db.save(bo, db.all().first().copy(notes = "moved"))
        work()
        assertEquals("", conn.token(boId))
    }
}
