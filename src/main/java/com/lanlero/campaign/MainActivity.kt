/*
 * Builds the whole UI in code and rebuilds it on each render() from the activity's state fields
 * (user, tab, projectStatus, query and the filters). Network and database work goes through task,
 * which runs it on the IO dispatcher and hands the result back on the main thread to a done
 * callback, or to alert on failure. Form dialogs attach their button listeners after they are
 * shown, so a failed save keeps the dialog open. The companion's functions take the activity and
 * the widget references as parameters, which lets the separate handler classes call back into it;
 * the SMS progress watch is cancelled whenever the screen is rebuilt.
 */
package com.lanlero.campaign

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.provider.DocumentsContract
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkManager
import com.lanlero.campaign.common.AppRelease
import java.io.File
import java.time.Instant
import java.time.ZoneId
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The app's one screen: sign-in, then the tabs, all built in code. */
class MainActivity : ComponentActivity() {
    /**
     * Created lazily, so the activity exists as a Context when the store, the connection and the
     * view factory are first built.
     */
    val db by lazy { Store.get(this) }
    val connection by lazy { Connection(this) }
    val ui by lazy { Ui(this) }
    /**
     * A null user means signed out, and render() then falls back to showLogin().
     */
    var user: JSONObject? = null
    /**
     * The tab name is matched against the list that render() builds. A name the current user may
     * not see is reset to Home.
     */
    var tab = "Home"
    /**
     * Is sent as the status query parameter when the Projects tab loads its list.
     */
    var projectStatus = "PENDING"
    /**
     * A send that waits for the SMS permission result. It is consumed at most once by the
     * smsPermission callback.
     */
    var pendingSend: (() -> Unit)? = null
    /**
     * Set by offerUpdate. After it is set, the quiet check does not show the offer again, but a
     * check started from the More tab still does.
     */
    var updateOffered = false

