package com.lanlero.campaign

import android.app.AlertDialog
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.CampaignServer

/** The app from its launcher, against the server stand-in on this machine. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application = RuntimeEnvironment.getApplication()
    val server = CampaignServer()

    @Before fun start() {
        Connection(app).url = server.url
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After fun end() {
        server.stop()
        Store.resetForTest()
        // WorkManager and FileProvider keep state in statics, which outlive this test's application.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        listOf("sDelegatedInstance", "sDefaultInstance").forEach {
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
    }

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun until(what: String, check: () -> Boolean) {
        repeat(1000) {
            // The main looper's clock moves only when told, as the phone's would on its own.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            if (check()) return
            Thread.sleep(10)
        }
        fail("Timed out: $what")
    }

    fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    fun texts(root: View) = views(root).filterIsInstance<TextView>().filter { it !is EditText && it.isShown }.map { it.text.toString() }
    fun MainActivity.texts() = texts(window.decorView)
    fun fields(root: View) = views(root).filterIsInstance<EditText>().filter { it.visibility == View.VISIBLE }

    fun click(root: View, label: String) {
        val v = views(root).filterIsInstance<TextView>().firstOrNull { it.text.toString() == label && it.isShown } ?: fail("No $label in ${texts(root)}")
        // The row's listener may sit on a card around the text.
        generateSequence(v as View) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    fun MainActivity.click(label: String) = click(window.decorView, label)

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    fun AlertDialog.view(): View = window!!.decorView
    fun AlertDialog.message() = shadowOf(this).message.toString()

    /** A campaign with its admin, made through the app's own client. */
    fun campaign(code: String = "KIB", admin: String = "ada") =
        Connection(app).register(JSONObject().put("campaignName", "Kibera Campaign").put("code", code).put("name", "Ada Admin")
            .put("username", admin).put("password", "secret1"))

    fun MainActivity.signIn(code: String, username: String, password: String) {
        fields(window.decorView).take(3).zip(listOf(code, username, password)).forEach { (f, v) -> f.setText(v) }
        click("Sign in")
    }

    /** Runs the sync work that the app queued, its network being there. */
    fun runSync() {
        val wm = WorkManager.getInstance(app)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        wm.getWorkInfosForUniqueWork("campaign-sync").get().filter { !it.state.isFinished }.forEach { driver.setAllConstraintsMet(it.id) }
        until("sync finished") { wm.getWorkInfosForUniqueWork("campaign-sync").get().all { it.state.isFinished } }
    }
}
