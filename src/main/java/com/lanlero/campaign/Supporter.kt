/*
 * Models one supporter as an immutable value; toJson builds the upload object and leaves out
 * createdBy, createdByName, pending and error.
 */
package com.lanlero.campaign

import java.util.UUID

import org.json.JSONObject

data class Supporter(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val phone: String = "",
    val idNumber: String = "",
    val birthYear: Int? = null,
    val village: String = "",
    val pollingStation: String = "",
    val notes: String = "",
    val consent: Boolean = false,
    val optedOut: Boolean = false,
    val deleted: Boolean = false,
    val createdBy: String = "",
    val createdByName: String = "",
    val createdAt: String = "",
    val updatedAt: String = "",
    val pending: Boolean = false,
    val error: String = "",
) {
    /**
     * True only with a non-empty phone, consent, no opt-out and no deletion; a consenting
     * supporter who opts out is not textable.
     */
    val textable get() = phone.isNotEmpty() && consent && !optedOut && !deleted

    /**
     * A null birthYear is written as JSONObject.NULL, so the key is sent as JSON null instead of
     * being dropped.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("phone", phone)
        .put("idNumber", idNumber)
        .put("birthYear", birthYear ?: JSONObject.NULL)
        .put("village", village)
        .put("pollingStation", pollingStation)
        .put("notes", notes)
        .put("consent", consent)
        .put("optedOut", optedOut)
        .put("deleted", deleted)
        .put("createdAt", createdAt)
        .put("updatedAt", updatedAt)
}
