package ru.valrevia.dela

import java.time.LocalDate

/**
 * Мотивация в моменте — на шаблонах, с причиной человека (поле «Зачем») и его минимумом.
 * Два контекста:
 * - был пропуск — поддержать и не дать пропустить второй раз;
 * - сегодня ещё не отмечено — подтолкнуть к минимальному шагу.
 * Вариант выбирается по дню года и id привычки.
 */
object MotivaciyaPrivychki {

    /** [seg] — день, для которого подбирается текст. */
    fun tekst(p: Privychka, sila: Int, propuskov: Int,
              seg: LocalDate = LocalDate.now()): Pair<String, String> {
        val imya = p.chistoeNazvanie()
        // «Зачем» превращаем в фразу-причину: «хочу бегать» → « Ты же хочешь бегать.»
        val zach = p.zachem.trim()
            .replace(Regex("^(хочу|чтобы|чтоб|для того чтобы)\\s+", RegexOption.IGNORE_CASE), "")
        val minim = p.minimum.trim().ifEmpty { "хотя бы 2 минуты" }
        val prichina = if (zach.isNotEmpty()) Profil.ty(" Ты же хочешь $zach.", " Вы же хотите $zach.") else ""
        val progress = p.progress(seg)
        val progTail = if (progress != null) "$progress." else ""

        val varianty = when {
            // Был пропуск — «не пропускай дважды»
            propuskov >= 1 -> listOf(
                Profil.ty("Не пропускай дважды", "Не пропускайте дважды") to
                    ("$imya вчера не получилось — это нормально. Главное — не пропустить второй раз подряд.$prichina " +
                    "Хватит и малого: $minim."),
                "Ещё есть шанс сегодня" to
                    ("$imya$prichina Сила привычки $sila % — один день её не сломает, а сегодняшний вернёт рост. " +
                    "$minim — и день засчитан."),
                "Вернёмся?" to
                    ("Пара пропусков бывает у всех, кто меняется по-настоящему.$prichina " +
                    "${Profil.ty("","")} с минимума: $minim. Завтра будет легче."),
            )
            // Ещё не отмечено сегодня, пора
            else -> listOf(
                "Сегодня ещё не отмечено: $imya" to
                    ("Ещё есть время.$prichina " +
                    "$minim — уже шаг.$progTail"),
                Profil.ty("Ты — человек, который не сдаётся","Вы — человек, который не сдаётся") to
                    ("$imya — часть ${Profil.ty("","")}, а не обязанность.$prichina " +
                    "${Profil.ty("","")} $minim прямо сейчас.$progTail"),
                "Сила привычки $sila %" to
                    ("Всё, что уже вложено, — не зря.$prichina ${Profil.ty("","")} $imya сегодня, хватит и минимума: $minim."),
            )
        }
        return varianty[(seg.dayOfYear + p.id.toInt()) % varianty.size]
    }

    /** Поздравление по завершении срока привычки: заголовок и текст. */
    fun prazdnik(p: Privychka, sila: Int): Pair<String, String> {
        val d = p.dneyCel
        val imya = p.chistoeNazvanie()
        val zagolovok = "$d$imya"
        val imy = Profil.imya.ifBlank { "" }
        val obr = if (imy.isNotEmpty()) "$imy, " else ""
        var tekst = obr + Profil.rod("ты прошёл", "ты прошла", "вы прошли") +
            " весь срок. Сила привычки $sila %. " +
            "Продолжаем — теперь это уже ${Profil.ty("",""
            )}."
        if (tekst.isNotEmpty()) tekst = tekst[0].uppercase() + tekst.substring(1)
        return zagolovok to tekst
    }
}
