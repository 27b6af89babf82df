package ru.valrevia.dela

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.UUID

/**
 * Синхронизация общего пространства с сервером (адрес — настройка Sbor.adres).
 * Отправляет свои изменения после курсора «отправлено», принимает чужие после «kursor»,
 * запоминает оба курсора и состав участников, оповещает о пришедшем.
 */
object SinhrSet {
    private val glavnyy = Handler(Looper.getMainLooper())
    @Volatile private var idet = false

    /** Запустить синхронизацию в фоне, не блокируя (зовётся из главного потока). */
    fun sinhrSeychas(c: Context) {
        if (Prostranstvo.id(c) == null || idet) return
        val app = c.applicationContext
        Thread { try { sinhrBlok(app) } catch (_: Exception) {} }.start()
    }

    /**
     * Создать общее пространство (пустой код — новый) или войти в чужое по его коду: сервер
     * заводит пространство по коду при первой синхронизации, участники приходят с ней же.
     */
    fun voyti(c: Context, kod: String, avtor: String) {
        val k = kod.trim().uppercase().ifEmpty { UUID.randomUUID().toString().take(6).uppercase() }
        val ya = UUID.randomUUID().toString().replace("-", "").take(12)
        Prostranstvo.zapomnit(c, k, "Пространство $k", k, avtor, ya, JSONArray())
        sinhrSeychas(c)
    }

    /** Было локальное изменение — отправить вскоре. */
    fun posleIzmeneniya(c: Context) {
        if (Prostranstvo.id(c) == null) return
        val app = c.applicationContext
        glavnyy.postDelayed({ sinhrSeychas(app) }, 1500)
    }

    /** Синхронизирует и возвращается по окончании (для рабочих потоков). Без пространства — ничего. */
    @Synchronized
    fun sinhrBlok(c: Context) {
        val pr = Prostranstvo.id(c) ?: return
        idet = true
        try {
            val b = Baza(c)
            val (svoi, otpr) = Prostranstvo.izmeneniyaPosle(b, Prostranstvo.otpravleno(c))
            val kursor = Prostranstvo.kursor(c)
            val zapros = JSONObject().put("ya", Prostranstvo.moyId(c) ?: "").put("imya", Prostranstvo.avtor(c) ?: "").put("posle", kursor).put("izm", svoi)
                .put("razreshayu", JSONArray(Prostranstvo.razreshayu(c).toList()))
            val otvet = JSONObject(Sbor.post(Sbor.adres(c) + "sinhr/" + URLEncoder.encode(pr, "UTF-8"), zapros.toString().toByteArray()))
            val prishlo = otvet.optJSONArray("izm") ?: JSONArray()
            val p = Prostranstvo.primenitDetalno(c, b, prishlo, pervayaSinhr = kursor == 0L)
            Prostranstvo.zapomnitKursor(c, otvet.optLong("kursor", kursor), otpr)
            otvet.optJSONArray("uchastniki")?.let { u ->
                val ya = Prostranstvo.moyId(c)
                val mne = (0 until u.length()).mapNotNull { u.optJSONObject(it) }
                    .filter { o -> o.optJSONArray("razreshayu")?.let { r -> (0 until r.length()).any { r.optString(it) == ya } } == true }
                    .map { it.getString("id") }.toSet()
                Prostranstvo.zapomnitSostav(c, b, u, Prostranstvo.razreshayu(c), mne)
            }
            if (p.vsego > 0) {
                Prostranstvo.opovestit(c, p.dlyaMenya)
                Prostranstvo.opovestitGotovo(c, p.gotovo)
                Prostranstvo.opovestitGolosom(c, p.golosom)
                Prostranstvo.opovestitNovye(c, p.novye)
                Napominaniya.vse(c)
                Vidzhety.obnovit(c, sinhr = false)
            }
        } finally { idet = false }
    }
}