    // A send waits here for the SMS permission; refused, it is dropped and nothing is queued.
    val smsPermission = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // The field is cleared before the send runs, so a later permission result cannot repeat
        // the same send.
        val send = pendingSend.also { pendingSend = null }
        if (checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) send?.invoke()
        else alert("Without permission to send SMS nothing was sent.")
    }

    /**
     * The tree is null when the user backs out of the picker, and nothing is saved then.
     */
    private val folderPicker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        if (tree == null) return@registerForActivityResult
        // Persisted, so the background sync can still read the folder after a restart.
        contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Only the tree is passed by name. The other folder settings are given by name in their
        // own save calls.
        FolderSync.save(this, tree = tree)
        render()
    }

    /**
     * The search text and the two filters live in fields, so they survive the rebuilds of the
     * Supporters tab. An empty string means no filter.
     */
    private var query = ""
    private var filterVillage = ""
    private var filterStation = ""
    /**
     * Points at the status text of the screen render() built last. syncChanged updates it in place
     * without a rebuild.
     */
    private var statusLine: TextView? = null
    /**
     * The coroutine that watches SMS progress. It is cancelled before the views it writes to are
     * replaced.
     */
    private var smsJob: Job? = null
    /**
     * Ignores the value it is given and reads connection.status again on each change.
     */
    private val syncChanged: (Any?) -> Unit = { statusLine?.text = connection.status }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observes the unique work "campaign-sync" for as long as this activity lives, so the
        // status line follows each change in that work's state.
        WorkManager.getInstance(this).getWorkInfosForUniqueWorkLiveData("campaign-sync").observe(this, ChangeObserver(syncChanged))
        val id = connection.currentId
        // A cached user is restored only when the current account still has a non-empty token.
        // Otherwise the login screen is shown.
        user = connection.cached(id)?.optJSONObject("user")?.takeIf { connection.token(id).isNotEmpty() }
        if (user == null) showLogin() else render()
        // Quiet check: failures and the up-to-date message stay silent at startup.
        checkForUpdate(quiet = true)
    }

    /** Runs work off the main thread, then hands its value to done, or its error to alert. */
    fun <T> task(work: () -> T, done: (T) -> Unit) {
        // lifecycleScope cancels the work when the activity is destroyed. A CancellationException
        // is rethrown rather than shown, and done and alert run back on the main thread after
        // withContext returns.
        lifecycleScope.launch {
            runCatching { withContext(Dispatchers.IO) { taskValue(work) } }
                .onSuccess(done)
                .onFailure { if (it is CancellationException) throw it; alert(it.message ?: "Something went wrong. Try again.") }
        }
    }

    fun alert(s: String) {
        AlertDialog.Builder(this).setMessage(s).setPositiveButton("OK", null).show()
    }

    fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    /**
     * Converts dp to pixels, truncating. For example, 10 dp at density 2.625 gives 26.25, which
     * becomes 26 px.
     */
    fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()
    /**
     * The session token of the account that is current at the time of the call.
     */
    fun session() = connection.token(connection.currentId)

    fun share(text: String) =
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))

    /**
     * Every field is single-line. The description field in projectForm turns this off again
     * afterwards.
     */
    private fun field(hint: String, value: String = "", type: Int = InputType.TYPE_CLASS_TEXT) = EditText(this).apply {
        this.hint = hint; inputType = type; setSingleLine(); setText(value)
    }

    /**
     * threshold 1 shows the known values after the first typed character.
     */
    private fun suggest(hint: String, value: String, known: List<String>) = AutoCompleteTextView(this).apply {
        this.hint = hint; setSingleLine(); setText(value); threshold = 1
        setAdapter(ArrayAdapter(this@MainActivity, android.R.layout.simple_dropdown_item_1line, known))
    }

    private fun check(label: String, on: Boolean) = CheckBox(this).apply { text = label; isChecked = on }

    /**
     * Wraps the views in a padded, scrolling column. This is the body used by every form dialog.
     */
    private fun form(vararg views: View) = ScrollView(this).apply {
        addView(ui.column().apply { setPadding(dp(20), dp(8), dp(20), 0); views.forEach { addView(it) } })
    }

    /**
     * Runs f after every change to the text. Fields attach it after setText, so the initial value
     * does not trigger it.
     */
    private fun EditText.onEdit(f: () -> Unit) = addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) = f()
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    })

    /** "Label: All" that opens a list; the empty choice stands for All. */
    private fun picker(label: String, options: List<String>, current: String, choose: (String) -> Unit): TextView {
        // The label is changed in place on each choice, so a choice does not need a full render.
        val view = ui.text("", 15f, ui.green, true).apply { setPadding(0, dp(8), dp(16), dp(8)) }
        view.text = "$label: ${current.ifEmpty { "All" }} \u25be"
        view.setOnClickListener {
            // "All" is prepended at index 0, so the dialog's indexes are one ahead of options.
            AlertDialog.Builder(this).setTitle(label).setItems((listOf("All") + options).toTypedArray()) { _, i ->
                val chosen = if (i == 0) "" else options[i - 1]
                view.text = "$label: ${chosen.ifEmpty { "All" }} \u25be"
                choose(chosen)
            }.show()
        }
        return view
    }

    /** Save is set once shown, so a save the server refuses leaves the dialog open with what was typed. */
    private fun AlertDialog.showKeepingOpen(save: View.OnClickListener) {
        // getButton only returns the button after the dialog is shown. Replacing its listener
        // removes the default dismiss-on-click.
        setOnShowListener { getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(save) }
        show()
    }

    private fun card() = ui.column().apply {
        background = ui.rounded(Color.WHITE, 16, ui.line); setPadding(dp(16), dp(12), dp(16), dp(12))
    }

    private fun LinearLayout.addCard(v: View) = addView(v, LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) })

    /**
     * Replaces the whole screen with the sign-in form. It also cancels the SMS watch, whose views
     * are discarded.
     */
    fun showLogin() {
        user = null
        smsJob?.cancel()
        val code = field("Campaign code"); val username = field("Username")
        val password = field("Password", type = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        // Hidden until the "Server address" link is tapped. While it is hidden, the login uses the
        // connection's existing url.
        val server = field("Server address", connection.url, InputType.TYPE_TEXT_VARIATION_URI).apply { visibility = View.GONE }
        val page = ui.column().apply {
            setPadding(dp(24), dp(48), dp(24), dp(24))
            addView(ui.text("Campaign Manager", 26f, ui.ink, true))
            addView(ui.text("Sign in to register supporters, even offline.", 15f, ui.muted).apply { setPadding(0, 0, 0, dp(16)) })
            listOf(code, username, password, server).forEach { addView(it) }
            addView(ui.primary("Sign in") {
                // takeIf passes the server field only while it is visible, and null otherwise.
                task(LoginRequest(server.takeIf { it.visibility == View.VISIBLE }, this@MainActivity, code, username, password),
                    LoginSuccessHandler(this@MainActivity))
            })
            addView(ui.link("Server address") { server.visibility = View.VISIBLE })
            addView(ui.link("Register a new campaign") { registerDialog(server.visibility == View.VISIBLE) })
            // Offers a way back to the first signed-in account that still has a token, if there is
            // one.
            connection.signedInIds().firstOrNull { connection.token(it).isNotEmpty() }?.let { id ->
                addView(ui.link("Back to the signed-in account") { switchAccount(id) })
            }
        }
        setContentView(ScrollView(this).apply { addView(page) })
    }

    /**
     * The register form shows the server field only if the login screen already revealed it.
     */
    private fun registerDialog(showServer: Boolean) {
        val server = field("Server address", connection.url, InputType.TYPE_TEXT_VARIATION_URI)
            .apply { visibility = if (showServer) View.VISIBLE else View.GONE }
        val campaign = field("Campaign name"); val code = field("Campaign code (letters and digits)")
        val name = field("Your name"); val username = field("Username")
        val password = field("Password", type = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val dialog = AlertDialog.Builder(this).setTitle("Register a campaign")
            .setView(form(server, campaign, code, name, username, password))
            .setPositiveButton("Register", null).setNegativeButton("Cancel", null).create()
        dialog.showKeepingOpen(RegisterSaveClick(this, server, campaign, code, name, username, password, dialog))
    }

    /**
     * switchTo receives the action that clears local data and returns the user to show. A sync is
     * then queued for the new account.
     */
    private fun switchAccount(id: String) {
        user = connection.switchTo(id, ClearLocalDataAction(this))
        tab = "Home"
        Sync.enqueue(this)
        render()
    }

    /**
     * Rebuilds the whole screen: a header, a tab row and the body of the selected tab.
     */
    fun render() {
        val me = user ?: return showLogin()
        // The SMS tab's progress card is about to be discarded. sms() starts a new watch if that
        // tab is shown again.
        smsJob?.cancel()
        // Team and Projects exist only for admins. For example, an agent left on "Team" after an
        // account switch falls back to Home.
        val tabs = listOf("Home", "Supporters", "SMS") + (if (me.isAdmin) listOf("Team", "Projects") else emptyList()) + "More"
        if (tab !in tabs) tab = "Home"
        val root = ui.column().apply { setBackgroundColor(Color.rgb(246, 248, 247)) }
        root.addView(ui.column().apply {
            setPadding(dp(16), dp(16), dp(16), dp(4))
            addView(ui.text(connection.campaignName, 22f, ui.ink, true))
            addView(ui.text("${me.getString("name")} \u00b7 ${if (me.isAdmin) "Admin" else "Agent"}", 13.5f, ui.muted))
            // Kept so that sync changes can update this text without rebuilding the screen.
            statusLine = ui.text(connection.status, 13f, ui.green).also { addView(it) }
        })
        root.addView(HorizontalScrollView(this).apply {
            addView(ui.row().apply {
                setPadding(dp(12), dp(4), dp(12), dp(8))
                tabs.forEach { t ->
                    addView(ui.pill(t, if (t == tab) Color.WHITE else ui.ink, if (t == tab) ui.green else Color.WHITE).apply {
                        textSize = 15f; setPadding(dp(14), dp(6), dp(14), dp(6))
                        setOnClickListener { tab = t; render() }
                    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        .apply { rightMargin = dp(6) })
                }
            })
        })
        val body = ui.column().apply { setPadding(dp(16), dp(8), dp(16), dp(24)) }
        when (tab) {
            "Home" -> home(body)
            "Supporters" -> supporters(body)
            "SMS" -> sms(body)
            "Team" -> team(body)
            "Projects" -> projects(body)
            else -> more(body, me)
        }
        // A height of 0 with weight 1 lets the scroll view fill the space left below the header
        // and the tabs.
        root.addView(ScrollView(this).apply { addView(body) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
    }

    /**
     * All figures come from the local store, so this tab works offline.
     */
    private fun home(body: LinearLayout) {
        val s = db.stats()
        ui.sectionHeader(body, "Supporters", ui.link("Add supporter") { supporterForm(null) })
        body.addCard(card().apply {
            addView(ui.text("${s.total} registered \u00b7 ${s.today} today \u00b7 ${s.week} this week", 15f, ui.ink, true))
            addView(ui.text("${s.textable} can be texted \u00b7 ${s.pending} waiting to upload \u00b7 ${s.errors} need fixing", 13.5f, ui.muted))
        })
        val wrong = db.withErrors()
        if (wrong.isNotEmpty()) {
            ui.sectionHeader(body, "Need fixing")
            wrong.forEach { body.addCard(supporterRow(it)) }
        }
        // Sections with no counts are skipped. Each section shows at most its first five entries.
        listOf("Top villages" to s.villages, "Top polling stations" to s.stations, "Top agents" to s.agents).forEach { (title, counts) ->
            if (counts.isEmpty()) return@forEach
            ui.sectionHeader(body, title)
            body.addCard(card().apply { counts.take(5).forEach { addView(ui.text("${it.label}: ${it.count}", 14f, ui.ink)) } })
        }
    }

    private fun supporterRow(s: Supporter): View = card().apply {
        addView(ui.ellipsize(ui.text(s.name, 16f, ui.ink, true)))
        // createdAt is parsed as an Instant. If it is empty or unparseable the date becomes "",
        // and the filter below drops it from the line.
        val registered = runCatching { Store.dateFormat.format(Instant.parse(s.createdAt).atZone(ZoneId.systemDefault())) }.getOrDefault("")
        addView(ui.text(listOf(s.phone, s.village, s.pollingStation, registered).filter { it.isNotEmpty() }.joinToString(" \u00b7 "), 13f, ui.muted))
        // An upload error takes precedence over the pending note, so a row never shows both.
        if (s.error.isNotEmpty()) addView(ui.text(s.error, 13f, ui.red))
        else if (s.pending) addView(ui.text("Waiting to upload", 12.5f, ui.muted))
        setOnClickListener { supporterForm(s) }
    }

    /**
     * The limit starts at 200 and lives in a shared IntRef, which lets the "Show more" handler
     * raise it. A new search or filter resets it to 200.
     */
    private fun supporters(body: LinearLayout) {
        val list = ui.column(); val count = ui.text("", 13f, ui.muted)
        val limit = Ref.IntRef().apply { element = 200 }
        val redraw = { limit.element = 200; supportersDraw(list, this, limit, count) }
        // Each keystroke stores the query and re-queries the store.
        body.addView(field("Search name, phone or ID number", query).apply { onEdit { query = text.toString(); redraw() } })
        body.addView(ui.row().apply {
            addView(picker("Village", db.villages(), filterVillage) { filterVillage = it; redraw() })
            addView(picker("Station", db.stations(), filterStation) { filterStation = it; redraw() })
        })
        body.addView(count.apply { setPadding(0, 0, 0, dp(8)) })
        body.addView(list)
        supportersDraw(list, this, limit, count)
    }

    /**
     * With old null the form adds a new supporter. Otherwise it edits old, and the save keeps
     * old's other fields through copy.
     */
    fun supporterForm(old: Supporter?) {
        val me = user ?: return
        val s = old ?: Supporter()
        val number = InputType.TYPE_CLASS_NUMBER
        val name = field("Full name", s.name); val phone = field("Phone, e.g. 0712 345 678", s.phone, InputType.TYPE_CLASS_PHONE)
        val idNumber = field("ID number", s.idNumber, number); val birth = field("Year of birth", s.birthYear?.toString() ?: "", number)
        val village = suggest("Village", s.village, db.villages()); val station = suggest("Polling station", s.pollingStation, db.stations())
        val notes = field("Notes", s.notes)
        val consent = check("Agrees to receive SMS", s.consent); val optedOut = check("Opted out of SMS", s.optedOut)
        // The supporter's stored upload error is shown above the fields, and only when it is not
        // empty.
        val error = ui.text(s.error, 14f, ui.red).apply { visibility = if (s.error.isEmpty()) View.GONE else View.VISIBLE }
        // The handlers receive this reference rather than the dialog itself, and read the dialog
        // from it once create() has filled it in.
        val dialog = Ref.ObjectRef<AlertDialog>()
        dialog.element = AlertDialog.Builder(this).setTitle(if (old == null) "Add supporter" else "Edit supporter")
            .setView(form(error, name, phone, idNumber, birth, village, station, notes, consent, optedOut))
            .setPositiveButton("Save", null).setNegativeButton("Cancel", null)
            .apply { if (old != null) setNeutralButton("Delete", null) }.create()
        dialog.element.setOnShowListener(SupporterDialogShown(dialog, s, name, phone, idNumber, birth, village, station, notes,
            consent, optedOut, this, me))
        dialog.element.show()
    }

    /**
     * The village and station references hold the current filters, where "" means all, and the
     * handlers share and update them.
     */
    private fun sms(body: LinearLayout) {
        val village = Ref.ObjectRef<String>().apply { element = "" }
        val station = Ref.ObjectRef<String>().apply { element = "" }
        // The message reference stays null until the EditText below is created, because the
        // pickers are built first. smsRefresh treats null as empty text.
        val message = Ref.ObjectRef<EditText?>()
        val audience = ui.text("", 15f, ui.ink, true); val counter = ui.text("", 12.5f, ui.muted); val preview = ui.text("", 14f, ui.ink)
        val progressCard = card().apply { visibility = View.GONE }
        body.addCard(progressCard)
        ui.sectionHeader(body, "Text supporters")
        body.addView(picker("Village", db.villages(), "", SmsSetVillage(this, village, station, audience, message, counter, preview)))
        body.addView(picker("Polling station", db.stations(), "", SmsSetStation(this, station, village, audience, message, counter, preview)))
        body.addView(audience)
        message.element = EditText(this).apply {
            hint = "Message. {name} becomes each supporter's first name"; minLines = 3; gravity = Gravity.TOP
            onEdit { smsRefresh(this@MainActivity, village, station, audience, message, counter, preview) }
        }
        body.addView(message.element)
        body.addView(counter)
        body.addView(ui.text("Preview", 12.5f, ui.muted).apply { setPadding(0, dp(8), 0, 0) })
        body.addView(preview.apply { setPadding(0, 0, 0, dp(12)) })
        body.addView(ui.primary("Send", SmsSend(this, village, station, message, progressCard)))
        // Fills the audience, the counter and the preview once before any input.
        smsRefresh(this, village, station, audience, message, counter, preview)
        // Starts the progress watch on the card that was added at the top of the tab.
        smsWatch(this, progressCard)
    }

    private fun team(body: LinearLayout) {
        // The dialog's Save sends the new name through task. It is a plain positive button, so the
        // dialog closes even when the rename fails.
        ui.sectionHeader(body, connection.campaignName, ui.link("Rename") {
            val name = field("Campaign name", connection.campaignName)
            AlertDialog.Builder(this).setTitle("Rename the campaign").setView(form(name))
                .setPositiveButton("Save") { _, _ -> task(RenameRequest(this, name), RenameSuccessHandler(this)) }
                .setNegativeButton("Cancel", null).show()
        })
        ui.sectionHeader(body, "Team", ui.link("Add agent") { staffDialog(JSONObject()) })
        val list = ui.column().apply { addView(ui.text("Loading\u2026", 14f, ui.muted)) }
        body.addView(list)
        // A GET-style request with no body. "Loading…" stays until TeamListRenderer fills the
        // list.
        task({ connection.request("/api/users", session()) }, TeamListRenderer(list, this))
    }

    /** Edits u, or adds an agent when u has no id. */
    fun staffDialog(u: JSONObject) {
        // A JSON object with an id is an existing member. Its username is shown but cannot be
        // edited.
        val old = u.has("id")
        val name = field("Full name", u.optString("name"))
        val username = field("Username", u.optString("username")).apply { isEnabled = !old }
        val admin = check("Admin: manages the team and projects", u.optString("role") == "ADMIN")
        // New members start active. For an existing member, a missing active value counts as 1
        // (checked), and any other number leaves the box unchecked.
        val active = check("Active: can sign in", !old || u.optInt("active", 1) == 1)
        val password = field(if (old) "New password (empty keeps it)" else "Password",
            type = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val dialog = AlertDialog.Builder(this).setTitle(if (old) u.optString("name") else "Add agent")
            .setView(form(name, username, admin, active, password))
            .setPositiveButton("Save", null).setNegativeButton("Cancel", null).create()
        dialog.showKeepingOpen(StaffSaveClick(name, username, admin, active, password, u, this, dialog))
    }

    private fun projects(body: LinearLayout) {
        val social = ui.column()
        body.addCard(card().apply { addView(social) })
        // The Facebook section loads in its own coroutine and fills its column, so it does not
        // hold up the rest of the tab.
        lifecycleScope.launch { FacebookSectionLoader(social, this@MainActivity).load() }
        val f = FolderSync.settings(this)
        body.addCard(card().apply {
            ui.sectionHeader(this, "Photo folder", ui.link(if (f.tree == null) "Choose" else "Change") { folderPicker.launch(null) })
            // Shows the tree's document id after its first colon. For example,
            // "primary:Photos/Projects" shows as "Photos/Projects".
            addView(ui.text(f.tree?.let { "Folder: " + DocumentsContract.getTreeDocumentId(it).substringAfter(':') }
                ?: "Choose a folder with one subfolder of photos per project.", 13.5f, ui.muted))
            // The switches, the last-run line and the buttons appear only once a folder has been
            // chosen.
            if (f.tree == null) return@apply
            addView(Switch(this@MainActivity).apply {
                text = "Publish automatically"; isChecked = f.autoPublish
                setOnCheckedChangeListener { _, on -> FolderSync.save(this@MainActivity, autoPublish = on) }
            })
            addView(Switch(this@MainActivity).apply {
                text = "Wi-Fi only"; isChecked = f.wifiOnly
                setOnCheckedChangeListener { _, on -> FolderSync.save(this@MainActivity, wifiOnly = on) }
            })
            if (f.lastRun.isNotEmpty())
                // Shows the first 16 characters of the ISO timestamp, which are the date, the hour
                // and the minute, with the 'T' separator replaced by a space.
                addView(ui.text("Last run ${f.lastRun.take(16).replace('T', ' ')} UTC: ${f.lastResult}", 12.5f, ui.muted))
            addView(ui.row().apply {
                addView(ui.secondary("Run now") { FolderSync.runNow(this@MainActivity); toast("Folder sync started") })
                // Stop re-renders so the card reflects the stopped sync. Run now only shows a
                // toast.
                addView(ui.danger("Stop") { FolderSync.stop(this@MainActivity); render() })
            })
        })
        ui.sectionHeader(body, "Projects")
        body.addView(ui.row().apply {
            // Tapping a pill stores the status and re-renders, which reloads the list for that
            // status.
            listOf("PENDING" to "Waiting", "PUBLISHED" to "Published", "HIDDEN" to "Hidden").forEach { (status, label) ->
                val on = status == projectStatus
                addView(ui.pill(label, if (on) Color.WHITE else ui.ink, if (on) ui.green else Color.WHITE).apply {
                    textSize = 14f; setOnClickListener { projectStatus = status; render() }
                })
            }
        })
        val list = ui.column().apply { setPadding(0, dp(8), 0, 0) }
        body.addView(list)
        // The list is fetched from the server each time the tab renders. It is filtered by
        // projectStatus.
        task({ connection.request("/api/projects?status=$projectStatus", session()) }, ProjectListRenderer(list, this))
    }

    /**
     * The card expects status, photos and title in the JSON. Date and description are optional.
     */
    fun projectCard(p: JSONObject): View = card().apply {
        val status = p.getString("status")
        val photos = p.getJSONArray("photos").length()
        addView(ui.ellipsize(ui.text(p.getString("title"), 16f, ui.ink, true)))
        // Any status other than PENDING or PUBLISHED is labelled Hidden. One photo shows "1
        // photo"; three show "3 photos".
        addView(ui.text("${p.optString("date")} \u00b7 $photos photo${if (photos == 1) "" else "s"} \u00b7 " +
            mapOf("PENDING" to "Waiting", "PUBLISHED" to "Published").getOrDefault(status, "Hidden"), 13f, ui.muted))
        p.optString("description").takeIf { it.isNotEmpty() }?.let { addView(ui.text(it, 14f, ui.ink)) }
        addView(ui.row().apply {
            addView(ui.link("Edit") { projectForm(p) })
            // Waiting projects get Publish and Hide, published ones get Hide, and hidden ones get
            // Publish and Back to review.
            if (status != "PUBLISHED") addView(ui.link("Publish") { moveProject(p, "PUBLISHED") })
            if (status != "HIDDEN") addView(ui.link("Hide") { moveProject(p, "HIDDEN") })
            if (status == "HIDDEN") addView(ui.link("Back to review") { moveProject(p, "PENDING") })
        })
    }

    /**
     * Sends only the new status to the project's URL, then re-renders so the project leaves the
     * current status list.
     */
    private fun moveProject(p: JSONObject, status: String) =
        task({ connection.request("/api/projects/" + p.getString("id"), session(), JSONObject().put("status", status)) }) { render() }

    /** Title, date, place and description; Save keeps the status, the other button publishes or hides. */
    private fun projectForm(p: JSONObject) {
        val title = field("Title", p.optString("title")); val date = field("Date (yyyy-mm-dd)", p.optString("date"))
        val place = field("Place", p.optString("place"))
        val description = field("Description", p.optString("description"), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
            .apply { setSingleLine(false); minLines = 3 }
        // Holds the status the project had when the form opened. Both buttons derive the saved
        // status from it.
        val status = Ref.ObjectRef<String>().apply { element = p.getString("status") }
        val dialog = Ref.ObjectRef<AlertDialog>()
        dialog.element = AlertDialog.Builder(this).setTitle("Edit project").setView(form(title, date, place, description))
            .setPositiveButton("Save", null).setNegativeButton("Cancel", null)
            .setNeutralButton(if (status.element == "PUBLISHED") "Save & hide" else "Save & publish", null).create()
        dialog.element.setOnShowListener(ProjectDialogShown(status, this, title, date, place, description, dialog, p))
        dialog.element.show()
    }

    private fun saveProject(status: String, title: EditText, date: EditText, place: EditText, description: EditText,
                            dialog: AlertDialog, p: JSONObject) {
        // Every text field is trimmed. The dialog is dismissed only after the request succeeds; on
        // failure task shows an alert and the typed values stay.
        val body = JSONObject().put("title", title.text.toString().trim()).put("date", date.text.toString().trim())
            .put("place", place.text.toString().trim()).put("description", description.text.toString().trim()).put("status", status)
        task({ connection.request("/api/projects/" + p.getString("id"), session(), body) }) { dialog.dismiss(); render() }
    }

    private fun more(body: LinearLayout, me: JSONObject) {
        ui.sectionHeader(body, "This phone")
        body.addCard(card().apply {
            addView(ui.primary("Sync now") { Sync.enqueue(this@MainActivity); toast("Sync started") })
            addView(ui.secondary("Export supporters (CSV)") { export() })
            addView(ui.secondary("Check for updates") { checkForUpdate(quiet = false) })
        })
        ui.sectionHeader(body, "Accounts", ui.link("Sign in another") { showLogin() })
        // Lists every account that has a token. An account with no cached data is skipped rather
        // than shown half-empty.
        connection.signedInIds().filter { connection.token(it).isNotEmpty() }.forEach { id ->
            val c = connection.cached(id) ?: return@forEach
            val u = c.getJSONObject("user"); val current = id == connection.currentId
            body.addCard(card().apply {
                addView(ui.text("${u.getString("name")} (@${u.getString("username")})", 15f, ui.ink, true))
                addView(ui.text(c.getJSONObject("campaign").getString("name") + if (current) " \u00b7 signed in now" else " \u00b7 tap to switch",
                    13f, if (current) ui.green else ui.muted))
                // Only the other accounts respond to a tap. The current one is marked "signed in
                // now".
                if (!current) setOnClickListener { switchAccount(id) }
            })
        }
        body.addView(ui.danger("Sign out ${me.getString("username")}") {
            // The current account is invalidated first. The app then moves to the first remaining
            // account with a token, or to the login screen if none has one.
            connection.invalidate(connection.currentId)
            connection.signedInIds().firstOrNull { connection.token(it).isNotEmpty() }?.let { switchAccount(it) } ?: showLogin()
        })
    }

    /**
     * Builds the CSV on the IO dispatcher from every stored supporter. The header and the rows are
     * quoted through the same cell function, and lines are joined with CRLF.
     */
    private fun export() = task({
        val head = listOf("Name", "Phone", "ID number", "Year of birth", "Village", "Polling station", "Notes", "SMS consent",
            "Opted out", "Registered by", "Registered at")
        // The column order matches head. A null birth year becomes an empty cell, and the two
        // flags become "yes" or "no".
        val rows = db.all().map {
            listOf(it.name, it.phone, it.idNumber, it.birthYear?.toString() ?: "", it.village, it.pollingStation, it.notes,
                if (it.consent) "yes" else "no", if (it.optedOut) "yes" else "no", it.createdByName, it.createdAt)
                .joinToString(",", transform = exportCsvRowCell)
        }
        // Writes into the cache directory under a fixed name, so each export overwrites the last
        // one.
        File(cacheDir, "supporters.csv").apply { writeText((listOf(head.joinToString(",", transform = exportCsvHeadCell)) + rows).joinToString("\r\n")) }
    }) { file ->
        val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Export supporters"))
    }

    /** quiet: the check when the app opens, which says nothing unless a new release is there. */
    private fun checkForUpdate(quiet: Boolean) = task({ checkForUpdateResult() }) { result ->
        result.onFailure { if (!quiet) alert(it.message ?: "Could not check for updates.") }.onSuccess { r ->
            val installed = packageManager.getPackageInfo(packageName, 0).longVersionCode
            // An equal or lower release version code counts as up to date. For example, release 12
            // against installed 12 offers nothing.
            if (r.versionCode <= installed) { if (!quiet) alert("This app is up to date (version ${r.versionName}).") }
            else if (!updateOffered || !quiet) offerUpdate(r)
        }
    }

    /**
     * Marks the offer as shown before the dialog opens. Later only sets nothing, so the quiet
     * check stays silent after this.
     */
    private fun offerUpdate(r: AppRelease) {
        updateOffered = true
        AlertDialog.Builder(this).setTitle("Update available").setMessage("Version ${r.versionName} is ready.\n\n${r.notes}")
            .setNegativeButton("Later", null)
            .setPositiveButton("Download") { _, _ ->
                val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
                // The progress dialog cannot be cancelled. downloadUpdate receives it together
                // with the bar, which runs from 0 to 100.
                val progress = AlertDialog.Builder(this).setTitle("Downloading ${r.versionName}").setView(form(bar))
                    .setCancelable(false).show()
                lifecycleScope.launch { downloadUpdate(progress, r, bar) }
            }.show()
    }

    companion object {
        /**
         * Runs with the activity as receiver, so it can read the private query and filters. It
         * redraws the list for the current limit.
         */
        fun supportersDraw(list: LinearLayout, activity: MainActivity, limit: Ref.IntRef, countLabel: TextView) = with(activity) {
            list.removeAllViews()
            val found = db.search(query, filterVillage, filterStation, limit.element)
            // Exactly as many results as the limit means there may be more. For example, with a
            // limit of 200, 200 hits show "200+ found" and "Show more", while 150 hits show "150
            // found".
            val more = found.size == limit.element
            // Without a query, the label compares the rows shown with the store's total for the
            // current filters.
            countLabel.text = if (query.isBlank()) "Showing ${found.size} of ${db.count(filterVillage, filterStation)}"
                else "${found.size}${if (more) "+" else ""} found"
            found.forEach { list.addCard(supporterRow(it)) }
            if (more) list.addView(ui.link("Show more", ShowMoreSupporters(limit, list, activity, countLabel)))
        }

        fun smsRefresh(activity: MainActivity, village: Ref.ObjectRef<String>, station: Ref.ObjectRef<String>, audience: TextView,
                       message: Ref.ObjectRef<EditText?>, counter: TextView, preview: TextView) {
            // The count includes only textable supporters that match both filters.
            val n = activity.db.count(village.element, station.element, textableOnly = true)
            audience.text = "$n supporter${if (n == 1) "" else "s"} can be texted"
            val text = message.element?.text?.toString()?.trim() ?: ""
            // The preview personalises the trimmed text with the first supporter in the audience.
            // With no audience, the raw text is shown.
            val personal = activity.db.audience(village.element, station.element).firstOrNull()?.let { BulkSms.personalise(text, it) } ?: text
            // The character count is taken from the raw text, but the number of SMS parts from the
            // personalised one, since names change the length.
            counter.text = "${text.length} characters \u00b7 ${BulkSms.parts(personal)} SMS each"
            preview.text = personal
        }

        /** Watches the send in the activity's lifecycle, one watch at a time. */
        fun smsWatch(activity: MainActivity, progressCard: LinearLayout) {
            // Cancels any earlier watch first, so only one coroutine writes to a progress card.
            activity.smsJob?.cancel()
            activity.smsJob = activity.lifecycleScope.launch { watchSmsProgress(activity, progressCard) }
        }

        /**
         * Reads the server field only while it is visible, as on the login screen. Success is left
         * to RegisterSuccessHandler with the dialog.
         */
        fun onRegisterSaveClick(activity: MainActivity, server: EditText, campaign: EditText, code: EditText, name: EditText,
                              username: EditText, password: EditText, dialog: AlertDialog, view: View) =
            activity.task(RegisterRequest(server.takeIf { it.visibility == View.VISIBLE }, activity, campaign, code, name, username, password),
                RegisterSuccessHandler(dialog, activity))

        fun onSupporterDialogShown(dialogRef: Ref.ObjectRef<AlertDialog>, supporter: Supporter, name: EditText, phone: EditText, idNumber: EditText,
                                   birth: EditText, village: EditText, station: EditText, notes: EditText, consent: CheckBox,
                                   optedOut: CheckBox, activity: MainActivity, me: JSONObject, di: DialogInterface) {
            // The listener is registered on an AlertDialog, so the cast holds. The buttons exist
            // only now that the dialog is shown.
            val dialog = di as AlertDialog
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(SupporterSaveClick(supporter, name, phone,
                idNumber, birth, village, station, notes, consent, optedOut, activity, me, dialogRef))
            // New supporters have an empty createdAt and no Delete button, so the neutral listener
            // is attached only for existing ones.
            if (supporter.createdAt.isEmpty()) return
            // Delete asks for a second confirmation before the work is handed to task.
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener {
                AlertDialog.Builder(activity).setMessage("Delete ${supporter.name}?").setNegativeButton("Cancel", null)
                    .setPositiveButton("Delete") { _, _ ->
                        activity.task(DeleteSupporterAction(activity, me, supporter), SupporterDeletedCallback(dialogRef, activity))
                    }.show()
            }
        }

        fun onSupporterSaveClick(supporter: Supporter, name: EditText, phone: EditText, idNumber: EditText, birth: EditText,
                                 village: EditText, station: EditText, notes: EditText, consent: CheckBox, optedOut: CheckBox,
                                 activity: MainActivity, me: JSONObject, dialogRef: Ref.ObjectRef<AlertDialog>, view: View) {
            // An empty year saves as null. Text that does not parse, such as "19x4", shows an
            // alert and returns without saving, and the dialog stays open.
            val year = birth.text.toString().trim()
            val input = supporter.copy(name = name.text.toString(), phone = phone.text.toString(), idNumber = idNumber.text.toString(),
                birthYear = if (year.isEmpty()) null else year.toIntOrNull() ?: return activity.alert("Check the year of birth"),
                village = village.text.toString(), pollingStation = station.text.toString(), notes = notes.text.toString(),
                consent = consent.isChecked, optedOut = optedOut.isChecked)
            // An existing supporter, recognised by a non-empty createdAt, is passed to the
            // callback. A new one passes null.
            activity.task(SupporterSave(activity, me, input),
                SupporterFormSavedCallback(dialogRef, activity, supporter.takeIf { it.createdAt.isNotEmpty() }))
        }

        fun onStaffSaveClick(name: EditText, username: EditText, admin: CheckBox, active: CheckBox, password: EditText,
                               u: JSONObject, activity: MainActivity, dialog: AlertDialog, view: View) {
            // active is sent as a boolean, while staffDialog reads it as an int.
            val body = JSONObject().put("name", name.text.toString().trim()).put("username", username.text.toString().trim())
                .put("role", if (admin.isChecked) "ADMIN" else "AGENT").put("active", active.isChecked)
            // The id is included only when editing, and it marks the body as an update of that
            // member.
            if (u.has("id")) body.put("id", u.getString("id"))
            // A password is sent only when one was typed, so leaving it empty on an edit keeps the
            // old one.
            if (password.text.isNotEmpty()) body.put("password", password.text.toString())
            activity.task(StaffRequest(activity, body), StaffCreated(activity, dialog, u.takeIf { it.has("id") }, body, password))
        }

        fun onProjectDialogShown(status: Ref.ObjectRef<String>, activity: MainActivity, title: EditText, date: EditText, place: EditText,
                              description: EditText, dialogRef: Ref.ObjectRef<AlertDialog>, project: JSONObject, di: DialogInterface) {
            val dialog = di as AlertDialog
            // Both buttons replace the default dismiss-on-click. saveProject closes the dialog
            // only after the save succeeds.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                ProjectSaveClick(status, activity, title, date, place, description, dialogRef, project))
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(
                ProjectSaveAndToggleClick(status, activity, title, date, place, description, dialogRef, project))
        }

        /** Save: the fields, with the status the project has. */
        fun onProjectSaveClick(status: Ref.ObjectRef<String>, activity: MainActivity, title: EditText, date: EditText, place: EditText,
                               description: EditText, dialogRef: Ref.ObjectRef<AlertDialog>, project: JSONObject, view: View) =
            activity.saveProject(status.element, title, date, place, description, dialogRef.element, project)

        /** The other button: the same save, publishing a project or hiding a published one. */
        fun onProjectSaveAndToggleClick(status: Ref.ObjectRef<String>, activity: MainActivity, title: EditText, date: EditText, place: EditText,
                                 description: EditText, dialogRef: Ref.ObjectRef<AlertDialog>, project: JSONObject, view: View) =
            activity.saveProject(if (status.element == "PUBLISHED") "HIDDEN" else "PUBLISHED", title, date, place, description,
                dialogRef.element, project)
    }
}
