/*
 * Keeps the assistant's shared state in the private preferences file "dela": an on/off flag, the
 * ids marked done today, an explicit focus end time, and one pending request to another
 * participant plus the minutes it has earned. poprosit records a request task and remembers its
 * gid, proveritZapros later checks that task's state and moves its minutes into a running credit,
 * and zabrat takes that credit and resets it. sostoyanie runs the check first and then gathers
 * focus, today's tasks, tasks from others, participants and request status into one Bundle.
 */
package ru.valrevia.dela

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

// Мост для помощника: отметки дня, фокус, просьбы об открытии лент и сводное состояние.
object MostDannye {

    private fun prefs(c: Context) =
        c.getSharedPreferences("dela", Context.MODE_PRIVATE)

    // === Включено ли вообще ===

    fun vkl(c: Context): Boolean = prefs(c).getBoolean("most_vkl", false)

    fun zapisatVkl(c: Context, da: Boolean) {
        prefs(c).edit().putBoolean("most_vkl", da).apply()
    }

    /**
     * Uses the device's current default zone, so the stored focus end and the "now" it is compared
     * with are converted the same way.
     */
    private fun toEpochMillis(t: LocalDateTime): Long =
        t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    // === Что сделано сегодня ===

    fun otmetitSdelano(c: Context, id: Long, seg: LocalDate = LocalDate.now()) {
        val p = prefs(c)
        val segStr = seg.toString()
        // The id set only carries over while the stored day equals seg; the first mark on a new
        // day starts fresh, so a set {3, 5} from an earlier day becomes {7} after marking 7 today.
        val staryeId = if (p.getString("most_den", "") == segStr)
            p.getStringSet("most_sdelano", emptySet()) ?: emptySet()
        else emptySet()
        // Ids are stored in a set, so marking the same id twice does not raise the count.
        p.edit()
            .putString("most_den", segStr)
            .putStringSet("most_sdelano", staryeId + id.toString())
            .apply()
    }

    /**
     * A stale day yields 0, so nothing needs to clear the set at midnight.
     */
    fun sdelanoSegodnya(c: Context, seg: LocalDate = LocalDate.now()): Int =
        if (prefs(c).getString("most_den", "") == seg.toString())
            (prefs(c).getStringSet("most_sdelano", emptySet()) ?: emptySet()).size
        else 0

    // === ФОКУС-ТАЙМЕР ===
    // Два источника фокуса:
    //   (а) явно запущенный фокус до "fokus_do";
    //   (б) фокус, встроенный в дело на сегодня, — пока "сейчас" попадает
    //       в его окно [vremya, vremya + fokus).
    // Побеждает тот, что заканчивается позже.

    fun nachatFokus(c: Context, minut: Int, tekst: String = "",
                    seychas: LocalDateTime = LocalDateTime.now()) {
        // A new call overwrites any running focus; 25 minutes started at 10:00 stores the millis
        // of 10:25.
        prefs(c).edit()
            .putLong("fokus_do", toEpochMillis(seychas.plusMinutes(minut.toLong())))
            .putString("fokus_tekst", tekst)
            .apply()
    }

    fun konchitFokus(c: Context) {
        prefs(c).edit().remove("fokus_do").remove("fokus_tekst").apply()
    }

    // Возвращает epoch_millis(fokus_do), tekst для активного фокуса, либо null.
    fun fokus(c: Context, b: Baza, seychas: LocalDateTime = LocalDateTime.now()): Pair<Long, String>? {
        val seychasMillis = toEpochMillis(seychas)
        // The default 0 means no explicit focus, and an end time already past is ignored here
        // rather than removed.
        val doMillis = prefs(c).getLong("fokus_do", 0L)
        val yavnyyKandidat: Pair<Long, String>? =
            if (doMillis > seychasMillis)
                doMillis to (prefs(c).getString("fokus_tekst", "") ?: "")
            else null

        val vstroennyeKandidaty: List<Pair<Long, String>> = b.naSegodnya()
            .filter { it.fokus > 0 && it.vremya != null && it.den == seychas.toLocalDate().toString() }
            .mapNotNull { delo ->
                val start = try {
                    // A task whose time cannot be parsed is skipped instead of failing the whole
                    // lookup.
                    seychas.toLocalDate().atTime(LocalTime.parse(delo.vremya))
                } catch (_: Exception) { return@mapNotNull null }
                val konec = start.plusMinutes(delo.fokus.toLong())
                // The window is half-open: vremya 09:00 with fokus 30 is active from 09:00 up to,
                // but not including, 09:30.
                if (seychas.isBefore(start) || !seychas.isBefore(konec)) return@mapNotNull null
                toEpochMillis(konec) to delo.tekst
            }

        // The later end wins: explicit focus until 10:10 loses to a task window 10:00–10:30. If
        // there are no candidates, the result is null.
        val vse = listOfNotNull(yavnyyKandidat) + vstroennyeKandidaty
        return vse.maxByOrNull { it.first }
    }

