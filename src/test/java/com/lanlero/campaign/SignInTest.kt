/*
 * Signs in with a wrong password, checks that the server's refusal shows in a dialog while no user
 * is set, then dismisses it and signs in correctly to the Home tab and its bottom tabs. The
 * campaign code is typed in lower case.
 */
package com.lanlero.campaign

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : AppTest() {
    @Test fun wrongPasswordStaysThenSignsInToHome() {
        campaign()
        val a = launch()
        a.signIn("kib", "ada", "wrong")
        until("the server's message") { runCatching { dialog().message() }.getOrNull() == "Wrong campaign code, username or password" }
        assertNull(a.user)
        dialog().dismiss()
        a.signIn("kib", "ada", "secret1")
        until("Home") { a.user != null }
        assertEquals("Home", a.tab)
        assertTrue(a.texts().containsAll(listOf("Kibera Campaign", "Home", "Supporters", "SMS", "Team", "Projects", "More")))
    }
}
