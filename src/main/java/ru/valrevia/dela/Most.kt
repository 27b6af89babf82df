/*
 * Serves a few named calls through ContentProvider.call and refuses callers whose uid fails
 * Podpis.svoy. Once that check passes, the calling identity is cleared so the handlers run as this
 * app. It is restored in finally on every exit, including early returns and exceptions. Most calls
 * also require MostDannye.vkl to be on.
 */
package ru.valrevia.dela

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle

// Мост — вход для Оазиса.
// Вызывающего узнаём по подписи сертификата; у чужаков — отказ вместо ответа.
class Most : ContentProvider() {

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Without a context there is nothing to check against, so the call yields null.
        val ctx = context ?: return null
        if (!Podpis.svoy(ctx, Binder.getCallingUid())) {
            throw SecurityException("Мост открыт только для Оазиса")
        }
        // This must follow the check, because once identity is cleared, getCallingUid would return
        // this app's own uid.
        val token = Binder.clearCallingIdentity()  // дальше — наши данные
        try {
            // статус отвечает всегда, даже при выключенном мосте
            if (method == "status") {
                return Bundle().apply {
                    putBoolean("vkl", MostDannye.vkl(ctx))
                    putInt("versiya", 2)
                }
            }
            // привычки в JSON
            if (method == "privychki") {
                return Bundle().apply {
                    putString("json", PrivychkiPereezd.eksport(Baza(ctx)))
                }
            }
            // привычки приняты на другой стороне
            if (method == "privychki_prinyaty") {
                PrivychkiPereezd.prinyato(ctx)
                return Bundle().apply { putBoolean("ok", true) }
            }
            // privychki and privychki_prinyaty, like status, are answered above this gate;
            // everything below runs only while the bridge is enabled.
            if (!MostDannye.vkl(ctx)) return Bundle().apply { putBoolean("vyklyucheno", true) }
            val baza = Baza(ctx)
            // A missing extras bundle or key becomes an empty string passed on to poprosit.
            val ch = extras?.getString("komu") ?: ""
            when (method) {
                // сколько минут и от кого
                "zabrat" -> {
                    MostDannye.proveritZapros(ctx, baza)
                    val (min, kto) = MostDannye.zabrat(ctx)
                    return Bundle().apply { putInt("minut", min); putString("kto", kto) }
                }
                // просьба о минутах (от 5 до 120, по умолчанию 15); в ответ — текст
                "poprosit" -> {
                    // A missing or non-numeric arg gives 15; 200 becomes 120 and 3 becomes 5.
                    val tekst = MostDannye.poprosit(ctx, baza, ch, (arg?.toIntOrNull() ?: 15).coerceIn(5, 120))
                    Izmeneniya.otmetit()
                    return Bundle().apply { putString("tekst", tekst) }
                }
                "sostoyanie" -> return MostDannye.sostoyanie(ctx, baza)
                // отметить дело сделанным по его id
                "sdelano" -> {
                    // ok is false when the id parses but baza.sdelano returns null; reminders,
                    // widgets, change marking and sync run only for a real result.
                    val ok = arg?.toLongOrNull()?.let { id ->
                        val d = baza.sdelano(id)
                        if (d != null) {
                            Napominaniya.dlyaDela(ctx, d)
                            Vidzhety.obnovit(ctx)
                            Izmeneniya.otmetit()
                            SinhrSet.posleIzmeneniya(ctx)
                        }
                        d != null
                    } ?: return Bundle().apply { putBoolean("ok", false) }
                    return Bundle().apply {
                        putBoolean("ok", ok)
                        putInt("sdelano_segodnya", MostDannye.sdelanoSegodnya(ctx))
                    }
                }
            }
            // Unknown method names fall through to null.
            return null
        } finally {
            Binder.restoreCallingIdentity(token)
        }
    }

    /**
     * Only call carries behaviour; the table operations are inert and return null or zero.
     */
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}
