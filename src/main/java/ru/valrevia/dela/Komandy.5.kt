package ru.valrevia.dela

import android.content.Context

object Komandy {

    /* ───────────────────── привычки ───────────────────── */

    fun naytiPrivychku(b: Baza, chto: String): Privychka? {
        val koren = naytiPrivychkuOsnovy(chto)
        // Picks the habit sharing the most word stems with the query; ties keep the earlier habit,
        // and no shared stem gives null.
        return privychki(b)
            .map { p -> p to naytiPrivychkuOsnovy(p.nazvanie).intersect(koren).size }
            .filter { it.second > 0 }.maxByOrNull { it.second }?.first
    }

    /* ───────────────────── дела по номеру / имени ───────────────────── */

    /** Ответ, когда дело не нашлось — ни по номеру, ни по названию. */
    private fun neNashla(chto: String): Plan {
        val n = nomer(chto)
        // An empty list means no summary was shown yet.
        val v = if (n != null && posledniySpisok.isEmpty())
            "Сначала спросите «что на сегодня» — тогда смогу по номеру."
        else if (n != null)
            "В списке нет номера $n."
        else
            "Не нашла дело «$chto»."
        return Plan(v, true)
    }

    private fun imya(d: Delo): String {
        return d.tekst
    }

    private fun vDela(c: Context, t: String): Plan? {
        if (!Svyaz.zarulem(c)) return null
        if (!Svyaz.estDela(c)) return null
        // Passes on only a known command, a shopping phrase, or a section with a non-empty
        // remainder.
        if (listOf(CHTO, SDELANO, SNYAT, PERENOS, UDALIT, VERNI, DALSHE, PROSROCH, NEDELYA, DEN_ITOG, PRIVYCHKA_NOVAYA, PRIVYCHKI_KAK, YAVNO_DELO).none { it.matches(t) } && !Pokupki.etoPokupki(t) && Razdely.razdel(t).let { razdel -> razdel == null || razdel.second.isEmpty() }) return null
        val delaCel = Ukho.CELI.first { it.tag == "DELA" }
        val s = Ukho.komanda(c, delaCel, t)
        if (!s.nuzhnoDa) return Plan(s.tekst, true)
        // The trailing confirmation question is dropped; confirming goes through vybrana.
        val v = s.tekst.replace(Regex("""\s*(Верно|Правильно)\?\s*$"""), "")
        return Plan(v, vybrana = { Otvet(Ukho.podtverdit(c, delaCel, s.token, true), true) })
    }

    // номера последней показанной сводки, чтобы понимать «удали второе»
    @Volatile
    private var posledniySpisok: List<Long> = emptyList()
}