    // Записывает участнику дело-просьбу открыть ленты на [minut] минут.
    // Возвращает готовую фразу для показа.
    fun poprosit(c: Context, b: Baza, komuId: String, minut: Int): String {
        // Failures come back as message text rather than exceptions; an unknown participant stops
        // the request before anything is written.
        val uch = Prostranstvo.uchastniki(c).firstOrNull { it.id == komuId }
            ?: return "Этого человека нет в общем пространстве."
        // Автор просьбы; если его нет — имя из профиля.
        var avtor = Prostranstvo.avtor(c)
        if (avtor == null) { Profil.zagruzit(c); avtor = if (Profil.imya.isBlank()) "Я" else Profil.imya }
        val tekst = "$avtor просит открыть ленты на $minut минут"
        val dlyaId = komuId; val dlyaImya = uch.imya
        val segodnya = LocalDate.now().toString()
        // The new task is dated today and addressed to komuId; its gid is what etoMoyaProsba and
        // proveritZapros later match, and a null gid leaves the preferences untouched.
        val gid = b.gid(b.dobavit(tekst, segodnya, null, Povtor.NET, null, false,
            "Просьба из Оазиса. Отметьте «сделано» — и ленты откроются на $minut минут, "
            + "один раз. Не согласны — просто удалите.", null, null, dlyaId, "lichnoe"))
        if (gid == null) return "Не получилось записать просьбу."
        // Only one pending request is tracked, so a new one replaces the previous gid, minutes and
        // name.
        prefs(c).edit()
            .putString("most_zapros_gid", gid)
            .putInt("most_zapros_minut", minut)
            .putString("most_zapros_komu", dlyaImya)
            .apply()
        SinhrSet.posleIzmeneniya(c)
        return "Просьба ушла: $dlyaImya увидит её в «Делах»."
    }

    // Это моя просьба (по gid)?
    fun etoMoyaProsba(c: Context, gid: String?): Boolean =
        gid != null && gid == prefs(c).getString("most_zapros_gid", null)

    // Смотрит, отметил ли участник просьбу: «сделано» — минуты выданы;
    // дела больше нет — просьба снимается.
    fun proveritZapros(c: Context, b: Baza) {
        val gid = prefs(c).getString("most_zapros_gid", null) ?: return
        // There are three outcomes: true credits the minutes, false keeps waiting, and null drops
        // the request without credit.
        when (b.sdelanoPoGid(gid)) {
            // Minutes add to any unclaimed credit (15 waiting plus a 30-minute request gives 45),
            // while the giver's name is replaced by the latest one.
            true -> prefs(c).edit()
                .putInt("most_vydano", prefs(c).getInt("most_vydano", 0) + prefs(c).getInt("most_zapros_minut", 0))
                .putString("most_vydal", prefs(c).getString("most_zapros_komu", "") ?: "")
                .remove("most_zapros_gid").apply()
            false -> {} // ещё не отметил — ждём
            null -> prefs(c).edit().remove("most_zapros_gid").apply()
        }
    }

    // Забирает выданные минуты (обнуляя их) и имя того, кто их выдал.
    fun zabrat(c: Context): Pair<Int, String> {
        // Only the minutes are reset; the giver's name stays until the next credited request
        // overwrites it.
        val m = prefs(c).getInt("most_vydano", 0)
        prefs(c).edit().putInt("most_vydano", 0).apply()
        return m to (prefs(c).getString("most_vydal", "") ?: "")
    }

    // === Состояние для помощника — одним Bundle ===

    fun sostoyanie(c: Context, b: Baza, seychas: LocalDateTime = LocalDateTime.now()): Bundle {
        // Checking first lets the Bundle report a request completed since the last call.
        proveritZapros(c, b)
        // Пока ждём ответа на просьбу — синхронизируемся не чаще раза в минуту.
        if (prefs(c).getString("most_zapros_gid", null) != null &&
            System.currentTimeMillis() - prefs(c).getLong("most_sinhr_t", 0L) > 60000L) {
            prefs(c).edit().putLong("most_sinhr_t", System.currentTimeMillis()).apply()
            SinhrSet.sinhrSeychas(c)
        }
        val segodnya = seychas.toLocalDate()
        // A one-day range gives the total reported as vsego_segodnya.
        val zaDni = b.zaDni(segodnya, segodnya)
        // Today's tasks count as candidates when they are unaddressed or addressed to this user.
        val skem = Podtalkivanie.skemNachat(
            b.naSegodnya().filter { it.dlyaId == null || it.dlyaId == Prostranstvo.moyId(c) })

        val nepodelennoe = Prostranstvo.moyId(c).let { b.otDrugih(segodnya) }
        val fokus = fokus(c, b, seychas)

        val uch = Prostranstvo.drugie(c)

        return Bundle().apply {
            putInt("versiya", 1)
            putString("imya_pomoshchnika", Pomoshchnik.zagruzit(c))
            // When there is no suggested task, the delo_id and delo_tekst keys are absent rather
            // than empty.
            skem?.let { putLong("delo_id", it.id); putString("delo_tekst", it.tekst) }
            putInt("sdelano_segodnya", sdelanoSegodnya(c, segodnya))
            putInt("vsego_segodnya", zaDni.size)
            putLong("fokus_do", fokus?.first ?: 0L)
            putString("fokus_tekst", fokus?.second ?: "")
            // Активный режим, если он касается лент
            Rezhimy.aktivnyy(c)?.takeIf { it.lenty }?.let {
                putString("rezhim", "${it.znak} ${it.nazvanie}")
            }
            putInt("ot_drugih", nepodelennoe.size)
            nepodelennoe.firstOrNull()?.let {
                putLong("ot_drugih_id", it.id)
                putString("ot_drugih_tekst", it.tekst)
                putString("ot_drugih_kto", it.avtor ?: "")
            }
            // The id and name arrays are built from the same list, so equal indexes describe the
            // same participant.
            putStringArray("uchastniki_id", uch.map { it.id }.toTypedArray())
            putStringArray("uchastniki_imya", uch.map { it.imya }.toTypedArray())
            // This is read after proveritZapros, so a request just credited or dropped shows as
            // not pending.
            putBoolean("zhdem_otveta", prefs(c).getString("most_zapros_gid", null) != null)
            putString("zhdem_kogo", prefs(c).getString("most_zapros_komu", "") ?: "")
            // This reports the credit without consuming it; only zabrat resets it.
            putInt("razresheno_minut", prefs(c).getInt("most_vydano", 0))
        }
    }
}
