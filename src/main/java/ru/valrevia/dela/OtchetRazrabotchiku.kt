package ru.valrevia.dela

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.File
import java.time.LocalDateTime

/**
 * «Отправить отчёт разработчику»: собираем не сами дела, а заметки об устройстве — что
 * включено, работает ли слушатель уведомлений, разрешён ли доступ. Отчёт передаётся в Sbor.
 */
object OtchetRazrabotchiku {

    fun sobrat(context: Context): String {
        val sb = StringBuilder()
        // take(16) keeps the ISO date and time down to the minute and drops the seconds.
        sb.appendLine("Отчёт «Дела» 4.2 (101), ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}, ${LocalDateTime.now().toString().take(16)}")

        // Есть ли у приложения доступ к уведомлениям.
        val vklyucheno = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
            ?.contains(context.packageName) == true
        sb.appendLine(
            "Доступ к уведомлениям: ${if (vklyucheno) "да" else "НЕТ"}; слух: ${Sluh.rezhim(context)}, " +
                "работает ${Sluh.rabotaet}; звук напоминаний: ${Zvuk.rezhim(context)}"
        )

        // Режим и подключён ли слушатель уведомлений.
        val ekz = SlushatelUvedomleniy.ekzemplyar
        val dela = Svyaz.estDela(context)
        // The age is whole minutes by integer division, e.g. 150000 ms ago shows 2. A zero
        // timestamp means no notification arrived since start.
        sb.appendLine(
            "Режим: ${Rezhimy.aktivnyyId(context) ?: "нет"}; голосовой: ${Rezhimy.golosovoy(context)}; " +
                "слушатель уведомлений подключён: ${ekz != null}; последнее уведомление: " +
                (if (SlushatelUvedomleniy.posledneeUv == 0L) "не было с запуска"
                else "${(System.currentTimeMillis() - SlushatelUvedomleniy.posledneeUv) / 60000} мин назад") +
                "; приложение: ${context.packageName}, «Дела» стоят: $dela"
        )

        // Голосовые оповещения: общий выключатель, ежечасное, музыка на паузу,
        // громкость в машине и есть ли сейчас Bluetooth.
        sb.appendLine(
            "Голосовые оповещения: ${if (Stop.vkl(context)) "ВЫКЛ («СТОП»)" else "вкл"}; " +
                "каждый час: ${Chasovoe.vkl(context)}; музыка на паузу: ${Muzyka.pauza(context)}; " +
                "громче в машине: ${Mashina.gromche(context)}, сейчас Bluetooth: ${Mashina.vMashine(context)}"
        )

        // Состояние GigaAM v3: какие файлы скачаны (и до какого размера), идёт ли сейчас загрузка.
        val gigaFayly = GigaAM.FAYLY.joinToString(", ", " (", ")") { (imya, razmer) ->
            val f = File(GigaAM.papka(context), imya)
            // A .chast file is a partial download. Its size is listed only while the file exists.
            val chast = File(GigaAM.papka(context), "$imya.chast")
            "$imya ${f.length()}/$razmer" + if (chast.exists()) " часть ${chast.length()}" else ""
        }
        // With an empty file list, joinToString still yields " ()" because the prefix and postfix
        // are always added.
        sb.appendLine("GigaAM v3: ${if (GigaAM.est(context)) "скачана" else "нет"}$gigaFayly" +
            if (GigaAM.idet) " — качается сейчас" else "")

        sb.appendLine(VoskGolos.dlyaOtcheta(context))

        // Рабочее пространство: имя и число участников.
        val imyaProstr = Prostranstvo.imya(context).ifEmpty { "нет" }
        sb.appendLine("Пространство: $imyaProstr, участников ${Prostranstvo.uchastniki(context).size}")

        return sb.toString()
    }

    /**
     * Передаёт отчёт в Sbor файлом. Возвращает короткое сообщение о результате.
     */
    fun otpravit(context: Context): String {
        // Any Throwable, including one from collecting the report, becomes a message instead of
        // propagating. A null message prints as "null".
        return try {
            val tekst = sobrat(context)
            val imya = "otchet-${System.currentTimeMillis()}.txt"
            // toByteArray encodes as UTF-8, so the Cyrillic text is kept intact.
            Sbor.dobavitFayl(context, imya, tekst.toByteArray())
            "✅ Отчёт отправлен разработчику"
        } catch (t: Throwable) {
            "Не отправился: ${t.message}"
        }
    }
}
