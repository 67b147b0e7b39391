/*
 * Normalises and checks supporter input. The phone function turns local and 254-prefixed numbers
 * into +254 form, and clean flattens and cuts text to a length. Validate combines both and throws
 * readable messages.
 */
package com.lanlero.campaign

import java.time.LocalDate

object Rules {
    /** Normalise a phone number to E.164. Accepts local (07…/01…), 254…, or +…. Returns "" if empty, null if invalid. */
    fun phone(value: String): String? {
        // Spaces, brackets, dots and dashes go first, so "0712 345 678" becomes "0712345678".
        val s = value.replace(Regex("[\\s().-]"), "")
        if (s.isEmpty()) return ""                               // empty is allowed
        // For example, "0712345678" becomes "+254712345678"; only ten digits starting 07 or 01
        // match.
        if (Regex("""0[17]\d{8}""").matches(s)) return "+254" + s.drop(1)
        if (Regex("""254[17]\d{8}""").matches(s)) return "+$s"
        if (Regex("""\+\d{8,15}""").matches(s)) return s
        return null
    }

    fun clean(value: String, max: Int): String {
        // Line breaks and NULs become spaces and runs of whitespace collapse, so "a\n  b" becomes
        // "a b".
        val s = value.replace(Regex("[\\r\\n\\u0000]"), " ").replace(Regex("\\s+"), " ").trim()
        return s.take(max)
    }

    /** Validate and normalise a supporter. Throws [IllegalArgumentException] with a clear message. */
    fun validate(s: Supporter, thisYear: Int = LocalDate.now().year): Supporter {
        val name = clean(s.name, 100)
        require(name.isNotEmpty()) { "Enter the supporter's name" }
        // An empty phone comes back as "" and passes; only null rejects.
        val normalizedPhone = phone(s.phone) ?: throw IllegalArgumentException("Check the phone number, e.g. 0712 345 678")
        // Up to 12 digits, and an empty value is allowed.
        val idNumber = s.idNumber.trim().also { require(it.matches(Regex("""\d{0,12}"""))) { "ID number must be digits only" } }
        s.birthYear?.let {
            // The thisYear parameter lets callers fix the upper bound.
            require(it in 1900..thisYear) { "Check the year of birth" }
        }
        return s.copy(
            name = name, phone = normalizedPhone, idNumber = idNumber,
            village = clean(s.village, 80), pollingStation = clean(s.pollingStation, 120), notes = clean(s.notes, 500),
        )
    }
}
