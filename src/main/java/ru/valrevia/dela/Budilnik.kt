/*
 * Dispatches each alarm and notification-button broadcast by its action and mostly hands off to
 * Napominaniya, Zvuk, Baza and Govorun. Task branches reload the task by the "id" extra and stop
 * if it is missing or done. They also cancel the reminder when Prostranstvo says the task is not
 * the user's. Branches whose work outlives onReceive (sync, spoken summaries) call goAsync, do the
 * work on a new thread and call finish in finally.
 */
package ru.valrevia.dela

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.LocalDate

/** Принимает будильники и нажатия кнопок в уведомлениях. */
class Budilnik : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // A missing extra gives 0; branches that look the task up then return early, while the
        // snooze and done branches pass it on unchecked.
        val id = i.getLongExtra("id", 0)
        when (i.action) {

            Napominaniya.DELO -> {
                // Reloaded instead of trusted from the intent, so an alarm that fires after the
                // task was deleted or finished does nothing.
                val delo = Baza(c).delo(id) ?: return
                if (delo.sdelano) return
                // чужое дело не звонит — снимаем напоминание
                if (!Prostranstvo.etoMoyoDlyaBudilnika(c, delo)) { Napominaniya.snyat(c, delo.id); return }

                val raz = i.getIntExtra("raz", 0)
                val rezhim = Zvuk.rezhim(c)
                // Long ring for an important task in any mode, or for any task in BUDILNIK mode.
                // An unimportant task outside TIHO and BUDILNIK still rings, but briefly.
                val zvonit = delo.vazhnoe || rezhim == Zvuk.BUDILNIK
                // в тихом режиме неважное — только уведомлением
                if (rezhim == Zvuk.TIHO && !delo.vazhnoe) { Napominaniya.pokazatDelo(c, delo, raz = raz); return }
                Zvuk.zazvonit(c, delo.id, dolgo = zvonit, raz = raz)
            }

            Napominaniya.OTLOZHIT -> {
                Zvuk.zamolchat(c)
                Napominaniya.otlozhit(c, id, 60)
            }

            // предварительное напоминание, до звонка
            Napominaniya.ZARANEE -> {
                val delo = Baza(c).delo(id) ?: return
                if (delo.sdelano) return
                if (!Prostranstvo.etoMoyoDlyaBudilnika(c, delo)) { Napominaniya.snyat(c, delo.id); return }
                // Lead time comes from the "za" extra, else the task's zaMinut, else 0.
                val za = i.getIntExtra("za", delo.zaMinut ?: 0)
                // в тихом режиме — уведомление без звука
                if (Zvuk.rezhim(c) == Zvuk.TIHO) Napominaniya.pokazatDelo(c, delo, zaranee = true, bezZvuka = true, za = za)
                else Zvuk.zazvonit(c, delo.id, dolgo = false, zaranee = true, za = za)
            }

            Napominaniya.OTLOZHIT10 -> {
                Zvuk.zamolchat(c)
                Napominaniya.otlozhit(c, id, 10) // на 10 минут
            }

            Napominaniya.SDELANO -> {
                Zvuk.zamolchat(c)
                // The reminder is removed before marking, so it is gone even if both marking paths
                // fail.
                Napominaniya.snyat(c, id)
                // отметку сначала пробуем через PpZapusk, если он есть в сборке
                val sdelal = runCatching {
                    Class.forName("ru.valrevia.dela.PpZapusk")
                        .getMethod("sdelanoIzUvedomleniya", Context::class.java, Long::class.javaPrimitiveType)
                        .invoke(null, c, id) as Boolean
                }.getOrDefault(false)
                // иначе отмечаем в базе сами
                if (!sdelal) Baza(c).sdelano(id)?.let { Napominaniya.dlyaDela(c, it) }
                Vidzhety.obnovit(c)
            }

            Napominaniya.VERNUT -> {
                val slova = Komandy.vernut()
                // убираем карточку с кнопками
                c.getSystemService(NotificationManager::class.java)!!.cancel(7801)
                Govorun.skazat(c, slova)
                Vidzhety.obnovit(c)
            }

            Napominaniya.ZAMOLCHAT -> { Zvuk.zamolchat(c)
                val delo = Baza(c).delo(id) ?: return
                if (!delo.sdelano) Napominaniya.pokazatDelo(c, delo, bezZvuka = true)
            }

            Napominaniya.TEST -> {
                // тест идёт тем же путём, что живой звонок
                Napominaniya.pokazatTest(c)
                // Zvuk.TEST_ID is passed in place of a task id. Nothing is looked up for it.
                if (Zvuk.rezhim(c) != Zvuk.TIHO) Zvuk.zazvonit(c, Zvuk.TEST_ID, dolgo = false)
            }

            // сначала синхронизация, потом проверка дедлайна
            Napominaniya.DEDLAYN_AVTORU -> {
                // Without finish in finally, the broadcast would stay pending after a failed sync
                // until the system gives up on it.
                val result = goAsync()
                Thread {
                    try {
                        SinhrSet.sinhrBlok(c)
                        Napominaniya.proveritDedlayn(c, id)
                    } catch (e: Throwable) {
                        Sbor.oshibka(c, "dedlayn_avtoru", e)
                    } finally {
                        result.finish()
                    }
                }.start()
            }

            // фоновая синхронизация — только если есть пространство
            Napominaniya.SINHR_FON -> { Napominaniya.sinhrFon(c)
              // The background sync is rescheduled on every run; only the sync itself depends on
              // having a space id.
              if (Prostranstvo.id(c) != null) {
                  val result = goAsync()
                  Thread {
                      try {
                          SinhrSet.sinhrBlok(c)
                      } catch (e: Throwable) {
                          // сбой фоновой синхронизации молча пропускаем
                      } finally {
                          result.finish()
                      }
                  }.start()
              }
            }

            Napominaniya.SLUH_VYKL -> Sluh.zapisat(c, Sluh.VYKL)

            Napominaniya.KHVOSTY -> {
                // Counted before the reminders are rebuilt, so the spoken number matches this
                // carry-over.
                val skolko = Baza(c).khvostyNaZavtra()
                Napominaniya.skrytVecher(c)
                Napominaniya.vse(c)
                if (Nastroyki.golosomUtroVecher(c))
                    Govorun.skazat(c, "Перенесла на завтра: ${Slova.del(skolko)}.")
            }

            Napominaniya.POLNOCH -> Napominaniya.vse(c)

            Napominaniya.UTRO -> {
                // Reminders are rebuilt before the morning card is shown.
                Napominaniya.vse(c)
                Napominaniya.pokazatUtro(c)
                if (Nastroyki.golosomUtroVecher(c)) {
                    val result = goAsync()
                    Thread {
                        try {
                            Profil.zagruzit(c)
                            val imya = Profil.sImenem()
                            val plan = Komandy.ponyat(c, "что на сегодня")
                            // If the command yields no plan, only the greeting and name are
                            // spoken.
                            Govorun.skazatIZhdat(c, "Доброе утро$imya! ${plan?.opisanie ?: ""}")
                        } finally {
                            result.finish()
                        }
                    }.start()
                }
            }

            Napominaniya.VECHER -> {
                Napominaniya.pokazatVecher(c)
                Napominaniya.vecher(c)
                if (Nastroyki.golosomUtroVecher(c)) {
                    // Only today's own tasks count; with none, nothing is spoken and no thread
                    // starts.
                    val dela = Baza(c).moiZaDni(LocalDate.now(), LocalDate.now())
                    if (dela.isNotEmpty()) {
                        val result = goAsync()
                        Thread {
                            try {
                                // With 3 of 5 done the speech says 3 of 5 plus the carry-over
                                // hint; "Отличный день!" needs every task done.
                                val sdelano = dela.count { it.sdelano }
                                val vsego = dela.size
                                val itog = if (dela.all { it.sdelano }) "Отличный день!"
                                    else "Несделанное можно перенести на завтра."
                                // The line is added after a space only when it is not empty.
                                val oazis = OazisStat.strokaDnya(c)
                                Govorun.skazatIZhdat(c, "Итог дня: сделано $sdelano из $vsego. $itog" +
                                    (if (oazis.isEmpty()) "" else " $oazis"))
                            } finally {
                                result.finish()
                            }
                        }.start()
                    }
                }
            }
        }
    }
}
