/*
 * Holds one mode's settings as an immutable value and converts it to and from org.json. vJson
 * writes all fourteen fields under keys equal to their property names, and izJson reads those same
 * keys back, so the two must change together.
 */
package ru.valrevia.dela

import org.json.JSONObject

/**
 * id, nazvanie and znak must be given; the other defaults are repeated in izJson, so changing one
 * here means changing it there too.
 */
data class Rezhim(
    val id: String,
    val nazvanie: String,
    val znak: String,
    val zvonki: String = "vse",
    val povtornyy: Boolean = true,
    val smsNaZvonok: Boolean = false,
    val smsNaSms: Boolean = false,
    val otvetMessenger: Boolean = false,
    val tekst: String = "",
    val ozvuchivat: Boolean = true,
    val sprashivat: Boolean = true,
    val lenty: Boolean = true,
    val gotovyy: Boolean = false,
    val kogo: String = "lichnye"
) {
    /**
     * put returns the same JSONObject, so the calls chain and the filled object is the result.
     */
    fun vJson(): JSONObject = JSONObject()
        .put("id", id).put("nazvanie", nazvanie).put("znak", znak)
        .put("zvonki", zvonki).put("povtornyy", povtornyy)
        .put("smsNaZvonok", smsNaZvonok).put("smsNaSms", smsNaSms)
        .put("otvetMessenger", otvetMessenger).put("tekst", tekst)
        .put("ozvuchivat", ozvuchivat).put("sprashivat", sprashivat)
        .put("lenty", lenty).put("gotovyy", gotovyy).put("kogo", kogo)

    companion object {
        // getString throws JSONException when id or nazvanie is missing; other keys fall back,
        // e.g. an object with only those two yields znak "⭐", zvonki "vse" and povtornyy true.
        fun izJson(o: JSONObject): Rezhim = Rezhim(
            id = o.getString("id"),
            nazvanie = o.getString("nazvanie"),
            znak = o.optString("znak", "⭐"),
            zvonki = o.optString("zvonki", "vse"),
            povtornyy = o.optBoolean("povtornyy", true),
            smsNaZvonok = o.optBoolean("smsNaZvonok"),
            smsNaSms = o.optBoolean("smsNaSms"),
            otvetMessenger = o.optBoolean("otvetMessenger"),
            tekst = o.optString("tekst"),
            ozvuchivat = o.optBoolean("ozvuchivat", true),
            sprashivat = o.optBoolean("sprashivat", true),
            lenty = o.optBoolean("lenty", true),
            gotovyy = o.optBoolean("gotovyy"),
            kogo = o.optString("kogo", "lichnye")
        )
    }
}
