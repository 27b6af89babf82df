package ru.valrevia.dela

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.LocalDate

/**
 * Принимает интенты от своих приложений: новую задачу, просьбу перепроверить
 * слушатель уведомлений и сведения о микрофоне.
 */
class SvyazPriemnik : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        when (i.action ?: return) {
            Svyaz.DELO -> {
                val tekst = i.getStringExtra("tekst")?.trim().orEmpty()
                if (tekst.isEmpty()) return
                val baza = Baza(c)
                // Список «за сколько минут напомнить» приходит строкой через запятую.
                val zaSpisok = i.getStringExtra("za_spisok").orEmpty()
                    .split(",").mapNotNull { it.trim().toIntOrNull() }
                val delo = baza.dobavit(
                    tekst = tekst,
                    den = i.getStringExtra("den") ?: LocalDate.now().toString(),
                    vremya = i.getStringExtra("vremya"),
                    povtor = Povtor.izKoda(i.getStringExtra("povtor")),
                    zaMinut = i.getIntExtra("za_minut", -1).takeIf { it >= 0 },
                    vazhnoe = i.getBooleanExtra("vazhnoe", false),
                    zametka = i.getStringExtra("zametka"),
                    zaSpisok = zaSpisok.takeIf { it.isNotEmpty() }
                ).let { id -> baza.delo(id) }
                delo?.let { Napominaniya.dlyaDela(c, it) }
                Vidzhety.obnovit(c)
                // В журнал — только событие, без текста задачи.
                Sbor.sobytie(c, "delo_iz_zarulem", "")
            }
            Svyaz.UV_PROVERIT -> {
                // Переподключить свой слушатель уведомлений.
                Rezhimy.perepodklyuchitSlushatel(c)
            }
            Svyaz.MIKROFON -> {
                // Старшее приложение сообщило, до какого времени держит микрофон.
                Svyaz.zapisatMikrofonDo(c, i.getLongExtra("do", 0),
                    i.getStringExtra("kto"))
            }
        }
    }
}
