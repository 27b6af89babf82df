/*
 * Keeps the hearing service's settings in the private preferences file "dela", along with volatile
 * flags and a concurrent queue that other threads read and write. The mode sits under key "sluh".
 * Saving a mode calls primenit, which starts or stops SluhSluzhba. neSlushaem and poRaspisaniyu
 * check the weekday or weekend time window and give a text reason for not listening.
 * perenestiStaroe moves the old night flag into the schedule keys, once.
 */
package ru.valrevia.dela

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.concurrent.ConcurrentLinkedQueue

// Настройки и состояние фоновой службы слуха.
object Sluh {
    // Режимы слуха.
    const val VYKL = "vykl"
    /**
     * Modes are stored as these strings; rezhim returns VYKL when the key is missing.
     */
    const val VSEGDA = "vsegda"
    const val RASPISANIE = "raspis"
    const val ZARYADKA = "zaryadka"

    @Volatile var rabotaet = false
    @Volatile var pauza = false

    fun rezhim(c: Context) =
        c.getSharedPreferences("dela", Context.MODE_PRIVATE).getString("sluh", VYKL) ?: VYKL

    // Сохранить режим и сразу применить в службе.
    fun zapisat(c: Context, r: String) {
        c.getSharedPreferences("dela", Context.MODE_PRIVATE)
            .edit().putString("sluh", r).apply()
        primenit(c)
    }

    // Общая очередь входящего.
    val ochered = ConcurrentLinkedQueue<Vkhodyashchee>()
    @Volatile var slyshu = ""

    @Volatile var sostoyanie = "выключено"

    @Volatile var novoeImya = false

    @Volatile var uroven = 0
    @Volatile var porog = 0

    fun nochyuSpit(c: Context) =
        c.getSharedPreferences("dela", Context.MODE_PRIVATE).getBoolean("sluh_noch", false)
    fun zapisatNoch(c: Context, da: Boolean) {
        c.getSharedPreferences("dela", Context.MODE_PRIVATE)
            .edit().putBoolean("sluh_noch", da).apply()
    }

    fun vremya(c: Context, k: String, poUmolch: String) =
        c.getSharedPreferences("dela", Context.MODE_PRIVATE).getString(k, poUmolch) ?: poUmolch
    /**
     * Booleans are stored as the strings "da"/"net". A missing key with poUmolch true reads as
     * "da", so true. Any other stored text reads as false.
     */
    fun da(c: Context, k: String, poUmolch: Boolean) =
        (c.getSharedPreferences("dela", Context.MODE_PRIVATE).getString(k, null)
            ?: if (poUmolch) "da" else "net") == "da"
    fun zapisatStroku(c: Context, k: String, v: String) =
        c.getSharedPreferences("dela", Context.MODE_PRIVATE).edit().putString(k, v).apply()

    // Попадает ли время t в окно «от — до», в том числе ночное через полночь.
    fun vIntervale(t: LocalTime, ot: String, po: String): Boolean {
        val a = LocalTime.parse(ot)
        val b = LocalTime.parse(po)
        // Equal bounds mean the whole day. LocalTime.parse throws on a badly formed string.
        if (a == b) return true
        // The start is inclusive and the end exclusive. For 23:00–07:00, a > b takes the second
        // branch, so 02:00 is inside because it is before 07:00.
        return if (a < b) !t.isBefore(a) && t.isBefore(b)
               else !t.isBefore(a) || t.isBefore(b)
    }

    // По расписанию слушаем сейчас? В выходные, если задано отдельно, — своё окно,
    // иначе будничное.
    fun poRaspisaniyu(c: Context, seychas: LocalDateTime = LocalDateTime.now()): Boolean {
        // ISO day values 6 and 7 are Saturday and Sunday. The weekend window applies only if
        // "sluh_vykh_otdelno" is "da".
        val vykhodnoy = seychas.dayOfWeek.value >= 6 && da(c, "sluh_vykh_otdelno", false)
        val ot = if (vykhodnoy) vremya(c, "sluh_ot_v", "09:00") else vremya(c, "sluh_ot", "07:00")
        val po = if (vykhodnoy) vremya(c, "sluh_do_v", "23:00") else vremya(c, "sluh_do", "23:00")
        return vIntervale(seychas.toLocalTime(), ot, po)
    }

    // Почему сейчас не слушаем — строкой; null — причин не слушать нет.
    fun neSlushaem(c: Context, naZaryadke: Boolean): String? {
        // Either condition returns null before the mode is read.
        if (Rezhimy.aktivnyyId(c) != null || Rezhimy.golosovoy(c)) return null
        return when (rezhim(c)) {
            ZARYADKA -> if (naZaryadke) null else "жду зарядку"
            // On charge, it listens outside the window unless "sluh_zaryadka_vsegda" is "net". The
            // default is true.
            RASPISANIE -> if (poRaspisaniyu(c) || (naZaryadke && da(c, "sluh_zaryadka_vsegda", true)))
                null else {
                val vykhodnoy = LocalDate.now().dayOfWeek.value >= 6 && da(c, "sluh_vykh_otdelno", false)
                "по расписанию не слушаю — с " + if (vykhodnoy) vremya(c, "sluh_ot_v", "09:00") else vremya(c, "sluh_ot", "07:00")
            }
            else -> null
        }
    }

    // Однократный перенос старой настройки «ночью спит» в расписание.
    fun perenestiStaroe(c: Context) {
        val p = c.getSharedPreferences("dela", Context.MODE_PRIVATE)
        if (p.getBoolean("sluh_noch_pereneseno", false)) return
        // The done flag is set even when nothing is moved, so the check runs only once.
        val editor: SharedPreferences.Editor = p.edit().putBoolean("sluh_noch_pereneseno", true)
        if (nochyuSpit(c) && rezhim(c) == VSEGDA) {
            editor.putString("sluh", RASPISANIE).putString("sluh_ot", "07:00")
                .putString("sluh_do", "23:00").putString("sluh_zaryadka_vsegda", "da")
        }
        editor.apply()
    }

    fun primenit(c: Context) {
        val sluzhba = Intent(c, SluhSluzhba::class.java)
        // The service runs only if the mode is not VYKL, one of the two checks passes, and
        // RECORD_AUDIO is granted.
        val rabotaem = rezhim(c) != VYKL && (Testery.mozhno(c) || Svyaz.poputi(c)) &&
            ContextCompat.checkSelfPermission(c, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (rabotaem) {
            // Any exception from the start is swallowed, and the service then stays off.
            try { ContextCompat.startForegroundService(c, sluzhba) } catch (_: Exception) {}
        } else {
            c.stopService(sluzhba)
        }
    }
}
