/*
 * Handles the alarm and button broadcasts that Podtalkivanie schedules: it loads the profile,
 * reads the id extra, then dispatches on the action to the matching handler and re-arms alarms
 * after the midday and weekly ones fire.
 */
package ru.valrevia.dela

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import java.time.LocalDate

class PodtalkPriemnik : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        Profil.zagruzit(c)
        val id = i.getLongExtra("id", 0)
        when (i.action) {
            // These alarms fire once, so postavitVse arms the next one.
            Podtalkivanie.POLDEN -> { Podtalkivanie.polden(c); Podtalkivanie.postavitVse(c) }
            Podtalkivanie.OSTAVIT_GLAVNOE -> {
                val seg = LocalDate.now()
                // The tapped task is kept first and up to three stay; the other one-off tasks move
                // to tomorrow.
                val ost = Baza(c).ostavitGlavnye(seg, setOf(id))
                NotificationManagerCompat.from(c).cancel(-6)
                Napominaniya.vse(c)
                if (Zvuk.rezhim(c) == "golos")
                    Govorun.skazat(c, "Перенесла на завтра: ${Slova.del(ost.size)}. Сосредоточьтесь на главном.")
            }
            Podtalkivanie.VECHER_PODT -> Podtalkivanie.postavitVse(c)
            Podtalkivanie.NEDELYA -> { Podtalkivanie.itogNedeli(c); Podtalkivanie.postavitVse(c) }
            Podtalkivanie.PRIVYCHKA -> Podtalkivanie.privychka(c, id, i.getIntExtra("i", 0))
            Podtalkivanie.PRIVYCHKA_SDELANO -> {
                Baza(c).otmetitPrivychku(id)
                // Clears both habit notifications, 600000+id and 650000+id; id 3 gives 600003 and
                // 650003.
                NotificationManagerCompat.from(c).cancel(600000 + id.toInt())
                NotificationManagerCompat.from(c).cancel(id.toInt() + 650000)
                Vidzhety.obnovit(c)
            }
            Podtalkivanie.PRIVYCHKA_PROPUSK -> Podtalkivanie.propusk(c, id)
        }
    }
}
