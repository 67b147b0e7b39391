/*
 * Drives the SMS tab end to end. Before each test, a signed-in activity holds five saved
 * supporters and the village filter is set to its second item. The tests check the count of
 * supporters who can be texted, the message check and preview, the send confirmation and the
 * permission round trip. They also check what reaches the Robolectric SMS shadow for subscription
 * 1. send() confirms the send dialog and then answers whatever permission request the activity
 * made, so a message must be written before it is called.
 */
package com.lanlero.campaign

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.util.ReflectionHelpers

class SmsTest : AppTest() {
    private lateinit var a: MainActivity
    /**
     * The shadow of the SmsManager for subscription 1, the default set in smsTab; the tests read
     * the messages sent through it here.
     */
    private val radio by lazy { shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(1)) }

    @Before fun smsTab() {
        // The phone's SIM.
        shadowOf(app.packageManager).setSystemFeature("android.hardware.telephony.messaging", true)
        ShadowSmsManager.setDefaultSmsSubscriptionId(1)
        campaign()
        a = launch().apply { signIn("KIB", "ada", "secret1"); until("Home") { user != null } }
        a.db.save(a.user!!, Supporter(name = "Amina Otieno", phone = "0712345678", village = "Kibera", pollingStation = "Kasarani Stadium", consent = true))
        a.db.save(a.user!!, Supporter(name = "Baraka", phone = "0722000111", village = "Kibera", pollingStation = "Kasarani Stadium", consent = true))
        a.db.save(a.user!!, Supporter(name = "Esther Wanjiru", phone = "0755000444", village = "Kibera", pollingStation = "Olympic Primary", consent = true))
        a.db.save(a.user!!, Supporter(name = "Chege Kamau", phone = "0733000222", village = "Kibera"))
        a.db.save(a.user!!, Supporter(name = "Dida Far", phone = "0744000333", village = "Mathare", consent = true))
        a.click("SMS")
        a.click("Village: All \u25be")
        shadowOf(dialog()).clickOnItem(1)
    }

    /**
     * The message box, taken as the first field found anywhere in the activity's window.
     */
    private fun message() = fields(a.window.decorView).first()

    /** Send, confirmed; the permission prompt answered as given. */
    private fun send(grant: Boolean) {
        a.click("Send")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the activity post its permission request before lastRequestedPermission is
        // read.
        shadowOf(a.mainLooper).idle()
        // The system's prompt, answered as the user would.
        val asked = shadowOf(a).lastRequestedPermission.requestedPermissions
        if (grant) shadowOf(app).grantPermissions(*asked)
        // The answer goes back as the result of the permission intent the activity started. It
        // carries the asked names and one grant or denial per name, in the extras the platform's
        // permission dialog returns. Granting first makes a later permission check agree with the
        // result.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                IntArray(asked.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }))
        // Idling runs the activity's handling of the result before the caller asserts anything.
        shadowOf(a.mainLooper).idle()
    }

    @Test fun sendsPersonalisedMessagesToTheVillageAndStation() {
        // The 3 are Amina, Baraka and Esther, the consenting Kibera supporters. Chege is saved
        // without consent = true and Dida lives in Mathare.
        assertTrue(a.texts().contains("3 supporters can be texted"))
        a.click("Polling station: All \u25be")
        shadowOf(dialog()).clickOnItem(1)
        a.click("Send")
        assertEquals("Write the message", message().error)
        message().setText("Hi {name}, vote on Tuesday!")
        // The station filter leaves the two Kasarani Stadium supporters. The preview fills {name}
        // with the first supporter's first name, so "Amina Otieno" gives "Hi Amina".
        assertTrue(a.texts().containsAll(listOf("2 supporters can be texted", "Hi Amina, vote on Tuesday!")))
        send(grant = true)
        val sent = mutableListOf<String>()
        // Each pass records the latest multipart message and clears it so the next one is seen as
        // new. It then fires the message's sent intents with RESULT_OK to report it as sent. The
        // loop ends when the store counts 2 sent.
        until("both sent") {
            radio.lastSentMultipartTextMessageParams?.let { p ->
                sent += p.destinationAddress + ": " + p.parts.joinToString("")
                radio.clearLastSentMultipartTextMessageParams()
                p.sentIntents.forEach { it.send(app, Activity.RESULT_OK, null) }
            }
            a.db.smsProgress()?.sent == 2
        }
        // Numbers go out in international form: the leading 0 of 0712345678 becomes +254, giving
        // +254712345678.
        assertEquals(listOf("+254712345678: Hi Amina, vote on Tuesday!", "+254722000111: Hi Baraka, vote on Tuesday!"), sent)
        until("card") { a.texts().contains("2 sent \u00b7 0 failed \u00b7 0 waiting of 2") }
    }

    @Test fun phonesBeforeAndroid13CountTheirSim() {
        // The messaging feature is declared only from API 33; earlier phones declare telephony.
        val sdk = Build.VERSION.SDK_INT
        // The level is forced through reflection and restored in finally, so later tests see the
        // real SDK level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            shadowOf(app.packageManager).setSystemFeature("android.hardware.telephony.messaging", false)
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
            message().setText("Hello {name}")
            a.click("Send")
            // Here the send is allowed on the telephony feature alone. The dialog counts the 3
            // village supporters, since no station filter is set in this test.
            assertEquals("Send to 3 supporters?", shadowOf(dialog()).title.toString())
        } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk) }
    }

    @Test fun refusedPermissionQueuesNothingAndStopCancelsTheRest() {
        message().setText("Hello {name}")
        send(grant = false)
        assertEquals("Without permission to send SMS nothing was sent.", dialog().message())
        // A refusal queues nothing, so the store has no progress to report.
        assertNull(a.db.smsProgress())
        send(grant = true)
        until("first handed to the radio") { radio.lastSentMultipartTextMessageParams != null }
        until("Stop") { a.texts().contains("Stop") }
        a.click("Stop")
        // The first message was handed over, but its sent intent never fired, so it is not counted
        // as sent. Stop then leaves nothing pending.
        assertEquals(0, a.db.smsProgress()!!.pending)
        assertEquals(0, a.db.smsProgress()!!.sent)
    }
}
